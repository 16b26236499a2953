/*
 * Handles mobile-app login, logout and organization selection. Every service and cache call passes
 * the flag "Y". login delegates the credential check to PlatformAuthServ: result code 1 means the
 * login is complete and gets logged, while code 2 means an organization must still be chosen.
 * loginOrgan and changeOrgan take the user and token from UserThreadLocalUtils and check
 * membership through a sys_organ/sys_organ_users join. They then rewrite the cached user under the
 * same token with the new organization and save it as last_login_org.
 */
package cn.net.ixrenex.platform.auth;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.ClientIpUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.auth.service.PlatformAuthServ;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.config.PlatformConfig;

import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 *  移动应用认证
 */
@RestController
@Slf4j
@RequestMapping("/mobilePlatform")
public class MobilePlatformAuth {

    private final Dao dao;
    private final AutoCacheUtil cacheUtil;
    private final PlatformAuthServ authServ;

    public MobilePlatformAuth(Dao dao, AutoCacheUtil cacheUtil, PlatformAuthServ authServ) {
        this.dao = dao;
        this.cacheUtil = cacheUtil;
        this.authServ = authServ;
    }

    /**
     * <li> 登录接口
     */
    @PostMapping(value = "/login", produces = "application/json;charset=UTF-8")
    public ResultT login(@RequestBody JSONObject sysLoginModel, HttpServletRequest request) {
        // Only a completely empty body is rejected; a body lacking account or password passes, and
        // those values arrive as null.
        if (sysLoginModel.isEmpty()) {
            return ResultT.fail("登录失败！");
        }
        String account = sysLoginModel.getString("account");
        String password = sysLoginModel.getString("password");
        try {
            JSONObject rs = authServ.accountLogin(account, password, "Y");
            // getIntValue gives 0 when "code" is absent, so such a result falls through to the
            // failure branch using "msg".
            if(rs.getIntValue("code")==1){
                String clientIp = ClientIpUtils.getIpAddr(request);
                String username=rs.getString("username");
                // A login log is written only for code 1; the code 2 path is logged later in
                // loginOrgan once an organization is chosen.
                authServ.loginLog(username,clientIp,rs.getString("orgCode"),"Y");
                return ResultT.success(rs);
            }else if(rs.getIntValue("code")==2){
                //需要选择登陆组织
                return ResultT.success(rs);
            }
            return ResultT.fail(rs.getString("msg"));
        } catch (Exception e) {
            // The exception message itself becomes the failure text returned to the client.
            return ResultT.fail(e.getMessage());
        }
    }

    /**
     * <li> 安全退出
     */
    @RequestMapping(value = "/logout", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public ResultT logout(HttpServletRequest request) {
        // A missing or blank token header still reports a successful logout, so repeating a logout
        // does no harm.
        String token = request.getHeader(PlatformConfig.mobileTokenKey);
        if (StrUtil.isBlank(token)) {
            return ResultT.success().msg("退出登录成功！");
        }
        String clientIp = ClientIpUtils.getIpAddr(request);
        // The cached token is removed before the logout is logged.
        cacheUtil.delToken(token, "Y");
        authServ.logoutLog(token,"Y",clientIp);
        return ResultT.success().msg("退出登录成功！");
    }

    @ResponseBody
    @PostMapping(value = "/loginOrgan/{orgCode}", produces = "application/json;charset=UTF-8")
    public ResultT loginOrgan(@PathVariable String orgCode, HttpServletRequest request) {
        // These endpoints depend on the current request thread already holding the user name and
        // token.
        String userName = UserThreadLocalUtils.getUserName();
        String token = UserThreadLocalUtils.getToken();
        // The join matches only when the organization exists and the user belongs to it; no row is
        // treated as an empty result.
        JSONObject organ = dao.queryJSON("select t1.label,t1.code from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and t2.username=? and t2.org_code=?", new Object[]{userName, orgCode});
        if (organ.isEmpty()) {
            // A failed organization choice during login also drops the token, so the user must log
            // in again.
            cacheUtil.delToken(token, "Y");
            return ResultT.fail("您没有访问该组织的权限！");
        }
        // The cached user object is changed and stored back under the same token, so the token
        // stays valid with the new organization.
        JSONObject sysUser = cacheUtil.getTokenUser(token, "Y");
        sysUser.put("orgCode", orgCode);
        sysUser.put("orgName", organ.getString("label"));
        cacheUtil.setToken(token, sysUser, "Y");
        // last_login_org is updated on every successful choice.
        dao.executeUpdate("update sys_users set last_login_org=? where username=?", new Object[]{orgCode, userName});
        String clientIp = ClientIpUtils.getIpAddr(request);
        authServ.loginLog(userName,clientIp,orgCode,"Y");
        return ResultT.success();
    }

    @ResponseBody
    @PostMapping(value = "/changeOrgan/{orgCode}", produces = "application/json;charset=UTF-8")
    public ResultT changeOrgan(@PathVariable String orgCode, HttpServletRequest request) {
        String userName = UserThreadLocalUtils.getUserName();
        String token = UserThreadLocalUtils.getToken();
        JSONObject organ = dao.queryJSON("select t1.label,t1.code from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and t2.username=? and t2.org_code=?", new Object[]{userName, orgCode});
        // Unlike loginOrgan, a refused switch keeps the token, so the user stays in the current
        // organization.
        if (organ.isEmpty()) {
            return ResultT.fail("您没有访问该组织的权限！");
        }
        JSONObject sysUser = cacheUtil.getTokenUser(token, "Y");
        sysUser.put("orgCode", orgCode);
        sysUser.put("orgName", organ.getString("label"));
        cacheUtil.setToken(token, sysUser, "Y");
        // A switch writes no login log, unlike loginOrgan.
        dao.executeUpdate("update sys_users set last_login_org=? where username=?", new Object[]{orgCode, userName});
        return ResultT.success();
    }
}
