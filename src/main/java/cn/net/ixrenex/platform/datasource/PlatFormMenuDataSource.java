/*
 * Serves menu-authorization lookups for organizations. Two paged queries list the organizations
 * that are linked, or not linked, to one menu. Two tree queries return the whole menu tree plus
 * the menu ids to pre-check for one organization. Every method takes a JSON parameter object, and
 * a menuType value or the method chosen picks between the sys_* and app_* tables. The paged pair
 * build SQL with SqlWrapperBuilder and run a count query and then a page query through the shared
 * Dao; the tree pair shape menu rows with TreeUtils.commonTree and attach defaultCheckedKeys.
 */
package cn.net.ixrenex.platform.datasource;

import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
@AutoCodeQuery(value = "platformMenu",description = "组织机构菜单授权")
public class PlatFormMenuDataSource{

    private final Dao dao;

    /**
     * Constructor injection; the Dao is the class's only state and every query uses it.
     */
    public PlatFormMenuDataSource(Dao dao) {
        this.dao = dao;
    }

    /**
     * Returns one page of organizations that have a row for menuId in the organ-menu link table,
     * joined on t1.code = t2.org_code. The param object must hold pagingData and operData objects,
     * and a missing operData fails on the first getString call.
     */
    @AutoCodeQuery(value = "authOrgan",description = "查询该菜单没有授权的组织机构")
    public JSONObject authOrgan(JSONObject param){
        JSONObject pagingData = param.getJSONObject("pagingData");
        JSONObject operData = param.getJSONObject("operData");
        String menuId = operData.getString("menuId");
        if(menuId==null||menuId.isBlank()){
            throw new RuntimeException("menuId is null");
        }
        // A blank or absent menuType falls back to PC; only the exact string APP selects
        // app_organ_menu, so a lowercase app still uses sys_organ_menu.
        String menuType = operData.getString("menuType");
        if(menuType==null||menuType.isBlank()){
            menuType = "PC";
        }
        SqlWrapperBuilder swb;
        if("APP".equals(menuType)){
         swb= new SqlWrapperBuilder("sys_organ t1,app_organ_menu t2");
        }else{
            swb= new SqlWrapperBuilder("sys_organ t1,sys_organ_menu t2");
        }
        swb.where("t1.code=t2.org_code and t2.menu_id=?", menuId);
        String keyWord = operData.getString("keyWord");
        if(keyWord!=null&&!keyWord.isBlank()){
            // A keyword such as dev becomes %dev% and is bound twice, so it matches either code or
            // label as a substring; any % or _ in the keyword also acts as a LIKE wildcard.
            String likeKey = "%"+keyWord+"%";
            swb.where("(t1.code like ? or t1.label like ?)",likeKey,likeKey);
        }
        // Both wrappers come from the same builder after every condition is added, so the count
        // and the page share the same filters and parameters.
        SqlWrapper countSqlWrapper = swb.countSqlWrapper();
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        // The same pagingData object goes to the count call first, then to the page query, and is
        // returned itself, so anything those calls set on it reaches the caller.
        dao.pageInfo(pagingData, countSqlWrapper.getSql(), countSqlWrapper.getParams().toArray());
        JSONArray data = dao.queryJSONArrayByPage(sqlWrapper.getSql(), pagingData, sqlWrapper.getParams().toArray());
        JSONObject result = new JSONObject();
        result.put("data", data);
        result.put("pagingData", pagingData);
        return result;
    }

    /**
     * Follows the same flow as authOrgan but lists organizations that have no link row for menuId.
     * It uses a NOT EXISTS subquery over sys_organ alone, with no join, so each organization row
     * appears once.
     */
    @AutoCodeQuery(value = "notAuthOrgan",description = "查询该菜单没有授权的组织机构")
    public JSONObject notAuthOrgan(JSONObject param){
        JSONObject pagingData = param.getJSONObject("pagingData");
        JSONObject operData = param.getJSONObject("operData");
        String menuId = operData.getString("menuId");

        // Here menuType is defaulted before the menuId check; neither step depends on the other,
        // so the order changes nothing.
        String menuType = operData.getString("menuType");
        if(menuType==null||menuType.isBlank()) menuType = "PC";

        if(menuId==null||menuId.isBlank()){
            throw new RuntimeException("menuId is null");
        }
        SqlWrapperBuilder swb= new SqlWrapperBuilder("sys_organ t1");
        if("APP".equals(menuType)){
            swb.where("not exists(select 1 from app_organ_menu t2 where t1.code=t2.org_code and t2.menu_id=?)", menuId);
        }else{
            swb.where("not exists(select 1 from sys_organ_menu t2 where t1.code=t2.org_code and t2.menu_id=?)", menuId);
        }

        String keyWord = operData.getString("keyWord");
        if(keyWord!=null&&!keyWord.isBlank()){
            String likeKey = "%"+keyWord+"%";
            swb.where("(t1.code like ? or t1.label like ?)",likeKey,likeKey);
        }
        SqlWrapper countSqlWrapper = swb.countSqlWrapper();
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        dao.pageInfo(pagingData, countSqlWrapper.getSql(), countSqlWrapper.getParams().toArray());
        JSONArray data = dao.queryJSONArrayByPage(sqlWrapper.getSql(), pagingData, sqlWrapper.getParams().toArray());
        JSONObject result = new JSONObject();
        result.put("data", data);
        result.put("pagingData", pagingData);
        return result;
    }

    /**
     * Reads orgCode from the top level of param, not from operData. Returns the full sys_menus
     * tree ordered by sort_no, with defaultCheckedKeys holding the organization's menu ids plus
     * every public menu id.
     */
    @AutoCodeQuery(value = "organMenusTree",description = "查询组织机构已授权的菜单信息，树形结构显示")
    public JSONObject organMenusTree(JSONObject param){
        String orgCode = param.getString("orgCode");
        if(orgCode==null||orgCode.isBlank()){
            throw new RuntimeException("orgCode is null");
        }
        //所有菜单数据
        String sql1 = "select * from sys_menus order by sort_no";
        JSONArray array = dao.queryJSONArray(sql1);
        //菜单数据的树形结构
        JSONArray menuTree = TreeUtils.commonTree(array);
        //当前组织机构拥有的菜单清单
        String sql2="select menu_id from sys_organ_menu where org_code=?";
        List<String> checkedList1 = dao.queryListValue(sql2,String.class,orgCode);
        //公共菜单清单
        String sql3 = "select id from sys_menus where is_public='Y'";
        List<String> checkedList2 = dao.queryListValue(sql3,String.class);
        // A public id is appended only if it is not already present, so org [m1,m2] and public
        // [m2,m3] give [m1,m2,m3]; the add relies on queryListValue returning a modifiable list.
        for(String id:checkedList2){
            if(!checkedList1.contains(id)){
                checkedList1.add(id);
            }
        }
        //设置默认的选中状态--公共菜单默认选中，之前的菜单选中，其它菜单不选中
        String[] defaultCheckedKeys = checkedList1.toArray(new String[0]);
        JSONObject result = new JSONObject();
        result.put("data", menuTree);
        result.put("defaultCheckedKeys", defaultCheckedKeys);
        return result;
    }

    /**
     * App counterpart of organMenusTree over app_menus and app_organ_menu; it merges no public
     * menus, so defaultCheckedKeys is exactly the organization's own links.
     */
    @AutoCodeQuery(value = "appOrganMenusTree",description = "查询组织机构已授权的菜单信息，树形结构显示")
    public JSONObject appOrganMenusTree(JSONObject param){
        String orgCode = param.getString("orgCode");
        if(orgCode==null||orgCode.isBlank()){
            throw new RuntimeException("orgCode is null");
        }
        //所有菜单数据
        String sql1 = "select * from app_menus order by sort_no";
        JSONArray array = dao.queryJSONArray(sql1);
        //菜单数据的树形结构
        JSONArray menuTree = TreeUtils.commonTree(array);
        //当前组织机构拥有的菜单清单
        String sql2="select menu_id from app_organ_menu where org_code=?";
        List<String> checkedList1 = dao.queryListValue(sql2,String.class,orgCode);
        //设置默认的选中状态--已授权的菜单选中，其它菜单不选中
        String[] defaultCheckedKeys = checkedList1.toArray(new String[0]);
        JSONObject result = new JSONObject();
        result.put("data", menuTree);
        result.put("defaultCheckedKeys", defaultCheckedKeys);
        return result;
    }


}
