/*
 * Maintains Excel template definitions stored in the sys_excel_template and
 * sys_excel_template_field tables and produces files from them. Saving a new template also
 * generates one field row per column of its main table, taken from table metadata read through
 * dictDao. createTemplate turns a stored template into a blank XLSX with an optional title area, a
 * header row, and a second sheet that describes each column. export and import move template
 * definitions, together with their fields, as a JSON file, and import replaces any existing
 * template that has the same code.
 */
package cn.net.ixrenex.platform.excel;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("platform/excelTemplate")
public class PlatformExcelTemplate {

    private final Dao dao;
    /**
     * Separate data source, used only to read table metadata from ac_table and ac_table_fields;
     * every template write in this class goes through dao.
     */
    private final Dao dictDao;

    public PlatformExcelTemplate(Dao dao, @Qualifier("dictDao") Dao dictDao) {
        this.dao = dao;
        this.dictDao = dictDao;
    }

    @RequestMapping("save")
    @Transactional
    public ResultT save(@RequestBody JSONObject param){
        // A non-blank id marks an existing template: it is updated as sent, and no field rows are
        // generated or changed.
        if(param.containsKey("id") && StrUtil.isNotBlank(param.getString("id"))){
            dao.updateJSON(param,"sys_excel_template");
        }else{
            // The id is assigned before the duplicate check. The code check runs only for new
            // templates, so an update can change the code without being checked.
            param.put("id",IdWorker.ulid());
            //检查code不能重复
            int num=dao.queryValue("select count(*) from sys_excel_template where code=?",Integer.class,param.getString("code"));
            if(num>0){
                return ResultT.fail("Excel模板【"+param.getString("code")+"】已经存在，不能重复添加！");
            }
            dao.createJSON(param,"sys_excel_template");

            //初始化的时候，根据主表的定义，默认生成对应的列
            List<String> codes=new ArrayList<>();
            List<String> labels=new ArrayList<>();

            String mainTable=param.getString("mainTable");
            JSONArray fields=dictDao.queryJSONArray("select t1.* from ac_table_fields t1,ac_table t2 where t1.table_id=t2.id and t2.table_name=? order by t1.sort_no",mainTable);
            for(int i=0;i<fields.size();i++){
                JSONObject json=fields.getJSONObject(i);
                JSONObject field=new JSONObject();
                field.put("templateCode",param.getString("code"));
                // Field codes must be unique within the template. The camel-cased column name gets
                // a numeric suffix counting up from 1 until it is unused: if three columns all
                // camel-case to userName, they become userName, userName1 and userName2.
                String originalCode= StrUtil.toCamelCase(json.getString("name"));
                String code=originalCode;
                int codeSuffix=1;
                while(codes.contains(code)){
                    code=originalCode+codeSuffix;
                    codeSuffix++;
                }
                codes.add(code);
                field.put("code",code);
                // Labels come from the column remarks and are de-duplicated the same way. A blank
                // remark falls back to the field code, so every generated field gets a label.
                String originalLabel=json.getString("remarks");
                String label=originalLabel;
                int labelSuffix=1;
                while(labels.contains(label)){
                    label=originalLabel+labelSuffix;
                    labelSuffix++;
                }
                if(StrUtil.isBlank(label)){
                    labels.add(code);
                    field.put("label",code);
                }else{
                    labels.add(label);
                    field.put("label",label);
                }

                field.put("tableName",mainTable);
                field.put("columnName",json.getString("name"));
                field.put("sortNo",json.getIntValue("sortNo"));
                String isnullable=json.getString("isnullable");
                // Columns declared not nullable (isnullable N) become required; any other value,
                // including a missing one, makes the field optional.
                if("N".equals(isnullable)){
                    field.put("isRequired","Y");
                }else{
                    field.put("isRequired","N");
                }
                //获取字段数据类型
                String type=json.getString("type");
                // Column types are matched case-insensitively: INT and DECIMAL map to number,
                // DATETIME maps to datetime, and every other type, such as VARCHAR, maps to text.
                if("INT".equalsIgnoreCase(type) || "DECIMAL".equalsIgnoreCase(type)){
                    field.put("dataType","number");
                }else if("DATETIME".equalsIgnoreCase(type)){
                    field.put("dataType","datetime");
                }else{
                    field.put("dataType","text");
                }
                field.put("id",IdWorker.ulid());
                dao.createJSON(field,"sys_excel_template_field");
            }

        }

        // For a new template, the response carries the saved JSON, including its generated id.
        return ResultT.success(param);
    }

    @RequestMapping("createTemplate")
    public ResponseEntity<byte[]> createTemplate(@RequestBody JSONObject param){
        String templateCode=param.getString("templateCode");

        // Fields are ordered by sort_no, and that order fixes both the column order of the data
        // sheet and the row order of the tips sheet.
        JSONObject template=dao.queryJSON("select * from sys_excel_template where code=?",templateCode);
        JSONArray excelHeaders=dao.queryJSONArray("select * from sys_excel_template_field where template_code=? order by sort_no",templateCode);

        //创建数据工作簿对象
        Workbook workbook=new XSSFWorkbook();
        //创建默认单元格式
        CellStyle defaultStyle=workbook.createCellStyle();
        defaultStyle.setBorderBottom(BorderStyle.THIN);
        defaultStyle.setBorderLeft(BorderStyle.THIN);
        defaultStyle.setBorderRight(BorderStyle.THIN);
        defaultStyle.setBorderTop(BorderStyle.THIN);
        defaultStyle.setAlignment(HorizontalAlignment.CENTER);
        defaultStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        CellStyle rightStyle=workbook.createCellStyle();
        rightStyle.setBorderBottom(BorderStyle.THIN);
        rightStyle.setBorderLeft(BorderStyle.THIN);
        rightStyle.setBorderRight(BorderStyle.THIN);
        rightStyle.setBorderTop(BorderStyle.THIN);
        rightStyle.setAlignment(HorizontalAlignment.RIGHT);
        rightStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        Font font=workbook.createFont();
        font.setColor(Font.COLOR_RED);

        CellStyle redStyle=workbook.createCellStyle();
        redStyle.setBorderBottom(BorderStyle.THIN);
        redStyle.setBorderLeft(BorderStyle.THIN);
        redStyle.setBorderRight(BorderStyle.THIN);
        redStyle.setBorderTop(BorderStyle.THIN);
        redStyle.setAlignment(HorizontalAlignment.CENTER);
        redStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        redStyle.setFont(font);

        //设置列宽
        Sheet dataSheet=workbook.createSheet("Sheet1");
        for(int i=0;i<excelHeaders.size();i++)
        {
            JSONObject json=excelHeaders.getJSONObject(i);
            // Widths are stored in characters, while POI measures in 1/256 of a character, so a
            // width of 20 becomes 5120. Values below 5, including a missing width read as 0, leave
            // the column at the default width.
            int width=json.getIntValue("width");
            if(width>=5){
                dataSheet.setColumnWidth(i,width*256);
            }
        }

        //创建标题行（合并列）
        int titleRowIndex=template.getIntValue("titleNo");
        if(titleRowIndex>=2){
            Row row=dataSheet.createRow(0);
            row.setHeightInPoints(18);
            Cell cell=row.createCell(0);
            cell.setCellValue(template.getString("label"));
            cell.setCellStyle(defaultStyle);
            // A merged region must cover at least two cells, so a one-column template keeps its
            // title in a single unmerged cell. The style is set only on the first cell, so
            // RegionUtil draws the border around the whole merged range.
            if(excelHeaders.size()>1){
                CellRangeAddress range=new CellRangeAddress(0,0,0,excelHeaders.size()-1);
                dataSheet.addMergedRegion(range);
                RegionUtil.setBorderTop(BorderStyle.THIN,range,dataSheet);
                RegionUtil.setBorderRight(BorderStyle.THIN,range,dataSheet);
                RegionUtil.setBorderBottom(BorderStyle.THIN,range,dataSheet);
                RegionUtil.setBorderLeft(BorderStyle.THIN,range,dataSheet);
            }
        }
        if(titleRowIndex==3){
            Row row=dataSheet.createRow(1);
            row.setHeightInPoints(18);
            Cell cell=row.createCell(0);
            cell.setCellValue(template.getString("label"));
            cell.setCellStyle(rightStyle);
            if(excelHeaders.size()>1){
                CellRangeAddress range=new CellRangeAddress(1,1,0,excelHeaders.size()-1);
                dataSheet.addMergedRegion(range);
                RegionUtil.setBorderTop(BorderStyle.THIN,range,dataSheet);
                RegionUtil.setBorderRight(BorderStyle.THIN,range,dataSheet);
                RegionUtil.setBorderBottom(BorderStyle.THIN,range,dataSheet);
                RegionUtil.setBorderLeft(BorderStyle.THIN,range,dataSheet);
            }
        }

        //创建表头行
        Row row=dataSheet.createRow(titleRowIndex-1);
        row.setHeightInPoints(18);
        for(int i=0;i<excelHeaders.size();i++){
            JSONObject json=excelHeaders.getJSONObject(i);
            Cell cell=row.createCell(i);
            cell.setCellValue(json.getString("label"));
            if("Y".equals(json.getString("isRequired"))){
                cell.setCellStyle(redStyle);
            }else{
                cell.setCellStyle(defaultStyle);
            }
        }

        //创建表头说明文件工作簿
        Sheet tipsSheet=workbook.createSheet("填写说明");
        //设置说明的列宽
        tipsSheet.setColumnWidth(0,2560);
        tipsSheet.setColumnWidth(1,6400);
        tipsSheet.setColumnWidth(2,3840);
        tipsSheet.setColumnWidth(3,2560);
        tipsSheet.setColumnWidth(4,6400);
        tipsSheet.setColumnWidth(5,12800);

        //创建说明表头
        Row headerRow=tipsSheet.createRow(0);
        headerRow.setHeightInPoints(18);
        Cell headerSeqCell=headerRow.createCell(0);
        headerSeqCell.setCellValue("序号");
        headerSeqCell.setCellStyle(defaultStyle);
        Cell headerNameCell=headerRow.createCell(1);
        headerNameCell.setCellValue("列名称");
        headerNameCell.setCellStyle(defaultStyle);
        Cell headerTypeCell=headerRow.createCell(2);
        headerTypeCell.setCellValue("数据类型");
        headerTypeCell.setCellStyle(defaultStyle);
        Cell headerRequiredCell=headerRow.createCell(3);
        headerRequiredCell.setCellValue("必填");
        headerRequiredCell.setCellStyle(defaultStyle);
        Cell headerFormatCell=headerRow.createCell(4);
        headerFormatCell.setCellValue("字段格式");
        headerFormatCell.setCellStyle(defaultStyle);
        Cell headerRemarkCell=headerRow.createCell(5);
        headerRemarkCell.setCellValue("说明");
        headerRemarkCell.setCellStyle(defaultStyle);

        //生成表头说明信息
        for (int i = 0; i < excelHeaders.size(); i++) {
            JSONObject json=excelHeaders.getJSONObject(i);
            row=tipsSheet.createRow(i+1);
            row.setHeightInPoints(18);

            Cell seqCell=row.createCell(0);
            seqCell.setCellValue(i+1);
            seqCell.setCellStyle(defaultStyle);

            Cell nameCell=row.createCell(1);
            nameCell.setCellValue(json.getString("label"));
            if("Y".equals(json.getString("isRequired"))){
                nameCell.setCellStyle(redStyle);
            }else{
                nameCell.setCellStyle(defaultStyle);
            }


            Cell typeCell=row.createCell(2);
            // The data types number, datetime and idcard get their own labels; any other value,
            // including text or a missing type, is described as character data.
            if("number".equals(json.getString("dataType"))){
                typeCell.setCellValue("数值型");
            }else if("datetime".equals(json.getString("dataType"))){
                typeCell.setCellValue("日期时间");
            }else if("idcard".equals(json.getString("dataType"))){
                typeCell.setCellValue("身份证号");
            }else{
                typeCell.setCellValue("字符型");
            }
            typeCell.setCellStyle(defaultStyle);

            Cell requiredCell=row.createCell(3);
            if("Y".equals(json.getString("isRequired"))){
                requiredCell.setCellValue("Y");
                requiredCell.setCellStyle(redStyle);
            }else {
                requiredCell.setCellValue("N");
                requiredCell.setCellStyle(defaultStyle);
            }
            Cell formatCell=row.createCell(4);
            formatCell.setCellValue(json.getString("format"));
            formatCell.setCellStyle(defaultStyle);

            Cell remarkCell=row.createCell(5);
            remarkCell.setCellValue(json.getString("remark"));
            remarkCell.setCellStyle(defaultStyle);
        }
        //将工作簿写入字节流
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        try {
            workbook.write(outputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] bytes=outputStream.toByteArray();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The download name is the template label plus the import-template suffix and .xlsx,
        // URL-encoded with UTF-8 form encoding.
        headers.add("file-name",URLEncoder.encode(template.getString("label")+"-导入模板.xlsx", StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode(template.getString("label")+"-导入模板.xlsx", StandardCharsets.UTF_8));
        return new ResponseEntity<>(bytes,headers, HttpStatus.OK);
    }

    @RequestMapping("export")
    @ResponseBody
    public ResponseEntity<byte[]> templateExport(@RequestBody JSONArray params){
        // Builds one entry per requested code: the template row with its ordered field rows
        // attached under templateFields. templateImport reads this same shape back.
        JSONArray array=new JSONArray();
        for(int i=0;i<params.size();i++){
            String templateCode=params.getJSONObject(i).getString("code");
            JSONObject template=dao.queryJSON("select * from sys_excel_template where code=?",templateCode);
            JSONArray templateFields=dao.queryJSONArray("select * from sys_excel_template_field where template_code=? order by sort_no",templateCode);
            template.put("templateFields",templateFields);
            array.add(template);
        }
        byte[] bytes=array.toJSONString().getBytes(StandardCharsets.UTF_8);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // The name carries a 14-digit local timestamp (yyyyMMddHHmmss), so repeated exports get
        // different names down to the second.
        String fileName="Excel配置-"+LocalDateTime.now().format(formatter)+".json";
        headers.add("file-name",URLEncoder.encode(fileName,StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment",URLEncoder.encode(fileName,StandardCharsets.UTF_8));
        return new ResponseEntity<>(bytes,headers, HttpStatus.OK);
    }

    @RequestMapping("import")
    @Transactional
    @ResponseBody
    public ResultT templateImport(@RequestParam MultipartFile file, HttpServletRequest request) throws IOException {
        StringBuffer sb=new StringBuffer();
        try (BufferedReader reader=new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are appended without separators, which drops the file's line breaks before
            // parsing. The whole file is read before any row is deleted or inserted.
            reader.lines().forEach((line)->sb.append(line));
        }
        JSONArray array= JSONArray.parseArray(sb.toString());
        for(int i=0;i<array.size();i++){
            JSONObject json=array.getJSONObject(i);
            String templateCode=json.getString("code");
            // Import replaces by code: the existing fields and template row are deleted first, so
            // importing the same file twice leaves one copy. Within the transaction, a runtime
            // failure later in the loop also rolls back these deletes.
            dao.executeUpdate("delete from sys_excel_template_field where template_code=?",templateCode);
            dao.executeUpdate("delete from sys_excel_template where code=?",templateCode);

            // Ids from the file are discarded and fresh ULIDs are assigned to the template and to
            // each field, so ids from the exporting system are never reused.
            json.put("id", IdWorker.ulid());
            dao.createJSON(json,"sys_excel_template");
            JSONArray templateFields=json.getJSONArray("templateFields");
            for(int j=0;j<templateFields.size();j++){
                JSONObject field=templateFields.getJSONObject(j);
                field.put("id",IdWorker.ulid());
                dao.createJSON(field,"sys_excel_template_field");
            }
        }
        return ResultT.success();
    }
}
