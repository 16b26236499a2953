/*
 * Binds the platform.tencent properties onto a Spring bean holding a secret id and a secret key.
 */
package cn.net.ixrenex.platform.sms.tencent;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "platform.tencent")
@Data
public class TencentConfig {

    private String secretId;
    private String secretKey;
}
