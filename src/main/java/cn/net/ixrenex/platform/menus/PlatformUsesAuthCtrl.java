/*
 * Serves the data for a user's permission tree screen: the current organization's menu tree with
 * every node marked disabled, plus the menu ids to show as already checked for the user named in
 * the request body. The organization comes from the per-thread user context, not from the request.
 * Web and app menus have two endpoints that share this flow but read different role-menu tables.
 */
package cn.net.ixrenex.platform.menus;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.menus.service.MenuServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/platform/userAuth")
public class PlatformUsesAuthCtrl {
    private final Dao dao;
    private final MenuServ menuServ;

    public PlatformUsesAuthCtrl(Dao dao, MenuServ menuServ){
        this.dao = dao;
        this.menuServ = menuServ;
    }

    @RequestMapping("webAuth")
    public ResultT webAuth(@RequestBody JSONObject param){
        // Passing true makes MenuServ add disabled=true to each node, so the tree is shown
        // read-only.
        JSONArray organMenus = menuServ.organMenus(true);
        String orgCode = UserThreadLocalUtils.getOrgCode();
        String userName = param.getString("username");
        List<String> roleIds = dao.queryListValue("select role_id from sys_role_users where username=? and org_code=?",String.class,userName,orgCode);
        List<String> defaultCheckedKeys = new ArrayList<>();
        // A user with no roles skips the in-query and keeps an empty, mutable list, which the
        // manager branch below may still append to.
        if(!roleIds.isEmpty()){
            defaultCheckedKeys = dao.queryListValue("select menu_id from sys_role_menus where role_id in (?)",String.class,roleIds);
        }
        String orgManager = dao.queryValue("select org_manager from sys_organ where code=?",String.class,orgCode);
        // The match ignores case. If the user is the organization's manager, manager-only menus
        // that are granted to the organization or public to all are also checked, even without a
        // role. Ids already present from roles are not deduplicated.
        if(userName.equalsIgnoreCase(orgManager)){
            List<String> managerMenus = dao.queryListValue("select id from sys_menus t1 where t1.is_manager='Y' and (exists(select 1 from sys_organ_menu t2 where t1.id=t2.menu_id and t2.org_code=?) or t1.is_public='Y')",
                    String.class,orgCode);
            defaultCheckedKeys.addAll(managerMenus);
        }
        JSONObject rs = new JSONObject();
        rs.put("data",organMenus);
        rs.put("defaultCheckedKeys",defaultCheckedKeys);
        return ResultT.success(rs);
    }

    @RequestMapping("appAuth")
    public ResultT appAuth(@RequestBody JSONObject param){
        JSONArray organMenus = menuServ.organAppMenus(true);
        String orgCode = UserThreadLocalUtils.getOrgCode();
        String userName = param.getString("username");
        List<String> roleIds = dao.queryListValue("select role_id from sys_role_users where username=? and org_code=?",String.class,userName,orgCode);
        List<String> defaultCheckedKeys = new ArrayList<>();
        if(!roleIds.isEmpty()){
            defaultCheckedKeys = dao.queryListValue("select menu_id from app_role_menus where role_id in (?)",String.class,roleIds);
        }
        JSONObject rs = new JSONObject();
        rs.put("data",organMenus);
        rs.put("defaultCheckedKeys",defaultCheckedKeys);
        return ResultT.success(rs);
    }
}
