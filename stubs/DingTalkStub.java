/*
 * A stand-in for the DingTalk open platform, which these machines cannot reach: a small HTTP server on 127.0.0.1 that
 * answers the calls of dingTalk/service/DingTalkServ and dingTalk/DingTalkCtrl that the DingTalk jobs make:
 *   POST /v1.0/oauth2/accessToken                       {appKey, appSecret} -> {accessToken, expireTime}
 *   POST /topapi/v2/user/getuserinfo?access_token=T     {code}              -> {errcode:0, result:{userid}}
 *   POST /topapi/blackboard/category/list?access_token=T                    -> {errcode:0, result:[{id, name}]}
 * Its data is a properties file: client.id, client.secret, code.<login code>=<user id>, category.<id>=<name>.
 * Run: java stubs/DingTalkStub.java stubs/dingtalk.properties 18090, then point the platform at it with
 * AUTOCODE_HTTP_MAP="https://api.dingtalk.com=http://127.0.0.1:18090,https://oapi.dingtalk.com=http://127.0.0.1:18090".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DingTalkStub {
    private static final Properties DATA = new Properties();
    private static final Set<String> TOKENS = new HashSet<>();

    public static void main(String[] args) throws IOException {
        try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            DATA.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/v1.0/oauth2/accessToken", DingTalkStub::accessToken);
        server.createContext("/topapi/v2/user/getuserinfo", exchange -> withToken(exchange, DingTalkStub::userInfo));
        server.createContext("/topapi/blackboard/category/list", exchange -> withToken(exchange, DingTalkStub::categories));
        server.start();
        System.out.println("DingTalk stand-in on 127.0.0.1:" + args[1]);
    }

    /** A string field of a flat JSON body. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void accessToken(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!DATA.getProperty("client.id", "").equals(field(body, "appKey"))
                || !DATA.getProperty("client.secret", "").equals(field(body, "appSecret"))) {
            reply(exchange, "{\"code\":\"invalidClientIdOrSecret\",\"message\":\"无效的clientId或clientSecret\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens are kept for the life of the process and never expire, though the reply
        // advertises 7200 seconds; DingTalk's access tokens stop working after that time.
        TOKENS.add(token);
        reply(exchange, "{\"accessToken\":\"" + token + "\",\"expireTime\":7200}");
    }

    interface Handler {
        void handle(HttpExchange exchange, String body) throws IOException;
    }

    private static void withToken(HttpExchange exchange, Handler handler) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String token = query == null ? "" : query.replaceFirst(".*access_token=([^&]*).*", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!TOKENS.contains(token)) {
            reply(exchange, "{\"errcode\":88,\"errmsg\":\"不合法的access_token\"}");
        } else {
            handler.handle(exchange, body);
        }
    }

    private static void userInfo(HttpExchange exchange, String body) throws IOException {
        String userId = DATA.getProperty("code." + field(body, "code"));
        if (userId == null) {
            reply(exchange, "{\"errcode\":40078,\"errmsg\":\"不存在的临时授权码\"}");
        } else {
            reply(exchange, "{\"errcode\":0,\"errmsg\":\"ok\",\"result\":{\"userid\":\"" + userId + "\"}}");
        }
    }

    private static void categories(HttpExchange exchange, String body) throws IOException {
        StringBuilder result = new StringBuilder();
        for (String key : DATA.stringPropertyNames()) {
            if (key.startsWith("category.")) {
                result.append(result.length() == 0 ? "" : ",").append("{\"id\":\"").append(key.substring(9))
                        .append("\",\"name\":\"").append(DATA.getProperty(key)).append("\"}");
            }
        }
        reply(exchange, "{\"errcode\":0,\"errmsg\":\"ok\",\"result\":[" + result + "]}");
    }
}
