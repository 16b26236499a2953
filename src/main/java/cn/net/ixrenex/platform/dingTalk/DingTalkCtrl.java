/*
 * Exposes HTTP endpoints under /platform/dingTalk for reading and saving DingTalk configuration,
 * turning a DingTalk auth code into a platform login, and listing blackboard categories. The three
 * login endpoints take the same steps in the same order: read "code" from the JSON body, get an
 * access token from the service, resolve the code to a DingTalk user id with that token, then pass
 * the id to the auth service with a flag. Results are wrapped in ResultT.success, while forLogin
 * returns a view name.
 */
package cn.net.ixrenex.platform.dingTalk;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.HttpClient;
import cn.net.ixrenex.core.utils.HttpClientFactory;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.auth.service.PlatformAuthServ;
import cn.net.ixrenex.platform.dingTalk.service.DingTalkServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Date;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/platform/dingTalk")
@Controller("platformDingTalkCtrl")
public class DingTalkCtrl {
    private final DingTalkServ dingTalkServ;
    private final PlatformAuthServ authServ;
    /**
     * Within this class, only loginLog uses the Dao.
     */
    private final Dao dao;

    public DingTalkCtrl(DingTalkServ dingTalkServ, PlatformAuthServ authServ, Dao dao) {
        this.dingTalkServ = dingTalkServ;
        this.authServ = authServ;
        this.dao = dao;
    }


    @RequestMapping("detail")
    @ResponseBody
    public ResultT detail() {
        JSONObject json = dingTalkServ.configDetail();
        return ResultT.success(json);
    }


    @RequestMapping("saveConfig")
    @ResponseBody
    public ResultT saveConfig(@RequestBody JSONObject param) {
        JSONObject json = dingTalkServ.saveConfig(param);
        return ResultT.success(json);
    }

    @RequestMapping("getCorpId")
    @ResponseBody
    public ResultT getCorpId() {
        String corpId = dingTalkServ.getCorpId();
        JSONObject result = new JSONObject();
        result.put("corpId", corpId);
        return ResultT.success(result);
    }

    /**
     * 登录验证(移动端)
     */
    @RequestMapping("login")
    @ResponseBody
    public ResultT authLogin(@RequestBody JSONObject param) {
        String code = param.getString("code");
        // The token is fetched first because getUserIdByCode needs it to resolve the code.
        String accessToken = dingTalkServ.getAccessToken();
        String userid = dingTalkServ.getUserIdByCode(accessToken, code);
        // The mobile endpoints pass "Y" as the second argument and the PC endpoint passes "N".
        JSONObject json = authServ.ssoDingTalk(userid, "Y");
        return ResultT.success(json);
    }

    /**
     * 登录验证(PC端)
     */
    @RequestMapping("pcLogin")
    @ResponseBody
    public ResultT authPcLogin(@RequestBody JSONObject param) {
        String code = param.getString("code");
        String accessToken = dingTalkServ.getAccessToken();
        String userid = dingTalkServ.getUserIdByCode(accessToken, code);
        JSONObject json = authServ.ssoDingTalk(userid, "N");
        return ResultT.success(json);
    }

    /**
     * 钉钉快速登录验证(移动端)
     */
    @RequestMapping("quickLogin")
    @ResponseBody
    public ResultT quickLogin(@RequestBody JSONObject param) {
        String code = param.getString("code");
        String accessToken = dingTalkServ.getAccessToken();
        String userid = dingTalkServ.getUserIdByCode(accessToken, code);
        // This is the same as the mobile login except that it calls the quick sign-on method of
        // the auth service.
        JSONObject json = authServ.ssoDingTalkQuick(userid, "Y");
        return ResultT.success(json);
    }

    /**
     * This method has no request mapping, so it is not an HTTP endpoint. It writes one row to
     * sys_user_log with a fixed mobile success message and the current time.
     */
    public void loginLog(String userName, String clientIp) {
        JSONObject userLog = new JSONObject();
        userLog.put("username", userName);
        userLog.put("message", "DingTalkMobile--登录成功");
        userLog.put("logName", "login");
        userLog.put("dateTime", new Date());
        userLog.put("clientIp", clientIp);
        this.dao.createJSON(userLog, "sys_user_log");
    }

    @RequestMapping("/forLogin")
    public String forDdLogin() {
        return "/platform/ddlogin";
    }


    @RequestMapping("syncBbCategory")
    @ResponseBody
    public ResultT syncBbCategory(@RequestBody JSONObject param) {
        String accessToken = dingTalkServ.getAccessToken();
        JSONObject ddParam = new JSONObject();
        // The blackboard manager's user id from the saved config is sent as operation_userid.
        String userId = dingTalkServ.getDingTalkConfig().getBlackboardManager();
        ddParam.put("operation_userid", userId);
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        // The token goes in the query string, and the path is relative to the base host given to
        // the client.
        String uri = "topapi/blackboard/category/list?access_token=" + accessToken;
        JSONObject rs = httpClient.post(uri, ddParam, JSONObject.class);
        // Only the "result" array of the DingTalk response reaches the caller.
        JSONArray array = rs.getJSONArray("result");
        return ResultT.success(array);
    }


}
