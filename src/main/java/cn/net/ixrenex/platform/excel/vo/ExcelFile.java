/*
 * Holds a file name with a JSON array of data; Lombok generates its accessors.
 */
package cn.net.ixrenex.platform.excel.vo;

import com.alibaba.fastjson2.JSONArray;

import lombok.Data;

@Data
public class ExcelFile {

    private String fileName;
    private JSONArray dataArray;

}
