/*
 * Offers the active workflow audit types as value/label options under key "wfAuthType".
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
 * 工作流 - 审批类型
 */
@CustomDictAnnotation("wfAuthType")
@Component("autocode_platform_wfauth_type")
public class WfAuthTypeDict implements CustomDict{

    private final Dao dao;

    /**
     * 构造方法
     * @param dao Dao
     */
    public WfAuthTypeDict(Dao dao){
        this.dao = dao;
    }

    @Override
    public ResultT query(JSONObject param){
        // Only rows with active='Y' are listed, ordered by sort_no so display order comes from
        // data rather than from code or label; param is unused.
        String sql = "select code value,label from autocode_wf_audit_type where active='Y' order by sort_no";
        JSONArray array = dao.queryJSONArray(sql);
        return ResultT.success(array);
    }
}
