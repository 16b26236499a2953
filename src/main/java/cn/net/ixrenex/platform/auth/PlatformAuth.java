/*
 * Serves the platform's login, session and account endpoints under /platform. It issues PNG
 * captchas whose code is cached under a key the caller chooses, and hands credential checks to the
 * auth service. It then turns that service's numeric result codes into ResultT replies. It also
 * keeps the cached token user in step with the organization the user picks. The JSON handlers read
 * the current user from UserThreadLocalUtils, so they work on whatever that holder carries for the
 * request. The page handlers share titleSet, which loads the project name from autocode_platform
 * into request attributes and uses AutoCode when the name is blank.
 */
package cn.net.ixrenex.platform.auth;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.ClientIpUtils;
import cn.net.ixrenex.core.utils.JwtUtils;
import cn.net.ixrenex.core.utils.PasswordUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.auth.service.PlatformAuthServ;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.config.PlatformConfig;
import cn.net.ixrenex.platform.config.SpringProfileConfig;
import cn.net.ixrenex.platform.constants.PlatformConstant;
import cn.net.ixrenex.platform.entrance.MenuEntrance;
import cn.net.ixrenex.platform.security.service.SecurityServ;
import cn.net.ixrenex.platform.viewEngine.AutoCodeThymeleaf;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.thymeleaf.templateresource.ClassLoaderTemplateResource;

@Controller
@RequestMapping("/platform")
@Slf4j
public class PlatformAuth {
    private final Dao dao;
    private final AutoCacheUtil cacheUtil;
    private final SpringProfileConfig profileConfig;
    private final PlatformAuthServ authServ;
    private final SecurityServ securityServ;

    /**
     * Spring injects all five collaborators through this constructor; the controller keeps no
     * other state, so handlers share nothing between requests beyond these beans.
     */
    public PlatformAuth(Dao dao, AutoCacheUtil cacheUtil, SpringProfileConfig profileConfig, PlatformAuthServ authServ, SecurityServ securityServ) {
        this.dao = dao;
        this.cacheUtil = cacheUtil;
        this.profileConfig = profileConfig;
        this.authServ = authServ;
        this.securityServ = securityServ;
    }

    @RequestMapping(value = "/randomImage/{key}", produces = MediaType.IMAGE_PNG_VALUE)
    public ResponseEntity<byte[]> randomImage(@PathVariable String key) throws IOException {
        // Hutool's line captcha here is 130 by 40 pixels with 4 characters and 4 interference
        // lines; the code is lowercased before caching, so the cached value never holds uppercase
        // letters.
        LineCaptcha lineCaptcha = CaptchaUtil.createLineCaptcha(130, 40, 4,4);
        String code = lineCaptcha.getCode().toLowerCase();
        // The code is cached before the image is encoded, so it is stored even if ImageIO.write
        // later throws IOException and no image is returned.
        cacheUtil.setRandomImage(key,code);
        BufferedImage image = lineCaptcha.getImage();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image,"png",bos);
        byte[] bytes = bos.toByteArray();
        bos.close();
        HttpHeaders headers = new HttpHeaders();
        // The mapping's produces value only affects content negotiation; the response itself is
        // labelled application/octet-stream and sent as a form-data attachment named key.png,
        // URL-encoded, with the same name echoed in a file-name header.
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.add("file-name", URLEncoder.encode(key + ".png", StandardCharsets.UTF_8));
        headers.setContentDispositionFormData("attachment", URLEncoder.encode(key + ".png", StandardCharsets.UTF_8));
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }



    @PostMapping(value = "/login", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public ResultT login(@RequestBody JSONObject sysLoginModel, HttpServletRequest request){
        // Only a completely empty body fails here; a body lacking account or password still
        // reaches accountLogin, with null for the missing value, since getString returns null for
        // absent keys.
        if(sysLoginModel.isEmpty()){
            return ResultT.fail("登录失败！");
        }
        String account = sysLoginModel.getString("account");
        String password = sysLoginModel.getString("password");
        try {
            // The service signals its outcome through code. With 1 the login is complete, and it
            // is logged with the client IP and the returned orgCode. With 2 or 3 the payload is
            // returned as success without a log entry. Any other value, including an absent code,
            // which getIntValue reads as 0, becomes a failure carrying msg.
            JSONObject rs = authServ.accountLogin(account, password,"N");
            if(rs.getIntValue("code")==1){
                //登录日志
                String clientIp = ClientIpUtils.getIpAddr(request);
                String username = rs.getString("username");
                authServ.loginLog(username,clientIp,rs.getString("orgCode"),"N");
                return ResultT.success(rs);
            } else if (rs.getIntValue("code")==2) {
                return  ResultT.success(rs);
            } else if (rs.getIntValue("code")==3) {
                return  ResultT.success(rs);
            }else {
                return ResultT.fail(rs.getString("msg"));
            }
        } catch (Exception e) {
            // Any exception from the service or the login log becomes a failure whose text is the
            // exception's own message.
            return ResultT.fail(e.getMessage());
        }
    }

    @ResponseBody
    @PostMapping(value = "/relogin", produces = "application/json;charset=UTF-8")
    public ResultT relogin(HttpServletRequest request, @RequestBody JSONObject sysLoginModel){
        if(sysLoginModel.isEmpty()){
            return ResultT.fail("用户名或密码错误！");
        }
        // Re-authentication is only allowed for the user the current token belongs to; if the body
        // has no username, equals is called on null and throws NullPointerException, which this
        // method does not catch.
        String username = sysLoginModel.getString("username");
        String password = sysLoginModel.getString("password");
        //从请求头的Token中解析用户名
        String token = request.getHeader(PlatformConfig.tokenKey);
        String tokenusername = JwtUtils.getUsername(token);
        //判断是否是同一用户
        if(!username.equals(tokenusername)){
            return ResultT.fail("用户名或密码错误");
        }
        // Unlike login, code 1 logs with lastLoginOrg rather than orgCode, and code 2 first
        // removes the old token from the N cache; there is no branch for 3, so a 3 is returned as
        // a failure with msg.
        JSONObject rs = authServ.tokenReLogin(username, password,"N");
        if(rs.getIntValue("code")==1){
            //登录日志
            String clientIp = ClientIpUtils.getIpAddr(request);
            String lastLoginOrg = rs.getString("lastLoginOrg");
            authServ.loginLog(username,clientIp,lastLoginOrg,"N");
            return ResultT.success(rs);
        } else if (rs.getIntValue("code")==2) {
            //移除旧Token
            cacheUtil.delToken(token,"N");
            return ResultT.success(rs);
        }else {
            return ResultT.fail(rs.getString("msg"));
        }
    }

    @ResponseBody
    @PostMapping(value = "/checkToken", produces = "application/json;charset=UTF-8")
    public ResultT checkToken(){
        // The map is filled from the thread-local user, with the phone masked by Hutool's
        // mobile-phone desensitizer. A blank orgCode then marks the token invalid, so a user with
        // no organization chosen gets a failure.
        JSONObject rs = new JSONObject();
        rs.put("userName", UserThreadLocalUtils.getUserName());
        rs.put("realName", UserThreadLocalUtils.getRealName());
        rs.put("orgName", UserThreadLocalUtils.getOrgName());
        rs.put("email", UserThreadLocalUtils.getEmail());
        rs.put("phone", DesensitizedUtil.mobilePhone(UserThreadLocalUtils.getPhone()));
        rs.put("orgCode", UserThreadLocalUtils.getOrgCode());
        rs.put("deptList",UserThreadLocalUtils.getDeptList());
        if(StrUtil.isBlank(UserThreadLocalUtils.getOrgCode())){
            return ResultT.fail("token无效，请重新登录！");
        }
        return ResultT.success(rs);
    }

    @RequestMapping("/forLogin")
    public String forLogin(HttpServletRequest request){
        titleSet(request);
        String flag = request.getParameter("flag");
        // Only flag=tokenExpired adds the tsmsg notice; any other or absent flag renders the plain
        // login view.
        if("tokenExpired".equals(flag)){
            request.setAttribute("tsmsg","用户长期未操作，系统自动退出！");
        }
        return PlatformConstant.LOGIN_VIEW;
    }

    @RequestMapping(value = "/logout", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public ResultT logout(HttpServletRequest request){
        String token = request.getHeader(PlatformConfig.tokenKey);
        // A request without a token header still reports success, skipping both cache removal and
        // the logout log.
        if(StrUtil.isBlank(token)){
            return ResultT.success().msg("退出登录成功！");
        }
        String clientIp = ClientIpUtils.getIpAddr(request);
        // The token is removed from the N cache before logging, and logoutLog receives the raw
        // token string rather than a username.
        cacheUtil.delToken(token,"N");
        authServ.logoutLog(token,"N",clientIp);
        return ResultT.success().msg("退出登录成功！");
    }

    @ResponseBody
    @RequestMapping("/modifySelfPasswrd")
    public ResultT modifySelfPasswrd(@RequestBody JSONObject param){
        String password = param.getString("password");
        // Checks run in a fixed order: old password, then confirmation match, then complexity. A
        // null newpasswrd throws at equals.
        boolean checkPassword = securityServ.checkPassword(password);
        if(!checkPassword){
            return ResultT.fail("原密码错误！");
        }
        String newpasswrd = param.getString("newpasswrd");
        String confirmpasswrd = param.getString("confirmpasswrd");
        if(!newpasswrd.equals(confirmpasswrd)){
            return  ResultT.fail("两次密码不一致！");
        }
        //校验密码复杂度
        String rs = securityServ.checkPasswordValidate(newpasswrd);
        // checkPasswordValidate accepts with the exact string success; any other return value is
        // itself the message sent back to the user.
        if(!"success".equals(rs)){
            return ResultT.fail(rs);
        }
        String hashed = PasswordUtils.hashpw(newpasswrd);
        //修改密码
        dao.executeUpdate("update sys_users set passwrd =? where username=?",new Object[]{hashed,UserThreadLocalUtils.getUserName()});
        return ResultT.success();
    }


    @ResponseBody
    @RequestMapping("/initSelfPassword")
    public ResultT initSelfPassword(@RequestBody JSONObject param){
        // No old password is asked for here; instead the new one is checked against the stored
        // hash, so it cannot equal the initial password.
        String newpasswrd = param.getString("newpasswrd");
        String confirmpasswrd = param.getString("confirmpasswrd");
        if(!newpasswrd.equals(confirmpasswrd)){
            return  ResultT.fail("两次密码不一致！");
        }
        //校验密码复杂度
        String rs = securityServ.checkPasswordValidate(newpasswrd);
        if(!"success".equals(rs)){
            return ResultT.fail(rs);
        }
        //新密码和初始密码不能相同
        String oldhashed = dao.queryValue("select passwrd from sys_users where username=?", String.class,new Object[]{UserThreadLocalUtils.getUserName()});
        // checkpw compares the plain new password with the stored hash, which is how reuse is
        // detected without ever reading a plain password back.
        if(PasswordUtils.checkpw(newpasswrd,oldhashed)){
            return ResultT.fail("新密码不能与初始密码相同！");
        }
        String hashed = PasswordUtils.hashpw(newpasswrd);
        //修改密码
        dao.executeUpdate("update sys_users set passwrd =?,init_password=? where username=?",new Object[]{hashed,"N",UserThreadLocalUtils.getUserName()});
        cacheUtil.delToken(UserThreadLocalUtils.getToken(),"N");
        cacheUtil.delToken(UserThreadLocalUtils.getToken(),"Y");
        return ResultT.success();
    }
    /**
     * 用户登录时选择登录组织
     * @param orgCode 组织代码
     * @param request request
     * @return ResultT
     */
    @ResponseBody
    @PostMapping(value = "/loginOrgan/{orgCode}", produces = "application/json;charset=UTF-8")
    public ResultT loginOrgan(@PathVariable String orgCode,HttpServletRequest request){
        // Membership is proved by the join: a row comes back only when sys_organ_users links this
        // user to orgCode. On refusal this handler also deletes the token, which changeOrgan does
        // not.
        String userName = UserThreadLocalUtils.getUserName();
        String token = UserThreadLocalUtils.getToken();
        JSONObject organ = dao.queryJSON("select t1.label,t1.code from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and t2.username=? and t2.org_code=?", new Object[]{userName, orgCode});
        if(organ.isEmpty()){
            cacheUtil.delToken(token, "N");
            return ResultT.fail("您没有访问该组织的权限！");
        }
        // The cached user object is changed in place and then written back under the same token.
        // It receives the new orgCode, the org label as orgName, and the user's departments in
        // that org as label/value pairs. last_login_org is then saved for later logins.
        JSONObject sysUser = cacheUtil.getTokenUser(token,"N");
        sysUser.put("orgCode",orgCode);
        sysUser.put("orgName",organ.getString("label"));
        String sql="select t1.dept label,t1.id value from sys_departments t1,sys_department_user t2 where t1.id=t2.dept_id and t1.org_code=? and t2.username=?";
        JSONArray deptList = dao.queryJSONArray(sql, new Object[]{orgCode,userName});
        sysUser.put("deptList",deptList);
        cacheUtil.setToken(token,sysUser,"N");
        dao.executeUpdate("update sys_users set last_login_org=? where username=?", new Object[]{orgCode,userName});
        //登录日志
        String clientIp = ClientIpUtils.getIpAddr(request);
        // Picking an organization counts as a login, so it is logged with the client IP and the
        // chosen orgCode.
        authServ.loginLog(userName,clientIp,orgCode,"N");
        return ResultT.success();
    }

    /**
     * 登录的时候获取可以选则登录的组织索引
     * @return ResultT
     */
    @ResponseBody
    @PostMapping(value = "userOrgan", produces = "application/json;charset=UTF-8")
    public ResultT userOrgan(){
        String userName = UserThreadLocalUtils.getUserName();
        // Returns every organization the user is linked to through sys_organ_users, as label/code
        // pairs for the selection list.
        JSONArray organArray = dao.queryJSONArray("select t1.label,t1.code from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and t2.username=?",new Object[]{userName});
        return ResultT.success(organArray);
    }

    /**
     * 切换用户当前所在的组织
     * @param orgCode 组织代码
     * @return ResultT
     */
    @ResponseBody
    @PostMapping(value = "/changeOrgan/{orgCode}", produces = "application/json;charset=UTF-8")
    public ResultT changeOrgan(@PathVariable String orgCode){
        // Follows the same steps as loginOrgan, except that a refusal leaves the token cached and
        // the log line differs.
        String userName = UserThreadLocalUtils.getUserName();
        String token = UserThreadLocalUtils.getToken();
        JSONObject organ = dao.queryJSON("select t1.label,t1.code from sys_organ t1,sys_organ_users t2 where t1.code=t2.org_code and t2.username=? and t2.org_code=?", new Object[]{userName, orgCode});
        if(organ.isEmpty()){
            return ResultT.fail("您没有访问该组织的权限！");
        }
        JSONObject sysUser = cacheUtil.getTokenUser(token,"N");
        sysUser.put("orgCode",orgCode);
        sysUser.put("orgName",organ.getString("label"));
        String sql="select t1.dept label,t1.id value from sys_departments t1,sys_department_user t2 where t1.id=t2.dept_id and t1.org_code=? and t2.username=?";
        JSONArray deptList = dao.queryJSONArray(sql, new Object[]{orgCode,userName});
        sysUser.put("deptList",deptList);
        cacheUtil.setToken(token,sysUser,"N");
        dao.executeUpdate("update sys_users set last_login_org=? where username=?", new Object[]{orgCode,userName});
        // The log's IP slot carries the org code read from the thread-local for this request, plus
        // a switch marker, instead of a client IP.
        authServ.loginLog(userName,UserThreadLocalUtils.getOrgCode()+":切换",orgCode,"N");
        return ResultT.success();
    }


     /**
     * 主页面
     */
    @RequestMapping("main")
    public ModelAndView index() {
        // The project name falls back to AutoCode as in titleSet, but here it goes into the model
        // together with the active Spring profile as mode.
        String projectName = dao.queryValue("select project_name from autocode_platform",String.class);
        if(StrUtil.isBlank(projectName)){
            projectName="AutoCode";
        }
        ModelAndView mav = new ModelAndView();
        mav.addObject("mode", profileConfig.getProfile());
        mav.addObject("title", projectName);
        mav.addObject("projectName",projectName);
        // An IOException while reading the fallback resource is swallowed, leaving the model with
        // neither a view name nor a view.
        try {
            // A main.html under templates on the classpath wins and is resolved by view name.
            // Otherwise html/platform/main.html is read through MenuEntrance's class loader and
            // wrapped in an AutoCodeThymeleaf view. If that resource is missing too, the view is
            // built from an empty string.
            ClassLoaderTemplateResource resource = new ClassLoaderTemplateResource("templates/platform/main.html",  "UTF-8");
            if(resource.exists()){
                mav.setViewName("/platform/main");
            }else {
                ClassLoader classLoader = MenuEntrance.class.getClassLoader();
                byte[] bytes = new byte[0];
                try (InputStream inputStream = classLoader.getResourceAsStream("html/platform/main.html")) {
                    if (inputStream != null) {
                        bytes = inputStream.readAllBytes();
                    }
                }
                // new String(bytes) decodes with the platform default charset.
                String html = new String(bytes);
                View view = new AutoCodeThymeleaf(html);
                mav.setView(view);
            }

        } catch (IOException ignored) {

        }
        return mav;
    }
    /**
     * 手机号注册
     * @param request
     */
    @RequestMapping("/phoneRegister")
    public String phoneRegister(HttpServletRequest request){
        // This and the page handlers below only set the title attributes and return a fixed
        // template name.
        titleSet(request);
        return "/platform/phoneRegister";
    }
    /**
     * 邮箱注册
     * @param request
     */
    @RequestMapping("/emailRegister")
    public String emailRegister(HttpServletRequest request){
        titleSet(request);
        return "/platform/emailRegister";
    }
    /**
     *  注册成功
     * @param request
     */
    @RequestMapping("/registerSuccess")
    public String registerSuccess(HttpServletRequest request){
        titleSet(request);
        return "/platform/registerSuccess";
    }
    /**
     * 找回密码
     */
    @RequestMapping("/retrievePassword")
    public String retrievePassword(HttpServletRequest request){
        titleSet(request);
        return "/platform/retrievePassword";
    }
    /**
     * 手机找回密码
     */
    @RequestMapping("/phoneRetrievePassword")
    public String phoneRetrievePassword(HttpServletRequest request){
        titleSet(request);
        return "/platform/phoneRetrievePassword";
    }
    /**
     * 用户协议
     */
    @RequestMapping("/showXieYi")
    public String showXieYi(HttpServletRequest request){
        titleSet(request);
        return "/platform/xieyi";
    }
    /**
     * 操作成功
     */
    @RequestMapping("/operSuccess")
    public String operSuccess(HttpServletRequest request){
        titleSet(request);
        return "/platform/operSuccess";
    }
    /**
     * 首页
     */
    @RequestMapping("/homePage")
    public String homePage(HttpServletRequest request){
        titleSet(request);
        return "/platform/homePage";
    }

    /**
     * Runs one query on every page request; a null or blank project_name is replaced by AutoCode
     * before both attributes are set to it.
     */
    private void titleSet(HttpServletRequest request) {
        String projectName = dao.queryValue("select project_name from autocode_platform",String.class);
        if(StrUtil.isBlank(projectName)){
            projectName="AutoCode";
        }
        request.setAttribute("title", projectName);
        request.setAttribute("projectName",projectName);
    }
}
