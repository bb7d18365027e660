/*
 * Runs the example endpoints through the aspect against a live lock store and checks the lock
 * behaviour each annotation produces.
 */
package com.garlalin.jxc.repeatsubmit.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlalin.jxc.repeatsubmit.contants.RedisKey;
import com.garlalin.jxc.repeatsubmit.service.RepeatSubmitLockService;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class ExampleApplicationTest {

    @Autowired
    ExampleApplication app;

    @Autowired
    RepeatSubmitLockService lockService;

    @Autowired
    StringRedisTemplate redisTemplate;

    /**
     * JUnit builds a new instance per test method, so each test gets its own user and cannot be
     * blocked by locks left by other tests or runs.
     */
    final String user = UUID.randomUUID().toString();

    @Test
    void repeatedOrderIsRefusedPerUser() {
        assertEquals(user, app.orders(user));
        int calls = ExampleApplication.ORDER_CALLS.get();
        assertThrows(IllegalStateException.class, () -> app.orders(user));
        // The refused call must not have run the method body, so the counter is unchanged.
        assertEquals(calls, ExampleApplication.ORDER_CALLS.get());
        // A different userId forms a different key and is accepted while the first lock is still
        // held.
        assertEquals(user + "-b", app.orders(user + "-b"));
    }

    @Test
    void lockKeyExpiresAfterSeconds() {
        app.orders(user);
        // The test expects the key for orders to be the prefix, "RepeatSubmit:" and the userId.
        // The bound of 5 to 10 seconds allows for time elapsed since the 10-second lock was set.
        long ttl = redisTemplate.getExpire(RedisKey.NO_REPEAT_LOCK_PREFIX + "RepeatSubmit:" + user);
        assertTrue(ttl > 5 && ttl <= 10, "ttl " + ttl);
    }

    @Test
    void payLocksOnNamedFields() {
        Map<String, Object> body = Map.of("userId", user, "orderNo", "A1", "amount", 3);
        assertEquals(body, app.pay(body));
        // Rejected because userId and orderNo match, even though amount is absent; A2 changes the
        // key and passes.
        assertThrows(IllegalStateException.class, () -> app.pay(Map.of("userId", user, "orderNo", "A1")));
        app.pay(Map.of("userId", user, "orderNo", "A2"));
    }

    @Test
    void refundLocksOnArgIndexAndUnlocksAfterwards() {
        assertEquals("A1:" + user, app.refund("A1", user));
        // The repeat succeeds because autoUnlock released the key after the first refund.
        assertEquals("A1:" + user, app.refund("A1", user));
        // The test now takes the same key directly, so the next refund from this user is refused
        // whatever its orderNo.
        assertTrue(lockService.isLock(RedisKey.NO_REPEAT_LOCK_PREFIX + "refund:" + user, 5));
        assertThrows(IllegalStateException.class, () -> app.refund("A2", user));
    }
}
