/*
 * Marks fields and methods; SOURCE retention drops it at compile time, so nothing reads it at
 * runtime.
 */
package io.aether.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Inject {

}
