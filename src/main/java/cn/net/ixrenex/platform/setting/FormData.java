/*
 * Carries a form's main table, link column, main-table values and values grouped by extension
 * table.
 */
package cn.net.ixrenex.platform.setting;

import com.alibaba.fastjson2.JSONObject;

import lombok.Data;

@Data
public class FormData {

    private String mainTable;

    private String refColumn;

    private JSONObject mainData;

    private JSONObject extData;
}
