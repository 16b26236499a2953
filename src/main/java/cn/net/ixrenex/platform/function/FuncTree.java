/*
 * REST endpoints under /platform/funcTree serve the page tree from FuncServ, delete pages,
 * applications or categories, trigger FuncServ sync and batch release, and export or import
 * released page versions as a Base64-encoded JSON file. The export links ac_category, ac_page and
 * ac_page_versions rows by id and parentId into a category → application → page → version nesting.
 * The import walks that same nesting and upserts each level. Both directions rely on the single
 * ac_setting.appid value. Export first aligns it with the licence appid, and import rejects a file
 * whose appid differs from it.
 */
package cn.net.ixrenex.platform.function;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.function.service.FuncServ;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController("platformFuncTree")
@RequestMapping("/platform/funcTree")
public class FuncTree {

    /**
     * Every SQL statement in this controller runs through this Dao bean, which is selected by the
     * "dictDao" qualifier.
     */
    private final Dao dictDao;
    private final FuncServ funcServ;

    public FuncTree(@Qualifier("dictDao") Dao dictDao, FuncServ funcServ) {
        this.dictDao = dictDao;
        this.funcServ = funcServ;
    }

    @RequestMapping("load")
    public ResultT load() {
        JSONArray tree = funcServ.queryPageTree();
        return ResultT.success(tree);
    }

    @RequestMapping("del")
    @Transactional
    public ResultT del(@RequestBody JSONObject jsonObject) {
        // A null type makes the String switch throw NullPointerException. An unrecognised type
        // deletes nothing but still returns success.
        String type = jsonObject.getString("type");
        switch (type) {
            case "page" -> {
                // Version rows go before the page row they belong to, so no version rows are left
                // for a page that no longer exists.
                dictDao.executeUpdate("delete from ac_page_versions where page_id = ?", new Object[]{jsonObject.getString("id")});
                dictDao.executeUpdate("delete from ac_page where id = ?", new Object[]{jsonObject.getString("id")});
            }
            case "application" -> {
                // An application owns the ac_page rows whose category_code equals its code, so it
                // is deleted only when no page refers to it.
                int num = dictDao.queryValue("select count(*) from ac_page where category_code=?", Integer.class, new Object[]{jsonObject.getString("code")});
                if (num > 0) {
                    return ResultT.fail("目录下存在子数据，请先删除子数据！");
                }
                // The type filter keeps a category row that shares the same code from being
                // deleted as well.
                dictDao.executeUpdate("delete from ac_category where code = ? and type='application' ", new Object[]{jsonObject.getString("code")});
            }
            case "category" -> {
                // Only child ac_category rows are counted here, because pages hang off
                // applications and are checked in the application branch.
                int num = dictDao.queryValue("select count(*) from ac_category where parent_code=?", Integer.class, new Object[]{jsonObject.getString("code")});
                if (num > 0) {
                    return ResultT.fail("目录下存在子数据，请先删除子数据！");
                }
                dictDao.executeUpdate("delete from ac_category where code = ? and type='category'", new Object[]{jsonObject.getString("code")});
            }
        }
        return ResultT.success();
    }

    @RequestMapping("syncFunc")
    public ResultT syncFunc() {
        // The sync step runs first so that batchRelease works on the synchronised pages.
        funcServ.syncFunc();
        return ResultT.success();
    }

    @RequestMapping("syncFuncAndRelease")
    public ResultT syncFuncAndRelease() {
        funcServ.syncFunc();
        funcServ.batchRelease();
        return ResultT.success();
    }

    /**
     * Returns the same tree as load.
     */
    @RequestMapping("selectPages")
    public ResultT selectPages() {
        JSONArray tree = funcServ.queryPageTree();
        return ResultT.success(tree);
    }

    /**
     * 导出所选页面的发布版本、目录信息和appid，
     * Base64编码后作为文件下载。
     * 当前appid与ac_setting中的不一致时，先清空发布版本并更新appid。
     */
    @RequestMapping("downLoadRealsePage")
    public ResponseEntity<byte[]> downLoadRealsePage(@RequestBody JSONArray param) {
        // A licence appid is required because it is written into the export and copied into
        // ac_setting.
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if (appInfo == null) {
            throw new RuntimeException("没有设置授权信息，请登陆(https://license-portal.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        JSONObject acSetting = dictDao.queryJSON("select appid from ac_setting", new Object[]{});
        // With no ac_setting row, or a stored appid that differs, every page version is deleted
        // and every page's version and max_version is reset to -1. After that reset the version
        // window below matches nothing, so each exported page has an empty children list.
        if (acSetting.isEmpty() || !appInfo.getAppid().equals(acSetting.getString("appid"))) {
            dictDao.execute("delete from ac_page_versions");
            dictDao.executeUpdate("update ac_page set max_version=?,version=?", new Object[]{-1, -1});
            if (acSetting.isEmpty()) {
                dictDao.executeUpdate("insert into ac_setting(appid) values(?)", new Object[]{appInfo.getAppid()});
            } else {
                dictDao.executeUpdate("update ac_setting set appid=?", new Object[]{appInfo.getAppid()});
            }
        }
        // parse walks the client's selection tree recursively and collects only the ids of nodes
        // typed "page".
        List<String> pageList = new ArrayList<>();
        parse(pageList, param);
        if (pageList.isEmpty()) {
            throw new RuntimeException("至少选择一个要下载的页面！");
        }
        //tree上代码的基本信息
        JSONArray pageArrays = dictDao.queryJSONArray("select * from ac_page where id in (?)", new Object[]{pageList});
        //取当前版本到最大版本之间的发布版本
        JSONArray pageVersions = dictDao.queryJSONArray("" +
                        "select t2.* from ac_page t1,ac_page_versions t2 " +
                        "where t1.id in (?) and t1.id=t2.page_id and t2.version>=t1.version and t2.version<=t1.max_version",
                new Object[]{pageList});
        // Each page becomes a tree node under its application: parentId "application_" +
        // categoryCode. Its release versions, matched by pageId, become its children.
        int len2 = pageArrays.size();
        for (int i = 0; i < len2; i++) {
            JSONObject page = pageArrays.getJSONObject(i);
            page.put("parentId", "application_" + page.getString("categoryCode"));
            page.put("type", "page");
            JSONArray children = new JSONArray();
            // Every version row is compared with every page. For example, 3 pages and 10 versions
            // give 30 comparisons.
            for (int j = 0, len3 = pageVersions.size(); j < len3; j++) {
                JSONObject pageVersion = pageVersions.getJSONObject(j);
                String pageId = pageVersion.getString("pageId");
                if (pageId.equals(page.getString("id"))) {
                    children.add(pageVersion);
                }
            }
            // Either branch leaves a children array on each page, and the import loop reads that
            // array with no null check.
            if (children.isEmpty()) {
                page.put("children", new JSONArray());
            } else {
                page.put("children", children);
            }
        }
        JSONArray arrays = new JSONArray();

        // Every category is fetched, whether or not it holds a selected page. Categories that end
        // up with an empty or missing children array are removed by the filter below.
        JSONArray categorys = dictDao.queryJSONArray("select * from ac_category where type='category' order by code");
        for (int i = 0; i < categorys.size(); i++) {
            JSONObject category = categorys.getJSONObject(i);
            category.put("id", "category_" + category.getString("code"));
            category.put("parentId", "0");
        }
        arrays.addAll(categorys);
        // Only applications that contain at least one selected page are included, so unselected
        // applications never appear in the file.
        JSONArray applications = dictDao.queryJSONArray("select * from ac_category t1 where type='application' and exists(select 1 from ac_page t2 where t1.code=t2.category_code and t2.id in (?)) order by code", new Object[]{pageList});
        // The array is filled before the ids are set, but it holds the same objects, so the id and
        // parentId changes made below are still seen by commonTree.
        arrays.addAll(applications);
        int len = applications.size();
        for (int i = 0; i < len; i++) {
            JSONObject application = applications.getJSONObject(i);
            // The "category_" / "application_" prefixes keep category, application and page ids
            // from colliding when everything is linked in one flat list.
            application.put("id", "application_" + application.getString("code"));
            application.put("parentId", "category_" + application.getString("parentCode"));
        }
        arrays.addAll(pageArrays);
        JSONArray treeArray = TreeUtils.commonTree(arrays);
        // 去除空目录
        JSONArray downloadPage = new JSONArray();
        for (int i = 0; i < treeArray.size(); i++) {
            JSONObject json = treeArray.getJSONObject(i);
            // Only entries of the built tree that have a non-empty children array are kept.
            if (json.getJSONArray("children") != null && !json.getJSONArray("children").isEmpty()) {
                downloadPage.add(json);
            }
        }
        JSONObject downLoadJSON = new JSONObject();
        downLoadJSON.put("downloadPage", downloadPage);
        // The appid is stored with the tree so that the import can refuse files from a server with
        // a different ac_setting appid.
        downLoadJSON.put("appid", appInfo.getAppid());
        //文件名采用 lg_yyyyMMddHHmmss.lg
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String fileName = "lg_" + LocalDateTime.now().format(formatter) + ".lg";
        // The UTF-8 JSON is Base64-encoded, and upLoadRealsePage reverses exactly these two steps.
        byte[] encodeBytes = Base64.getEncoder().encode(downLoadJSON.toJSONString().getBytes(StandardCharsets.UTF_8));
        //文件下载
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The generated name contains only letters, digits, '_' and '.', so URL-encoding leaves it
        // unchanged.
        headers.add("file-name", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        return new ResponseEntity<>(encodeBytes, headers, HttpStatus.OK);
    }

    /**
     * 导入下载的页面文件，文件中的appid与当前服务器不一致时拒绝导入。
     */
    @RequestMapping("upLoadRealsePage")
    @Transactional
    @ResponseBody
    public ResultT upLoadRealsePage(@RequestParam MultipartFile[] file) throws IOException {
        // Only the first uploaded file is read, and any others are ignored.
        if (file == null || file.length == 0) {
            return ResultT.fail("请选择需要上传的文件信息！");
        }
        //对文件内容进行Base64解码
        byte[] bytes = Base64.getDecoder().decode(new String(file[0].getBytes(), StandardCharsets.UTF_8));
        JSONObject fileJSON = JSON.parseObject(bytes);
        //对appid进行判断
        String appid = fileJSON.getString("appid");
        // A missing or blank appid is rejected with the same message as a mismatch.
        if (appid == null || appid.isBlank()) {
            throw new RuntimeException("appid不一致，不能进行代码导入！");
        }
        JSONObject acSetting = dictDao.queryJSON("select appid from ac_setting", new Object[]{});
        // The file's appid must equal this server's ac_setting appid. This is the value an export
        // on a server with the same licence appid writes into the file.
        if (acSetting.isEmpty() || !appid.equals(acSetting.getString("appid"))) {
            throw new RuntimeException("appid不一致，不能进行代码导入！");
        }
        //解析菜单树，保存目录、应用、页面及页面版本
        JSONArray tree = fileJSON.getJSONArray("downloadPage");
        for (int i = 0; i < tree.size(); i++) {
            JSONObject category = tree.getJSONObject(i);
            // Upsert by code and type: the row is updated first and inserted only when the update
            // changed 0 rows.
            int updateNum = dictDao.executeUpdate("update ac_category set label=?,parent_code=? where code=? and type=?", new Object[]{category.getString("label"), category.getString("parentCode"), category.getString("code"), category.getString("type")});
            if (updateNum == 0) {
                dictDao.executeUpdate("insert into ac_category(label,parent_code,code,type) values(?,?,?,?)", new Object[]{category.getString("label"), category.getString("parentCode"), category.getString("code"), category.getString("type")});
            }
            JSONArray applications = category.getJSONArray("children");
            for (int j = 0; j < applications.size(); j++) {
                JSONObject application = applications.getJSONObject(j);
                int updateNum2 = dictDao.executeUpdate("update ac_category set label=?,parent_code=? where code=? and type=?", new Object[]{application.getString("label"), application.getString("parentCode"), application.getString("code"), application.getString("type")});
                if (updateNum2 == 0) {
                    dictDao.executeUpdate("insert into ac_category(label,parent_code,code,type) values(?,?,?,?)", new Object[]{application.getString("label"), application.getString("parentCode"), application.getString("code"), application.getString("type")});
                }
                JSONArray pages = application.getJSONArray("children");
                for (int k = 0; k < pages.size(); k++) {
                    JSONObject page = pages.getJSONObject(k);
                    // An existing page gets only its label, version and max_version refreshed.
                    // category_code, code and app_type are set only when the page is inserted.
                    // getIntValue gives 0 for a missing number.
                    int updateNum3 = dictDao.executeUpdate("update ac_page set label=?,version=?,max_version=? where id=?", new Object[]{page.getString("label"), page.getIntValue("version"), page.getIntValue("maxVersion"), page.getString("id")});
                    if (updateNum3 == 0) {
                        dictDao.executeUpdate("insert into ac_page(label,id,category_code,code,app_type,version,max_version) values(?,?,?,?,?,?,?)", new Object[]{page.getString("label"), page.getString("id"), page.getString("categoryCode"), page.getString("code"), page.getString("appType"), page.getIntValue("version"), page.getIntValue("maxVersion")});
                    }
                    JSONArray pageVersions = page.getJSONArray("children");
                    for (int z = 0; z < pageVersions.size(); z++) {
                        JSONObject pageVersion = pageVersions.getJSONObject(z);
                        // A version is inserted only when no row with the same page_id and version
                        // exists. Existing version rows are never overwritten.
                        int updateNum4 = dictDao.queryValue("select count(*) from ac_page_versions where page_id=? and version=?",
                                Integer.class,
                                new Object[]{pageVersion.getString("pageId"), pageVersion.getIntValue("version")});
                        if (updateNum4 == 0) {
                            // The whole exported version object, with all its columns, is passed
                            // to createJSON for ac_page_versions.
                            dictDao.createJSON(pageVersion, "ac_page_versions");
                        }
                    }
                }
            }
        }
        return ResultT.success();
    }

    /**
     * 收集树中所有page节点的id
     */
    private void parse(List<String> contain, JSONArray param) {
        for (int i = 0; i < param.size(); i++) {
            JSONObject json = param.getJSONObject(i);
            String type = json.getString("type");
            // A null type throws NullPointerException. Non-page nodes are searched through their
            // children, and a page's own children (its versions) are never scanned.
            if (type.equals("page")) {
                contain.add(json.getString("id"));
            } else {
                JSONArray children = json.getJSONArray("children");
                if (children != null) {
                    this.parse(contain, children);
                }
            }
        }
    }
}
