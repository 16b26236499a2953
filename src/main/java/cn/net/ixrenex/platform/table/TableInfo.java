/*
 * Reads and edits ac_table rows in the dictionary database and hands synchronisation to TableServ.
 * load returns one table by id. change updates a single column chosen by the path name and, in the
 * same statement, sets is_sync='N'. syncToServer passes the id to TableServ.syncToServer and
 * returns that result unchanged.
 */
package cn.net.ixrenex.platform.table;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.table.service.TableServ;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("platformTableInfo")
@RequestMapping("/platform/tableInfo")
public class TableInfo {
    private final Dao dictDao;
    private final TableServ tableServ;

    public TableInfo(@Qualifier("dictDao") Dao dictDao, TableServ tableServ) {
        this.dictDao = dictDao;
        this.tableServ = tableServ;
    }

    // 装载表信息
    @RequestMapping("load")
    public ResultT load(@RequestBody JSONObject param) {
        JSONObject json = dictDao.queryJSON("select * from ac_table where id=?", param.getString("id"));
        return ResultT.success(json);
    }

    /**
     * 更改表属性，并标记表需要重新同步
     *
     * @param fieldName 方法名 表字段
     * @param param     json参数
     */
    @RequestMapping("change/{fieldName}")
    public ResultT change(@PathVariable("fieldName") String fieldName, @RequestBody JSONObject param) {
        // A fieldName matching no case writes nothing, but success is still returned.
        switch (fieldName) {
            case "remarks" ->
                    dictDao.executeUpdate("update ac_table set remarks=?,is_sync='N' where id=?", param.getString("remarks"),
                            param.getString("id"));
            case "orderColumn" ->
                    dictDao.executeUpdate("update ac_table set order_column=?,is_sync='N' where id=?",
                            param.getString("orderColumn"), param.getString("id"));
            case "selectColumn" ->
                    dictDao.executeUpdate("update ac_table set select_column=?,is_sync='N' where id=?",
                            param.getString("selectColumn"), param.getString("id"));
            case "categoryCode" ->
                    dictDao.executeUpdate("update ac_table set category_code=?,is_sync='N' where id=?",
                            param.getString("categoryCode"),param.getString("id"));
        }

        return ResultT.success();
    }


    @RequestMapping("syncToServer")
    public ResultT syncToServer(@RequestBody JSONObject param){
        String id=param.getString("id");

        // The controller adds no checks of its own; any validation of the id and any failure
        // result come from TableServ.
        return tableServ.syncToServer(id);
    }

}
