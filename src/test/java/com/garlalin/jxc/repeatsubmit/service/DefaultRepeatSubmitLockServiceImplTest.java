package com.garlalin.jxc.repeatsubmit.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.redisson.Redisson;
import org.redisson.config.Config;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

class DefaultRepeatSubmitLockServiceImplTest {

    @ParameterizedTest
    @ValueSource(strings = {"jedis", "lettuce", "lettuce-cluster", "redisson"})
    void locksThroughEachClient(String client) throws Exception {
        // The Redisson config is built for every case but only the default branch uses it.
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedisConnectionFactory factory = switch (client) {
            // The Jedis and Lettuce default constructors connect to localhost on port 6379.
            case "jedis" -> new JedisConnectionFactory();
            case "lettuce" -> new LettuceConnectionFactory();
            case "lettuce-cluster" -> new LettuceConnectionFactory(new RedisClusterConfiguration(List.of("127.0.0.1:7000")));
            default -> new RedissonConnectionFactory(Redisson.create(config));
        };
        ((InitializingBean) factory).afterPropertiesSet();
        StringRedisTemplate redisTemplate = new StringRedisTemplate(factory);
        RepeatSubmitLockService service = new DefaultRepeatSubmitLockServiceImpl(redisTemplate);
        // The nanoTime suffix keeps keys from earlier runs or other clients from causing a false
        // refusal.
        String key = "test:" + client + ":" + System.nanoTime();
        try {
            assertTrue(service.isLock(key, 5));
            assertFalse(service.isLock(key, 5));
            long ttl = redisTemplate.getExpire(key);
            // getExpire reports seconds, so a 5-second lock must read between 1 and 5.
            assertTrue(ttl > 0 && ttl <= 5, "ttl " + ttl);
            service.unLock(key);
            assertTrue(service.isLock(key, 5));
        } finally {
            // Unlocking in finally removes the key even after a failed assertion; destroy then
            // closes the client's connections.
            service.unLock(key);
            ((DisposableBean) factory).destroy();
        }
    }
}
