/*
 * Loads license details once, in a static initializer, from license.lic on the class path. It
 * decrypts the file content with PlatformJieMiUtil and exposes appid, appName, code and license as
 * public static fields. If reading the file fails, the IOException message is logged and all four
 * fields stay null.
 */
package cn.net.ixrenex.platform.design;

import cn.hutool.core.util.ClassUtil;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.java.Log;

/**
 * 系统的版权配置
 */
@Log
public class LicenseConfig {

    public static String license = null;
    //应用标识
    public static String appid;

    //系统编码
    public static String code;

    //应用名称
    public static String appName;

    static {
        try {
            /* 获取类路径下 license.lic 中的版权注册信息 */
            String filePath = ClassUtil.getClassPath() + "/license.lic";
            // 使用 Paths 类来获取文件路径
            Path path = Paths.get(filePath);
            // 读取文件内容为字符串
            String content = Files.readString(path);
            JSONObject json = PlatformJieMiUtil.decrypt(content);
            appid = json.getString("appid");
            appName = json.getString("appName");
            // Joins the code and appid values; for example, code X with appid 7 gives X【7】, and an
            // empty decrypted object gives null【null】.
            code = json.getString("code") + "【" + json.getString("appid") + "】";
            license = json.getString("license");
        } catch (IOException e) {
            log.info(e.getMessage());
        }
    }

}
