/*
 * Contract for named dictionary sources returning option lists from JSON parameters.
 */
package cn.net.ixrenex.platform.customDict;

import cn.net.ixrenex.core.bean.ResultT;

import com.alibaba.fastjson2.JSONObject;

/**
 * 自定义数据字典
 */
public interface CustomDict {
    ResultT query(JSONObject param);
}
