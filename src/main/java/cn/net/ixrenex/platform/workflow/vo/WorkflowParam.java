/*
 * Holds the inputs of one workflow action: the workflow, step, business record and action, plus
 * the audit result, comment, password, next co-signers and an optional jump target.
 */
package cn.net.ixrenex.platform.workflow.vo;

import com.alibaba.fastjson2.JSONArray;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class WorkflowParam {
    private String wfCode;
    private String stepCode;
    private String busiId;
    private String actionCode;
    private String auditResultLabel;//审批结果标签
    private String comment;//审批意见

    //=============审批子任务时需要,其它用不到===============
    private String wfSubId;//子任务ID
    private String wfSubStepId;//待办任务的当前步骤ID
    //================================

    private String password;//当前操作的密码

    private JSONArray auditUsers;//下一步会签的审批人员[{"userId":"xxx1","userName":"xxx1"},{"userId":"xxx2","userName":"xxx2"}...]

     //前端选择的跳转目标节点，可以根据该值进行跳转
    private String toStepCode;

    /**
     * actionCode comes before busiId here, unlike the field order; all other fields start as null.
     */
    public WorkflowParam(String wfCode, String stepCode, String actionCode, String busiId) {
        this.wfCode = wfCode;
        this.stepCode = stepCode;
        this.actionCode = actionCode;
        this.busiId = busiId;
    }
}
