/*
 * Keeps table designs in sync between the local dictionary tables (ac_table, ac_table_fields,
 * ac_table_ref, ac_table_rules, ac_table_category) and a remote server. syncToServer gathers one
 * table with its fields, references, rules and category and pushes it. When the server answers
 * that the remote copy must come down, syncFromServer pulls categories first and then each table.
 * table2local merges one server table into the dictionary and adds any missing table or columns in
 * the business database through the DDL helpers. Merging only inserts or updates; rows that are
 * missing on the server are never deleted locally.
 */
package cn.net.ixrenex.platform.table.service;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.core.utils.JSONUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;
import cn.net.ixrenex.platform.table.ddl.DataBaseDDL;
import cn.net.ixrenex.platform.table.ddl.DatabaseDDLFactory;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service("platformTableServ")
public class TableServ {
    /**
     * Holds the design dictionary; every ac_table* read and write goes through it.
     */
    private final Dao dictDao;
    /**
     * The business data source; the DDL and the column checks run against it.
     */
    private final Dao dao;
    private final AcWebClient acWebClient;

    public TableServ(@Qualifier("dictDao") Dao dictDao, Dao dao, AcWebClient acWebClient) {
        this.dictDao = dictDao;
        this.dao = dao;
        this.acWebClient = acWebClient;
    }

    /**
     * Merges categories by code: a changed label is updated and an unknown code is inserted. Local
     * categories that the server does not send are kept.
     */
    public void category2local(JSONArray serverCategory) {
        JSONArray localCategory = dictDao.queryJSONArray("select code,label from ac_table_category");

        Map<String,JSONObject> localMap = new HashMap<>();
        for(int i=0;i<localCategory.size();i++){
            JSONObject json = localCategory.getJSONObject(i);
            localMap.put(json.getString("code"), json);
        }

        for(int i=0;i<serverCategory.size();i++){
            JSONObject json = serverCategory.getJSONObject(i);
            String code = json.getString("code");
            String label = json.getString("label");
            if(localMap.containsKey(code)){
                // For example, a local code A labelled Sales and a server code A labelled Sales
                // Dept leads to one update, while a server code B that is not local leads to one
                // insert.
                if(!localMap.get(code).getString("label").equals(label)){
                    dictDao.executeUpdate("update ac_table_category set label=? where code=?",label,localMap.get(code).getString("code"));
                }
            }else{
                dictDao.executeUpdate("insert into ac_table_category(code,label) values(?,?)",json.getString("code"),label);
            }
        }
    }

    /**
     * Runs in the dictTxManager transaction. Every dictionary write below shares it, so a failure
     * part way through rolls those writes back.
     */
    @Transactional("dictTxManager")
    public void table2local(JSONObject acTable) {
        // Table names are kept in lower case, as everywhere in the table design.
        String tableName = acTable.getString("tableName").toLowerCase();
        String code = acTable.getString("code");
        long syncTime = acTable.getLongValue("syncTime");

        // An empty result means the table is not in the dictionary yet.
        JSONObject localTable = dictDao.queryJSON("select id,code,table_name,remarks,order_column,select_column,category_code,sync_time from ac_table where table_name=?",tableName);
        //若远程库中存在表，本地库不存在表，则新增表记录
        if(localTable.isEmpty()){
            localTable = new JSONObject();
            localTable.put("id",IdWorker.ulid());
            // A new record starts at syncTime 0, so unless the server also sends 0 the check below
            // falls through and fills in fields, references and rules.
            localTable.put("syncTime",0);
            localTable.put("tableName", tableName);
            localTable.put("code",acTable.getString("code"));
            localTable.put("remarks",acTable.getString("remarks"));
            localTable.put("categoryCode",acTable.getString("categoryCode"));
            dictDao.createJSON(localTable,"ac_table");
            //新增id字段记录
            JSONObject fieldJson = new JSONObject();
            // Every new table gets an id column first: varchar(36), not null, primary key and sort
            // number 0.
            fieldJson.put("id",IdWorker.ulid());
            fieldJson.put("tableId",localTable.getString("id"));
            fieldJson.put("name","id");
            fieldJson.put("type","varchar");
            fieldJson.put("length",36);
            fieldJson.put("scale",0);
            fieldJson.put("isnullable","N");
            fieldJson.put("primaryKey","Y");
            fieldJson.put("sortNo",0);
            dictDao.createJSON(fieldJson,"ac_table_fields");
            //创建业务表
            try{
                // A failure to create the business table is only logged, so the dictionary record
                // stays and the merge carries on.
                DataBaseDDL ddl = DatabaseDDLFactory.newInstance(dao);
                ddl.createServTable(tableName);
            }catch (Exception e){
                log.info(e.getMessage());
            }
        }

        //服务库与本地的syncTime一致，不用去更新表记录了
        if(syncTime == localTable.getLongValue("syncTime")) return;

        //更新表记录
        dictDao.executeUpdate("update ac_table set code=?,remarks=?,order_column=?,select_column=?,category_code=?,sync_time=? where id=?",
                                code,
                                acTable.getString("remarks"),
                                acTable.getString("orderColumn"),
                                acTable.getString("selectColumn"),
                                acTable.getString("categoryCode"),
                                syncTime,
                                localTable.getString("id"));


        //更新字段表
        JSONArray acTableFields = dictDao.queryJSONArray("select id,name,type,length,scale,defaultvalue,isnullable,primary_key,remarks,sort_no,dict_code,prohibit_update  from ac_table_fields  where table_id=? order by sort_no",
                                                                localTable.getString("id"));
        //k->字段名称，v->字段记录
        Map<String,JSONObject> localFieldMap = new HashMap<>();
        // Local fields are keyed by name, so a server field is matched by its name alone.
        for(int i=0;i<acTableFields.size();i++){
            JSONObject json = acTableFields.getJSONObject(i);
            localFieldMap.put(json.getString("name"),json);
        }
        JSONArray tableFields = acTable.getJSONArray("tableFields");
        for(int i=0;i<tableFields.size();i++){
            JSONObject json = tableFields.getJSONObject(i);
            String key = json.getString("name");
            if(localFieldMap.containsKey(key)){ //本地字段表中已经存在了
                //比较远程字段记录与本地字段记录是否一致
                boolean checkResult = JSONUtils.compare(json,localFieldMap.get(key));
                if(!checkResult){ //本地字段记录与远程服务的字段记录 不同步
                    dictDao.executeUpdate("update ac_table_fields set type=?,length=?,scale=?,defaultvalue=?,isnullable=?,primary_key=?,remarks=?,sort_no=?,dict_code=?,prohibit_update=?,asc_desc=? where id=?",
                                        json.getString("type"),
                                        json.getIntValue("length"),
                                        json.getIntValue("scale"),
                                        json.getString("defaultvalue"),
                                        json.getString("isnullable"),
                                        json.getString("primaryKey"),
                                        json.getString("remarks"),
                                        json.getIntValue("sortNo"),
                                        json.getString("dictCode"),
                                        json.getString("prohibitUpdate"),
                                        json.getString("ascDesc"),
                                        localFieldMap.get(key).getString("id"));
                }
            }else{ //本地字段表还不存在该字段
                //需要校验该字段在业务表中是否存在了
                //业务表中已存在该字段，不用新增字段，但仍需要加到字段表里
                if(!this.columnExists(acTable.getString("tableName"), json.getString("name"))){ //本地不存在该字段
                    try{
                        DataBaseDDL ddl = DatabaseDDLFactory.newInstance(dao);
                        //不存在需要新增字段
                        ddl.addColumn(json,tableName);
                    }catch (Exception ex){
                        // A failed ALTER is only logged, so the field is still recorded in the
                        // dictionary.
                        log.info(ex.getMessage());
                    }
                }
                // The server JSON is stored as the new row, given a fresh id and this table's
                // local id.
                json.put("id",IdWorker.ulid());
                json.put("tableId",localTable.getString("id"));
                dictDao.createJSON(json,"ac_table_fields");
            }
        }


        //更新表关系表(删除除外)
        JSONArray acTableRef = dictDao.queryJSONArray("SELECT id,pk_field,fk_table,fk_field,delete_rule FROM ac_table_ref where table_id=? ", localTable.getString("id"));
        //k-> 外键关联表@外键关联字段 v->表关系
        Map<String,JSONObject> localRefMap = new HashMap<>();
        // References are keyed as fkTable@fkField, for example orders@user_id, so one foreign
        // table and field pair maps to one row.
        for(int i=0;i<acTableRef.size();i++){
            JSONObject json = acTableRef.getJSONObject(i);
            localRefMap.put(json.getString("fkTable")+"@"+json.getString("fkField"),json);
        }
        JSONArray tableRef = acTable.getJSONArray("tableRef");
        for(int i=0;i<tableRef.size();i++){
            JSONObject json = tableRef.getJSONObject(i);
            String key = json.getString("fkTable")+"@"+json.getString("fkField");
            if(localRefMap.containsKey(key)){
                JSONObject localJson = localRefMap.get(key);
                // Only pkField and deleteRule are compared and updated for a matched reference.
                if(!json.getString("deleteRule").equals(localJson.getString("deleteRule"))
                        || !json.getString("pkField").equals(localJson.getString("pkField"))){
                    dictDao.executeUpdate("update ac_table_ref set pk_field=?,delete_rule=? where id=?",
                            json.getString("pkField"),
                            json.getString("deleteRule"),
                            localJson.getString("id")
                    );
                }
            }else{
                json.put("id",IdWorker.ulid());
                json.put("tableId",localTable.getString("id"));
                dictDao.createJSON(json,"ac_table_ref");
            }
        }


        //更新业务逻辑表(删除除外)
        JSONArray acTableRules = dictDao.queryJSONArray("select id,field_name,ref_column,rule_group,rule_type,match_ul,default_value,result_type,sort_no  from ac_table_rules where table_id=?",
                                                            localTable.getString("id"));
        //k-> 字段@规则类型 v-> 业务逻辑记录
        Map<String,JSONObject> localRulesMap = new HashMap<>();
        // Rules are keyed as fieldName@ruleType; a server rule with a new pair is inserted, not
        // merged into an old one.
        for(int i=0;i<acTableRules.size();i++){
            JSONObject json = acTableRules.getJSONObject(i);
            localRulesMap.put(json.getString("fieldName")+"@"+json.getString("ruleType"),json);
        }
        JSONArray tableRules = acTable.getJSONArray("tableRules");
        for(int i=0;i<tableRules.size();i++){
            JSONObject json = tableRules.getJSONObject(i);
            String key = json.getString("fieldName")+"@"+json.getString("ruleType");
            if(localRulesMap.containsKey(key)){
                boolean checkResult = JSONUtils.compare(json,localRulesMap.get(key));
                if(!checkResult){
                    // Only remark, refColumn, matchUl, defaultValue and resultType are rewritten;
                    // rule_group and sort_no keep their local values.
                    dictDao.executeUpdate("update ac_table_rules set remark=?,ref_column=?,match_ul=?,default_value=?,result_type=? where id=?",
                                        json.getString("remark"),
                                        json.getString("refColumn"),
                                        json.getString("matchUl"),
                                        json.getString("defaultValue"),
                                        json.getString("resultType"),
                                        localRulesMap.get(key).getString("id")
                                        );
                }
            }else{
                json.put("id",IdWorker.ulid());
                json.put("tableId",localTable.getString("id"));
                dictDao.createJSON(json,"ac_table_rules");
            }
        }
    }

    /**
     * Looks the column up case-insensitively in the live table info. Any exception, missing info
     * or missing column list gives false, which makes the caller try to add the column.
     */
    private boolean columnExists(String tableName, String columnName) {
        try{
            JSONObject tableInfo = dao.queryTableInfo(tableName.toLowerCase());
            JSONArray columns = tableInfo == null ? null : tableInfo.getJSONArray("columns");
            if(columns == null) return false;
            for(int i=0;i<columns.size();i++){
                if(columnName != null && columnName.equalsIgnoreCase(columns.getJSONObject(i).getString("name"))){
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            log.info(e.getMessage());
            return false;
        }
    }

    public ResultT syncToServer(String tableId) {
        JSONObject acTable = dictDao.queryJSON("select code,table_name,remarks,order_column,select_column,category_code,sync_time from ac_table where id=?",tableId);
        // An id with no row sends nothing and counts as success.
        if(acTable == null || acTable.isEmpty()) return ResultT.success();

        JSONObject tableCategory = dictDao.queryJSON("select * from ac_table_category where code=?",acTable.getString("categoryCode"));

        JSONArray acTableFields = dictDao.queryJSONArray("select t2.table_name,t1.name,t1.type,t1.length,t1.scale,t1.defaultvalue,t1.isnullable,t1.primary_key,t1.remarks,t1.sort_no,t1.dict_code,t1.prohibit_update from ac_table_fields t1,ac_table t2 where t1.table_id=t2.id and t2.id=? order by t1.sort_no",tableId);
        JSONArray acTableRef = dictDao.queryJSONArray("SELECT t2.table_name,t1.pk_field,t1.fk_table,t1.fk_field,t1.delete_rule FROM ac_table_ref t1,ac_table t2 where t1.table_id=t2.id and t2.id=? ", tableId);
        JSONArray acTableRules = dictDao.queryJSONArray("select t2.table_name,t1.field_name,t1.ref_column,t1.rule_group,t1.rule_type,t1.match_ul,t1.default_value,t1.result_type,t1.sort_no  from ac_table_rules t1,ac_table t2  where t1.table_id=t2.id and t2.id=?  order by t2.table_name", tableId);
        acTable.put("acTableFields",acTableFields);
        acTable.put("acTableRef",acTableRef);
        acTable.put("acTableRules",acTableRules);

        acTable.put("acTableCategory",tableCategory);

        // The payload is the ac_table record plus its fields, references and rules, each row
        // carrying the table name, and the whole category record.
        JSONObject rs = acWebClient.syncToServer(acTable);

        // On code 1 the server's syncTime is stored and is_sync set to 'Y', so the scheduler stops
        // picking this table; on any other code the flag stays 'N'.
        if(rs.getIntValue("code") == 1){
            //更新本地同步时间与同步标志
            dictDao.executeUpdate("update ac_table set sync_time=?,is_sync='Y' where id=?",rs.getJSONObject("data").getLongValue("syncTime"),tableId);
            return ResultT.success();
        }else{
            // When the server's message asks for a pull from the remote side, the same record is
            // sent back as the filter for syncFromServer, and the call still reports failure with
            // the server's message.
            if(rs.getString("msg").contains("远程库同步到本地")){
                this.syncFromServer(acTable);
                return ResultT.fail(rs.getString("msg"));
            }else{
                return ResultT.fail(rs.getString("msg"));
            }
        }
    }

    public ResultT syncFromServer(JSONObject param) {
        JSONObject r1 = acWebClient.getAcTableCategory();
        // Categories are merged before any table so that the category codes the tables carry
        // already exist locally.
        if(r1.getIntValue("code") == 1){
            JSONArray serverCategory = r1.getJSONArray("data");
            this.category2local(serverCategory);
            JSONObject r2 = acWebClient.getAcTable(param);
            if(r2.getIntValue("code") == 1){
                JSONArray acTables = r2.getJSONArray("data");
                // No transaction spans this loop, so each table commits on its own; an exception
                // in one stops the loop but keeps the tables merged before it.
                for(int i=0;i<acTables.size();i++){
                    JSONObject acTable = acTables.getJSONObject(i);
                    // Through the Spring proxy, so that table2local runs in its transaction.
                    SpringBeanFactory.getBeanByType(TableServ.class).table2local(acTable);
                }

                // Success is reported only when both the category and the table requests returned
                // code 1; otherwise the failing response's msg is returned.
                return ResultT.success();
            }else{
                return ResultT.fail(r2.getString("msg"));
            }
        }else{
            return ResultT.fail(r1.getString("msg"));
        }
    }
}
