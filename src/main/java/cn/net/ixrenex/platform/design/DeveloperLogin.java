/*
 * Logs a developer in against the licence server. When a licence is present it forwards the
 * request body, saves the returned developer data through AutoCodeHandle, and resets AcWebClient's
 * cached headers so later calls carry the new token.
 */
package cn.net.ixrenex.platform.design;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/design/developerLogin")
public class DeveloperLogin{
    private final AcWebClient acWebClient;
    public DeveloperLogin(AcWebClient acWebClient) {
        this.acWebClient = acWebClient;
    }

    @PostMapping(value = "/login", produces = { MediaType.APPLICATION_JSON_UTF8_VALUE })
    @ResponseBody
    public ResultT login(@RequestBody JSONObject param) {
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if(appInfo != null) {
            JSONObject rt = acWebClient.licenseLogin(param);
            // The server signals success with code 1 in its body; any other value returns the
            // server's msg as a failure.
            if(rt.getIntValue("code") == 1){
                JSONObject jj = rt.getJSONObject("data");
                // Saving updates both the user-home file and the cached DeveloperInfo before the
                // headers are cleared, so the next getHeader builds from the new token.
                AutoCodeHandle.writeDeveloperInfo(jj);
                acWebClient.clearHeader();
                // code is added after the data was serialized and written, so it appears in the
                // response but not in the saved file.
                jj.put("code",appInfo.getCode());
                return ResultT.success(jj);
            } else {
                return ResultT.fail(rt.getString("msg"));
            }
        } else {
            return ResultT.fail("没有授权信息，请先获取本项目的license.lic授权证书");
        }
    }

}
