/*
 * Lombok @Data holder that pairs an audit organ with its audit users.
 */
package cn.net.ixrenex.platform.workflow.vo;

import java.util.List;

import lombok.Data;

@Data
public class WorkflowAudit {

    private String auditOrgan;
    private List<String> auditUsers;
}
