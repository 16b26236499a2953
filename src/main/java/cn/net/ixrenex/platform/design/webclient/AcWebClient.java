/*
 * Wraps an HttpClient aimed at the licence server and offers one method per remote endpoint under
 * base/license/. Every call except licenseLogin sends the headers from getHeader, which builds
 * appname, token and license from AutoCodeHandle's state on first use and caches them in this
 * instance. licenseLogin builds its own headers, without a token. Callers must log in first and
 * must call clearHeader after the stored developer data changes, or the old cached token keeps
 * being sent.
 */
package cn.net.ixrenex.platform.design.webclient;

import cn.net.ixrenex.core.utils.HttpClient;
import cn.net.ixrenex.core.utils.HttpClientFactory;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.design.vo.DeveloperInfo;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AcWebClient {

    /**
     * Cached request headers; null until the first getHeader call and again after clearHeader.
     */
    private Map<String,String> header;
    private final HttpClient httpClient;

    public AcWebClient() {
        httpClient = HttpClientFactory.create("https://license-server.example/");
    }

    public String pageView(JSONObject param){
        return httpClient.postJson("base/license/pageView", param, getHeader(), String.class);
    }

    public JSONObject getAcTableCategory(){
        return httpClient.post("base/license/getAcTableCategory", new HashMap<String, Object>(),getHeader(), JSONObject.class);
    }

    public JSONObject getAcTable(JSONObject param){
        return httpClient.postJson("base/license/getAcTable", param, getHeader(), JSONObject.class);
    }

    public JSONObject syncToServer(JSONObject param){
        return httpClient.postJson("base/license/syncToServer", param, getHeader(), JSONObject.class);
    }

    public JSONObject getPages(){
        return httpClient.post("base/license/getPages", new HashMap<String, Object>(),getHeader(), JSONObject.class);
    }

    public JSONObject pageRelease(JSONObject param){
        return httpClient.postJson("base/license/pageRelease", param, getHeader(), JSONObject.class);
    }

    public JSONArray getReleaseVersion(JSONObject param){
         return httpClient.postJson("base/license/getReleaseVersion", param, getHeader(), JSONArray.class);
    }

    /**
     * Sent as a GET with tableName as its only parameter.
     */
    public JSONObject delTable(String tableName){
        Map<String,Object> param = new HashMap<>();
        param.put("tableName",tableName);
        return httpClient.get("base/license/delTable", param, getHeader(), JSONObject.class);
    }

    public JSONObject licenseLogin(JSONObject param) {
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if(appInfo == null) {
            // Without a licence no request is made; the message tells the user to put license.lic
            // under resources and restart.
            throw new RuntimeException("没有设置授权信息，请登陆(https://license-server.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        String appName = AutoCodeHandle.getAppName();
        // A null local name skips this check; otherwise it must equal the licence's appName
        // exactly, e.g. local "myapp" against licensed "my-app" throws.
        if(appName != null && !appName.equals(appInfo.getAppName())){
            throw new RuntimeException("本地项目名称【"+appName+"】与服务端应用代码不一致，修改本地项目名称或登陆(https://license-server.example)获取最新的授权文件！");
        }
        // A local map, not the cached field, with no token because the developer is not logged in
        // yet.
        Map<String,String> header = new HashMap<>();
        header.put("appname", appName);
        header.put("license", appInfo.getLicense());
        return httpClient.postJson("base/license/login", param, header, JSONObject.class);
    }

    public String openDesign(JSONObject param) {
        // Unlike the other calls that take a JSON object, this one sends param as a GET.
        return httpClient.get("base/license/openDesign", param, getHeader(), String.class);
    }

    public JSONObject assistantChat(JSONObject param){
        return httpClient.postJson("base/license/assistantChat", param, getHeader(), JSONObject.class);
    }

    public JSONObject assistantLastChat(JSONObject param){
        return httpClient.postJson("base/license/assistantLastChat", param, getHeader(), JSONObject.class);
    }

    private Map<String, String> getHeader(){
        // Built once per instance; later changes to the licence or the developer file are not
        // picked up until clearHeader resets it.
        if(this.header == null){
            AppInfo appInfo = AutoCodeHandle.getAppInfo();
            if(appInfo == null) {
                throw new RuntimeException("没有设置授权信息，请登陆(https://license-server.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
            }
            String appName = AutoCodeHandle.getAppName();
            if(appName != null && !appName.equals(appInfo.getAppName())){
                throw new RuntimeException("本地项目名称【"+appName+"】与服务端应用代码不一致，修改本地项目名称或登陆(https://license-server.example)获取最新的授权文件！");
            }

            DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
            // Each request method that uses these headers throws a RuntimeException until a
            // developer has logged in.
            if(developerInfo == null) {
                throw new RuntimeException("没有登陆开发者账号，请先在右上角的【开发者信息】栏中进行登陆！");
            }
            Map<String,String> header = new HashMap<>();
            header.put("appname", appName);
            header.put("token", developerInfo.getToken());
            header.put("license", appInfo.getLicense());
            this.header = header;
        }
        return this.header;
    }

    /**
     * DeveloperLogin calls this after a successful login, so the next request rebuilds the headers
     * with the new token.
     */
    public void clearHeader(){
        this.header = null;
    }
}
