/*
 * Dictionary source under key "dictGroup" that returns each distinct dict_group of sys_dict as a
 * value/label option, sorted by group; the param argument is ignored.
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
 * 数据字典组
 */
@CustomDictAnnotation("dictGroup")
@Component("autocode_platform_dictGroup")
public class DictGroup implements CustomDict {

    private final Dao dao;

    public DictGroup(Dao dao){
        this.dao = dao;
    }

    @Override
    public ResultT query(JSONObject param) {
        // Both columns alias the same group, so value and label are always identical and distinct
        // removes repeated groups.
        JSONArray array = dao.queryJSONArray("select distinct dict_group value,dict_group label " +
                "from sys_dict order by dict_group");
        return ResultT.success(array);
    }
}
