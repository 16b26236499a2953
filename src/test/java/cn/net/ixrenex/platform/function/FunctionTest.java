/*
 * Tests the page tree, page versions, release log and the import of released pages, all on data
 * with ids or codes starting with t_. Before each test, pages deletes that data and inserts
 * category t_c, its application t_a, and page t_a_p with versions 1 and 2. The import test builds
 * a .lg file as Base64-encoded JSON with the same nested shape and checks that its appid must
 * match ac_setting. The last test checks endpoints that refuse to work without a licence file or a
 * developer login.
 */
package cn.net.ixrenex.platform.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The page tree, versions and release log, the .lg import, and the licence gate of the rest. */
class FunctionTest extends Api {
    /**
     * The exact body the sync endpoints return when no licence is set.
     */
    private static final String REFUSAL = "没有设置授权信息，请登陆(https://license-server.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！";

    @BeforeEach
    void pages() {
        // The backslash escapes the underscore in LIKE, so only ids that really begin with "t_"
        // match; without it, an id such as "tx1" would match too.
        dao.executeUpdate("delete from ac_page_versions where page_id like 't\\_%'");
        dao.executeUpdate("delete from ac_page where id like 't\\_%'");
        dao.executeUpdate("delete from ac_category where code like 't\\_%'");
        dao.executeUpdate("insert into ac_category(code,type,label,parent_code) values('t_c','category','分类','0'),('t_a','application','应用','t_c')");
        dao.executeUpdate("insert into ac_page(id,code,label,category_code,version,max_version) values('t_a_p','p','页面','t_a',2,2)");
        dao.executeUpdate("insert into ac_page_versions(page_id,version,release_time,html) values('t_a_p',1,'2024-01-01','<p>1</p>'),('t_a_p',2,'2024-02-01','<p>2</p>')");
    }

    private JSONObject node(JSONArray tree, String id) {
        // Searches only the top level of the tree, and orElseThrow fails the test if the node is
        // missing.
        return tree.stream().map(JSONObject.class::cast).filter(n -> id.equals(n.getString("id"))).findFirst().orElseThrow();
    }

    @Test
    void treeVersionsAndLog() throws Exception {
        // Category nodes in the tree carry the id "category_" plus their code.
        JSONObject category = node(post("/platform/funcTree/load", "{}").getJSONArray("data"), "category_t_c");
        // The tree nests category, then application, then page, so the page sits two levels down.
        assertEquals("t_a_p", category.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        JSONObject disabled = node(post("/platform/menus/queryFunctions", "{}").getJSONArray("data"), "category_t_c");
        // In the menu's function list, the category node is marked disabled and only the pages
        // below it can be chosen.
        assertTrue(disabled.getBooleanValue("disabled"));
        assertTrue(post("/platform/funcTree/selectPages", "{}").toString().contains("t_a_p"));
        assertEquals("页面", post("/platform/funcInfo/load", JSONObject.of("id", "t_a_p")).getJSONObject("data").getString("label"));
        // Versions are listed newest first, so 2 comes before 1.
        assertEquals(List.of(2, 1), post("/platform/funcVersions/load", JSONObject.of("pageId", "t_a_p")).getJSONArray("data").stream()
                .map(v -> ((JSONObject) v).getIntValue("version")).toList());
        JSONObject log = post("/platform/funcVersions/releaseLog", JSONObject.of("pagingData", JSONObject.of("currentPage", 1, "pageSize", 100)));
        // Among the first 100 log rows, t_a_p appears once even though it has two versions.
        assertEquals(1, log.getJSONObject("data").getJSONArray("data").stream().filter(v -> "t_a_p".equals(((JSONObject) v).getString("pageId"))).count());
    }

    @Test
    void deletionsAreRefusedWhileChildrenExist() throws Exception {
        // A category, or an application, that still has children is refused with the same message.
        assertEquals("目录下存在子数据，请先删除子数据！", post("/platform/funcTree/del", JSONObject.of("type", "category", "code", "t_c")).getString("msg"));
        assertEquals("目录下存在子数据，请先删除子数据！", post("/platform/funcTree/del", JSONObject.of("type", "application", "code", "t_a")).getString("msg"));
        post("/platform/funcTree/del", JSONObject.of("type", "page", "id", "t_a_p"));
        // Deleting a page also deletes all its versions, which leaves the application empty, so
        // its deletion then succeeds.
        assertEquals(0, dao.queryValue("select count(*) from ac_page_versions where page_id='t_a_p'", Integer.class));
        assertEquals(1, post("/platform/funcTree/del", JSONObject.of("type", "application", "code", "t_a")).getIntValue("code"));
    }

    @Test
    void importReleasedPages() throws Exception {
        // ac_setting is left with a single row holding appid t_app, the value the file must match.
        dao.executeUpdate("delete from ac_setting");
        dao.executeUpdate("insert into ac_setting(appid) values('t_app')");
        JSONObject version = JSONObject.of("pageId", "t_a_q", "version", 3, "html", "<p>3</p>");
        // The file nests category, application, page and version, the same shape the tree
        // endpoints return.
        JSONObject page = JSONObject.of("id", "t_a_q", "code", "q", "label", "新页面", "categoryCode", "t_a", "version", 3, "maxVersion", 3, "children", List.of(version));
        JSONObject application = JSONObject.of("code", "t_a", "type", "application", "label", "应用2", "parentCode", "t_c", "children", List.of(page));
        JSONObject category = JSONObject.of("code", "t_c", "type", "category", "label", "分类", "parentCode", "0", "children", List.of(application));
        byte[] file = Base64.getEncoder().encode(JSONObject.of("appid", "t_app", "downloadPage", List.of(category)).toJSONString().getBytes(StandardCharsets.UTF_8));
        assertEquals(1, JSON.parseObject(upload("/platform/funcTree/upLoadRealsePage", "p.lg", file)).getIntValue("code"));
        // Importing updates the existing application's label and adds the new page's version 3.
        assertEquals("应用2", dao.queryValue("select label from ac_category where code='t_a'", String.class));
        assertEquals("<p>3</p>", dao.queryValue("select html from ac_page_versions where page_id='t_a_q' and version=3", String.class));
        // Once the stored appid differs, the same file is refused with an appid mismatch message.
        dao.executeUpdate("update ac_setting set appid='other'");
        assertTrue(upload("/platform/funcTree/upLoadRealsePage", "p.lg", file).contains("appid不一致"));
    }

    @Test
    void designServerCallsNeedTheLicence() throws Exception {
        String token = login("admin", "admin123");
        assertEquals(REFUSAL, send("/platform/funcTree/syncFunc", "{}", token).body());
        assertEquals(REFUSAL, send("/platform/funcTree/syncFuncAndRelease", "{}", token).body());
        // Release version lookup asks for a developer login rather than a licence.
        assertEquals("没有登陆开发者账号，请先在右上角的【开发者信息】栏中进行登陆！", send("/platform/funcInfo/getReleaseVersion", "{\"id\":\"t_a_p\"}", token).body());
        assertTrue(send("/platform/funcInfo/pageRelease", "{\"id\":\"t_a_p\"}", token).body().contains("license.lic"));
        assertTrue(send("/platform/funcTree/downLoadRealsePage", "[]", token).body().contains("license.lic"));
        assertTrue(send("/platform/funcVersions/downLoadRealsePage", "[]", token).body().contains("license.lic"));
    }
}
