/*
 * Redirects the application root to the default view configured in autocode_platform, falling back
 * to the platform main path.
 */
package cn.net.ixrenex.platform.auth;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.constants.PlatformConstant;

import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 根路径跳转到默认页面
 */
@Controller
@RequestMapping
public class PlatformRootUri {
    private final Dao dao;

    public PlatformRootUri(Dao dao) {
        this.dao = dao;
    }

    @RequestMapping("/")
    public void showDefaultView(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject platform = dao.queryJSON("select * from autocode_platform");
        // A missing defaultView becomes an empty string, so trim cannot throw on null.
        String defaultView = platform.getString("defaultView")==null?"":platform.getString("defaultView");
        defaultView=defaultView.trim();
        // Blank, a lone slash or a lone backslash goes to MAIN_PATH. Any other value gets a
        // leading slash if it lacks one, so admin/home becomes /admin/home. Every branch stays
        // under the context path.
        if(defaultView.isBlank()||defaultView.equals("/") ||defaultView.equals("\\")){
            resp.sendRedirect(req.getContextPath()+PlatformConstant.MAIN_PATH);
        }else{
            if(defaultView.startsWith("/")){
                resp.sendRedirect(req.getContextPath()+defaultView);
            }else{
                resp.sendRedirect(req.getContextPath()+"/"+defaultView);
            }
        }
    }
}
