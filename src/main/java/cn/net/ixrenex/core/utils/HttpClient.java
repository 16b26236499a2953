/*
 * Sends JSON requests to one base URL through a single Spring RestClient. Every public method
 * funnels into send, which joins the path, adds query parameters and headers, and serialises any
 * body with fastjson2. It reads the reply body as text before turning it into the requested type.
 */
package cn.net.ixrenex.core.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A JSON client on one base URL. The reply body is given raw for String, else parsed into the type asked for.
 */
public class HttpClient {
    private final String baseUrl;
    private final RestClient restClient = RestClient.create();

    HttpClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    private <T> T send(HttpMethod method, String uri, Map<String, ?> query, Object body, Map<String, String> headers, Class<T> type) {
        UriComponentsBuilder url = UriComponentsBuilder.fromUriString(baseUrl + (uri.startsWith("/") ? uri : "/" + uri));
        if (query != null) {
            // Each map entry becomes a query parameter; only get passes a map here, and every
            // other method sends its map or object as the body.
            query.forEach((k, v) -> url.queryParam(k, v));
        }
        RestClient.RequestBodySpec request = restClient.method(method).uri(url.build().toUri())
                .headers(h -> {
                    if (headers != null) {
                        headers.forEach(h::set);
                    }
                });
        if (body != null) {
            // Any body is sent as JSON text, so post sends its params map as a JSON object rather
            // than as form fields.
            request.contentType(MediaType.APPLICATION_JSON).body(JSON.toJSONString(body));
        }
        // The body is always read as a String first; for String.class it is returned unparsed, and
        // otherwise a null body gives null and anything else is parsed by fastjson2 into the type.
        String text = request.retrieve().body(String.class);
        if (type == String.class) {
            return type.cast(text);
        }
        return text == null ? null : JSON.parseObject(text, type);
    }

    public <T> T postJson(String uri, JSONObject body, Map<String, String> headers, Class<T> type) {
        return send(HttpMethod.POST, uri, null, body, headers, type);
    }

    public <T> T postJson(String uri, JSONObject body, Class<T> type) {
        return send(HttpMethod.POST, uri, null, body, null, type);
    }

    public <T> T post(String uri, Map<String, Object> params, Map<String, String> headers, Class<T> type) {
        return send(HttpMethod.POST, uri, null, params, headers, type);
    }

    public <T> T post(String uri, Map<String, Object> params, Class<T> type) {
        return send(HttpMethod.POST, uri, null, params, null, type);
    }

    public <T> T get(String uri, Map<String, Object> params, Map<String, String> headers, Class<T> type) {
        return send(HttpMethod.GET, uri, params, null, headers, type);
    }

    public <T> T put(String uri, JSONObject body, Map<String, String> headers, Class<T> type) {
        return send(HttpMethod.PUT, uri, null, body, headers, type);
    }

    public <T> T put(String uri, JSONObject body, Class<T> type) {
        return send(HttpMethod.PUT, uri, null, body, null, type);
    }

    public <T> T delete(String uri, JSONObject body, Map<String, String> headers, Class<T> type) {
        // A null body becomes an empty JSON object, so every DELETE carries "{}" with a JSON
        // content type.
        return send(HttpMethod.DELETE, uri, null, body == null ? new JSONObject() : body, headers, type);
    }
}
