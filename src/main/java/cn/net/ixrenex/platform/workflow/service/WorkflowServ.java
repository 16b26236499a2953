package cn.net.ixrenex.platform.workflow.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.core.utils.JSONUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;
import cn.net.ixrenex.maths.NumberFormat;
import cn.net.ixrenex.platform.workflow.WfActionAnnotation;
import cn.net.ixrenex.platform.workflow.WfAnnotation;
import cn.net.ixrenex.platform.workflow.WfAuditorAnnotation;
import cn.net.ixrenex.platform.workflow.WfCancelAnnotation;
import cn.net.ixrenex.platform.workflow.WfStepTodoAnnotation;
import cn.net.ixrenex.platform.workflow.vo.Workflow;
import cn.net.ixrenex.platform.workflow.vo.WorkflowAudit;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class WorkflowServ {

    /**
     * Every read and write in this class goes through this Dao. Query results are read back with
     * camel-case keys, so a selected step_code column is fetched as stepCode.
     */
    private final Dao dao;

    /**
     * Supplies approver usernames for assignDept and roleUser steps. It is used both when before
     * looks ahead to the next step and when audit fills the approvers of the step it creates.
     */
    private final WorkflowHandler workflowHandler;

    /**
     * Maps a workflow code to the bean that carries WfAnnotation for that code. It stays null
     * until the first lookup runs init, and any lookup that finds it null or empty calls init
     * again, so with no annotated beans every lookup rebuilds it. It is volatile so a map
     * published by one thread is seen by others.
     */
    private volatile Map<String, Object> workflowMap;


    /**
     * 创建流程记录
     */
    public JSONObject create(String wfCode, String busiId, String wfRecordTitle) {
        // Starts a record for a business row: the definition is read, an organ version is chosen,
        // the record and its first step row are inserted, and the filled record is returned. An
        // unknown workflow code stops here, before any row is written.
        JSONObject workflowJSON = dao.queryJSON("select * from autocode_wf where wf_code=?", wfCode);
        if(workflowJSON == null || workflowJSON.isEmpty()) {
            throw new RuntimeException("工作流【" + wfCode + "】不存在！");
        }
        // 优先查找本公司所在机构的流程
        JSONArray array = dao.queryJSONArray("select * from autocode_wf_organ where wf_code=? and wf_organ=? and status in ('Active','Draft') order by version desc", wfCode, UserThreadLocalUtils.getOrgCode());
        // Only Active and Draft versions count, newest first. When the user's organisation has
        // none, the 'default' organisation is searched with the same filter, and if that is empty
        // too, creation stops with an exception.
        if(array.isEmpty()) {
            // 查找默认机构的流程
            array = dao.queryJSONArray("select * from autocode_wf_organ where wf_code=? and wf_organ=? and status in ('Active','Draft') order by version desc", wfCode, "default");
        }
        if(array.isEmpty()) {
            throw new RuntimeException("流程设置异常！");
        }
        JSONObject wfOrganJSON = array.getJSONObject(0);
        String status = wfOrganJSON.getString("status");
        // Rows are ordered by version descending, so index 0 is the newest. A Draft newest version
        // gives way to the next one only when an older one exists: versions 3 Draft and 2 Active
        // pick 2, while a single Draft version 1 is still used.
        if(status.equalsIgnoreCase("draft") && array.size() > 1) {
            wfOrganJSON = array.getJSONObject(1);
        }
        String wfOrganId = wfOrganJSON.getString("id");

        // 流程设置表，主表code和名称，组织机构
        String busiTable = workflowJSON.getString("busiTable");  // 业务表
        String statusColumn = workflowJSON.getString("statusField"); //业务表流程状态字段
        // The configured status column name is turned into the JSON key under which the business
        // row holds it, and that value becomes the record's current step.
        String statusField = FieldColumnTools.columnToField(statusColumn);

        // 流程环节code、名称
        Map<String, Object> stepMap = dao.queryMapVT("select step_code value,step_name text from autocode_wf_step where wf_organ_id=?", wfOrganId);
        // 业务数据
        String sql = "select * from " + busiTable + " where id = ?";
        // The business row must exist, because the lines below read its id and status with no
        // check.
        JSONObject busi = dao.queryJSON(sql, busiId);
        // 流程记录数据
        JSONObject wfRecord = new JSONObject();
        wfRecord.put("wfCode", wfCode);
        wfRecord.put("wfOrganId", wfOrganId);
        wfRecord.put("busiId", busi.getString("id"));
        wfRecord.put("id", IdWorker.ulid());
        wfRecord.put("creator", UserThreadLocalUtils.getUserName());
        wfRecord.put("createFullname", UserThreadLocalUtils.getRealName());
        wfRecord.put("orgCode", UserThreadLocalUtils.getOrgCode());
        wfRecord.put("busiTable", busiTable);
        wfRecord.put("createTime", LocalDateTime.now());
        wfRecord.put("status", "Active");
        wfRecord.put("wfName", workflowJSON.getString("label"));
        wfRecord.put("wfRecordTitle", wfRecordTitle);

        LocalDate localDate = LocalDate.now();
        // Record codes are the upper-cased workflow code, a dash and today's date as yyyyMMdd. A
        // workflow code "leave" gives the prefix LEAVE-yyyyMMdd and codes such as
        // LEAVE-yyyyMMdd-0001.
        String pre = wfCode.toUpperCase() + "-" + localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The largest existing code for today is found by string maximum, which agrees with
        // numeric order as long as every serial is four digits wide.
        String maxWfRecordCode = dao.queryValue("select max(wf_record_code) from autocode_wf_record where wf_code=? and wf_record_code like ?", String.class, wfCode, pre + "%");
        String recordCode;
        // The first record of the day gets serial 0001.
        if(maxWfRecordCode == null || maxWfRecordCode.isBlank()) {
            recordCode = pre + "-0001";
        }else {
            // 取流水码，在当日最大流水码上加1
            recordCode = pre + "-" + NumberFormat.IntFormat(Integer.parseInt(maxWfRecordCode.replace(pre + "-", ""))+1, "0000");
        }
        wfRecord.put("wfRecordCode", recordCode);
        // curStep is read from the business row, so the row's status must already hold the target
        // step; runAction writes it before calling create.
        wfRecord.put("curStep", busi.getString(statusField));
        wfRecord.put("reject", "N");
        wfRecord.put("editable", "Y");
        dao.createJSON(wfRecord, "autocode_wf_record");

        // 将业务表当前的环节记录到流程记录已审环节表
        JSONObject wfRecordStep = new JSONObject();
        // The first step row records the step the business row is in, as handled by the current
        // user. It stays Active until runAction closes it.
        wfRecordStep.put("id", IdWorker.ulid());
        wfRecordStep.put("wfRecordId", wfRecord.getString("id"));
        wfRecordStep.put("stepCode", busi.getString(statusField));
        wfRecordStep.put("stepName", stepMap.get(busi.getString(statusField)));
        wfRecordStep.put("status", "Active");
        wfRecordStep.put("fromTime", LocalDateTime.now());
        wfRecordStep.put("auditUsername", UserThreadLocalUtils.getUserName());
        wfRecordStep.put("auditFullname", UserThreadLocalUtils.getRealName());
        wfRecordStep.put("isStep", "Y");
        wfRecordStep.put("auditOrgan", UserThreadLocalUtils.getOrgCode());
        dao.createJSON(wfRecordStep, "autocode_wf_record_step");

        // 预授权，将当前用户加入到第一步的权限表中
        if("Y".equals(workflowJSON.getString("preAuth"))) {
            // With preAuth on, the creator becomes an active approver of that first step, which is
            // what runAction's permission check counts before it lets them act on that step.
            dao.executeUpdate("insert into autocode_wf_record_step_user(id,wf_record_step_id,username,status) " +
                            "values(?,?,?,?)", IdWorker.ulid(), wfRecordStep.getString("id"),
                    UserThreadLocalUtils.getUserName(), "Active");
        }
        // The returned record is the in-memory copy, including the generated id and record code.
        return wfRecord;
    }

    /**
     * 删除流程记录及其环节数据
     */
    @Transactional
    public String delete(String wfCode, String busiId) {
        // Looks up a single record id for the workflow code and business id. Nothing is deleted
        // when none is found, and "success" is returned either way.
        String recordId = dao.queryValue("select id from autocode_wf_record where wf_code=? and busi_id=?", String.class, wfCode, busiId);
        if(recordId != null && !recordId.isBlank()) {
            // Children go first: approver rows are removed through their step's record id, then
            // the steps, then the record. The Transactional annotation rolls all three back
            // together if one fails.
            dao.executeUpdate("delete from autocode_wf_record_step_user t1 where exists(select 1 from autocode_wf_record_step t2 where t1.wf_record_step_id=t2.id and t2.wf_record_id=?)", recordId);
            dao.executeUpdate("delete from autocode_wf_record_step where wf_record_id=?", recordId);
            dao.executeUpdate("delete from autocode_wf_record where id=?", recordId);
        }
        return "success";
    }

    /**
     * Settles the target step and its approvers before a submission is processed. If the caller
     * supplied both, nothing is looked up. Otherwise each pass applies routing rules, loads the
     * target step and tries the rule for its audit type. When that rule finds nobody, skipStep
     * moves the target one step further and the loop repeats, so a chain of unstaffed steps is
     * passed over until a staffed, end, unknown or unskippable step is reached.
     */
    public void before(Workflow workflow) {
        // For these audit types, approvers are resolved later in audit when the record step is
        // created, so the loop ends without setting any.
        List<String> auditTypeList = List.of("none","assign","creater","organ");
        Workflow.Business business = workflow.getBusiness();
        JSONObject busiData = business.getData();
        // 判断下一节点是否已指定
        if(business.getToStepcode() != null && !business.getToStepcode().isBlank() && (business.getAuditUsers()!= null && !business.getAuditUsers().isEmpty())) {
            return;
        }
        // The request's own action id drives the first pass; later passes use the id that skipStep
        // leaves behind.
        String actionId = workflow.getAction().getActionId();
        while (true){
            // After a skip, newActionId holds the skipped step's submit or reject action, so that
            // action's routing rules decide the next target.
            String newActionId = workflow.getNewActionId();
            if(newActionId == null || newActionId.isBlank()) {
                newActionId = actionId;
            }
            // A matching rule overrides the action's own target. With no match, the target from
            // validate or skipStep stays.
            String toStepCodeByRule = nextStepByRule(busiData, newActionId);
            if(toStepCodeByRule != null && !toStepCodeByRule.isBlank()) {
                business.setToStepcode(toStepCodeByRule);
            }

            // The lookup uses the organ version set in validate, so a target step that is not in
            // that version counts as not found.
            JSONObject nextStep = dao.queryJSON("select * from autocode_wf_step where wf_organ_id=? and step_code=?",workflow.getWfOrganId(), business.getToStepcode());
            // 找不到下一环节或为结束节点时不处理
            if(nextStep.isEmpty() || "Y".equals(nextStep.getString("endStep"))) {
                break;
            }
            String auditType = nextStep.getString("auditType");
            if(auditTypeList.contains(auditType)) {
                // 拥有自动选择审批人的规则，才嵌入处理
                break;
            }
            // The department comes from the deptId field of the business row, and its bmfzr column
            // supplies the single approver.
            if("dept".equals(auditType)){
                // 业务部门负责人
                String deptId = busiData.getString("deptId");
                String bmfzr = dao.queryValue("select bmfzr from sys_departments where id=?", String.class, deptId);
                if(bmfzr == null || bmfzr.isBlank()) {
                    // 部门负责人空，跳过节点
                    boolean skip = skipStep(workflow, business);
                    // 跳过成功，要查询下一环节的处理人
                    if(skip) {
                        // When skipStep returns false, the code falls through to the final break
                        // and leaves the target on the step without an approver. audit then
                        // applies its own rule for that type, which for dept throws.
                        continue;
                    }
                }else {
                    // 有值，直接指定
                    business.setAuditUsers(List.of(bmfzr));
                }
            }else if("assignDept".equals(auditType)) {
                // 指定部门负责人
                // 审批公司是否与要求一致
                String auditOrgan = nextStep.getString("auditOrgan");
                // A blank or "default" audit organ means the organisation of the workflow record.
                // The chosen organ is stored on the Business so audit can write it onto the new
                // record step.
                if(auditOrgan == null || auditOrgan.isBlank() || auditOrgan.equals("default")) {
                    auditOrgan = business.getWfRecord().getString("orgCode");
                }
                business.setAuditOrgan(auditOrgan);
                // 查询指定的审批部门
                JSONArray assignDepts = dao.queryJSONArray("select * from autocode_wf_step_dept where wf_step_id=? and company_code=?", nextStep.getString("id"), auditOrgan);
                if(assignDepts.isEmpty()) {
                    // 没有设置审批的具体部门，就不用处理
                    // 跳过节点
                    boolean skip = skipStep(workflow, business);
                    // 跳过成功，要查询下一环节的处理人
                    if(skip) {
                        continue;
                    }
                }else {
                    // WorkflowHandler turns the configured departments into usernames. An empty
                    // result is handled the same way as having no departments.
                    List<String> userNames = workflowHandler.assignDept(assignDepts);
                    if(userNames.isEmpty()) {
                        // 没有选到人
                        boolean skip = skipStep(workflow, business);
                        // 跳过成功，要查询下一环节的处理人
                        if(skip) {
                            continue;
                        }
                    }else {
                        business.setAuditUsers(userNames);
                    }
                }
            }else if("roleUser".equals(auditType)) {
                // 按角色配置
                String auditOrgan = nextStep.getString("auditOrgan");
                if(auditOrgan == null || auditOrgan.isBlank() || auditOrgan.equals("default")) {
                    auditOrgan = business.getWfRecord().getString("orgCode");
                }
                business.setAuditOrgan(auditOrgan);
                // Role users are resolved for the organ and the step id together, so the same step
                // can be staffed differently for each company.
                String stepId = nextStep.getString("id");
                // 查询角色用户
                List<String> roleUsers = workflowHandler.roleUser(auditOrgan, stepId);
                if(roleUsers.isEmpty()) {
                    // 跳过节点
                    boolean skip = skipStep(workflow, business);
                    // 跳过成功，要查询下一环节的处理人
                    if(skip) {
                        continue;
                    }
                }else {
                    business.setAuditUsers(roleUsers);
                }
            }else if("subFlow".equals(auditType)) {
                // The sub-flow instance is keyed by workflow code, step code and record id, as
                // createOrUpdateWfSub stores it. Passing no sub-step id asks nextSubStep for the
                // first sub-step that has an approver.
                String wfSubId = dao.queryValue("select id from autocode_wf_sub where wf_code=? and stepcode=? and wf_record_id=?", String.class, workflow.getWfCode(), business.getToStepcode(), business.getWfRecord().getString("id"));
                JSONObject nextSubStep = nextSubStep(wfSubId, null);
                // Only the skip decision is made here; the sub-step name and approvers are filled
                // later by toStepPre.
                if(nextSubStep == null) {
                    // 跳过节点
                    boolean skip = skipStep(workflow, business);
                    // 跳过成功，要查询下一环节的处理人
                    if(skip) {
                        continue;
                    }
                }
            }else if("formDef".equals(auditType)) {
                // The step names a form column, converted to a field name, and that field's value
                // in the business row is the approver's username.
                String formField = nextStep.getString("formField");
                String field = FieldColumnTools.columnToField(formField);
                String fieldUser = busiData.getString(field);
                if(fieldUser == null || fieldUser.isBlank()) {
                    // 跳过节点
                    boolean skip = skipStep(workflow, business);
                    // 跳过成功，要查询下一环节的处理人
                    if(skip) {
                        continue;
                    }
                }else {
                    business.setAuditUsers(List.of(fieldUser));
                }
            }else if("business".equals(auditType)) {
                // 业务自定义配置
                WorkflowAudit workflowAudit = auditUser(workflow.getWfCode(), business.getToStepcode(), business.getData());
                // A null result, which auditUser returns when no bean or matching method exists,
                // or an empty user list makes the step skippable. Otherwise both the bean's organ
                // and its users are taken.
                if(workflowAudit == null || workflowAudit.getAuditUsers() == null || workflowAudit.getAuditUsers().isEmpty()) {
                    // 跳转环节
                    boolean skip = skipStep(workflow, business);
                    // 跳过成功，要查询下一环节的处理人
                    if(skip) {
                        continue;
                    }
                }else {
                    List<String> auditUser = workflowAudit.getAuditUsers();
                    business.setAuditOrgan(workflowAudit.getAuditOrgan());
                    business.setAuditUsers(auditUser);
                }
            }else {
                //其他类型按部门领导类型取值，没有的话，跳过节点
                String auditTypeLabel = dao.queryValue("select label from autocode_wf_audit_type where code=? and dept_role='Y'", String.class, auditType);
                if(auditTypeLabel != null && !auditTypeLabel.isBlank()) {
                    // 是部门领导类型的自动指定，部门取业务数据的部门
                    String deptId = busiData.getString("deptId");
                    List<String> auditUser = dao.queryListValue("select username from sys_department_leader  where dept_id=? and leader_type=?", String.class, deptId, auditType);
                    if(auditUser == null || auditUser.isEmpty()) {
                        // 跳过节点
                        boolean skip = skipStep(workflow, business);
                        // 跳过成功，要查询下一环节的处理人
                        if(skip) {
                            continue;
                        }
                    }else {
                        business.setAuditUsers(auditUser);
                    }
                }
            }
            // Every branch that does not continue reaches this break, so one pass without a skip
            // ends the loop.
            break;
        }
    }
    /**
     * Moves the target past a step that has no approver. The skipped step's reject action is used
     * when the current action rejects, and its submit action otherwise, so a skip keeps the
     * direction of travel. Returns false, with the target unchanged, when the step has no such
     * action or the action leads nowhere.
     */
    private boolean skipStep(Workflow workflow, Workflow.Business business) {
        JSONObject busiData = business.getData();
        String isReject = workflow.getAction().getIsReject();
        JSONObject actionJson;
        if("Y".equals(isReject)) {
            actionJson = dao.queryJSON("select id,to_stepcode from autocode_wf_step_actions where wf_organ_id=? and step_code=? and action_code='reject'", workflow.getWfOrganId(), business.getToStepcode());
        }else {
            actionJson = dao.queryJSON("select id,to_stepcode from autocode_wf_step_actions where wf_organ_id=? and step_code=? and action_code='submit'", workflow.getWfOrganId(), business.getToStepcode());
        }
        String actionId = actionJson.getString("id");
        if(actionId == null || actionId.isBlank()) {
            // 没有下一个节点了
            return false;
        }
        // The action id is stored before the target is known, so it stays set even when the method
        // then returns false.
        workflow.setNewActionId(actionId);
        String toStepcode = actionJson.getString("toStepcode");
        // Routing rules on that action override its fixed to_stepcode, as they do in before.
        String toStepcodeByRule = nextStepByRule(busiData, actionId);
        if(toStepcodeByRule != null && !toStepcodeByRule.isBlank()) {
            toStepcode = toStepcodeByRule;
        }
        if(toStepcode != null && !toStepcode.isBlank()) {
            // 设置新的下一环节
            business.setToStepcode(toStepcode);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Returns the toStepcode of the first rule, in sort_no order, whose conditions all hold for
     * the business row. Returns null when there are no rules or none match.
     */
    public String nextStepByRule(JSONObject busiData, String actionId) {
        //查找满足的提交规则
        JSONArray rules = dao.queryJSONArray("select * from autocode_wf_step_action_rule where action_id=? order by sort_no", actionId);
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Each rule's conditions are loaded in sort_no order and attached under ruleDetail
            // before evaluation starts.
            JSONArray ruleDetail = dao.queryJSONArray("select * from autocode_wf_rule_detail where rule_id=? order by sort_no", rule.getString("id"));
            rule.put("ruleDetail", ruleDetail);
        }
        String nextStepCode = null;

        W:for (int j = 0; j < rules.size(); j++) {
            JSONObject rule = rules.getJSONObject(j);
            JSONArray ruleDetails = rule.getJSONArray("ruleDetail");
            // flag starts false and only a condition can set it, so a rule with no conditions
            // never matches.
            boolean flag = false;
            for (int k = 0; k < ruleDetails.size(); k++) {
                JSONObject ruleDetail = ruleDetails.getJSONObject(k);
                String fieldName = FieldColumnTools.columnToField(ruleDetail.getString("fieldName"));
                String operator = ruleDetail.getString("operator");
                String limitValue = ruleDetail.getString("limitValue");
                // A field that is absent from the row, or present with a null value, fails the
                // whole rule.
                if(!busiData.containsKey(fieldName)) {
                    flag = false;
                    break;
                }
                Object busiValue = busiData.get(fieldName);
                if(busiValue == null) {
                    flag = false;
                    break;
                }
                String strValue;
                if(busiValue instanceof Date date) {
                    SimpleDateFormat dateFormat;
                    // The limit's length picks the date precision: a 10-character limit is
                    // compared at day precision with yyyy-MM-dd, and any other length at second
                    // precision.
                    if(limitValue.length() == 10) {
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    }else {
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    strValue = dateFormat.format(date);
                } else if(busiValue instanceof String stringValue) {
                    strValue = stringValue;
                } else if(busiValue instanceof Double doubleValue) {
                    // Whole doubles lose their fraction, so 5.0 compares as "5". Others keep up to
                    // seven decimals, so 2.5 stays "2.5" and 1.123456789 becomes "1.1234568".
                    if(doubleValue == Math.floor(doubleValue)) {
                        strValue = String.valueOf(doubleValue.longValue());
                    } else {
                        DecimalFormat df = new DecimalFormat("#.#######");
                        strValue = df.format(doubleValue);
                    }
                } else if(busiValue instanceof BigDecimal bigDecimal) {
                    // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 becomes
                    // "1000".
                    strValue = bigDecimal.toPlainString();
                } else {
                    strValue = busiValue.toString();
                }
                // "=" and "!=" compare text exactly, so "5.00" is not equal to "5". The ordering
                // operators go through compare, which compares numbers by value.
                switch (operator){
                    case "="->{
                        flag = strValue.equals(limitValue);
                    }
                    case ">="->{
                        flag = compare(strValue, limitValue)>=0;
                    }
                    case ">"->{
                        flag = compare(strValue, limitValue)>0;
                    }
                    case "<="->{
                        flag = compare(strValue, limitValue)<=0;
                    }
                    case "<"->{
                        flag = compare(strValue, limitValue)<0;
                    }
                    case "!="->{
                        flag = !strValue.equals(limitValue);
                    }
                    case "in"->{
                        // 匹配多个
                        try {
                            // For "in" and "notIn" the limit is a JSON array whose items are
                            // compared as text, so a limit of ["A","B"] matches the value A. A
                            // limit that does not parse makes both operators fail.
                            JSONArray jsonArray = JSONArray.parseArray(limitValue);
                            List<String> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                list.add(jsonArray.getString(i));
                            }
                            flag = list.contains(strValue);
                        } catch (Exception e) {
                            flag = false;
                        }
                    }
                    case "notIn"->{
                        try {
                            JSONArray jsonArray = JSONArray.parseArray(limitValue);
                            List<String> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                list.add(jsonArray.getString(i));
                            }
                            flag = !list.contains(strValue);
                        } catch (Exception e) {
                            flag = false;
                        }
                    }
                    // Any other operator fails the condition.
                    default->{
                        flag = false;
                    }
                }
                // The first failing condition ends the check of that rule.
                if(!flag) {
                    break;
                }
            }
            // The first fully matching rule wins, and the labelled break skips the rest.
            if(flag) {
                nextStepCode = rule.getString("toStepcode");
                break W;
            }
        }
        return nextStepCode;
    }
    /**
     * 数值按大小比较，其他按字符串比较
     */
    private static int compare(String value, String limitValue) {
        // Both sides must look like an optionally negative decimal, such as -3 or 12.50, to be
        // compared as numbers, so "10" against "9" gives a positive result. Otherwise plain string
        // order applies, so "10" against "9a" is negative because '1' sorts before '9'. Values
        // such as "+5" or ".5" also fall back to string order. Day-precision dates compare
        // correctly this way because they are fixed width.
        String number = "-?\\d+(\\.\\d+)?";
        if (value.matches(number) && limitValue.matches(number)) {
            return new BigDecimal(value).compareTo(new BigDecimal(limitValue));
        }
        return value.compareTo(limitValue);
    }

    /**
     * 业务流程自定义处理人
     * @param wfCode 流程代码
     * @param toStepCode 下一环节代码
     * @param busiData 业务数据
     * @return 指定人员列表
     */
    public WorkflowAudit auditUser(String wfCode, String toStepCode, JSONObject busiData) {
        // The bean map is built on first use by init.
        if(workflowMap == null || workflowMap.isEmpty()) {
            init();
        }
        Object object = workflowMap.get(wfCode);
        if(object != null) {
            // Among the bean's public methods, the first that takes a single JSONObject, carries
            // WfAuditorAnnotation, returns WorkflowAudit and names this step is invoked with the
            // business data. The order of getMethods is unspecified, so two such methods for one
            // step are not chosen predictably.
            Method[] methods = object.getClass().getMethods();
            for (Method method : methods) {
                if(method.getParameterCount() == 1 && method.getParameterTypes()[0].getName().equals("com.alibaba.fastjson2.JSONObject") && method.isAnnotationPresent(WfAuditorAnnotation.class) && method.getReturnType().equals(WorkflowAudit.class)) {
                    WfAuditorAnnotation annotation = method.getAnnotation(WfAuditorAnnotation.class);
                    if(annotation.stepCode().equals(toStepCode)) {
                        try {
                            return (WorkflowAudit) method.invoke(object, busiData);
                        } catch (IllegalAccessException |  InvocationTargetException e) {
                            log.error(e.getMessage());
                            // A failure inside the invoked method is logged and rethrown as a
                            // RuntimeException that carries only the cause's message.
                            throw new RuntimeException(e.getCause().getMessage());
                        }
                    }
                }
            }
        }
        // Returns null when the code has no bean or no method matches the step; before then treats
        // the step as unstaffed.
        return null;
    }
    /**
     * 业务操作处理，调用业务中与当前环节、动作对应的方法
     * @param workflow 流程定义
     * @param point    调用时机 before 或 after
     */
    public void action(Workflow workflow, String point) {
        // Any value other than "after", ignoring case and including null, is treated as "before".
        if(!"after".equalsIgnoreCase(point)) {
            point = "before";
        }
        if(workflowMap == null || workflowMap.isEmpty()) {
            init();
        }
        String wfCode = workflow.getWfCode();
        Object object = workflowMap.get(wfCode);
        if(object != null) {
            Method[] methods = object.getClass().getMethods();
            for (Method method : methods) {
                if(method.getParameterCount() == 1 && method.getParameterTypes()[0].getName().equals("cn.net.ixrenex.platform.workflow.vo.Workflow$Business") && method.isAnnotationPresent(WfActionAnnotation.class)) {
                    WfActionAnnotation annotation = method.getAnnotation(WfActionAnnotation.class);
                    // Step code, action code and point must all equal the annotation's values
                    // exactly, and only the first matching method runs before the method returns.
                    if(annotation.stepCode().equals(workflow.getStepCode()) && annotation.actionCode().equals(workflow.getActionCode()) && annotation.point().equals(point)) {
                        try {
                            method.invoke(object, workflow.getBusiness());
                            return;
                        } catch (IllegalAccessException |  InvocationTargetException e) {
                            log.error(e.getMessage());
                            throw new RuntimeException(e.getCause().getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理提交
     * @param workflow 流程定义
     * @param autoSubmit 自动提交，由系统自动审批通过
     */
    public JSONObject runAction(Workflow workflow, boolean autoSubmit) {
        Workflow.Business business = workflow.getBusiness();
        String busiId = business.getBusiId();
        // A rejecting action sets the business row's reject column to Y before anything else, even
        // on the paths below that return early.
        if("Y".equals(workflow.getAction().getIsReject())) {
            // 退回时，必须将驳回注销字段改成退回状态
            dao.executeUpdate("update " + workflow.getBusiTable() + " set " + workflow.getRejectColumn() + "=? where id=?", "Y", busiId);
        }
        JSONObject wfRecord = business.getWfRecord();
        // 没有流程记录时，更新业务状态并创建流程记录
        if(wfRecord == null || wfRecord.isEmpty()) {
            // 反写业务表审批状态
            dao.executeUpdate("update " + workflow.getBusiTable() + " set " + workflow.getStatusColumn() + "=? where id=?", business.getToStepcode(), busiId);
            // With no record yet, the new status is written first because create copies the
            // business row's status into the record and its first step. An empty object is
            // returned in place of a next step.
            create(workflow.getWfCode(), busiId, null);
            return new JSONObject();
        }

        // 流程中当前审批记录
        SqlWrapperBuilder swb = new SqlWrapperBuilder("autocode_wf_record_step");
        // The active record step is matched on record, current step code, Active status and
        // sub-step id, so record steps of different sub-steps under one step code are told apart.
        swb.eq("wf_record_id", wfRecord.get("id"));
        swb.eq("step_code", workflow.getStepCode());
        swb.eq("status", "Active");
        swb.eq("wf_sub_step_id", workflow.getWfSubStepId());
        SqlWrapper sqlWrapper = swb.sqlWrapper();

        JSONObject wfRecordStep = dao.queryJSON(sqlWrapper.getSql(), sqlWrapper.getParams().toArray());
        // When no active step matches these values, for example after a repeated submission, an
        // empty object is returned and nothing else changes.
        if(wfRecordStep.isEmpty()) {
            // 没有找到当前流程环节数据信息
            return new JSONObject();
        }
        String multiaudit = wfRecordStep.getString("multiaudit"); // 是否会签
        String preAuth = workflow.getPreAuth();
        // With preAuth on, only listed approvers may act. An automatic submission needs exactly
        // one active approver, who is recorded as the auditor so that audit does not overwrite it
        // with the current user. Countersigned steps cannot be approved automatically.
        if(preAuth.equalsIgnoreCase("Y")) {
            // 检查用户是否有权限
            if(autoSubmit) {
                // 如果会签，则不能自动提交
                if("Y".equals(multiaudit)) {
                    throw new RuntimeException("会签环节，不能自动审批通过！");
                }
                List<String> userNames = dao.queryListValue("select username from autocode_wf_record_step_user where wf_record_step_id=? and status='Active'", String.class, wfRecordStep.getString("id"));
                if(userNames.isEmpty()) {
                    throw new RuntimeException("没有找到下一步审批人，不能自动审批通过！");
                }
                if(userNames.size() > 1) {
                    throw new RuntimeException("下一步审批人不唯一，不能自动审批通过！");
                }
                wfRecordStep.put("auditUsername", userNames.get(0));
            }else {
                // A manual submission needs the current user to be among the step's active
                // approvers.
                int num = dao.queryValue("select count(*) from autocode_wf_record_step_user where wf_record_step_id=? and username=? and status='Active'", Integer.class, wfRecordStep.getString("id"), UserThreadLocalUtils.getUserName());
                if(num == 0) {
                    throw new RuntimeException("你没有该流程的操作权限！");
                }
            }
        }
        if("Y".equals(multiaudit)) {
            // Countersigning: while more than one approver row remains, each submission is only a
            // vote handled by multiAudit, and the last approver, or any rejection, closes the step
            // through audit. Example: three approvers produce two votes followed by one closing
            // audit.
            List<String> preAuditUser = dao.queryListValue("select username from autocode_wf_record_step_user where wf_record_step_id=?", String.class, wfRecordStep.getString("id"));
            if(preAuditUser.size() == 1 || "Y".equals(workflow.getAction().getIsReject())) {
                // 仅剩一个审批人或驳回时，直接按正常审批处理
                return audit(workflow, wfRecordStep, autoSubmit);
            }else {
                // 会签，都走会签逻辑
                return multiAudit(workflow, wfRecordStep);
            }
        }else {
            // 进入正常审批处理
            return audit(workflow, wfRecordStep, autoSubmit);
        }
    }
    // 会签处理
    private JSONObject multiAudit(Workflow workflow, JSONObject wfRecordStep) {
        // 会签流程,不需要创建新的环节节点
        Workflow.Business business = workflow.getBusiness();
        // The vote is stored as a copy of the active step with a new id and status close, while
        // the original row stays Active for the remaining approvers.
        JSONObject multiStep = JSONUtils.copy(wfRecordStep);
        LocalDateTime curTime = LocalDateTime.now();
        multiStep.put("actionCode", workflow.getAction().getActionCode());
        multiStep.put("actionName", workflow.getAction().getActionName());
        multiStep.put("auditTime", curTime);
        multiStep.put("auditComment",  workflow.getComment());
        multiStep.put("auditUsername", UserThreadLocalUtils.getUserName());
        multiStep.put("auditFullname", UserThreadLocalUtils.getRealName());
        multiStep.put("auditResult", workflow.getAction().getIsReject().equals("Y") ? "reject" : "pass");
        multiStep.put("toStepcode", business.getToStepcode());
        multiStep.put("toStepname", business.getToStepname());
        multiStep.put("toSubStepId", business.getWfSubStepId());
        multiStep.put("toTime", curTime);
        multiStep.put("status", "close");
        multiStep.put("auditResultLabel", workflow.getAuditResultLabel());
        multiStep.put("id", IdWorker.ulid());
        // 将当前环节信息插入会签环节表
        dao.createJSON(multiStep, "autocode_wf_record_step");

        // 将该人员从环节审批表中删除
        dao.executeUpdate("delete from autocode_wf_record_step_user where wf_record_step_id=? and username=?", wfRecordStep.getString("id"), UserThreadLocalUtils.getUserName());
        // curStep is the still-active step, which has no preAuditUser, so wfNotify sends no
        // approver notices for a vote.
        workflow.setCurStep(wfRecordStep);
        // 更新多人审批用户名称
        List<String> userNames = dao.queryListValue("select username from autocode_wf_record_step_user where wf_record_step_id = ?", String.class, wfRecordStep.getString("id"));
        // The step's audit_fullname is rebuilt from the approvers still listed: after b votes
        // among a, b and c, it holds the full names of a and c.
        List<String> fullnameList = dao.queryListValue("select fullname from sys_users where username in (?)", String.class, userNames);
        String auditFullname = String.join(",", fullnameList);
        dao.executeUpdate("update autocode_wf_record_step set audit_fullname=? where id=?", auditFullname, wfRecordStep.getString("id"));
        wfRecordStep.put("auditFullname", auditFullname);
        wfRecordStep.put("auditUserName", userNames);
        wfRecordStep.put("wfRecordCode", business.getWfRecord().getString("wfRecordCode"));
        return wfRecordStep;
    }
    // 正常审核提交
    private JSONObject audit(Workflow workflow, JSONObject wfRecordStep, boolean autoSubmit) {
        // Closes the active record step and opens the next one. The business row moves to the
        // target step first. Then the current step is closed, its approvers are removed, the next
        // step row and its approvers are inserted, and the record's current step, reject and
        // editable flags are updated.
        Workflow.Business business = workflow.getBusiness();
        JSONObject wfRecord = business.getWfRecord();
        String busiId = business.getBusiId();
        String preAuth = workflow.getPreAuth();
        // 反写业务表审批状态
        dao.executeUpdate("update " + workflow.getBusiTable() + " set " + workflow.getStatusColumn() + "=? where id=?", business.getToStepcode(), busiId);
        // 一般审批
        // 1、当前流程节点表结束
        LocalDateTime curTime = LocalDateTime.now();
        // The closed step keeps who acted, with which action and comment. On an automatic
        // submission, the auditor set by runAction is kept.
        wfRecordStep.put("actionCode", workflow.getAction().getActionCode());
        wfRecordStep.put("actionName", workflow.getAction().getActionName());
        wfRecordStep.put("auditTime", curTime);
        wfRecordStep.put("auditComment",  workflow.getComment());
        if(!autoSubmit) {
            wfRecordStep.put("auditUsername", UserThreadLocalUtils.getUserName());
            wfRecordStep.put("auditFullname", UserThreadLocalUtils.getRealName());
        }
        wfRecordStep.put("auditResult", workflow.getAction().getIsReject().equals("Y") ? "reject" : "pass");
        wfRecordStep.put("toStepcode", business.getToStepcode());
        wfRecordStep.put("toStepname", business.getToStepname());
        wfRecordStep.put("toSubStepId", business.getWfSubStepId());
        wfRecordStep.put("toTime", curTime);
        wfRecordStep.put("status", "close");
        wfRecordStep.put("auditResultLabel", workflow.getAuditResultLabel());
        dao.updateJSON(wfRecordStep, "autocode_wf_record_step");
        // 2、记录当前环节
        workflow.setCurStep(wfRecordStep);
        // 查询当前审核人
        List<String> preAuditUser = dao.queryListValue("select username from autocode_wf_record_step_user where wf_record_step_id=?", String.class, wfRecordStep.getString("id"));
        wfRecordStep.put("preAuditUser", preAuditUser);
        // 3、删除当前环节审批人员
        dao.executeUpdate("delete from autocode_wf_record_step_user where wf_record_step_id=?", wfRecordStep.getString("id"));

        // 4、再创建下一步的流程环节
        String toStepcode = business.getToStepcode();
        // The step's configuration row is reused as the new record step: its config id moves to
        // wfStepId, and a new id plus record, origin and sub-flow fields are added.
        JSONObject nextStep = dao.queryJSON("select * from autocode_wf_step where wf_organ_id=? and step_code=?", workflow.getWfOrganId(), toStepcode);
        nextStep.put("wfStepId", nextStep.getString("id"));
        nextStep.put("id", IdWorker.ulid());
        nextStep.put("fromStepcode", workflow.getStepCode());
        nextStep.put("fromSubStepId", workflow.getWfSubStepId());
        nextStep.put("status", "Active");
        nextStep.put("fromTime", curTime);
        nextStep.put("isStep", "Y");
        nextStep.put("wfRecordId", wfRecord.getString("id"));
        nextStep.put("wfSubId", business.getWfSubId());
        nextStep.put("wfSubStepId", business.getWfSubStepId());
        nextStep.put("stepName", business.getToStepname());
        nextStep.put("stepCode", business.getToStepcode());
        String nextMultiaudit = nextStep.getString("multiaudit");
        // A blank multiaudit setting is stored as N, so the next step is not countersigned.
        if(nextMultiaudit == null || nextMultiaudit.isBlank()) {
            nextMultiaudit = "N";
        }
        String auditOrgan = nextStep.getString("auditOrgan");
        // An audit organ of "default" resolves to the record's organisation, both for the step row
        // and for the approver lookups below.
        if("default".equalsIgnoreCase(auditOrgan)) {
            // 使用流程记录所在公司
            auditOrgan = wfRecord.getString("orgCode");
            nextStep.put("auditOrgan", auditOrgan);
        }
        nextStep.put("multiaudit", nextMultiaudit);
        String auditType = nextStep.getString("auditType");
        // 指定了下一环节处理人时，在插入前更新审批公司代码
        String zdAuditOrgan = business.getAuditOrgan();
        // An organ chosen in before is written to the step row only when preAuth is on, the step
        // is not the end, and the Business holds approvers from the request or from before.
        if (preAuth.equalsIgnoreCase("Y") && !"Y".equals(nextStep.getString("endStep")) && business.getAuditUsers() != null && !business.getAuditUsers().isEmpty()
                && zdAuditOrgan != null && !zdAuditOrgan.isBlank()) {
            nextStep.put("auditOrgan", zdAuditOrgan);
        }
        dao.createJSON(nextStep, "autocode_wf_record_step");

        // 预授权，查询得出下一步审批人，并插入到流程审批人员表
        // 指定了下一个节点处理人
        if(preAuth.equalsIgnoreCase("Y") && !"Y".equals(nextStep.getString("endStep"))) {
            List<String> userNames = new ArrayList<>();
            List<String> auditUsers = business.getAuditUsers();
            if (auditUsers != null && !auditUsers.isEmpty()) {
                userNames = auditUsers;
            } else {
                if ("none".equalsIgnoreCase(auditType)) {
                    // none is accepted only for a rejection back to Draft, which hands the request
                    // back to the record's creator.
                    if ("Y".equals(workflow.getAction().getIsReject()) && "Draft".equals(toStepcode)) {
                        userNames.add(wfRecord.getString("creator"));
                    } else {
                        throw new RuntimeException("流程配置异常，没有指定下一环节审批人，不能继续进行审批！");
                    }
                } else if ("assign".equalsIgnoreCase(auditType)) {
                    throw new RuntimeException("流程配置异常，没有指定下一环节审批人，不能继续进行审批！");
                } else if ("business".equalsIgnoreCase(auditType)) {
                    throw new RuntimeException("流程配置异常，没有找到下一环节审批人，不能继续进行审批！");
                } else if ("creater".equalsIgnoreCase(auditType)) {
                    userNames.add(wfRecord.getString("creator"));
                } else if ("dept".equalsIgnoreCase(auditType)) {
                    // 查询流程主表的部门
                    String deptId = dao.queryValue("select dept_id from " + workflow.getBusiTable() + " where id=?", String.class, busiId);
                    if (deptId == null || deptId.isBlank()) {
                        throw new RuntimeException("没有登记创建人部门！");
                    }
                    // 部门负责人
                    String bmfzr = dao.queryValue("select bmfzr from sys_departments where id=?", String.class, deptId);
                    if (bmfzr == null || bmfzr.isBlank()) {
                        throw new RuntimeException("没有设置部门负责人，不能提交到部门负责人审核！");
                    }
                    userNames.add(bmfzr);
                } else if ("organ".equalsIgnoreCase(auditType)) {
                    // For organ, the manager of the resolved audit organ approves.
                    String manager = dao.queryValue("select manager from sys_organ where code=?", String.class, auditOrgan);
                    if (manager == null || manager.isBlank()) {
                        throw new RuntimeException("没有设置公司负责人，不能提交到公司负责人审批！");
                    }
                    userNames.add(manager);
                } else if ("roleUser".equalsIgnoreCase(auditType)) {
                    // 按角色
                    List<String> roleUsers = workflowHandler.roleUser(auditOrgan, nextStep.getString("wfStepId"));
                    if (roleUsers.isEmpty()) {
                        throw new RuntimeException("没有找到下一环节审批人，不能进行提交！");
                    } else {
                        for (String userName : roleUsers) {
                            if (!userNames.contains(userName)) {
                                userNames.add(userName);
                            }
                        }
                    }
                } else if ("subFlow".equalsIgnoreCase(auditType)) {
                    // 在流程控制那个地方控制了，这里没有处理人不会进来
                    userNames.addAll(business.getAuditUsers());

                } else if ("assignDept".equalsIgnoreCase(auditType)) {
                    // 查询指定的审批部门
                    JSONArray assignDepts = dao.queryJSONArray("select * from autocode_wf_step_dept where wf_step_id=? and company_code=?", nextStep.getString("wfStepId"), auditOrgan);
                    if (assignDepts.isEmpty()) {
                        throw new RuntimeException("流程没有配置下一环节的审批部门，不能进行提交！");
                    } else {
                        // For assignDept, the handler's usernames for the configured departments
                        // are used, and the submission fails when none come back.
                        userNames.addAll(workflowHandler.assignDept(assignDepts));
                        if(userNames.isEmpty()) {
                            throw new RuntimeException("流程指定，没有配置对应的审批人员，不能进行提交！");
                        }
                    }
                } else if ("formDef".equalsIgnoreCase(auditType)) {
                    JSONObject busiData = business.getData();
                    String formField = nextStep.getString("formField");
                    String field = FieldColumnTools.columnToField(formField);
                    String fieldUser = busiData.getString(field);
                    if (fieldUser == null || fieldUser.isBlank()) {
                        throw new RuntimeException("表单中没有配置对应的审批人员，不能进行提交！");
                    } else {
                        userNames.add(fieldUser);
                    }
                } else {
                    //其他类型按部门领导类型取值，没有的话，不能提交
                    String auditTypeLabel = dao.queryValue("select label from autocode_wf_audit_type where code=? and dept_role='Y'", String.class, auditType);
                    if (auditTypeLabel == null || auditTypeLabel.isBlank()) {
                        String typeLabel = dao.queryValue("select label from autocode_wf_audit_type where code=?", String.class, auditType);
                        throw new RuntimeException("流程引擎不支持【" + typeLabel + "】审批！");
                    }
                    // 查询流程主表的部门
                    String deptId = dao.queryValue("select dept_id from " + workflow.getBusiTable() + " where id=?", String.class, busiId);
                    if (deptId == null || deptId.isBlank()) {
                        throw new RuntimeException("没有登记创建人部门！");
                    }
                    List<String> auditUser = dao.queryListValue("select username from sys_department_leader  where dept_id=? and leader_type=?", String.class, deptId, auditType);
                    if (auditUser == null || auditUser.isEmpty()) {
                        throw new RuntimeException("没有设置【" + auditTypeLabel + "】，不能提交到【" + auditTypeLabel + "】审核！");
                    } else {
                        userNames.addAll(auditUser);
                    }
                }
            }
            // Each approver row is tied to the new step and carries auditOrgan as resolved above,
            // not the organ chosen in before.
            for (String userName : userNames) {
                dao.executeUpdate("insert into autocode_wf_record_step_user(id,wf_record_step_id,username,status,audit_organ) " +
                                "values(?,?,?,?,?)", IdWorker.ulid(), nextStep.getString("id"),
                        userName, "Active", auditOrgan);
            }
            // 更新多人审批用户名称
            List<String> fullnameList = dao.queryListValue("select fullname from sys_users where username in (?)", String.class, userNames);
            String auditFullname = String.join(",", fullnameList);
            dao.executeUpdate("update autocode_wf_record_step set audit_fullname=? where id=?", auditFullname, nextStep.getString("id"));

            nextStep.put("auditFullname", auditFullname);
            nextStep.put("auditUserName", userNames);
            nextStep.put("wfRecordCode", business.getWfRecord().getString("wfRecordCode"));
        }
        // 5、更新流程表中的流程状态
        if("Y".equals(nextStep.getString("endStep"))) {
            // 结束节点，不再有后续审批人
            nextStep.put("wfRecordCode", business.getWfRecord().getString("wfRecordCode"));
            // 流程结束
            dao.executeUpdate("update autocode_wf_record_step set status='close',to_time=?,audit_time=? where id=?", curTime, curTime, nextStep.getString("id"));

            // Reaching an end step closes the new step at once and marks the record finish, with
            // cur_step 'finish', reject N and editing locked.
            dao.executeUpdate("update autocode_wf_record set status='finish',finish_time=?,cur_step=?,reject=?,editable=? where id=?",
                    curTime, "finish", "N","N", wfRecord.getString("id"));
        }else {
            // 不是结束节点，从草稿提交或退回到草稿时可编辑
            if(workflow.getStepCode().equals("Draft") || business.getToStepcode().equals("Draft")) {
                // Leaving Draft or returning to it keeps the record editable; every other move
                // locks it. The reject flag mirrors the action, so a rejection sets Y and a later
                // submission resets it to N.
                dao.executeUpdate("update autocode_wf_record set cur_step=?,reject=?,editable=? where id=?",
                        business.getToStepcode(), workflow.getAction().getIsReject(),
                        "Y", wfRecord.getString("id"));
            }else {
                dao.executeUpdate("update autocode_wf_record set cur_step=?,reject=?,editable=? where id=?",
                        business.getToStepcode(), workflow.getAction().getIsReject(),
                        "N", wfRecord.getString("id"));
            }
        }
        // The returned value is the new record step. Approver names and the record code are
        // attached when approvers were inserted, and only the record code when the step is an end
        // step.
        return  nextStep;
    }
    /**
     * 业务待办信息推送处理，流程提交到该环节后会进行调用业务方法
     * @param workflow 工作流定义
     * @param stepCode 待办环节代码
     */
    public void todo(Workflow workflow, String stepCode) {
        if(workflowMap == null || workflowMap.isEmpty()) {
            init();
        }
        String wfCode = workflow.getWfCode();
        Object object = workflowMap.get(wfCode);
        if(object != null) {
            Method[] methods = object.getClass().getMethods();
            for (Method method : methods) {
                if(method.getParameterCount() == 1 && method.getParameterTypes()[0].getName().equals("cn.net.ixrenex.platform.workflow.vo.Workflow$Business") && method.isAnnotationPresent(WfStepTodoAnnotation.class)) {
                    WfStepTodoAnnotation annotation = method.getAnnotation(WfStepTodoAnnotation.class);
                    if(annotation.stepCode().equals(stepCode)) {
                        try {
                            method.invoke(object, workflow.getBusiness());
                            return;
                        } catch (IllegalAccessException |  InvocationTargetException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e.getCause().getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 流程通知，非退回时通知抄送人和当前环节的审批人
     * @param workflow 流程定义
     */
    public void wfNotify(Workflow workflow) {
        String isReject = workflow.getAction().getIsReject();
        // 是否退回
        JSONObject curStep = workflow.getCurStep();
        // Notices go out only for non-rejecting actions, and only after audit or multiAudit has
        // set curStep.
        if("N".equals(isReject) && curStep != null && !curStep.isEmpty()) {
            // 查询抄送人信息
            List<String> notifyUsers;
            // Copy recipients are the users configured on the step that was just acted on, found
            // through the organ version and step code.
            String sql1 = "select t2.username from autocode_wf_step t1,autocode_wf_step_notify t2 where t1.id=t2.wf_step_id and t1.wf_organ_id=? and t1.step_code=?";
            notifyUsers = dao.queryListValue(sql1, String.class, workflow.getWfOrganId(), workflow.getStepCode());
            if(notifyUsers == null) {
                notifyUsers = new ArrayList<>();
            }
            for (String userName : notifyUsers) {
                // 自己不通知
                if(!userName.equalsIgnoreCase(UserThreadLocalUtils.getUserName())) {
                    // A recipient whose name equals the acting user's, ignoring case, is skipped.
                    // Each notice is stored unread with flag notify.
                    dao.executeUpdate("insert into autocode_wf_record_notify(id,wf_record_step_id,wf_record_id,username,is_read,create_time,wf_code,step_code,step_name,busi_id,flag) values(?,?,?,?,?,?,?,?,?,?,?)",
                            IdWorker.ulid(), curStep.getString("id"),
                            workflow.getBusiness().getWfRecord().getString("id"), userName, "N", LocalDateTime.now(), workflow.getWfCode(), curStep.getString("stepCode"), curStep.getString("stepName"),
                            workflow.getBusiness().getBusiId(), "notify");
                }
            }
            // preAuditUser is set only by audit, so approvers are notified, with flag audit, only
            // when a step was closed rather than voted on.
            List<String> preAuditUser = curStep.getList("preAuditUser", String.class);
            if(preAuditUser == null) {
                preAuditUser = new ArrayList<>();
            }
            for (String userName : preAuditUser) {
                if(!userName.equalsIgnoreCase(UserThreadLocalUtils.getUserName())) {
                    dao.executeUpdate("insert into autocode_wf_record_notify(id,wf_record_step_id,wf_record_id,username,is_read,create_time,wf_code,step_code,step_name,busi_id,flag) values(?,?,?,?,?,?,?,?,?,?,?)",
                            IdWorker.ulid(), curStep.getString("id"),
                            workflow.getBusiness().getWfRecord().getString("id"), userName, "N", LocalDateTime.now(), workflow.getWfCode(), curStep.getString("stepCode"), curStep.getString("stepName"),
                            workflow.getBusiness().getBusiId(), "audit");
                }
            }
        }
    }

    /**
     * 终止
     * @param workflow 流程定义
     */
    public void cancel(Workflow workflow){
        String cancelStatus = "Cancel";
        String cancelName = "流程终止";
        Workflow.Business business = workflow.getBusiness();
        String busiId = business.getBusiId();
        // The business row is set to Cancel before the record is looked up, so the status changes
        // even when no workflow record exists.
        dao.executeUpdate("update " + workflow.getBusiTable() + " set " + workflow.getStatusColumn() + "=? where id=?", cancelStatus, busiId);
        JSONObject wfRecord = dao.queryJSON("select * from autocode_wf_record where wf_code=? and busi_id=?",workflow.getWfCode(), busiId);
        if(wfRecord == null || wfRecord.isEmpty()) {
            return;
        }
        // 当前流程所有正在执行的节点
        JSONArray wfRecordStepArray = dao.queryJSONArray("select * from autocode_wf_record_step where wf_record_id=? and status='Active'", wfRecord.getString("id"));
        LocalDateTime curTime = LocalDateTime.now();
        // Every active record step is closed with the cancel action, the comment and the canceller
        // as auditor.
        for (int i = 0; i < wfRecordStepArray.size(); i++) {
            JSONObject wfRecordStep = wfRecordStepArray.getJSONObject(i);

            wfRecordStep.put("actionCode", cancelStatus);
            wfRecordStep.put("actionName", cancelName);
            wfRecordStep.put("auditTime", curTime);
            wfRecordStep.put("auditComment",  workflow.getComment());
            wfRecordStep.put("auditUsername", UserThreadLocalUtils.getUserName());
            wfRecordStep.put("auditResult", cancelStatus);
            wfRecordStep.put("toStepcode", cancelStatus);
            wfRecordStep.put("toStepname", cancelName);
            wfRecordStep.put("toTime", curTime);
            wfRecordStep.put("status", "close");
            dao.updateJSON(wfRecordStep, "autocode_wf_record_step");
        }

        // A closed Cancel step is appended to the history, recording where the workflow stood and
        // who ended it.
        JSONObject nextStep = new JSONObject();
        nextStep.put("id", IdWorker.ulid());
        nextStep.put("fromStepcode", workflow.getStepCode());
        nextStep.put("status", "close");
        nextStep.put("fromTime", curTime);
        nextStep.put("wfRecordId", wfRecord.getString("id"));
        nextStep.put("stepCode", cancelStatus);
        nextStep.put("stepName", cancelName);
        nextStep.put("multiaudit", "N");
        nextStep.put("wfCode", workflow.getWfCode());
        nextStep.put("toTime", curTime);
        nextStep.put("auditTime", curTime);
        nextStep.put("auditUsername", UserThreadLocalUtils.getUserName());
        nextStep.put("auditOrgan", UserThreadLocalUtils.getOrgCode());
        dao.createJSON(nextStep, "autocode_wf_record_step");
        // The record takes Cancel as both status and current step, with the finish time set and
        // editing locked.
        dao.executeUpdate("update autocode_wf_record set status=?,cur_step=?,finish_time=?,editable=? where id=?",
                cancelStatus, cancelStatus, curTime, "N", wfRecord.getString("id"));
    }
    /**
     * 终止时的业务处理
     * @param workflow 流程定义
     * @param point 调用时机 before 或 after
     */
    public void cancelDeal(Workflow workflow, String point) {
        // As in action, "after" is kept and any other point becomes "before". Here the annotation
        // is matched on point only, so the first cancel handler for that point runs.
        if(!"after".equalsIgnoreCase(point)) {
            point = "before";
        }
        if(workflowMap == null || workflowMap.isEmpty()) {
            init();
        }
        String wfCode = workflow.getWfCode();
        Object object = workflowMap.get(wfCode);
        if(object != null) {
            Method[] methods = object.getClass().getMethods();
            for (Method method : methods) {
                if(method.getParameterCount() == 1 && method.getParameterTypes()[0].getName().equals("cn.net.ixrenex.platform.workflow.vo.Workflow$Business") && method.isAnnotationPresent(WfCancelAnnotation.class)) {
                    WfCancelAnnotation annotation = method.getAnnotation(WfCancelAnnotation.class);
                    if(annotation.point().equals(point)) {
                        try {
                            method.invoke(object, workflow.getBusiness());
                            return;
                        } catch (IllegalAccessException |  InvocationTargetException e) {
                            log.error(e.getMessage());
                            throw new RuntimeException(e.getCause().getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 撤回到草稿环节
     * @param workflow 流程定义
     */
    public void recall(Workflow workflow) {
        String recallStatus = "Recall";
        String recallName = "流程撤回";
        String toStepcode = "Draft";
        String toStepname = "提交申请";
        Workflow.Business business = workflow.getBusiness();
        String busiId = business.getBusiId();
        // The business row goes back to Draft and its reject column is set to R, which marks a
        // recall rather than a rejection.
        dao.executeUpdate("update " + workflow.getBusiTable() + " set " + workflow.getStatusColumn() + "=?,"+workflow.getRejectColumn()+"='R' where id=?", toStepcode, busiId);
        JSONObject wfRecord = dao.queryJSON("select * from autocode_wf_record where wf_code=? and busi_id=?", workflow.getWfCode(), busiId);
        if(wfRecord == null || wfRecord.isEmpty()) {
            return;
        }
        // 当前流程所有正在执行的节点
        JSONArray wfRecordStepArray = dao.queryJSONArray("select * from autocode_wf_record_step where wf_record_id=? and status='Active'", wfRecord.getString("id"));
        LocalDateTime curTime = LocalDateTime.now();
        // Every active step is closed as recalled to Draft and its approver rows are deleted, so
        // no one can act on it afterwards.
        for (int i = 0; i < wfRecordStepArray.size(); i++) {
            JSONObject wfRecordStep = wfRecordStepArray.getJSONObject(i);

            wfRecordStep.put("actionCode", recallStatus);
            wfRecordStep.put("actionName", recallName);
            wfRecordStep.put("auditTime", curTime);
            wfRecordStep.put("auditComment",  workflow.getComment());
            wfRecordStep.put("auditUsername", UserThreadLocalUtils.getUserName());
            wfRecordStep.put("auditFullname", UserThreadLocalUtils.getRealName());
            wfRecordStep.put("auditResult", "recall");
            wfRecordStep.put("toStepcode", toStepcode);
            wfRecordStep.put("toStepname", toStepname);
            wfRecordStep.put("toTime", curTime);
            wfRecordStep.put("status", "close");
            dao.updateJSON(wfRecordStep, "autocode_wf_record_step");
            dao.executeUpdate("delete from autocode_wf_record_step_user where wf_record_step_id=?", wfRecordStep.getString("id"));
        }

        // A new active Draft step is opened with the creator as its only approver, in the record's
        // organisation.
        JSONObject nextStep = new JSONObject();
        nextStep.put("id", IdWorker.ulid());
        nextStep.put("fromStepcode", workflow.getStepCode());
        nextStep.put("fromSubStepId", workflow.getWfSubStepId());
        nextStep.put("status", "Active");
        nextStep.put("fromTime", curTime);
        nextStep.put("wfRecordId", wfRecord.getString("id"));
        nextStep.put("wfSubId", business.getWfSubId());
        nextStep.put("wfSubStepId", business.getWfSubStepId());
        nextStep.put("stepCode", toStepcode);
        nextStep.put("stepName", toStepname);
        nextStep.put("multiaudit", "N");
        nextStep.put("wfCode", workflow.getWfCode());
        nextStep.put("toTime", curTime);
        nextStep.put("auditTime", curTime);
        nextStep.put("auditOrgan", wfRecord.getString("orgCode"));
        nextStep.put("isStep", "Y");
        dao.createJSON(nextStep, "autocode_wf_record_step");
        dao.executeUpdate("insert into autocode_wf_record_step_user(id,wf_record_step_id,username,status,audit_organ) " +
                        "values(?,?,?,?,?)", IdWorker.ulid(), nextStep.getString("id"), wfRecord.getString("creator"),
                "Active", wfRecord.getString("orgCode"));

        // 更新审批用户名称
        String auditFullname = dao.queryValue("select fullname from sys_users where username=?", String.class, wfRecord.getString("creator"));
        // The creator's full name labels the new step, as audit does for the approvers it inserts.
        dao.executeUpdate("update autocode_wf_record_step set audit_fullname=? where id=?", auditFullname,nextStep.getString("id"));
        nextStep.put("auditFullname", auditFullname);
        nextStep.put("auditUserName", List.of(wfRecord.getString("creator")));
        nextStep.put("wfRecordCode", wfRecord.getString("wfRecordCode"));

        // The record returns to Draft and becomes editable, with reject R as on the business row.
        dao.executeUpdate("update autocode_wf_record set cur_step=?,editable=?,reject=? where id=?", toStepcode, "Y", "R", wfRecord.getString("id"));

    }

    public void recallDeal(Workflow workflow, String point) {
    }

    // 编辑激活流程对应的节点数据
    public String editor(String wfRecordId) {
        // Appends a closed history row, with isStep N, for an edit by the current user. The
        // record's status and current step are not changed.
        JSONObject wfRecordStep = new JSONObject();
        wfRecordStep.put("id", IdWorker.ulid());
        wfRecordStep.put("wfRecordId", wfRecordId);
        wfRecordStep.put("stepName", "编辑");
        wfRecordStep.put("status", "close");
        wfRecordStep.put("fromTime", LocalDateTime.now());
        wfRecordStep.put("toTime", LocalDateTime.now());
        wfRecordStep.put("auditTime", LocalDateTime.now());
        wfRecordStep.put("auditUsername", UserThreadLocalUtils.getUserName());
        wfRecordStep.put("auditFullname", UserThreadLocalUtils.getRealName());
        wfRecordStep.put("isStep", "N");
        dao.createJSON(wfRecordStep, "autocode_wf_record_step");
        return "success";
    }

    private void init() {
        // 填满后再发布，其他线程不会读到半满的表
        Map<String, Object> map = new HashMap<>();
        // Each annotated bean is keyed by the wfCode of its class's WfAnnotation. When two beans
        // share a code, the one iterated later replaces the other.
        Map<String, Object> beans = SpringBeanFactory.getBeansByAnnotation(WfAnnotation.class);
        for (Object object : beans.values()) {
            WfAnnotation wfAnnotation = object.getClass().getAnnotation(WfAnnotation.class);
            String wfCode = wfAnnotation.wfCode();
            map.put(wfCode, object);
        }
        workflowMap = map;
    }


    /**
     * Checks a submission request and fills the Workflow for before and runAction, returning an
     * error message or "success". The request fields are copied onto the Workflow before any
     * check, so they are set even when validation fails.
     */
    public String validate(JSONObject param, Workflow workflow) {
        String wfCode = param.getString("wfCode");
        String actionCode = param.getString("actionCode");
        String password = param.getString("password");
        String comment = param.getString("comment");
        String stepCode = param.getString("stepCode");
        workflow.setWfCode(wfCode);
        workflow.setActionCode(actionCode);
        workflow.setComment(comment);
        workflow.setPassword(password);
        workflow.setStepCode(stepCode);

        // wfCode, stepCode and actionCode are all required.
        if(StrUtil.isBlank(wfCode) || StrUtil.isBlank(stepCode) || StrUtil.isBlank(actionCode)){
            return "工作流代码【wfCode】、当前环节【stepCode】、动作代码【actionCode】不能为空！";
        }
        // busiId must be present, non-null and non-blank.
        if(!param.containsKey("busiId") || param.get("busiId") == null) {
            return "业务表ID值【busiId】不能为空！";
        }
        String busiId = param.getString("busiId");
        if(busiId == null || busiId.isBlank()) {
            return "业务表ID值【busiId】不能为空！";
        }
        // 校验用户密码
        if(StrUtil.isNotBlank(password)) {
            // The password is optional; when given, it must match the current user's stored BCrypt
            // hash.
            String passwrd = dao.queryValue("select passwrd from sys_users where username=?", String.class, UserThreadLocalUtils.getUserName());
            if(!BCrypt.checkpw(password, passwrd)) {
                return "用户密码错误！";
            }
        }
        JSONObject workflowJSON = dao.queryJSON("select * from autocode_wf where wf_code=?", wfCode);
        if(workflowJSON.isEmpty()) {
            return "没有找到工作流配置，请检查是否存在代码为【" + wfCode + "】的工作流！";
        }
        String busiTable = workflowJSON.getString("busiTable");  // 业务表
        String statusColumn = workflowJSON.getString("statusField"); //业务表流程状态字段
        String statusField = FieldColumnTools.columnToField(statusColumn);
        // Table, status column, status field name, reject column and preAuth come from the
        // workflow definition and are read by the later processing methods.
        workflow.setBusiTable(busiTable);
        workflow.setStatusColumn(statusColumn);
        workflow.setStatusField(statusField);
        workflow.setRejectColumn(workflowJSON.getString("rejectField"));
        workflow.setPreAuth(workflowJSON.getString("preAuth"));
        String sql = "select * from " + busiTable + " where id = ?";
        JSONObject busiJson = dao.queryJSON(sql, busiId);
        if(busiJson.isEmpty()) {
            return "没有查询到提交的数据，请确认wfCode与busiId值是否正确！";
        }
        if(!busiJson.containsKey(statusField)) {
            return "没有查询到状态字段，请确认流程配置是否正确！";
        }
        // The submitted stepCode must equal the row's current status, so a stale page or a
        // repeated submit is refused.
        if(!stepCode.equals(busiJson.getString(statusField))) {
            return "提交的数据不处于当前环节，请刷新页面，确认是否重复提交！";
        }

        JSONObject wfRecord = dao.queryJSON("select * from autocode_wf_record where wf_code=? and busi_id=?", wfCode, busiId);
        // 更新流程基础信息
        String wfOrganId;
        // An existing record keeps the organ version it started on. Otherwise the lowest Draft or
        // Active 'default' version is used, unlike create, which prefers the user's organisation
        // and the newest version.
        if(!wfRecord.isEmpty()) {
            wfOrganId = wfRecord.getString("wfOrganId");
        }else {
            // 寻找默认流程下面激活的配置
            List<String> wfOrganIds = dao.queryListValue("select id from autocode_wf_organ where wf_code=? and wf_organ='default' and status in ('Draft','Active') order by version", String.class, wfCode);
            if(wfOrganIds.isEmpty()) {
                return "流程定义错误，处于【激活】或【草稿】状态的默认流程！";
            }
            wfOrganId = wfOrganIds.get(0);
        }
        workflow.setWfOrganId(wfOrganId);
        workflow.setStepCode(stepCode);

        Workflow.Business business = workflow.new Business();
        business.setBusiId(busiJson.getString("id"));
        business.setStatus(busiJson.getString(statusField));
        business.setData(busiJson);
        business.setWfRecord(wfRecord);

        // 添加预设下一环节审批人
        JSONArray auditUsers = param.getJSONArray("auditUsers");
        // The approver list is created on the first element, so an absent or empty auditUsers
        // leaves it null and before looks approvers up.
        if(auditUsers != null && !auditUsers.isEmpty()) {
            for (int i = 0; i < auditUsers.size(); i++) {
                String userName = auditUsers.getString(i);
                if(i == 0) {
                    business.setAuditUsers(new ArrayList<>());
                }
                business.getAuditUsers().add(userName);
            }
        }

        // The action is found by organ version, step and action code. isreject and requireComment
        // are normalised to Y or N, and any value other than Y counts as N.
        JSONObject actionJSON = dao.queryJSON("select * from autocode_wf_step_actions where wf_organ_id=? and step_code=? and action_code=?", wfOrganId, stepCode, actionCode);
        if(actionJSON.isEmpty()) {
            return "没有找到对应的操作信息，请检查工作流配置是否正确！";
        }
        Workflow.Action action = workflow.new Action();
        action.setActionCode(actionCode);
        action.setActionId(actionJSON.getString("id"));
        action.setActionName(actionJSON.getString("actionName"));
        String isReject = "Y".equals(actionJSON.getString("isreject")) ? "Y" : "N";
        action.setIsReject(isReject);
        action.setRequireComment("Y".equals(actionJSON.getString("requireComment")) ? "Y" : "N");
        workflow.setAction(action);
        // A required comment must not be blank.
        if(action.getRequireComment().equals("Y")){
            if(StrUtil.isBlank(comment)) {
                return "审批意见不能为空！";
            }
        }
        // The action's fixed target is the default; before may replace it through routing rules or
        // skips.
        business.setToStepcode(actionJSON.getString("toStepcode"));
        workflow.setBusiness(business);
        return  "success";
    }

    /**
     * 撤回校验
     */
    public String recallValidate(JSONObject param, Workflow workflow) {
        // Checks a recall request and fills the Workflow for recall. Only the record's creator may
        // recall, and only while the row's status is neither Draft, Finish nor Cancel, compared
        // ignoring case.
        String wfCode = param.getString("wfCode");
        String password = param.getString("password");
        String comment = param.getString("comment");
        workflow.setWfCode(wfCode);
        workflow.setComment(comment);
        workflow.setPassword(password);
        if(StrUtil.isBlank(wfCode)){
            return "工作流代码【wfCode】不能为空！";
        }
        if(!param.containsKey("busiId") || param.get("busiId") == null) {
            return "业务表ID值【busiId】不能为空！";
        }
        String busiId = param.getString("busiId");
        if(busiId == null || busiId.isBlank()) {
            return "业务表ID值【busiId】不能为空！";
        }
        // 校验用户密码
        if(StrUtil.isNotBlank(password)) {
            String passwrd = dao.queryValue("select passwrd from sys_users where username=?", String.class, UserThreadLocalUtils.getUserName());
            if(!BCrypt.checkpw(password, passwrd)) {
                return "用户密码错误！";
            }
        }
        // 流程基础信息
        JSONObject wfRecordJson = dao.queryJSON("select * from autocode_wf_record where wf_code=? and busi_id=?", wfCode, busiId);
        // A recall needs an existing record for the code and business id.
        if(wfRecordJson.isEmpty()) {
            return "请求参数异常！";
        }
        JSONObject workflowJSON = dao.queryJSON("select * from autocode_wf where wf_code=?", wfCode);
        if(workflowJSON.isEmpty()) {
            return "没有找到工作流配置，请检查是否存在代码为【" + wfCode + "】的工作流！";
        }
        String busiTable = workflowJSON.getString("busiTable");  // 业务表
        String statusColumn = workflowJSON.getString("statusField"); //业务表流程状态字段
        String statusField = FieldColumnTools.columnToField(statusColumn);
        String rejectColumn = workflowJSON.getString("rejectField");

        workflow.setBusiTable(busiTable);
        workflow.setStatusColumn(statusColumn);
        workflow.setStatusField(statusField);
        workflow.setRejectColumn(rejectColumn);

        String sql = "select * from " + busiTable + " where id = ?";
        JSONObject busiJson = dao.queryJSON(sql, busiId);
        if(busiJson.isEmpty()) {
            return "没有查询到提交的数据，请确认wfCode与busiId值是否正确！";
        }
        if(!busiJson.containsKey(statusField)) {
            return "没有查询到状态字段，请确认流程配置是否正确！";
        }
        if("Draft".equalsIgnoreCase(busiJson.getString(statusField))){
            return "流程未提交，不需要撤回！";
        }
        if("Finish".equalsIgnoreCase(busiJson.getString(statusField))){
            return "流程已审批完成，不能进行撤回操作！";
        }
        if("Cancel".equalsIgnoreCase(busiJson.getString(statusField))){
            return "流程已终止，不能进行撤回操作！";
        }
        // 流程申请人才能进行撤回
        String creator = wfRecordJson.getString("creator");
        if(!UserThreadLocalUtils.getUserName().equals(creator)) {
            return "只能撤回本人提交的申请单！";
        }
        Workflow.Business business = workflow.new Business();
        business.setBusiId(busiJson.getString("id"));
        business.setStatus(busiJson.getString(statusField));
        business.setData(busiJson);
        business.setWfRecord(wfRecordJson);
        workflow.setBusiness(business);
        return  "success";
    }

    /**
     * Checks a termination request and fills the Workflow for cancel; a termination reason in
     * comment is required. It sets no organ version or record on the Business, because cancel
     * looks the record up itself.
     */
    public String cancelValidate(JSONObject param, Workflow workflow) {
        String wfCode = param.getString("wfCode");
        String password = param.getString("password");
        String comment = param.getString("comment");
        workflow.setWfCode(wfCode);
        workflow.setComment(comment);
        workflow.setPassword(password);

        if(StrUtil.isBlank(wfCode)){
            return "工作流代码【wfCode】不能为空！";
        }
        if(!param.containsKey("busiId") || param.get("busiId") == null) {
            return "业务表ID值【busiId】不能为空！";
        }
        String busiId = param.getString("busiId");
        if(busiId == null || busiId.isBlank()) {
            return "业务表ID值【busiId】不能为空！";
        }
        if(StrUtil.isBlank(comment)){
            return "流程终止原因不能为空！";
        }
        // 校验用户密码
        if(StrUtil.isNotBlank(password)) {
            String passwrd = dao.queryValue("select passwrd from sys_users where username=?", String.class, UserThreadLocalUtils.getUserName());
            if(!BCrypt.checkpw(password, passwrd)) {
                return "用户密码错误！";
            }
        }
        JSONObject workflowJSON = dao.queryJSON("select * from autocode_wf where wf_code=?", wfCode);
        if(workflowJSON.isEmpty()) {
            return "没有找到工作流配置，请检查是否存在代码为【" + wfCode + "】的工作流！";
        }
        String busiTable = workflowJSON.getString("busiTable");  // 业务表
        String statusColumn = workflowJSON.getString("statusField"); //业务表流程状态字段
        String statusField = FieldColumnTools.columnToField(statusColumn);

        workflow.setBusiTable(busiTable);
        workflow.setStatusColumn(statusColumn);
        workflow.setStatusField(statusField);
        workflow.setRejectColumn(workflowJSON.getString("rejectField"));
        String sql = "select * from " + busiTable + " where id = ?";
        JSONObject busiJson = dao.queryJSON(sql, busiId);
        if(busiJson.isEmpty()) {
            return "没有查询到提交的数据，请确认wfCode与busiId值是否正确！";
        }
        if(!busiJson.containsKey(statusField)) {
            return "没有查询到状态字段，请确认流程配置是否正确！";
        }
        // A row already at Cancel, ignoring case, is refused as a repeat.
        if("Cancel".equalsIgnoreCase(busiJson.getString(statusField))){
            return "流程已终止，请刷新页面，确认是否重复提交！";
        }

        Workflow.Business business = workflow.new Business();
        business.setBusiId(busiJson.getString("id"));
        business.setStatus(busiJson.getString(statusField));
        business.setData(busiJson);
        workflow.setBusiness(business);
        return  "success";
    }
    /**
     * Fills the target step's name and audit type when no name has been set yet, and throws if the
     * target step is not configured. For a subFlow target, it takes the first sub-step that has an
     * approver and copies its name, ids and approvers onto the Business. Returns false when no
     * such sub-step exists, and true otherwise.
     */
    public boolean toStepPre(Workflow workflow) {
        Workflow.Business business = workflow.getBusiness();
        String toStepname = business.getToStepname();
        if(toStepname == null || toStepname.isBlank()) {
            JSONObject step = dao.queryJSON("select * from autocode_wf_step where wf_organ_id=? and step_code=?", workflow.getWfOrganId(), business.getToStepcode());
            if(step == null || step.isEmpty()) {
                throw new RuntimeException("流程配置异常，没有找到下一环节信息，不能继续进行审批！");
            }
            String auditType = step.getString("auditType");
            business.setAuditType(auditType);
            if(auditType.equals("subFlow")){
                String wfSubId = dao.queryValue("select id from autocode_wf_sub where wf_code=? and stepcode=? and wf_record_id=?", String.class, workflow.getWfCode(), business.getToStepcode(), business.getWfRecord().getString("id"));
                JSONObject nextSubStep = nextSubStep(wfSubId, null);

                if (nextSubStep == null) {
                    return false;
                }
                // 子流程信息
                business.setToStepname(nextSubStep.getString("toStepname"));
                business.setWfSubId(wfSubId);
                business.setWfSubStepId(nextSubStep.getString("subStepId"));
                business.setAuditType("subFlow");
                // The sub-step's approvers become the supplied approvers, so audit inserts them
                // directly.
                business.setAuditUsers(nextSubStep.getList("auditUser", String.class));
                business.setAuditFullname(nextSubStep.getString("auditFullname"));
            }else {
                business.setToStepname(step.getString("stepName"));
            }
        }
        return true;
    }
    /**
     * Returns the first sub-step after wfSubStepId, in sort_no order, that yields an approver, as
     * auditUser, auditFullname, subStepId and toStepname, or null if there is none. A null or
     * blank id starts from the first sub-step.
     */
    public JSONObject nextSubStep(String wfSubId, String wfSubStepId) {
        JSONArray subStepArray = dao.queryJSONArray("select * from autocode_wf_sub_step where wf_sub_id=? order by sort_no", wfSubId);
        List<String> subStepIds = new ArrayList<>();
        for (int i = 0; i < subStepArray.size(); i++) {
            subStepIds.add(subStepArray.getJSONObject(i).getString("id"));
        }
        int lastIndex = -1;
        if(wfSubStepId == null || wfSubStepId.isBlank()) {
            lastIndex = -1;
        }else {
            lastIndex = subStepIds.lastIndexOf(wfSubStepId);
        }
        // An id that is not in this sub-flow returns null.
        if(lastIndex == -1 && !(wfSubStepId == null || wfSubStepId.isBlank())) {
            return null;
        }
        // At the last sub-step there is nothing after it. With no sub-steps and no id, lastIndex
        // -1 equals size-1, so the result is null as well.
        if(lastIndex == subStepIds.size()-1) {
            // 最后一步
            return null;
        }
        JSONObject rs = null;
        JSONObject subStep;
        while (true) {
            lastIndex += 1;
            // Running past the end returns rs, which is still null at this point because every
            // branch that sets it breaks out of the loop.
            if(lastIndex == subStepIds.size()) {
                return rs;
            }
            subStep = subStepArray.getJSONObject(lastIndex);
            String auditType = subStep.getString("auditType");
            // refField sub-steps use the stored username and count only if that user exists.
            if(auditType.equals("refField")) {
                String refFieldValue = subStep.getString("refFieldValue");
                // 查询人员信息
                JSONObject user = dao.queryJSON("select username,fullname from sys_users where username=?", refFieldValue);
                if(user == null || user.isEmpty()) {
                    continue;
                }
                rs = new JSONObject();
                rs.put("auditUser", List.of(refFieldValue));
                rs.put("auditFullname", user.getString("fullname"));
            }else if(auditType.equals("dept")) {
                // dept sub-steps use the department's bmfzr and are skipped when it is blank.
                String deptId = subStep.getString("deptId");
                JSONObject dept = dao.queryJSON("select bmfzr,bmfzr_name from sys_departments where id=?", deptId);
                String bmfzr = dept.getString("bmfzr");
                if (bmfzr == null || bmfzr.isBlank()) {
                    continue;
                }
                rs = new JSONObject();
                rs.put("auditUser", List.of(bmfzr));
                rs.put("auditFullname", dept.getString("bmfzrName"));
            }else {
                // 部门id
                String deptId = subStep.getString("deptId");
                // 查询该部门对应类型的领导
                JSONArray users = dao.queryJSONArray("SELECT t1.username,t1.fullname FROM sys_users t1,sys_department_leader t2 where t1.username=t2.username and dept_id=? and leader_type=?", deptId, auditType);
                // Any other type is a leader type: all of the department's leaders of that type
                // approve, and their full names are joined by commas.
                if(users == null || users.isEmpty()) {
                    continue;
                }
                // 人员名称
                List<String> userNames = new ArrayList<>();
                List<String> fullNames = new ArrayList<>();
                for (int i = 0; i < users.size(); i++) {
                    userNames.add(users.getJSONObject(i).getString("username"));
                    fullNames.add(users.getJSONObject(i).getString("fullname"));
                }
                rs = new JSONObject();
                rs.put("auditUser", userNames);
                rs.put("auditFullname", String.join(",", fullNames));
            }
            break;
        }
        // The display name gains the department type in parentheses, so a step named Review with
        // type Finance shows as Review(Finance).
        String toStepname = subStep.getString("stepName");
        String deptType = subStep.getString("deptType");
        if(deptType != null && !deptType.isBlank()) {
            toStepname += "(" + deptType+")";
        }
        rs.put("subStepId", subStep.getString("id"));
        rs.put("toStepname", toStepname);
        return rs;
    }
    /**
     * 更新子流程数据
     * @param wfCode 流程代码
     * @param busiId 业务数据id
     */
    public void createOrUpdateWfSub(String wfCode, String busiId) {
        // Keeps one sub-flow instance per subFlow step of the record's organ version in step with
        // the business data; the record must exist. A new instance gets every generated sub-step.
        // An existing one is matched to the regenerated list by md5: matched rows have order,
        // reference values and department type updated in place, unmatched new sub-steps are
        // inserted, and leftover ones are deleted.
        JSONObject wfRecord = dao.queryJSON("select * from autocode_wf_record where wf_code=? and busi_id=?", wfCode, busiId);
        String wfRecordId = wfRecord.getString("id");
        String wfOrganId = wfRecord.getString("wfOrganId");
        String sql = "select step_code,sub_flow_id from autocode_wf_step where wf_organ_id=? and audit_type='subFlow'";
        JSONArray array = dao.queryJSONArray(sql, wfOrganId);
        if(!array.isEmpty()) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject step = array.getJSONObject(i);
                String subFlowId = step.getString("subFlowId");
                JSONObject subFlow = dao.queryJSON("select * from autocode_sub_flow where id=?", subFlowId);
                String subTable = subFlow.getString("subTable");
                JSONObject wfSub = dao.queryJSON("select * from autocode_wf_sub where wf_code=? and stepcode=? and wf_record_id=?", wfCode, step.getString("stepCode"), wfRecordId);
                // 新生成数据
                if(wfSub.isEmpty()) {
                    wfSub.put("id", IdWorker.ulid());
                    wfSub.put("wfCode", wfCode);
                    wfSub.put("stepcode", step.getString("stepCode"));
                    wfSub.put("busiTable", subTable);
                    wfSub.put("wfRecordId", wfRecordId);
                    dao.createJSON(wfSub, "autocode_wf_sub");

                    // 填充子流程
                    JSONArray wfSubSteps = wfSubSteps(subFlow, wfSub.getString("id"), busiId);
                    dao.createJSONArray(wfSubSteps, "autocode_wf_sub_step");
                }else {
                    // 已存在子流程，比对并更新子流程环节
                    JSONArray wfSubSteps = wfSubSteps(subFlow, wfSub.getString("id"), busiId);
                    // 查询现有审核节点
                    JSONArray existsSubSteps = dao.queryJSONArray("select * from autocode_wf_sub_step where wf_sub_id=? order by sort_no", wfSub.getString("id"));
                    for (int j = 0; j < wfSubSteps.size(); j++) {
                        JSONObject nss = wfSubSteps.getJSONObject(j);
                        boolean hasExist = false;
                        loopExists:for (int k = 0, size = existsSubSteps.size(); k  < size; k++) {
                            JSONObject ess = existsSubSteps.getJSONObject(k);
                            if(nss.getString("md5").equals(ess.getString("md5"))) {
                                hasExist = true;
                                String deptType1 = nss.getString("deptType") == null ? "" : nss.getString("deptType").trim();
                                String deptType2 = ess.getString("deptType") == null ? "" : ess.getString("deptType").trim();
                                // When position and department type are the same, only the
                                // reference value may have changed, so only that is updated.
                                if(nss.getIntValue("sortNo") == ess.getIntValue("sortNo") && deptType1.equals(deptType2)) {
                                    // 序号一致，部门类型一致
                                    String nrfv= nss.getString("refFieldValue") == null ? "" : nss.getString("refFieldValue");
                                    String erfv= ess.getString("refFieldValue") == null ? "" : ess.getString("refFieldValue");
                                    if(!nrfv.equals(erfv)) {
                                        // 引用值不一致，需要修改
                                        dao.executeUpdate("update autocode_wf_sub_step set ref_field_value=? where id=?", nss.getString("refFieldValue"), ess.getString("id"));
                                    }
                                }else {
                                    // Otherwise the position or the department type moved.
                                    // dept_type is written only when at least one side has one.
                                    if(deptType1.isBlank() && deptType2.isBlank()) {
                                        //并序号不一致，直接修改序号
                                        dao.executeUpdate("update autocode_wf_sub_step set sort_no=?,ref_field_value=? where id=?", nss.getIntValue("sortNo"), nss.getString("refFieldValue"), ess.getString("id"));
                                    }else {
                                        // 序号或部门类型不一致
                                        dao.executeUpdate("update autocode_wf_sub_step set sort_no=?,ref_field_value=?,dept_type=? where id=?", nss.getIntValue("sortNo"), nss.getString("refFieldValue"), nss.getString("deptType"), ess.getString("id"));
                                    }
                                }
                                // 移除已存在的节点
                                existsSubSteps.remove(k);
                                // The matched row is removed from the existing list, so each
                                // existing row matches at most one new sub-step and whatever
                                // remains afterwards has no counterpart.
                                break loopExists;
                            }
                        }
                        if(!hasExist) {
                            // Unmatched new sub-steps are inserted with the ids generated by
                            // wfSubSteps.
                            dao.createJSON(nss, "autocode_wf_sub_step");
                        }
                    }
                    for (int j = 0; j < existsSubSteps.size(); j++) {
                        JSONObject ess = existsSubSteps.getJSONObject(j);
                        String id = ess.getString("id");
                        String wfSubId = ess.getString("wfSubId");
                        String sql2 = "select count(*) from autocode_wf_record_step where wf_sub_id=? and wf_sub_step_id=? and status='Active'";
                        // A leftover sub-step with an active record step on it stops the update
                        // with an exception; other leftovers are deleted.
                        int num = dao.queryValue(sql2, Integer.class, wfSubId, id);
                        if(num > 0) {
                            throw new RuntimeException("该流程正处于相关部门审批过程，不能进行数据修改！");
                        }
                        dao.executeUpdate("delete from autocode_wf_sub_step where id=?", id);
                    }
                }
            }
        }
    }
    /**
     * Builds the sub-step list as every row of the sub-table linked to busiId, times every step of
     * the sub-flow, numbered by one running sortNo. Example: two rows and three steps give six
     * sub-steps numbered 0 to 5, with the first row's steps taking 0 to 2.
     */
    public JSONArray wfSubSteps(JSONObject subFlow, String wfSubId, String busiId) {
        String subTable = subFlow.getString("subTable");
        String refField = subFlow.getString("refField");
        // 查询子表节点列表
        JSONArray subFlowSteps = dao.queryJSONArray("select * from autocode_sub_flow_step where sub_flow_id=? order by sort_no", subFlow.getString("id"));
        // 查询子表主子表数据
        JSONArray subDataArray = dao.queryJSONArray("select * from " + subTable + " where " + refField + "=? order by sort_no", busiId);
        int sortNo = 0;
        JSONArray wfSubSteps = new JSONArray();
        for (int j = 0; j < subDataArray.size(); j++) {
            JSONObject subData = subDataArray.getJSONObject(j);
            // 流程子表数据
            for (int k = 0; k < subFlowSteps.size(); k++) {
                JSONObject subFlowStep = subFlowSteps.getJSONObject(k);
                JSONObject wfSubStep = new JSONObject();
                wfSubStep.put("id", IdWorker.ulid());
                wfSubStep.put("wfSubId", wfSubId);
                wfSubStep.put("deptType", subData.getString("selectDept"));
                wfSubStep.put("stepName", subFlowStep.getString("label"));
                String auditType = subFlowStep.getString("auditType");
                wfSubStep.put("auditType", auditType);
                String subRefField = subFlowStep.getString("refField");
                if(auditType.equals("refField")) {
                    wfSubStep.put("refField", subRefField);
                    // refField steps take the approver's username from the row's column named by
                    // the step.
                    wfSubStep.put("refFieldValue",subData.getString(FieldColumnTools.columnToField(subRefField)));
                }
                wfSubStep.put("busiSubId", subData.getString("id"));
                wfSubStep.put("deptId", subData.getString("deptId"));
                wfSubStep.put("dept", subData.getString("dept"));
                wfSubStep.put("sortNo", sortNo);
                // 子流程环节唯一编码
                String md5Source = wfSubStep.getString("busiSubId")+wfSubStep.getString("deptId")+auditType;
                if(auditType.equals("refField")) {
                    md5Source += subRefField;
                }
                String md5 = DigestUtil.md5Hex(md5Source);
                wfSubStep.put("md5", md5);
                wfSubSteps.add(wfSubStep);
                sortNo+=1;
            }
        }
        return wfSubSteps;
    }

    /**
     * 删除流程公司设置及其所有下级配置
     */
    @Transactional
    public String delWfOrgan(String id) {
        // Deletes one organ version with its configuration in one transaction: the rule details
        // and rules of each action, the actions, the step department, user and notify rows, and
        // the steps, all before the version row itself.
        String sql2 = "select * from autocode_wf_step_actions where wf_organ_id=?";
        JSONArray actions = dao.queryJSONArray(sql2, id);
        for (int i = 0; i < actions.size(); i++) {
            String actionId = actions.getJSONObject(i).getString("id");
            dao.executeUpdate("delete from autocode_wf_rule_detail t1 where exists(select 1 from autocode_wf_step_action_rule t2 where t1.rule_id=t2.id and t2.action_id=?)", actionId);
            dao.executeUpdate("delete from autocode_wf_step_action_rule where action_id=?", actionId);
        }
        dao.executeUpdate("delete from autocode_wf_step_actions where wf_organ_id=?", id);
        dao.executeUpdate("delete from autocode_wf_step_dept t1 where exists(select 1 from autocode_wf_step t2 where t1.wf_step_id=t2.id and t2.wf_organ_id=?)", id);
        dao.executeUpdate("delete from autocode_wf_step_users t1 where exists(select 1 from autocode_wf_step t2 where t1.wf_step_id=t2.id and t2.wf_organ_id=?)", id);
        dao.executeUpdate("delete from autocode_wf_step_notify t1 where exists(select 1 from autocode_wf_step t2 where t1.wf_step_id=t2.id and t2.wf_organ_id=?)", id);
        dao.executeUpdate("delete from autocode_wf_step where wf_organ_id=?", id);

        // The version row is read before it is deleted so that its code and organisation are
        // known. The field settings for that pair are removed only when no version of it remains.
        JSONObject wfJson = dao.queryJSON("select * from autocode_wf_organ where id=?", id);
        dao.executeUpdate("delete from autocode_wf_organ where id=?", id);
        int num = dao.queryValue("select count(*) from autocode_wf_organ where wf_code=? and wf_organ=?", Integer.class, wfJson.getString("wfCode"), wfJson.getString("wfOrgan"));
        if(num == 0) {
            dao.executeUpdate("delete from autocode_wf_field_sub t1 where exists(select 1 from autocode_wf_fields t2 where t1.field_id=t2.id and t2.wf_code=? and t2.wf_organ=?)", wfJson.getString("wfCode"), wfJson.getString("wfOrgan"));
            dao.executeUpdate("delete from autocode_wf_fields where wf_code=? and wf_organ=?", wfJson.getString("wfCode"), wfJson.getString("wfOrgan"));
        }
        return "success";
    }

    @Transactional
    public JSONObject copy(JSONObject param) {
        // Creates a new workflow from an existing one. The new code must be unused, the request
        // itself is stored as the new definition with a fresh id, and the newest default version
        // of the old workflow is copied as version 1 in Draft with all its configuration.
        String oldId = param.getString("id");
        String newId = IdWorker.ulid();
        String newWfCode = param.getString("wfCode");
        int num = dao.queryValue("select count(*) from autocode_wf where wf_code=?", Integer.class, newWfCode);
        if(num > 0) {
            throw new RuntimeException(newWfCode + "已存在！");
        }
        param.put("id", newId);
        dao.createJSON(param, "autocode_wf");

        // The old code is read through the old id, which is still the id of the source definition.
        String oldWfCode = dao.queryValue("select wf_code from autocode_wf where id=?", String.class, oldId);
        JSONArray wfOrganArray = dao.queryJSONArray("select * from autocode_wf_organ where wf_code=? and wf_organ='default' order by version desc", oldWfCode);
        // The source workflow must have a default version.
        JSONObject wfOrgan = wfOrganArray.getJSONObject(0);
        String oldWfOrganId = wfOrgan.getString("id");
        String newWfOrganId = IdWorker.ulid();
        wfOrgan.put("id", newWfOrganId);
        wfOrgan.put("wfCode", newWfCode);
        wfOrgan.put("status", "Draft");
        wfOrgan.put("version", 1);
        // View settings from the request replace the copied ones only when they are present.
        if(param.containsKey("approveView")) {
            wfOrgan.put("approveView", param.getString("approveView"));
        }
        if(param.containsKey("detailView")) {
            wfOrgan.put("detailView", param.getString("detailView"));
        }
        if(param.containsKey("addView")) {
            wfOrgan.put("addView", param.getString("addView"));
        }
        dao.createJSON(wfOrgan, "autocode_wf_organ");
        copyWfOrganChildren(oldWfOrganId, newWfOrganId);
        return param;
    }


    @Transactional
    public JSONObject copyWfOrgan(JSONObject param) {
        // Copies a version into another organisation as its version 1 in Draft; any existing
        // version for that code and organisation blocks the copy. The request is stored as the new
        // version row, and children are copied from the version whose id the request carried.
        String oldId = param.getString("id");
        String orgCode = param.getString("wfOrgan");
        String wfCode = param.getString("wfCode");
        int num = dao.queryValue("select count(*) from autocode_wf_organ where wf_code=? and wf_organ=?", Integer.class, wfCode, orgCode);
        if(num > 0) {
            throw new RuntimeException("该单位流程已存在,如需添加新版本请使用【添加新版本】按钮！");
        }
        String newId = IdWorker.ulid();
        param.put("id", newId);
        param.put("version", 1);
        param.put("status", "Draft");
        dao.createJSON(param, "autocode_wf_organ");
        copyWfOrganChildren(oldId, newId);
        return param;
    }
    /**
     * 添加流程版本，复制最高版本为新的草稿版本，并复制下级记录
     * @param param 前端参数
     * @return 新版本数据
     */
    @Transactional
    public JSONObject addNewVersion(JSONObject param) {
        // The given id only identifies the code and organisation; the newest version of that pair
        // is the one copied. A newest version still in Draft blocks a new one, so at most one
        // Draft sits on top: an Active version 3 yields a Draft version 4.
        String id = param.getString("id");
        JSONObject wfOrganJson = dao.queryJSON("select wf_organ,wf_code from autocode_wf_organ where id=?", id);
        String wfOrgan = wfOrganJson.getString("wfOrgan");
        String wfCode = wfOrganJson.getString("wfCode");
        JSONArray array = dao.queryJSONArray("select * from autocode_wf_organ where wf_code=? and wf_organ=? order by version desc", wfCode, wfOrgan);
        JSONObject maxWfOrgan = array.getJSONObject(0);
        String status = maxWfOrgan.getString("status");
        if(status.equals("Draft")) {
            throw new RuntimeException("最新版本为【草稿】状态，不能添加新的版本！");
        }
        int nextVersion = maxWfOrgan.getIntValue("version")+1;
        String oldId = maxWfOrgan.getString("id");
        String newId = IdWorker.ulid();
        maxWfOrgan.put("id", newId);
        maxWfOrgan.put("version", nextVersion);
        maxWfOrgan.put("status", "Draft");
        dao.createJSON(maxWfOrgan, "autocode_wf_organ");
        copyWfOrganChildren(oldId, newId);
        return maxWfOrgan;
    }
    /**
     * Copies the steps with their department, user and notify rows, then the actions, then the
     * actions' rules and rule details, giving every row a new id. Actions find steps by step_code,
     * not by step id, so only the per-step child rows need the new step id.
     */
    private void copyWfOrganChildren(String oldWfOrganId, String newWfOrganId) {
        // 查询所有环节信息并复制环节
        JSONArray steps = dao.queryJSONArray("select * from autocode_wf_step where wf_organ_id=? order by sort_no", oldWfOrganId);
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String oldStepId = step.getString("id");
            String newStepId = IdWorker.ulid();
            step.put("id", newStepId);
            step.put("wfOrganId", newWfOrganId);
            dao.createJSON(step, "autocode_wf_step");
            // 复制环节的审批部门、审批人员和通知人员
            for (String table : new String[]{"autocode_wf_step_dept", "autocode_wf_step_users", "autocode_wf_step_notify"}) {
                JSONArray rows = dao.queryJSONArray("select * from " + table + " where wf_step_id=?", oldStepId);
                for (int j = 0; j < rows.size(); j++) {
                    JSONObject row = rows.getJSONObject(j);
                    row.put("id", IdWorker.ulid());
                    row.put("wfStepId", newStepId);
                    dao.createJSON(row, table);
                }
            }
        }
        // 查询所有动作信息，并复制动作
        Map<String, String> actionIdMap = new HashMap<>();
        // Old action ids are mapped to new ones so that copied rules can point at the copied
        // actions.
        JSONArray actions = dao.queryJSONArray("select * from autocode_wf_step_actions where wf_organ_id=?", oldWfOrganId);
        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String actionId = action.getString("id");
            String newActionId = IdWorker.ulid();
            actionIdMap.put(actionId, newActionId);
            action.put("id", newActionId);
            action.put("wfOrganId", newWfOrganId);
            dao.createJSON(action, "autocode_wf_step_actions");
        }
        // 查询所有动作下的规则，并复制
        if(!actionIdMap.isEmpty()) {
            Set<String> oldActionIdSet = actionIdMap.keySet();
            // Rules for all old actions are fetched in one query, with the old id set as the
            // in-list parameter. The query is skipped when there are no actions.
            JSONArray actionRules = dao.queryJSONArray("select * from autocode_wf_step_action_rule where action_id in (?)", oldActionIdSet);
            for (int i = 0; i < actionRules.size(); i++) {
                JSONObject actionRule = actionRules.getJSONObject(i);
                String oldRuleId = actionRule.getString("id");
                String newRuleId = IdWorker.ulid();
                String actionId = actionRule.getString("actionId");
                actionRule.put("id", newRuleId);
                actionRule.put("actionId", actionIdMap.get(actionId));
                dao.createJSON(actionRule, "autocode_wf_step_action_rule");

                JSONArray ruleDetails = dao.queryJSONArray("select * from autocode_wf_rule_detail where rule_id=?", oldRuleId);
                for (int j = 0; j < ruleDetails.size(); j++) {
                    JSONObject ruleDetail = ruleDetails.getJSONObject(j);
                    ruleDetail.put("id", IdWorker.ulid());
                    ruleDetail.put("ruleId", newRuleId);
                    dao.createJSON(ruleDetail, "autocode_wf_rule_detail");
                }
            }
        }
    }

    /**
     * 统计最近一次进入草稿环节后，指定审批人审批通过的次数
     * @param wfRecordId 流程id
     * @param auditUserName 审批人用户名
     * @return 审批通过次数，没有草稿环节记录时为0
     */
    public int checkPassNum(String wfRecordId, String auditUserName) {
        // Counts pass results by one user since the record last entered Draft. The latest Draft
        // step's from_time marks that entry, and with no Draft step the count is 0.
        LocalDateTime lastTime = dao.queryValue("select max(from_time) from autocode_wf_record_step where step_code='Draft' and wf_record_id=?", LocalDateTime.class, wfRecordId);
        if(lastTime == null) {
            return 0;
        }
        // Two seconds are taken off so that a step started just before the recorded Draft time
        // still counts: a Draft entry at 10:00:05 counts steps from 10:00:03 on.
        lastTime = lastTime.minusSeconds(2);
        // Countersign votes are stored as closed steps with audit_result pass, so each vote counts
        // along with ordinary passes.
        String sql = "select count(*) from autocode_wf_record_step where wf_record_id=? and audit_username=? and audit_result='pass' and from_time>=?";
        return dao.queryValue(sql, Integer.class, wfRecordId, auditUserName, lastTime);
    }
    /**
     * 导出流程机构流程设置
     * @param param 导出参数，wfCode-流程编码，wfOrgan-流程机构
     * @return 导出数据
     */
    public JSONObject exportOrgan(JSONObject param) {
        // Exports the newest version for the code and organisation, whatever its status, with its
        // steps and actions. Each action carries its rules under actionRules, and each rule
        // carries its details under ruleDetails. The pair must have at least one version.
        String wfOrgan = param.getString("wfOrgan");
        String wfCode = param.getString("wfCode");
        JSONArray array = dao.queryJSONArray("select * from autocode_wf_organ where wf_code=? and wf_organ=? order by version desc", wfCode, wfOrgan);
        JSONObject wfOrganJson = array.getJSONObject(0);
        String wfOrganId = wfOrganJson.getString("id");
        JSONArray steps = dao.queryJSONArray("select * from autocode_wf_step where wf_organ_id=? order by sort_no", wfOrganId);
        wfOrganJson.put("steps", steps);

        JSONArray actions = dao.queryJSONArray("select * from autocode_wf_step_actions where wf_organ_id=?", wfOrganId);
        wfOrganJson.put("actions", actions);

        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String actionId = action.getString("id");
            JSONArray actionRules = dao.queryJSONArray("select * from autocode_wf_step_action_rule where action_id = ?", actionId);
            for (int j = 0; j < actionRules.size(); j++) {
                JSONObject actionRule = actionRules.getJSONObject(j);
                String ruleId = actionRule.getString("id");
                JSONArray ruleDetails = dao.queryJSONArray("select * from autocode_wf_rule_detail where rule_id=?", ruleId);
                actionRule.put("ruleDetails", ruleDetails);
            }
            action.put("actionRules", actionRules);
        }
        return wfOrganJson;
    }
    /**
     * 导入流程机构流程设置
     * @param wfOrganJson 导入数据
     * @return 导入流程
     */
    public JSONObject importOrgan(JSONObject wfOrganJson) {
        // Imports an exported version into the newest version of the same code and organisation,
        // or creates a version row from the payload when none exists. The target's existing steps,
        // actions, rules and per-step rows are deleted, and the payload's steps, actions and rules
        // are inserted with new ids.
        String wfCode = wfOrganJson.getString("wfCode");
        int num = dao.queryValue("select count(*) from autocode_wf where wf_code=?", Integer.class, wfCode);
        if(num == 0) {
            throw new RuntimeException(wfCode+"不存在，不能导入！");
        }
        String wfOrgan = wfOrganJson.getString("wfOrgan");
        JSONArray array = dao.queryJSONArray("select * from autocode_wf_organ where wf_code=? and wf_organ=? order by version desc", wfCode, wfOrgan);
        if(array.isEmpty()) {
            wfOrganJson.put("id", IdWorker.ulid());
            dao.createJSON(wfOrganJson, "autocode_wf_organ");
        }else {
            wfOrganJson.put("id", array.getJSONObject(0).getString("id"));
        }

        String id = wfOrganJson.getString("id");
        String sql2 = "select * from autocode_wf_step_actions where wf_organ_id=?";
        JSONArray actions = dao.queryJSONArray(sql2, id);
        for (int i = 0; i < actions.size(); i++) {
            String actionId = actions.getJSONObject(i).getString("id");
            dao.executeUpdate("delete from autocode_wf_rule_detail t1 where exists(select 1 from autocode_wf_step_action_rule t2 where t1.rule_id=t2.id and t2.action_id=?)", actionId);
            dao.executeUpdate("delete from autocode_wf_step_action_rule where action_id=?", actionId);
        }
        dao.executeUpdate("delete from autocode_wf_step_actions where wf_organ_id=?", id);
        dao.executeUpdate("delete from autocode_wf_step_dept t1 where exists(select 1 from autocode_wf_step t2 where t1.wf_step_id=t2.id and t2.wf_organ_id=?)", id);
        dao.executeUpdate("delete from autocode_wf_step_users t1 where exists(select 1 from autocode_wf_step t2 where t1.wf_step_id=t2.id and t2.wf_organ_id=?)", id);
        dao.executeUpdate("delete from autocode_wf_step_notify t1 where exists(select 1 from autocode_wf_step t2 where t1.wf_step_id=t2.id and t2.wf_organ_id=?)", id);
        dao.executeUpdate("delete from autocode_wf_step where wf_organ_id=?", id);

        JSONArray steps = wfOrganJson.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String newStepId = IdWorker.ulid();
            step.put("id", newStepId);
            step.put("wfOrganId", id);
            dao.createJSON(step, "autocode_wf_step");
        }
        // Rules can come as a top-level actionRules array as well as under each action, where
        // exportOrgan writes them; both lists are merged before insertion.
        JSONArray actionRules = wfOrganJson.getJSONArray("actionRules");
        if(actionRules == null) {
            actionRules = new JSONArray();
        }
        Map<String, String> actionIdMap = new HashMap<>();
        actions = wfOrganJson.getJSONArray("actions");
        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String oldActionId = action.getString("id");
            String newActionId = IdWorker.ulid();
            action.put("id", newActionId);
            action.put("wfOrganId", id);
            actionIdMap.put(oldActionId, newActionId);
            //exportOrgan 将路由规则写在各动作的 actionRules 中
            if(action.getJSONArray("actionRules") != null) {
                actionRules.addAll(action.getJSONArray("actionRules"));
            }
            dao.createJSON(action, "autocode_wf_step_actions");
        }
        for (int i = 0; i < actionRules.size(); i++) {
            JSONObject actionRule = actionRules.getJSONObject(i);
            String actionId = actionRule.getString("actionId");
            actionRule.put("id", IdWorker.ulid());
            // Each rule's old actionId is mapped to the id of the newly inserted action.
            actionRule.put("actionId", actionIdMap.get(actionId));
            dao.createJSON(actionRule, "autocode_wf_step_action_rule");
            JSONArray ruleDetails = actionRule.getJSONArray("ruleDetails");
            for (int j = 0; j < ruleDetails.size(); j++) {
                JSONObject ruleDetail = ruleDetails.getJSONObject(j);
                ruleDetail.put("id", IdWorker.ulid());
                // Details point at their rule's new id, and every rule must carry a ruleDetails
                // array.
                ruleDetail.put("ruleId", actionRule.getString("id"));
                dao.createJSON(ruleDetail, "autocode_wf_rule_detail");
            }
        }
        return wfOrganJson;
    }
}
