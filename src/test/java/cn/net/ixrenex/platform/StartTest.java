package cn.net.ixrenex.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The start, the token gate and the error replies. */
class StartTest extends Api {

    @Test
    void rootRedirectsToTheMainPage() throws Exception {
        HttpResponse<String> rs = send("/", null, null);
        assertEquals(302, rs.statusCode());
        assertTrue(rs.headers().firstValue("Location").orElseThrow().endsWith("/platform/main"));
    }

    @Test
    void tokenGate() throws Exception {
        HttpResponse<String> none = send("/platform/menus/menuTree", null, null);
        assertTrue(none.headers().firstValue("Location").orElseThrow().endsWith("/platform/main"));
        HttpResponse<String> unreadable = send("/platform/menus/menuTree", null, "garbage");
        assertTrue(unreadable.headers().firstValue("Location").orElseThrow().endsWith("/platform/forLogin"));
        String unknown = "eyJhbGciOiJIUzI1NiJ9.eyJ1c2VybmFtZSI6ImFkbWluIn0.c2lnbmF0dXJl";
        assertTrue(send("/platform/menus/menuTree", null, unknown).body().contains("\"code\":7"));
        assertEquals("admin", post("/platform/checkToken", "{}").getJSONObject("data").getString("userName"));
    }

    @Test
    void handlerExceptionIsA500WithItsMessage() throws Exception {
        HttpResponse<String> rs = send("/platform/entrance/no-such-menu", null, null);
        assertEquals(500, rs.statusCode());
        assertEquals("菜单信息错误！", rs.body());
    }
}
