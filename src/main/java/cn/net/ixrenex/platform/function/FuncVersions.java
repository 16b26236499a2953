/*
 * Exposes HTTP endpoints over the ac_page and ac_page_versions tables through the injected
 * dictDao. They list one page's versions, page through the latest release of each page, and export
 * selected pages as a downloadable file. Before exporting, the code compares the license appid
 * with the one stored in ac_setting. When that row is missing or differs, it wipes all stored
 * versions and resets every page's version markers. It then hangs the chosen pages with their
 * versions under application and category nodes, builds a tree with TreeUtils.commonTree, and
 * returns the JSON as Base64 bytes.
 */
package cn.net.ixrenex.platform.function;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面发布版本的相关功能
 */
@RestController("platformFuncVersions")
@RequestMapping("/platform/funcVersions")
public class FuncVersions {

    /**
     * Every query in this controller goes through this one Dao, injected by the dictDao qualifier.
     */
    private final Dao dictDao;

    public FuncVersions(@Qualifier("dictDao") Dao dictDao) {
        this.dictDao = dictDao;
    }

    @RequestMapping("load")
    public ResultT load(@RequestBody JSONObject param) {
        // The only filter is the pageId key of the request body, and rows come back with the
        // highest version first.
        JSONArray array = dictDao.queryJSONArray("select page_id,release_time,release_user,update_time,update_user,version from ac_page_versions where page_id=? order by version desc", new Object[]{param.getString("pageId")});
        return ResultT.success(array);
    }

    /**
     * 发布日志查询
     */
    @RequestMapping("releaseLog")
    public ResultT releaseLog(@RequestBody JSONObject param) {
        JSONObject pagingData = param.getJSONObject("pagingData");
        // Joins each page with its version rows, and the where clause keeps only rows whose
        // version equals the page's max_version. Pages left at max_version -1 after a reset
        // therefore drop out of the log.
        SqlWrapperBuilder swb = new SqlWrapperBuilder("ac_page t1,ac_page_versions t2");
        swb.selectColumn("t2.page_id,t2.release_time,t2.release_user,t2.update_time,t2.update_user,t2.version,t1.label");
        swb.where("t1.id=t2.page_id and t1.max_version=t2.version");
        swb.orderBy("t2.release_time desc");
        // pagingData is handed over unchanged, and its expected shape is whatever queryPageAndData
        // reads.
        JSONObject rs = dictDao.queryPageAndData(swb, pagingData);
        return ResultT.success(rs);
    }

    /**
     * 导出版本文件
     */
    @RequestMapping("downLoadRealsePage")
    public ResponseEntity<byte[]> downLoadRealsePage(@RequestBody JSONArray param) {
        // 授权信息校验
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        // Without license info the export stops here, before any table is touched.
        if(appInfo == null) {
            throw new RuntimeException("没有设置授权信息，请登陆(https://license-portal.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        JSONObject acSetting = dictDao.queryJSON("select appid from ac_setting", new Object[0]);
        // appid不匹配时，清除所有数据，并更新授权码
        if (acSetting.isEmpty() || !appInfo.getAppid().equals(acSetting.getString("appid"))) {
            // Versions are deleted and every page is set to version and max_version -1 before the
            // appid is stored. After a reset, the version query further down finds no rows, so
            // each exported page gets an empty children list.
            dictDao.execute("delete from ac_page_versions");
            dictDao.executeUpdate("update ac_page set max_version=?,version=?", new Object[]{-1, -1});
            // 更新授权码
            if(acSetting.isEmpty()){
                dictDao.executeUpdate("insert into ac_setting(appid) values(?)",new Object[]{appInfo.getAppid()});
            }else {
                dictDao.executeUpdate("update ac_setting set appid=?", new Object[]{appInfo.getAppid()});
            }
        }
        // 选择的页面id
        List<String> pageList = new ArrayList<>();
        // Removes duplicate ids and keeps the first-seen order:
        // [{pageId:"a"},{pageId:"a"},{pageId:"b"}] becomes ["a","b"].
        for (int i = 0; i < param.size(); i++) {
            JSONObject page = param.getJSONObject(i);
            if (!pageList.contains(page.getString("pageId"))) {
                pageList.add(page.getString("pageId"));
            }
        }
        // An empty array in the body, or one whose ids all repeat, is rejected here.
        if (pageList.isEmpty()) {
            throw new RuntimeException("至少选择一个要下载的页面！");
        }
        // The whole id list is bound to a single "in (?)" placeholder, and Dao handles the
        // expansion.
        JSONArray pageArrays = dictDao.queryJSONArray("select * from ac_page where id in (?)", new Object[]{pageList});
        // Takes only versions between the page's current version and its max_version inclusive.
        // For example, version 3 with max_version 5 yields versions 3, 4 and 5.
        JSONArray pageVersions = dictDao.queryJSONArray("select t2.* from ac_page t1,ac_page_versions t2 where t1.id in (?) and t1.id=t2.page_id and t2.version>=t1.version and t2.version<=t1.max_version", new Object[]{pageList});
        // 路由下页面
        int len2 = pageArrays.size();
        // Each page is attached to the node id "application_" + categoryCode. Its versions are
        // found by scanning the whole version list for rows whose pageId equals the page id.
        for (int i = 0; i < len2; i++) {
            JSONObject page = pageArrays.getJSONObject(i);
            page.put("parentId", "application_" + page.getString("categoryCode"));
            page.put("type", "page");
            // 选择的页面的子版本
            JSONArray children=new JSONArray();
            int len3 = pageVersions.size();
            for (int j = 0; j < len3; j++) {
                JSONObject pageVersion = pageVersions.getJSONObject(j);
                String pageId = pageVersion.getString("pageId");
                if(pageId.equals(page.getString("id"))){
                    children.add(pageVersion);
                }
            }
            // Both branches store an array, so every page node ends up with a non-null children
            // list.
            if(children.isEmpty()){
                page.put("children",new JSONArray());
            }else {
                page.put("children", children);
            }
        }
        JSONArray arrays = new JSONArray();
        // 分类树
        JSONArray categorys = dictDao.queryJSONArray("select * from ac_category where type='category' order by code");
        // Categories become roots under parentId "0" with ids of the form "category_" + code, so
        // code "01" gives "category_01".
        for (int i = 0; i < categorys.size(); i++) {
            JSONObject category = categorys.getJSONObject(i);
            category.put("id", "category_" + category.getString("code"));
            category.put("parentId", "0");
        }
        arrays.addAll(categorys);
        // 应用树
        JSONArray applications = dictDao.queryJSONArray("select * from ac_category t1 where type='application' and exists(select 1 from ac_page t2 where t1.code=t2.category_code and t2.id in (?)) order by code", new Object[]{pageList});
        // The array is added before its ids are rewritten. This still works because addAll stores
        // the same JSONObject references, so the edits below show up in arrays.
        arrays.addAll(applications);
        int len = applications.size();
        for (int i = 0; i < len; i++) {
            JSONObject application = applications.getJSONObject(i);
            application.put("id", "application_" + application.getString("code"));
            application.put("parentId", "category_" + application.getString("parentCode"));
        }
        arrays.addAll(pageArrays);
        // 所有分类与应用树
        JSONArray treeArray = TreeUtils.commonTree(arrays);
        // 去除没有版本的应用或分类
        JSONArray downloadPage=new JSONArray();
        // Keeps only entries of the built tree array that have a non-empty children list.
        for (int i = 0; i < treeArray.size(); i++) {
            JSONObject json = treeArray.getJSONObject(i);
            if(json.getJSONArray("children")==null||json.getJSONArray("children").isEmpty()){
                continue;
            }
            downloadPage.add(json);
        }
        JSONObject downLoadJSON=new JSONObject();
        downLoadJSON.put("downloadPage",downloadPage);
        // The license appid travels inside the exported payload next to the tree.
        downLoadJSON.put("appid",appInfo.getAppid());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // The name is "lg_", then a 14-digit local timestamp, then ".lg".
        String fileName = "lg_" + LocalDateTime.now().format(formatter) + ".lg";
        // The body is the Base64 encoding of the UTF-8 JSON text, not the raw JSON.
        byte[] encodeBytes = Base64.getEncoder().encode(downLoadJSON.toJSONString().getBytes(StandardCharsets.UTF_8));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The URL-encoded file name is sent both in a custom file-name header and in
        // Content-Disposition.
        headers.add("file-name", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        return new ResponseEntity<>(encodeBytes, headers, HttpStatus.OK);
    }
}
