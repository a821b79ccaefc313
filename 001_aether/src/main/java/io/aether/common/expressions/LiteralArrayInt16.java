/*
 * Constant short array used as an expression. Preparation sets its raw class and CTypeI type, then
 * calc yields the array and each numeric getter yields its length rather than any element.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class LiteralArrayInt16 extends Expression {
    public short[] value;

    @Override
    protected void prepareForContext0() {
        typeRaw = short[].class;
        type = CTypeI.SHORT_ARR;
        calculate = new Calculate() {
            @Override
            public Object calc() {
                return value;
            }

            @Override
            public boolean calcBoolean() {
                // True whenever an array is present, even an empty one; the elements are never
                // examined.
                return value != null;
            }

            @Override
            public byte calcByte() {
                return (byte) value.length;
            }

            @Override
            public short calcShort() {
                // A length of 40000 wraps to -25536 here; a null value throws
                // NullPointerException.
                return (short) value.length;
            }

            @Override
            public int calcInt() {
                return value.length;
            }

            @Override
            public long calcLong() {
                return value.length;
            }

            @Override
            public double calcDouble() {
                return value.length;
            }

            @Override
            public float calcFloat() {
                return value.length;
            }
        };
    }
}
