/*
 * Manages rows of ac_table_ref, each linking a table_id to a fk_table and an fk_field. save
 * inserts a row with a new ULID, change updates the row from the request JSON, and delete removes
 * it. All three mark the owning ac_table row is_sync='N'.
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

@RequestMapping("/platform/tableRef")
@RestController("platformTableRef")
public class TableRef {

    private final Dao dictDao;

    public TableRef(@Qualifier("dictDao") Dao dictDao) {
        this.dictDao = dictDao;
    }

    @RequestMapping("load")
    public ResultT load(@RequestBody JSONObject param) {
        // Rows are grouped by referenced table, then by field.
        JSONArray array=dictDao.queryJSONArray("select * from ac_table_ref where table_id=? order by fk_table,fk_field",param.getString("tableId"));
        return ResultT.success(array);
    }

    @RequestMapping("/save")
    public ResultT save(@RequestBody JSONObject param) {
        param.put("id", IdWorker.ulid());
        dictDao.createJSON(param,"ac_table_ref");
        //修改is_sync
        dictDao.executeUpdate("update ac_table set is_sync='N' where id=?",param.getString("tableId"));
        return ResultT.success(param);
    }

    @RequestMapping("/change")
    public ResultT change(@RequestBody JSONObject param) {
        dictDao.updateJSON(param,"ac_table_ref");
        //修改is_sync
        dictDao.executeUpdate("update ac_table set is_sync='N' where id in (select table_id from ac_table_ref where id=?)",param.getString("id"));
        return ResultT.success();
    }

    /**
     * The is_sync update must run before the delete, because it finds the table through the
     * reference row that the delete removes.
     */
    @RequestMapping("/delete")
    public ResultT delete(@RequestBody JSONObject param) {
        //修改is_sync
        dictDao.executeUpdate("update ac_table set is_sync='N' where id in (select table_id from ac_table_ref where id=?)",param.getString("id"));
        //删除
        dictDao.executeUpdate("delete from ac_table_ref where id=?",param.getString("id"));

        return ResultT.success();
    }
}
