/*
 * Tests Excel templates built on a test table, importing and exporting rows, and the credentials
 * created for REST API clients. Before each test, table creates the table t_sheet through the
 * platform's own table endpoints, with three columns. It also recreates two templates on that
 * table and cuts t_sheet's fields down to those three columns. filled takes a downloaded template
 * and writes rows under its title row. Rows are matched to columns by label, so they import
 * whatever column order the template uses. The export test relies on ExportBean, which serves
 * template t_export.
 */
package cn.net.ixrenex.platform.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Excel templates, import, export through an application's bean, and REST API credentials. */
class ExcelTest extends Api {

    @BeforeEach
    void table() throws Exception {
        // The table and its stored field definitions are removed first, so addTable can create the
        // table again under the same name.
        dao.execute("drop table if exists t_sheet");
        dao.executeUpdate("delete from ac_table_fields where table_id in (select id from ac_table where table_name='t_sheet')");
        dao.executeUpdate("delete from ac_table where table_name='t_sheet'");
        String id = post("/platform/tableTree/addTable", JSONObject.of("tableName", "t_sheet")).getJSONObject("data").getString("id");
        // The remarks become the column labels in the template's title row; filled and the tests
        // look columns up by these labels.
        post("/platform/tableFields/save", JSONObject.of("tableId", id, "name", "title", "type", "VARCHAR", "length", 64, "isnullable", "N", "remarks", "标题"));
        post("/platform/tableFields/save", JSONObject.of("tableId", id, "name", "num", "type", "INT", "length", 11, "isnullable", "Y", "remarks", "数量"));
        post("/platform/tableFields/save", JSONObject.of("tableId", id, "name", "day", "type", "DATETIME", "isnullable", "Y", "remarks", "日期"));
        for (String code : new String[]{"t_sheet", "t_export"}) {
            dao.executeUpdate("delete from sys_excel_template_field where template_code=?", code);
            dao.executeUpdate("delete from sys_excel_template where code=?", code);
            post("/platform/excelTemplate/save", JSONObject.of("code", code, "label", "t/x", "mainTable", "t_sheet", "titleNo", 1));
        }
        // Only title, num and day stay on template t_sheet, so the template has exactly these
        // three columns, as the import counts rely on.
        dao.executeUpdate("delete from sys_excel_template_field where template_code='t_sheet' and column_name not in ('title','num','day')");
    }

    /**
     * Each row array holds its values in the order title label, quantity label, date label; label
     * lookup places them under the template's matching columns.
     */
    private byte[] filled(byte[] template, Object[]... rows) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(template)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.getSheetAt(0);
            Row title = sheet.getRow(0);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                // The number of values in the row array sets how many template columns are filled,
                // counting from the first.
                for (int c = 0; c < rows[r].length; c++) {
                    String label = title.getCell(c).getStringCellValue();
                    // Example: if the title row reads quantity, title, date, column 0 takes
                    // rows[r][1] and column 1 takes rows[r][0].
                    Object value = rows[r][List.of("标题", "数量", "日期").indexOf(label)];
                    if (value instanceof Number n) {
                        row.createCell(c).setCellValue(n.doubleValue());
                    } else if (value instanceof LocalDateTime d) {
                        row.createCell(c).setCellValue(d);
                        // Each date cell gets a new style of its own before the format is set, so
                        // the format is not applied to a style other cells share.
                        row.getCell(c).setCellStyle(workbook.createCellStyle());
                        row.getCell(c).getCellStyle().setDataFormat((short) 22);
                    } else if (value instanceof String formula && formula.startsWith("=")) {
                        row.createCell(c).setCellFormula(formula.substring(1));
                        // The formula is evaluated now, so the saved file holds its cached result;
                        // "=1+1" is stored with the value 2.
                        workbook.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(row.getCell(c));
                    } else if (value != null) {
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void templateTypesAndDuplicates() throws Exception {
        assertEquals("Excel模板【t_sheet】已经存在，不能重复添加！", post("/platform/excelTemplate/save", JSONObject.of("code", "t_sheet")).getString("msg"));
        // The template's second sheet describes each column, with the type name in its third cell;
        // the three type names must all appear.
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(download("/platform/excelTemplate/createTemplate", JSONObject.of("templateCode", "t_sheet"))))) {
            Sheet notes = workbook.getSheetAt(1);
            List<String> types = new java.util.ArrayList<>();
            notes.forEach(row -> types.add(row.getCell(2) == null ? "" : row.getCell(2).toString()));
            assertTrue(types.containsAll(List.of("数值型", "日期时间", "字符型")), types.toString());
        }
        // The template is exported as JSON, its fields are deleted, and importing that JSON must
        // bring back all three fields.
        byte[] json = download("/platform/excelTemplate/export", List.of(JSONObject.of("code", "t_sheet")));
        dao.executeUpdate("delete from sys_excel_template_field where template_code='t_sheet'");
        assertEquals(1, JSON.parseObject(upload("/platform/excelTemplate/import", "t.json", json)).getIntValue("code"));
        assertEquals(3, dao.queryValue("select count(*) from sys_excel_template_field where template_code='t_sheet'", Integer.class));
    }

    @Test
    void importConvertsValuesAndRequiresColumns() throws Exception {
        byte[] template = download("/platform/excelTemplate/createTemplate", JSONObject.of("templateCode", "t_sheet"));
        LocalDateTime day = LocalDateTime.of(2024, 3, 4, 5, 6);
        // The second row's quantity is a formula, and its date is left empty.
        byte[] file = filled(template, new Object[]{"a", 1, day}, new Object[]{"b", "=1+1", null});
        assertEquals(1, JSON.parseObject(upload("/autocode/excelProvider/excelImport?templateCode=t_sheet", "f.xlsx", file)).getIntValue("code"));
        // Ordering by num gives a before b because a holds 1 and b holds 2, the formula's result.
        assertEquals(List.of("a", "b"), dao.queryListValue("select title from t_sheet order by num", String.class));
        assertEquals(2, dao.queryValue("select num from t_sheet where title='b'", Integer.class));
        assertEquals(day, dao.queryValue("select day from t_sheet where title='a'", LocalDateTime.class));
        byte[] missing = filled(template, new Object[]{null, 3, null});
        // A row missing the required title is rejected with a message naming that column, and the
        // count below shows nothing was added.
        assertTrue(upload("/autocode/excelProvider/excelImport?templateCode=t_sheet", "f.xlsx", missing).contains("标题"));
        assertEquals(2, dao.queryValue("select count(*) from t_sheet", Integer.class));
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(template)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Renaming the first header to a label no field has makes the import fail with a
            // message naming that label.
            workbook.getSheetAt(0).getRow(0).getCell(0).setCellValue("未知");
            workbook.write(out);
            assertTrue(upload("/autocode/excelProvider/excelImport?templateCode=t_sheet", "f.xlsx", out.toByteArray()).contains("【未知】没有在Excel导入设置中配置"));
        }
    }

    @Test
    void exportThroughTheApplicationsBean() throws Exception {
        byte[] bytes = download("/autocode/excelProvider/excelExport", JSONObject.of("templateCode", "t_export"));
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Row title = workbook.getSheetAt(0).getRow(0);
            int column = 0;
            // The title column is searched for by label, since the test does not fix where it sits
            // in the export.
            while (!"标题".equals(title.getCell(column).getStringCellValue())) {
                column++;
            }
            // The first data row carries the value ExportBean returns, showing the export came
            // from that bean.
            assertEquals("exported", workbook.getSheetAt(0).getRow(1).getCell(column).getStringCellValue());
        }
        assertTrue(new String(download("/autocode/excelProvider/excelExport", JSONObject.of("templateCode", "t_sheet"))).length() > 0);
    }

    @Test
    void restApiCredentials() throws Exception {
        // replace into lets the two API definitions, one RSA and one AES, be set up again on every
        // run.
        dao.executeUpdate("replace into sys_rest_api(code,label,encryption) values('t_rsa','r','RSA'),('t_aes','a','AES')");
        dao.executeUpdate("delete from sys_rest_api_record where app_name='t_app'");
        JSONObject rsa = post("/platform/restApi/addRecord", JSONObject.of("appName", "t_app", "apiCode", "t_rsa")).getJSONObject("data");
        // Only the RSA record returns a private key; its length above 1000 characters is all the
        // test checks about it.
        assertTrue(rsa.getString("privateKey").length() > 1000);
        // A second record for the same app and the same API is refused, while the same app with
        // another API is accepted next.
        assertEquals("应用【t_app】已存在，禁止重复添加！", post("/platform/restApi/addRecord", JSONObject.of("appName", "t_app", "apiCode", "t_rsa")).getString("msg"));
        JSONObject aes = post("/platform/restApi/addRecord", JSONObject.of("appName", "t_app", "apiCode", "t_aes")).getJSONObject("data");
        // The AES secret is Base64 text that decodes to 16 bytes.
        assertEquals(16, java.util.Base64.getDecoder().decode(aes.getString("appSecret")).length);
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(download("/platform/restApi/downLoadAuth", JSONObject.of("id", aes.getString("id")))))) {
            Row row = workbook.getSheetAt(0).getRow(1);
            // The credentials sheet's first data row lists app name, API code and app key in its
            // first three cells.
            assertEquals(List.of("t_app", "t_aes", aes.getString("appKey")), List.of(row.getCell(0).toString(), row.getCell(1).toString(), row.getCell(2).toString()));
        }
    }
}
