package cn.net.ixrenex.platform.cache;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The cache choice: with autocode.cache.host set (AUTOCODE_REDIS_HOST, which also sets spring.data.redis.host), the platform keeps its sessions in that Redis; blank, in EhCache.
 */
@Component
public class AutoCacheProperties {
    @Value("${autocode.cache.host:}")
    private String host;

    public String getHost() {
        return host == null || host.isBlank() ? null : host;
    }
}
