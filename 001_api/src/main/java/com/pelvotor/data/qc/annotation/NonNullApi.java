package com.pelvotor.data.qc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 名称：NonNullApi.java<br>
 * 描述：包内的参数和返回值默认不为 null，可以为 null 的用 {@link Nullable} 标记
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface NonNullApi {
}
