/*
 * Saves roles and their menu permissions and lists users inside or outside a role. Public roles
 * are always stored with isPublic "Y" and orgCode "default". Organisation roles get isPublic "N"
 * and the caller's org code from UserThreadLocalUtils, and their updates are limited to matching
 * id, org_code and is_public. Menu changes are delegated to RoleServ; the non-public variants
 * first look up the role's is_public flag and refuse public roles. The two listing methods build
 * paged queries with SqlWrapperBuilder, scope them to the caller's organisation and filter them by
 * an optional keyword.
 */
package cn.net.ixrenex.platform.roles;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.platform.roles.service.RoleServ;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/platform/roles")
public class PlatformRoleCtrl {
    private final Dao dao;
    private final RoleServ roleServ;

    public PlatformRoleCtrl(Dao dao, RoleServ roleServ) {
        this.dao = dao;
        this.roleServ = roleServ;
    }

    @RequestMapping("savePublicRole")
    public ResultT savePublicRole(@RequestBody JSONObject param) {
        // Both branches overwrite isPublic and orgCode, so the request cannot save a public role
        // as private or attach it to another organisation.
        if (param.getString("id") == null || param.getString("id").isBlank()) {
            param.put("id", IdWorker.ulid());
            param.put("isPublic", "Y");
            param.put("orgCode", "default");
            dao.createJSON(param, "sys_roles");
        } else {
            param.put("isPublic", "Y");
            param.put("orgCode", "default");
            dao.updateJSON(param, "sys_roles");
        }
        return ResultT.success(param);
    }

    /**
     * Unlike saveRoleMenus, this passes the request straight to RoleServ with no check of the
     * role's is_public flag.
     */
    @RequestMapping("savePublicRoleMenus")
    public ResultT savePublicRoleMenus(@RequestBody JSONObject param) {
        roleServ.saveRoleMenus(param);
        return ResultT.success();
    }

    @RequestMapping("savePublicAppRoleMenus")
    public ResultT savePublicAppRoleMenus(@RequestBody JSONObject param) {
        roleServ.saveAppRoleMenus(param);
        return ResultT.success();
    }

    @RequestMapping("saveRole")
    public ResultT saveRole(@RequestBody JSONObject param) {
        // The org code comes from the current request thread, not from the request body, so a
        // client cannot choose another organisation.
        String orgCode = UserThreadLocalUtils.getOrgCode();
        if (param.getString("id") == null || param.getString("id").isBlank()) {
            param.put("id", IdWorker.ulid());
            param.put("isPublic", "N");
            param.put("orgCode", orgCode);
            dao.createJSON(param, "sys_roles");
        } else {
            param.put("isPublic", "N");
            param.put("orgCode", orgCode);
            // 只能修改本组织的非公共角色
            if (dao.updateJSON(param, "sys_roles", "id", "org_code", "is_public") == 0) {
                throw new RuntimeException("您不能修改其他组织的角色或公共角色");
            }
        }
        return ResultT.success(param);
    }

    @RequestMapping("saveRoleMenus")
    public ResultT saveRoleMenus(@RequestBody JSONObject param) {
        String roleId = param.getString("roleId");
        // The flag is read from sys_roles by roleId, and only the value "Y" blocks the save.
        String isPublic = dao.queryValue("select is_public from sys_roles where id=?", String.class, roleId);
        if (isPublic.equals("Y")) {
            throw new RuntimeException("您不能修改公共菜单的操作权限");
        }
        roleServ.saveRoleMenus(param);
        return ResultT.success();
    }

    @RequestMapping("saveAppRoleMenus")
    public ResultT saveAppRoleMenus(@RequestBody JSONObject param) {
        String roleId = param.getString("roleId");
        String isPublic = dao.queryValue("select is_public from sys_roles where id=?", String.class, roleId);
        if (isPublic.equals("Y")) {
            throw new RuntimeException("您不能修改公共菜单的操作权限");
        }
        roleServ.saveAppRoleMenus(param);
        return ResultT.success();
    }

    @RequestMapping("roleUsers")
    public ResultT roleUsers(@RequestBody JSONObject param) {
        JSONObject pagingData = param.getJSONObject("pagingData");
        JSONObject operData = param.getJSONObject("operData");
        // Joins users to role assignments so that each row combines the assignment columns with
        // the user's name, email, phone and status.
        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users t1,sys_role_users t2");
        swb.selectColumn("t2.*,t1.fullname,t1.email,t1.phone,t1.status");
        // The organisation filter applies to the assignment table, so only assignments made within
        // the caller's organisation are listed.
        swb.where("t1.username=t2.username and t2.org_code=?", UserThreadLocalUtils.getOrgCode());
        swb.eq("t2.role_id", operData.getString("roleId"));
        String keyWord = operData.getString("keyWord");
        if (StrUtil.isNotBlank(keyWord)) {
            // The keyword is trimmed and wrapped in wildcards, for example " ann " becomes
            // "%ann%". It is then matched against full name, email, phone and username.
            String lk = "%" + keyWord.trim() + "%";
            swb.where("(t1.fullname like ? or t1.email like ? or t1.phone like ? or t1.username like ?)", lk, lk, lk, lk);
        }
        swb.orderBy("t1.username");
        JSONObject rs = dao.queryPageAndData(swb, pagingData);
        return ResultT.success(rs);
    }

    @RequestMapping("notInRoleUser")
    public ResultT notInRoleUser(@RequestBody JSONObject param) {
        JSONObject pagingData = param.getJSONObject("pagingData");
        JSONObject operData = param.getJSONObject("operData");
        String roleId = operData.getString("roleId");
        String orgCode = UserThreadLocalUtils.getOrgCode();
        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users t1,sys_organ_users t2");
        swb.selectColumn("t1.*");
        // Selects members of the caller's organisation who have no assignment to this role within
        // the same organisation, which is why orgCode is bound twice.
        swb.where("t1.username=t2.username and t2.org_code=? and not exists(select 1 from sys_role_users t3 where t2.username=t3.username and t3.role_id=? and t3.org_code=?)", orgCode, roleId, orgCode);
        String keyWord = operData.getString("keyWord");
        if (StrUtil.isNotBlank(keyWord)) {
            // Here the keyword is not trimmed, so " ann " becomes "% ann %" and the surrounding
            // spaces must also match.
            String lk = "%" + keyWord + "%";
            swb.where("(t1.username like ? or t1.fullname like ? or t1.email like ? or t1.phone like ? )", lk, lk, lk, lk);
        }
        swb.orderBy("t1.username");
        JSONObject rs = dao.queryPageAndData(swb, pagingData);
        return ResultT.success(rs);
    }
}
