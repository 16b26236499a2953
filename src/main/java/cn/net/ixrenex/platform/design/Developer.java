/*
 * Exposes two POST endpoints under /design/developer that report the local licence and developer
 * login state and, when both exist, ask the licence server for a design session code. Both read
 * shared static state in AutoCodeHandle: the decoded licence (AppInfo), loaded once when that
 * class loads, and the developer record (DeveloperInfo), cached after the first good read of the
 * user-home file. checkToken looks at this state only in the "dev" profile. openDesign hands the
 * remote call to AcWebClient, which builds its request headers from the same state.
 */
package cn.net.ixrenex.platform.design;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.design.vo.DeveloperInfo;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/design/developer")
public class Developer{
    private final SpringProfileConfig profileConfig;
    private final AcWebClient acWebClient;
    public Developer(SpringProfileConfig profileConfig,
        AcWebClient acWebClient) {
        this.profileConfig = profileConfig;
        this.acWebClient = acWebClient;
    }

    @PostMapping(value = "/checkToken", produces = { MediaType.APPLICATION_JSON_UTF8_VALUE })
    @ResponseBody
    public ResultT checkToken() {
        // Outside the dev profile the licence and developer files are never read, and callers get
        // an empty JSON object wrapped as success.
        if(!"dev".equals(profileConfig.getProfile())){
            return ResultT.success(new JSONObject());
        }
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if(appInfo != null) {
            JSONObject developer = new JSONObject();
            DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
            // A null record means there is no saved login file or its licenseToken is blank; the
            // fields get a please-log-in prompt so the page can still render, with username left
            // empty.
            if (developerInfo == null) {
                developer.put("email", "请先进行登录");
                developer.put("phone", "请先进行登录");
                developer.put("fullname", "请先进行登录");
                developer.put("username", "");
                developer.put("token", "请先进行登录");
            } else {
                developer.put("email", developerInfo.getEmail());
                developer.put("phone", developerInfo.getPhone());
                developer.put("fullname", developerInfo.getFullname());
                developer.put("username", developerInfo.getUsername());
                developer.put("token", developerInfo.getToken());
            }
            developer.put("appid", appInfo.getAppid());
            // The display code joins code and appid, e.g. code "demo" and appid "42" give
            // "demo【42】".
            developer.put("code", appInfo.getCode() + "【" + appInfo.getAppid() + "】");
            return ResultT.success(developer);
        } else {
            JSONObject failJson = new JSONObject();
            failJson.put("code", "没有授权信息，请先获取本项目的license.lic授权证书");
            return ResultT.success(failJson);
        }
    }

    @PostMapping(value = "/openDesign", produces = { MediaType.APPLICATION_JSON_UTF8_VALUE })
    @ResponseBody
    public ResultT openDesign(@RequestBody JSONObject param) {
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if(appInfo != null) {
            DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
            // Checked here so a missing login gives a fail result; without it,
            // AcWebClient.getHeader would throw a RuntimeException instead.
            if(developerInfo == null){
                return ResultT.fail("请先登录开发者信息");
            }
            // The string returned by AcWebClient goes back unchanged under ipCode.
            String random = acWebClient.openDesign(param);
            JSONObject rs = new JSONObject();
            rs.put("ipCode", random);
            return ResultT.success(rs);
        } else {
            return ResultT.fail("没有授权信息，请先获取本项目的license.lic授权证书");
        }
    }
}
