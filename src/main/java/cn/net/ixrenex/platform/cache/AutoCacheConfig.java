/*
 * Chooses the primary AutoCacheUtil bean: a Redis-backed one when AutoCacheProperties has a host,
 * otherwise the in-process Ehcache one.
 */
package cn.net.ixrenex.platform.cache;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
public class AutoCacheConfig {
    private final AutoCacheProperties autoCacheProperties;
    private final RedisTemplate redisTemplate;
    private final StringRedisTemplate stringRedisTemplate;

    public AutoCacheConfig(AutoCacheProperties autoCacheProperties
            , RedisTemplate redisTemplate
            , StringRedisTemplate stringRedisTemplate) {
        this.redisTemplate = redisTemplate;
        this.autoCacheProperties = autoCacheProperties;
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Bean
    @Primary
    public AutoCacheUtil cacheUtil() {
        // Only a null host selects the Ehcache fallback; any non-null value, even an empty one,
        // picks Redis. Both Redis templates are injected either way.
        if (autoCacheProperties.getHost() != null) {
            return new RedisCacheUtil(redisTemplate, stringRedisTemplate);
        } else {
            return new AutoCodeDefaultCacheUtil();
        }
    }
}
