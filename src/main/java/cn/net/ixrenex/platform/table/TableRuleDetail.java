/*
 * Edits single columns of an ac_table_rules row through SqlWrapperBuilder. The row is chosen by
 * id, and the path name decides which column is set. The built SQL runs on the dictionary
 * database, and then the table owning the rule is flagged is_sync='N'.
 */
package cn.net.ixrenex.platform.table;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("platformTableRuleDetail")
@RequestMapping("/platform/tableRuleDetail")
public class TableRuleDetail {

    private final Dao dictDao;

    public TableRuleDetail(@Qualifier("dictDao") Dao dictDao) {
        this.dictDao = dictDao;
    }

    @RequestMapping("load")
    public ResultT load() {
        return null;
    }

    //改变规则属性
    @RequestMapping("/change/{fieldName}")
    public ResultT change(@PathVariable("fieldName") String fieldName, @RequestBody JSONObject param) {
        SqlWrapperBuilder swb = new SqlWrapperBuilder("ac_table_rules");
        if(StrUtil.isBlank(param.getString("id"))){
            //规则尚无id时不做更新
            return ResultT.success();
        }
        swb.eq("id", param.getString("id"));
        switch (fieldName) {
            case "fieldName" -> swb.updateColumn("field_name=?", param.getString("fieldName"));
            // refColumn arrives as a JSON array and is stored as JSON text, the form
            // TableRules.load parses back into an array.
            case "refColumn" -> swb.updateColumn("ref_column=?", param.getJSONArray("refColumn").toJSONString());
            case "matchUl" -> swb.updateColumn("match_ul=?", param.getString("matchUl"));
            case "defaultValue" -> swb.updateColumn("default_value=?", param.getString("defaultValue"));
            case "resultType" -> swb.updateColumn("result_type=?", param.getString("resultType"));
            // keyWord also writes field_name. TableRules.load copies fieldName into keyWord, so
            // both names edit the same column.
            case "keyWord" -> swb.updateColumn("field_name=?", param.getString("keyWord"));
            // A name matching no case returns before any SQL runs, so is_sync is left alone too.
            default -> {
                return ResultT.success();
            }
        }
        SqlWrapper sqlWrapper = swb.updateSqlWrapper();
        // The wrapper's parameter list is turned into an array to match executeUpdate's variable
        // arguments.
        dictDao.executeUpdate(sqlWrapper.getSql(),sqlWrapper.getParams().toArray());

        //修改表is_sync
        dictDao.executeUpdate("update ac_table set is_sync='N' where id in (select table_id from ac_table_rules where id=?)",param.getString("id"));

        return ResultT.success();
    }


}
