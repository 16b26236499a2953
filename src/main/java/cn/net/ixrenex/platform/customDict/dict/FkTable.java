/*
 * Returns every table name registered in ac_table as a value/label option sorted by name, for
 * choosing a foreign-key target; the param argument is unused.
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
 * 外键表
 */
@CustomDictAnnotation("fkTable")
@Component("autocode_platform_fkTable")
public class FkTable implements CustomDict {

    private final Dao dictDao;

    /**
     * Injects the Dao bean named dictDao, whereas DictGroup, RestApiDict and WfAuthTypeDict take
     * the unqualified Dao.
     */
    public FkTable(@Qualifier("dictDao")Dao dictDao){
        this.dictDao = dictDao;
    }
    @Override
    public ResultT query(JSONObject param) {
        JSONArray array = dictDao.queryJSONArray("select table_name value,table_name label from ac_table " +
                "order by table_name");
        return ResultT.success(array);
    }
}
