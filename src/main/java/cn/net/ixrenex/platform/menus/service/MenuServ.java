/*
 * Builds menu trees limited to what the current organization may see, and decorates menus with
 * live counters. organMenus and organAppMenus gather the allowed ids, add their ancestors so the
 * tree has its folder nodes, load the rows and hand them to TreeUtils.commonTree. menuDeal walks a
 * flat menu list and records in the cached token user which menus need counting. It then has
 * menuCounter run the matching MenuCounter beans and writes each result back.
 */
package cn.net.ixrenex.platform.menus.service;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.menus.MenuAnnotation;
import cn.net.ixrenex.platform.menus.MenuCounter;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("platformMenuServ")
public class MenuServ {
    private final AutoCacheUtil cacheUtil;
    private final Dao dao;

    public MenuServ(AutoCacheUtil cacheUtil, Dao dao){
        this.cacheUtil = cacheUtil;
        this.dao = dao;
    }

    public Map<String, Integer> menuCounter(List<String> annotationNames){
        Map<String,Integer> counterMap = new HashMap<>();
        List<MenuCounter> beans = SpringBeanFactory.getBeansByType(MenuCounter.class);
        for(MenuCounter menuCounter : beans){
            MenuAnnotation menuAnnotation = menuCounter.getClass().getAnnotation(MenuAnnotation.class);
            if(menuAnnotation != null){
                String annotationName = menuAnnotation.value();
                if(annotationNames.contains(annotationName)){
                    int num = menuCounter.counter();
                    counterMap.put(annotationName,num);
                }
            }
        }
        return counterMap;
    }

    public JSONArray organMenus(boolean disable){
        String orgCode = UserThreadLocalUtils.getOrgCode();
        List<String> menuIds = dao.queryListValue("select menu_id from sys_organ_menu where org_code=?",String.class,orgCode);
        //查询公共要显示的菜单
        List<String> publicMenuIds = dao.queryListValue("select id from sys_menus where is_public='Y'",String.class);
        // Public menus are merged with the organization's own grants; an id present in both
        // appears twice, which the in-query tolerates.
        menuIds.addAll(publicMenuIds);
        if(!menuIds.isEmpty()){
            // Adds two levels of ancestors. The first condition yields the parents of the chosen
            // menus, and the second yields the parents of those parents, so a third-level menu
            // still gets both of its folders.
            String parentSql = "select distinct parent_id from sys_menus where id in (?) ";
            parentSql += " or id in (select parent_id from sys_menus t2 where t2.id in (?))";
            List<String> parentIds = dao.queryListValue(parentSql,String.class,menuIds,menuIds);
            menuIds.addAll(parentIds);
        }
        JSONArray menus = new JSONArray();
        // With no ids at all, an empty array goes to the tree builder instead of running a query
        // with an empty in-list.
        if(!menuIds.isEmpty()){
            if(disable){
                // The constant column adds disabled=true to every row, and ordering by menu_type
                // then sort_no fixes sibling order before the tree is built.
                menus = dao.queryJSONArray("select *,true 'disabled' from sys_menus where id in (?)  order by menu_type,sort_no ",menuIds);
            }else{
                menus = dao.queryJSONArray("select * from sys_menus where id in (?)  order by menu_type,sort_no ",menuIds);
            }

        }
        return TreeUtils.commonTree(menus);
    }

    /**
     * Same flow as organMenus over the app menu tables, but without public menus.
     */
    public JSONArray organAppMenus(boolean disable){
        String orgCode = UserThreadLocalUtils.getOrgCode();
        List<String> menuIds = dao.queryListValue("select menu_id from app_organ_menu where org_code=?",String.class,orgCode);
        if(!menuIds.isEmpty()){
            String parentSql = "select distinct parent_id from app_menus where id in (?) ";
            parentSql += " or id in (select parent_id from app_menus t2 where t2.id in (?))";
            List<String> parentIds = dao.queryListValue(parentSql,String.class,menuIds,menuIds);
            menuIds.addAll(parentIds);
        }
        JSONArray menus = new JSONArray();
        if(!menuIds.isEmpty()){
            if(disable){
                menus = dao.queryJSONArray("select *,true 'disabled' from app_menus where id in (?)  order by menu_type,sort_no ",menuIds);
            }else{
                menus = dao.queryJSONArray("select * from app_menus where id in (?)  order by menu_type,sort_no ",menuIds);
            }

        }
        return TreeUtils.commonTree(menus);
    }

    /**
     * Mutates the given menus in place; isMobile selects which token cache entry is read and
     * rewritten.
     */
    public void menuDeal(JSONArray menus,String isMobile){
        int len = menus.size();
        List<String> annotationList = new ArrayList<>();
        JSONObject counterMenus = new JSONObject();
        //先计算出所有需要计算属性，并放入对应注解key的list中
        for (int i = 0; i < len; i++) {
            JSONObject menu = menus.getJSONObject(i);
            if("Y".equals(menu.getString("hasCalc")) && StrUtil.isNotBlank(menu.getString("calcName"))){
                annotationList.add(menu.getString("calcName").trim());
                // counterMenus maps each menu id to its trimmed calc name and replaces any earlier
                // counterMenus on the cached user.
                counterMenus.put(menu.getString("id"),menu.getString("calcName").trim());
            }
            if(StrUtil.isBlank(menu.getString("icon"))){
                menu.put("icon","el-icon-folder");
            }
        }
        //将需要计算的菜单属性放入到缓存，后台使用
        JSONObject user = cacheUtil.getTokenUser(UserThreadLocalUtils.getToken(),isMobile);
        user.put("counterMenus",counterMenus);
        cacheUtil.setToken(UserThreadLocalUtils.getToken(),user,isMobile);

        //注册菜单计算
        Map<String,Integer> menuCountMap = menuCounter(annotationList);

        //将计算结果放入到对应的菜单数据项中
        for (int i = 0; i < len; i++) {
            JSONObject menu = menus.getJSONObject(i);
            String annotationName = menu.getString("calcName")==null?"":menu.getString("calcName").trim();
            if("Y".equals(menu.getString("hasCalc")) && StrUtil.isNotBlank(annotationName)){
                menu.put("counter",menuCountMap.getOrDefault(annotationName,-1));
            }else{
                menu.put("counter",-1);
            }
        }
    }
}
