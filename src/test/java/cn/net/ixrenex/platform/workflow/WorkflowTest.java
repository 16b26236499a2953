/*
 * Exercises the workflow module end to end against a throwaway business table: running an instance
 * through submit, reject, recall, e-signature and cancel; the Java calls an embedding application
 * makes; copying, versioning and deleting definitions; department-leader steps; rule routing;
 * export and import; and field and permission endpoints. Before each test, define() recreates
 * t_biz with rows b1 and b2, removes earlier definitions for the three workflow codes, and builds
 * t_wf as Draft -> S1 -> End. The tests share organId, which identifies the organisation version
 * that steps, actions and versions hang off. Most checks read the workflow tables directly through
 * dao rather than trusting endpoint replies.
 */
package cn.net.ixrenex.platform.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.platform.Api;
import cn.net.ixrenex.platform.workflow.service.WorkflowServ;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The workflow t_wf over business table t_biz: Draft (creator) -> S1 (approvers by step user, organisation left
 * blank, comment required on reject, e-signature) -> End.
 */
class WorkflowTest extends Api {
    @Autowired
    private WorkflowServ workflowServ;
    /**
     * Holds the wfOrganId returned by addWf in define(); the tests use it to find steps, actions
     * and versions.
     */
    private String organId;

    @BeforeEach
    void define() throws Exception {
        dao.execute("drop table if exists t_biz");
        // Status defaults to 'Draft', so both rows start at the first step's code; reject is the
        // column named as rejectField, and dept_id is used only by departmentLeaderSteps.
        dao.execute("create table t_biz(id varchar(36) primary key, title varchar(64), status varchar(32) not null default 'Draft', reject char(1), dept_id varchar(36))");
        dao.executeUpdate("insert into t_biz(id,title) values('b1','one'),('b2','two')");
        // Clears t_wf and the codes that other tests create, both through delWf and by deleting
        // rows directly; addWf below would otherwise meet an existing code, which
        // definitionsVersionsAndCopies shows is refused.
        for (String code : new String[]{"t_wf", "t_wf_copy", "t_wf_other"}) {
            post("/platform/workflow/delWf", JSONObject.of("wfCode", code));
            dao.executeUpdate("delete from autocode_wf where wf_code=?", code);
            dao.executeUpdate("delete from autocode_wf_record where wf_code=?", code);
        }
        organId = post("/platform/workflow/addWf", JSONObject.of("wfCode", "t_wf", "label", "流程", "busiTable", "t_biz",
                "statusField", "status", "rejectField", "reject", "preAuth", "Y")).getJSONObject("data").getString("wfOrganId");
        // Each array holds step code, audit type and end flag; End is the only end step.
        for (String[] step : new String[][]{{"Draft", "creater", "N"}, {"S1", "roleUser", "N"}, {"End", "none", "Y"}}) {
            post("/platform/workflow/saveWfStep", JSONObject.of("wfOrganId", organId, "stepCode", step[0], "stepName", step[0], "auditType", step[1], "endStep", step[2]));
        }
        String s1 = dao.queryValue("select id from autocode_wf_step where wf_organ_id=? and step_code='S1'", String.class, organId);
        // A blank audit organisation and esig_password='Y' are set in the table directly;
        // runAnInstance relies on the latter when a wrong password is refused at S1.
        dao.executeUpdate("update autocode_wf_step set audit_organ='', esig_password='Y' where id=?", s1);
        // Admin, under orgCode root, becomes S1's only approver; runAnInstance later expects root
        // as the active step's audit organisation.
        post("/platform/workflow/saveWfStepUser", JSONObject.of("wfStepId", s1, "users", List.of(JSONObject.of("username", "admin", "orgCode", "root"))));
        // Generates the default actions that the tests use: submit at Draft, and submit and reject
        // at S1.
        post("/platform/workflow/defaultAction", JSONObject.of("wfOrganId", organId, "stepCode", "Draft"));
        post("/platform/workflow/defaultAction", JSONObject.of("wfOrganId", organId, "stepCode", "S1"));
        // Makes S1's reject fail without a comment.
        dao.executeUpdate("update autocode_wf_step_actions set require_comment='Y' where wf_organ_id=? and action_code='reject'", organId);
    }

    /**
     * Submits as the logged-in admin and returns the raw reply body, so failures compare against
     * bare message text. Extra values are flattened key/value pairs, e.g. ("comment", "no") adds
     * comment=no; keys must be Strings, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private String run(String busiId, String stepCode, String action, Object... extra) throws Exception {
        JSONObject param = JSONObject.of("wfCode", "t_wf", "busiId", busiId, "stepCode", stepCode, "actionCode", action);
        for (int i = 0; i < extra.length; i += 2) {
            param.put((String) extra[i], extra[i + 1]);
        }
        return send("/platform/workflow/submit", param.toJSONString(), login("admin", "admin123")).body();
    }

    private String status(String busiId) {
        // The status column carries the current step code (Draft, S1, End) or Cancel.
        return dao.queryValue("select status from t_biz where id=?", String.class, busiId);
    }

    @Test
    void runAnInstance() throws Exception {
        assertEquals("submit", post("/platform/workflow/stepInfo", JSONObject.of("wfCode", "t_wf", "stepCode", "Draft")).getJSONObject("data").getString("actionCode"));
        // The first submit names S1's approver through auditUsers; later submits omit it.
        run("b1", "Draft", "submit", "auditUsers", List.of("admin"));
        assertEquals("S1", status("b1"));
        // b1 is already at S1, so submitting it again from Draft is refused.
        assertEquals("提交的数据不处于当前环节，请刷新页面，确认是否重复提交！", run("b1", "Draft", "submit"));
        // Fails because define() made reject require a comment.
        assertEquals("审批意见不能为空！", run("b1", "S1", "reject"));
        run("b1", "S1", "reject", "comment", "no");
        assertEquals("Draft", status("b1"));
        run("b1", "Draft", "submit");
        // After a reject and a fresh submit, exactly one record step of b1 is expected to be
        // Active.
        assertEquals("root", dao.queryValue("select t2.audit_organ from autocode_wf_record t1,autocode_wf_record_step t2 where t1.id=t2.wf_record_id"
                + " and t1.busi_id='b1' and t2.status='Active'", String.class));
        post("/platform/workflow/recall", JSONObject.of("wfCode", "t_wf", "busiId", "b1", "comment", "r"));
        assertEquals("Draft", status("b1"));
        run("b1", "Draft", "submit");
        assertEquals("S1", status("b1"));
        // S1 asks for an e-signature, so the password is checked against admin's own.
        assertEquals("用户密码错误！", run("b1", "S1", "submit", "password", "wrong"));
        run("b1", "S1", "submit", "password", "admin123");
        assertEquals("End", status("b1"));
        assertEquals("finish", dao.queryValue("select status from autocode_wf_record where busi_id='b1'", String.class));
        // Six successful actions came before this (three submits, reject, recall, final submit),
        // and the refused calls are not counted on.
        assertTrue(post("/platform/workflow/wfRecord", JSONObject.of("wfCode", "t_wf", "busiId", "b1")).getJSONArray("data").size() >= 6);
        run("b2", "Draft", "submit", "auditUsers", List.of("admin"));
        // b2 is cancelled while waiting at S1.
        post("/platform/workflow/cancel", JSONObject.of("wfCode", "t_wf", "busiId", "b2", "comment", "c"));
        assertEquals("Cancel", status("b2"));
        assertEquals(1, post("/autocode/customDictProvider/wfStepAction", JSONObject.of("wfCode", "t_wf", "stepCode", "S1")).getIntValue("code"));
    }

    @Test
    void javaCallsOfAnEmbeddingApplication() {
        // There is no HTTP login here, so the current user is put on the thread; the finally block
        // clears it so later work on the same thread does not inherit admin.
        UserThreadLocalUtils.put(JSONObject.of("username", "admin", "fullname", "管理员", "orgCode", "root"));
        try {
            JSONObject record = WorkflowFactory.create("t_wf", "b2", "标题");
            assertEquals("Active", record.getString("status"));
            WorkflowFactory.editor(record.getString("id"));
            // Two record steps are expected after create and editor.
            assertEquals(2, dao.queryValue("select count(*) from autocode_wf_record_step where wf_record_id=?", Integer.class, record.getString("id")));
            WorkflowFactory.delete("t_wf", "b2");
            assertEquals(0, dao.queryValue("select count(*) from autocode_wf_record where busi_id='b2' and wf_code='t_wf'", Integer.class));
        } finally {
            UserThreadLocalUtils.clear();
        }
    }

    @Test
    void definitionsVersionsAndCopies() throws Exception {
        // A second addWf for an existing code is refused with this message.
        assertEquals("t_wf已存在！", post("/platform/workflow/addWf", JSONObject.of("wfCode", "t_wf")).getString("msg"));
        String wfId = dao.queryValue("select id from autocode_wf where wf_code='t_wf'", String.class);
        post("/platform/workflow/copy", JSONObject.of("id", wfId, "wfCode", "t_wf_copy", "label", "副本"));
        String copyOrgan = dao.queryValue("select id from autocode_wf_organ where wf_code='t_wf_copy'", String.class);
        // The copy gets its own organisation with all three steps.
        assertEquals(3, dao.queryValue("select count(*) from autocode_wf_step where wf_organ_id=?", Integer.class, copyOrgan));
        // Step users are copied too, so the copy's S1 still names admin.
        assertEquals("admin", dao.queryValue("select t2.username from autocode_wf_step t1,autocode_wf_step_users t2 where t1.id=t2.wf_step_id and t1.wf_organ_id=?",
                String.class, copyOrgan));
        assertEquals(1, post("/platform/workflow/releaseVersion", JSONObject.of("id", organId)).getIntValue("code"));
        String second = post("/platform/workflow/addNewVersion", JSONObject.of("id", organId)).getJSONObject("data").getString("id");
        post("/platform/workflow/releaseVersion", JSONObject.of("id", second));
        // Ordered by version, releasing the new version leaves the first one Retired and the
        // second Active.
        assertEquals(List.of("Retire", "Active"), dao.queryListValue("select status from autocode_wf_organ where wf_code='t_wf' order by version", String.class));
        post("/platform/workflow/delWf", JSONObject.of("wfCode", "t_wf_copy"));
        // Deleting the copy removes its steps; t_wf's own steps are untouched.
        assertEquals(0, dao.queryValue("select count(*) from autocode_wf_step where wf_organ_id=?", Integer.class, copyOrgan));
    }

    @Test
    void departmentLeaderSteps() throws Exception {
        // replace into keeps reruns from failing on the existing key. dept_role='Y' marks this
        // audit type as one resolved through the business row's department.
        dao.executeUpdate("replace into autocode_wf_audit_type(code,label,dept_role,active,sort_no) values('t_lead','分管领导','Y','Y',99)");
        dao.executeUpdate("replace into sys_department_leader(id,dept_id,leader_type,username) values('t_lead1','t_dept','t_lead','admin')");
        dao.executeUpdate("update t_biz set dept_id='t_dept'");
        // S1 is now audited by whoever leads the row's dept_id under t_lead, here admin.
        dao.executeUpdate("update autocode_wf_step set audit_type='t_lead' where wf_organ_id=? and step_code='S1'", organId);
        // No auditUsers are passed: the approver comes from sys_department_leader.
        run("b1", "Draft", "submit");
        assertEquals("S1", status("b1"));
        // Back in Draft, with no leader and no step to skip to, submit names what is missing.
        run("b1", "S1", "reject", "comment", "no");
        dao.executeUpdate("delete from autocode_wf_step_actions where wf_organ_id=? and step_code='S1'", organId);
        dao.executeUpdate("delete from sys_department_leader where id='t_lead1'");
        // With S1's actions and the leader both gone, submit is refused with a message naming the
        // audit type's label.
        assertEquals("没有设置【分管领导】，不能提交到【分管领导】审核！", run("b1", "Draft", "submit"));
    }

    @Test
    void routingRulesCompareNumbersByValue() {
        String action = dao.queryValue("select id from autocode_wf_step_actions where wf_organ_id=? and step_code='S1' and action_code='submit'", String.class, organId);
        dao.executeUpdate("insert into autocode_wf_step_action_rule(id,action_id,to_stepcode,sort_no) values('t_amount',?,'End',1)", action);
        // limit_value is stored as text.
        dao.executeUpdate("insert into autocode_wf_rule_detail(id,rule_id,field_name,operator,limit_value,sort_no) values('t_amount1','t_amount','amount','>=','100',1)");
        // Compared as strings, "9" would sort after "100" and satisfy >=, routing to End. A null
        // result shows the amounts are compared as numbers: 9 < 100.
        assertEquals(null, workflowServ.nextStepByRule(JSONObject.of("amount", 9), action));
        // 100 >= 100 holds, so the rule's to_stepcode End is chosen.
        assertEquals("End", workflowServ.nextStepByRule(JSONObject.of("amount", 100), action));
    }

    @Test
    void exportedRoutingRulesImportAgain() throws Exception {
        String action = dao.queryValue("select id from autocode_wf_step_actions where wf_organ_id=? and step_code='S1' and action_code='submit'", String.class, organId);
        dao.executeUpdate("insert into autocode_wf_step_action_rule(id,action_id,to_stepcode,sort_no) values('t_rule',?,'End',1)", action);
        // A rule on S1's submit gives the export something to carry.
        dao.executeUpdate("insert into autocode_wf_rule_detail(id,rule_id,field_name,operator,limit_value,sort_no) values('t_detail','t_rule','title','=','one',1)");
        byte[] exported = download("/platform/workflow/exportOrgan", JSONObject.of("wfCode", "t_wf", "wfOrgan", "default"));
        post("/platform/workflow/addWf", JSONObject.of("wfCode", "t_wf_other", "label", "其他", "busiTable", "t_biz", "statusField", "status"));
        JSONObject json = JSON.parseObject(new String(exported, StandardCharsets.UTF_8));
        // Retargets the exported definition at t_wf_other before importing it.
        json.put("wfCode", "t_wf_other");
        assertEquals(1, JSON.parseObject(upload("/platform/workflow/importOrgan", "o.json", json.toJSONString().getBytes(StandardCharsets.UTF_8))).getIntValue("code"));
        String imported = dao.queryValue("select id from autocode_wf_organ where wf_code='t_wf_other'", String.class);
        // The rule detail survives the round trip under the imported organisation.
        assertEquals("one", dao.queryValue("select t3.limit_value from autocode_wf_step_actions t1,autocode_wf_step_action_rule t2,autocode_wf_rule_detail t3"
                + " where t1.wf_organ_id=? and t2.action_id=t1.id and t3.rule_id=t2.id", String.class, imported));
    }

    @Test
    void fieldsAndPermissions() throws Exception {
        // Fields sit in a children array. id has no label, and amount is typed money.
        String fields = "[{\"children\":[{\"name\":\"id\"},{\"name\":\"title\",\"label\":\"标题\",\"type\":\"text\"},{\"name\":\"amount\",\"type\":\"money\"}]}]";
        // The bytes are GBK rather than UTF-8, so the label 标题 tests that import accepts that
        // encoding.
        String reply = upload("/platform/workflow/importFields?wfCode=t_wf&wfOrgan=default", "f.json", fields.getBytes(Charset.forName("GBK")));
        assertEquals(1, JSON.parseObject(reply).getIntValue("code"));
        List<String> names = post("/platform/workflow/wfFields", JSONObject.of("wfCode", "t_wf", "wfOrgan", "default")).getJSONArray("data").stream()
                .map(f -> ((JSONObject) f).getString("name") + ":" + ((JSONObject) f).getString("fieldType")).toList();
        // id is not listed, and money is reported as text, in the order of the file.
        assertEquals(List.of("title:text", "amount:text"), names);
        String wfId = dao.queryValue("select id from autocode_wf where wf_code='t_wf'", String.class);
        post("/platform/workflow/savePermissionUser", JSONObject.of("wfId", wfId, "companyCode", "root", "userArray", List.of(JSONObject.of("username", "admin"))));
        // The one user saved for company root is read back.
        assertEquals(1, post("/platform/workflow/permissionUser", JSONObject.of("wfId", wfId, "companyCode", "root")).getJSONArray("data").size());
    }
}
