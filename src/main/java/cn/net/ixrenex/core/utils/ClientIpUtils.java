/*
 * Gives the client IP of a servlet request by delegating to Hutool's
 * JakartaServletUtil.getClientIP.
 */
package cn.net.ixrenex.core.utils;

import cn.hutool.extra.servlet.JakartaServletUtil;

import jakarta.servlet.http.HttpServletRequest;

public class ClientIpUtils {

    public static String getIpAddr(HttpServletRequest request) {
        return JakartaServletUtil.getClientIP(request);
    }
}
