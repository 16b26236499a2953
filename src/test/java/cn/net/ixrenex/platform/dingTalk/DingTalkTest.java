/*
 * Tests the DingTalk settings and the login endpoints against a separate local process that
 * answers the DingTalk APIs. Before any test, the process is started and a system property maps
 * both DingTalk hosts to it; after all tests, the process is stopped and the property cleared.
 * Each settings or login test first saves a fresh configuration through configure. The last test
 * needs no DingTalk calls: it checks that the developer and assistant endpoints refuse to work
 * without a licence file.
 */
package cn.net.ixrenex.platform.dingTalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DingTalk settings and login against the stand-in in stubs/, and the licence gate of developer and assistant. */
class DingTalkTest extends Api {
    /**
     * Port the local process listens on; it is passed to that process and also used to build the
     * URL the hosts are mapped to.
     */
    private static final int STUB_PORT = 18091;
    private static Process stub;

    @BeforeAll
    static void startStub() throws Exception {
        // Runs the source file directly with the java launcher in its own JVM, with its data file
        // and port, and shares this process's console output.
        stub = new ProcessBuilder("java", "stubs/DingTalkStub.java", "stubs/dingtalk.properties", String.valueOf(STUB_PORT)).inheritIO().start();
        String local = "http://127.0.0.1:" + STUB_PORT;
        // Sends calls for both DingTalk hosts to the local port, so login and sync requests never
        // leave the machine.
        System.setProperty("autocode.http.map", "https://api.dingtalk.com=" + local + ",https://oapi.dingtalk.com=" + local);
        // Waits until the port accepts a connection, trying up to 100 times at 200 ms apart, about
        // 20 seconds in all.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", STUB_PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
        // Clearing the mapping keeps later test classes in the same JVM from being redirected.
        System.clearProperty("autocode.http.map");
    }

    private JSONObject configure() throws Exception {
        // Emptying the table makes saveConfig insert a new row, so each test starts from one known
        // configuration.
        dao.executeUpdate("delete from dingtalk_config");
        return post("/platform/dingTalk/saveConfig", JSONObject.of("clientId", "dingclient01", "clientSecret", "dingsecret01",
                "corpId", "corp123456789", "blackboardManager", "manager01")).getJSONObject("data");
    }

    private JSONObject ding(String path, String code) throws Exception {
        // Sent without a token, since these login endpoints are reached before any session exists;
        // the raw body is parsed as JSON.
        return JSON.parseObject(send("/platform/dingTalk/" + path, JSONObject.of("code", code).toJSONString(), null).body());
    }

    @Test
    void settingsAreMaskedAndBlankFieldsKept() throws Exception {
        JSONObject saved = configure();
        // The secret comes back masked: of "dingsecret01", the first four characters, four stars
        // in place of "secr", and the last four, "et01".
        assertEquals("ding****et01", saved.getString("clientSecret"));
        // The secret is sent blank while the corpId changes; the blank value must leave the stored
        // secret as it was.
        post("/platform/dingTalk/saveConfig", JSONObject.of("id", saved.getString("id"), "clientSecret", "", "corpId", "corp999999999"));
        assertEquals("dingsecret01", dao.queryValue("select client_secret from dingtalk_config", String.class));
        // The same mask on the 13-character corpId keeps "corp", stars four characters, and leaves
        // the last five nines.
        assertEquals("corp****99999", post("/platform/dingTalk/detail", "{}").getJSONObject("data").getString("corpId"));
        // Unlike detail, getCorpId returns the value unmasked.
        assertEquals("corp999999999", ding("getCorpId", null).getJSONObject("data").getString("corpId"));
    }

    @Test
    void loginWithADingTalkCode() throws Exception {
        configure();
        user("t_ding", "Active", "N", "root");
        // The DingTalk user id is first removed from any other user, so the code resolves to
        // t_ding alone.
        dao.executeUpdate("update sys_users set dingtalk_user_id=null where dingtalk_user_id='ding-user-1'");
        dao.executeUpdate("update sys_users set dingtalk_user_id='ding-user-1' where username='t_ding'");
        for (String path : new String[]{"login", "pcLogin"}) {
            String token = ding(path, "login-code-1").getJSONObject("data").getString("token");
            // The mobile login's token is checked through the mobile header and the PC login's
            // through the PC header.
            String header = "login".equals(path) ? "M-AUTOCODE-TOKEN" : "X-AUTOCODE-TOKEN";
            assertTrue(request("/platform/checkToken", "{}", header, token).body().contains("\"userName\":\"t_ding\""), path);
        }
        String quick = ding("quickLogin", "login-code-1").getJSONObject("data").getString("token");
        assertTrue(request("/mobilePlatform/loginOrgan/root", "{}", "M-AUTOCODE-TOKEN", quick).body().contains("\"code\":1"));
        // An unknown code yields a plain-text message rather than JSON, so the body is compared as
        // it stands.
        assertEquals("不存在的临时授权码", send("/platform/dingTalk/pcLogin", "{\"code\":\"unknown\"}", null).body());
        assertTrue(send("/platform/dingTalk/forLogin?code=login-code-1", null, null).body().contains("<title>钉钉登录</title>"));
    }

    @Test
    void bulletinCategories() throws Exception {
        configure();
        // Two categories are expected from the bulletin data the local process serves.
        assertEquals(2, post("/platform/dingTalk/syncBbCategory", "{}").getJSONArray("data").size());
    }

    @Test
    void developerAndAssistantNeedTheLicence() throws Exception {
        String licence = "没有授权信息，请先获取本项目的license.lic授权证书";
        assertEquals(licence, post("/design/developerLogin/login", JSONObject.of("username", "d", "password", "p")).getString("msg"));
        assertEquals(licence, post("/design/developer/openDesign", "{}").getString("msg"));
        // With no licence, the developer token check returns an empty data object rather than an
        // error message.
        assertTrue(post("/design/developer/checkToken", "{}").getJSONObject("data").isEmpty());
        String token = login("admin", "admin123");
        assertTrue(send("/autocode/assistants/chat?message=hi&role=user", "{}", token).body().contains("license.lic"));
        assertTrue(post("/autocode/assistants/clearChat", JSONObject.of("chatId", "1")).getString("msg").contains("license.lic"));
        assertTrue(post("/autocode/assistants/getLastChat", "{}").getString("msg").contains("license.lic"));
    }
}
