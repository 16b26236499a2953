/*
 * Answers role lookups: public roles, the roles visible to the current organization, default role
 * ids, and menu trees paired with the menu ids a role already holds. Queries for the current
 * organization take orgCode from UserThreadLocalUtils, so they depend on that thread-local being
 * set for the calling thread; defaultRole reads orgCode from param instead. The menu-tree methods
 * load menu rows through the shared Dao, shape them with TreeUtils.commonTree and return data plus
 * defaultCheckedKeys. They use the sys_* tables for PC menus and the app_* tables for app menus.
 */
package cn.net.ixrenex.platform.datasource;

import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
@AutoCodeQuery( value = "platformRole",description = "角色相关查询")
public class PlatFormRoleDS{

    private final Dao dao;

    public PlatFormRoleDS(Dao dao) {
        this.dao = dao;
    }

    /**
     * 查询所有的公共角色
     * @param param
     * @return JSONArray
     */
    @AutoCodeQuery(value = "publicRole",description = "查询所有的公共角色")
    public JSONArray publicRole(JSONObject param) {
        String sql = "select * from sys_roles where is_public = 'Y' order by label";
        return dao.queryJSONArray(sql);
    }

    /**
     * 查询公共角色授权的菜单，树形结构
     * @param param
     * @return JSONObject
     */
    @AutoCodeQuery(value = "publicRoleMenus",description = "查询公共角色授权的菜单")
    public JSONObject publicRoleMenus(JSONObject param){
        String sql = "select * from sys_menus order by sort_no";
        JSONArray menus = dao.queryJSONArray(sql);
        JSONArray menusTree = TreeUtils.commonTree(menus);
        // The tree holds every sys_menus row whatever the role; only the checked keys depend on
        // roleId, which is read from param as a string.
        List<String> defaultCheckedKeys = dao.queryListValue("select menu_id from sys_role_menus where role_id=?",String.class,param.getString("roleId"));
        JSONObject rs = new JSONObject();
        rs.put("data",menusTree);
        rs.put("defaultCheckedKeys",defaultCheckedKeys);
        return rs;
    }
    /**
     * 查询公共角色授权的菜单，树形结构
     * @param param
     * @return JSONObject
     */
    @AutoCodeQuery(value = "publicRoleAppMenus",description = "查询公共角色授权的菜单")
    public JSONObject publicRoleAppMenus(JSONObject param){
        String sql = "select * from app_menus order by sort_no";
        JSONArray menus = dao.queryJSONArray(sql);
        JSONArray menusTree = TreeUtils.commonTree(menus);
        // Same as publicRoleMenus but over app_menus and app_role_menus.
        List<String> defaultCheckedKeys = dao.queryListValue("select menu_id from app_role_menus where role_id=?",String.class,param.getString("roleId"));
        JSONObject rs = new JSONObject();
        rs.put("data",menusTree);
        rs.put("defaultCheckedKeys",defaultCheckedKeys);
        return rs;
    }

    /**
     * 返回公共角色及当前所属组织机构下的角色
     * @param param
     * @return JSONArray
     */
    @AutoCodeQuery(value = "roles",description = "查询公共角色及组织机构下的角色信息")
    public JSONArray roles(JSONObject param){
        String orgCode = UserThreadLocalUtils.getOrgCode();
        // Sorting is_public in descending order puts 'Y' rows ahead of lower-sorting values such
        // as 'N', so public roles come first, and each group is ordered by label.
        String sql = "select * from sys_roles where is_public = 'Y' or org_code=? order by is_public desc,label";
        return dao.queryJSONArray(sql,orgCode);
    }

    /**
     * 查询组织角色授权的菜单信息
     * @param param
     * @return JSONObject
     */
    @AutoCodeQuery(value = "roleMenus",description = "查询组织角色授权的菜单信息")
    public JSONObject roleMenus(JSONObject param){
        String orgCode = UserThreadLocalUtils.getOrgCode();
        String roleId = param.getString("roleId");
        // The is_public value decides whether the returned menu rows are marked disabled and sets
        // the isPublic flag; an unknown roleId yields null, which counts as not public.
        String isPublic = dao.queryValue("select is_public from sys_roles where id=?",String.class,roleId);

        // Candidate menus are the organization's granted menus plus every public menu; addAll can
        // leave duplicates, which an IN list tolerates.
        List<String> menuIds = dao.queryListValue("select distinct menu_id from sys_organ_menu where org_code=?",String.class,orgCode);
        //增加公共菜单清单
        List<String> publicMenuIds = dao.queryListValue("select distinct id from sys_menus where is_public='Y'",String.class);
        menuIds.addAll(publicMenuIds);

        // The lookup is skipped for an empty list, so neither IN placeholder is bound to an empty
        // collection.
        if(!menuIds.isEmpty()){
            //补齐父级菜单
            String parentSql = "select distinct parent_id from sys_menus where id in (?)  or id in (select parent_id from sys_menus t2 where t2.id in (?))";
            // menuIds is bound to both placeholders. The first branch yields each listed menu's
            // parent and the second yields that parent's parent, so for C under B under A, listing
            // C adds both B and A. Ancestors more than two levels up are not added.
            List<String> parentIds = dao.queryListValue(parentSql, String.class, menuIds, menuIds);
            menuIds.addAll(parentIds);
        }
        JSONArray menus = new JSONArray();
        if(!menuIds.isEmpty()){
            // For a public role every row carries an extra disabled column set to true; other
            // roles get plain rows.
            if("Y".equals(isPublic)){
                 menus = dao.queryJSONArray("select *,true 'disabled' from sys_menus where id in (?)  order by menu_type,sort_no ", menuIds);
            }else{
                 menus = dao.queryJSONArray("select * from sys_menus where id in (?)  order by menu_type,sort_no ", menuIds);
            }
        }
        // With no candidate menus the tree is built from an empty array.
        JSONArray menusTree = TreeUtils.commonTree(menus);
        List<String> defaultCheckedKeys = dao.queryListValue("select menu_id from sys_role_menus where role_id=?",String.class,roleId);
        JSONObject rs = new JSONObject();
        rs.put("data",menusTree);
        rs.put("defaultCheckedKeys",defaultCheckedKeys);
        rs.put("isPublic","Y".equals(isPublic));
        return rs;
    }

     /**
     * 查询组织角色授权的菜单信息
     * @param param
     * @return JSONObject
     */
    @AutoCodeQuery(value = "appRoleMenus",description = "查询组织角色授权的菜单信息")
    public JSONObject appRoleMenus(JSONObject param){
        String orgCode = UserThreadLocalUtils.getOrgCode();
        String roleId = param.getString("roleId");
        String isPublic = dao.queryValue("select is_public from sys_roles where id=?",String.class,roleId);
        // The app variant takes only the organization's app_organ_menu links and merges no public
        // menus, but it still reads is_public from sys_roles.
        List<String> menuIds = dao.queryListValue("select menu_id from app_organ_menu where org_code=?",String.class,orgCode);
        if(!menuIds.isEmpty()){
            //补齐父级菜单
            String parentSql = "select distinct parent_id from app_menus where id in (?)  or id in (select parent_id from app_menus t2 where t2.id in (?))";
            List<String> parentIds = dao.queryListValue(parentSql, String.class, menuIds, menuIds);
            menuIds.addAll(parentIds);
        }
        JSONArray menus = new JSONArray();
        if(!menuIds.isEmpty()){
            if("Y".equals(isPublic)){
                 menus = dao.queryJSONArray("select *,true 'disabled' from app_menus where id in (?)  order by menu_type,sort_no ", menuIds);
            }else{
                 menus = dao.queryJSONArray("select * from app_menus where id in (?)  order by menu_type,sort_no ", menuIds);
            }
        }
        JSONArray menusTree = TreeUtils.commonTree(menus);
        List<String> defaultCheckedKeys = dao.queryListValue("select menu_id from app_role_menus where role_id=?",String.class,roleId);
        JSONObject rs = new JSONObject();
        rs.put("data",menusTree);
        rs.put("defaultCheckedKeys",defaultCheckedKeys);
        rs.put("isPublic","Y".equals(isPublic));
        return rs;
    }



    /**
     * Returns ids of roles flagged is_default = 'Y' that belong to the orgCode given in param or
     * are public; a null orgCode matches no org_code, so only public default roles come back.
     */
    @AutoCodeQuery(value = "defaultRole",description = "查询默认的角色ID")
    public List<String> defaultRole(JSONObject param){
        String orgCode = param.getString("orgCode");
        String sql = "select id from sys_roles where is_default='Y' and (org_code=? or is_public='Y')";
        return dao.queryListValue(sql,String.class,orgCode);
    }

}
