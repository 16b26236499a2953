/*
 * Serves admin endpoints under /platform/platformSetting for three concerns: saving the
 * autocode_platform row, listing and ending online sessions held by AutoCacheUtil, and keeping the
 * mail configuration in sys_email. The listing and single-kick endpoints pass the isMobile flag
 * from the body to AutoCacheUtil. saveEmail finishes by calling email(), so the caller gets back
 * the stored row with its password masked.
 */
package cn.net.ixrenex.platform.setting;

import cn.hutool.core.util.DesensitizedUtil;
import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.config.PlatformConfig;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Collections;
import java.util.Comparator;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/platform/platformSetting")
public class PlatformSettingCtrl {

    private final Dao dao;
    private final AutoCacheUtil autoCacheUtil;

    public PlatformSettingCtrl(Dao dao, AutoCacheUtil autoCacheUtil) {
        this.dao = dao;
        this.autoCacheUtil = autoCacheUtil;
    }

    @RequestMapping("updateAutoCodePlatform")
    public ResultT updateAutoCodePlatform(@RequestBody JSONObject param) {
        dao.updateJSON(param, "autocode_platform");
        PlatformConfig.isInit = false;
        return ResultT.success();
    }

    @RequestMapping("online")
    public ResultT online(@RequestBody JSONObject param) {
        String isMobile = param.getString("isMobile");
        JSONArray array = autoCacheUtil.getAllOnlineUsers(isMobile);
        // Sorts the oldest session first by createTime. Each entry must be a JSONObject carrying
        // that key, as the casts require.
        Collections.sort(array, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject obj1 = (JSONObject) o1;
                JSONObject obj2 = (JSONObject) o2;
                return obj1.getLocalDateTime("createTime").compareTo(obj2.getLocalDateTime("createTime"));
            }
        });
        return ResultT.success(array);
    }

    @RequestMapping("kickOff")
    public ResultT kickOff(@RequestBody JSONObject param) {
        String isMobile = param.getString("isMobile");
        String token = param.getString("token");
        autoCacheUtil.delToken(token, isMobile);
        return ResultT.success();
    }

    @RequestMapping("kickAll")
    public ResultT kickAll(@RequestBody JSONObject param) {
        String isMobile = param.getString("isMobile");
        JSONArray array = autoCacheUtil.getAllOnlineUsers(isMobile);
        for(int i = 0; i < array.size(); i ++){
            JSONObject user = array.getJSONObject(i);
            // Each listed entry carries its own cache key, which is deleted directly. A failure
            // midway leaves the earlier sessions already removed.
            String key = user.getString("key");
            autoCacheUtil.del(key);
        }
        return ResultT.success();
    }

    @RequestMapping("saveEmail")
    public ResultT saveEmail(@RequestBody JSONObject param) {
        String id = param.getString("id");
        // A missing or blank id means a new record: a ULID is assigned and the row is inserted.
        // Otherwise the row with that id is updated.
        if (id == null || id.isBlank()) {
            id = IdWorker.ulid();
            param.put("id", id);
            dao.createJSON(param, "sys_email");
        } else {
            String password = param.getString("password");
            // A missing or blank password is removed from param, so it is not among the fields
            // handed to updateJSON.
            if (password == null || password.isBlank()) {
                param.remove("password");
            }
            dao.updateJSON(param, "sys_email");
        }
        return email();
    }

    @RequestMapping("email")
    public ResultT email(){
        // Reads sys_email without a filter; a null or empty result is returned as it is.
        JSONObject json = dao.queryJSON("select * from sys_email");
        if(json!=null && !json.isEmpty()){
            String password = json.getString("password");
            if(password!=null && !password.isBlank()){
                // Hutool's DesensitizedUtil.password replaces every character with an asterisk, so
                // only the length shows.
                password = DesensitizedUtil.password(password);
            }
            json.put("password",password);
        }
        return ResultT.success(json);
    }
}
