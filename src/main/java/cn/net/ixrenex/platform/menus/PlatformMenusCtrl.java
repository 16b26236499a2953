/*
 * Serves HTTP endpoints that keep two menu tables, PC menus in sys_menus and app menus in
 * app_menus, and build per-user menu trees from them. The editing endpoints write rows through
 * Dao. On the PC side they keep menu_type as the depth (0 top, 1, 2), with at most three levels,
 * and sort_no as the order among siblings. The user endpoints take the org code and user name from
 * UserThreadLocalUtils and collect the menu ids the user may see. They add the ancestors of those
 * ids, load the rows ordered by menu_type then sort_no, pass them through MenuServ.menuDeal and
 * fold them into a tree with TreeUtils.commonTree. Organisation menu saves store only checked leaf
 * menus in the organ-menu link tables and prune the role-menu links of that org's non-public roles
 * to match.
 */
package cn.net.ixrenex.platform.menus;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.config.PlatformConfig;
import cn.net.ixrenex.platform.function.service.FuncServ;
import cn.net.ixrenex.platform.menus.service.MenuServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/platform/menus")
public class PlatformMenusCtrl {
    /**
     * Runs every SQL statement here, binding the trailing arguments to the ? marks in order; where
     * the SQL has "in (?)", the argument passed is a List of ids.
     */
    private final Dao dao;
    private final FuncServ funcServ;
    private final MenuServ menuServ;

    /**
     * Used only by userMenusCounter, to turn a request token into a user object.
     */
    private final AutoCacheUtil cacheUtil;


    /**
     * Spring fills all four collaborators through this, the only constructor.
     */
    public PlatformMenusCtrl(Dao dao, FuncServ funcServ, MenuServ menuServ, AutoCacheUtil cacheUtil) {
        this.dao = dao;
        this.funcServ = funcServ;
        this.menuServ = menuServ;
        this.cacheUtil = cacheUtil;
    }

    /**
     * Returns every PC menu as one tree. Ordering by menu_type then sort_no hands the rows over
     * level by level, with siblings in their stored order.
     */
    @RequestMapping("menuTree")
    public ResultT menuTree() {
        JSONArray array = dao.queryJSONArray("select * from sys_menus order by menu_type,sort_no");
        JSONArray treeArray = TreeUtils.commonTree(array);
        return ResultT.success(treeArray);
    }

    @RequestMapping("save")
    public ResultT save(@RequestBody JSONObject menu) {
        // A missing or blank id means create; any other id updates the stored row with the body as
        // sent.
        String id = menu.getString("id");
        if (id == null || id.isBlank()) {
            String parentId = menu.getString("parentId");
            // With no parent the menu becomes top-level: parentId is set to "-1" and menuType to
            // "0".
            if (parentId == null || parentId.isBlank()) {
                parentId = "-1";
                menu.put("parentId", parentId);
                menu.put("menuType", "0");
            } else {
                // A child's type is its parent's type plus one, e.g. a parent of type "1" gives
                // "2". A parent of type "2", or any other value, is rejected, which caps the tree
                // at three levels.
                String menuType = dao.queryValue("select menu_type from sys_menus where id=?", String.class, parentId);
                if ("0".equals(menuType)) {
                    menu.put("menuType", "1");
                } else if ("1".equals(menuType)) {
                    menu.put("menuType", "2");
                } else {
                    return ResultT.fail("PC端菜单最大支持三级，不能再添加子菜单！");
                }
            }
            // The sort number comes from Dao.maxSort over the largest sort_no among the new menu's
            // future siblings.
            int sortNo = dao.maxSort("select max(sort_no) from sys_menus where parent_id=?", parentId);
            menu.put("sortNo", sortNo);
            // The id is a fresh ULID. The body, with the keys added above, is inserted whole and
            // also returned, so the caller gets the new id, type and sort number.
            menu.put("id", IdWorker.ulid());
            dao.createJSON(menu, "sys_menus");
        } else {
            // Updates take the body as sent, menuType included; no level check runs on this path.
            dao.updateJSON(menu, "sys_menus");
        }
        return ResultT.success(menu);
    }

    @RequestMapping("saveApp")
    public ResultT saveApp(@RequestBody JSONObject menu) {
        // The new sort_no is the number of rows already under the target parent; e.g. children
        // numbered 0, 1, 2 give 3. Only parent_id and sort_no change, since app menus carry no
        // level rewrite here.
        int sortNo = dao.queryValue("select count(*) from app_menus where parent_id=?", Integer.class, menu.getString("parentId"));
        dao.executeUpdate("update app_menus set parent_id=?,sort_no=? where id=?", menu.getString("parentId"), sortNo, menu.getString("id"));
        return ResultT.success();
    }

    /**
     * The transaction makes the three updates below commit or roll back together, so a menu and
     * its descendants never end up with mismatched levels.
     */
    @RequestMapping("move")
    @Transactional
    public ResultT move(@RequestBody JSONObject menu) {
        String parentId = menu.getString("parentId");
        String id = menu.getString("id");

        JSONObject parentMenu = dao.queryJSON("select * from sys_menus where id=?", parentId);
        // If the parent's menuType is missing or blank, the moved menu becomes top-level ("0").
        // Otherwise its type is the parent's plus one, and a type-2 parent is refused outright.
        String parentMenuType = parentMenu.getString("menuType");
        String menuType;
        if (parentMenuType == null || parentMenuType.isBlank()) {
            menuType = "0";
        } else if (parentMenuType.equals("0")) {
            menuType = "1";
        } else if (parentMenuType.equals("1")) {
            menuType = "2";
        } else {
            return ResultT.fail("系统最多支持三级菜单，不能进行转移！");
        }
        // The moved menu's children and grandchildren move with it, so they must still fit in three levels.
        int depth = dao.queryValue("select count(*) from sys_menus where parent_id=?", Integer.class, id) == 0 ? 0
                : dao.queryValue("select count(*) from sys_menus t1,sys_menus t2 where t2.parent_id=t1.id and t1.parent_id=?", Integer.class, id) == 0 ? 1 : 2;
        // Example: a menu with children but no grandchildren has depth 1. Under a type-0 parent,
        // level 1 plus 1 is 2 and the move passes. Under a type-1 parent, 2 plus 1 is 3 and the
        // move fails.
        int level = Integer.parseInt(menuType);
        if (level + depth > 2) {
            return ResultT.fail("系统最多支持三级菜单，不能进行转移！");
        }
        // Counting the target parent's current children as the sort number places the moved menu
        // after them.
        int sortNo = dao.queryValue("select count(*) from sys_menus where parent_id=?", Integer.class, parentId);

        // The moved menu's children and grandchildren take the levels below its new one.
        dao.executeUpdate("update sys_menus set parent_id=?,sort_no=?,menu_type=? where id=?", parentId, sortNo, menuType, id);
        dao.executeUpdate("update sys_menus set menu_type=? where parent_id=?", String.valueOf(level + 1), id);
        // The check above keeps level + 2 at most 2 whenever grandchildren exist, so this update
        // only matters for a move to top level. At any other level it matches no rows.
        dao.executeUpdate("update sys_menus t1,sys_menus t2 set t1.menu_type=? where t1.parent_id=t2.id and t2.parent_id=?", String.valueOf(level + 2), id);

        JSONObject rs = new JSONObject();
        // Only the new menuType is returned, so the caller can relabel its copy of the moved node.
        rs.put("menuType", menuType);
        return ResultT.success(rs);
    }

    @RequestMapping("moveApp")
    public ResultT moveApp(@RequestBody JSONObject menu) {
        int sortNo = dao.queryValue("select count(*) from app_menus where parent_id=?", Integer.class, menu.getString("parentId"));
        // Same steps as saveApp: the menu is reparented and appended after the target parent's
        // current children.
        dao.executeUpdate("update app_menus set parent_id=?,sort_no=? where id=?", menu.getString("parentId"), sortNo, menu.getString("id"));
        return ResultT.success();
    }

    @RequestMapping("sort")
    public ResultT sort(@RequestBody JSONObject menu) {
        JSONArray ids = menu.getJSONArray("ids");
        String parentId = menu.getString("parentId");
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            dao.executeUpdate("update sys_menus set parent_id=?,sort_no=? where id=?", parentId, i, ids.getString(i));
        }
        return ResultT.success();
    }

    @RequestMapping("sortApp")
    public ResultT sortApp(@RequestBody JSONObject menu) {
        JSONArray ids = menu.getJSONArray("ids");
        String parentId = menu.getString("parentId");
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            dao.executeUpdate("update app_menus set parent_id=?,sort_no=? where id=?", parentId, i, ids.getString(i));
        }
        return ResultT.success();
    }

    @RequestMapping("del")
    @Transactional
    public ResultT del(@RequestBody JSONObject menu) {
        String id = menu.getString("id");
        int num = dao.queryValue("select count(*) from sys_menus where parent_id=?", Integer.class, id);
        if (num > 0) {
            return ResultT.fail("存在子菜单，不允许进行删除！");
        }
        dao.executeUpdate("delete from sys_organ_menu where menu_id=?", id);
        dao.executeUpdate("delete from sys_role_menus where menu_id=?", id);
        dao.executeUpdate("delete from sys_menus where id=?", id);
        return ResultT.success();
    }

    @RequestMapping("delApp")
    @Transactional
    public ResultT delApp(@RequestBody JSONObject menu) {
        String id = menu.getString("id");
        int num = dao.queryValue("select count(*) from app_menus where parent_id=?", Integer.class, id);
        if (num > 0) {
            return ResultT.fail("存在子菜单，不允许进行删除！");
        }
        dao.executeUpdate("delete from app_organ_menu where menu_id=?", id);
        dao.executeUpdate("delete from app_role_menus where menu_id=?", id);
        dao.executeUpdate("delete from app_menus where id=?", id);
        return ResultT.success();
    }

    @RequestMapping("queryCalc")
    public ResultT queryCalc(@RequestBody JSONObject param) {
        // Dao returns columns under camelCase keys, as the menuType read shows. An empty object
        // means no row matched.
        JSONObject json = dao.queryJSON("select id,menu_type,calc_name from sys_menus where id=?", param.getString("id"));
        if (json.isEmpty()) {
            return ResultT.fail("没有对应的菜单");
        }
        if (json.getString("menuType").equals("0")) {
            return ResultT.fail("一级菜单不能设置计算文本");
        }
        // calcName is copied to "content", the key the editor sends back to saveCalc.
        json.put("content", json.getString("calcName"));
        return ResultT.success(json);
    }

    @RequestMapping("queryAppCalc")
    public ResultT queryAppCalc(@RequestBody JSONObject param) {
        JSONObject json = dao.queryJSON("select id,menu_type,calc_name from app_menus where id=?", param.getString("id"));
        if (json.isEmpty()) {
            return ResultT.fail("没有对应的菜单");
        }
        if (json.getString("menuType").equals("0")) {
            return ResultT.fail("一级菜单不能设置计算文本");
        }
        json.put("content", json.getString("calcName"));
        return ResultT.success(json);
    }

    @RequestMapping("saveCalc")
    public ResultT saveCalc(@RequestBody JSONObject param) {
        // Writes content into calc_name without the top-level check that queryCalc applies.
        dao.executeUpdate("update sys_menus set calc_name=? where id=?", param.getString("content"), param.getString("id"));
        return ResultT.success();
    }

    @RequestMapping("saveAppCalc")
    public ResultT saveAppCalc(@RequestBody JSONObject param) {
        // The app counterpart of saveCalc, also without a level check.
        dao.executeUpdate("update app_menus set calc_name=? where id=?", param.getString("content"), param.getString("id"));
        return ResultT.success();
    }

    @RequestMapping("queryParam")
    public ResultT queryParam(@RequestBody JSONObject param) {
        // menu_param is aliased straight to content here, so no copy step is needed as in
        // queryCalc.
        JSONObject json = dao.queryJSON("select id,menu_param content,menu_type from sys_menus where sys_menus.id=?", param.getString("id"));
        if (json.isEmpty()) {
            return ResultT.fail("没有对应的菜单");
        }
        if (json.getString("menuType").equals("0")) {
            return ResultT.fail("一级菜单不能设置请求参数");
        }
        return ResultT.success(json);
    }

    @RequestMapping("saveParam")
    public ResultT saveParam(@RequestBody JSONObject param) {
        // Stores content as menu_param; saveParam and queryParam exist only for PC menus.
        dao.executeUpdate("update sys_menus set menu_param=? where id=?", param.getString("content"), param.getString("id"));
        return ResultT.success();
    }

    @RequestMapping("queryFunctions")
    public ResultT queryFunctions() {
        // Delegates to FuncServ.queryPageTree with the flag set to true.
        return ResultT.success(funcServ.queryPageTree(true));
    }


    @PostMapping(value = "userMenus", produces = "application/json;charset=UTF-8")
    public ResultT userMenus() {
        // Both values come from UserThreadLocalUtils for the current request thread.
        String orgCode = UserThreadLocalUtils.getOrgCode();
        String userName = UserThreadLocalUtils.getUserName();
        List<String> menuIds = new ArrayList<>();

        // A user whose name matches autocode_platform.system_user, ignoring case, gets every menu
        // flagged is_system.
        String systemUser = dao.queryValue("select system_user from autocode_platform", String.class);
        if (userName.equalsIgnoreCase(systemUser)) {
            List<String> systemMenus = dao.queryListValue("select id from sys_menus where is_system='Y'", String.class);
            menuIds.addAll(systemMenus);
        }

        // The manager of the current org gets the is_manager menus that are either assigned to
        // this org or public.
        String orgManager = dao.queryValue("select org_manager from sys_organ where code=?", String.class, orgCode);
        if (userName.equalsIgnoreCase(orgManager)) {
            List<String> managerMenus = dao.queryListValue("select id from sys_menus t1 where t1.is_manager='Y' and (exists(select 1 from sys_organ_menu t2 where t1.id=t2.menu_id and t2.org_code=?) or t1.is_public='Y')", String.class, orgCode);
            menuIds.addAll(managerMenus);
        }

        // Any user gets the menus linked to their roles in this org, provided each menu is
        // assigned to the org or public.
        String sql = """
                select
                    t3.menu_id
                from
                    sys_role_users t2,sys_role_menus t3
                where
                    t2.org_code=? and t2.username=? and t2.role_id=t3.role_id
                    and
                    (
                        exists(select 1 from sys_organ_menu t4 where t4.menu_id=t3.menu_id and t4.org_code=t2.org_code)
                        or
                        exists(select 1 from sys_menus t1 where t1.id=t3.menu_id and t1.is_public='Y')
                    )
                """;
        List<String> roleMenus = dao.queryListValue(sql, String.class, orgCode, userName);
        menuIds.addAll(roleMenus);

        // Adds the parents of the collected ids and those parents' parents, enough to reach the
        // root of a three-level tree. For example, leaf C under B under A brings in B through the
        // first branch and A through the second. Top-level rows add "-1". Duplicate ids from
        // overlapping sources only repeat entries in the in lists.
        if (!menuIds.isEmpty()) {
            String parentSql = "select distinct parent_id from sys_menus where id in (?)  or id in (select parent_id from sys_menus t2 where t2.id in (?))";
            List<String> parentIds = dao.queryListValue(parentSql, String.class, menuIds, menuIds);
            menuIds.addAll(parentIds);
        }

        JSONArray menus = new JSONArray();
        if (!menuIds.isEmpty()) {
            // The ordering gives commonTree rows level by level, with siblings by sort_no.
            menus = dao.queryJSONArray("select * from sys_menus where id in (?)  order by menu_type,sort_no ", menuIds);
        }
        //区分前后端定制名称
        for (int i = 0; i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            String showName = menu.getString("showName");
            if (showName != null && !showName.isBlank()) {
                menu.put("name", showName);
            }
        }
        //处理菜单中的占位符
        menuServ.menuDeal(menus, "N");

        JSONArray menusTree = TreeUtils.commonTree(menus);
        return ResultT.success(menusTree);
    }

    @PostMapping(value = "mobileMenusTree", produces = "application/json;charset=UTF-8")
    public ResultT mobileMenusTree() {
        String orgCode = UserThreadLocalUtils.getOrgCode();
        String userName = UserThreadLocalUtils.getUserName();

        // App menus require both a role link and an org assignment. Unlike userMenus, there is no
        // public, system or manager path.
        String sql = "select t1.menu_id from sys_role_users t0,app_role_menus t1,app_organ_menu t2 where t0.org_code=? and t0.username=? and t0.role_id=t1.role_id and t1.menu_id=t2.menu_id and t0.org_code=t2.org_code";

        List<String> menuIds = dao.queryListValue(sql, String.class, orgCode, userName);

        if (!menuIds.isEmpty()) {
            // Adds parents and grandparents, as in userMenus, but from app_menus.
            String parentSql = "select distinct parent_id from app_menus where id in (?)  or id in (select parent_id from app_menus t2 where t2.id in (?))";
            List<String> parentIds = dao.queryListValue(parentSql, String.class, menuIds, menuIds);
            menuIds.addAll(parentIds);
        }

        JSONArray menus = new JSONArray();
        if (!menuIds.isEmpty()) {
            menus = dao.queryJSONArray("select * from app_menus where id in (?) order by menu_type,sort_no ", menuIds);
        }
        //区分前后端定制名称
        for (int i = 0; i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            String showName = menu.getString("showName");
            if (showName != null && !showName.isBlank()) {
                menu.put("name", showName);
            }
        }
        //处理菜单中的占位符
        menuServ.menuDeal(menus, "Y");

        JSONArray menusTree = TreeUtils.commonTree(menus);

        // Only top-level nodes that have at least one child are kept, so empty groups are dropped.
        JSONArray orgMenus = new JSONArray();
        for (int i = 0; i < menusTree.size(); i++) {
            JSONObject parentMenu = menusTree.getJSONObject(i);
            JSONArray childMenus = parentMenu.getJSONArray("children");
            if (childMenus != null && !childMenus.isEmpty()) {
                orgMenus.add(parentMenu);
            }
        }
        return ResultT.success(orgMenus);
    }


    @PostMapping(value = "mobileMenus", produces = "application/json;charset=UTF-8")
    public ResultT mobileMenus() {
        String orgCode = UserThreadLocalUtils.getOrgCode();
        String userName = UserThreadLocalUtils.getUserName();

        String sql = "select t1.menu_id from sys_role_users t0,app_role_menus t1,app_organ_menu t2 where t0.org_code=? and t0.username=? and t0.role_id=t1.role_id and t1.menu_id=t2.menu_id and t0.org_code=t2.org_code";

        // Same id query as mobileMenusTree.
        List<String> menuIds = dao.queryListValue(sql, String.class, orgCode, userName);

        JSONArray menus = new JSONArray();
        if (!menuIds.isEmpty()) {
            // Only the menus and their direct parents are loaded in one query; grandparents are
            // not added here.
            menus = dao.queryJSONArray("select * from app_menus where id in (?) " +
                            " or id in (select parent_id from app_menus t2 where t2.id in (?)) " +
                            " order by menu_type,sort_no ",
                    menuIds,
                    menuIds
            );
        }
        //区分前后端定制名称
        for (int i = 0; i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            String showName = menu.getString("showName");
            if (showName != null && !showName.isBlank()) {
                menu.put("name", showName);
            }
        }
        //处理菜单中的占位符
        menuServ.menuDeal(menus, "Y");

        JSONArray menusTree = TreeUtils.commonTree(menus);

        // Returns the children of every root flattened into one list. For example, roots A{B, C}
        // and D{E} yield [B, C, E], each with its own children.
        JSONArray orgMenus = new JSONArray();
        for (int i = 0; i < menusTree.size(); i++) {
            JSONObject parentMenu = menusTree.getJSONObject(i);
            JSONArray childMenus = parentMenu.getJSONArray("children");
            if (childMenus != null && !childMenus.isEmpty()) {
                orgMenus.addAll(childMenus);
            }
        }
        return ResultT.success(orgMenus);
    }

    @PostMapping(value = "userMenusCounter", produces = "application/json;charset=UTF-8")
    public ResultT userMenusCounter(HttpServletRequest request) {
        // Clearing first means no user left on this thread from earlier work survives; this
        // endpoint sets its own user from the token.
        UserThreadLocalUtils.clear();
        String token = request.getHeader(PlatformConfig.tokenKey);
        if (StrUtil.isBlank(token)) {
            return ResultT.fail("token is null");
        }
        // The token comes from the header named by PlatformConfig.tokenKey, and a blank or unknown
        // token fails before any lookup of menus.
        JSONObject user = cacheUtil.getTokenUserNoPostponed(token, "N");
        if (user == null) {
            return ResultT.fail("token is invalid");
        }
        // The user and token go on the thread so code called later on this thread, such as
        // MenuServ, sees this user.
        UserThreadLocalUtils.put(user);
        UserThreadLocalUtils.setToken(token);

        //菜单与计数标识的对应关系
        JSONObject counterMenus = user.getJSONObject("counterMenus");
        // The map's values are counter identifiers; they are gathered so MenuServ can compute all
        // counts in one call.
        List<String> annotationList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : counterMenus.entrySet()) {
            annotationList.add(entry.getValue().toString());
        }
        JSONObject menuCounters = new JSONObject();
        Map<String, Integer> menuCountMap = menuServ.menuCounter(annotationList);
        for (Map.Entry<String, Object> entry : counterMenus.entrySet()) {
            // Each menu key gets the count for its identifier, or -1 when none was returned. For
            // example, {m1: "x"} with no "x" in the result gives {m1: -1}.
            menuCounters.put(entry.getKey(), menuCountMap.getOrDefault(entry.getValue().toString(), -1));
        }
        return ResultT.success(menuCounters);
    }

    @PostMapping(value = "saveOrganMenus", produces = "application/json;charset=UTF-8")
    @ResponseBody
    @Transactional
    public ResultT saveOrganMenus(@RequestBody JSONObject param) {
        String orgCode = param.getString("orgCode");
        JSONArray checkedKeys = param.getJSONArray("checkedKeys");

        // Any menu that is the parent of another row counts as a non-leaf. Checked parent ids are
        // dropped, and only leaves are stored: checked [A, B, C] where A holds B and C stores B
        // and C.
        String sql1 = "select distinct parent_id from sys_menus";
        List<String> parentIds = dao.queryListValue(sql1, String.class);

        List<String> leafMenus = new ArrayList<>();
        for (int i = 0; i < checkedKeys.size(); i++) {
            String menuId = checkedKeys.getString(i);
            if (!parentIds.contains(menuId)) {
                leafMenus.add(menuId);
            }
        }

        // The org keeps only links to the checked leaves. With no leaves the separate statement
        // deletes every link, because an empty "not in" list cannot be bound.
        if (!leafMenus.isEmpty()) {
            String sql = "delete from sys_organ_menu where org_code=? and menu_id not in (?)";
            dao.executeUpdate(sql, orgCode, leafMenus);
        } else {
            String sql = "delete from sys_organ_menu where org_code=?";
            dao.executeUpdate(sql, orgCode);
        }

        if (!leafMenus.isEmpty()) {
            // Role links of this org's non-public roles lose menus outside the new leaf set, so a
            // role cannot keep a menu the org no longer has.
            String sql = "delete from sys_role_menus t1 where exists(select 1 from sys_roles t2 where t2.is_public='N' and t2.org_code=? and t1.role_id=t2.id) and t1.menu_id not in (?)";
            dao.executeUpdate(sql, orgCode, leafMenus);
        } else {
            String sql = "delete from sys_role_menus t1 where exists(select 1 from sys_roles t2 where t2.is_public='N' and t2.org_code=? and t1.role_id=t2.id)";
            dao.executeUpdate(sql, orgCode);
        }


        String sql2 = "select menu_id from sys_organ_menu where org_code=?";
        List<String> existsMenus = dao.queryListValue(sql2, String.class, orgCode);

        // Leaves already linked keep their existing rows and ids; only the new ones are inserted,
        // each with a fresh ULID.
        leafMenus.removeAll(existsMenus);
        String sql3 = "insert into sys_organ_menu(id,org_code,menu_id) values(?,?,?)";
        for (String menuId : leafMenus) {
            dao.executeUpdate(sql3, IdWorker.ulid(), orgCode, menuId);
        }

        return ResultT.success();
    }


    /**
     * Same steps as saveOrganMenus on app_organ_menu and app_role_menus. The roles are still read
     * from sys_roles.
     */
    @PostMapping(value = "saveAppOrganMenus", produces = "application/json;charset=UTF-8")
    @ResponseBody
    @Transactional
    public ResultT saveAppOrganMenus(@RequestBody JSONObject param) {
        String orgCode = param.getString("orgCode");
        JSONArray checkedKeys = param.getJSONArray("checkedKeys");

        String sql1 = "select distinct parent_id from app_menus";
        List<String> parentIds = dao.queryListValue(sql1, String.class);

        List<String> leafMenus = new ArrayList<>();
        for (int i = 0; i < checkedKeys.size(); i++) {
            String menuId = checkedKeys.getString(i);
            if (!parentIds.contains(menuId)) {
                leafMenus.add(menuId);
            }
        }

        if (!leafMenus.isEmpty()) {
            String sql = "delete from app_organ_menu where org_code=? and menu_id not in (?)";
            dao.executeUpdate(sql, orgCode, leafMenus);
        } else {
            String sql = "delete from app_organ_menu where org_code=?";
            dao.executeUpdate(sql, orgCode);
        }

        if (!leafMenus.isEmpty()) {
            // As on the PC side, the separate statement handles an empty leaf set.
            String sql = "delete from app_role_menus t1 where exists(select 1 from sys_roles t2 where t2.is_public='N' and t2.org_code=? and t1.role_id=t2.id) and t1.menu_id not in (?)";
            dao.executeUpdate(sql, orgCode, leafMenus);
        } else {
            String sql = "delete from app_role_menus t1 where exists(select 1 from sys_roles t2 where t2.is_public='N' and t2.org_code=? and t1.role_id=t2.id)";
            dao.executeUpdate(sql, orgCode);
        }

        String sql2 = "select menu_id from app_organ_menu where org_code=?";
        List<String> existsMenus = dao.queryListValue(sql2, String.class, orgCode);

        leafMenus.removeAll(existsMenus);
        String sql3 = "insert into app_organ_menu(id,org_code,menu_id) values(?,?,?)";
        for (String menuId : leafMenus) {
            dao.executeUpdate(sql3, IdWorker.ulid(), orgCode, menuId);
        }
        return ResultT.success();
    }

    /**
     * The request body is not read; the tree comes from MenuServ.organMenus with the flag true.
     */
    @PostMapping(value = "organMenus", produces = "application/json;charset=UTF-8")
    @ResponseBody
    @Transactional
    public ResultT organMenus(@RequestBody JSONObject param) {
        JSONArray organMenus = menuServ.organMenus(true);
        return ResultT.success(organMenus);
    }
}
