/*
 * Holds the shared prefix for repeat-submit lock keys in Redis.
 */
package com.garlalin.jxc.repeatsubmit.contants;

public interface RedisKey {

    String NO_REPEAT_LOCK_PREFIX = "prevent-repeat-submit-starter:no_repeat_lock:";

}
