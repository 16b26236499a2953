/*
 * Reads and writes the DingTalk configuration kept in the dingtalk_config table through the
 * injected Dao. saveConfig inserts a new row when no id is given. Otherwise it updates only the
 * non-blank fields supplied. In both cases it returns the result of configDetail, so callers get
 * back masked values rather than the raw credentials. Masking is done field by field by the
 * private tuoMin helper.
 */
package cn.net.ixrenex.platform.dingTalk.service.helper;

import cn.hutool.core.util.DesensitizedUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.stereotype.Component;

@Component(value = "platformDingTalkConfigHelper")
public class DdConfigHelper {
    private final Dao dao;

    public DdConfigHelper(Dao dao) {
        this.dao = dao;
    }

    /** 钉钉的配置信息的查询获取 */
    public JSONObject configDetail() {
        // The query has no where clause, so the table is read as holding one configuration record.
        JSONObject json = dao.queryJSON("select * from dingtalk_config");

        // A null or empty result is returned unchanged, without masking.
        if (json != null && !json.isEmpty()) {
            String appId = json.getString("appId");
            json.put("appId", tuoMin(appId));
            String clientId = json.getString("clientId");
            json.put("clientId", tuoMin(clientId));
            String clientSecret = json.getString("clientSecret");
            json.put("clientSecret", tuoMin(clientSecret));
            String corpId = json.getString("corpId");
            json.put("corpId", tuoMin(corpId));
            String robotCode = json.getString("robotCode");
            json.put("robotCode", tuoMin(robotCode));
            String agentId = json.getString("agentId");
            json.put("agentId", tuoMin(agentId));
            // pcRootUrl and appRootUrl are not masked and come back in clear.
            json.put("unionId", tuoMin(json.getString("unionId")));
            json.put("blackboardManager", tuoMin(json.getString("blackboardManager")));
        }

        return json;
    }

    /** 保存配置信息 */
    public JSONObject saveConfig(JSONObject param) {
        String id = param.getString("id");
        // A missing or blank id means a new record: a ULID is generated and written back into
        // param, and every field of param is inserted.
        if (id == null || id.isBlank()) {
            id = IdWorker.ulid();
            param.put("id", id);

            dao.createJSON(param, "dingtalk_config");
        } else {
            // For an existing id, a partial update object is built starting from the id. A field
            // that is missing or blank in param is left out, so its stored value stays unchanged.
            JSONObject json = new JSONObject();
            json.put("id", id);

            String appId = param.getString("appId");
            if (appId != null && !appId.isBlank()) {
                json.put("appId", appId);
            }

            String clientId = param.getString("clientId");
            if (clientId != null && !clientId.isBlank()) {
                json.put("clientId", clientId);
            }

            String clientSecret = param.getString("clientSecret");
            if (clientSecret != null && !clientSecret.isBlank()) {
                json.put("clientSecret", clientSecret);
            }

            String corpId = param.getString("corpId");
            if (corpId != null && !corpId.isBlank()) {
                json.put("corpId", corpId);
            }

            String robotCode = param.getString("robotCode");
            if (robotCode != null && !robotCode.isBlank()) {
                json.put("robotCode", robotCode);
            }

            String unionId = param.getString("unionId");
            if (unionId != null && !unionId.isBlank()) {
                json.put("unionId", unionId);
            }

            String pcRootUrl = param.getString("pcRootUrl");
            if (pcRootUrl != null && !pcRootUrl.isBlank()) {
                json.put("pcRootUrl", pcRootUrl);
            }

            String appRootUrl = param.getString("appRootUrl");
            if (appRootUrl != null && !appRootUrl.isBlank()) {
                json.put("appRootUrl", appRootUrl);
            }

            String agentId = param.getString("agentId");
            if (agentId != null && !agentId.isBlank()) {
                json.put("agentId", agentId);
            }

            // A size of 1 means only the id was collected, so no update is issued.
            if (json.size() > 1) {
                dao.updateJSON(json, "dingtalk_config");
            }
        }

        // Re-reading through configDetail means the saved values are returned masked.
        return configDetail();
    }

    /** 对信息内容进行脱敏处理，长度超过 8 时保留前后各三分之一，中间替换为 "*" 号，否则按护照号规则脱敏
     * @param source 被脱敏的字符串
     * @return 处理后的字符串
     */
    private String tuoMin(String source) {
        // Null and blank input is returned as is, so absent columns stay null or blank.
        if (source == null || source.isBlank()) {
            return source;
        }

        // Longer strings keep a leading and a trailing part and star out a middle run of length/3
        // characters. For example, length 10 gives tmNum 3: the first 3 characters, 3 stars, then
        // the last 4 characters, so the total length stays 10.
        if (source.length() > 8) {
            int tmNum = source.length() / 3;
            return source.substring(0, tmNum) + "*".repeat(tmNum) + source.substring((tmNum * 2));
        } else {
            // Strings of 8 characters or fewer use Hutool's passport masking instead.
            return DesensitizedUtil.passport(source);
        }
    }
}
