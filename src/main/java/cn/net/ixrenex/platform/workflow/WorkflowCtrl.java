/*
 * Spring REST controller under /platform/workflow that serves both running workflow instances and
 * maintaining their definitions. The runtime endpoints (stepInfo, wfRecord, submit, recall,
 * cancel) read step and record tables or delegate to WorkflowFactory and WorkflowServ. The
 * configuration endpoints maintain workflows (autocode_wf), per-organisation versioned
 * configurations (autocode_wf_organ), steps, step actions, step approvers, notify users,
 * permission users and form fields, mostly through direct SQL on the injected Dao. Configurations
 * follow a status cycle: new rows are Draft, releaseVersion makes one Active and retires the
 * previous Active, and retireVersion moves an Active row to Retire. Almost every endpoint takes a
 * JSON body and wraps its result or error message in ResultT; only exportOrgan returns raw bytes.
 */
package cn.net.ixrenex.platform.workflow;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;
import cn.net.ixrenex.files.FileTools;
import cn.net.ixrenex.platform.workflow.service.WorkflowServ;
import cn.net.ixrenex.platform.workflow.vo.Workflow;
import cn.net.ixrenex.platform.workflow.vo.WorkflowParam;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController("platformWorkflowCtrl")
@RequestMapping("/platform/workflow")
public class WorkflowCtrl {

    /**
     * Main data access object, used by every endpoint for workflow, organisation, user and
     * configuration tables, except the column metadata reads in fieldSync and subFieldSync.
     */
    private final Dao dao;
    /**
     * Dao bean selected by the "dictDao" qualifier. It is only read in fieldSync and subFieldSync,
     * where it supplies column definitions from ac_table and ac_table_fields.
     */
    private final Dao dictDao;

    /**
     * Service that cancel, copy, delWf, delWfOrgan, copyWfOrgan, addNewVersion, exportOrgan and
     * importOrgan delegate to.
     */
    private final WorkflowServ workflowServ;

    /**
     * Both Dao parameters share a type, so the qualifier on the second is what separates dictDao
     * from the default Dao bean.
     */
    public WorkflowCtrl(Dao dao, @Qualifier("dictDao") Dao dictDao,WorkflowServ workflowServ) {
        this.dao = dao;
        this.dictDao = dictDao;
        this.workflowServ = workflowServ;
    }

    /**
     * 获取当前节点的信息
     * @param param
     * @return
     */
    @RequestMapping("stepInfo")
    public ResultT stepInfo(@RequestBody JSONObject param){
        // wfCode and stepCode are required. wfOrganId is optional and is resolved below when
        // absent.
        String wfCode = param.getString("wfCode");
        String stepCode = param.getString("stepCode");
        String wfOrganId = param.getString("wfOrganId");
        if (StrUtil.isBlank(wfCode) || StrUtil.isBlank(stepCode)){
            return ResultT.fail("传递参数wfCode、stepCode不能为空");
        }
        //默认流程
        if (wfOrganId == null || wfOrganId.isEmpty()){
            // Without an explicit configuration id, the default organisation's configuration is
            // chosen. Only Active or Draft rows qualify, and the highest version wins. Example: v1
            // Retire, v2 Active, v3 Draft gives v3, so a newer Draft is preferred over the
            // released Active.
            String sql = "select * from autocode_wf_organ where wf_code=? and wf_organ=? and status in ('Active','Draft') order by version desc";
            JSONArray array = dao.queryJSONArray(sql, wfCode, "default");
            if (array.isEmpty()) {
                return ResultT.fail("【"+wfCode+"】流程配置异常！");
            }
            //取version最大的流程配置信息
            wfOrganId = array.getJSONObject(0).getString("id");
        }

        // The response carries the caller's username from the thread-local user context, an
        // esigPassword flag, and optionally a default actionCode.
        JSONObject json = new JSONObject();
        json.put("username", UserThreadLocalUtils.getUserName());

        // The step row is matched by configuration id and step code, so the same step code can
        // exist in several configurations and versions.
        JSONObject step = dao.queryJSON("select * from autocode_wf_step where wf_organ_id=? and step_code=?",wfOrganId,stepCode);
        //由步骤控制是否需要输入密码
        if("Y".equals(step.getString("esigPassword"))){
            json.put("esigPassword", "Y");
        }else {
            json.put("esigPassword", "N");
        }

        // Actions are ordered by sort_no, and only the first one's code is returned as the
        // preselected action. When the step has no actions, actionCode is left out of the response
        // entirely.
        JSONArray array = dao.queryJSONArray("select action_code value,action_name label,require_comment from autocode_wf_step_actions where wf_organ_id=? and step_code=? order by sort_no",wfOrganId,stepCode);
        if (!array.isEmpty()){
            json.put("actionCode",array.getJSONObject(0).getString("value"));
        }

        return ResultT.success(json);
    }

    /**
     * 查询流程记录
     * @param param
     * @return
     */
    @RequestMapping("wfRecord")
    public ResultT wfRecord(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");
        String busiId = param.getString("busiId");

        // Joins each record header to its step rows and returns only the step rows. They are
        // ordered by from_time across every record of this workflow and business id, so repeated
        // runs for the same item come back as one time-ordered list.
        String sql = "select t2.* from autocode_wf_record t1,autocode_wf_record_step t2 where t1.id=t2.wf_record_id and t1.wf_code=? and busi_id=? order by from_time";
        JSONArray array = dao.queryJSONArray(sql, wfCode, busiId);

        return ResultT.success(array);
    }

    /**
     * 提交
     * @param param
     * @return
     */
    @RequestMapping("submit")
    @Transactional
    public ResultT submit(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");
        String stepCode = param.getString("stepCode");
        String actionCode = param.getString("actionCode");
        String busiId = param.getString("busiId");

        // All routing is done by WorkflowFactory.submit, and its returned next-step object is
        // passed straight to the client. Because the method is @Transactional, a runtime exception
        // thrown inside submit rolls back every write it made.
        WorkflowParam workflowParam = new WorkflowParam(wfCode,stepCode,actionCode,busiId);
        workflowParam.setComment(param.getString("comment"));
        workflowParam.setPassword(param.getString("password"));

        //人员按分支选择审批人员
        workflowParam.setAuditUsers(param.getJSONArray("auditUsers"));
        JSONObject nextStep = WorkflowFactory.submit(workflowParam);

        return ResultT.success(nextStep);
    }

    /**
     * 撤回
     * @param param
     * @return
     */
    @RequestMapping("recall")
    @Transactional
    public ResultT recall(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");
        String busiId = param.getString("busiId");
        String comment = param.getString("comment");

        // Recall is delegated entirely; this endpoint returns success only when the call does not
        // throw.
        WorkflowFactory.recall(wfCode,busiId,comment);

        return ResultT.success();
    }

    /**
     * 作废
     * @param param
     * @return
     */
    @RequestMapping("cancel")
    @Transactional
    public ResultT cancel(@RequestBody JSONObject param){
        // One Workflow instance is handed to cancelValidate and then to the three calls below, so
        // the cancel steps work on whatever state it holds after validation.
        Workflow workflow = new Workflow();
        String validateMsg = workflowServ.cancelValidate(param,workflow);
        // Validation signals success only with the literal string "success"; any other return
        // value is sent back as the failure message.
        if (!"success".equals(validateMsg)){
            return ResultT.fail(validateMsg);
        }

        // The before hook, the cancel itself and the after hook run in this order inside one
        // transaction, so a failure in the after hook also undoes the cancel.
        workflowServ.cancelDeal(workflow,"before");
        workflowServ.cancel(workflow);
        workflowServ.cancelDeal(workflow,"after");

        return ResultT.success();
    }

    /**
     * 流程步骤保存
     * @param param
     * @return
     */
    @RequestMapping("saveWfStep")
    public ResultT saveWfStep(@RequestBody JSONObject param){
        String id = param.getString("id");
        String auditOrgan = param.getString("auditOrgan");
        // A blank audit organisation becomes "default". It is written back into param so that the
        // stored row and the returned object both carry it.
        if (auditOrgan==null || auditOrgan.isBlank()){
            auditOrgan ="default";
            param.put("auditOrgan",auditOrgan);
        }

        // A blank id means insert. The step gets a fresh ULID, allowSkip is forced to "N", and
        // sortNo comes from maxSort over the steps of the same configuration.
        if (StrUtil.isBlank(id)){
            id = IdWorker.ulid();
            param.put("id",id);
            param.put("allowSkip","N");

            String wfOrganId = param.getString("wfOrganId");
            int sortNo = dao.maxSort("select max(sort_no) from autocode_wf_step where wf_organ_id=?", wfOrganId);
            param.put("sortNo",sortNo);
            dao.createJSON(param,"autocode_wf_step");
        }
        else {
            // On update, the stored audit_organ is compared with the incoming one before the row
            // is overwritten. When it changes (for example default to X), every approver row of
            // this step in autocode_wf_step_users is deleted. A null stored value also counts as a
            // change.
            String organ = dao.queryValue("select audit_organ from autocode_wf_step where id=?", String.class, id);

            if (!auditOrgan.equals(organ)){
                dao.executeUpdate("delete from autocode_wf_step_users where wf_step_id=?",id);
            }
            dao.updateJSON(param,"autocode_wf_step");
        }

        return ResultT.success(param);
    }

    /**
     * 查询节点用户
     * @param param
     * @return
     */
    @RequestMapping("wfStepUser")
    @Transactional
    public ResultT wfStepUser(@RequestBody JSONObject param){
        String wfStepId = param.getString("wfStepId");
        // A blank step id is replaced with "-1", so the eq filter always gets a concrete value and
        // the query is never run unfiltered.
        if (wfStepId == null || wfStepId.isBlank()) wfStepId="-1";

        SqlWrapperBuilder swb = new SqlWrapperBuilder("autocode_wf_step_users");
        swb.eq("wf_step_id",wfStepId);
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        // The builder produces SQL with placeholders and a parameter list, which are passed to the
        // Dao as a varargs array.
        JSONArray array = dao.queryJSONArray(sqlWrapper.getSql(),sqlWrapper.getParams().toArray());

        return ResultT.success(array);
    }

    /**
     * 获取单位用户信息
     * @param param
     * @return
     */
    @RequestMapping("organUser")
    public ResultT orgUser(@RequestBody JSONObject param){
        String companyCode = param.getString("companyCode");
        // A blank company code becomes "-1", so the organisation filter still applies.
        if (companyCode==null||companyCode.isBlank()) companyCode="-1";

        // Users are linked to an organisation through sys_organ_users membership, not through
        // departments.
        String sql = "select t1.*,t2.org_code from sys_users t1,sys_organ_users t2 where t1.username=t2.username and t2.org_code=?";
        JSONArray users = dao.queryJSONArray(sql, companyCode);
        return ResultT.success(users);
    }

    /**
     * 流程用户配置，获取数据(部门 + 用户)
     * @return
     */
    @RequestMapping("wfStepUserSelect")
    public ResultT wfStepUserSelect(){
        // Departments of every organisation except "default" are fetched with type "dept" and
        // disabled=true. Department users are fetched with parent_id set to their dept_id, type
        // "user" and disabled=false. The two lists are merged into one flat array so commonTree
        // can hang each user under its department.
        JSONArray deptArray = dao.queryJSONArray("select t.*,t.dept label,'dept' type,true disabled from sys_departments t where org_code<>? order by sort_no", "default");
        String sql = "select t1.org_code,t2.dept_id parent_id,t2.dept_id,t3.fullname label,t3.fullname,t3.username,t3.phone,t3.email,t3.id,'user' type,false disabled from sys_departments t1,sys_department_user t2,sys_users t3 where t1.id=t2.dept_id and t2.username=t3.username order by t2.dept_id,t3.username";
        JSONArray userArray = dao.queryJSONArray(sql);
        deptArray.addAll(userArray);
        //递归拼装成树形结构
        JSONArray treeArray = TreeUtils.commonTree(deptArray);

        // Organisations other than "default", ordered by org_level and sort_no, become the roots
        // of the returned tree.
        JSONArray organArray = dao.queryJSONArray("select t.*,'organ' type,true disabled from sys_organ t where code<>? order by org_level,sort_no","default");
        // Each root of the department tree is attached to the organisation whose code equals its
        // orgCode. Example: roots D1 (orgCode A) and D2 (orgCode B) give organisation A the child
        // D1 and B the child D2. Organisations without a matching department get no children key.
        for (int i = 0; i < organArray.size(); i++) {
            JSONObject organ = organArray.getJSONObject(i);
            String code = organ.getString("code");
            for (int j = 0; j < treeArray.size(); j++) {
                JSONObject dept = treeArray.getJSONObject(j);
                String orgCode = treeArray.getJSONObject(j).getString("orgCode");
                if (code.equals(orgCode)){
                    JSONArray children = organ.getJSONArray("children");
                    // The first match creates the children array and later matches append to it.
                    if (children==null || children.isEmpty()) {
                        children = new JSONArray();
                        children.add(dept);
                        organ.put("children",children);
                    }else children.add(dept);
                }
            }
        }

        return ResultT.success(organArray);
    }

    /**
     * 流程节点保存节点用户
     * @param param
     * @return
     */
    @RequestMapping("saveWfStepUser")
    @Transactional
    public ResultT saveWfStepUser(@RequestBody JSONObject param){
        String wfStepId = param.getString("wfStepId");
        // Additive only: each submitted user is inserted as a 'user' approver unless an identical
        // (step, company, username) row already exists. Users missing from the list are not
        // removed here.
        JSONArray users = param.getJSONArray("users");
        for (int i = 0; i < users.size(); i++) {
            JSONObject user = users.getJSONObject(i);
            String username = user.getString("username");
            String orgCode = user.getString("orgCode");
            String fullname = user.getString("fullname");

            int num = dao.queryValue("select count(*) from autocode_wf_step_users where wf_step_id=? and company_code=? and username=? and audit_type='user'", Integer.class,
                    wfStepId, orgCode, username);
            // Skipping existing rows lets the client resubmit a whole selection without creating
            // duplicates.
            if (num==0){
                dao.executeUpdate("insert into autocode_wf_step_users(id,wf_step_id,company_code,audit_type,username,fullname) values(?,?,?,?,?,?)",
                        IdWorker.ulid(), wfStepId, orgCode, "user", username,fullname);
            }
        }

        return ResultT.success();
    }

    /**
     * 查询单位角色
     * @param param
     * @return
     */
    @RequestMapping("organRole")
    public ResultT organRole(@RequestBody JSONObject param){
        String companyCode = param.getString("companyCode");
        // Null, blank and the literal "default" all fall back to the caller's organisation code
        // from the thread-local context. The equals call is written on the literal, so a null
        // companyCode is safe there.
        if ("default".equals(companyCode) || companyCode==null || companyCode.isBlank()) companyCode = UserThreadLocalUtils.getOrgCode();
        String sql = "select * from sys_roles where org_code=?";
        JSONArray users = dao.queryJSONArray(sql, companyCode);
        return ResultT.success(users);
    }

    @RequestMapping("saveWfStepRole")
    @Transactional
    public ResultT saveWfStepRole(@RequestBody JSONObject param){
        // Synchronises the role approvers of one step and company to exactly the submitted list.
        // An empty list deletes every role row. Otherwise rows for unlisted roles are deleted and
        // missing ones inserted. Example: stored {r1,r2}, submitted {r2,r3}: r1 is deleted and r3
        // inserted.
        String wfStepId = param.getString("wfStepId");
        String companyCode = param.getString("companyCode");
        JSONArray roles = param.getJSONArray("roles");
        List<String> roleIds = new ArrayList<>();
        for (int i = 0; i < roles.size(); i++) {
            roleIds.add(roles.getJSONObject(i).getString("id"));
        }

        if (roleIds.isEmpty()){
            dao.executeUpdate("delete from autocode_wf_step_users where wf_step_id=? and company_code=? and audit_type='role'", wfStepId,companyCode);
        }
        else {
            dao.executeUpdate("delete from autocode_wf_step_users where wf_step_id=? and company_code=? and audit_type='role' and role_id not in (?)", wfStepId,companyCode, roleIds);
            // Existing role ids are read after the delete, so the contains check only sees rows
            // that survived the sync.
            List<String> existRoles = dao.queryListValue("select role_id from autocode_wf_step_users where wf_step_id=? and company_code=? and audit_type='role'", String.class, wfStepId, companyCode);
            for (int i = 0; i < roles.size(); i++) {
                String roleId = roles.getJSONObject(i).getString("id");
                // The role's "label" from the request is stored as the row's fullname for display.
                String fullname = roles.getJSONObject(i).getString("label");
                if (!existRoles.contains(roleId)){
                    dao.executeUpdate("insert into autocode_wf_step_users(id,wf_step_id,company_code,audit_type,role_id,fullname) values(?,?,?,?,?,?)",
                            IdWorker.ulid(), wfStepId, companyCode, "role", roleId, fullname);
                }
            }
        }

        return ResultT.success();
    }

    /**
     * 查询单位用户组
     * @param param
     * @return
     */
    @RequestMapping("organUgroup")
    public ResultT organUgroup(@RequestBody JSONObject param){
        String companyCode = param.getString("companyCode");
        if ("default".equals(companyCode) || companyCode==null || companyCode.isBlank()) companyCode = UserThreadLocalUtils.getOrgCode();
        String sql = "select * from sys_ugroup where org_code=?";
        JSONArray ugroups = dao.queryJSONArray(sql, companyCode);
        return ResultT.success(ugroups);
    }

    @RequestMapping("saveWfStepUgroup")
    @Transactional
    public ResultT saveWfStepUgroup(@RequestBody JSONObject param){
        // Same synchronisation as saveWfStepRole, but for audit_type 'ugroup'. The group id is
        // stored in the role_id column, and the group's "name" becomes fullname. Example: stored
        // {g1}, submitted {g2}: g1 is deleted and g2 inserted.
        String wfStepId = param.getString("wfStepId");
        String companyCode = param.getString("companyCode");
        JSONArray groups = param.getJSONArray("groups");
        List<String> groupIds = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            groupIds.add(groups.getJSONObject(i).getString("id"));
        }

        if (groupIds.isEmpty()){
            dao.executeUpdate("delete from autocode_wf_step_users where wf_step_id=? and company_code=? and audit_type='ugroup'", wfStepId,companyCode);
        }
        else {
            dao.executeUpdate("delete from autocode_wf_step_users where wf_step_id=? and company_code=? and audit_type='ugroup' and role_id not in (?)", wfStepId,companyCode, groupIds);
            List<String> existGroups = dao.queryListValue("select role_id from autocode_wf_step_users where wf_step_id=? and company_code=? and audit_type='ugroup'", String.class, wfStepId, companyCode);
            for (int i = 0; i < groups.size(); i++) {
                String groupId = groups.getJSONObject(i).getString("id");
                String fullname = groups.getJSONObject(i).getString("name");
                if (!existGroups.contains(groupId)){
                    dao.executeUpdate("insert into autocode_wf_step_users(id,wf_step_id,company_code,audit_type,role_id,fullname) values(?,?,?,?,?,?)",
                            IdWorker.ulid(), wfStepId, companyCode, "ugroup", groupId, fullname);
                }
            }
        }
        return ResultT.success();
    }

    /**
     * 添加默认动作
     * @param param
     * @return
     */
    @RequestMapping("defaultAction")
    @Transactional
    public ResultT defaultAction(@RequestBody JSONObject param){
        // Ensures the step has a default "submit" action and a default "reject" action. Each is
        // created only when no action with that code exists for the configuration and step, so
        // repeated calls add nothing for actions already present.
        String wfOrganId = param.getString("wfOrganId");
        String stepCode = param.getString("stepCode");

        // Steps ordered by sort_no are used to find both the step after the current one and the
        // first step.
        JSONArray steps = dao.queryJSONArray("select * from autocode_wf_step where wf_organ_id=? order by sort_no",wfOrganId);

        String sql = "select * from autocode_wf_step_actions where wf_organ_id=? and step_code=? and action_code=?";
        JSONObject submitAction = dao.queryJSON(sql,wfOrganId,stepCode,"submit");
        // The submit action targets the step that follows the current one in sort order. Example:
        // steps A, B, C with stepCode B gives toStepcode C. For the last step C, or a step code
        // not found, it points back to the step itself.
        if (submitAction==null || submitAction.isEmpty()){
            submitAction = new JSONObject();

            submitAction.put("id",IdWorker.ulid());
            submitAction.put("wfOrganId",wfOrganId);
            submitAction.put("stepCode",stepCode);
            submitAction.put("actionCode","submit");
            submitAction.put("actionName","提交");
            submitAction.put("requireComment","N");
            submitAction.put("isreject","N");
            submitAction.put("sortNo",1);

            boolean current = false;
            String nextStep = null;
            for (int i = 0; i < steps.size(); i++) {
                JSONObject step = steps.getJSONObject(i);
                // The loop breaks on the iteration after the current step is found, so nextStep is
                // exactly the next entry. wfStepId is only set when the current step exists.
                if (current){
                    nextStep = step.getString("stepCode");
                    break;
                }
                String stepCode1 = step.getString("stepCode");
                if (stepCode1.equals(stepCode)) {
                    current = true;
                    submitAction.put("wfStepId" ,step.getString("id"));
                }
            }
            if (nextStep == null) nextStep = stepCode;
            submitAction.put("toStepcode",nextStep);
            dao.createJSON(submitAction,"autocode_wf_step_actions");
        }

        sql = "select * from autocode_wf_step_actions where wf_organ_id=? and step_code=? and action_code=?";
        JSONObject rejectAction = dao.queryJSON(sql,wfOrganId,stepCode,"reject");
        // The reject action targets the first step by sort_no and requires a comment. Example:
        // steps A, B, C with stepCode C rejects to A. When the current step is the first one, or
        // there are no steps, no reject action is created.
        if (rejectAction==null || rejectAction.isEmpty()){
            rejectAction = new JSONObject();

            rejectAction.put("id",IdWorker.ulid());
            rejectAction.put("wfOrganId",wfOrganId);
            rejectAction.put("stepCode",stepCode);
            rejectAction.put("actionCode","reject");
            rejectAction.put("actionName","退回");
            rejectAction.put("requireComment","Y");
            rejectAction.put("isreject","Y");
            rejectAction.put("sortNo",2);

            if (!steps.isEmpty()){
                JSONObject step = steps.getJSONObject(0);
                String nextStep = step.getString("stepCode");
                if (!nextStep.equals(stepCode)){
                    rejectAction.put("toStepcode",nextStep);
                    dao.createJSON(rejectAction,"autocode_wf_step_actions");
                }
            }
        }

        return ResultT.success();
    }

    /**
     * 查询流程
     * @param param
     * @return
     */
    @RequestMapping("queryWf")
    @Transactional
    public ResultT queryWf(@RequestBody JSONObject param){
        // A left join keeps workflows that have no default configuration, with null view columns.
        // Each default configuration row of a workflow produces its own result row, and
        // wf_organ_id is that row's id.
        SqlWrapperBuilder swb = new SqlWrapperBuilder("autocode_wf t1 left join autocode_wf_organ t2 on t1.wf_code=t2.wf_code and t2.wf_organ='default'");
        swb.selectColumn("t1.*,t2.approve_view,t2.detail_view,t2.add_view,t2.id wf_organ_id");

        String keyWord = param.getString("keyWord");
        if (keyWord != null && !keyWord.isBlank()){
            // The keyword is wrapped in % for a contains match on either the workflow code or its
            // label.
            keyWord = "%"+keyWord+"%";
            swb.where("t1.wf_code like ? or t1.label like ?", keyWord,keyWord);
        }

        SqlWrapper sqlWrapper = swb.sqlWrapper();
        JSONArray array = dao.queryJSONArray(sqlWrapper.getSql(), sqlWrapper.getParams().toArray());

        return ResultT.success(array);
    }

    /**
     * 流程新增
     * @param param
     * @return
     */
    @RequestMapping("addWf")
    @Transactional
    public ResultT addWf(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");
        // Workflow codes must be unique; any existing row with the same wf_code rejects the
        // request.
        int num = dao.queryValue("select count(*) from autocode_wf where wf_code=?", Integer.class, wfCode);
        if (num>0) return ResultT.fail(wfCode+"已存在！");

        param.put("id", IdWorker.ulid());
        dao.createJSON(param,"autocode_wf");

        // Each new workflow immediately gets a default-organisation configuration at version 1 in
        // Draft status, copying the three view settings from the request. Its id is returned to
        // the client as wfOrganId.
        JSONObject wfOrgan = new JSONObject();
        wfOrgan.put("id",IdWorker.ulid());
        wfOrgan.put("wfCode",wfCode);
        wfOrgan.put("wfOrgan","default");
        wfOrgan.put("version",1);
        wfOrgan.put("status","Draft");
        wfOrgan.put("approveView",param.getString("approveView"));
        wfOrgan.put("detailView",param.getString("detailView"));
        wfOrgan.put("addView",param.getString("addView"));
        dao.createJSON(wfOrgan,"autocode_wf_organ");

        param.put("wfOrganId",wfOrgan.get("id"));

        return ResultT.success(param);
    }

    /**
     * 流程修改
     * @param param
     * @return
     */
    @RequestMapping("updateWf")
    @Transactional
    public ResultT updateWf(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");
        // The uniqueness check excludes the row's own id, so saving a workflow without changing
        // its code passes.
        int num = dao.queryValue("select count(*) from autocode_wf where wf_code=? and id<>?", Integer.class, wfCode, param.getString("id"));
        if (num>0) return ResultT.fail(wfCode+"已存在！");

        dao.updateJSON(param,"autocode_wf");

        // The view settings edited on the workflow are copied onto its default-organisation
        // configuration row as well.
        JSONObject wfOrgan = dao.queryJSON("select * from autocode_wf_organ where wf_code=? and wf_organ='default'", wfCode);
        wfOrgan.put("approveView",param.getString("approveView"));
        wfOrgan.put("detailView",param.getString("detailView"));
        wfOrgan.put("addView",param.getString("addView"));
        dao.updateJSON(wfOrgan,"autocode_wf_organ");

        return ResultT.success(param);
    }

    /**
     * 复制流程
     * @param param
     * @return
     */
    @RequestMapping("copy")
    @Transactional
    public ResultT copy(@RequestBody JSONObject param){

        workflowServ.copy(param);

        // The request object itself is returned after the service call.
        return ResultT.success(param);
    }

    /**
     * 删除流程-通过wfCode删除属于此code下的所有流程
     * @param param
     * @return
     */
    @RequestMapping("delWf")
    @Transactional
    public ResultT delWf(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");

        String sql = "select * from autocode_wf_organ where wf_code =?";
        // Every configuration of the code is removed through delWfOrgan, whatever its status. The
        // delWfOrgan endpoint applies a Draft-only rule, but this path does not.
        JSONArray wfOrgans = dao.queryJSONArray(sql, wfCode);
        for (int i = 0; i < wfOrgans.size(); i++) {
            JSONObject wfOrgan = wfOrgans.getJSONObject(i);
            String id = wfOrgan.getString("id");
            workflowServ.delWfOrgan(id);
        }

        // Permissions are deleted before the workflow row because the exists subquery finds their
        // wf_id through autocode_wf by wf_code.
        dao.executeUpdate("delete from autocode_wf_permission t1 where exists(select 1 from autocode_wf t2 where t1.wf_id=t2.id and t2.wf_code=?)", wfCode);
        dao.executeUpdate("delete from autocode_wf where wf_code=?", wfCode);

        return ResultT.success();
    }

    /**
     * 单据流程配置信息查询
     *
     * @param param
     * @return
     */
    @RequestMapping("queryWfOrgan")
    public ResultT queryWfOrgan(@RequestBody JSONObject param) {
        String wfCode = param.getString("wfCode");
        if (wfCode==null || wfCode.isBlank()){
            // A blank workflow code yields an empty list instead of an error.
            return ResultT.success(new JSONArray());
        }

        String version = param.getString("version");
        String status = param.getString("status");
        // A missing, blank or non-numeric version becomes 0, which selects the latest version per
        // organisation. Example: "abc" or "" gives 0, while "2" selects exactly version 2.
        if (version==null || version.isBlank()) version="0";
        int versionInt = 0;
        try {
            versionInt = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            //非数字版本号按0处理
        }

        JSONArray wfOrgans;

        if (versionInt == 0){

            if (status==null || status.isBlank()){
                // For every organisation of the workflow, returns the row at that organisation's
                // highest version. Example: org X has v1 Active and v2 Draft, so X yields v2.
                String sql = "select t1.* from autocode_wf_organ t1,(select wf_organ,max(version) max_version from autocode_wf_organ  where wf_code=? group by wf_organ) t2 where t1.wf_code=? and t1.wf_organ=t2.wf_organ and t1.version=t2.max_version ";
                wfOrgans = dao.queryJSONArray(sql,wfCode,wfCode);
            }
            else {
                // With a status, the highest version is taken only among rows of that status.
                // Example: org X with v1 Active and v2 Draft and status Active yields v1; an
                // organisation with no row of that status is left out.
                String sql = "select t1.* from autocode_wf_organ t1,(select wf_organ,max(version) max_version from autocode_wf_organ  where wf_code=? and status=? group by wf_organ) t2 where t1.wf_code=? and t1.wf_organ=t2.wf_organ and t1.version=t2.max_version ";
                wfOrgans = dao.queryJSONArray(sql,wfCode,status,wfCode);
            }

            return ResultT.success(wfOrgans);
        }
        else {
            // A concrete version is matched together with the status and workflow code filters.
            SqlWrapperBuilder swb = new SqlWrapperBuilder("autocode_wf_organ");
            swb.eq("version",versionInt);
            swb.eq("status",status);
            swb.eq("wf_code",wfCode);
            SqlWrapper sqlWrapper = swb.sqlWrapper();

            wfOrgans = dao.queryJSONArray(sqlWrapper.getSql(),sqlWrapper.getParams().toArray());
            return ResultT.success(wfOrgans);
        }
    }

    /**
     * 新增单位流程
     * @param param
     * @return
     */
    @RequestMapping("addWfOrgan")
    @Transactional
    public ResultT addWfOrgan(@RequestBody JSONObject param){

        // The organisation code is read from the "wfOrgan" key. Any existing configuration for
        // that workflow and organisation, in any version or status, blocks creation; further
        // versions go through addNewVersion instead.
        String orgCode = param.getString("wfOrgan");
        String wfCode = param.getString("wfCode");

        int num = dao.queryValue("select count(*) from autocode_wf_organ where wf_code=? and wf_organ=?", Integer.class, wfCode, orgCode);
        if (num>0) return ResultT.fail("该单位流程已存在,如需要添加新版本，请点击【添加新版本】按钮！");

        param.put("id",IdWorker.ulid());
        dao.createJSON(param,"autocode_wf_organ");

        return ResultT.success(param);
    }

    /**
     * 删除流程配置单
     * @param param
     * @return
     */
    @RequestMapping("delWfOrgan")
    public ResultT delWfOrgan(@RequestBody JSONObject param){
        String id = param.getString("id");
        String sql = "select * from autocode_wf_organ where id=?";
        // Only Draft configurations may be deleted.
        JSONObject wfOrgan = dao.queryJSON(sql, id);
        String status = wfOrgan.getString("status");
        if (!"Draft".equals(status)) return ResultT.fail("只能删除【草稿】状态的信息！");

        String orgCode = wfOrgan.getString("wfOrgan");
        // A default-organisation configuration cannot be deleted when it is the only row for that
        // workflow and organisation, counting every status. Example: only v1 Draft is refused,
        // while v1 Active plus v2 Draft allows deleting v2.
        if (orgCode.equalsIgnoreCase("default")){
            String wfCode = wfOrgan.getString("wfCode");
            int num = dao.queryValue("select count(*) from autocode_wf_organ where wf_code=? and wf_organ=?", Integer.class,wfCode,orgCode);
            if (num == 1) return ResultT.fail("只有一条【默认单位】流程，不能删除！");
        }

        workflowServ.delWfOrgan(id);

        return ResultT.success();
    }

    /**
     * 复制流程配置
     * @param param
     * @return
     */
    @RequestMapping("copyWfOrgan")
    @Transactional
    public ResultT copyWfOrgan(@RequestBody JSONObject param){
        // Copying is delegated, and the service's result is returned as is.
        JSONObject rs = workflowServ.copyWfOrgan(param);

        return ResultT.success(rs);
    }

    /**
     * 添加新版本
     * @param param
     * @return
     */
    @RequestMapping("addNewVersion")
    @Transactional
    public ResultT addNewVersion(@RequestBody JSONObject param){
        // Creating a new version is delegated, and the service's result is returned as is.
        JSONObject rs = workflowServ.addNewVersion(param);
        return ResultT.success(rs);
    }

    /**
     * 导出流程配置
     * @param param
     * @return
     */
    @RequestMapping("exportOrgan")
    @Transactional
    public ResponseEntity<byte[]> exportOrgan(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");

        // The service result is serialised to JSON and sent as an octet-stream download. The file
        // name wfCode.json is URL-encoded so non-ASCII workflow codes survive in both the custom
        // file-name header and Content-Disposition.
        JSONObject rs = workflowServ.exportOrgan(param);

        byte[] bytes = rs.toJSONString().getBytes();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.add("file-name", URLEncoder.encode(wfCode + ".json", StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode(wfCode + ".json", StandardCharsets.UTF_8));
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    /**
     * 导入流程配置
     * @param file
     * @param request
     * @return
     * @throws IOException
     */
    @RequestMapping("importOrgan")
    @Transactional
    public ResultT importOrgan(@RequestParam MultipartFile file, HttpServletRequest request) throws IOException{
        // The uploaded file is decoded as UTF-8 and parsed as one JSON object, which is passed
        // whole to the service inside this transaction.
        String jsonStr = new String(file.getBytes(), StandardCharsets.UTF_8);
        JSONObject json = JSONObject.parse(jsonStr);

        workflowServ.importOrgan(json);

        return ResultT.success();
    }

    /**
     * 发布版本
     * @param param
     * @return
     */
    @RequestMapping("releaseVersion")
    @Transactional
    public ResultT releaseVersion(@RequestBody JSONObject param){

        // Releasing publishes a Draft configuration. Every other status is refused.
        String id = param.getString("id");
        JSONObject wfOrganJson = dao.queryJSON("select * from autocode_wf_organ where id=?",id);
        String wfOrgan = wfOrganJson.getString("wfOrgan");
        String wfCode = wfOrganJson.getString("wfCode");
        String status = wfOrganJson.getString("status");

        if (!"Draft".equals(status)) return ResultT.fail("只能发布【草稿】状态的版本！");

        //使原有的版本失效
        dao.executeUpdate("update autocode_wf_organ set status=? where wf_code=? and wf_organ=? and status=? ",
                "Retire",wfCode,wfOrgan,"Active");
        dao.executeUpdate("update autocode_wf_organ set status=?,release_time=? where id=?","Active", LocalDateTime.now(),id);

        // The returned object is the row read before the updates, with only its status adjusted to
        // match.
        wfOrganJson.put("status","Active");

        return ResultT.success(wfOrganJson);
    }

    /**
     * 废弃版本
     * @param param
     * @return
     */
    @RequestMapping("retireVersion")
    @Transactional
    public ResultT retireVersion(@RequestBody JSONObject param){
        String id = param.getString("id");
        JSONObject wfOrganJson = dao.queryJSON("select * from autocode_wf_organ where id=?",id);
        String wfOrgan = wfOrganJson.getString("wfOrgan");
        String wfCode = wfOrganJson.getString("wfCode");
        String status = wfOrganJson.getString("status");

        // Retire and Draft rows are refused, so only released configurations reach the status
        // update.
        if ("Retire".equals(status)) return ResultT.fail("该版本已废弃！");
        if ("Draft".equals(status)) return ResultT.fail("只能废弃【发布】状态的版本，【草稿】版本可直接删除！");

        // For the default organisation, retiring requires at least one Draft row of the same
        // workflow to exist. Example: v1 Active alone is refused, while v1 Active plus v2 Draft
        // lets v1 be retired.
        if (wfOrgan.equalsIgnoreCase("default")){
            int draftNum = dao.queryValue("select count(*) from autocode_wf_organ where wf_code=? and wf_organ=? and status=?", Integer.class, wfCode, wfOrgan, "Draft");
            if (draftNum == 0) return ResultT.fail("默认单位必须保留一条【草稿】或【发布】状态的版本记录！");
        }

        dao.executeUpdate("update autocode_wf_organ set status=? where id=?", "Retire", id);
        wfOrganJson.put("status","Retire");

        return ResultT.success(wfOrganJson);
    }

    /**
     * 获取业务表字段配置
     * @param param
     * @return
     */
    @RequestMapping("wfFields")
    @Transactional
    public ResultT wfFields(@RequestBody JSONObject param){
        String wfCode = param.getString("wfCode");
        String wfOrgan = param.getString("wfOrgan");
        // A blank workflow code yields an empty list. Fields are scoped by workflow and
        // organisation and ordered by sort_no.
        if(wfCode==null || wfCode.isBlank()){
            return ResultT.success(new JSONArray());
        }

        JSONArray array = dao.queryJSONArray("select * from autocode_wf_fields where wf_code=? and wf_organ=? order by sort_no",
                wfCode,wfOrgan);

        return ResultT.success(array);
    }

    /**
     * 导入字段
     * @param file
     * @param request
     * @return
     * @throws IOException
     */
    @RequestMapping("importFields")
    @Transactional
    public ResultT importFields(@RequestParam MultipartFile[] file, HttpServletRequest request) throws IOException {
        // Allowed field types; any other imported type is stored as "text".
        List<String> typeList = List.of("text", "number", "DatePicker", "select", "checkbox", "checkboxGroup", "radio", "radioGroup", "TimePicker", "DateTimePicker");
        // Workflow code and organisation come from request parameters because the body is
        // multipart.
        String wfCode = request.getParameter("wfCode");
        String wfOrgan = request.getParameter("wfOrgan");

        if (file == null || file.length == 0) {
            return ResultT.fail("请选择需要上传的文件信息！");
        }
        // Only the first uploaded file is read. Its text must be a JSON array of groups, each with
        // a "children" array of field objects.
        String text = FileTools.parseToText(file[0].getInputStream());
        JSONArray array = JSON.parseArray(text);
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            JSONArray children = object.getJSONArray("children");
            for (int j = 0; j < children.size(); j++) {
                JSONObject field = children.getJSONObject(j);
                String fieldName = field.getString("name");
                // The id and sort_no columns are never imported. A name that already exists for
                // this workflow and organisation is skipped, so re-importing only adds new fields.
                if (fieldName.equals("id") || fieldName.equals("sort_no")) continue;
                int num = dao.queryValue("select count(*) from autocode_wf_fields where name=? and wf_code=? and wf_organ=?", Integer.class,
                        fieldName, wfCode,wfOrgan);
                if (num > 0) {
                    continue;
                }

                String fieldType = field.getString("type");
                if (!typeList.contains(fieldType)){
                    fieldType = "text";
                }

                String label = field.getString("label");
                if (label==null || label.isBlank()) label=fieldName;

                JSONObject json = new JSONObject();
                json.put("id",IdWorker.ulid());
                json.put("wfCode",wfCode);
                json.put("wfOrgan",wfOrgan);
                json.put("name", fieldName);
                json.put("label", label);
                json.put("fieldType", fieldType);

                // Date pickers get a date-only format and date-time pickers a date-time format;
                // other types get none.
                if (fieldType.equals("DatePicker")) {
                    json.put("format", "yyyy-MM-dd");
                } else if (fieldType.equals("DateTimePicker")) {
                    json.put("format", "yyyy-MM-dd HH:mm:ss");
                }

                // For select, checkboxGroup, radio and radioGroup fields, a "dict" data source
                // with a non-blank value is stored as dictCode. Other data sources are dropped.
                if (fieldType.equals("select") || fieldType.equals("checkboxGroup")
                        || fieldType.equals("radio")
                        || fieldType.equals("radioGroup")
                ) {
                    String dsType = field.getString("dsType");
                    String dsValue = field.getString("dsValue");
                    if ("dict".equals(dsType) && dsValue != null && !dsValue.isBlank()) {
                        json.put("dictCode", dsValue);
                    }
                }

                // sortNo is queried once per inserted field, so it sees rows inserted earlier in
                // this loop. A result of 0 is raised to 1.
                int sortNo = dao.maxSort("select max(sort_no) from autocode_wf_fields where wf_code=? and wf_organ=?", wfCode,wfOrgan);
                if (sortNo==0) sortNo=1;
                json.put("sortNo", sortNo);

                dao.createJSON(json,"autocode_wf_fields");

            }
        }
        return ResultT.success();
    }

    /**
     * 字段同步
     * @param param
     * @return
     */
    @RequestMapping("fieldSync")
    @Transactional
    public ResultT fieldSync(@RequestBody JSONObject param){
        // Maps database column types to form field types. Lookups are exact and case-sensitive, so
        // for example "BIGINT" or lowercase "varchar" falls back to "text" below.
        Map<String, String> typeMap = Map.ofEntries(Map.entry("VARCHAR", "text"), Map.entry("INT", "number"),
                Map.entry("DATETIME","DatePicker"),Map.entry("TEXT","textarea"),Map.entry("DECIMAL","number"),
                Map.entry("LONGBLOB","textarea"),Map.entry("CHAR","text"));

        String wfCode = param.getString("wfCode");
        String wfOrgan = param.getString("wfOrgan");

        // An unknown workflow code returns success without doing anything. A workflow without
        // busiTable is reported as a failure naming its label.
        JSONObject wf = dao.queryJSON("select t1.* from autocode_wf t1 where t1.wf_code=?",wfCode);
        if (wf==null || wf.isEmpty()) return ResultT.success();
        String busiTable = wf.getString("busiTable");
        if (busiTable == null || busiTable.isBlank()) return ResultT.fail("【"+wf.getString("label")+"】没有维护业务表！");

        String sql = "select t1.* from ac_table_fields t1,ac_table t2 where t1.table_id=t2.id and t2.table_name=? order by t1.sort_no";
        // Column definitions of the business table come from dictDao, in the table's sort_no
        // order.
        JSONArray fields = dictDao.queryJSONArray(sql, busiTable);
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String columnName = field.getString("name");
            if (columnName.equals("id") || columnName.equals("sort_no")) continue;
            //属性命名(私有属性,驼峰命名)
            String fieldName = FieldColumnTools.columnToField(columnName);
            int num = dao.queryValue("select count(*) from autocode_wf_fields where name=? and wf_code=? and wf_organ=?", Integer.class,
                    fieldName, wfCode,wfOrgan);
            if (num > 0) continue;

            String columnType = field.getString("type");
            String fieldType = typeMap.get(columnType);
            if (fieldType==null||fieldType.isBlank()) fieldType="text";

            String label = field.getString("remarks");
            if (label==null || label.isBlank()) label=fieldName;

            JSONObject json = new JSONObject();
            json.put("id",IdWorker.ulid());
            json.put("wfCode",wfCode);
            json.put("wfOrgan",wfOrgan);
            json.put("name", fieldName);
            json.put("label", label);
            json.put("fieldType", fieldType);

            // DATETIME columns map to DatePicker and therefore get the date-only format.
            if (fieldType.equals("DatePicker")) {
                json.put("format", "yyyy-MM-dd");
            }

            // Unlike importFields, the sortNo value is used as returned, with no raise from 0 to
            // 1.
            int sortNo = dao.maxSort("select max(sort_no) from autocode_wf_fields where wf_code=? and wf_organ=?", wfCode,wfOrgan);
            json.put("sortNo", sortNo);

            dao.createJSON(json,"autocode_wf_fields");
        }

        return ResultT.success();
    }

    /**
     * 子字段同步
     * @param param
     * @return
     */
    @RequestMapping("subFieldSync")
    @Transactional
    public ResultT subFieldSync(@RequestBody JSONObject param){
        Map<String, String> typeMap = Map.ofEntries(Map.entry("VARCHAR", "text"), Map.entry("INT", "number"),
                Map.entry("DATETIME","DatePicker"),Map.entry("TEXT","textarea"),Map.entry("DECIMAL","number"),
                Map.entry("LONGBLOB","textarea"),Map.entry("CHAR","text"));

        // Adds sub-fields for one field of type subTable (matched case-insensitively) from the
        // columns of its subTable. Fields of any other type return success with nothing done.
        String fieldId = param.getString("fieldId");
        JSONObject field = dao.queryJSON("select * from autocode_wf_fields where id=?", fieldId);
        if (field==null || field.isEmpty()) return ResultT.success();

        String fieldType = field.getString("fieldType");
        if (fieldType == null || fieldType.isBlank() || !fieldType.equalsIgnoreCase("subTable")) return ResultT.success();

        String subTable = field.getString("subTable");
        if (subTable == null || subTable.isBlank()) return ResultT.fail("没有维护关联子表！");

        String sql = "select t1.* from ac_table_fields t1,ac_table t2 where t1.table_id=t2.id and t2.table_name=? order by t1.sort_no";
        // The sub-table's column definitions are read through dictDao.
        JSONArray fields = dictDao.queryJSONArray(sql, subTable);

        for (int i = 0; i < fields.size(); i++) {
            JSONObject subfield = fields.getJSONObject(i);
            String columnName = subfield.getString("name");
            if (columnName.equals("id") || columnName.equals("sort_no")) continue;
            //属性命名(私有属性,驼峰命名)
            String subfieldName = FieldColumnTools.columnToField(columnName);
            // Sub-fields belong to the parent field through field_id, and a converted name that
            // already exists under that field is skipped.
            int num = dao.queryValue("select count(*) from autocode_wf_field_sub where name=? and field_id=?", Integer.class,
                    subfieldName,fieldId);
            if (num > 0) continue;

            String columnType = subfield.getString("type");
            String subfieldType = typeMap.get(columnType);
            if (subfieldType==null||subfieldType.isBlank()) subfieldType="text";

            String label = subfield.getString("remarks");
            if (label==null || label.isBlank()) label=subfieldName;

            JSONObject json = new JSONObject();
            json.put("id",IdWorker.ulid());
            json.put("fieldId",fieldId);
            json.put("name", subfieldName);
            json.put("label", label);
            json.put("fieldType", subfieldType);

            if (subfieldType.equals("DatePicker")) {
                json.put("format", "yyyy-MM-dd");
            }

            // Sort order is computed per parent field, not per workflow.
            int sortNo = dao.maxSort("select max(sort_no) from autocode_wf_field_sub where field_id=?", fieldId);
            json.put("sortNo", sortNo);
            dao.createJSON(json,"autocode_wf_field_sub");
        }

        return ResultT.success();
    }

    /**
     * 获取流程字典
     * @return
     */
    @RequestMapping("wfDict")
    public ResultT wfDict(){
        String sql = "select id value,label,wf_code from autocode_wf order by label";
        JSONArray array = dao.queryJSONArray(sql);
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);

            // The label is rewritten as "code--label", for example code X with label Y gives
            // "X--Y". Sorting was done in SQL on the original label, and value holds the workflow
            // id.
            json.put("label",json.getString("wfCode")+"--"+json.getString("label"));
        }
        return ResultT.success(array);
    }

    /**
     * 查询子流程分支类型
     * @return
     */
    @RequestMapping("subFlowAuditType")
    public ResultT subFlowAuditType(){
        // Active audit types flagged as department roles, ordered by sort_no.
        String sql = "select code value,label,code,dept_role from autocode_wf_audit_type where active='Y' and dept_role='Y' order by sort_no";
        JSONArray array = dao.queryJSONArray(sql);

        JSONObject json1 = new JSONObject();
        json1.put("code","dept");
        json1.put("value","dept");
        json1.put("label","部门负责人");
        json1.put("deptRole","Y");
        // Each entry is inserted at index 0, so the final order is refField, then dept, then the
        // queried types.
        array.add(0,json1);

        JSONObject json2 = new JSONObject();
        json2.put("code","refField");
        json2.put("value","refField");
        json2.put("label","指定人员");
        json2.put("deptRole","N");
        array.add(0,json2);
        return ResultT.success(array);
    }

    /**
     * 查询子流程字典
     * @return
     */
    @RequestMapping("subFlowDict")
    public ResultT subFlowDict(){
        String sql = "select id value,label from autocode_sub_flow order by label";
        JSONArray array = dao.queryJSONArray(sql);
        return ResultT.success(array);
    }

    /**
     * 查询节点权限角色(部门角色)
     * @return
     */
    @RequestMapping("deptRole")
    public ResultT deptRole(){
        // Same query as subFlowAuditType, but only the "dept" entry is added in front.
        String sql = "select code value,label,code,dept_role from autocode_wf_audit_type where active='Y' and dept_role='Y' order by sort_no";
        JSONArray array = dao.queryJSONArray(sql);

        JSONObject json1 = new JSONObject();
        json1.put("code","dept");
        json1.put("value","dept");
        json1.put("label","部门负责人");
        json1.put("deptRole","Y");
        array.add(0,json1);

        return ResultT.success(array);
    }

    /**
     * 流程单位代码转译
     * @return
     */
    @RequestMapping("wfOrganDict")
    public ResultT wfOrganDict(){
        // The "default" organisation is excluded from the query and re-added at index 0 under a
        // fixed label, so it always appears first.
        JSONArray array = dao.queryJSONArray("select code value,label from sys_organ where code!=? order by org_level,sort_no", "default");

        JSONObject json = new JSONObject();
        json.put("value","default");
        json.put("label","默认单位");
        array.add(0,json);
        return ResultT.success(array);
    }

    /**
     * 根据单位代码获取单位下的部门信息
     * @param param
     * @return
     */
    @RequestMapping("selectDept")
    public ResultT selectDept(@RequestBody JSONObject param){
        String companyCode = param.getString("companyCode");

        // An unknown company code fails. Otherwise the organisation becomes the only root, marked
        // disabled, with its departments arranged as a tree by commonTree as its children.
        JSONObject organ = dao.queryJSON("select * from sys_organ where code=?",companyCode);
        if (organ==null||organ.isEmpty()) return ResultT.fail("单位代码不存在！");

        String sql = "select t.*,'dept' type,dept label from sys_departments t where org_code=? order by sort_no";
        JSONArray depts = dao.queryJSONArray(sql, companyCode);
        JSONArray deptTree = TreeUtils.commonTree(depts);
        organ.put("type","organ");
        organ.put("disabled",true);
        organ.put("children",deptTree);

        JSONArray rs = new JSONArray();
        rs.add(organ);
        return ResultT.success(rs);
    }

    /**
     * 保存或更新流程部门
     * @param param
     * @return
     */
    @RequestMapping("saveStepDept")
    @Transactional
    public ResultT saveStepDept(@RequestBody JSONObject param){
        String wfStepId = param.getString("wfStepId");
        String companyCode = param.getString("companyCode");
        String deptId = param.getString("deptId");

        String id = param.getString("id");

        // A new row is validated: the organisation must exist, the department must belong to it,
        // and each step may hold only one department per company.
        if (id==null || id.isBlank()){
            JSONObject organ = dao.queryJSON("select * from sys_organ where code=?", companyCode);
            if (organ==null||organ.isEmpty()) return ResultT.fail("单位编码不存在！");
            String sql = "select * from sys_departments t where org_code=? and id=?";
            JSONObject dept = dao.queryJSON(sql, companyCode, deptId);
            if (dept==null || dept.isEmpty()) return ResultT.fail("部门选择有误，请重新选择！");

            String sql1 = "select * from autocode_wf_step_dept where wf_step_id=? and company_code=?";
            JSONArray existsDepts = dao.queryJSONArray(sql1, wfStepId, companyCode);
            if (!existsDepts.isEmpty()) {
                // The failure message names the department already configured, taken from the
                // existing row's dept column.
                String deptName = existsDepts.getJSONObject(0).getString("dept");
                return ResultT.fail("公司："+organ.getString("label")+"，已经添加了审批部门【"+deptName+"】，不能再添加其它审批部门！");
            }

            // The organisation label is copied into the new row as organName.
            param.put("id", IdWorker.ulid());
            param.put("organName",organ.getString("label"));
            dao.createJSON(param,"autocode_wf_step_dept");
        }else {
            // Updates skip all the checks above and write param directly by its id.
            dao.updateJSON(param,"autocode_wf_step_dept");
        }

        return ResultT.success(param);
    }

    @RequestMapping("deptUser")
    public ResultT deptUser(@RequestBody JSONObject param){
        String companyCode = param.getString("companyCode");

        JSONObject organ = dao.queryJSON("select * from sys_organ where code=?",companyCode);
        if (organ==null||organ.isEmpty()) return ResultT.fail("单位编码不存在！");

        // Builds a tree for one company. Departments are disabled nodes, and users become
        // selectable leaves under their department through parent_id = dept_id. A user must belong
        // both to one of the company's departments and to the company itself through
        // sys_organ_users.
        JSONArray deptArray = dao.queryJSONArray("select t.*,t.dept label,'dept' type,true disabled from sys_departments t where org_code=?", companyCode);
        String sql = "select t2.dept_id parent_id,t2.dept_id,t3.*,'user' type,false disabled from sys_departments t1,sys_department_user t2,sys_users t3,sys_organ_users t4 where t1.id=t2.dept_id and t2.username=t3.username and t3.username=t4.username and t1.org_code=? and t4.org_code=? order by username";
        JSONArray userArray = dao.queryJSONArray(sql, companyCode,companyCode);

        for (int j = 0; j < userArray.size(); j++) {
            JSONObject user = userArray.getJSONObject(j);
            String phone = user.getString("phone");
            String label = user.getString("fullname");
            // The display label is the full name, with the phone appended in 【】 when present.
            // Example: fullname X and phone 100 give "X【100】".
            if (phone!=null && !phone.isBlank()){
                label+="【"+phone+"】";
            }
            user.put("label",label);
        }
        deptArray.addAll(userArray);
        //递归拼装成树形结构
        JSONArray treeArray = TreeUtils.commonTree(deptArray);

        // The organisation is wrapped as the only, disabled root node.
        organ.put("type","organ");
        organ.put("children",treeArray);
        organ.put("disabled",true);

        JSONArray array = new JSONArray();
        array.add(organ);
        return ResultT.success(array);
    }

    /**
     * 节点抄送信息查询
     * @param param
     * @return
     */
    @RequestMapping("notifyUser")
    public ResultT notifyUser(@RequestBody JSONObject param){
        String wfStepId = param.getString("wfStepId");

        // The inner join to sys_users leaves out notify rows whose username has no user record.
        JSONArray userArray = dao.queryJSONArray("select t1.*,t2.fullname,t2.email,t2.phone from autocode_wf_step_notify t1,sys_users t2 where t1.username=t2.username and t1.wf_step_id=? order by t1.company_code,t1.username"
        , wfStepId);

        return ResultT.success(userArray);
    }

    /**
     * 保存抄送用户
     * @param param
     * @return
     */
    @RequestMapping("saveNotifyUser")
    @Transactional
    public ResultT saveNotifyUser(@RequestBody JSONObject param){
        String wfStepId = param.getString("wfStepId");
        JSONArray userArray = param.getJSONArray("userArray");

        // Additive only: a (company, step, username) row is inserted unless it already exists.
        // Users missing from the list are not removed.
        for (int j = 0; j < userArray.size(); j++) {
            JSONObject user = userArray.getJSONObject(j);
            String username = user.getString("username");
            String orgCode = user.getString("orgCode");

            int num = dao.queryValue("select count(*) from autocode_wf_step_notify where company_code=? and wf_step_id=? and username=?", Integer.class,
                    orgCode, wfStepId, username);
            if (num==0){
                dao.executeUpdate("insert into autocode_wf_step_notify(id,wf_step_id,company_code,username) values(?,?,?,?)",
                        IdWorker.ulid(), wfStepId, orgCode, username);
            }
        }

        return ResultT.success();
    }

    /**
     * 查询流程权限用户
     * @param param
     * @return
     */
    @RequestMapping("permissionUser")
    public ResultT permissionUser(@RequestBody JSONObject param){
        String wfId = param.getString("wfId");
        String companyCode = param.getString("companyCode");
        // A blank company code returns an empty list without querying.
        if (companyCode==null || companyCode.isBlank()) return ResultT.success(new JSONArray());

        JSONArray userArray = dao.queryJSONArray("select t1.*,t2.fullname,t2.email,t2.phone from autocode_wf_permission t1,sys_users t2 where t1.username=t2.username and t1.company_code=? and t1.wf_id=? order by t1.username"
                , companyCode, wfId);

        return ResultT.success(userArray);
    }

    /**
     * 保存流程权限用户信息
     * @param param
     * @return
     */
    @RequestMapping("savePermissionUser")
    @Transactional
    public ResultT savePermissionUser(@RequestBody JSONObject param){
        String wfId = param.getString("wfId");
        String companyCode = param.getString("companyCode");
        JSONArray userArray = param.getJSONArray("userArray");

        // Existing usernames are loaded once. Each inserted name is then added to that list, so a
        // name repeated within one submission is inserted only once. Example: [u1,u1] with none
        // stored gives one insert. All rows take the request's companyCode, not a per-user one.
        List<String> existsUsers = dao.queryListValue("select username from autocode_wf_permission where company_code=? and wf_id=?", String.class, companyCode, wfId);
        for (int j = 0; j < userArray.size(); j++) {
            JSONObject user = userArray.getJSONObject(j);
            String username = user.getString("username");

            if (!existsUsers.contains(username)){
                dao.executeUpdate("insert into autocode_wf_permission(id,wf_id,company_code,username) values(?,?,?,?)",
                        IdWorker.ulid(), wfId, companyCode, username);
                existsUsers.add(username);
            }
        }

        return ResultT.success();
    }

    /**
     * 获取流程单位code树形结构数据
     * @param param
     * @return
     */
    @RequestMapping("wfOrganTree")
    @Transactional
    public ResultT wfOrganTree(@RequestBody JSONObject param){
        // Workflows become roots whose id is replaced by their wfCode, and parentLabel is set to
        // the workflow's own label.
        JSONArray workflows = dao.queryJSONArray("select * from autocode_wf order by label");
        // The inner join to sys_organ keeps only configurations whose organisation code exists
        // there. distinct collapses the versions of one organisation into a single child, whose id
        // is the sys_organ id.
        JSONArray wfOrgans = dao.queryJSONArray("select distinct t2.label,t1.wf_code,t1.wf_organ,t2.id from autocode_wf_organ t1,sys_organ t2 where t1.wf_organ=t2.code order by t1.wf_code,t2.label");
        for (int i = 0; i < workflows.size(); i++) {
            JSONObject workflow = workflows.getJSONObject(i);
            workflow.put("type","workflow");
            String wfCode1 = workflow.getString("wfCode");
            workflow.put("id",wfCode1);
            workflow.put("parentLabel",workflow.getString("label"));

            for (int j = 0; j < wfOrgans.size(); j++) {
                JSONObject wfOrgan = wfOrgans.getJSONObject(j);
                String wfCode2 = wfOrgan.getString("wfCode");
                // Children are matched by workflow code; the first match creates the children
                // array and later matches append to it. Each child carries the workflow label as
                // parentLabel.
                if (wfCode1.equals(wfCode2)) {
                    wfOrgan.put("type","workflowOrgan");
                    wfOrgan.put("parentLabel",workflow.getString("label"));
                    if (workflow.containsKey("children")){
                        workflow.getJSONArray("children").add(wfOrgan);
                    }else {
                        JSONArray children = new JSONArray();
                        children.add(wfOrgan);
                        workflow.put("children",children);
                    }
                }
            }

        }

        return ResultT.success(workflows);
    }

}
