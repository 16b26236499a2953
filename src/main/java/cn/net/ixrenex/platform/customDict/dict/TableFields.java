/*
 * Returns field-name options for one table, chosen either by table name or by table id.
 */
package cn.net.ixrenex.platform.customDict.dict;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.customDict.CustomDict;
import cn.net.ixrenex.platform.customDict.CustomDictAnnotation;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 自定义字典
 * 表字段
 */
@CustomDictAnnotation("tableFields")
@Component("autocode_platform_tableFields")
public class TableFields implements CustomDict {

    private final Dao dictDao;

    public TableFields(@Qualifier("dictDao") Dao dictDao){
        this.dictDao = dictDao;
    }

    @Override
    public ResultT query(JSONObject param) {
        String tableName = param.getString("tableName");
        // A non-blank tableName wins: the table is resolved by joining ac_table on its name, and
        // tableId is not read. Blank, whitespace-only or missing names fall back to the tableId
        // lookup.
        if(StrUtil.isNotBlank(tableName)) {
            JSONArray array = dictDao.queryJSONArray("select t1.name value,t1.name label from ac_table_fields t1," +
                    "ac_table t2 where t1.table_id=t2.id and t2.table_name=? order by t1.name", tableName);
            return ResultT.success(array);
        }
        // Fallback path; with neither parameter the bound id is null and no rows match.
        JSONArray array = dictDao.queryJSONArray("select name value,name label from ac_table_fields " +
                "where table_id=? order by name",param.getString("tableId"));
        return ResultT.success(array);
    }
}
