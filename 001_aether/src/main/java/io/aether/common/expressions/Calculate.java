/*
 * Evaluates an expression either as a boxed Object or directly as one of several primitive types.
 */
package io.aether.common.expressions;

public interface Calculate {
    Object calc();

    boolean calcBoolean();

    byte calcByte();

    short calcShort();

    int calcInt();

    long calcLong();

    double calcDouble();

    float calcFloat();
}
