/*
 * Registers the lock service and the aspect as Spring beans when imported via EnableRepeatSubmit.
 * Each bean is created only if the context lacks one of its type, so an application can supply its
 * own.
 */
package com.garlalin.jxc.repeatsubmit.config;

import com.garlalin.jxc.repeatsubmit.aspect.RepeatSumitAspect;
import com.garlalin.jxc.repeatsubmit.service.DefaultRepeatSubmitLockServiceImpl;
import com.garlalin.jxc.repeatsubmit.service.RepeatSubmitLockService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

@Configuration
public class NoRepeatSubmitConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public RepeatSubmitLockService repeatSubmitLockService(RedisTemplate<String, String> redisTemplate) {
        // Requires a RedisTemplate<String, String> bean in the context.
        return new DefaultRepeatSubmitLockServiceImpl(redisTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public RepeatSumitAspect repeatSumitAspect(RepeatSubmitLockService repeatSubmitLockService) {
        return new RepeatSumitAspect(repeatSubmitLockService);
    }
}
