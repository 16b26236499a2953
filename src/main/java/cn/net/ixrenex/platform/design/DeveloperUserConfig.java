/*
 * Keeps a developer license JSON that comes from a file in the user's home directory, caching it
 * in static fields. read() triggers load, which parses the file and accepts it only when both
 * licenseToken and email are non-blank. Until a load succeeds, each read retries the file and
 * returns null or whatever write last stored. write() serializes an object to the same file and
 * replaces the cached copy without setting the load flag. getAppName() derives a name from the
 * class loader's root resource path and caches it.
 */
package cn.net.ixrenex.platform.design;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * 存储license的配置信息
 */
public class DeveloperUserConfig {

    private static JSONObject json;
    /**
     * Set only after a successful load with both fields present; it stays false on missing fields
     * or an IOException, so later reads retry.
     */
    private static boolean initflag = false;
    private static String appName;

    /**
     * 加载许可证配置
     */
    private static void load() {
        if (!initflag) {
            //读取用户目录下的配置文件
            try {
                // The file name is stored Base64-encoded and decoded as UTF-8; write builds the
                // same path.
                String filePath = System.getProperty("user.home") + "/" + new String(Base64.getDecoder().decode("YWN3aWt3Mjg5NjU3aDJkYi5saWNlbnNl"), StandardCharsets.UTF_8);
                // 使用 Paths 类来获取文件路径
                Path path = Paths.get(filePath);
                // 读取文件内容为字符串
                String content = Files.readString(path);
                // 将字符串解析为 JSONObject
                JSONObject json = JSONObject.parseObject(content);
                // 未配置许可证信息则不加载
                if (StrUtil.isBlank(json.getString("licenseToken"))) {
                    return;
                }
                if (StrUtil.isBlank(json.getString("email"))) {
                    return;
                }
                DeveloperUserConfig.json = json;
                initflag = true;
            } catch (IOException e) {
                // 处理异常
                initflag = false;
                e.printStackTrace();
            }
        }
    }

    public static void write(final JSONObject json1) {
        String filePath = System.getProperty("user.home") + "/" + new String(Base64.getDecoder().decode("YWN3aWt3Mjg5NjU3aDJkYi5saWNlbnNl"), StandardCharsets.UTF_8);
        // 使用 Paths 类来获取文件路径
        try {
            Path path = Paths.get(filePath);
            // An empty feature array gives fastjson2's default compact serialization.
            String content = json1.toJSONString(new JSONWriter.Feature[0]);
            // 将字符串写入文件
            Files.writeString(path, content);
            DeveloperUserConfig.json = json1;
        } catch (IOException e) {
            // 处理异常
            e.printStackTrace();
        }
    }

    public static String getAppName() {
        if (StrUtil.isBlank(appName)) {
            URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource("");
            if (resourceUrl != null) {
                String path = resourceUrl.getPath();
                // Strips a target/classes suffix so the project directory becomes the last
                // non-blank segment; for example, /home/u/my-app/target/classes/ splits to ["",
                // home, u, my-app] and yields myapp. Index 0, the empty string before the leading
                // slash, is never used.
                path = path.replace("target/classes","");
                String[] paths = path.split("/");
                for (int i = (paths.length - 1); i > 0; i--) {
                    String name = paths[i];
                    if (name != null && !name.isBlank()) {
                        appName = name.toLowerCase().replace("-", "").replace("_", "");
                        break;
                    }
                }
            }
        }
        return appName;
    }

    public static JSONObject read() {
        //加载许可证配置
        load();
        return json;
    }
}
