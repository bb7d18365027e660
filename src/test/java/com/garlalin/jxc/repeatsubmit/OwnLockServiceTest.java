/*
 * Checks that a RepeatSubmitLockService bean supplied with the application is the one the aspect
 * consults, by registering one that refuses every lock and expecting the annotated call to fail.
 */
package com.garlalin.jxc.repeatsubmit;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garlalin.jxc.repeatsubmit.example.ExampleApplication;
import com.garlalin.jxc.repeatsubmit.service.RepeatSubmitLockService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Component;

@SpringBootTest(classes = {ExampleApplication.class, OwnLockServiceTest.RefusingLockService.class})
class OwnLockServiceTest {

    @Component
    static class RefusingLockService implements RepeatSubmitLockService {

        @Override
        public void unLock(String key) {
        }

        @Override
        public boolean isLock(String key, int seconds) {
            // Returning false marks every call as a repeat, so the aspect throws before the method
            // runs and unLock is never reached.
            return false;
        }
    }

    @Autowired
    ExampleApplication app;

    @Test
    void applicationLockServiceReplacesDefault() {
        // The nanoTime suffix gives a key no earlier call could hold, so the exception can only
        // come from this refusing service.
        assertThrows(IllegalStateException.class, () -> app.orders("own-" + System.nanoTime()));
    }
}
