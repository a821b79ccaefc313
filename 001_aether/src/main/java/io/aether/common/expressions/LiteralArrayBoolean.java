/*
 * Expression holding a constant boolean array. Preparation records boolean[] and BOOLEAN_ARR as
 * its types and installs a Calculate that yields the array from calc and its length from numeric
 * getters.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class LiteralArrayBoolean extends Expression {
    public boolean[] value;

    @Override
    protected void prepareForContext0() {
        typeRaw = boolean[].class;
        type = CTypeI.BOOLEAN_ARR;
        calculate = new Calculate() {
            @Override
            public Object calc() {
                // Returns the field's array itself, read at call time, so reassigning value after
                // preparation changes later results.
                return value;
            }

            @Override
            public boolean calcBoolean() {
                return value != null;
            }

            @Override
            public byte calcByte() {
                // Needs a non-null array, else NullPointerException; a length of 200 wraps to -56.
                return (byte) value.length;
            }

            @Override
            public short calcShort() {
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
