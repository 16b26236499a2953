/*
 * Authenticates platform users against sys_users and issues tokens. accountLogin and tokenReLogin
 * build a user query and pass the row to userLogin, which checks the password. ssoMobile,
 * ssoDingTalk and ssoDingTalkQuick find the user by phone number or DingTalk id and skip the
 * password check. Every success signs a JWT from the username and stored hash and caches the user
 * object under that token; all paths except ssoDingTalkQuick also load the user's organizations.
 * The result's code tells the caller what to do next, and loginLog and logoutLog add rows to
 * sys_user_log.
 */
package cn.net.ixrenex.platform.auth.service;

import cn.hutool.core.lang.Validator;
import cn.net.ixrenex.core.utils.JwtUtils;
import cn.net.ixrenex.core.utils.PasswordUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * Spring service; the database access object and token cache come through the constructor, and
 * neither is reassigned afterwards.
 */
@Service
public class PlatformAuthServ {

    /**
     * Runs every query and insert in this class; its single-row queryJSON result is checked with
     * isEmpty to detect a missing row.
     */
    private final Dao dao;
    /**
     * Token store: setToken maps a token to the user object for the given client type, and
     * delToken removes it.
     */
    private final AutoCacheUtil cacheUtil;

    public PlatformAuthServ(Dao dao, AutoCacheUtil cacheUtil) {
        this.dao = dao;
        this.cacheUtil = cacheUtil;
    }

    /**
     * 账号、手机号或邮箱登录
     */
    public JSONObject accountLogin(String account, String password, String isMobile) {
        //查询平台账号登录配置
        String authType = dao.queryValue("select auth_type from autocode_platform", String.class);
        // This is the only select here that includes init_password, so the initial-password result
        // (code 3) from userLogin can only be reached through accountLogin.
        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users");
        swb.selectColumn("username,passwrd,status,fullname,last_login_org,email,phone,dingtalk_user_id as user_id,init_password");
        // The platform-wide auth_type value chooses which column the account must match. For
        // example, the input "alice" under mode 1 matches no email or phone rule; under modes 2, 3
        // and 4 it throws; under any other value, including null, it is matched as a username.
        if ("1".equals(authType)) {//手机号、邮箱号登录，其他输入不匹配任何用户
            if (Validator.isEmail(account)) {
                swb.eq("email", account);
            } else if (Validator.isMobile(account)) {
                swb.eq("phone", account);
            } else {
                // Mode 1 does not reject the input here. It filters on the literal username "-1",
                // so unless such a user exists the empty row fails later in userLogin with the
                // generic account-or-password message.
                swb.eq("username", "-1");
            }
        } else if ("2".equals(authType)) {//手机号或邮箱号登录
            if (Validator.isEmail(account)) {
                swb.eq("email", account);
            } else if (Validator.isMobile(account)) {
                swb.eq("phone", account);
            } else {
                throw new RuntimeException("请使用邮箱或手机号登录");
            }
        } else if ("3".equals(authType)) {//邮箱号登录
            if (Validator.isEmail(account)) {
                swb.eq("email", account);
            } else {
                throw new RuntimeException("请使用邮箱登录");
            }
        } else if ("4".equals(authType)) {//手机号登录
            if (Validator.isMobile(account)) {
                swb.eq("phone", account);
            } else {
                throw new RuntimeException("请使用手机号登录");
            }
        } else {//账号登录
            // Usernames are compared in lower case, so the input "Alice" finds the row stored as
            // "alice".
            swb.eq("username", account.toLowerCase());
        }
        //根据登录账号查询用户信息
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        // A missing user yields a row that userLogin treats as empty, so an unknown account and a
        // wrong password give the same error.
        JSONObject sysUser = dao.queryJSON(sqlWrapper.getSql(), sqlWrapper.getParams().toArray());
        return userLogin(sysUser, password, isMobile);
    }

    /**
     * 手机号免登录
     */
    public JSONObject ssoMobile(String mobile, String isMobile) {
        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users");
        swb.selectColumn("username,passwrd,status,fullname,last_login_org,email,phone,dingtalk_user_id as user_id");
        // Numbers that fail the mobile-format check go straight to the final else and throw
        // without querying.
        if (Validator.isMobile(mobile)) {
            swb.eq("phone", mobile);
            //根据手机号查询用户信息
            SqlWrapper sqlWrapper = swb.sqlWrapper();
            JSONArray sysUserArray = dao.queryJSONArray(sqlWrapper.getSql(), sqlWrapper.getParams().toArray());
            JSONObject rs = new JSONObject();
            // Exactly one matching user is required; zero or several matches throw, so a shared
            // phone number blocks this login.
            if (sysUserArray.isEmpty()) {
                throw new RuntimeException("没有维护" + mobile + "对应用户信息,请先在系统中完善对应账号的手机号信息！");
            } else if (sysUserArray.size() > 1) {
                throw new RuntimeException("系统中" + mobile + "对应的用户不唯一，请联系管理员处理！");
            } else {
                JSONObject sysUser = sysUserArray.getJSONObject(0);
                // Any status other than Active throws. Known statuses get specific messages, and
                // anything else, including null, falls to the default branch.
                if (!"Active".equals(sysUser.getString("status"))) {
                    switch (sysUser.getString("status")) {
                        case "Hold" -> throw new RuntimeException("用户未激活，请联系管理员激活！");
                        case "Locked" -> throw new RuntimeException("账号被冻结，请联系管理员解锁！");
                        case "Retired" -> throw new RuntimeException("账号已弃用，请联系管理员恢复！");
                        default -> throw new RuntimeException("账号状态异常，请联系管理员处理！");
                    }
                }
                String userName = sysUser.getString("username");
                String hashed = sysUser.getString("passwrd");
                //根据用户密码和JWT算法获取token值
                String token = JwtUtils.sign(userName, hashed);
                //查询用户所属组织
                JSONArray orgList = dao.queryJSONArray("select t1.code,t1.label from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and username=? order by t1.code", userName);
                // A user without any organization membership cannot get a token; the throw happens
                // before anything is cached.
                if (orgList.isEmpty()) {
                    throw new RuntimeException("您还未加入任务组织，不能登录系统！");
                } else {
                    String lastLoginOrg = sysUser.getString("lastLoginOrg");
                    rs.put("lastLoginOrg", lastLoginOrg);
                    // Clears any orgCode on the row so the cached user carries an organization
                    // only when one is assigned below.
                    sysUser.remove("orgCode");
                    rs.put("code", 2);
                    JSONArray sortOrgList = new JSONArray();
                    for (int i = 0; i < orgList.size(); i++) {
                        JSONObject org = orgList.getJSONObject(i);
                        // Moves the last-used organization to the front and keeps the rest in code
                        // order. For example, codes A, B, C with lastLoginOrg B give B, A, C.
                        if (org.getString("code").equals(lastLoginOrg)) {
                            sortOrgList.add(0, org);
                        } else {
                            sortOrgList.add(org);
                        }
                    }
                    rs.put("orgList", sortOrgList);
                    // Only a single membership is chosen automatically (code 1). With two or more,
                    // code stays 2 and the caller must pick from orgList.
                    if (orgList.size() == 1) {
                        JSONObject sysOrgan = orgList.getJSONObject(0);
                        sysUser.put("orgCode", sysOrgan.getString("code"));
                        sysUser.put("orgName", sysOrgan.getString("label"));
                        rs.put("orgCode", sysOrgan.getString("code"));
                        rs.put("orgName", sysOrgan.getString("label"));
                        rs.put("code", 1);
                    }
                }
                // Caching happens after the orgCode and orgName fields are set, so the stored user
                // already includes the organization when exactly one exists.
                cacheUtil.setToken(token, sysUser, isMobile);
                rs.put("username", userName);
                rs.put("token", token);
                rs.put("fullname", sysUser.getString("fullname"));
                return rs;
            }
        } else {
            throw new RuntimeException("用户手机号维护错误，不能进行免登录！");
        }
    }

    /**
     * 钉钉免登录
     */
    public JSONObject ssoDingTalk(String userId, String isMobile) {
        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users");
        swb.selectColumn("username,passwrd,status,fullname,last_login_org,email,phone,dingtalk_user_id as user_id");
        // Same flow as ssoMobile, but keyed on dingtalk_user_id with no format check on userId.
        swb.eq("dingtalk_user_id", userId);
        //根据钉钉userId查询用户信息
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        JSONArray sysUserArray = dao.queryJSONArray(sqlWrapper.getSql(), sqlWrapper.getParams().toArray());
        JSONObject rs = new JSONObject();
        if (sysUserArray.isEmpty()) {
            throw new RuntimeException("系统中不存在对应的用户,请先在系统中完善对应账号的userId值！");
        } else if (sysUserArray.size() > 1) {
            throw new RuntimeException("系统中对应的用户不唯一，请联系管理员处理！");
        } else {
            JSONObject sysUser = sysUserArray.getJSONObject(0);
            if (!"Active".equals(sysUser.getString("status"))) {
                switch (sysUser.getString("status")) {
                    case "Hold" -> throw new RuntimeException("用户未激活，请联系管理员激活！");
                    case "Locked" -> throw new RuntimeException("账号被冻结，请联系管理员解锁！");
                    case "Retired" -> throw new RuntimeException("账号已弃用，请联系管理员恢复！");
                    default -> throw new RuntimeException("账号状态异常，请联系管理员处理！");
                }
            }
            String userName = sysUser.getString("username");
            String hashed = sysUser.getString("passwrd");
            //根据用户密码和JWT算法获取token值
            String token = JwtUtils.sign(userName, hashed);
            //查询用户所属组织
            JSONArray orgList = dao.queryJSONArray("select t1.code,t1.label from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and username=? order by t1.code", userName);
            if (orgList.isEmpty()) {
                throw new RuntimeException("您还未加入任务组织，不能登录系统！");
            } else {
                String lastLoginOrg = sysUser.getString("lastLoginOrg");
                rs.put("lastLoginOrg", lastLoginOrg);
                sysUser.remove("orgCode");
                rs.put("code", 2);
                JSONArray sortOrgList = new JSONArray();
                for (int i = 0; i < orgList.size(); i++) {
                    JSONObject org = orgList.getJSONObject(i);
                    if (org.getString("code").equals(lastLoginOrg)) {
                        sortOrgList.add(0, org);
                    } else {
                        sortOrgList.add(org);
                    }
                }
                rs.put("orgList", sortOrgList);
                if (orgList.size() == 1) {
                    JSONObject sysOrgan = orgList.getJSONObject(0);
                    sysUser.put("orgCode", sysOrgan.getString("code"));
                    sysUser.put("orgName", sysOrgan.getString("label"));
                    rs.put("orgCode", sysOrgan.getString("code"));
                    rs.put("orgName", sysOrgan.getString("label"));
                    rs.put("code", 1);
                }
            }
            cacheUtil.setToken(token, sysUser, isMobile);
            rs.put("username", userName);
            rs.put("token", token);
            rs.put("fullname", sysUser.getString("fullname"));
            return rs;
        }
    }

    /**
     * 钉钉登录快速验证
     */
    public JSONObject ssoDingTalkQuick(String userId, String isMobile) {
        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users");
        swb.selectColumn("username,passwrd,status,fullname,last_login_org,email,phone,dingtalk_user_id as user_id");
        // Faster variant: it skips the organization lookup, always returns code 1 and caches the
        // user without orgCode or orgName.
        swb.eq("dingtalk_user_id", userId);
        //根据钉钉userId查询用户信息
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        JSONArray sysUserArray = dao.queryJSONArray(sqlWrapper.getSql(), sqlWrapper.getParams().toArray());
        JSONObject rs = new JSONObject();
        if (sysUserArray.isEmpty()) {
            throw new RuntimeException("系统中不存在对应的用户,请先在系统中完善对应账号的userId值！");
        } else if (sysUserArray.size() > 1) {
            throw new RuntimeException("系统中对应的用户不唯一，请联系管理员处理！");
        } else {
            JSONObject sysUser = sysUserArray.getJSONObject(0);
            if (!"Active".equals(sysUser.getString("status"))) {
                switch (sysUser.getString("status")) {
                    case "Hold" -> throw new RuntimeException("用户未激活，请联系管理员激活！");
                    case "Locked" -> throw new RuntimeException("账号被冻结，请联系管理员解锁！");
                    case "Retired" -> throw new RuntimeException("账号已弃用，请联系管理员恢复！");
                    default -> throw new RuntimeException("账号状态异常，请联系管理员处理！");
                }
            }
            String userName = sysUser.getString("username");
            String hashed = sysUser.getString("passwrd");
            //根据用户密码和JWT算法获取token值
            String token = JwtUtils.sign(userName, hashed);
            cacheUtil.setToken(token, sysUser, isMobile);
            rs.put("username", userName);
            rs.put("token", token);
            rs.put("fullname", sysUser.getString("fullname"));
            rs.put("code", 1);
            return rs;
        }
    }

    /**
     * 重新登录并恢复上次登录的组织
     */
    public JSONObject tokenReLogin(String username, String password, String isMobile) {
        SqlWrapperBuilder swb = new SqlWrapperBuilder("sys_users");
        swb.selectColumn("username,passwrd,status,fullname,last_login_org,email,phone,dingtalk_user_id as user_id");
        // This select omits init_password, so userLogin never returns code 3 on this path.
        swb.eq("username", username.toLowerCase());
        //根据用户名查询用户信息
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        JSONObject sysUser = dao.queryJSON(sqlWrapper.getSql(), sqlWrapper.getParams().toArray());
        // Any credential, status or membership failure throws from userLogin; a return value means
        // the token is already cached.
        JSONObject rs = userLogin(sysUser, password, isMobile);
        // A code of 0 is passed back unchanged.
        if (rs.getIntValue("code") == 0) {
            return rs;
        } else if (rs.getString("lastLoginOrg") != null && !rs.getString("lastLoginOrg").isBlank()) {
            rs.put("code", 1);
            String token = rs.getString("token");
            // Confirms the user still belongs to the remembered organization; an empty object
            // means the membership is gone.
            JSONObject organ = dao.queryJSON("select t1.label,t1.code from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and t2.username=? and t2.org_code=?", username.toLowerCase(), rs.getString("lastLoginOrg"));
            if (organ.isEmpty()) {
                // The token cached by userLogin is removed, so the returned token is no longer
                // usable and code 0 carries the message instead.
                cacheUtil.delToken(token, isMobile);
                rs.put("code", 0);
                rs.put("msg", "您没有访问该组织的权限！");
            } else {
                // sysUser is the same object userLogin cached. After its org fields are updated,
                // setToken overwrites the entry under the same token. Any deptList set by
                // userLogin stays as it was.
                sysUser.put("orgCode", organ.getString("code"));
                sysUser.put("orgName", organ.getString("label"));
                cacheUtil.setToken(token, sysUser, isMobile);
            }
        }
        return rs;
    }

    /**
     * 用户登录
     */
    private JSONObject userLogin(JSONObject sysUser, String password, String isMobile) {
        JSONObject rs = new JSONObject();
        // An empty row and a wrong password throw the same message, so the response does not
        // reveal whether the account exists.
        if (sysUser.isEmpty()) {
            throw new RuntimeException("账号或密码错误");
        } else {
            String hashed = sysUser.getString("passwrd");
            // The password is checked before the status, so an inactive account's status is shown
            // only to someone who knows its password.
            if (!PasswordUtils.checkpw(password, hashed)) {
                throw new RuntimeException("账号或密码错误");
            } else if (!"Active".equals(sysUser.getString("status"))) {
                switch (sysUser.getString("status")) {
                    case "Hold" -> throw new RuntimeException("用户未激活，请联系管理员激活！");
                    case "Locked" -> throw new RuntimeException("账号被冻结，请联系管理员解锁！");
                    case "Retired" -> throw new RuntimeException("账号已弃用，请联系管理员恢复！");
                    default -> throw new RuntimeException("账号状态异常，请联系管理员处理！");
                }
            } else {
                String userName = sysUser.getString("username");
                //根据用户密码和JWT算法获取token值
                String token = JwtUtils.sign(userName, hashed);
                //查询用户所属组织
                JSONArray orgList = dao.queryJSONArray("select t1.code,t1.label from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and username=? order by t1.code", userName);
                if (orgList.isEmpty()) {
                    throw new RuntimeException("您还未加入任务组织，不能登录系统");
                } else {
                    String lastLoginOrg = sysUser.getString("lastLoginOrg");
                    rs.put("lastLoginOrg", lastLoginOrg);
                    sysUser.remove("orgCode");
                    rs.put("code", 2);
                    JSONArray sortOrgList = new JSONArray();
                    for (int i = 0; i < orgList.size(); i++) {
                        JSONObject org = orgList.getJSONObject(i);
                        if (org.getString("code").equals(lastLoginOrg)) {
                            sortOrgList.add(0, org);
                        } else {
                            sortOrgList.add(org);
                        }
                    }
                    rs.put("orgList", sortOrgList);
                    String initPassword = sysUser.getString("initPassword");
                    // A "Y" flag overrides organization selection: code 3 is returned even with
                    // one organization, and no orgCode or deptList is put on the cached user.
                    if ("Y".equals(initPassword)) {
                        rs.put("code", 3);
                    } else {
                        if (orgList.size() == 1) {
                            JSONObject sysOrgan = orgList.getJSONObject(0);
                            sysUser.put("orgCode", sysOrgan.getString("code"));
                            sysUser.put("orgName", sysOrgan.getString("label"));
                            // Only with a single automatic organization are the user's departments
                            // loaded, limited to that organization, and cached with the user.
                            String sql = "select t1.dept label,t1.id value from sys_departments t1,sys_department_user t2 where t1.id=t2.dept_id and t1.org_code=? and t2.username=?";
                            JSONArray deptList = dao.queryJSONArray(sql, sysOrgan.getString("code"), userName);
                            sysUser.put("deptList", deptList);
                            rs.put("orgCode", sysOrgan.getString("code"));
                            rs.put("orgName", sysOrgan.getString("label"));
                            rs.put("code", 1);
                        }
                    }
                }
                // Every successful branch reaches this point, so codes 1, 2 and 3 all leave a live
                // cached token.
                cacheUtil.setToken(token, sysUser, isMobile);
                rs.put("username", userName);
                rs.put("token", token);
                rs.put("fullname", sysUser.getString("fullname"));
                return rs;
            }
        }
    }

    //用户登录日志
    public void loginLog(String userName, String clientIp, String orgCode, String isMobile) {
        // Writes one success row to sys_user_log. isMobile "Y" marks a mobile client, and any
        // other value, including null, is logged as PC.
        JSONObject userLog = new JSONObject();
        userLog.put("username", userName);
        if ("Y".equals(isMobile)) {
            userLog.put("message", "移动端--登录成功");
        } else {
            userLog.put("message", "PC端--登录成功");
        }
        userLog.put("logName", "login");
        userLog.put("dateTime", new Date());
        userLog.put("clientIp", clientIp);
        userLog.put("orgCode", orgCode);
        // Uses the caller's orgCode as given; nothing here checks it against the user's
        // memberships.
        dao.createJSON(userLog, "sys_user_log");
    }

    /**
     * 系统退出登录日志
     */
    public void logoutLog(String token, String isMobile, String clientIp) {
        JSONObject userLog = new JSONObject();
        // The thread-local user is present only when the request carried an authenticated user.
        // Without it, the username is read from the token itself and no orgCode is logged.
        JSONObject user = UserThreadLocalUtils.get();
        // Any exception here, such as a failure to read the username from the token or a failed
        // insert, is caught and ignored, so logout logging never breaks logout.
        try {
            if (user == null) {
                userLog.put("username", JwtUtils.getUsername(token));
                if ("Y".equals(isMobile)) {
                    userLog.put("message", "移动端--退出登录");
                } else {
                    userLog.put("message", "PC端--退出登录");
                }
                userLog.put("logName", "logout");
                userLog.put("dateTime", new Date());
                userLog.put("clientIp", clientIp);
                dao.createJSON(userLog, "sys_user_log");
            } else {
                // The authenticated path takes the username and organization from the thread-local
                // context rather than from the token argument.
                userLog.put("username", UserThreadLocalUtils.getUserName());
                if ("Y".equals(isMobile)) {
                    userLog.put("message", "移动端--退出登录");
                } else {
                    userLog.put("message", "PC端--退出登录");
                }
                userLog.put("logName", "logout");
                userLog.put("dateTime", new Date());
                userLog.put("clientIp", clientIp);
                userLog.put("orgCode", UserThreadLocalUtils.getOrgCode());
                dao.createJSON(userLog, "sys_user_log");
            }
        } catch (Exception ignored) {
        }
    }
}
