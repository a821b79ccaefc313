/*
 * Reads one slot of ctx.variables, chosen by position, and exposes it through Calculate.
 * prepareForContext0 takes the declared type from ctx.variablesTypes at the same index and
 * installs a reader for numeric, boolean or other types. Every getter reads the slot at call time,
 * so values stored after preparation are seen without preparing again; only the choice of reader
 * is fixed at preparation.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;

public final class Variable extends Expression {
    /**
     * Index shared by ctx.variablesTypes and ctx.variables; it must lie within both, or
     * preparation or evaluation throws ArrayIndexOutOfBoundsException.
     */
    public int position;

    /**
     * Leaves position at 0, the first slot, until it is assigned.
     */
    public Variable() {
    }

    public Variable(int position) {
        this.position = position;
    }

    @Override
    protected void prepareForContext0() {
        type = ctx.variablesTypes[position];
        typeRaw = type.getRaw2();
        // char goes to the generic reader below even though it is primitive, so a char variable
        // cannot be read as a number.
        if (typeRaw.isPrimitive() && typeRaw != char.class) {
            // NUMBER_TYPES decides which primitives count as numeric; a primitive that is neither
            // in it nor boolean gets no reader from this method.
            if (NUMBER_TYPES.contains(typeRaw)) {
                // Numeric reader: the slot must hold a Number, as null throws NullPointerException
                // and any other object ClassCastException; conversions use Number's methods, so a
                // Long 4294967297 gives calcInt 1.
                calculate = new Calculate() {

                    @Override
                    public Object calc() {
                        // Returns the boxed slot object unchanged, without converting it to the
                        // declared type.
                        return ctx.variables[position];
                    }

                    @Override
                    public boolean calcBoolean() {
                        // Truth comes from intValue, so a Double 0.5 reads false while 1.5 reads
                        // true.
                        Object v = ctx.variables[position];
                        return ((Number) v).intValue() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        Object v = ctx.variables[position];
                        return ((Number) v).byteValue();
                    }

                    @Override
                    public short calcShort() {
                        Object v = ctx.variables[position];
                        return ((Number) v).shortValue();
                    }

                    @Override
                    public int calcInt() {
                        Object v = ctx.variables[position];
                        return ((Number) v).intValue();
                    }

                    @Override
                    public long calcLong() {
                        Object v = ctx.variables[position];
                        return ((Number) v).longValue();
                    }

                    @Override
                    public double calcDouble() {
                        Object v = ctx.variables[position];
                        return ((Number) v).doubleValue();
                    }

                    @Override
                    public float calcFloat() {
                        Object v = ctx.variables[position];
                        return ((Number) v).floatValue();
                    }
                };
            } else if (typeRaw == boolean.class) {
                // Boolean reader: an empty slot reads as false or 0 instead of throwing, and true
                // maps to 1 in every numeric getter.
                calculate = new Calculate() {

                    @Override
                    public Object calc() {
                        return ctx.variables[position];
                    }

                    @Override
                    public boolean calcBoolean() {
                        Object v = ctx.variables[position];
                        if (v == null) {
                            return false;
                        }
                        // The cast unboxes, so a non-Boolean in the slot throws
                        // ClassCastException.
                        return (boolean) v;
                    }

                    @Override
                    public byte calcByte() {
                        Object v = ctx.variables[position];
                        if (v == null) {
                            return 0;
                        }
                        return (boolean) v ? (byte) 1 : 0;
                    }

                    @Override
                    public short calcShort() {
                        Object v = ctx.variables[position];
                        if (v == null) {
                            return 0;
                        }
                        return (boolean) v ? (short) 1 : 0;
                    }

                    @Override
                    public int calcInt() {
                        Object v = ctx.variables[position];
                        if (v == null) {
                            return 0;
                        }
                        return (boolean) v ? 1 : 0;
                    }

                    @Override
                    public long calcLong() {
                        Object v = ctx.variables[position];
                        if (v == null) {
                            return 0;
                        }
                        return (boolean) v ? 1 : 0;
                    }

                    @Override
                    public double calcDouble() {
                        Object v = ctx.variables[position];
                        if (v == null) {
                            return 0;
                        }
                        return (boolean) v ? 1 : 0;
                    }

                    @Override
                    public float calcFloat() {
                        Object v = ctx.variables[position];
                        if (v == null) {
                            return 0;
                        }
                        return (boolean) v ? 1 : 0;
                    }
                };
            }
        } else { //Object some type or char
            // Generic reader: calc returns any object and calcBoolean is true when the slot is
            // non-null, but every numeric getter throws AetherException whatever the stored value.
            calculate = new Calculate() {

                @Override
                public Object calc() {
                    return ctx.variables[position];
                }

                @Override
                public boolean calcBoolean() {
                    return ctx.variables[position] != null;
                }

                @Override
                public byte calcByte() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public short calcShort() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public int calcInt() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public long calcLong() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public double calcDouble() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public float calcFloat() {
                    throw new AetherException("Argument type is bad");
                }
            };
        }
    }
}
