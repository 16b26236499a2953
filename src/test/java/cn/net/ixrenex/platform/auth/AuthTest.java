package cn.net.ixrenex.platform.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Captcha, PC and mobile sign-in, re-login, organisation switch, logout, passwords and the pages. */
class AuthTest extends Api {
    @Autowired
    private AutoCacheUtil cacheUtil;

    private JSONObject signIn(String path, String account, String password) throws Exception {
        return JSON.parseObject(send(path, JSONObject.of("account", account, "password", password).toJSONString(), null).body());
    }

    private String orgCode(String token) throws Exception {
        return post("/platform/checkToken", "{}", token).getJSONObject("data").getString("orgCode");
    }

    @AfterEach
    void reset() {
        dao.executeUpdate("update autocode_platform set auth_type=null");
        dao.executeUpdate("delete from autocode_pwpolicy");
    }

    @Test
    void captchaImage() throws Exception {
        HttpResponse<String> rs = send("/platform/randomImage/k1", null, null);
        assertEquals(200, rs.statusCode());
        assertTrue(rs.body().startsWith("\uFFFDPNG"));
        assertEquals(4, cacheUtil.getRandomImage("k1").length());
    }

    @Test
    void pcLoginWithTwoOrganisationsAndSwitch() throws Exception {
        user("t_two", "Active", "N", "root", "t_branch");
        JSONObject rs = signIn("/platform/login", "t_two", "admin123").getJSONObject("data");
        assertEquals(2, rs.getIntValue("code"));
        String token = rs.getString("token");
        assertEquals(2, post("/platform/userOrgan", "{}", token).getJSONArray("data").size());
        assertEquals(1, post("/platform/loginOrgan/t_branch", "{}", token).getIntValue("code"));
        assertEquals("t_branch", orgCode(token));
        assertEquals("t_branch", dao.queryValue("select org_code from sys_user_log where username='t_two' order by id desc limit 1", String.class));
        assertEquals(1, post("/platform/changeOrgan/root", "{}", token).getIntValue("code"));
        assertEquals("root", orgCode(token));
        assertEquals(0, post("/platform/changeOrgan/none", "{}", token).getIntValue("code"));
    }

    @Test
    void loginLogNamesTheOrganisationEntered() throws Exception {
        user("t_one", "Active", "N", "root");
        dao.executeUpdate("update sys_users set last_login_org='elsewhere' where username='t_one'");
        assertEquals(1, signIn("/platform/login", "t_one", "admin123").getJSONObject("data").getIntValue("code"));
        assertEquals("root", dao.queryValue("select org_code from sys_user_log where username='t_one' order by id desc limit 1", String.class));
    }

    @Test
    void reloginDropsTheOldToken() throws Exception {
        user("t_re", "Active", "N", "root", "t_branch");
        String old = signIn("/platform/login", "t_re", "admin123").getJSONObject("data").getString("token");
        JSONObject rs = post("/platform/relogin", JSONObject.of("username", "t_re", "password", "admin123"), old);
        assertEquals(2, rs.getJSONObject("data").getIntValue("code"));
        assertEquals(7, post("/platform/checkToken", "{}", old).getIntValue("code"));
        String token = rs.getJSONObject("data").getString("token");
        assertEquals(1, post("/platform/loginOrgan/root", "{}", token).getIntValue("code"));
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        String token = login("admin", "admin123");
        assertEquals("退出登录成功！", post("/platform/logout", "{}", token).getString("msg"));
        assertEquals(7, post("/platform/checkToken", "{}", token).getIntValue("code"));
    }

    @Test
    void passwordsFollowThePolicy() throws Exception {
        dao.executeUpdate("insert into autocode_pwpolicy(id,min_length,need_upper,need_digit) values('t',8,'Y','Y')");
        user("t_pw", "Active", "Y", "root");
        JSONObject rs = signIn("/platform/login", "t_pw", "admin123").getJSONObject("data");
        assertEquals(3, rs.getIntValue("code"));
        String token = rs.getString("token");
        assertEquals("密码长度不能少于8位！", post("/platform/initSelfPassword", JSONObject.of("newpasswrd", "Ab1", "confirmpasswrd", "Ab1"), token).getString("msg"));
        assertEquals("密码必须包含大写字母！", post("/platform/initSelfPassword", JSONObject.of("newpasswrd", "abcdefg1", "confirmpasswrd", "abcdefg1"), token).getString("msg"));
        assertEquals("密码必须包含数字！", post("/platform/initSelfPassword", JSONObject.of("newpasswrd", "Abcdefgh", "confirmpasswrd", "Abcdefgh"), token).getString("msg"));
        assertEquals(1, post("/platform/initSelfPassword", JSONObject.of("newpasswrd", "Abcdefg1", "confirmpasswrd", "Abcdefg1"), token).getIntValue("code"));
        token = signIn("/platform/login", "t_pw", "Abcdefg1").getJSONObject("data").getString("token");
        JSONObject change = JSONObject.of("password", "wrong", "newpasswrd", "Bbcdefg2", "confirmpasswrd", "Bbcdefg2");
        assertEquals("原密码错误！", post("/platform/modifySelfPasswrd", change, token).getString("msg"));
        change.put("password", "Abcdefg1");
        assertEquals(1, post("/platform/modifySelfPasswrd", change, token).getIntValue("code"));
        assertEquals(1, signIn("/platform/login", "t_pw", "Bbcdefg2").getIntValue("code"));
    }

    @Test
    void mobileLoginAndOrganisation() throws Exception {
        user("t_mobile", "Active", "N", "root", "t_branch");
        String token = signIn("/mobilePlatform/login", "t_mobile", "admin123").getJSONObject("data").getString("token");
        HttpResponse<String> rs = request("/mobilePlatform/loginOrgan/t_branch", "{}", "M-AUTOCODE-TOKEN", token);
        assertTrue(rs.body().contains("\"code\":1"));
        assertEquals("t_branch", cacheUtil.getTokenUser(token, "Y").getString("orgCode"));
        assertTrue(request("/mobilePlatform/changeOrgan/root", "{}", "M-AUTOCODE-TOKEN", token).body().contains("\"code\":1"));
        assertTrue(request("/mobilePlatform/logout", "{}", "M-AUTOCODE-TOKEN", token).body().contains("退出登录成功"));
        assertNull(cacheUtil.getTokenUser(token, "Y"));
    }

    @Test
    void platformPagesShowTheTitle() throws Exception {
        for (String page : new String[]{"main", "forLogin", "phoneRegister", "emailRegister", "registerSuccess", "retrievePassword",
                "phoneRetrievePassword", "showXieYi", "operSuccess", "homePage"}) {
            HttpResponse<String> rs = send("/platform/" + page, null, null);
            assertEquals(200, rs.statusCode(), page);
            assertTrue(rs.body().contains("<title>AutoCode</title>"), page);
        }
    }

    @Test
    void accountLookupFollowsAuthType() throws Exception {
        user("t_mail", "Active", "N", "root");
        dao.executeUpdate("update autocode_platform set auth_type='3'");
        assertEquals("请使用邮箱登录", signIn("/platform/login", "t_mail", "admin123").getString("msg"));
        assertEquals(1, signIn("/platform/login", "t_mail@example.com", "admin123").getIntValue("code"));
    }

    @Test
    void statusRefusals() throws Exception {
        String[][] cases = {{"Hold", "用户未激活，请联系管理员激活！"}, {"Locked", "账号被冻结，请联系管理员解锁！"}, {"Retired", "账号已弃用，请联系管理员恢复！"}};
        for (String[] c : cases) {
            user("t_status", c[0], "N", "root");
            assertEquals(c[1], signIn("/platform/login", "t_status", "admin123").getString("msg"));
        }
        assertEquals("账号或密码错误", signIn("/platform/login", "t_status", "wrong").getString("msg"));
        assertEquals("登录失败！", JSON.parseObject(send("/platform/login", "{}", null).body()).getString("msg"));
    }

    @Test
    void checkPasswordHeader() throws Exception {
        String token = login("admin", "admin123");
        HttpResponse<String> wrong = request("/platform/checkToken", "{}", "X-AUTOCODE-TOKEN", token, "checkPassword", "nope");
        assertEquals("{\"code\":0,\"msg\":\"密码错误！\"}", wrong.body());
        HttpResponse<String> right = request("/platform/checkToken", "{}", "X-AUTOCODE-TOKEN", token, "checkPassword", "admin123");
        assertTrue(right.body().contains("\"userName\":\"admin\""));
    }
}
