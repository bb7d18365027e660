package com.garlalin.jxc.repeatsubmit.service;

/**
 *  防请求重复提交服务
 */
public interface RepeatSubmitLockService {

    /**
     * 释放锁
     *
     * @param key 锁标识
     */
    void unLock(final String key);


    /**
     * 是否需要加锁
     *
     * @param key 锁标识
     * @param seconds 锁过期时间
     * @return  true：表示已加锁 || false：未加锁
     */
    boolean isLock(final String key, final int seconds);
}
