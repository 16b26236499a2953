/*
 * Returns every sys_rest_api entry as an option whose value is its code, ordered by label rather
 * than code; param is unused.
 */
package cn.net.ixrenex.platform.customDict.dict;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.customDict.CustomDict;
import cn.net.ixrenex.platform.customDict.CustomDictAnnotation;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.stereotype.Component;

/**
 * 自定义字典
 * Rest API
 */
@CustomDictAnnotation("restApi")
@Component("autocode_platform_restApi")
public class RestApiDict implements CustomDict {

    private final Dao dao;

    /**
     * Takes the unqualified Dao bean, unlike the dictDao-qualified sources.
     */
    public RestApiDict(Dao dao){
        this.dao = dao;
    }

    @Override
    public ResultT query(JSONObject param){
        JSONArray array = dao.queryJSONArray("select code value,label from sys_rest_api order by label");
        return ResultT.success(array);
    }
}
