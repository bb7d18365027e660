package com.garlalin.jxc.repeatsubmit.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法防重复提交注解
 * <p>
 * 用于需要限制同一用户在指定时间内不能多次执行同一次操作的方法，注解会根据当前用户ID或者指定的用户ID创建一个锁，有限时间内该用户无法再次调用被注解的方法
 * 如果需要锁某个map/list/集合的参数，则需要指定对应的参数，来表示
 * </p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RepeatSubmit {

    /**
     * 重复提交时间间隔
     * 注解拦截了方法第一次执行的请求，同时创建一个锁，在锁失效之前用户都无法访问到方法。
     * 方法执行完成后锁并不会立即释放，会等到锁超时失效。所以注解才具有了`防止重复提交`的效果
     */
    int seconds() default 5;

    /**
     * 当方法的某个入参为不是一个对象（例如为Map，List等），则可以指定拦截的锁定的字段
     * 对于锁key的定义，框架使用了`当前用户ID + location`来区分不同的请求。当前用户ID是一定需要有的，用于标记不同的用户。
     * 而location则是用来标记某一个请求，不过由于location使用了默认值，走权限管理的请求都会经过同一个拦截器，所以location还可以是任意值
     */
    String location() default "RepeatSubmit";

    /**
     * 用来标记锁定的参数的位置
     * 默认为0，代表方法的第一个入参
     * 下面的方法`location`的值为当前方法的`args[1]`，也就是调用方法时传入的第二个参数的值
     * <pre>
     * @RepeatSubmit(argIndex=1)
     * public void method1(String code, String location) {
     * }
     * </pre>
     */
    int argIndex() default 0;

    /**
     * 返回需要锁定参数字段属性, 支持多个字段属性
     * 注意：需要锁定的参数key已经存在的情况，不需要拿此字段
     * 主要用于params 等集合类型
     *
     * @return 返回需要锁定参数字段属性
     */
    String[] name() default {};

    /**
     * 是否自动解锁
     * <p>true： 根据请求是否成功自动解锁</p>
     * <p>false: 通过锁的时间自动解锁</p>
     * 默认为false
     *
     * @return 是否自动解锁
     */
    boolean autoUnlock() default false;
}
