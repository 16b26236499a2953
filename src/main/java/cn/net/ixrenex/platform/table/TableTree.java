/*
 * REST endpoints under platform/tableTree that maintain a catalog of table definitions. The
 * catalog lives in ac_table, ac_table_category, ac_table_fields, ac_table_ref and ac_table_rules,
 * reached through dictDao, while dao issues DDL against the database holding the physical tables.
 * load returns a two-level tree with categories as roots and tables attached under the category
 * whose code matches. addTable creates the physical table before writing its metadata, and
 * delTable drops it before removing the metadata. Most edits to a table record set is_sync='N' on
 * the affected rows.
 */
package cn.net.ixrenex.platform.table;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.design.vo.DeveloperInfo;
import cn.net.ixrenex.platform.table.ddl.DataBaseDDL;
import cn.net.ixrenex.platform.table.ddl.DatabaseDDLFactory;
import cn.net.ixrenex.platform.table.process.DataModelProcess;
import cn.net.ixrenex.platform.table.service.TableServ;
import cn.net.ixrenex.platform.table.syncs.SyncFromDb;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Date;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据表的树结构数据
 *
 * 1.返回的json串格式
 * [
 * {'label':'默认目录','children':[{'id':'tableId','tableName':'xxx','label':'xxx'},{'id':'tableId','tableName':'xxx','label':'xxx','category':'default'}]},
 * {'label':'............','children':[{'id':'tableId','tableName':'xxx','label':'xxx'},{'id':'tableId','tableName':'xxx','label':'xxx','category':category}]}
 * ]
 */
@RestController("platformTableTree")
@RequestMapping("platform/tableTree")
@Slf4j
public class TableTree {

    /**
     * dao checks, creates and drops physical tables; dictDao reads and writes the catalog tables.
     */
    private final Dao dao;
    private final Dao dictDao;
    private final TableServ serv;

    private final SpringProfileConfig profileConfig;

    /**
     * A name must start with a lowercase letter or underscore, followed by lowercase letters,
     * digits, underscores or $. For example "user_info" matches, while "1abc" and "user-info"
     * fail. addTable lowercases input before matching, so "User_Info" also passes.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[a-z_][a-z0-9_$]*");

    public TableTree(Dao dao,@Qualifier("dictDao") Dao dictDao,TableServ serv,SpringProfileConfig profileConfig){
        this.dao = dao;
        this.dictDao = dictDao;
        this.serv = serv;
        this.profileConfig = profileConfig;
    }

    /**
     * 返回的json串格式
     * [
     * {'label':'默认目录','children':[{'id':'tableId','tableName':'xxx','label':'xxx'},{'id':'tableId','tableName':'xxx','label':'xxx'}]},
     * {'label':'............','children':[{'id':'tableId','tableName':'xxx','label':'xxx'},{'id':'tableId','tableName':'xxx','label':'xxx'}]}
     * ]
     * @return 树结构数据
     */
    @RequestMapping("load")
    public ResultT load(@RequestBody JSONObject param){
        SqlWrapperBuilder swb = new SqlWrapperBuilder("ac_table");
        // With a blank keyword, every table is returned. Otherwise the trimmed keyword is wrapped
        // as a substring pattern, so "ord" becomes "%ord%" and is tested against table_name, code
        // and remarks. The parentheses keep the OR group intact if more conditions are added.
        if(StrUtil.isNotBlank(param.getString("keyWord"))){
            String keyWord = "%" + param.getString("keyWord").trim() + "%";
            swb.where("(table_name like ? or code like ? or remarks like ?)",keyWord,keyWord,keyWord);
        }
        swb.orderBy("table_name");
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        JSONArray tables =dictDao.queryJSONArray(sqlWrapper.getSql(),sqlWrapper.getParams().toArray());
        // Categories form the root nodes, each given id equal to its code and type 'category'. A
        // category with no matching tables ends up with no children key at all.
        JSONArray array = dictDao.queryJSONArray("select t1.code id,t1.code,t1.label,'category' type from ac_table_category t1 order by t1.code");
        //将table插入到对应的目录节点
        int size = tables.size();
        // Each table is compared against the category list in turn. A table whose category code
        // matches no category is left out of the returned tree.
        for(int i=0;i<size;i++){
            JSONObject table = tables.getJSONObject(i);
            table.put("isLeaf",true);
            table.put("type","table");
            table.put("label",table.getString("tableName"));
            String categoryCode = table.getString("categoryCode");
            // "Default" or a blank category is normalised to "default" in the response. It is also
            // written back with is_sync='N', so the row is stored with the lowercase code from
            // then on.
            if("Default".equals(categoryCode) ||
                    StrUtil.isBlank(categoryCode)){
                categoryCode = "default";
                dictDao.executeUpdate("update ac_table set is_sync='N',category_code='default' where id=?",table.getString("id"));
            }
            for(int j=0;j<array.size();j++){
                JSONObject parentJson = array.getJSONObject(j);
                // The match is exact and case-sensitive, which is why "Default" is rewritten
                // above.
                if(parentJson.getString("code").equals(categoryCode)){
                    // The first table placed under a category creates its children array, and
                    // later tables append to it.
                    if(parentJson.containsKey("children")){
                        parentJson.getJSONArray("children").add(table);
                    }else{
                        JSONArray children = new JSONArray();
                        children.add(table);
                        parentJson.put("children",children);
                    }
                    // Only the first category with a matching code receives the table.
                    break;
                }
            }
        }
        return ResultT.success(array);
    }

    @RequestMapping("addCategory")
    public ResultT addCategory(@RequestBody JSONObject param){
        // Upsert keyed by code. A count of 0 inserts a new row; otherwise only the label is
        // updated. The id is set to the code so category ids line up with those produced by load.
        int num = dictDao.queryValue("select count(*) from ac_table_category where code=?",Integer.class,param.getString("code"));
        param.put("id",param.getString("code"));
        param.put("type","category");
        if(num==0){
            dictDao.createJSON(param,"ac_table_category");
        }else{
            dictDao.executeUpdate("update ac_table_category set label=? where code=?",param.getString("label"),param.getString("code"));
        }
        return ResultT.success(param);
    }

    @RequestMapping("delCategory")
    public ResultT delCategory(@RequestBody JSONObject param){
        // The table-count check runs before the default guard, so a default category that still
        // holds tables gets the first message.
        int tableCount = dictDao.queryValue("select count(*) from ac_table where category_code=?",Integer.class,param.getString("code"));
        if(tableCount>0){
            return ResultT.fail("该目录下有数据库表信息，禁止删除！");
        }
        if("default".equals(param.getString("code"))){
            return ResultT.fail("default目录不允许进行删除！");
        }
        dictDao.executeUpdate("delete from ac_table_category where code=?",param.getString("code"));
        return ResultT.success();
    }

    @RequestMapping("syncFromDb")
    public ResultT syncFromDb(@RequestBody JSONObject param){
        // Table structure is read from the live database through dao. With an id, only that
        // catalog table is processed, looked up by its table_name; without one, all tables are
        // processed. SyncFromDb then writes the result into the catalog.
        DataModelProcess dataModelProcess = new DataModelProcess(this.dao);
        JSONArray tables;
        String id = param.getString("id");
        if(StrUtil.isNotBlank(id)){
            String tableName = dictDao.queryValue("select table_name from ac_table where id=?",String.class,id);
            tables = dataModelProcess.process(tableName);
        }else{
            tables = dataModelProcess.process();
        }

        SyncFromDb sync = new SyncFromDb(dictDao);
        sync.execute(tables);

        return ResultT.success();
    }

    @RequestMapping("addTable")
    public ResultT addTable(@RequestBody JSONObject param){
        // A fresh ULID always replaces any id sent by the caller.
        param.put("id", IdWorker.ulid());
        param.put("tableName",param.getString("tableName").toLowerCase().trim());
        if(!TABLE_NAME_PATTERN.matcher(param.getString("tableName")).matches()){
            return ResultT.fail("参数有误");
        }
        param.put("type","table");
        // When no code is given, it is derived from the table name, e.g. "user_info" becomes
        // "userInfo".
        if(StrUtil.isBlank(param.getString("code"))){
            param.put("code",StrUtil.toCamelCase(param.getString("tableName")));
        }

        // The duplicate check runs before any DDL, so an existing catalog name never triggers a
        // second create.
        int num = dictDao.queryValue("select count(*) from ac_table where table_name=?",Integer.class,param.getString("tableName"));

        if(num>0){
            return ResultT.fail(param.getString("tableName") + "已经存在");
        }

        // The physical table is created first. If DDL fails, the error message is returned and no
        // catalog rows are written.
        try{
            DataBaseDDL ddl = DatabaseDDLFactory.newInstance(dao);
            ddl.createTable(param.getString("tableName"));
        }catch (Exception e){
            return ResultT.fail(e.getMessage());
        }
        param.put("isSync","N");

        dictDao.createJSON(param,"ac_table");
        // Three default column records are stored: id VARCHAR(36) as primary key, sort_no INT(12)
        // and remark VARCHAR(255). The same JSON object is reused for each record, so every key is
        // reassigned and a new ULID is generated per record. sortNo 0, 1 and 2 fixes their order.
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("id",IdWorker.ulid());
        fieldJson.put("tableId",param.getString("id"));
        fieldJson.put("name","id");
        fieldJson.put("type","VARCHAR");
        fieldJson.put("length",36);
        fieldJson.put("scale",0);
        fieldJson.put("isnullable","N");
        fieldJson.put("primaryKey","Y");
        fieldJson.put("remarks","主键");
        fieldJson.put("sortNo",0);
        dictDao.createJSON(fieldJson,"ac_table_fields");

        fieldJson.put("id",IdWorker.ulid());
        fieldJson.put("tableId",param.getString("id"));
        fieldJson.put("name","sort_no");
        fieldJson.put("type","INT");
        fieldJson.put("length",12);
        fieldJson.put("scale",0);
        fieldJson.put("isnullable","Y");
        fieldJson.put("primaryKey","N");
        fieldJson.put("sortNo",1);
        fieldJson.put("remarks","序号");
        dictDao.createJSON(fieldJson,"ac_table_fields");

        fieldJson.put("id",IdWorker.ulid());
        fieldJson.put("tableId",param.getString("id"));
        fieldJson.put("name","remark");
        fieldJson.put("type","VARCHAR");
        fieldJson.put("length",255);
        fieldJson.put("scale",0);
        fieldJson.put("isnullable","Y");
        fieldJson.put("primaryKey","N");
        fieldJson.put("sortNo",2);
        fieldJson.put("remarks","备注");
        dictDao.createJSON(fieldJson,"ac_table_fields");

        return ResultT.success(param);
    }

    @RequestMapping("delTable")
    public ResultT delTable(@RequestBody JSONObject param){
        String id = param.getString("id");
        if(StrUtil.isBlank(id)){
            return ResultT.fail("参数有误");
        }

        // The check below treats an empty result as a missing id.
        JSONObject tableJson = dictDao.queryJSON("select * from ac_table where id=?",id);
        if(tableJson.isEmpty()){
            return ResultT.fail("参数有误");
        }

        StringBuilder dropTable = new StringBuilder("drop table ");
        dropTable.append(tableJson.getString("tableName"));
        try{
            // The drop runs only when the table exists in dao, so catalog cleanup still proceeds
            // for tables never created physically. A failure here returns before any catalog row
            // is touched.
            if(dao.checkTable(tableJson.getString("tableName"))){
                dao.executeUpdate(dropTable.toString());
            }
        } catch (Exception e){
            return ResultT.fail(e.getMessage());
        }
        // Child rows keyed by table_id are deleted before the ac_table row itself.
        dictDao.executeUpdate("delete from ac_table_fields where table_id=?",id);
        dictDao.executeUpdate("delete from ac_table_ref where table_id=?",id);
        dictDao.executeUpdate("delete from ac_table_rules where table_id=?",id);
        dictDao.executeUpdate("delete from ac_table where id=?",id);
        //保存表的删除列表
        if("dev".equals(profileConfig.getProfile())){
            //启用表删除控制管理
            AppInfo appInfo = AutoCodeHandle.getAppInfo();
            // The deletion is logged in ac_table_del only under the dev profile, and only when
            // both app and developer info are available.
            DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
            if(appInfo!=null && developerInfo!=null){
                dictDao.executeUpdate("insert into ac_table_del(table_name,del_time,license,del_user) values(?,?,?,?)",
                        tableJson.getString("tableName"),
                        new Date(),
                        appInfo.getLicense(),
                        developerInfo.getUsername());
            }
        }
        // Tables that referenced the deleted table through ac_table_ref.fk_table are marked
        // unsynced. This must run before the next delete, because the EXISTS subquery depends on
        // those reference rows.
        dictDao.executeUpdate("update ac_table set is_sync='N' where exists(select 1 from ac_table_ref where ac_table.id=ac_table_ref.table_id and ac_table_ref.fk_table=?)",tableJson.getString("tableName"));
        dictDao.executeUpdate("delete from ac_table_ref where fk_table =?",tableJson.getString("tableName"));

        return ResultT.success();
    }

    @PostMapping(value = "/syncFromServer",produces = "application/json;charset=UTF-8")
    public ResultT syncFromServer(@RequestBody JSONObject param){
        // The request body is passed to TableServ unchanged.
        serv.syncFromServer(param);
        return ResultT.success();
    }

    @RequestMapping("/nodeDrop")
    public ResultT nodeDrop(@RequestBody JSONObject param){
        // Moving a table to another category also marks it unsynced.
        dictDao.executeUpdate("update ac_table set category_code=?,is_sync='N' where id=?",param.getString("categoryCode"),param.getString("id"));
        return ResultT.success();
    }
}
