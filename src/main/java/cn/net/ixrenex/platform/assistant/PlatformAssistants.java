/*
 * Exposes three JSON endpoints for an AI assistant chat, and each one first requires app license
 * info and then a logged-in developer from AutoCodeHandle before doing anything else. chat
 * validates its parameters, adds the current database type, and forwards everything through
 * AcWebClient. clearChat deletes one cached conversation entry, keyed by the developer's username
 * and a chat id. getLastChat forwards the request body unchanged. No state is shared beyond the
 * injected collaborators.
 */
package cn.net.ixrenex.platform.assistant;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.design.handle.AutoCodeHandle;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.design.vo.DeveloperInfo;
import cn.net.ixrenex.platform.design.webclient.AcWebClient;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("platformAssistants")
@RequestMapping("autocode/assistants")
public class PlatformAssistants {

    private final AutoCacheUtil autoCacheUtil;
    private final AcWebClient acWebClient;
    private final Dao dao;

    public PlatformAssistants(AutoCacheUtil autoCacheUtil, AcWebClient acWebClient, Dao dao) {
        this.acWebClient = acWebClient;
        this.autoCacheUtil = autoCacheUtil;
        this.dao = dao;
    }

    @ResponseBody
    @RequestMapping("chat")
    public ResultT chat(@RequestParam("message") String message,
                        @RequestParam("role") String role,
                        @RequestParam(value = "chatId", required = false) String chatId) {
        // The license check runs before the login check, so a missing license is reported even
        // when no developer is logged in.
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if (appInfo == null) {
            return ResultT.fail("没有设置授权信息，请登陆(https://vendor-portal.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
        if (developerInfo == null) {
            return ResultT.fail("没有登陆开发者账号，请先在右上角的【开发者信息】栏中进行登陆！");
        }
        // Required request parameters still accept empty strings, so these checks catch empty
        // values. Role is checked first, so when both are empty the user is asked to pick a role.
        if (role == null || role.isEmpty()) {
            return ResultT.fail("请选择AI角色！");
        }
        if (message == null || message.isEmpty()) {
            return ResultT.fail("发送信息不能为空！");
        }
        // The database type reported by Dao is sent along with every chat message.
        String dbType = dao.getDbType();
        JSONObject param = new JSONObject();
        // chatId is optional and may be null here.
        param.put("chatId", chatId);
        param.put("role", role);
        param.put("message", message);
        param.put("dbType", dbType);
        JSONObject rs = acWebClient.assistantChat(param);
        return ResultT.success(rs);
    }

    @ResponseBody
    @RequestMapping("clearChat")
    public ResultT clearChat(@RequestBody JSONObject params) {
        // chatId is read before the checks. A body without that key gives null, which makes the
        // cache key end in "_null".
        String chatId = params.getString("chatId");
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if (appInfo == null) {
            return ResultT.fail("没有设置授权信息，请登陆(https://vendor-portal.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
        if (developerInfo == null) {
            return ResultT.fail("没有登陆开发者账号，请先在右上角的【开发者信息】栏中进行登陆！");
        }
        String userName = developerInfo.getUsername();
        // The key joins username and chatId; for example, user "dev1" and chat "42" give
        // "large_model_dev1_42", so only this developer's entry is removed.
        autoCacheUtil.del("large_model_" + userName + "_" + chatId);
        return ResultT.success();
    }

    @ResponseBody
    @RequestMapping("getLastChat")
    public ResultT getLastChat(@RequestBody JSONObject params) {
        AppInfo appInfo = AutoCodeHandle.getAppInfo();
        if (appInfo == null) {
            return ResultT.fail("没有设置授权信息，请登陆(https://vendor-portal.example)下载license.lic授权文件，下载后复制到resources目录下，重启应用！");
        }
        DeveloperInfo developerInfo = AutoCodeHandle.getDeveloperInfo();
        if (developerInfo == null) {
            return ResultT.fail("没有登陆开发者账号，请先在右上角的【开发者信息】栏中进行登陆！");
        }
        // The whole request body is passed through without any field being validated here.
        JSONObject rs = acWebClient.assistantLastChat(params);
        return ResultT.success(rs);
    }
}
