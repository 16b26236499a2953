/*
 * Deletes records of a configured table, given its code and one or more ids, under rules read from
 * the table metadata. A request is refused when a protected field holds its blocked value, or when
 * non-cascading tables still reference the rows. Otherwise cascading references are deleted first,
 * including child rows in the same table, then the rows themselves, then their attachments. All
 * database steps run in one transaction, and a failed cascade delete is rethrown as a
 * RuntimeException so that it rolls back.
 */
package cn.net.ixrenex.platform.providers;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.exception.PlatformQueryException;
import cn.net.ixrenex.platform.file.service.FileHandle;
import cn.net.ixrenex.platform.table.cache.DataBaseCache;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 渲染页面删除数据
 */
@Slf4j
@RestController
@RequestMapping("autocode/delProvider")
public class DelProviderCtrl extends ProviderCtrl {
    private final DataBaseCache dataBaseCache;
    private final SpringProfileConfig springProfileConfig;
    public DelProviderCtrl(DataBaseCache dataBaseCache,SpringProfileConfig springProfileConfig){
        this.dataBaseCache = dataBaseCache;
        this.springProfileConfig = springProfileConfig;
    }

    @RequestMapping("{tableCode}")
    @Transactional
    public ResultT execute(@PathVariable String tableCode, @RequestBody JSONObject data) throws PlatformQueryException {
        // An empty body or a blank id is answered with a failure result rather than an exception.
        if(data.isEmpty()){
            return ResultT.fail("传入参数为空");
        }
        if(StrUtil.isBlank(data.getString("id"))){
            return ResultT.fail("缺失ID值");
        }
        //要删除的id集合
        Object idValue = data.get("id");
        List<String> idList = new ArrayList<>();
        // Elements may be objects carrying their own id field or plain values, which are turned
        // into strings.
        if(idValue instanceof JSONArray idArray){
            for(Object id : idArray){
                if(id instanceof JSONObject idObject){
                    idList.add(idObject.getString("id"));
                }else {
                    idList.add(id.toString());
                }
            }
        }
        if(idValue instanceof List idCollection){
            for(Object id : idCollection){
                if(id instanceof JSONObject idObject){
                    idList.add(idObject.getString("id"));
                }else {
                    idList.add(id.toString());
                }
            }
        } else {
            // A single scalar id becomes a one-element list.
            idList.add(idValue.toString());
        }

        // tableMsg, dictDao, dao and refTables come from ProviderCtrl. The table row supplies both
        // the physical table name and the id used to look up rules and references.
        JSONObject table = tableMsg(tableCode);
        String tableName = table.getString("tableName");
        //规则1,数据不能删除
        JSONArray rules = dictDao.queryJSONArray(
                "select t2.*,t1.remarks from ac_table_fields t1,ac_table_rules t2 where t1.table_id=t2.table_id and t1.name=t2.field_name and t2.rule_type in (21) and t2.table_id=?"
                ,table.getString("id"));
        Map<String,JSONObject> limitValues = new HashMap<>();
        // Rule type 21 marks a field whose defaultValue blocks deletion. Rules with a blank
        // defaultValue are still selected as columns but are never checked.
        if(rules.size()>0){
            SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
            String column = "";
            for(int i=0;i<rules.size();i++){
                JSONObject json = rules.getJSONObject(i);
                column += ","+json.getString("fieldName");
                String fieldName = FieldColumnTools.columnToField(json.getString("fieldName"));
                if(json.getString("defaultValue") != null && !json.getString("defaultValue").isBlank()){
                    if(json.getString("remarks") == null || json.getString("remarks").isBlank()){
                        // When a field has no remark, the converted field name is shown in the
                        // error message instead.
                        json.put("remarks",fieldName);
                    }
                    limitValues.put(fieldName,json);
                }
            }
            // Each field name was prefixed with a comma, so the first character is dropped.
            // Example: status and locked give ",status,locked", then "status,locked".
            swb.selectColumn(column.substring(1));
            swb.in("id",idList);
            SqlWrapper sqlWrapper = swb.sqlWrapper();
            JSONArray datas = dao.queryJSONArray(sqlWrapper.getSql(),sqlWrapper.getParams().toArray());
            for(int i=0;i<datas.size();i++){
                JSONObject dataJson = datas.getJSONObject(i);
                for(Map.Entry<String,JSONObject> entry : limitValues.entrySet()){
                    // Values are compared as strings, and the first match fails the whole request.
                    // Example: a rule on status with defaultValue 1 and a selected row whose
                    // status is 1 returns the refusal naming that field.
                    if(entry.getValue().getString("defaultValue").equals(dataJson.getString(entry.getKey()))){
                        return ResultT.fail("【"+entry.getValue().getString("remarks")+"】为"+entry.getValue().getString("defaultValue")+"的数据，禁止删除！");
                    }
                }
            }
        }

        //规则2，当前表id在其他表中存在多该表对应字段的id值，不能删除；
        String message = rule2(idList,tableName,table.getString("id"));
        if(StrUtil.isNotBlank(message)){
            return ResultT.fail(message);
        }
        //规则3，找出id删除时，对存在外键的表中数据进行级联删除
        Map<String,JSONArray> fkTableMaps =  refTables(table.getString("id"),"Y");
        List<String> ids = null;
        //规则4，当当前表中外键存在自己表的数据时，需要先删除
        if(fkTableMaps.containsKey(tableName)){
            String selectSql = "select fkTable.id from "+tableName+" fkTable,"+tableName+" pkTable where pkTable.id in (?) ";
            selectSql = appendJoinConditions(fkTableMaps.get(tableName), selectSql);
            //找出所有的ID
            ids = dao.queryListValue(selectSql,String.class,idList);
            idList.addAll(ids);
        }
        Map<String,String> deleteSqlMap = rule3(tableName,fkTableMaps);
        if(deleteSqlMap.size()>0){
            for(Map.Entry<String,String> entry : deleteSqlMap.entrySet()){
                try {
                    // Each statement binds idList, which includes any child ids added above.
                    dao.executeUpdate(entry.getValue(),idList);
                }catch (Exception e){
                    String fkTableName = entry.getKey();
                    String remark = dataBaseCache.getTableRemark(fkTableName);
                    // The table remark from DataBaseCache names the failing table in the message.
                    // Throwing an unchecked exception makes the transaction roll back.
                    throw new RuntimeException("【" + remark + "】存在不能级联删除的关联表数据，请先删除【"+remark+"】的关联表数据！");
                }
            }
        }
        //名下子数据，主表数据，名下子数据可能存在自关联，先删除自己名下有父的数据，然后删除标记的数据，然后删除主表
        if(ids != null && !ids.isEmpty()){
            dao.executeUpdate("delete from "+tableName+" where id in (?)",ids);
        }
        dao.executeUpdate("delete from "+tableName+" where id in (?)",idList);
        //删除关联的附件记录及其存储内容
        JSONArray files = dao.queryJSONArray("select * from autocode_file where table_name=? and busi_id in (?)",tableName,idList);
        for(int i=0;i<files.size();i++){
            JSONObject file = files.getJSONObject(i);
            String storage = file.getString("storage");
            String fileId = file.getString("id");
            // Attachments stored in the database are removed through the dao. Any other storage
            // value is treated as a path below the configured root directory. The attachment
            // record is deleted in both cases.
            if("database".equalsIgnoreCase(storage)){
                String storageId = file.getString("storageId");
                dao.delFileStore(storageId);
            }else{
                String filePath = file.getString("filePath");
                FileHandle.deleteFromDisk(springProfileConfig.getRootDir(),filePath);
            }
            dao.executeUpdate("delete from autocode_file where id=?",fileId);
        }
        return ResultT.success();
    }


    /**
     * 一对多的表删除数据，规则3
     * @param tableName 主表名
     * @param fkTableMaps 外键表名与其关联字段（fkField 外键表字段，pkField 主表字段）
     * @return 删除语句集合
     */
    private Map<String,String> rule3(String tableName,Map<String,JSONArray> fkTableMaps){
        Map<String,String> deleteSqlMap = new HashMap<>();
        Set<Map.Entry<String, JSONArray>> entrySet = fkTableMaps.entrySet();
        //进行外键关联查询
        for(Map.Entry<String, JSONArray> entry : entrySet){
            String fkTable = entry.getKey();
            if(fkTable.equals(tableName)){
                continue;
            }
            String sql = "delete from "+ fkTable+" fkTable where exists(select 1 from " + tableName;
            sql += " pkTable where pkTable.id in (?) ";
            sql = appendJoinConditions(entry.getValue(), sql);
            sql += ")";
            deleteSqlMap.put(fkTable,sql);
        }
        return deleteSqlMap;
    }

    /**
     * 一对多的表删除数据，规则2
     * @param idList 主键表的ID值，要删除id的集合
     * @param tableName 主表名
     * @param tableId 主键表ID值
     * @return 信息
     */
    private String rule2(List<String> idList, String tableName, String tableId){
        Map<String,JSONArray> fkTableMaps =  refTables(tableId,"N");
        Set<Map.Entry<String, JSONArray>> entrySet = fkTableMaps.entrySet();
        //进行外键关联查询
        for(Map.Entry<String, JSONArray> entry : entrySet){
            String fkTable = entry.getKey();
            String sql = "select count(1) from "+ fkTable+" fkTable,"+ tableName;
            sql += " pkTable where pkTable.id in (?) ";
            sql = appendJoinConditions(entry.getValue(), sql);


            int size = dao.queryValue(sql,Integer.class,idList);
            if(size>0){
                return fkTable+"表中存在关联数据，请先删除关联表数据";
            }
        }
        return null;
    }

    /**
     * Appends one equality per column pair and relies on the fkTable and pkTable aliases in the
     * caller's SQL. Example: the pair fkField order_id, pkField id adds " and
     * fkTable.order_id=pkTable.id".
     */
    private String appendJoinConditions(JSONArray array, String sql) {
        int columnSize = array.size();
        for(int i=0; i<columnSize; i++){
            JSONObject json = array.getJSONObject(i);
            sql += " and fkTable."+json.getString("fkField")+"=pkTable."+json.getString("pkField");
        }
        return sql;
    }
}
