/*
 * Spreads one form's flat field set over a main table and extension tables, driven by a sys_form
 * row (main table, link column) and its sys_form_metadata rows (field name, column name, ref
 * table). paramDeal splits incoming values into a main part and per-table parts. querySql builds a
 * select that left-joins each extension table onto the main row by the link column. updateFields
 * writes extension values row by row and the rest into the main table. Each method reads the form
 * by code on its own, and only querySql keeps state: a cache of built SQL per form code.
 */
package cn.net.ixrenex.platform.setting;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.platform.cache.EhCacheUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.ehcache.Cache;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
@Slf4j
public class MetadataHelper {

    private final Dao dao;
    /**
     * Created on the first querySql call and null before it. A cached string is returned for its
     * code while the entry remains, so metadata edits show up only after it is gone.
     */
    private Cache<String, String> formQuerySqlCache;

    public MetadataHelper(Dao dao) {
        this.dao = dao;
    }

    /**
     * 元数据处理
     *
     * @param param    参数
     * @param formCode 表单code
     * @return 元数据对象
     */
    public FormData paramDeal(JSONObject param, String formCode) {
        // Field names claimed by a metadata row; every other key in param ends up in the main
        // data.
        List<String> removeKeys = new ArrayList<>();
        JSONObject sysForm = dao.queryJSON("select * from sys_form where code=?", formCode);
        String mainTable = sysForm.getString("mainTable");
        String refColumn = sysForm.getString("refColumn");
        JSONArray metadatas = dao.queryJSONArray("select t2.* from sys_form t1,sys_form_metadata t2 where t1.id=t2.form_id and t1.code=?", formCode);
        JSONObject mainJson = new JSONObject();
        JSONObject extTable = new JSONObject();
        for (int i = 0; i < metadatas.size(); i++) {
            JSONObject metaData = metadatas.getJSONObject(i);
            String fieldName = metaData.getString("fieldName");
            String refTable = metaData.getString("refTable");
            // Metadata rows lacking a ref table or field name are ignored, so their fields fall
            // through to the main data.
            if (StrUtil.isNotBlank(refTable) && StrUtil.isNotBlank(fieldName)) {
                if(param.containsKey(fieldName)){
                    if(mainTable.equals(refTable)){
                        mainJson.put(fieldName,param.get(fieldName));
                    }else{
                        // Groups values by ref table. Example: with orders as main table and
                        // metadata name→orders, note→order_ext, param {id, name, note, x} gives
                        // mainData {name, id, x} and extData {order_ext: {note}}.
                        if(extTable.containsKey(refTable)){
                            extTable.getJSONObject(refTable).put(fieldName,param.get(fieldName));
                        }else{
                            JSONObject extData = new JSONObject();
                            extData.put(fieldName,param.get(fieldName));
                            extTable.put(refTable,extData);
                        }
                    }
                    removeKeys.add(fieldName);
                }

            }
        }
        // param itself is left unchanged; unclaimed keys, including id, are copied into the main
        // data.
        param.keySet().forEach(key -> {
            if(!removeKeys.contains(key)){
                mainJson.put(key,param.get(key));
            }
        });
        FormData formData = new FormData();
        formData.setMainTable(mainTable);
        formData.setRefColumn(refColumn);
        formData.setMainData(mainJson);
        formData.setExtData(extTable);
        return formData;
    }

    public String querySql(String formCode){
        if(formQuerySqlCache==null){
            formQuerySqlCache = EhCacheUtil.createCache("SYS_FORM_QUERY_SQL", String.class, 600);
        }
        if(formQuerySqlCache.containsKey(formCode)){
            return formQuerySqlCache.get(formCode);
        }
        JSONObject sysForm = dao.queryJSON("select * from sys_form where code=?",formCode);
        String mainTable = sysForm.getString("mainTable");
        String refColumn = sysForm.getString("refColumn");
        JSONArray metadatas = dao.queryJSONArray("select t2.* from sys_form t1,sys_form_metadata t2 where t1.id=t2.form_id and t1.code=?", formCode);
        Map<String,List<String>> extTable = new HashMap<>();
        for (int i = 0; i < metadatas.size(); i++) {
            JSONObject metaData = metadatas.getJSONObject(i);
            String columnName = metaData.getString("columnName");
            String refTable = metaData.getString("refTable");
            // Only column names of non-main tables are collected, since t.* already covers the
            // main table's columns.
            if(StrUtil.isNotBlank(refTable) && StrUtil.isNotBlank(columnName)){
                if(!mainTable.equals(refTable)){
                    if(extTable.containsKey(refTable)){
                        extTable.get(refTable).add(columnName);
                    }else{
                        List<String> extData = new ArrayList<>();
                        extData.add(columnName);
                        extTable.put(refTable,extData);
                    }
                }
            }
        }
        // Example: main table orders, link column order_id and extension order_ext with column
        // note give "select t.*,t1.note from orders t left join order_ext t1 on t.id=t1.order_id
        // where t.id=?", so the caller binds the main row id.
        StringBuilder columnBuilder = new StringBuilder();
        StringBuilder tableBuilder = new StringBuilder();
        columnBuilder.append("t.*");
        tableBuilder.append(mainTable+" t");
        int index = 1;
        Set<String> keySet = extTable.keySet();
        // Aliases t1, t2 and so on follow HashMap iteration order, which can vary. Each table's
        // columns use that table's own alias, so the select stays consistent.
        for(String key:keySet){
            tableBuilder.append(" left join "+key+" t"+index+" on t.id=t"+index+"."+refColumn);
            List<String> columns = extTable.get(key);
            for(String column:columns){
                columnBuilder.append(",t"+index+"."+column);
            }
            index ++;
        }
        String querySql = "select "+columnBuilder.toString()+" from "+tableBuilder.toString()+" where t.id=?";
        formQuerySqlCache.put(formCode,querySql);
        return querySql;
    }

    public String updateFields(JSONObject param, String formCode) {
        JSONObject sysForm = dao.queryJSON("select * from sys_form where code=?", formCode);
        String mainTable = sysForm.getString("mainTable");
        String refColumn = sysForm.getString("refColumn");
        String formId = sysForm.getString("id");
        String mainTableId = param.getString("id");
        Set<String> keySet = param.keySet();
        // keySet is a view of param, so this drops id from param itself; id is put back before the
        // main-table update.
        keySet.remove("id");
        if(!keySet.isEmpty()){
            JSONArray metadataArray = dao.queryJSONArray("select * from sys_form_metadata where form_id=? and field_name in (?) and ref_table is not null and ref_table<>?", formId, keySet,mainTable);
            for(int i = 0; i < metadataArray.size(); i++){
                JSONObject metadata = metadataArray.getJSONObject(i);
                String refTable = metadata.getString("refTable");
                String columnName = metadata.getString("columnName");
                String fieldName = metadata.getString("fieldName");
                String updateSql = "update "+refTable+" set "+columnName+"=? where "+refColumn+"=?";
                int updateNum = dao.executeUpdate(updateSql,param.get(fieldName),mainTableId);
                // No row updated means the extension table has no row for this main id yet. One is
                // then inserted with a new ULID and the link column set to the main id.
                if(updateNum == 0){
                    String insertSql = "insert into "+refTable+" (id,"+columnName+","+refColumn+") values (?,?,?)";
                    dao.executeUpdate(insertSql,IdWorker.ulid(),param.get(fieldName),mainTableId);
                }
                // Handled fields leave param so they are not sent to the main table; the caller's
                // param is changed too.
                param.remove(fieldName);
            }
        }
        // What remains, main-table fields plus any field without metadata, is written with
        // updateJSON. If every field was an extension field, the main table is not touched.
        if(!param.isEmpty()){
            param.put("id",mainTableId);
            dao.updateJSON(param,mainTable);
        }
        return "success";
    }

}
