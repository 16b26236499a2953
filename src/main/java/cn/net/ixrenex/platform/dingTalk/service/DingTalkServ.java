/*
 * Wraps the DingTalk open-platform HTTP APIs: app access tokens, user lookups, to-do tasks, work
 * messages, file upload to storage, announcements, group chats and robot messages. Settings are
 * loaded lazily by init() from the dingtalk_config table into the shared dingTalkConfig field.
 * Most public methods first call getAccessToken(), which runs init() and caches the token until a
 * minute before it expires. Methods that take an accessToken argument skip that call, so those
 * that read dingTalkConfig rely on an earlier call having loaded it. User ids become union ids
 * through getUnionid, which caches each non-blank result in userIdMap, and saveConfig clears
 * dingTalkConfig so the next init reloads it.
 */
package cn.net.ixrenex.platform.dingTalk.service;

import cn.net.ixrenex.core.utils.HttpClient;
import cn.net.ixrenex.core.utils.HttpClientFactory;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.dingTalk.config.DingTalkConfig;
import cn.net.ixrenex.platform.dingTalk.service.helper.DdConfigHelper;
import cn.net.ixrenex.platform.dingTalk.vo.BlackboardVo;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * @Description 钉钉接口
 */
@Slf4j
@Service("platformDingTalkServ")
public class DingTalkServ {

    /**
     * Used only by init() to read the configuration row.
     */
    private final Dao dao;
    /**
     * configDetail and saveConfig delegate all config storage to this helper.
     */
    private final DdConfigHelper ddConfigHelper;
    /**
     * Maps a user id to its union id for the life of this bean. Entries are never removed, and
     * only non-blank union ids are stored. A concurrent map because the service singleton is
     * shared across request threads.
     */
    private final Map<String, String> userIdMap = new ConcurrentHashMap<>();

    public DingTalkServ(Dao dao, DdConfigHelper ddConfigHelper) {
        this.dao = dao;
        this.ddConfigHelper = ddConfigHelper;
    }

    /**
     * Null until the first init() and set back to null by saveConfig, which makes the next init()
     * reload it from the table.
     */
    private DingTalkConfig dingTalkConfig;

    private synchronized void init(){
        if (dingTalkConfig == null){
            JSONObject json = dao.queryJSON("select * from dingtalk_config");
            dingTalkConfig = new DingTalkConfig();
            dingTalkConfig.setAppId(json.getString("appId"));
            dingTalkConfig.setAgentId(json.getString("agentId"));
            dingTalkConfig.setClientId(json.getString("clientId"));
            dingTalkConfig.setClientSecret(json.getString("clientSecret"));
            dingTalkConfig.setCorpId(json.getString("corpId"));
            dingTalkConfig.setRobotCode(json.getString("robotCode"));
            dingTalkConfig.setUnionId(json.getString("unionId"));
            dingTalkConfig.setBlackboardManager(json.getString("blackboardManager"));
            String pcRootUrl = json.getString("pcRootUrl");
            if (pcRootUrl != null && !pcRootUrl.endsWith("/")){
                pcRootUrl = pcRootUrl + "/";
            }
            dingTalkConfig.setPcRootUrl(pcRootUrl);
            String appRootUrl = json.getString("appRootUrl");
            if (appRootUrl != null && !appRootUrl.endsWith("/")){
                appRootUrl = appRootUrl + "/";
            }
            dingTalkConfig.setAppRootUrl(appRootUrl);
        }
    }

    /**
     * 获取企业Id
     * @return 企业Id
     */
    public String getCorpId(){
        // Loads the config on first use; later calls return the cached value.
        init();
        return dingTalkConfig.getCorpId();
    }

    /**
     * The last token response, whose expireTime has been replaced by an absolute time in epoch
     * seconds (see below).
     */
    private JSONObject accessToken;

    /**
     * 获取接口调用凭证
     * @return 接口调用凭证accessToken
     */
    public String getAccessToken(){
        init();
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/oauth2/accessToken";
        JSONObject param = new JSONObject();
        param.put("appKey", dingTalkConfig.getClientId());
        param.put("appSecret", dingTalkConfig.getClientSecret());
        // A token is reused only while its stored expireTime is still later than the current time
        // in seconds; with no cached token, a new one is always requested.
        boolean tokenValidate = false;
        if (accessToken != null){
            // 过期时间
            long expireTime = accessToken.getLongValue("expireTime");
            if (expireTime > System.currentTimeMillis() / 1000){
                tokenValidate = true;
            }
        }
        if (!tokenValidate){
            try {
                JSONObject rs = httpClient.postJson(uri, param, JSONObject.class);
                // The returned expireTime is treated as a lifetime in seconds and turned into an
                // absolute deadline 60 seconds early. Example: now 1000 s and a lifetime of 7200
                // give 8140, so the token is reused until the clock reaches 8140.
                long expireTime = System.currentTimeMillis() / 1000 + rs.getLongValue("expireTime") - 60;
                rs.put("expireTime", expireTime);
                accessToken = rs;
            } catch (Exception e){
                // Any HTTP or parsing failure becomes a RuntimeException that keeps only the
                // message, and the cached token is left as it was.
                throw new RuntimeException(e.getMessage());
            }
        }
        // Returns either the cached or the newly fetched token string.
        return accessToken.getString("accessToken");
    }

    /**
     * 通过code获取用户id
     * @param accessToken 接口调用凭证
     * @param code 用户code
     * @return 用户id
     */
    public String getUserIdByCode(String accessToken, String code){
        // The oapi endpoints take the token in the query string. Success is errcode "0": getString
        // turns a numeric 0 into "0", and any other code throws with the server's errmsg.
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/v2/user/getuserinfo?access_token=" + accessToken;
        JSONObject param = new JSONObject();
        param.put("code", code);
        JSONObject rs = httpClient.postJson(uri, param, JSONObject.class);
        String errcode = rs.getString("errcode");
        if ("0".equals(errcode)){
            return rs.getJSONObject("result").getString("userid");
        } else {
            throw new RuntimeException(rs.getString("errmsg"));
        }
    }

    /**
     * 通过手机号获取用户id
     * @param accessToken 接口调用凭证
     * @param mobile 手机号
     * @return 用户id
     */
    public String queryUserIdByMobile(String accessToken, String mobile){
        // Same request and error handling as getUserIdByCode, keyed by mobile number.
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/v2/user/getbymobile?access_token=" + accessToken;
        JSONObject param = new JSONObject();
        param.put("mobile", mobile);
        JSONObject rs = httpClient.postJson(uri, param, JSONObject.class);
        String errcode = rs.getString("errcode");
        if ("0".equals(errcode)){
            return rs.getJSONObject("result").getString("userid");
        } else {
            throw new RuntimeException(rs.getString("errmsg"));
        }
    }

    /**
     * 获取用户信息
     * @param accessToken 接口调用凭证
     * @param userid 用户id
     * @return 用户信息
     */
    public JSONObject getUserInfo(String accessToken, String userid){
        // Asks for Chinese-language fields. On failure the whole response is logged before
        // throwing, so the server's error details are kept.
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/v2/user/get?access_token=" + accessToken;
        JSONObject param = new JSONObject();
        param.put("userid", userid);
        param.put("language", "zh_CN");
        JSONObject rs = httpClient.postJson(uri, param, JSONObject.class);
        String errcode = rs.getString("errcode");
        if ("0".equals(errcode)){
            return rs.getJSONObject("result");
        } else {
            log.error("{}获取钉钉用户信息异常：{}", userid, rs.toJSONString());
            throw new RuntimeException(rs.getString("errmsg"));
        }
    }

    /**
     * 获取用户unionid
     * @param accessToken 接口调用凭证
     * @param userid 用户id
     * @return 用户unionid
     */
    public String getUnionid(String accessToken, String userid){
        // 如果在map中存在直接返回，不存在则调用接口
        if (userIdMap.containsKey(userid)){
            // A cache hit returns without any HTTP call.
            return userIdMap.get(userid);
        }
        JSONObject userInfo = getUserInfo(accessToken, userid);
        String unionid = userInfo.getString("unionid");
        // Null or blank union ids are not cached, so the next call asks the API again. The null or
        // blank value is still returned to the caller.
        if (unionid != null && !unionid.isBlank()){
            userIdMap.put(userid, unionid);
        }
        return unionid;
    }

    /**
     * 获取部门列表
     * @param accessToken 接口调用凭证
     * @param deptId 部门id
     * @return 部门列表
     */
    public JSONObject departmentList(String accessToken, long deptId){
        // Returns the raw response without checking errcode, so callers must inspect it
        // themselves.
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/v2/department/listsub?access_token=" + accessToken;
        JSONObject param = new JSONObject();
        param.put("language", "zh_CN");
        param.put("dept_id", deptId);
        return httpClient.postJson(uri, param, JSONObject.class);
    }

    /**
     * 创建待办任务
     * @param db 待办事项
     * @param userIds 用户Id集合
     * @return 调用结果
     */
    public JSONObject createDbTask(JSONObject db, List<String> userIds){
        // Returns null without any HTTP call when there are no users or when sourceId or subject
        // is missing or blank.
        if (userIds == null || userIds.isEmpty()){
            return null;
        }
        String sourceId = db.getString("sourceId");
        if (sourceId == null || sourceId.isBlank()){
            return null;
        }
        String subject = db.getString("subject");
        if (subject == null || subject.isBlank()){
            return null;
        }
        // Fetching the token also runs init(), which the later dingTalkConfig reads depend on.
        // Each user id is converted, and a null union id is added to the executor list as is.
        String accessToken = getAccessToken();
        List<String> unionIds = new ArrayList<>();
        // 转换Unionid
        for (String userId : userIds){
            String unionid = getUnionid(accessToken, userId);
            unionIds.add(unionid);
        }
        // 调用接口
        String unionid = dingTalkConfig.getUnionId();
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/todo/users/" + unionid + "/tasks";
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);
        JSONObject param = new JSONObject();
        param.put("sourceId", db.getString("sourceId"));
        param.put("subject", db.getString("subject"));
        param.put("description", db.getString("description"));
        // 最后期限
        if (db.containsKey("dueTime") && db.getLongValue("dueTime") > System.currentTimeMillis() + 3600000){
            param.put("dueTime", db.getLongValue("dueTime"));
        }
        param.put("executorIds", unionIds);
        JSONObject detailUrl = new JSONObject();
        if (db.getString("appUrl") != null && !db.getString("appUrl").isBlank()){
            detailUrl.put("appUrl", db.getString("appUrl"));
        }
        if (db.getString("pcUrl") != null && !db.getString("pcUrl").isBlank()){
            detailUrl.put("pcUrl", db.getString("pcUrl"));
        }
        // Rewrites the relative URLs in detailUrl in place, so the checks below see the absolute
        // values.
        toAbsoluteUrls(detailUrl);
        // 如果两个url都没有的话那么就不传该参数
        if (!detailUrl.isEmpty()){
            param.put("detailUrl", detailUrl);
        }

        // 优先级
        if (db.containsKey("priority")){
            // Rounds up to one of four levels: 5 becomes 10, 15 becomes 20, 25 becomes 30, and 35
            // or 99 becomes 40. Zero and negative values become 10, and a missing priority sends
            // 40.
            int priority = db.getIntValue("priority");
            if (priority <= 10){
                priority = 10;
            } else if (priority <= 20){
                priority = 20;
            } else if (priority <= 30){
                priority = 30;
            } else {
                priority = 40;
            }
            param.put("priority", priority);
        } else {
            param.put("priority", 40);
        }

        // 提醒时间，当前时间 + 50 分钟
        param.put("reminderTimeStamp", System.currentTimeMillis() + 3000000);

        // Values are sent as the strings "1" and "true", not as numbers or booleans.
        JSONObject notifyConfigs = new JSONObject();
        // 钉消息通知 0：关闭 1：开启 -1：不设置
        notifyConfigs.put("dingNotify", "1");
        // 是否发送“更新待办”的 Todo 卡片消息 true：开启 false：关闭 不填默认开启
        notifyConfigs.put("sendTodoApn", "true");
        // 是否同步至“待办助手”，true：同步 false：不同步 不填默认同步
        notifyConfigs.put("sendAssistantChat", "true");

        param.put("notifyConfigs", notifyConfigs);

        // Returns the raw response; the caller has to check it for the created task id or errors.
        return httpClient.postJson(uri, param, header, JSONObject.class);
    }

    /**
     * 完成指定待办任务
     * @param taskId 待办任务id
     * @param userId 更新人用户id
     * @return 调用结果
     */
    public JSONObject updateDbTaskToYb(String taskId, String userId){
        // Sets done=true and sends only this user's union id as executorIds.
        String accessToken = getAccessToken();
        String unionid = dingTalkConfig.getUnionId();
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/todo/users/" + unionid + "/tasks/" + taskId;
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);
        JSONObject param = new JSONObject();
        param.put("done", true);
        JSONArray executorIds = new JSONArray();
        executorIds.add(getUnionid(accessToken, userId));
        param.put("executorIds", executorIds);
        // Uses PUT on the task path.
        return httpClient.put(uri, param, header, JSONObject.class);
    }

    private void toAbsoluteUrls(JSONObject detailUrl) {
        String rootUrl = dingTalkConfig.getAppRootUrl();
        // init() has already added the trailing slash, so for a loaded config this only repeats
        // that step.
        if (rootUrl != null && !rootUrl.endsWith("/")){
            rootUrl = rootUrl + "/";
        }
        String appUrl = detailUrl.getString("appUrl");
        if (appUrl != null && !appUrl.isBlank()){
            if (appUrl.startsWith("/")){
                appUrl = rootUrl + appUrl.substring(1);
            } else {
                appUrl = rootUrl + appUrl;
            }
            detailUrl.put("appUrl", appUrl);
        }
        String pcUrl = detailUrl.getString("pcUrl");
        if (pcUrl != null && !pcUrl.isBlank()){
            // PC端地址取PC根地址
            String pcRootUrl = dingTalkConfig.getPcRootUrl();
            if (pcUrl.startsWith("/")){
                pcUrl = pcRootUrl + pcUrl.substring(1);
            } else {
                pcUrl = pcRootUrl + pcUrl;
            }
            detailUrl.put("pcUrl", pcUrl);
        }
    }

    /**
     * 修改待办执行者
     * @param taskId 待办任务id
     * @param userIds 用户Id集合
     * @return 调用结果
     */
    public JSONObject updateDbTaskExecutorIds(String taskId, List<String> userIds){
        // Sends the full new list of executors, each user id converted through the union-id cache.
        // An empty list sends an empty array.
        String accessToken = getAccessToken();
        String unionid = dingTalkConfig.getUnionId();
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/todo/users/" + unionid + "/tasks/" + taskId;
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);
        JSONObject param = new JSONObject();
        JSONArray executorIds = new JSONArray();
        for (String userId : userIds){
            executorIds.add(getUnionid(accessToken, userId));
        }
        param.put("executorIds", executorIds);
        return httpClient.put(uri, param, header, JSONObject.class);
    }

    /**
     * 删除待办任务
     * @param taskId 待办任务id
     * @return 调用结果
     */
    public JSONObject deleteDbTask(String taskId){
        // DELETE with an empty JSON body; the task is identified only by the path.
        String accessToken = getAccessToken();
        String unionid = dingTalkConfig.getUnionId();
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/todo/users/" + unionid + "/tasks/" + taskId;
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);
        JSONObject param = new JSONObject();
        return httpClient.delete(uri, param, header, JSONObject.class);
    }

    /**
     * 查询员工已办或待办事项
     * @param userId 用户id
     * @param param 查询条件参数
     * @return 调用结果
     */
    public JSONObject queryDbTask(String userId, JSONObject param){
        // Unlike the create, update and delete calls, the path uses the queried employee's own
        // union id. param is forwarded unchanged as the query body.
        String accessToken = getAccessToken();
        String unionid = getUnionid(accessToken, userId);
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/todo/users/" + unionid + "/org/tasks/query";
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);
        return httpClient.postJson(uri, param, header, JSONObject.class);
    }

    /**
     * 发送消息给手机端
     * @param useridList 用户ID集合
     * @param msg 消息
     * @return 调用结果
     */
    public JSONObject sendMsgToUser(List<String> useridList, JSONObject msg){
        // User ids are sent comma-joined, e.g. ["a","b"] becomes "a,b", together with the
        // configured agent id.
        String accessToken = getAccessToken();
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "topapi/message/corpconversation/asyncsend_v2?access_token="+accessToken;
        JSONObject param = new JSONObject();
        param.put("agent_id", dingTalkConfig.getAgentId());
        param.put("userid_list", String.join(",", useridList));

        // Root used to make message links absolute.
        String rootUrl = dingTalkConfig.getAppRootUrl();
        if (!rootUrl.endsWith("/")){
            rootUrl = rootUrl + "/";
        }

        // 将相对地址转换为绝对地址
        // 消息地址
        String msgtype = msg.getString("msgtype");
        // Only link messages (messageUrl) and action_card messages (single_url) are rewritten;
        // other types pass through unchanged. msg is changed in place, so the caller's object ends
        // up holding the absolute URL.
        if ("link".equals(msgtype)){
            String messageUrl = msg.getString("messageUrl");
            if (messageUrl != null && !messageUrl.isBlank()){
                if (messageUrl.startsWith("/")){
                    messageUrl = rootUrl + messageUrl.substring(1);
                } else {
                    messageUrl = rootUrl + messageUrl;
                }
                msg.put("messageUrl", messageUrl);
            }
        } else if ("action_card".equals(msgtype)){
            JSONObject actionCard = msg.getJSONObject("action_card");
            if (actionCard.containsKey("single_url")){
                String singleUrl = actionCard.getString("single_url");
                if (singleUrl != null && !singleUrl.isBlank()){
                    if (singleUrl.startsWith("/")){
                        singleUrl = rootUrl + singleUrl.substring(1);
                    } else {
                        singleUrl = rootUrl + singleUrl;
                    }
                    actionCard.put("single_url", singleUrl);
                }
            }
        }

        param.put("msg", msg);
        return httpClient.postJson(uri, param, JSONObject.class);
    }

    /**
     * 撤回消息
     * @param taskId 消息任务id
     * @return 调用结果
     */
    public JSONObject recallMsg(String taskId){
        // taskId is the message task id of an earlier send, sent with the same agent id.
        String accessToken = getAccessToken();
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/message/corpconversation/recall?access_token="+accessToken;
        JSONObject param = new JSONObject();
        param.put("agent_id", dingTalkConfig.getAgentId());
        param.put("msg_task_id", taskId);
        return httpClient.postJson(uri, param, JSONObject.class);
    }

    /**
     * 更新消息状态栏
     * @param taskId 消息任务id
     * @return 调用结果
     */
    public JSONObject updateMsgStatus(String taskId){
        // Sets the status bar to a fixed text and background value for the given message task.
        String accessToken = getAccessToken();
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/message/corpconversation/status_bar/update?access_token="+accessToken;
        JSONObject param = new JSONObject();
        param.put("agent_id", dingTalkConfig.getAgentId());
        param.put("task_id", taskId);
        param.put("status_value", "已处理");
        param.put("status_bg", "0xFF78C06E");
        return httpClient.postJson(uri, param, JSONObject.class);
    }

    /**
     * 上传文件
     * @param dentryUuid 父级UUid
     * @param fileName 文件名称
     * @param file 文件
     * @return 调用结果
     */
    public JSONObject uploadFile(String dentryUuid, String fileName, File file) throws IOException {
        // Upload takes three steps: ask for upload info, PUT the raw bytes to the returned URL
        // with the signed headers, then commit using uploadKey. The token header map is reused for
        // steps 1 and 3 only, because step 2 goes to the storage URL with its own headers.
        String accessToken = getAccessToken();
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);

        // 1. 申请上传文件

        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        // dentryUuid is the parent folder, and the operator's unionId comes from config.
        String uri1 = "/v2.0/storage/spaces/files/" + dentryUuid + "/uploadInfos/query?unionId=" + dingTalkConfig.getUnionId();
        JSONObject param1 = new JSONObject();
        param1.put("protocol", "HEADER_SIGNATURE");
        // Asking for the HEADER_SIGNATURE protocol is what makes the response carry
        // headerSignatureInfo, which holds resourceUrls, headers and the uploadKey read in step 3.
        JSONObject folderInfo = httpClient.post(uri1, param1, header, JSONObject.class);

        // 2. 上传文件内容
        JSONObject headerSignatureInfo = folderInfo.getJSONObject("headerSignatureInfo");
        // Only the first resource URL is used.
        String resourceUrl = headerSignatureInfo.getJSONArray("resourceUrls").getString(0);
        JSONObject header2 = headerSignatureInfo.getJSONObject("headers");

        // 新建url对象
        URL url = new URL(resourceUrl);
        // 建立链接
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 设置header
        if (null != header2) {
            // Copies the signed headers as returned; the PUT has to carry them as given.
            for (String key : header2.keySet()) {
                connection.setRequestProperty(key, header2.getString(key));
            }
        }
        // 设置输出流
        connection.setDoOutput(true);
        // 设置请求的方式
        connection.setRequestMethod("PUT");
        // 设置请求是否可以使用缓存
        connection.setUseCaches(false);
        // 设置请求超时时间(读)
        connection.setReadTimeout(10000);
        // 设置请求超时时间(连接)
        connection.setConnectTimeout(10000);
        // 连接资源
        connection.connect();
        // The body goes to this stream; the request is not finished until the response code is
        // read below.
        OutputStream out = connection.getOutputStream();

        InputStream is = new FileInputStream(file);
        byte[] b = new byte[1024];
        int temp;
        // Copies the file in 1024-byte chunks, writing only the bytes actually read by each call.
        while ((temp = is.read(b)) != -1) {
            out.write(b, 0, temp);
        }
        out.flush();
        out.close();
        is.close();
        // 返回200即为上传成功
        int responseCode = connection.getResponseCode();
        connection.disconnect();
        if (responseCode != 200) {
            throw new RuntimeException("钉钉文件上传失败");
        }

        // 3. 确认上传文件内容
        String uri2 = "/v2.0/storage/spaces/files/" + dentryUuid + "/commit?unionId=" + dingTalkConfig.getUnionId();
        JSONObject param2 = new JSONObject();
        // uploadKey from step 1 links this commit to the uploaded content, and name sets the
        // stored file name.
        param2.put("uploadKey", folderInfo.getString("uploadKey"));
        param2.put("name", fileName);
        return httpClient.post(uri2, param2, header, JSONObject.class);
    }

    /**
     * 创建公告
     * @param blackboardVo 创建公告参数
     * @return 调用结果
     */
    public JSONObject createBlackboard(BlackboardVo blackboardVo){
        String accessToken = getAccessToken();
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/blackboard/create?access_token="+accessToken;
        JSONObject createRequest = new JSONObject();
        // operation_userid is sent explicitly as null.
        createRequest.put("operation_userid", null);
        createRequest.put("author", blackboardVo.getAuthor());
        createRequest.put("title", blackboardVo.getTitle());
        createRequest.put("content", blackboardVo.getContent());
        createRequest.put("private_level", blackboardVo.getPrivateLevel());
        createRequest.put("ding", blackboardVo.isDing());
        createRequest.put("push_top", blackboardVo.isPushTop());
        createRequest.put("category_id", blackboardVo.getCategoryId());
        createRequest.put("coverpic_mediaid", blackboardVo.getCoverpicMediaid());
        JSONObject blackboardReceiver = new JSONObject();
        // Each receiver list is added only when non-null, so with neither list the receiver object
        // is sent empty.
        if (blackboardVo.getReceiverDeptIdList() != null){
            blackboardReceiver.put("deptid_list", blackboardVo.getReceiverDeptIdList());
        }
        if (blackboardVo.getReceiverUserIdList() != null){
            blackboardReceiver.put("userid_list", blackboardVo.getReceiverUserIdList());
        }
        createRequest.put("blackboard_receiver", blackboardReceiver);
        // Attachments are always marked downloadable.
        createRequest.put("downloadable", true);
        if (blackboardVo.getAttachments() != null){
            JSONArray attachments = new JSONArray();
            // Attachment entries are copied into a JSONArray in order.
            for (String attachment : blackboardVo.getAttachments()){
                attachments.add(attachment);
            }
            createRequest.put("attachments", attachments);
        }
        JSONObject param = new JSONObject();
        // The API expects every field nested under create_request.
        param.put("create_request",createRequest);
        return httpClient.postJson(uri, param, JSONObject.class);
    }

    /**
     * 创建群聊
     * @param accessToken 接口调用凭证
     * @param userId 用户ID
     * @return 调用结果
     */
    public JSONObject createChat(String accessToken, String userId){
        // Creates a scene group with a fixed title and template id, in which the given user is
        // both owner and sole member.
        HttpClient httpClient = HttpClientFactory.create("https://oapi.dingtalk.com");
        String uri = "/topapi/im/chat/scenegroup/create?access_token="+accessToken;
        JSONObject param = new JSONObject();
        param.put("title", "山东大区");
        param.put("owner_user_id", userId);
        JSONArray useridlist = new JSONArray();
        useridlist.add(userId);
        param.put("useridlist", useridlist);
        param.put("template_id", "6d19d033-3a23-4894-b8bc-0c1f9fb5205c");
        return httpClient.postJson(uri, param, JSONObject.class);
    }

    /**
     * 机器人发送群消息
     * @param accessToken 接口调用凭证
     * @return 调用结果
     */
    public JSONObject sendGroupMessages(String accessToken){
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/robot/groupMessages/send";
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);
        // msgParam is sent as a JSON-formatted string, not as a nested object, and is paired with
        // msgKey sampleLink.
        String msgParam = "{\n" +
                "      \"title\": \"加样审批提醒\",\n" +
                "      \"text\": \"有3条待审批的加样信息\",\n" +
                "      \"picUrl\": \"@lADOADmaWMzazQKA\",\n" +
                "      \"messageUrl\":\"https://www.baidu.com\"\n" +
                " }\n";
        JSONObject param = new JSONObject();
        param.put("msgParam", msgParam);
        param.put("msgKey", "sampleLink");
        param.put("openConversationId", "cidmhOBlFjOZTskC46pN83Cfg==");
        // robotCode comes from dingTalkConfig, which this method does not load; init() must have
        // run through an earlier call.
        param.put("robotCode", dingTalkConfig.getRobotCode());
        return httpClient.postJson(uri, param, header, JSONObject.class);
    }

    /**
     * 机器人发送DING消息
     * @param accessToken 接口调用凭证
     * @return 调用结果
     */
    public JSONObject sendDingMessages(String accessToken){
        HttpClient httpClient = HttpClientFactory.create("https://api.dingtalk.com");
        String uri = "/v1.0/robot/ding/send";
        Map<String, String> header = new HashMap<>();
        header.put("x-acs-dingtalk-access-token", accessToken);
        JSONArray userList = new JSONArray();
        userList.add("012345678901234567");
        JSONObject param = new JSONObject();
        param.put("robotCode", dingTalkConfig.getRobotCode());
        // Sends a fixed text to a fixed receiver list with remindType 1, using the configured
        // robot code.
        param.put("remindType", 1);
        param.put("receiverUserIdList", userList);
        param.put("content", "您有3条待审批的加样信息");
        return httpClient.postJson(uri, param, header, JSONObject.class);
    }

    /**
     * 获取钉钉配置
     * @return 配置信息
     */
    public JSONObject configDetail(){
        // Delegates to the helper, which does its own reading of the stored settings.
        return ddConfigHelper.configDetail();
    }

    /**
     * 保存钉钉配置
     * @param param 配置信息
     * @return 调用结果
     */
    public JSONObject saveConfig(JSONObject param){
        ddConfigHelper.saveConfig(param);
        // Only the config is reset; the cached accessToken and userIdMap are kept, and the next
        // init() reloads the config from the table.
        dingTalkConfig = null;
        return configDetail();
    }
    public DingTalkConfig getDingTalkConfig(){
        // Loads the config if needed and returns the shared instance itself, so changes to it
        // affect every method of this service.
        init();
        return dingTalkConfig;
    }

}
