/*
 * Authenticates each request routed through Spring MVC by reading a token header and resolving it
 * to a cached user, which is then stored in thread-local state for the rest of the request.
 * preHandle first clears that state and records the client IP, then checks the mobile token header
 * before the web token header. The user is found in two steps: JwtUtils yields a username, and
 * cacheUtil supplies the user record. An optional checkPassword header adds a password check
 * against the stored hash. Failures either write a JSON body (code 7 for a bad token, code 0 for a
 * wrong password) or redirect, and return false to stop the chain; afterCompletion clears the
 * thread-local state again.
 */
package cn.net.ixrenex.platform.config;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.utils.ClientIpUtils;
import cn.net.ixrenex.core.utils.JwtUtils;
import cn.net.ixrenex.core.utils.PasswordUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.constants.PlatformConstant;

import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Slf4j
@Component
public class LoginInterceptor implements HandlerInterceptor {
    /**
     * Supplies the user record for a token; a null result means the token has no live session.
     */
    private final AutoCacheUtil cacheUtil;

    public LoginInterceptor(AutoCacheUtil cacheUtil) {
        this.cacheUtil = cacheUtil;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 接口地址
        String uri = request.getRequestURI();
        // 清空当前线程
        UserThreadLocalUtils.clear();
        // 获取前端IP信息放入本地线程
        UserThreadLocalUtils.setClientIp(ClientIpUtils.getIpAddr(request));
        // token名称
        String token = request.getHeader(PlatformConfig.tokenKey);
        String mobileToken = request.getHeader(PlatformConfig.mobileTokenKey);
        // 检查密码
        String checkPassword = request.getHeader("checkPassword");
        // Trimming drops surrounding spaces before the compare: " abc " is checked as "abc".
        if (checkPassword != null) {
            checkPassword = checkPassword.trim();
        }
        // A non-blank mobile token takes precedence: when both headers are sent, the web token is
        // never looked at.
        if (mobileToken != null && !mobileToken.isBlank()) {
            // 获取token的用户账号信息
            String username = JwtUtils.getUsername(mobileToken);
            // A token that yields no username gets the JSON code 7 reply, not a redirect.
            if (StrUtil.isBlank(username)) {
                this.invalidToken(response);
                return false;
            } else {
                // The second argument is "Y" on this branch and "N" on the web branch.
                JSONObject user = cacheUtil.getTokenUser(mobileToken, "Y");
                if (user == null) {
                    this.invalidToken(response);
                    return false;
                } else {
                    // The password check runs only when the header is non-blank; without it, the
                    // token alone is enough.
                    if (checkPassword != null && !checkPassword.isBlank()) {
                        String password = user.getString("passwrd");
                        // Compares the plain header value with the stored "passwrd" hash. On a
                        // mismatch, no user is put into thread-local state.
                        if (PasswordUtils.checkpw(checkPassword, password)) {
                            //放入本地线程
                            UserThreadLocalUtils.put(user);
                            UserThreadLocalUtils.setToken(mobileToken);
                        } else {
                            this.invalidPassword(response);
                            return false;
                        }
                    } else {
                        //放入本地线程
                        UserThreadLocalUtils.put(user);
                        UserThreadLocalUtils.setToken(mobileToken);
                    }
                }
            }
        } else {
            // 两重判断jwt的token
            if (StrUtil.isBlank(token)) {
                // A missing web token redirects to the main path, while a token without a username
                // redirects to the login page instead.
                response.sendRedirect(request.getContextPath() + PlatformConstant.MAIN_PATH);
                return false;
            } else {
                // 获取token的用户账号信息
                String username = JwtUtils.getUsername(token);
                if (StrUtil.isBlank(username)) {
                    response.sendRedirect(request.getContextPath() + PlatformConstant.FORLOGIN_PATH);
                    return false;
                } else {
                    JSONObject user = cacheUtil.getTokenUser(token, "N");
                    if (user == null) {
                        // On a cache miss, "/platform/logout" still passes. Control reaches return
                        // true with no user in thread-local state, so the logout handler runs
                        // without one.
                        if (!uri.equals("/platform/logout")) {
                            this.invalidToken(response);
                            return false;
                        }
                    } else {
                        if (checkPassword != null && !checkPassword.isBlank()) {
                            String password = user.getString("passwrd");
                            if (PasswordUtils.checkpw(checkPassword, password)) {
                                //放入本地线程
                                UserThreadLocalUtils.put(user);
                                UserThreadLocalUtils.setToken(token);
                            } else {
                                this.invalidPassword(response);
                                return false;
                            }
                        } else {
                            //放入本地线程
                            UserThreadLocalUtils.put(user);
                            UserThreadLocalUtils.setToken(token);
                        }
                    }
                }
            }
        }
        return true;
    }



    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws IOException {
        // Spring calls this only after the handler returns normally. A 404 gets a JSON body with
        // code 0 and the URI; other statuses other than 200 only print the handler class.
        int status = response.getStatus();
        if (status != 200) {
            String uri = request.getRequestURI();
            if (status == 404) {
                response.setCharacterEncoding("utf-8");
                response.setHeader("content-type", "text/html;charset=utf-8");
                JSONObject res = new JSONObject();
                res.put("code", 0);
                res.put("msg", uri + "地址错误");
                PrintWriter out = response.getWriter();
                out.append(res.toString());
            } else {
                System.out.println(handler.getClass().getName());
            }
        }
    }

    /**
     * token失效
     */
    public void invalidToken(HttpServletResponse response) throws IOException {
        // Writes the body but leaves the status unchanged; the caller's return false is what stops
        // the request.
        response.setCharacterEncoding("utf-8");
        response.setHeader("content-type", "text/html;charset=utf-8");
        JSONObject res = new JSONObject();
        res.put("code", 7);
        res.put("msg", "token失效，请重新登录！");
        PrintWriter out = response.getWriter();
        out.append(res.toString());
    }

    public void invalidPassword(HttpServletResponse response) throws IOException {
        response.setCharacterEncoding("utf-8");
        response.setHeader("content-type", "text/html;charset=utf-8");
        JSONObject res = new JSONObject();
        // Uses code 0, the same code as the 404 reply, rather than the code 7 used for an invalid
        // token.
        res.put("code", 0);
        res.put("msg", "密码错误！");
        PrintWriter out = response.getWriter();
        out.append(res.toString());
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Spring skips this when preHandle returned false. The clear at the start of preHandle
        // covers what a rejected request leaves behind on a pooled thread.
        UserThreadLocalUtils.clear();
    }
}
