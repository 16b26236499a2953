/*
 * A plain holder for DingTalk application identifiers, credentials and root URLs; Lombok generates
 * its accessors, equals, hashCode and toString.
 */
package cn.net.ixrenex.platform.dingTalk.config;

import lombok.Data;

/**
 * The DingTalk settings, read from the dingtalk_config row.
 */
@Data
public class DingTalkConfig {
    private String appId;
    private String agentId;
    private String clientId;
    private String clientSecret;
    private String corpId;
    private String robotCode;
    private String unionId;
    private String blackboardManager;
    private String pcRootUrl;
    private String appRootUrl;
}
