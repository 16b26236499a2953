/*
 * Lombok @Data value object that carries one workflow submission: flow and step codes, the chosen
 * action, the business record, and the table, status and reject column settings. Lombok generates
 * its accessors, equals, hashCode and toString.
 */
package cn.net.ixrenex.platform.workflow.vo;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class Workflow {

    /**
     * 表单的流程ID
     */
    private String wfCode;
    private String stepCode;
    // 下一步骤
    private String wfSubStepId;
    private String actionCode;
    private String password;
    private String comment;
    // 表单属于哪个表
    private String busiTable;
    // 表单状态所在的字段
    private String statusColumn;
    // form里面设置的状态
    private String statusField;
    // 退回字段
    private String rejectColumn;
    // 是否预先授权
    private String preAuth;

    /**
     * Action and Business are non-static inner classes, so creating one directly needs an existing
     * Workflow, as in workflow.new Action().
     */
    private Workflow.Action action;
    private Workflow.Business business;

    /**
     * Untyped fastjson2 object; this class fixes none of its keys.
     */
    private JSONObject curStep;

    private String wfOrganId;
    // 别名
    private String auditResultLabel;

    // 复用的id
    private String newActionId;

    @Data
    public class Business {
        String busiId;
        String status;
        // 给到下一步的参数
        String toStepcode;
        String toStepname;
        // 动态走向
        String auditType;
        String wfSubId;
        String wfSubStepId;
        JSONObject data;
        JSONObject wfRecord;

        /**
         * Same audit user and organ pair as WorkflowAudit, kept on the business record.
         */
        List<String> auditUsers;
        String auditOrgan;
        String auditFullname;
    }

    @Data
    public class Action {
        String actionId;
        String actionCode;
        String actionName;
        String isReject;
        String requireComment;
    }
}
