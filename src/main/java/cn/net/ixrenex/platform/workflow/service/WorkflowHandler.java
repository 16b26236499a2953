/*
 * Turns workflow audit assignments into plain lists of usernames through the shared Dao. roleUser
 * expands one step's configured auditors for a single company into direct users, role members or
 * user-group members. assignDept expands department assignments into department heads or typed
 * department leaders. Each call builds and returns a new list, and since nothing removes repeats,
 * a user reached by several rows appears more than once.
 */
package cn.net.ixrenex.platform.workflow.service;

import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WorkflowHandler {
    private final Dao dao;

    public WorkflowHandler(Dao dao) {
        this.dao = dao;
    }

    /**
     * Each step-user row adds names by its auditType, compared case-insensitively, and rows of any
     * other type add nothing. The roleId column is used both as the role id and as the user-group
     * id, and auditOrgan filters both the step rows and the member lookups.
     */
    public List<String> roleUser(String auditOrgan, String stepId){
        JSONArray array = dao.queryJSONArray("select * from autocode_wf_step_users where wf_step_id=? and company_code=?", stepId, auditOrgan);
        List<String> userNames = new ArrayList<>();

        for (int i = 0; i < array.size(); i++) {
            JSONObject stepUser = array.getJSONObject(i);
            String stepAuditType = stepUser.getString("auditType");
            String userName      = stepUser.getString("username");
            String roleId        = stepUser.getString("roleId");
            if("user".equalsIgnoreCase(stepAuditType)){
                userNames.add(userName);
            }else if("role".equalsIgnoreCase(stepAuditType)){
                List<String> roleUsers = dao.queryListValue("select username  from sys_role_users where role_id=? and org_code=?", String.class, roleId, auditOrgan);
                userNames.addAll(roleUsers);
            }else if("ugroup".equalsIgnoreCase(stepAuditType)){
                List<String> ugroupUsers = dao.queryListValue("select username from sys_ugroup_users t1,sys_ugroup t2 where t1.ugroup_id=t2.id and t2.id=? and t2.org_code=?", String.class, roleId, auditOrgan);
                userNames.addAll(ugroupUsers);
            }
        }
        return userNames;
    }

    /**
     * "dept" is compared case-sensitively and adds the department's bmfzr value when it is not
     * blank. Any other auditType value is used as leader_type, so {deptId:"d1", auditType:"x"}
     * adds every leader of d1 whose leader_type is "x". An empty array gives an empty list.
     */
    public List<String> assignDept(JSONArray assignDepts){
        List<String> userNames = new ArrayList<>();
        for (int i = 0; i < assignDepts.size(); i++) {
            JSONObject assignDept = assignDepts.getJSONObject(i);
            String deptId         = assignDept.getString("deptId");
            String deptAuditType  = assignDept.getString("auditType");
            if("dept".equals(deptAuditType)){
                String bmfzr = dao.queryValue("select bmfzr from sys_departments where id=?", String.class, deptId);
                if(bmfzr != null && !bmfzr.isBlank()){
                    userNames.add(bmfzr);
                }
            }else{
                List<String> auditUser = dao.queryListValue("select username from sys_department_leader  where dept_id=? and leader_type=?", String.class, deptId, deptAuditType);
                userNames.addAll(auditUser);
            }
        }
        return userNames;
    }

}
