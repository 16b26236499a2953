/*
 * Supplies the "wfStepAction" custom dictionary: from the wfCode and stepCode parameters it finds
 * the workflow, settles which workflow organ id to use, and returns that step's actions ordered by
 * sort_no. An unknown workflow, or no usable default organ, gives an empty array instead of an
 * error.
 */
package cn.net.ixrenex.platform.workflow.dict;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.customDict.CustomDict;
import cn.net.ixrenex.platform.customDict.CustomDictAnnotation;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.stereotype.Component;

@Component
@CustomDictAnnotation("wfStepAction")
public class WfStepAction implements CustomDict {

    private final Dao dao;

    public WfStepAction(Dao dao) {
        this.dao = dao;
    }

    @Override
    public ResultT query(JSONObject param) {
        String wfCode = param.getString("wfCode");
        JSONObject workflowJSON = dao.queryJSON("select * from autocode_wf where wf_code=?", wfCode);
        if(workflowJSON == null || workflowJSON.isEmpty()){
            return ResultT.success(new JSONArray());
        }
        // With no organ id on the workflow row, fall back to the "default" organ in Active or
        // Draft status; ordering by version descending makes index 0 the highest version.
        String wfOrganId = workflowJSON.getString("wfOrganId");
        if(wfOrganId == null || wfOrganId.isEmpty()){
            JSONArray array = dao.queryJSONArray("select * from autocode_wf_organ where wf_code=? and wf_organ=? and status in ('Active','Draft') order by version desc", wfCode, "default");
            if(array.isEmpty()){
                return ResultT.success(new JSONArray());
            }
            wfOrganId = array.getJSONObject(0).getString("id");
        }
        // action_code and action_name are aliased to value and label, the keys a dictionary entry
        // is read by, and require_comment is passed through unchanged.
        JSONArray array = dao.queryJSONArray("select action_code value,action_name label,require_comment from autocode_wf_step_actions where wf_organ_id=? and step_code=? order by sort_no", wfOrganId,param.getString("stepCode"));
        return ResultT.success(array);
    }
}
