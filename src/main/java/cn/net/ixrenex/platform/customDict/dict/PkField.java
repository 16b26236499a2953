/*
 * Lists the fields of the table whose id is given in param "tableId", for picking a primary key.
 */
package cn.net.ixrenex.platform.customDict.dict;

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
 * 主键字段
 */
@CustomDictAnnotation("pkField")
@Component("autocode_platform_pkField")
public class PkField implements CustomDict {

    private final Dao dictDao;

    public PkField(@Qualifier("dictDao") Dao dictDao){
        this.dictDao = dictDao;
    }

    @Override
    public ResultT query(JSONObject param) {
        // Each row has value and label set to the field name followed by all ac_table_fields
        // columns. If tableId is missing, the bound value is null, table_id=null matches no rows
        // in standard SQL, and the list is empty.
        JSONArray array = dictDao.queryJSONArray("select name value,name label," +
                "ac_table_fields.* from ac_table_fields " +
                "where table_id=? order by name",param.getString("tableId"));
        return ResultT.success(array);
    }
}
