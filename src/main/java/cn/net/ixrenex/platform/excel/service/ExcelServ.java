/*
 * Imports spreadsheet rows according to a template stored in sys_excel_template and its fields in
 * sys_excel_template_field, ordered by sort_no. excelReadTemplate matches the header row's labels
 * to the configured fields, records each field's columnIndex, and rejects unknown headers or
 * missing required ones. parseExcelData takes that enriched template and builds one main-table
 * object per row, with child-table values in arrays. It then merges consecutive rows that share
 * main-table values and checks required fields. dataSave writes the main records and then the
 * child records through SaveServ, copying the link columns from each main record into its
 * children. Rows arrive as arrays of cell objects carrying value, columnIndex and address.
 */
package cn.net.ixrenex.platform.excel.service;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.excel.handle.ExcelHandle;
import cn.net.ixrenex.platform.exception.PlatformQueryException;
import cn.net.ixrenex.platform.providers.service.SaveServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * xlsx导入模版服务
 */
@Service("platformExcelServ")
public class ExcelServ {
    /**
     * Reads templates, template fields and dictionary items.
     */
    private final Dao dao;
    /**
     * Used only in dataSave, to read the pk/fk relation between the main table and each child
     * table.
     */
    private final Dao dictDao;
    /**
     * Supplies table metadata, column metadata and rules, and performs every insert.
     */
    private final SaveServ saveServ;
    public ExcelServ(Dao dao, @Qualifier("dictDao") Dao dictDao, SaveServ saveServ) {
        this.dao = dao;
        this.dictDao = dictDao;
        this.saveServ = saveServ;
    }

    /**
     * excel导入数据读取模版
     *
     * @param templateCode 模版Code
     * @param excelDatas   从Excel中读取的数据
     */
    public JSONObject excelReadTemplate(String templateCode, JSONArray excelDatas) {
        // Both the template row and its fields must exist, otherwise the code is reported as not
        // configured.
        JSONObject template = dao.queryJSON("select * from sys_excel_template where code=?", new Object[]{templateCode});
        JSONArray columns = dao.queryJSONArray("select * from sys_excel_template_field where template_code=? order by sort_no", new Object[]{templateCode});
        if (template.isEmpty() || columns.isEmpty()) {
            throw new RuntimeException(templateCode + "没有在excel导入设置中维护");
        }

        // titleNo is a 1-based row number; values below 1 fall back to the first row.
        int titleNo = template.getShort("titleNo");//标题行号
        if(titleNo<1){
            titleNo=1;
        }

        // The returned template and field objects no longer carry the table row's id and sortNo.
        template.remove("id");
        template.remove("sortNo");

        Map<String, JSONObject> lsMap = new HashMap<>();
        for(int index=0;index<columns.size();index++){
            JSONObject cell = columns.getJSONObject(index);
            cell.remove("id");
            cell.remove("sortNo");
            // Every field starts at -1, which marks it as not found in the header; fields left
            // unmatched keep -1 in the returned titleCells.
            cell.put("columnIndex",-1);
            // The map holds the same objects as columns, so a columnIndex written through the map
            // shows up in the returned titleCells. If two fields share a label, only the last one
            // is reachable here.
            lsMap.put(cell.getString("label"), cell);
        }

        // Converts the 1-based title row number to a 0-based array index.
        JSONArray titleRow = excelDatas.getJSONArray(titleNo - 1);
        for(int i=0;i<titleRow.size();i++){
             JSONObject cell = titleRow.getJSONObject(i);
             String label = cell.getString("value");
             // Blank header cells are skipped. The lookup uses the untrimmed label, so " Name "
             // does not match a field labelled "Name".
             if (label != null && !label.trim().isBlank()) {
                 int columnIndex = cell.getIntValue("columnIndex");
                 if (lsMap.containsKey(label)) {
                     lsMap.get(label).put("columnIndex", columnIndex);
                     // Removing each matched label leaves only the fields absent from the sheet. A
                     // header that appears twice therefore fails on its second occurrence as not
                     // configured.
                     lsMap.remove(label);
                 } else {
                     throw new RuntimeException("【" + label + "】没有在Excel导入设置中配置，请检测模板或Excel导入设置是否正确！");
                 }
             }
        }

        // Only required fields missing from the header abort the import; optional ones simply stay
        // at -1.
        for (Map.Entry<String, JSONObject> entry : lsMap.entrySet()) {
            String isRequired = entry.getValue().getString("isRequired");
            if ("Y".equals(isRequired)) {
                throw new RuntimeException("导入文件中缺少【" + entry.getValue().getString("label") + "】信息，请检查使用的模板是否正确！");
            }
        }

        // Kept as the 1-based title row, which parseExcelData uses as the 0-based index of the
        // first data row. With titleNo 2, data is read from array index 2, the third row.
        template.put("titleRowIndex", titleNo);
        template.put("titleCells", columns);

        return template;
    }

    /**
     * 数据转换：把从Excel中的数据转换成按照模板可以直接保存到数据库中的数据
     *
     * @param template   模版
     * @param excelDatas 从Excel中读取的数据
     * @return excel中的数据
     */
    public JSONArray parseExcelData(JSONObject template, JSONArray excelDatas) {
        int titleRowIndex = template.getIntValue("titleRowIndex");
        String mainTable = template.getString("mainTable");
        JSONArray titleCells = template.getJSONArray("titleCells");
        // Maps each field's columnIndex to its field, so each cell can find its field by position.
        Map<Integer, JSONObject> titleColumnIndexes= new HashMap<>();
        // Holds the camelCase names of the main-table columns, used to tell main values apart from
        // child arrays and to compare rows when merging.
        Set<String> mainKeys = new HashSet<>();
        Map<String, JSONObject> dictMap = new HashMap<>();
        for (int i = 0; i < titleCells.size(); i++) {
            JSONObject title = titleCells.getJSONObject(i);
            titleColumnIndexes.put(title.getIntValue("columnIndex"),title);
            String cellTable = title.getString("tableName");
            if(mainTable.equals(cellTable)){
                mainKeys.add(StrUtil.toCamelCase(title.getString("columnName")));
            }
            String dataType = title.getString("dataType");
            // Each dict field's dictionary is loaded once here, so valueTransform needs no
            // queries. The map is keyed by the trimmed code.
            if("dict".equals(dataType)){
                String dictCode = title.getString("dictCode");
                if (dictCode == null || dictCode.isBlank()) {
                    throw new RuntimeException("【" + title.getString("label") + "】列没有设置字典代码！");
                }
                dictCode = dictCode.trim();
                JSONObject dict = dao.queryJsonVT("select label value,code text from sys_dict_item where dict_code=?", new Object[]{dictCode});
                if (dict == null || dict.isEmpty()) {
                    throw new RuntimeException("字典代码【" + dictCode + "】对应的字典值没有维护！");
                }
                dictMap.put(dictCode, dict);
            }
        }

        JSONArray dataArray1 = new JSONArray();
        // Rows before titleRowIndex, including the title row itself, are skipped.
        for (int i = titleRowIndex; i < excelDatas.size(); i++) {
            JSONArray row = excelDatas.getJSONArray(i);
            JSONObject mainTableJson = new JSONObject();
             for(int j=0;j< row.size();j++){
                 JSONObject cell= row.getJSONObject(j);
                 int columnIndex = cell.getIntValue("columnIndex");
                 // Cells in columns with no configured field are ignored.
                 JSONObject titleCell  = titleColumnIndexes.get(columnIndex);
                 if(titleCell==null){
                     continue;
                 }
                 Object cellValue = ExcelHandle.valueTransform(cell,titleCell,dictMap);
                 // Null and blank values are never stored, so an empty cell leaves its key absent;
                 // the merge and required checks below test for absence.
                 if(cellValue==null || (cellValue instanceof String str && str.isBlank())){
                     continue;
                 }
                 String code = StrUtil.toCamelCase(titleCell.getString("columnName"));
                 String cellTable = titleCell.getString("tableName");
                 // Child-table values go into a one-element array under the child table's name, so
                 // one row adds at most one child record per child table. A row with name "A" in
                 // the main table and item "x" in table t becomes {name:"A", t:[{item:"x"}]}.
                 if(mainTable.equals(cellTable)) {
                     mainTableJson.put(code, cellValue);
                 }else if(mainTableJson.containsKey(cellTable)){
                     mainTableJson.getJSONArray(cellTable).getJSONObject(0).put(code,cellValue);
                 }else{
                     JSONObject childrenTableJson = new JSONObject();
                     childrenTableJson.put(code,cellValue);
                     JSONArray children = new JSONArray();
                     children.add(childrenTableJson);
                     mainTableJson.put(cellTable,children);
                 }
             }
             // Rows that yield no values at all are dropped.
             if(!mainTableJson.isEmpty()) {
                 dataArray1.add(mainTableJson);
             }
        }

        //合并一对多的数据
        JSONArray dataArray2 = new JSONArray();
        // The record last added to dataArray2, into which following matching rows are merged.
        JSONObject preJson=null;
        for(int i=0;i<dataArray1.size();i++){
            JSONObject curJson = dataArray1.getJSONObject(i);
            if(preJson!=null) {
                // A row with no main-table values, such as a continuation line holding only child
                // data, keeps isSame true and always merges into the previous record.
                boolean curIsEmpty=true;
                 for(String key:mainKeys){
                     if(curJson.containsKey(key)){
                         curIsEmpty=false;
                         break;
                     }
                 }
                boolean isSame = true;
                if(!curIsEmpty) {
                    for (String key : mainKeys) {
                        // For each main key present in either record, a value missing on one side
                        // makes the records different.
                        if (preJson.containsKey(key) || curJson.containsKey(key)) {
                            Object preObject = preJson.get(key);
                            Object curObject = curJson.get(key);
                            if (preObject == null || curObject == null) {
                                isSame = false;
                                break;
                            }
                            if(preObject instanceof JSONArray){
                                //出现子表数据
                                break;
                            }
                            // Strings, Dates and Doubles are compared by value; a pair of
                            // mismatched or other types is not counted as a difference.
                            // {name:"A",t:[x]} followed by {name:"A",t:[y]} becomes
                            // {name:"A",t:[x,y]}.
                            if (preObject instanceof String pre && curObject instanceof String cur) {
                                if (!pre.equals(cur)) {
                                    isSame = false;
                                    break;
                                }
                            } else if (preObject instanceof Date preDate && curObject instanceof Date curDate) {
                                if (preDate.compareTo(curDate) != 0) {
                                    isSame = false;
                                    break;
                                }
                            } else if (preObject instanceof Double preDouble && curObject instanceof Double curDouble
                                    && Double.compare(preDouble, curDouble) != 0) {
                                isSame = false;
                                break;
                            }
                        }
                    }
                }
                if(isSame) {
                    // Every non-main key of a merged row is read as a child array and appended to
                    // the previous record's array of the same name. The row's own main values are
                    // dropped because they matched.
                    Set<String> keys = curJson.keySet();
                    for (String key : keys) {
                        if (!mainKeys.contains(key)) {
                            JSONArray curValue=curJson.getJSONArray(key);
                            if(preJson.containsKey(key)){
                                preJson.getJSONArray(key).addAll(curValue);
                            }else{
                                preJson.put(key,curValue);
                            }
                        }
                    }
                }else{
                    preJson=curJson;
                    dataArray2.add(preJson);
                }
            }else{
                preJson=curJson;
                dataArray2.add(preJson);
            }
        }

        //数据有效性校验
        for (int i = 0; i < titleCells.size(); i++) {
            JSONObject titleCell = titleCells.getJSONObject(i);
            // A required main-table field must be non-blank in every merged record. A required
            // child field must be non-blank in every child record, and a record with no array for
            // that child table fails too.
            if("Y".equals(titleCell.getString("isRequired"))){
                String code = StrUtil.toCamelCase(titleCell.getString("columnName"));
                String cellTable = titleCell.getString("tableName");
                for(int j=0;j<dataArray2.size();j++){
                    JSONObject data = dataArray2.getJSONObject(j);
                    if(mainTable.equals(cellTable)){
                        Object value = data.get(code);
                        if(value==null || value.toString().isBlank()){
                           throw new RuntimeException(titleCell.getString("label")+"数据不能为空");
                        }
                    }else if(data.containsKey(cellTable)){
                        JSONArray children = data.getJSONArray(cellTable);
                        for(int k=0;k<children.size();k++) {
                            Object value = children.getJSONObject(k).get(code);
                            if (value == null || value.toString().isBlank()) {
                                throw new RuntimeException(titleCell.getString("label") + "数据不能为空");
                            }
                        }
                    }else{
                        throw new RuntimeException(titleCell.getString("label")+"数据不能为空");
                    }
                }
            }
        }
        return dataArray2;
    }

    /**
     * @param template  excel导入模版
     * @param tableData 从Excel中解析出的数据
     * @throws PlatformQueryException 平台异常
     */
    public void dataSave(JSONObject template, JSONArray tableData) throws PlatformQueryException {
        // Main-table metadata, columns and rules are fetched once and reused for every record.
        String mainTable = template.getString("mainTable");
        JSONObject table = saveServ.tableMsgByTableName(mainTable);
        JSONArray columnsMsg = saveServ.columnsMsg(table.getString("id"));
        JSONArray rules = saveServ.rules(table.getString("id"));
        // All main records are passed to save before any child table is handled, and child link
        // values are read from mainJson only after this loop.
        for (int i = 0; i < tableData.size(); i++) {
            JSONObject mainJson = tableData.getJSONObject(i);
            saveServ.save(mainJson, mainTable, columnsMsg, rules);
        }
        // Child tables come from the field definitions, with duplicates removed by the set.
        Set<String> refTables = new HashSet<>();
        JSONArray titleCells = template.getJSONArray("titleCells");
        for (int i = 0; i < titleCells.size(); i++) {
            JSONObject titleCell = titleCells.getJSONObject(i);
            if(!mainTable.equals(titleCell.getString("tableName"))){
                refTables.add(titleCell.getString("tableName"));
            }
        }

        for (String rt : refTables) {
            // Each entry's key is taken as the main-table column and its value as the child
            // column, both converted to camelCase before use.
            Map<String, Object> refColumn = dictDao.queryMapVT("select ac_table_ref.pk_field value,ac_table_ref.fk_field text from ac_table_ref,ac_table where ac_table.id=ac_table_ref.table_id and ac_table.table_name=? and fk_table=? order by fk_table",new Object[]{mainTable, rt});
            // A child table with no relation row to the main table is skipped, so its data is not
            // saved.
            if(refColumn.isEmpty()){
                continue;
            }
            JSONObject refTable = saveServ.tableMsgByTableName(rt);
            JSONArray refColumnsMsg = saveServ.columnsMsg(refTable.getString("id"));
            JSONArray refRules = saveServ.rules(refTable.getString("id"));
            for (int i = 0; i < tableData.size(); i++) {
                JSONObject mainJson = tableData.getJSONObject(i);
                JSONArray childrenData = mainJson.getJSONArray(rt);
                // Records without data for this child table are skipped.
                if (childrenData == null) {
                    // 该行没有子表数据
                    continue;
                }
                for(int j=0;j<childrenData.size();j++){
                    JSONObject childrenJson = childrenData.getJSONObject(j);
                    for (Map.Entry<String, Object> entry:refColumn.entrySet()) {
                        // Every link column must have a value in the main record. With key
                        // order_no and value order_id, the child gets orderId set to the main
                        // record's orderNo, otherwise the import throws after the main records
                        // have already been passed to save.
                        if(mainJson.containsKey(StrUtil.toCamelCase(entry.getKey()))) {
                            childrenJson.put(StrUtil.toCamelCase(entry.getValue().toString()), mainJson.get(StrUtil.toCamelCase(entry.getKey())));
                        }else{
                            throw new RuntimeException("导入数据没有设置子表" + rt + "与主表" + mainTable + "的关联字段" + entry.getKey() + "的值");
                        }
                    }
                    saveServ.save(childrenJson, rt, refColumnsMsg, refRules);
                }
            }
        }
    }

    /**
     * Unlike excelReadTemplate, numbers the fields by their sort_no position and keeps their id
     * and sortNo. It writes the normalized titleNo back and sets each field's code to its
     * columnAlias, or to the camelCase columnName when no alias is set.
     */
    public JSONObject excelTemplate(String templateCode) {
        JSONObject template = dao.queryJSON("select * from sys_excel_template where code=?", new Object[]{templateCode});
        JSONArray columns = dao.queryJSONArray("select * from sys_excel_template_field where template_code=? order by sort_no", new Object[]{templateCode});
        if (template.isEmpty() || columns.isEmpty()) {
            throw new RuntimeException(templateCode + "没有在excel导入设置中维护");
        }
        int titleNo = template.getShort("titleNo");//标题行号
        if(titleNo<1){
            titleNo=1;
        }
        template.put("titleNo", titleNo);
        for (int i=0;i<columns.size();i++){
            JSONObject cell = columns.getJSONObject(i);
            // columnIndex is the 0-based position of the field in sort_no order.
            cell.put("columnIndex",i);
            if (StrUtil.isNotBlank(cell.getString("columnAlias"))) {
                cell.put("code", cell.getString("columnAlias"));
            } else {
                cell.put("code", StrUtil.toCamelCase(cell.getString("columnName")));
            }
        }
        template.put("titleCells", columns);
        return template;
    }

}
