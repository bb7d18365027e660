/*
 * Provides a runnable Spring Boot application with three annotated endpoints, one for each way of
 * forming the lock key: the whole first argument, named fields of a request body, and an argument
 * chosen by argIndex. The tests call these methods on the injected bean, so calls go through the
 * aspect.
 */
package com.garlalin.jxc.repeatsubmit.example;

import com.garlalin.jxc.repeatsubmit.aspect.annotation.EnableRepeatSubmit;
import com.garlalin.jxc.repeatsubmit.aspect.annotation.RepeatSubmit;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：启动后用 curl 调用下面的接口
 */
@SpringBootApplication
@EnableRepeatSubmit
@RestController
public class ExampleApplication {

    /**
     * 下单方法实际执行的次数
     */
    static final AtomicInteger ORDER_CALLS = new AtomicInteger();

    /**
     * Launches the web application; the tests start their own context and do not call this.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Locks on the userId argument for 10 seconds and keeps the lock after returning, so one user
     * can place one order per 10 seconds.
     */
    @PostMapping("/orders")
    @RepeatSubmit(seconds = 10)
    public String orders(@RequestParam String userId) {
        // Counts only calls that reach the body; calls refused by the aspect leave it unchanged.
        ORDER_CALLS.incrementAndGet();
        return userId;
    }

    /**
     * The key holds only userId and orderNo, so bodies that differ in other fields still count as
     * repeats.
     */
    @PostMapping("/pay")
    @RepeatSubmit(location = "pay", name = {"userId", "orderNo"})
    public Map<String, Object> pay(@RequestBody Map<String, Object> body) {
        return body;
    }

    /**
     * argIndex 1 keys the lock on userId, not orderNo, and autoUnlock releases it on return, so
     * only overlapping refunds by one user collide.
     */
    @PostMapping("/refund")
    @RepeatSubmit(location = "refund", argIndex = 1, autoUnlock = true)
    public String refund(@RequestParam String orderNo, @RequestParam String userId) {
        return orderNo + ":" + userId;
    }
}
