/*
 * Serves export requests for template t_export by returning one row with title "exported" and num
 * 7 under the file name export.xlsx. Import does nothing here. The export test checks that the
 * title value reaches the sheet.
 */
package cn.net.ixrenex.platform.excel;

import cn.net.ixrenex.platform.excel.vo.ExcelFile;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.stereotype.Component;

/** An application's export bean for template t_export, which only the tests register. */
@Component
@ExcelTemplateAnnotation(value = "t_export", description = "test export")
public class ExportBean implements ExcelTemplate {
    @Override
    public void importExcel(JSONObject template, JSONArray data, JSONObject param) {
    }

    @Override
    public ExcelFile exportExcel(JSONObject param) {
        ExcelFile file = new ExcelFile();
        file.setFileName("export.xlsx");
        file.setDataArray(JSONArray.of(JSONObject.of("title", "exported", "num", 7)));
        return file;
    }
}
