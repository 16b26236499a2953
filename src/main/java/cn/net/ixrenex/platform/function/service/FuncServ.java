/*
 * Keeps the local ac_category, ac_page and ac_page_versions tables in line with a remote service
 * reached through AcWebClient, and records page release versions. queryPageTree builds a
 * category/application/page tree for selection. syncFunc upserts categories and pages from the
 * remote listing, deletes local ones the listing lacks, and calls getReleaseVersion for new or
 * outdated pages. pageRelease and batchRelease first run an appid check against ac_setting that
 * clears all versions when the appid differs. They then send each page's latest local version to
 * the remote release call. Each version-writing path stores the returned rows, prunes old versions
 * outside a window of 30 or 50, and sets the page's version and max_version.
 */
package cn.net.ixrenex.platform.function.service;

import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.design.vo.DeveloperInfo;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 功能控制服务层
 */
@Service("platformFuncServ")
public class FuncServ {

    private final Dao dictDao;

    private final AcWebClient acWebClient;

    public FuncServ(@Qualifier("dictDao") Dao dictDao, AcWebClient acWebClient) {
        this.dictDao = dictDao;
        this.acWebClient = acWebClient;
    }

    /**
     * 路由树
     */
    public JSONArray queryPageTree() {
        // Same as passing false, so every node in the tree stays selectable.
        return queryPageTree(false);
    }

    /**
     * 路由树
     *
     * @param onlySelectLeaf 是否只可以选择叶子节点
     */
    public JSONArray queryPageTree(boolean onlySelectLeaf) {
        // Nodes are linked by id/parentId strings. Categories are "category_<code>" under "0",
        // applications are "application_<code>" under "category_<parentCode>", and pages sit under
        // "application_<categoryCode>".
        JSONArray arrays = new JSONArray();
        JSONArray categorys = dictDao.queryJSONArray("select * from ac_category where type='category' order by code");
        for (int i = 0; i < categorys.size(); i++) {
            JSONObject category = categorys.getJSONObject(i);
            category.put("id", "category_" + category.getString("code"));
            category.put("parentId", "0");
            // When onlySelectLeaf is true, categories and applications are marked disabled. Pages
            // are never marked disabled and always carry isLeaf true.
            category.put("disabled", onlySelectLeaf);
        }
        arrays.addAll(categorys);
        JSONArray applications = dictDao.queryJSONArray("select * from ac_category where type='application' order by code");
        // The array is added before the id rewrite below. Because the objects are shared
        // references, the rewritten ids still reach the tree.
        arrays.addAll(applications);
        int len = applications.size();
        for (int i = 0; i < len; i++) {
            JSONObject application = applications.getJSONObject(i);
            application.put("id", "application_" + application.getString("code"));
            application.put("parentId", "category_" + application.getString("parentCode"));
            application.put("disabled", onlySelectLeaf);
        }
        JSONArray pageArrays = dictDao.queryJSONArray("select id,code,label,category_code  from ac_page order by code");
        int len2 = pageArrays.size();
        for (int i = 0; i < len2; i++) {
            JSONObject page = pageArrays.getJSONObject(i);
            page.put("parentId", "application_" + page.getString("categoryCode"));
            page.put("type", "page");
            page.put("isLeaf", true);
        }
        arrays.addAll(pageArrays);
        return TreeUtils.commonTree(arrays);
    }

    /**
     * 拉取页面对应最新版次信息
     * @param pageId 页面id
     */
    public void getReleaseVersion(String pageId) {
        // An unknown page id returns without doing anything, and the remote is not called.
        JSONObject json = dictDao.queryJSON("select * from ac_page where id=?", new Object[]{pageId});
        if (json.isEmpty()) {
            return;
        }
        JSONObject pageJson = new JSONObject();
        pageJson.put("categoryCode", json.getString("categoryCode"));
        pageJson.put("code", json.getString("code"));
        // 版次
        JSONArray versions= dictDao.queryJSONArray("select release_time,release_user,version from ac_page_versions where page_id=? order by release_time desc",new Object[]{pageId});
        if(versions.isEmpty()){
            pageJson.put("version", "-1");
        }else{
            pageJson.put("version",versions.getJSONObject(0).getString("version"));
            pageJson.put("releaseTime",versions.getJSONObject(0).getString("releaseTime"));
            pageJson.put("releaseUser",versions.getJSONObject(0).getString("releaseUser"));
        }
        // The developer login is checked after the local reads but before the remote call, so
        // nothing is written without it.
        DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
        if (developerInfo == null) {
            throw new RuntimeException("没有登陆开发者账号，请先在右上角的【开发者信息】栏中进行登陆！");
        }
        // Each element returned by the remote is inserted as a new ac_page_versions row, tagged
        // with this page id, the current time and the developer's username.
        JSONArray array = acWebClient.getReleaseVersion(pageJson);
        // 最大版次
        int maxVersion=0;
        for (int i = 0; i < array.size(); i++) {
            JSONObject releasePage = array.getJSONObject(i);
            releasePage.put("pageId",json.getString("id"));
            releasePage.put("updateTime",new Date());
            releasePage.put("updateUser",developerInfo.getUsername());
            // maxVersion ends as the version of the last array element, so the order the remote
            // returns decides it.
            maxVersion=releasePage.getIntValue("version");
            dictDao.createJSON(releasePage,"ac_page_versions");
        }
        // Keeps a window of recent versions. With maxVersion 45, rows below 15 are deleted and
        // versions 15 to 45 remain.
        if(maxVersion>30){
            dictDao.executeUpdate("delete from ac_page_versions where page_id=? and version<?",new Object[]{pageId,maxVersion-30});
        }
        // When the remote returns nothing, maxVersion stays 0 and ac_page is left untouched.
        if(maxVersion>0){
            dictDao.executeUpdate("update ac_page set max_version=?,version=? where id=?",new Object[]{maxVersion,maxVersion,pageId});
        }
    }

    /**
     * 同步路由数据
     */
    public void syncFunc() {
        JSONObject rs = acWebClient.getPages();
        // A response code of 0 counts as failure, and the remote msg becomes the exception text.
        if (rs.getIntValue("code") == 0) {
            throw new RuntimeException(rs.getString("msg"));
        }
        JSONArray categorys = rs.getJSONObject("data").getJSONArray("categorys");
        List<String> applicationCodes = new ArrayList<>();
        List<String> categoryCodes = new ArrayList<>();
        for (int i = 0; i < categorys.size(); i++) {
            JSONObject json = categorys.getJSONObject(i);
            // Works as an upsert keyed by code and type: it tries the update first and inserts
            // only when no row was changed.
            int updateNum = dictDao.executeUpdate("update ac_category set label=?,parent_code=? where code=? and type=?", new Object[]{json.getString("label"), json.getString("parentCode"), json.getString("code"), json.getString("type")});
            if (updateNum == 0) {
                dictDao.executeUpdate("insert into ac_category(label,parent_code,code,type) values(?,?,?,?)", new Object[]{json.getString("label"), json.getString("parentCode"), json.getString("code"), json.getString("type")});
            }
            if ("category".equals(json.getString("type"))) {
                categoryCodes.add(json.getString("code"));
            } else if ("application".equals(json.getString("type"))) {
                applicationCodes.add(json.getString("code"));
            }
        }
        // Pruning of each type runs only when the remote sent at least one code of that type, so
        // an empty list keeps every local row. Types other than category and application are
        // upserted but never pruned.
        if (!applicationCodes.isEmpty()) {
            dictDao.executeUpdate("delete from ac_category where type='application' and code not in (?)", new Object[]{applicationCodes});
        }
        if (!categoryCodes.isEmpty()) {
            dictDao.executeUpdate("delete from ac_category where type='category' and code not in (?)", new Object[]{categoryCodes});
        }
        // 查询现有的，以便判断哪些是多余的，那些是需要新增的
        Map<String, Object> pageIds = dictDao.queryMapVT("select id value,max_version text from ac_page");
        JSONArray pages = rs.getJSONObject("data").getJSONArray("pages");
        for (int i = 0; i < pages.size(); i++) {
            JSONObject page = pages.getJSONObject(i);
            // The local page id is categoryCode + "_" + code, so "crm" and "order" give
            // "crm_order".
            String id = page.getString("categoryCode") + "_" + page.getString("code");
            if (pageIds.containsKey(id)) {
                // 如果max_version为null，需要设置为0
                int curMaxVersion = pageIds.get(id)==null ? 0 : (int) pageIds.get(id);
                int remoteMaxVersion = page.getIntValue("maxVersion");
                // 当前最大版次小于远端的时候,更新新增版本数据，并更新当前max_version
                if (curMaxVersion < remoteMaxVersion && remoteMaxVersion > 0) {
                    // 拉取详细版本信息
                    getReleaseVersion(id);
                    dictDao.executeUpdate("update ac_page set label=? where id=?", new Object[]{page.getString("label"),  id});
                } else {
                    dictDao.executeUpdate("update ac_page set label=? where id=?", new Object[]{page.getString("label"),  id});
                }
                pageIds.remove(id);
            } else {
                // 新增
                dictDao.executeUpdate("insert into ac_page(label,id,category_code,code,app_type) values(?,?,?,?,?)", new Object[]{page.getString("label"), id, page.getString("categoryCode"), page.getString("code"), page.getString("appType")});
                // 拉取详细版本信息
                getReleaseVersion(id);
            }
        }
        // 删除多余的页面 删除多余页面对应的版本发布数据
        if(!pageIds.isEmpty()){
            // Version rows are deleted before their pages. The key set is bound to a single "in
            // (?)" placeholder.
            dictDao.executeUpdate("delete from ac_page_versions where page_id in (?)", new Object[]{pageIds.keySet()});
            dictDao.executeUpdate("delete from ac_page where id in (?)", new Object[]{pageIds.keySet()});
        }
    }

    /**
     * 发布页面，并拉取新增的版次信息
     * @param param 发布参数，id为页面id
     */
    public String pageRelease(JSONObject param){
        // 授权信息校验
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        // The same appid gate as the export endpoint runs here, before the page lookup.
        if(appInfo == null) {
            throw new RuntimeException("没有设置授权信息，请登陆(https://license-portal.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        JSONObject acSetting = dictDao.queryJSON("select appid from ac_setting", new Object[0]);
        // appid不匹配时，清除所有数据，并更新授权码
        if (acSetting.isEmpty() || !appInfo.getAppid().equals(acSetting.getString("appid"))) {
            dictDao.execute("delete from ac_page_versions");
            dictDao.executeUpdate("update ac_page set max_version=?,version=?", new Object[]{-1, -1});
            // 更新授权码
            if(acSetting.isEmpty()){
                dictDao.executeUpdate("insert into ac_setting(appid) values(?)",new Object[]{appInfo.getAppid()});
            }else {
                dictDao.executeUpdate("update ac_setting set appid=?", new Object[]{appInfo.getAppid()});
            }
        }
        JSONObject json = dictDao.queryJSON("select * from ac_page where id=?", new Object[]{param.getString("id")});
        if (json.isEmpty()) {
            // Results are strings prefixed "success:" or "fail:". An unknown page id reports
            // success with an empty message.
            return "success:";
        }
        JSONObject pageJson = new JSONObject();
        pageJson.put("categoryCode", json.getString("categoryCode"));
        pageJson.put("code", json.getString("code"));
        // 版次
        JSONArray versions= dictDao.queryJSONArray("select release_time,release_user,version from ac_page_versions where page_id=? order by release_time desc",new Object[]{param.getString("id")});
        if(versions.isEmpty()){
            pageJson.put("version", "-1");
        }else{
            pageJson.put("version",versions.getJSONObject(0).getString("version"));
            pageJson.put("releaseTime",versions.getJSONObject(0).getString("releaseTime"));
            pageJson.put("releaseUser",versions.getJSONObject(0).getString("releaseUser"));
        }
        JSONObject res = acWebClient.pageRelease(pageJson);
        // A remote code of 0 is returned as a fail string rather than thrown.
        if(res.getIntValue("code") == 0){
            return "fail:"+res.getString("msg");
        }
        // The developer login is checked only after the remote release call has succeeded, so a
        // fail result here comes after the remote side has already run.
        DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
        if (developerInfo == null) {
            return "fail:license授权文件异常或不存在，请更新授权文件！";
        }
        JSONArray array = res.getJSONArray("data");
        if(array == null || array.isEmpty()){
            return "success:" + res.getString("msg");
        }
        // 最大版次
        int maxVersion=0;
        for (int i = 0; i < array.size(); i++) {
            JSONObject releasePage = array.getJSONObject(i);
            releasePage.put("pageId",json.getString("id"));
            releasePage.put("updateTime",new Date());
            releasePage.put("updateUser",developerInfo.getUsername());
            maxVersion=releasePage.getIntValue("version");
            dictDao.createJSON(releasePage,"ac_page_versions");
        }
        // This window is 50 versions, not the 30 used in getReleaseVersion. With maxVersion 80,
        // rows below 30 are deleted.
        if(maxVersion>50){
            dictDao.executeUpdate("delete from ac_page_versions where page_id=? and version<?",new Object[]{param.getString("id"),maxVersion-50});
        }
        if(maxVersion>0){
            dictDao.executeUpdate("update ac_page set max_version=?,version=? where id=?",new Object[]{maxVersion,maxVersion,param.getString("id")});
        }
        return "success:更新成功";
    }

    /**
     * 同步设计器数据，并批量发布
     */
    public void batchRelease() {
        // 授权信息校验
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if(appInfo == null) {
            throw new RuntimeException("没有设置授权信息，请登陆(https://license-portal.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        JSONObject acSetting = dictDao.queryJSON("select appid from ac_setting", new Object[0]);
        // appid不匹配时，清除所有数据，并更新授权码
        if (acSetting.isEmpty() || !appInfo.getAppid().equals(acSetting.getString("appid"))) {
            dictDao.execute("delete from ac_page_versions");
            dictDao.executeUpdate("update ac_page set max_version=?,version=?", new Object[]{-1, -1});
            // 更新授权码
            if(acSetting.isEmpty()){
                dictDao.executeUpdate("insert into ac_setting(appid) values(?)",new Object[]{appInfo.getAppid()});
            }else {
                dictDao.executeUpdate("update ac_setting set appid=?", new Object[]{appInfo.getAppid()});
            }
        }
        // Without a developer login the method returns silently after the appid check, and no page
        // is released.
        DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
        if (developerInfo == null) {
            return;
        }
        // Pages are released one after another, with one remote call per page, and a failure skips
        // only that page.
        JSONArray pages = dictDao.queryJSONArray("select * from ac_page");
        for (int i = 0; i < pages.size(); i++) {
            JSONObject page=pages.getJSONObject(i);
            JSONObject pageJson = new JSONObject();
            pageJson.put("categoryCode", page.getString("categoryCode"));
            pageJson.put("code", page.getString("code"));
            // 版次
            JSONArray versions= dictDao.queryJSONArray("select release_time,release_user,version from ac_page_versions where page_id=? order by release_time desc",new Object[]{page.getString("id")});
            if(versions.isEmpty()){
                pageJson.put("version", "-1");
            }else{
                pageJson.put("version",versions.getJSONObject(0).getString("version"));
                pageJson.put("releaseTime",versions.getJSONObject(0).getString("releaseTime"));
                pageJson.put("releaseUser",versions.getJSONObject(0).getString("releaseUser"));
            }
            JSONObject res = acWebClient.pageRelease(pageJson);
            // Only code 1 counts as success here, whereas pageRelease treats only code 0 as
            // failure.
            if(res.getIntValue("code")!=1){
                continue;
            }
            JSONArray array = res.getJSONArray("data");
            if (array == null || array.isEmpty()) {
                continue;
            }
            // 最大版次
            int maxVersion = 0;
            for (int j = 0; j < array.size(); j++) {
                JSONObject releasePage = array.getJSONObject(j);
                releasePage.put("pageId", page.getString("id"));
                releasePage.put("updateTime", new Date());
                releasePage.put("updateUser", developerInfo.getUsername());
                maxVersion = releasePage.getIntValue("version");
                dictDao.createJSON(releasePage, "ac_page_versions");
            }
            if(maxVersion>50){
                dictDao.executeUpdate("delete from ac_page_versions where page_id=? and version<?",new Object[]{page.getString("id"),maxVersion-50});
            }
            if(maxVersion>0){
                dictDao.executeUpdate("update ac_page set max_version=?,version=? where id=?",new Object[]{maxVersion,maxVersion,page.getString("id")});
            }
        }
    }
}
