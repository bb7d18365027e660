package com.garlalin.jxc.repeatsubmit.aspect.annotation;

import com.garlalin.jxc.repeatsubmit.config.NoRepeatSubmitConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启防止请求重复提交 功能
 *
 * @see com.garlalin.jxc.repeatsubmit.aspect.annotation.RepeatSubmit
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Import({NoRepeatSubmitConfiguration.class})
public @interface EnableRepeatSubmit {
}
