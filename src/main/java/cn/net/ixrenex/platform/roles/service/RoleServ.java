/*
 * Keeps each role's menu grants in step with the menus ticked for it, and finds the default roles.
 * saveRoleMenus and saveAppRoleMenus run the same steps on the sys_ and app_ menu tables. They
 * drop every checked id that is some menu's parent, delete the role's rows for menus no longer
 * kept, then insert only the kept menus the role lacks. defaultRole reads the ids of roles flagged
 * as default, widened by an organisation code when one is given.
 */
package cn.net.ixrenex.platform.roles.service;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service("platformRoleServ")
public class RoleServ {

    private final Dao dao;

    public RoleServ(Dao dao) {
        this.dao = dao;
    }

    public void saveRoleMenus(JSONObject param) {
        String roleId = param.getString("roleId");
        JSONArray checkedKeys = param.getJSONArray("checkedKeys");
        //最终需要保存的id
        String sql1 = "select distinct parent_id from sys_menus";
        // Any id that appears as a parent_id counts as a branch, and only leaves are stored. For
        // checked [A, A1, A2] where A is the parent of A1 and A2, leafMenus becomes [A1, A2].
        List<String> parentIds = dao.queryListValue(sql1,String.class);
        List<String> leafMenus = new ArrayList<>();
        for(int i = 0; i < checkedKeys.size(); i ++){
            String menuId = checkedKeys.getString(i);
            if(!parentIds.contains(menuId)){
                leafMenus.add(menuId);
            }
        }
        //先删掉已经取消的
        if(!leafMenus.isEmpty()){
            // The delete runs before the lookup of existing rows, so that lookup sees only the
            // grants that survive. With no leaves left, the role loses every grant.
            dao.executeUpdate("delete from sys_role_menus where role_id=? and menu_id not in (?)", new Object[]{roleId, leafMenus});
        }else{
            dao.executeUpdate("delete from sys_role_menus where role_id=?", new Object[]{roleId});
        }
        List<String> existsMenus = dao.queryListValue("select menu_id from sys_role_menus where role_id=?", String.class,roleId);
        //排除已经保存了的
        leafMenus.removeAll(existsMenus);
        for(String menuId : leafMenus){
            dao.executeUpdate("insert into sys_role_menus(id,role_id,menu_id) values(?,?,?)",IdWorker.ulid(), roleId, menuId);
        }

    }

    public void saveAppRoleMenus(JSONObject param) {
        String roleId = param.getString("roleId");
        JSONArray checkedKeys = param.getJSONArray("checkedKeys");
        //最终需要保存的id
        String sql1 = "select distinct parent_id from app_menus";
        // Same leaf filtering as saveRoleMenus, but against app_menus.
        List<String> parentIds = dao.queryListValue(sql1,String.class);
        List<String> leafMenus = new ArrayList<>();
        for(int i = 0; i < checkedKeys.size(); i ++){
            String menuId = checkedKeys.getString(i);
            if(!parentIds.contains(menuId)){
                leafMenus.add(menuId);
            }
        }
        //先删掉已经取消的
        if(!leafMenus.isEmpty()){
            dao.executeUpdate("delete from app_role_menus where role_id=? and menu_id not in (?)", new Object[]{roleId, leafMenus});
        }else{
            dao.executeUpdate("delete from app_role_menus where role_id=?", new Object[]{roleId});
        }
        List<String> existsMenus = dao.queryListValue("select menu_id from app_role_menus where role_id=?", String.class,roleId);
        //排除已经保存了的
        leafMenus.removeAll(existsMenus);
        for(String menuId : leafMenus){
            dao.executeUpdate("insert into app_role_menus(id,role_id,menu_id) values(?,?,?)",IdWorker.ulid(), roleId, menuId);
        }

    }

    /**
     * 获取系统默认角色
     *
     * @return 默认角色
     */
    public List<String> defaultRole(String orgCode) {
        // A missing or blank code returns only public default roles; otherwise the defaults owned
        // by that org_code are added.
        if (orgCode == null || orgCode.isBlank()) {
            return dao.queryListValue("select id from sys_roles where is_default='Y' and is_public='Y'", String.class);
        }
        return dao.queryListValue("select id from sys_roles where is_default='Y' and ( is_public='Y' or org_code=?)", String.class,orgCode);
    }

}
