package cn.net.ixrenex.platform;

import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;


import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The running application on a random port, with its sessions in the Redis on 127.0.0.1, called over HTTP as a
 * client would, signed in as the seeded admin. (The platform keeps static registries, so all tests share one context.)
 */
@SpringBootTest(classes = PlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "autocode.cache.host=127.0.0.1")
public abstract class Api {
    /** The bcrypt hash of "admin123". */
    protected static final String HASH = "$2a$10$9m4ULA7kVjTx5hlcPQqJTOSXXoz8rpDZXLnFvynH95xKi53Yu7jUC";
    @LocalServerPort
    protected int port;
    @Autowired
    protected Dao dao;
    @Autowired
    private TestRestTemplate rest;
    private final HttpClient client = HttpClient.newHttpClient();
    private String token;

    /** Sends the body (GET without one) with the headers, given as name, value, name, value. */
    protected HttpResponse<String> request(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        request.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> send(String path, String body, String token) throws Exception {
        return token == null ? request(path, body) : request(path, body, "X-AUTOCODE-TOKEN", token);
    }

    /** The bytes of the reply to a POST of the body with the admin's token. */
    protected byte[] download(String path, Object body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json").header("X-AUTOCODE-TOKEN", token())
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body))).build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** POSTs the files as the multipart parameter "file", with the admin's token. */
    protected String upload(String path, String fileName, byte[]... contents) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (byte[] content : contents) {
            form.add("file", new ByteArrayResource(content) {
                @Override
                public String getFilename() {
                    return fileName;
                }
            });
        }
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-AUTOCODE-TOKEN", token());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForObject(path, new HttpEntity<>(form, headers), String.class);
    }

    private String token() {
        try {
            if (token == null) {
                token = login("admin", "admin123");
            }
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected String login(String account, String password) throws Exception {
        String body = JSONObject.of("account", account, "password", password).toJSONString();
        return JSON.parseObject(send("/platform/login", body, null).body()).getJSONObject("data").getString("token");
    }

    /** A user with the password admin123, in the given organisations (created when missing). */
    protected void user(String username, String status, String initPassword, String... orgCodes) {
        dao.executeUpdate("delete from sys_users where username=?", username);
        dao.executeUpdate("insert into sys_users(username,passwrd,status,fullname,email,init_password) values(?,?,?,?,?,?)",
                username, HASH, status, username, username + "@example.com", initPassword);
        dao.executeUpdate("delete from sys_organ_users where username=?", username);
        for (String org : orgCodes) {
            dao.executeUpdate("insert ignore into sys_organ(code,label) values(?,?)", org, org);
            dao.executeUpdate("insert into sys_organ_users(id,org_code,username) values(?,?,?)", org + "_" + username, org, username);
        }
    }

    /** POSTs the body with the admin's token and gives the reply. */
    protected JSONObject post(String path, Object body) throws Exception {
        return post(path, body, token());
    }

    protected JSONObject post(String path, Object body, String token) throws Exception {
        return JSON.parseObject(send(path, body instanceof String text ? text : JSON.toJSONString(body), token).body());
    }
}
