/*
 * Holds process-wide licence and developer state in static fields. A static initializer reads
 * license.lic from the classpath root, decrypts it with PlatformJieMiUtil and keeps the result as
 * AppInfo; if the file can't be read, appInfo stays null for the life of the class. Developer data
 * is read lazily from a JSON file in the user's home directory and cached, and writeDeveloperInfo
 * overwrites both that file and the cache. getAppName derives a project name from the classpath
 * location, which AcWebClient compares against the licence's appName.
 */
package cn.net.ixrenex.platform.design.handle;

import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.platform.design.vo.AppInfo;
import cn.net.ixrenex.platform.design.vo.DeveloperInfo;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import lombok.Getter;
import lombok.extern.java.Log;

@Log
public class AutoCodeHandle{
    
    /**
     * Null when license.lic could not be read; the getter is generated by Lombok.
     */
    @Getter
    private static AppInfo appInfo;
    /**
     * Filled by the first successful file read or by writeDeveloperInfo; once set, it is never
     * reset to null.
     */
    private static DeveloperInfo developerInfo;
    private static String appName;

    static {
        try {
            String filePath = ClassUtil.getClassPath() + "/license.lic";
            Path path = Paths.get(filePath);
            String content = Files.readString(path);
            // When decryption fails, decrypt returns an empty object, so appInfo is still created,
            // with null fields, rather than left null.
            JSONObject json = PlatformJieMiUtil.decrypt(content);
            appInfo = new AppInfo();
            appInfo.setAppid(json.getString("appid"));
            appInfo.setAppName(json.getString("appName"));
            appInfo.setCode(json.getString("code"));
            appInfo.setLicense(json.getString("license"));
        } catch (IOException e) {
            //license.lic文件不存在或无法读取
            log.info(e.getMessage());
        }
    }

    public static DeveloperInfo getDeveloperInfo(){
        // A missing or unreadable file leaves developerInfo null, so the read is tried again on
        // the next call.
        if(developerInfo == null){
            try {
                //开发者登录信息保存在用户目录下
                String filePath = System.getProperty("user.home") + "/" +
                        new String(Base64.getDecoder().decode("YWN3aWt3Mjg5NjU3aDJkYi5saWNlbnNl"), StandardCharsets.UTF_8);
                Path path = Paths.get(filePath);
                String content = Files.readString(path);
                JSONObject json = JSONObject.parseObject(content);
                // A blank licenseToken counts as not logged in; null is returned without caching
                // anything.
                if(StrUtil.isBlank(json.getString("licenseToken"))){
                    return null;
                }
                developerInfo = new DeveloperInfo();
                developerInfo.setToken(json.getString("licenseToken"));
                developerInfo.setEmail(json.getString("email"));
                developerInfo.setPhone(json.getString("phone"));
                developerInfo.setFullname(json.getString("fullname"));
                developerInfo.setUsername(json.getString("username"));
            } catch (IOException e) {

            }
        }
        return developerInfo;
    }

    public static void writeDeveloperInfo(JSONObject jsonObject){
        String filePath = System.getProperty("user.home") + "/" +
                new String(Base64.getDecoder().decode("YWN3aWt3Mjg5NjU3aDJkYi5saWNlbnNl"), StandardCharsets.UTF_8);
        try {
            Path path = Paths.get(filePath);
            //写入文件
            String content = jsonObject.toJSONString();
            // The file is written before the cache changes, so if writing fails the cache keeps
            // its old values.
            Files.writeString(path, content);
            // Fields are overwritten in place, set to null for any key missing from the given
            // object.
            if(developerInfo == null){
                developerInfo = new DeveloperInfo();
            }
            developerInfo.setToken(jsonObject.getString("licenseToken"));
            developerInfo.setEmail(jsonObject.getString("email"));
            developerInfo.setPhone(jsonObject.getString("phone"));
            developerInfo.setFullname(jsonObject.getString("fullname"));
            developerInfo.setUsername(jsonObject.getString("username"));
        } catch (IOException e) {

        }
    }

    /**
     * 获取项目名称
     */
    public static String getAppName(){
        // The name is computed once and cached; it stays null if the class loader has no root
        // resource, and then it is recomputed on the next call.
        if(StrUtil.isBlank(appName)){
            // This is the class loader's resource root, e.g. /home/u/My-App/target/classes/.
            URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource("");
            if(resourceUrl != null){
                String path = resourceUrl.getPath();
                path = path.replace("target/classes","");
                String[] paths = path.split("/");
                // Walks the path segments from the end and takes the last non-blank one; index 0
                // is skipped because the leading slash leaves it empty. E.g.
                // /home/u/My-App/target/classes/ becomes /home/u/My-App// and yields myapp.
                for(int i = paths.length - 1;i > 0;i--){
                    String name = paths[i];
                    if(name == null || name.isBlank()){
                        continue;
                    }
                    appName = name.toLowerCase().replace("-", "").replace("_","");
                    break;
                }
            }
        }
        return appName;
    }

}
