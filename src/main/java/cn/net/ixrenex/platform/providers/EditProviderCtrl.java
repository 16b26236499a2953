/*
 * Replaces the set of child rows that belong to one parent key. The body holds one or more plain
 * fields that select the rows, plus exactly one list field naming the rows that should remain.
 * Selected rows missing from the list are deleted. List entries not yet stored are saved through
 * SaveServ with this table's column metadata and its rule types 11 and 12.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.handler.PreparedStatementHandler;
import cn.net.ixrenex.platform.exception.PlatformQueryException;
import cn.net.ixrenex.platform.providers.service.SaveServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("autocode/editProvider")
public class EditProviderCtrl extends ProviderCtrl{

    private final SaveServ saveServ;

    public EditProviderCtrl(SaveServ saveServ) {
        this.saveServ = saveServ;
    }

    @RequestMapping("{tableCode}")
    @Transactional
    public ResultT execute(@PathVariable("tableCode") String tableCode
            , @RequestBody JSONObject data) {
        JSONObject table;
        // The checked lookup failure is rethrown unchecked with only its message. This and every
        // other throw here fire before the delete, so nothing is written when they do.
        try {
            table = tableMsg(tableCode);
        } catch (PlatformQueryException e) {
            throw new RuntimeException(e.getMessage());
        }
        String tableName = table.getString("tableName");

        Map<String, String> keys = new HashMap<>();
        String dataListKey = null;
        String dataListColumn = null;
        Map<String, String> arrayKeys = new HashMap<>();
        // Every key must map to a column of the table. List values go to arrayKeys; all other
        // values go to keys and become equality filters.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            String columnName = getColumnName(table.getString("id"), key);
            if(columnName==null){
                throw new RuntimeException(key+"没有对应的table列名");
            }
            Object value = entry.getValue();
            if (value instanceof ArrayList) {
                dataListKey = key;
                dataListColumn = columnName;
                arrayKeys.put(key, columnName);
            } else{
                keys.put(key, columnName);
            }
        }
        if(keys.isEmpty()){
            throw new RuntimeException("传递参数不符合要求");
        }
        // The body needs exactly one list field and at least one plain field. For example,
        // {roleId:"r1", users:[...]} qualifies, while a body with two lists or with no plain field
        // is rejected.
        if(arrayKeys.size()!=1){
            throw new RuntimeException("传递参数不符合要求");
        }
        SqlWrapperBuilder swb1 = new SqlWrapperBuilder(tableName);
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            swb1.eq(entry.getValue(), data.getString(entry.getKey()));
        }
        // Looks up the column of a parent table linked to this one only through the list column.
        // Its property name is the key used to read ids from list entries, with "id" as a
        // fallback.
        String pkTableColumn = pkTableColumn(tableName,dataListColumn);
        if(pkTableColumn==null){
            throw new RuntimeException("没有找到仅仅通过"+dataListColumn+"字段与"+tableName+"关联的父表信息！");
        }
        String pkField = PreparedStatementHandler.columnToProperty(pkTableColumn);

        JSONArray dataListArray = data.getJSONArray(dataListKey);
        List<String> dataList = new ArrayList<>();
        for(int i=0;i<dataListArray.size();i++){
            JSONObject json = dataListArray.getJSONObject(i);
            if(json!=null){
                if(json.containsKey(pkField)){
                    dataList.add(json.getString(pkField));
                }
                else if(json.containsKey("id")){
                    dataList.add(json.getString("id"));
                }
            }

        }
        // With an empty id list, no notIn filter is added, so the delete removes every row
        // matching the plain fields.
        if(!dataList.isEmpty()){
            swb1.notIn(dataListColumn, dataList);
        }
        SqlWrapper deleteSqlWrap = swb1.deleteSqlWrapper();
        dao.executeUpdate(deleteSqlWrap.getSql(), deleteSqlWrap.getParams().toArray());
        // Ids already stored for the same plain values are dropped, leaving only new ones. For
        // example, submitting u1 and u2 while u1 is stored leaves only u2 to insert.
        if(!dataList.isEmpty()) {
            SqlWrapperBuilder swb2 = new SqlWrapperBuilder(tableName).selectColumn(dataListColumn);
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                swb2.eq(entry.getValue(), data.getString(entry.getKey()));
            }
            SqlWrapper sw2 = swb2.sqlWrapper();
            List<String> existsData = dao.queryListValue(sw2.getSql(), String.class,sw2.getParams().toArray());
            dataList.removeAll(existsData);
            // 获取字段信息和规则
            JSONArray columnsMsg = providerServ.columnsMsg(table.getString("id"));
            JSONArray rules = dictDao.queryJSONArray("select * from ac_table_rules where rule_type in (11,12) and table_id=?",table.getString("id"));
            for(int i=0;i<dataListArray.size();i++){
                JSONObject json = dataListArray.getJSONObject(i);
                if(json==null){
                    continue;
                }
                // Each new entry gets its parent-column value written under the list field's name
                // and has its id field removed. It then receives the plain filter values before it
                // is saved.
                String entryId = json.containsKey(pkField) ? json.getString(pkField) : json.getString("id");
                if(dataList.contains(entryId)){
                    json.put(dataListKey,entryId);
                    json.remove("id");
                    for (Map.Entry<String, String> entry : keys.entrySet()) {
                        json.put(entry.getKey(), data.getString(entry.getKey()));
                    }
                    saveServ.save(json,tableName,columnsMsg,rules);
                }
            }
        }

        return ResultT.success();
    }



}
