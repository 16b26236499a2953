package cn.net.ixrenex.core.utils;

public class HttpClientFactory {

    /**
     * A client for the base URL. The system property or environment setting "autocode.http.map" (pairs
     * "from=to" separated by commas) points a base URL the code names at another server.
     */
    public static HttpClient create(String baseUrl) {
        String map = System.getProperty("autocode.http.map", System.getenv().getOrDefault("AUTOCODE_HTTP_MAP", ""));
        for (String pair : map.split(",")) {
            String[] fromTo = pair.split("=", 2);
            if (fromTo.length == 2 && fromTo[0].trim().equals(baseUrl)) {
                return new HttpClient(fromTo[1].trim());
            }
        }
        return new HttpClient(baseUrl);
    }
}
