/*
 * Lists, adds and deletes ac_table_rules rows for one table in the dictionary database. The owning
 * ac_table row is flagged is_sync='N' on add and on delete. load reshapes each row for editing:
 * refColumn text becomes a JSON array, and fieldName is copied into keyWord.
 */
package cn.net.ixrenex.platform.table;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("platformTableRules")
@RequestMapping("/platform/tableRules")
public class TableRules {

    private final Dao dictDao;

    public TableRules(@Qualifier("dictDao") Dao dictDao) {
        this.dictDao = dictDao;
    }

    @RequestMapping("load")
    public ResultT load(@RequestBody JSONObject param){
        // Rules are sorted by rule_type, then by field_name.
        JSONArray array=dictDao.queryJSONArray("select * from ac_table_rules where table_id=? order by rule_type,field_name",param.getString("tableId"));

        for (int i = 0; i < array.size(); i++) {
            JSONObject json=array.getJSONObject(i);
            String refColumn=json.getString("refColumn");
            // Text that fails to parse is replaced with an empty array, so one malformed row does
            // not fail the whole load.
            try {
                JSONArray refs=JSONArray.parseArray(refColumn);
                json.put("refColumn",refs);
            }catch (Exception e){
                json.put("refColumn",new JSONArray());
            }
            // keyWord mirrors fieldName; TableRuleDetail writes keyWord edits back to field_name.
            json.put("keyWord",json.getString("fieldName"));
        }
        return ResultT.success(array);
    }

    @RequestMapping("addYsRule")
    public ResultT addYsRule(@RequestBody JSONObject param){
        // The request body is stored with a new ULID id and returned carrying that id.
        param.put("id",IdWorker.ulid());
        dictDao.createJSON(param,"ac_table_rules");

        //修改表is_sync
        dictDao.executeUpdate("update ac_table set is_sync='N' where id=?",param.getString("tableId"));

        return ResultT.success(param);
    }

    /**
     * The is_sync update runs before the delete, because it finds the table through the rule row.
     */
    @RequestMapping("/delete")
    public ResultT delete(@RequestBody JSONObject param) {
        //修改is_sync
        dictDao.executeUpdate("update ac_table set is_sync='N' where id in (select table_id from ac_table_rules where id=?)",param.getString("id"));
        //删除
        dictDao.executeUpdate("delete from ac_table_rules where id=?",param.getString("id"));

        return ResultT.success();
    }
}
