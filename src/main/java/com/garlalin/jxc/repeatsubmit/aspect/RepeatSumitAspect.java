/*
 * Guards methods marked with RepeatSubmit against duplicate calls by building a lock key from the
 * annotation and one method argument, then asking the injected RepeatSubmitLockService to take
 * that key for the annotated number of seconds. If the lock is refused the call is rejected with
 * IllegalStateException before the method body runs. Otherwise the method proceeds, and the key is
 * released afterwards only when autoUnlock is set; otherwise the lock lasts until it expires.
 */
package com.garlalin.jxc.repeatsubmit.aspect;

import com.garlalin.jxc.repeatsubmit.aspect.annotation.RepeatSubmit;
import com.garlalin.jxc.repeatsubmit.contants.RedisKey;
import com.garlalin.jxc.repeatsubmit.service.RepeatSubmitLockService;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 防止请求重复提交切面，拦截 {@link RepeatSubmit} 注解的方法
 */
@Aspect
public class RepeatSumitAspect {

    private static final Logger logger = LoggerFactory.getLogger(RepeatSumitAspect.class);

    private final RepeatSubmitLockService repeatSubmitLockService;

    public RepeatSumitAspect(RepeatSubmitLockService repeatSubmitLockService) {
        this.repeatSubmitLockService = repeatSubmitLockService;
    }

    /**
     * 加锁成功则执行方法，否则拒绝本次请求
     */
    @Around("@annotation(repeatSubmit)")
    public Object around(ProceedingJoinPoint joinPoint, RepeatSubmit repeatSubmit) throws Throwable {
        // An argIndex beyond the argument count throws ArrayIndexOutOfBoundsException here, before
        // any lock is taken.
        Object arg = joinPoint.getArgs()[repeatSubmit.argIndex()];
        StringBuilder key = new StringBuilder(RedisKey.NO_REPEAT_LOCK_PREFIX).append(repeatSubmit.location());
        // With no names the whole argument is appended through its string form; a null argument
        // appends "null".
        if (repeatSubmit.name().length == 0) {
            key.append(':').append(arg);
        }
        // Each name adds one segment in annotation order, read as a map key or as a bean property.
        // With location "pay", names userId and orderNo, and body {userId=u, orderNo=A1}, the key
        // is the prefix followed by "pay:u:A1". A missing map key appends "null".
        for (String name : repeatSubmit.name()) {
            key.append(':').append(arg instanceof Map ? ((Map<?, ?>) arg).get(name)
                    : new BeanWrapperImpl(arg).getPropertyValue(name));
        }
        String lockKey = key.toString();
        // A refused lock stops here, so the method never runs and nothing is unlocked.
        if (!repeatSubmitLockService.isLock(lockKey, repeatSubmit.seconds())) {
            logger.warn("lock key:{} 请勿重复提交！", lockKey);
            throw new IllegalStateException("请勿重复提交");
        }
        try {
            return joinPoint.proceed();
        } finally {
            // Running in finally releases the key even when the method throws, so a failed call
            // can be retried at once.
            if (repeatSubmit.autoUnlock()) {
                repeatSubmitLockService.unLock(lockKey);
            }
        }
    }
}
