package cn.net.ixrenex.platform;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The running application on a random port, called over HTTP as a client would, signed in as the seeded admin.
 */
@SpringBootTest(classes = PlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class Api {
    @LocalServerPort
    protected int port;
    private final HttpClient client = HttpClient.newHttpClient();
    private String token;

    protected HttpResponse<String> send(String path, String body, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json");
        if (token != null) {
            request.header("X-AUTOCODE-TOKEN", token);
        }
        request.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected String login(String account, String password) throws Exception {
        String body = JSONObject.of("account", account, "password", password).toJSONString();
        return JSON.parseObject(send("/platform/login", body, null).body()).getJSONObject("data").getString("token");
    }

    /** POSTs the body with the admin's token and gives the reply. */
    protected JSONObject post(String path, Object body) throws Exception {
        if (token == null) {
            token = login("admin", "admin123");
        }
        return JSON.parseObject(send(path, JSON.toJSONString(body), token).body());
    }
}
