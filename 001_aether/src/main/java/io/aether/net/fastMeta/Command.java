/*
 * Runtime-visible method marker holding an int value, readable through reflection while the
 * program runs.
 */
package io.aether.net.fastMeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Command {
  int value();
}
