/*
 * Implements the lock service on Redis by creating a key that expires after the given seconds.
 * isLock picks the client behind the RedisTemplate and runs SET NX EX through Jedis or Lettuce
 * (standalone or cluster), or takes a Redisson lock. unLock deletes the key early.
 */
package com.garlalin.jxc.repeatsubmit.service;

import io.lettuce.core.SetArgs;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.cluster.api.async.RedisAdvancedClusterAsyncCommands;

import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class DefaultRepeatSubmitLockServiceImpl implements RepeatSubmitLockService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultRepeatSubmitLockServiceImpl.class);


    /**
     * Redis replies OK to a successful SET, and the Redisson branch maps success onto the same
     * value, so one check at the end covers every client.
     */
    private static final String LOCK_SUCCESS = "OK";

    private RedisTemplate<String, String> redisTemplate;


    public DefaultRepeatSubmitLockServiceImpl(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 释放锁
     *
     * @param key 锁标识
     */
    @Override
    public void unLock(String key) {
        // Deleting the key ignores its remaining expiry, so the next isLock on that key can
        // succeed at once.
        redisTemplate.delete(key);
    }

    /**
     * 是否需要加锁
     *
     * @param key 锁标识
     * @return  true：表示已加锁 || false：未加锁
     */
    @Override
    synchronized public boolean isLock(String key, int seconds) {
        // synchronized only serializes callers of this instance within one JVM; exclusion across
        // processes comes from Redis NX.
        return redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            // Stays null when the key already exists or the native client matches no branch, so
            // isLock returns false.
            String result = null;
            Object nativeConnection = connection.getNativeConnection();
            logger.debug("native connection instance->{}", nativeConnection.getClass().getName());

            if (nativeConnection instanceof Jedis) {
                Jedis conn = (Jedis) nativeConnection;
                // With seconds = 5, the first call gets OK and returns true; a second call within
                // 5 s gets null and returns false.
                result = conn.set(key, "1", SetParams.setParams().nx().ex(seconds));
            } else if (nativeConnection instanceof Redisson) {
                Redisson redisson = (Redisson) nativeConnection;
                RLock lock = redisson.getLock(key);
                try {
                    // A lock already held counts as failure; otherwise wait up to 1 s with a lease
                    // of seconds.
                    result = lock.isLocked() ? null
                            : lock.tryLock(1, seconds * 1000L, TimeUnit.MILLISECONDS)
                            ? LOCK_SUCCESS : null;
                } catch (InterruptedException e) {
                    // result stays null here, so an interrupted wait counts as not locked.
                    logger.error("lock key:{} 获取锁失败！", key);
                }
            }else if (nativeConnection instanceof RedisAsyncCommands) {
                RedisAsyncCommands commands = (RedisAsyncCommands) nativeConnection;
                // sync() blocks until Redis replies, so result is known before returning.
                result = commands.getStatefulConnection().sync()
                        .set(key.getBytes(), "1".getBytes(), SetArgs.Builder.nx().ex(seconds));
                // cluster
            } else if (nativeConnection instanceof RedisAdvancedClusterAsyncCommands) {
                RedisAdvancedClusterAsyncCommands clusterAsyncCommands = (RedisAdvancedClusterAsyncCommands) nativeConnection;
                result = clusterAsyncCommands.getStatefulConnection().sync()
                        .set(key.getBytes(), "1".getBytes(), SetArgs.Builder.nx().ex(seconds));
            }

            // True only when this call created the key.
            return result != null && result.equalsIgnoreCase(LOCK_SUCCESS);
        });
    }
}
