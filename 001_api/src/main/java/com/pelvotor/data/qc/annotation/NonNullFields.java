package com.pelvotor.data.qc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 名称：NonNullFields.java<br>
 * 描述：包内的字段默认不为 null，可以为 null 的用 {@link Nullable} 标记
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface NonNullFields {
}
