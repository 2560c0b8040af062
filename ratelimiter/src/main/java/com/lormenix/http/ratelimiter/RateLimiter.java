package com.lormenix.http.ratelimiter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 *     限流功能
 *
 *     多个限流器之间使用{@link #name()}隔开
 * </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface RateLimiter {
    /**
     * 限流器名字，要是多个{@link RateLimiter}的名字相同的话，则认为他们共用一个计数
     *
     * @return 限流器名字
     */
    String name();

    /**
     * 限流等待时间
     *
     * @return 等待时间的毫秒数
     */
    long timeoutForWaitLimit();

    /**
     * 限流暂停时间
     *
     * @return 暂停时间毫秒数
     */
    long limitRefreshPeriod();

    /**
     * 限流请求阈值
     *
     * @return 限流阈值
     */
    int limitForPeriod();
}
