/*
 * Drives the platform's menu, role, grant, entrance and settings endpoints over HTTP through the
 * Api base class's post, send, login and user helpers, and checks what was stored with direct SQL
 * through its dao. The menu helper creates one menu and returns its id, and grantedTree builds a
 * three-level tree, grants it to an organisation and to a role, and returns the ids and token in a
 * fixed order that the tests index into. Calls depend on order: a user must exist before it logs
 * in, and a role must exist before menus are granted to it.
 */
package cn.net.ixrenex.platform.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;
import cn.net.ixrenex.platform.roles.service.RoleServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Settings, menu trees, grants, roles, data sources and page entrances. */
class MenusTest extends Api {
    /**
     * Injected so that defaultRole can be called directly, bypassing HTTP, in the public-role
     * test.
     */
    @Autowired
    private RoleServ roleServ;

    /**
     * A null parentId makes a top-level menu. Callers chain on the returned id, so a refused save,
     * which has no data object, fails here with a NullPointerException rather than with its
     * message.
     */
    private String menu(String name, String parentId) throws Exception {
        return post("/platform/menus/save", JSONObject.of("name", name, "parentId", parentId, "url", "platform/homePage"))
                .getJSONObject("data").getString("id");
    }

    /** A menu tree t_a > t_b > t_c granted to organisation t_org, and a user t_user there with a role on the leaf. */
    private String[] grantedTree() throws Exception {
        String a = menu("t_a", null);
        String b = menu("t_b", a);
        String c = menu("t_c", b);
        // The user must exist in t_org before the login below can return a token.
        user("t_user", "Active", "N", "t_org");
        // All three ids are sent as checked keys, but the grant test shows that only the leaf t_c
        // is stored.
        post("/platform/menus/saveOrganMenus", JSONObject.of("orgCode", "t_org", "checkedKeys", List.of(a, b, c)));
        String token = login("t_user", "admin123");
        // The role is saved with t_user's token, not the default one that post uses.
        String role = post("/platform/roles/saveRole", JSONObject.of("label", "t_role"), token).getJSONObject("data").getString("id");
        // The membership row is inserted directly, and the role id is reused as the row id.
        dao.executeUpdate("insert into sys_role_users(id,role_id,username,org_code) values(?,?,'t_user','t_org')", role, role);
        post("/platform/roles/saveRoleMenus", JSONObject.of("roleId", role, "checkedKeys", List.of(a, b, c)), token);
        // Fixed order for callers: 0 to 2 are the menus from root to leaf, 3 is the token and 4 is
        // the role id.
        return new String[]{a, b, c, token, role};
    }

    @Test
    void pcMenuTreeHasThreeLevels() throws Exception {
        String a = menu("t_a", null);
        // Builds t_a > t_b > t_c, so c already sits at the third level.
        String c = menu("t_c", menu("t_b", a));
        // A child of c would be a fourth level, so the save is refused with a message and no data.
        assertEquals("PC端菜单最大支持三级，不能再添加子菜单！", post("/platform/menus/save", JSONObject.of("name", "d", "parentId", c)).getString("msg"));
        // Deleting a is refused while b is still under it.
        assertEquals("存在子菜单，不允许进行删除！", post("/platform/menus/del", JSONObject.of("id", a)).getString("msg"));
        // Moving c from under b to under a makes it a second-level menu, and the reply carries
        // menuType "1", as e shows at the end of this test.
        assertEquals("1", post("/platform/menus/move", JSONObject.of("id", c, "parentId", a)).getJSONObject("data").getString("menuType"));
        post("/platform/menus/saveCalc", JSONObject.of("id", c, "content", "count"));
        assertEquals("count", post("/platform/menus/queryCalc", JSONObject.of("id", c)).getJSONObject("data").getString("content"));
        post("/platform/menus/saveParam", JSONObject.of("id", c, "content", "{\"k\":1}"));
        assertEquals("{\"k\":1}", post("/platform/menus/queryParam", JSONObject.of("id", c)).getJSONObject("data").getString("content"));
        // After the move, root a holds both b and c.
        JSONArray tree = post("/platform/menus/menuTree", "{}").getJSONArray("data");
        JSONObject root = tree.stream().map(JSONObject.class::cast).filter(m -> m.getString("id").equals(a)).findFirst().orElseThrow();
        assertEquals(2, root.getJSONArray("children").size());
        // c has no children, so it can be deleted, with code 1.
        assertEquals(1, post("/platform/menus/del", JSONObject.of("id", c)).getIntValue("code"));
        // A moved menu takes its children along: the tree stays three levels deep and their levels follow.
        String x = menu("t_x", menu("t_w", null));
        // x is at level two, so a would land at level three and its child b at level four. The
        // move is refused.
        assertEquals("系统最多支持三级菜单，不能进行转移！", post("/platform/menus/move", JSONObject.of("id", a, "parentId", x)).getString("msg"));
        String e = menu("t_e", menu("t_d", a));
        // Moves e's parent d, not e itself, to the root "-1". This takes e from level three to
        // level two, which gives it menu_type "1".
        post("/platform/menus/move", JSONObject.of("id", dao.queryValue("select parent_id from sys_menus where id=?", String.class, e), "parentId", "-1"));
        assertEquals("1", dao.queryValue("select menu_type from sys_menus where id=?", String.class, e));
    }

    @Test
    void appMenusMoveSortAndDelete() throws Exception {
        // Clears rows from earlier runs so that the fixed ids below can be inserted again.
        dao.executeUpdate("delete from app_menus where id like 't_app%'");
        // Three top-level app menus with sort numbers 0, 1 and 2.
        dao.executeUpdate("insert into app_menus(id,parent_id,menu_type,sort_no,name) values('t_app1','-1','0',0,'p'),('t_app2','-1','0',1,'q'),('t_app3','-1','1',2,'r')");
        // Sends only id and parentId, which is enough to move t_app3 under t_app1.
        post("/platform/menus/saveApp", JSONObject.of("id", "t_app3", "parentId", "t_app1"));
        assertEquals("t_app1", dao.queryValue("select parent_id from app_menus where id='t_app3'", String.class));
        assertEquals("存在子菜单，不允许进行删除！", post("/platform/menus/delApp", JSONObject.of("id", "t_app1")).getString("msg"));
        // Renumbers by list position: t_app2 becomes 0 and t_app1 becomes 1.
        post("/platform/menus/sortApp", JSONObject.of("parentId", "-1", "ids", List.of("t_app2", "t_app1")));
        assertEquals(0, dao.queryValue("select sort_no from app_menus where id='t_app2'", Integer.class));
        post("/platform/menus/saveAppCalc", JSONObject.of("id", "t_app3", "content", "n"));
        assertEquals("n", post("/platform/menus/queryAppCalc", JSONObject.of("id", "t_app3")).getJSONObject("data").getString("content"));
    }

    @Test
    void grantsKeepLeavesAndUserMenusAddTheirParents() throws Exception {
        String[] t = grantedTree();
        // The organisation grant keeps only the leaf, even though all three ids were sent.
        assertEquals(List.of(t[2]), dao.queryListValue("select menu_id from sys_organ_menu where org_code='t_org'", String.class));
        assertEquals(List.of(t[2]), dao.queryListValue("select menu_id from sys_role_menus where role_id=?", String.class, t[4]));
        // userMenus rebuilds the leaf's ancestors, so the reply is rooted at a and reaches c two
        // levels down.
        JSONArray menus = post("/platform/menus/userMenus", "{}", t[3]).getJSONArray("data");
        assertEquals(t[0], menus.getJSONObject(0).getString("id"));
        assertEquals(t[2], menus.getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        JSONObject auth = post("/platform/userAuth/webAuth", JSONObject.of("username", "t_user"), t[3]).getJSONObject("data");
        assertEquals(List.of(t[2]), auth.getJSONArray("defaultCheckedKeys"));
        JSONObject page = JSONObject.of("currentPage", 1, "pageSize", 10);
        // Counts the one membership row that grantedTree inserted directly.
        JSONObject users = post("/platform/roles/roleUsers", JSONObject.of("operData", JSONObject.of("roleId", t[4]), "pagingData", page), t[3]);
        assertEquals(1, users.getJSONObject("data").getJSONObject("pagingData").getIntValue("total"));
        JSONObject organs = post("/autocode/queryDs/platformMenu.authOrgan", JSONObject.of("operData", JSONObject.of("menuId", t[2]), "pagingData", page));
        assertEquals("t_org", organs.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("code"));
        // No user belongs to group "none", so t_user must be among the users not in it.
        assertTrue(post("/platform/ugroup/selectUserNotInUgroup", JSONObject.of("operData", JSONObject.of("ugroupId", "none"), "pagingData", page), t[3])
                .getJSONObject("data").getJSONArray("data").stream().anyMatch(u -> ((JSONObject) u).getString("username").equals("t_user")));
    }

    @Test
    void publicRolesAreKeptFromOrganisations() throws Exception {
        // A public role marked as default.
        String role = post("/platform/roles/savePublicRole", JSONObject.of("label", "t_public", "isDefault", "Y")).getJSONObject("data").getString("id");
        // defaultRole hands the default public role to t_org without any explicit link.
        assertTrue(roleServ.defaultRole("t_org").contains(role));
        user("t_user", "Active", "N", "t_org");
        // send returns the raw body, which holds the refusal text when an organisation user tries
        // to edit a public role.
        assertEquals("您不能修改其他组织的角色或公共角色", send("/platform/roles/saveRole", JSONObject.of("id", role, "label", "x").toJSONString(),
                login("t_user", "admin123")).body());
        assertEquals("Y", dao.queryValue("select is_public from sys_roles where id=?", String.class, role));
        assertTrue(post("/autocode/queryDs/platformRole.publicRole", "{}").getJSONArray("data").stream()
                .anyMatch(r -> ((JSONObject) r).getString("id").equals(role)));
        // Even admin is refused when changing a public role's menus.
        assertEquals("您不能修改公共菜单的操作权限", send("/platform/roles/saveRoleMenus", JSONObject.of("roleId", role, "checkedKeys", List.of()).toJSONString(),
                login("admin", "admin123")).body());
    }

    @Test
    void entrances() throws Exception {
        // No body and no token: the entrance page is served without logging in.
        assertTrue(send("/platform/entrance/platformMenus", null, null).body().contains("<title>PC菜单</title>"));
        // replace keeps the fixed ids reusable across runs. The page version holds a Thymeleaf
        // template that prints name.
        dao.executeUpdate("replace into ac_page(id,code,label,category_code,version,max_version) values('t_cat_pg','pg','Page','t_cat',1,1)");
        dao.executeUpdate("replace into ac_page_versions(page_id,version,html) values('t_cat_pg',1,'<p th:text=\"${name}\">x</p>')");
        // t_designed points at the designed page t_cat/pg and carries menu_param name=menu. t_view
        // points at the home page and has internal_or_external "1".
        dao.executeUpdate("replace into sys_menus(id,parent_id,menu_type,name,url,internal_or_external,menu_param) values"
                + "('t_designed','-1','1','d','t_cat/pg','0','{\"name\":\"menu\"}'),('t_view','-1','1','v','/platform/homePage/','1',null)");
        // The page is rendered with the menu's menu_param, so name is "menu".
        assertEquals("<p>menu</p>", send("/platform/entrance/t_designed", null, null).body());
        // The same page reached directly takes name from the query string instead.
        assertEquals("<p>query</p>", send("/platform/page/t_cat/pg?name=query", null, null).body());
        assertTrue(send("/platform/entrance/t_view", null, null).body().contains("<h2>首页</h2>"));
    }

    @Test
    void settings() throws Exception {
        post("/platform/platformSetting/updateAutoCodePlatform", JSONObject.of("id", "default", "projectName", "t_name"));
        // The saved project name appears in the home page title.
        assertTrue(send("/platform/homePage", null, null).body().contains("<title>t_name</title>"));
        // Puts the name back so that other tests see the usual title.
        post("/platform/platformSetting/updateAutoCodePlatform", JSONObject.of("id", "default", "projectName", "AutoCode"));
        // Emptied so that the check at the end reads the single row saved here.
        dao.executeUpdate("delete from sys_email");
        String id = post("/platform/platformSetting/saveEmail", JSONObject.of("host", "h", "password", "secret")).getJSONObject("data").getString("id");
        // An empty password on update leaves the stored one alone, and the reply masks it.
        JSONObject email = post("/platform/platformSetting/saveEmail", JSONObject.of("id", id, "host", "h2", "password", "")).getJSONObject("data");
        assertEquals("******", email.getString("password"));
        assertEquals("secret", dao.queryValue("select password from sys_email", String.class));
    }
}
