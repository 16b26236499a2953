/*
 * Keeps field definitions in ac_table_fields on the dictionary database in step with physical
 * columns on the data database, which it alters through a DataBaseDDL from DatabaseDDLFactory. In
 * save, the DDL runs before the dictionary row is written. In delete, the column is dropped first,
 * and then the field row, the references to it and the rules that mention it are removed. Both set
 * is_sync='N' on the owning ac_table row. load and sort read a table's fields by tableId ordered
 * by sort_no, and change updates one column picked by the path name.
 */
package cn.net.ixrenex.platform.table;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.platform.table.ddl.DataBaseDDL;
import cn.net.ixrenex.platform.table.ddl.DatabaseDDLFactory;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("platformTableFields")
@RequestMapping("/platform/tableFields")
public class TableFields {
    /**
     * Dictionary database holding the ac_table, ac_table_fields, ac_table_ref and ac_table_rules
     * metadata.
     */
    private final Dao dictDao;
    /**
     * Database whose physical columns are altered; it is only handed to DatabaseDDLFactory.
     */
    private final Dao dataDao;

    public TableFields(@Qualifier("dictDao") Dao dictDao, @Qualifier("dataDao") Dao dataDao) {
        this.dictDao = dictDao;
        this.dataDao = dataDao;
    }

    //装载表的字段列表
    @RequestMapping("load")
    public ResultT load(@RequestBody JSONObject param) {
        JSONArray array=dictDao.queryJSONArray("select * from ac_table_fields where table_id=? order by sort_no",
                param.getString("tableId"));
        return  ResultT.success(array);
    }

    //按当前顺序重新编排sort_no
    @RequestMapping("sort")
    public ResultT sort(@RequestBody JSONObject param) {
        // Numbers follow the stored order, so gaps and repeats are closed up: stored 1,3,3,7
        // becomes 1,2,3,4, and the order between the two 3s is whatever the database returns.
        JSONArray array=dictDao.queryJSONArray("select * from ac_table_fields where table_id=? order by sort_no",param.getString("tableId"));
        for (int i = 0; i <array.size() ; i++) {
            JSONObject json=array.getJSONObject(i);
            // getIntValue yields 0 for a missing sort_no, so such a row is always renumbered.
            int oldSortNo=json.getIntValue("sortNo");
            // Only rows whose number changes are written, and the returned array already carries
            // the new numbers.
            if(oldSortNo != i+1){
                json.put("sortNo",i+1);
                dictDao.executeUpdate("update ac_table_fields set sort_no=? where id=?",i+1,json.getString("id"));
            }
        }
        return ResultT.success(array);
    }

    //更改字段属性
    //remarks
    //isnullable
    //prohibitUpdate
    //defaultvalue
    //sortNo
    @RequestMapping("change/{fieldName}")
    public ResultT change(@PathVariable("fieldName") String fieldName,@RequestBody JSONObject rowdata){
        // Each case writes one column by row id. A fieldName matching no case writes nothing and
        // still returns success, and none of these cases touch is_sync.
        switch (fieldName){
            case "remarks":
                dictDao.executeUpdate("update ac_table_fields set remarks=? where id=?",rowdata.getString("remarks"),
                        rowdata.getString("id"));
                break;
            case "isnullable":
                dictDao.executeUpdate("update ac_table_fields set isnullable=? where id=?",rowdata.getString("isnullable"),
                        rowdata.getString("id"));
                break;
            case "prohibitUpdate":
                // The JSON key prohibitUpdate maps to the column prohibit_Update.
                dictDao.executeUpdate("update ac_table_fields set prohibit_Update=? where id=?",rowdata.getString("prohibitUpdate"),
                        rowdata.getString("id"));
                break;
            case "defaultvalue":
                dictDao.executeUpdate("update ac_table_fields set defaultvalue=? where id=?",rowdata.getString("defaultvalue"),
                        rowdata.getString("id"));
                break;
            case "sortNo":
                // Bound as an int, so a missing sortNo is stored as 0.
                dictDao.executeUpdate("update ac_table_fields set sort_no=? where id=?",rowdata.getIntValue("sortNo"),
                        rowdata.getString("id"));
                break;
        }
        return ResultT.success();
    }

    @RequestMapping("save")
    public ResultT save(@RequestBody JSONObject param){
        // 将表字段名强制转小写
        param.put("name", param.getString("name").toLowerCase().trim());

        // Only tableName is used from this row: it is the physical table the DDL targets in both
        // branches.
        JSONObject tableJson = dictDao.queryJSON("select * from ac_table where id=?", param.getString("tableId"));
        String tableName = tableJson.getString("tableName");

        String id = param.getString("id");
        // A blank id means a new field; any other id edits the existing row.
        if (StrUtil.isBlank(id)) {
            // Runs on the already lowercased and trimmed name, so "Code " and "code" count as
            // duplicates.
            int num=dictDao.queryValue("select count(*) from ac_table_fields where table_id=? and name=?",
                    Integer.class,param.getString("tableId"),param.getString("name"));
            if(num>0){
                return ResultT.fail(param.getString("name") + "已经存在，不能重复添加");
            }

            try {
                // The column is added before anything is written to the dictionary, so a DDL
                // failure returns its message and leaves ac_table_fields unchanged.
                DataBaseDDL ddl = DatabaseDDLFactory.newInstance(dataDao);
                ddl.addColumn(param, tableName);
            } catch (Exception e) {
                return ResultT.fail( e.getMessage());
            }

            // The new field goes after the last one: if the highest sort_no is 7, the field gets
            // 8.
            int sortNo = dictDao.queryValue("select max(sort_no) from ac_table_fields where table_id=?", Integer.class,
                    param.getString("tableId"));
            param.put("id", IdWorker.ulid());
            param.put("sortNo", sortNo + 1);
            // New fields start as non-key fields with "eq" as their query criterion.
            param.put("primaryKey", "N");
            param.put("queryCriteria", "eq");

            // param, now holding the generated id and defaults, is both inserted and returned to
            // the caller.
            dictDao.createJSON(param,"ac_table_fields");

            //标记表需要重新同步
            dictDao.executeUpdate("update ac_table set is_sync='N' where id=?",param.getString("tableId"));
        } else {
            try {
                DataBaseDDL ddl = DatabaseDDLFactory.newInstance(dataDao);
                // As on insert, the column is changed first, so a failed DDL keeps the stored
                // definition as it was.
                ddl.modifyColumn(param, tableName);
            } catch (Exception e) {
                return ResultT.fail( e.getMessage());
            }
            dictDao.updateJSON(param, "ac_table_fields");
            //标记表需要重新同步
            dictDao.executeUpdate("update ac_table set is_sync='N' where id=?",param.getString("tableId"));
        }

        return ResultT.success(param);
    }

    @RequestMapping("delete")
    public ResultT delete(@RequestBody JSONObject param){
        // Joins the field with its table so the stored field name and the physical table name come
        // from one query; the request supplies only the field id.
        JSONObject tableJson=dictDao.queryJSON("select ac_table_fields.*,ac_table.table_name from ac_table_fields,ac_table where ac_table.id=ac_table_fields.table_id and ac_table_fields.id=?",param.getString("id"));
        String tableName=tableJson.getString("tableName");

        //先删除data库字段
        try {
            DataBaseDDL ddl = DatabaseDDLFactory.newInstance(dataDao);
            ddl.delColumn(tableJson.getString("name"),tableName);
        } catch (Exception e) {
            // A cause message containing "check that column/key exists" is taken to mean the
            // column is already gone, so the dictionary cleanup goes on. Any other error returns
            // before any dictionary row is touched.
            String message = e.getCause().getMessage();
            if(!message.contains("check that column/key exists")){
                return ResultT.fail(e.getMessage() );
            }
        }

        //删除字段
        dictDao.executeUpdate("delete from ac_table_fields where id=?",param.getString("id"));

        //修改表状态
        dictDao.executeUpdate("update ac_table set is_sync='N' where id=?",tableJson.getString("tableId"));
        //修改表关系修改主表的状态
        dictDao.executeUpdate("update ac_table set is_sync='N' where exists(select 1 from ac_table_ref where ac_table.id=ac_table_ref.table_id and  fk_table=? and fk_field=? )",
                tableJson.getString("tableName"),tableJson.getString("name"));
        //删除表关系
        dictDao.executeUpdate("delete from ac_table_ref where fk_table=? and fk_field=?",tableJson.getString("tableName"),
                tableJson.getString("name"));
        //删除该字段所在的规则 rule_type为32的规则除外
        dictDao.executeUpdate("delete from ac_table_rules where table_id=? and field_name=? and rule_type<>32",
                tableJson.getString("tableId"),tableJson.getString("name"));

        //删除ref_column 中还有被删除字段的规则
        JSONArray array=dictDao.queryJSONArray("select * from ac_table_rules where table_id=? and ref_column is not null and ref_column<>'[]'",
                tableJson.getString("tableId"));
        // Deletes each rule whose refColumn array lists the removed field name. Any exception ends
        // the scan without notice, and success is still returned.
        try{
            for (int i = 0; i < array.size(); i++) {
                JSONObject rule=array.getJSONObject(i);
                String refColumn=rule.getString("refColumn");
                // refColumn holds JSON array text such as ["a","b"]; the query above already skips
                // null and "[]".
                JSONArray refs= JSON.parseArray(refColumn);
                for (int j = 0; j < refs.size(); j++) {
                    if(tableJson.getString("name").equals(refs.getString(j) )){
                        dictDao.executeUpdate("delete from ac_table_rules where id=?",rule.getString("id"));
                    }
                }
            }
        }catch (Exception e){}

        return ResultT.success();
    }
}
