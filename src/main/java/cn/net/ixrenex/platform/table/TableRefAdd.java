/*
 * Supplies option lists for building table references. Each query aliases a name column as both
 * value and label, alongside the full row. queryAcTables lists every table, queryPkFields lists
 * one table's fields, and queryFkFields lists the fields of fkTable that tableId does not yet
 * reference.
 */
package cn.net.ixrenex.platform.table;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/platform/tableRefAdd")
@RestController("AcTableRuleDetailTableRefAdd")
public class TableRefAdd {

    private final Dao dictDao;

    public TableRefAdd(@Qualifier("dictDao") Dao dictDao) {
        this.dictDao = dictDao;
    }

    @RequestMapping("load")
    public ResultT load() {
        // Returns null instead of a ResultT.
        return null;
    }

    //查询主表的pk字段
    @RequestMapping("queryPkFields")
    public ResultT queryPkFields(@RequestBody JSONObject param) {
        JSONArray array=dictDao.queryJSONArray("select name value,name label,ac_table_fields.* from ac_table_fields where table_id=? order by name",
                param.getString("tableId"));
        return ResultT.success(array);
    }

    /**
     * 查询所有表
     */
    @RequestMapping("queryAcTables")
    public ResultT queryAcTables(){
        JSONArray array=dictDao.queryJSONArray("select table_name value,table_name label,ac_table.* from ac_table order by table_name");
        return ResultT.success(array);
    }

    /**
     * 查询从表的fkfields
     */
    @RequestMapping("queryFkFields")
    public ResultT queryFkFields(@RequestBody JSONObject param){
        // fkTable is bound twice and tableId once, in the order fkTable, tableId, fkTable. NOT
        // EXISTS leaves out fields already stored as fk_field for this table_id and fk_table, so
        // an existing reference is not offered again.
        JSONArray array=dictDao.queryJSONArray("select t1.name value,t1.name label,t1.* from ac_table_fields t1,ac_table t2 " +
                "where t1.table_id=t2.id and t2.table_name=?  and not exists(select 1 from ac_table_ref t3 where t3.table_id=? and t3.fk_table=? and t3.fk_field=t1.name) order by t1.name",
                param.getString("fkTable"),param.getString("tableId"),param.getString("fkTable"));
        return ResultT.success(array);
    }

}
