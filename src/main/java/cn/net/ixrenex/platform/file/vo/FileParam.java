/*
 * Plain Lombok @Data holder of four string values with generated accessors.
 */
package cn.net.ixrenex.platform.file.vo;

import lombok.Data;

@Data
public class FileParam {
    private String tableName;

    private String tableColumn;

    private String busiId;

    private String attachmentType;
}
