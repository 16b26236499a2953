/*
 * Converts between spreadsheets and the platform's JSON shapes. readExcel turns the first sheet of
 * any workbook WorkbookFactory accepts into an array of row arrays. writeExcel renders a template
 * of title cells and an array of data objects into a new xlsx byte array. Both sides rely on
 * columnIndex: read cells report it, and template title cells use it to place both the header and
 * each data cell below.
 */
package cn.net.ixrenex.files.excel;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelTools {

    /**
     * The first sheet as rows, index = sheet row (empty rows keep their place), each row the cells
     * {value: String, Double or Date, columnIndex, address}; a formula cell gives its cached result.
     */
    public static JSONArray readExcel(InputStream in) throws IOException {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            // Formula cells are formatted from the value cached in the file, so nothing is
            // recalculated on read.
            formatter.setUseCachedValuesForFormulaCells(true);
            JSONArray rows = new JSONArray();
            // getLastRowNum is zero-based and inclusive. A missing row still adds an empty array,
            // so index r always matches sheet row r.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                JSONArray cells = new JSONArray();
                Row row = sheet.getRow(r);
                if (row != null) {
                    // Iterating a Row yields only cells that exist, so gaps are skipped and
                    // columnIndex is what gives a cell's position.
                    for (Cell cell : row) {
                        // For a formula its cached result type picks the branch, so a formula that
                        // yields a number comes back as a number, like a plain numeric cell.
                        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
                        Object value = switch (type) {
                            // Date-formatted numbers become Date and other numbers stay Double;
                            // strings, booleans and errors fall through to the DataFormatter text.
                            case NUMERIC -> DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : (Object) cell.getNumericCellValue();
                            case BLANK -> null;
                            default -> formatter.formatCellValue(cell);
                        };
                        // Blank cells are left out of the row array.
                        if (value != null) {
                            JSONObject json = new JSONObject();
                            json.put("value", value);
                            json.put("columnIndex", cell.getColumnIndex());
                            json.put("address", cell.getAddress().formatAsString());
                            cells.add(json);
                        }
                    }
                }
                rows.add(cells);
            }
            return rows;
        }
    }

    /**
     * An xlsx with the template's title cells (label, width) at row titleNo and one row per data object below it,
     * each cell the object's value under the title cell's code.
     */
    public static byte[] writeExcel(JSONObject template, JSONArray data) {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // WorkbookUtil makes the label a legal sheet name; with no label the sheet is
            // "Sheet1".
            Sheet sheet = workbook.createSheet(template.getString("label") == null ? "Sheet1" : WorkbookUtil.createSafeSheetName(template.getString("label")));
            // titleNo is one-based (default 1) while POI rows are zero-based. Titles therefore go
            // to POI row titleNo-1 and data row r to POI row titleNo+r. Example: titleNo 3 puts
            // titles in POI row 2 and the first data row in POI row 3, which is sheet row 4.
            int titleNo = template.getIntValue("titleNo", 1);
            JSONArray titleCells = template.getJSONArray("titleCells");
            Row title = sheet.createRow(titleNo - 1);
            for (int i = 0; i < titleCells.size(); i++) {
                JSONObject titleCell = titleCells.getJSONObject(i);
                title.createCell(titleCell.getIntValue("columnIndex")).setCellValue(titleCell.getString("label"));
                if (titleCell.getIntValue("width") > 0) {
                    // The width is in characters, and POI measures widths in 1/256 of a character,
                    // hence the *256.
                    sheet.setColumnWidth(titleCell.getIntValue("columnIndex"), titleCell.getIntValue("width") * 256);
                }
            }
            for (int r = 0; r < data.size(); r++) {
                Row row = sheet.createRow(titleNo + r);
                for (int i = 0; i < titleCells.size(); i++) {
                    JSONObject titleCell = titleCells.getJSONObject(i);
                    Object value = data.getJSONObject(r).get(titleCell.getString("code"));
                    Cell cell = row.createCell(titleCell.getIntValue("columnIndex"));
                    // Numbers become numeric cells and other non-null values their JSON string
                    // form; a null value leaves the cell created but empty.
                    if (value instanceof Number number) {
                        cell.setCellValue(number.doubleValue());
                    } else if (value != null) {
                        cell.setCellValue(data.getJSONObject(r).getString(titleCell.getString("code")));
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Wrapped as an unchecked exception so the method declares no checked one.
            throw new IllegalStateException(e);
        }
    }
}
