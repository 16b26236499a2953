/*
 * Holds shared key prefixes and view paths, and turns flag strings into values. strValue maps
 * "@myusername", "@myfullname" and "@myorgan" to the current user's data from
 * UserThreadLocalUtils. dateValue maps "@now" or "@now()" to the current time. Both trim their
 * argument first, so a null flag throws NullPointerException.
 */
package cn.net.ixrenex.platform.constants;

import cn.net.ixrenex.core.utils.UserThreadLocalUtils;

import java.util.Date;

/**
 * 一些常用的常量
 */
public class PlatformConstant {

    /**
     * 用户登录前缀
     */
    public static final String PREFIX_USER_TOKEN = "platform:token:";

    public static final String M_PREFIX_USER_TOKEN = "platform:mtoken:";

    /**
     * 主页
     */
    public static final String MAIN_PATH = "/platform/main";

    /**
     * forLogin
     */
    public static final String FORLOGIN_PATH = "/platform/forLogin";


    /**
     * 登录界面
     */
    public static final String LOGIN_VIEW = "/platform/login";


    /**
     * 获取字符串属性值,(值为标志时)
     * @param flagValue 标志值
     * @return 字符串属性值,查无标志则返回原值
     */
    public static String strValue(String flagValue){
        // Matching uses the trimmed, lowercased text, so " @MyUserName " selects the user name;
        // the default branch returns the trimmed text with its original case.
        String lowFlag = flagValue.trim().toLowerCase();
        switch (lowFlag){
            case "@myusername":
                return UserThreadLocalUtils.getUserName();
            case "@myfullname":
                return UserThreadLocalUtils.getRealName();
            case "@myorgan":
                return UserThreadLocalUtils.getOrgCode();
            default: return flagValue.trim();
        }
    }

    /**
     * 时间属性值
     * 暂时只支持now
     * @param flagValue 标志值
     * @return 时间
     */
    public static Date dateValue(String flagValue){
        String lowFlag = flagValue.trim().toLowerCase();
        if("@now".equals(lowFlag)) {
            return new Date();
        }
        if("@now()".equals(lowFlag)) {
            return new Date();
        }
        // Any other text, including a literal date string, yields null rather than a parsed date.
        return null;
    }
}
