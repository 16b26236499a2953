/*
 * Supplies table category options from ac_table_category, with code as value and label as label,
 * ordered by code.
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
 * 表分类
 */
@CustomDictAnnotation("tableCategory")
@Component("autocode_platform_tableCategory")
public class TableCategoryDict implements CustomDict {

    private final Dao dictDao;

    /**
     * Injects the Dao bean named dictDao, the same one used by the other ac_ table sources.
     */
    public TableCategoryDict(@Qualifier("dictDao") Dao dictDao){
        this.dictDao = dictDao;
    }

    @Override
    public ResultT query(JSONObject param){
        // The query has no bound parameters, so param is ignored and every category is returned.
        JSONArray array = dictDao.queryJSONArray("select code value,label from ac_table_category order by code");
        return ResultT.success(array);
    }
}
