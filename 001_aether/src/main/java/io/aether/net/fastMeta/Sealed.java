/*
 * Runtime-visible type annotation naming a set of classes in value, with an optional int array ids
 * that defaults to empty.
 */
package io.aether.net.fastMeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Sealed {
    Class<?>[] value();
    int [] ids() default {};
}
