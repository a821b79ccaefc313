/*
 * Calls a method looked up by index in ctx, with arguments that are themselves expressions.
 * prepareForContext0 fetches the Method and MethodHandle under cmdId, checks the argument count
 * and then picks a Calculate by the method's return type. Each of the six numeric variants makes
 * the call in its own typed getter, and its other getters convert that result. A generic variant
 * makes the call in calc and converts the returned object. Nothing is cached: each getter call
 * evaluates every argument and invokes the handle again.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.RU;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.List;

public final class Invoke extends Expression {
    /**
     * Index into both ctx.methods and ctx.methodHandles; as a signed byte only positions 0 to 127
     * are reachable, and a negative value makes the lookup throw.
     */
    byte cmdId;
    /**
     * Argument expressions in call order; at evaluation each is read through its calculate.calc(),
     * so primitive results are boxed before the call.
     */
    List<Expression> arguments;

    /**
     * Set only by prepareForContext0; both are transient, so Java serialization leaves them null
     * and a restored instance must be prepared again before any getter runs.
     */
    transient MethodHandle methodHandle;
    transient Method method;

    /**
     * The getters built here read arguments and methodHandle through this instance, so they see
     * the fields' current values rather than copies taken at preparation.
     */
    @Override
    protected void prepareForContext0() {
        // The Method is used only for its metadata (varargs flag, parameter count, return type);
        // the call itself goes through the handle at the same index.
        method = ctx.methods[cmdId];
        methodHandle = ctx.methodHandles[cmdId];
        // Varargs methods skip the count check; for others, e.g. a two-parameter method given
        // three arguments, preparation fails here instead of at the first evaluation.
        if (!method.isVarArgs() && arguments.size() != method.getParameterCount()) {
            throw new AetherException("Different argument count");
        }
        // Only the return type selects the Calculate variant; argument types are not inspected
        // here.
        Class<?> t = method.getReturnType();
        // Only the six numeric primitives take this branch, and each has a variant below, so
        // calculate is always assigned before the method returns.
        if (t.isPrimitive() && t != boolean.class && t != char.class && t != void.class) {
            if (t == byte.class) {
                // Byte variant: calcByte makes the call and every other getter widens its result,
                // so nothing is lost; a returned -3 gives calcInt -3, calcDouble -3.0 and
                // calcBoolean true.
                calculate = new Calculate() {
                    @Override
                    public Object calc() {
                        return this.calcByte();
                    }

                    @Override
                    public boolean calcBoolean() {
                        // Any nonzero byte counts as true, negative values such as -1 included.
                        return this.calcByte() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        // A fresh array on each call: arguments are evaluated left to right every
                        // time, so any side effects in them repeat on every getter call.
                        Object[] a = new Object[arguments.size()];
                        for (int i = 0; i < a.length; i++) {
                            a[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            // invokeWithArguments adapts the boxed arguments to the handle's
                            // parameter types and boxes the byte result, which the cast then
                            // unboxes.
                            return (byte) methodHandle.invokeWithArguments(a);
                        } catch (Throwable e) {
                            // Only a Throwable from the call itself lands here, since argument
                            // evaluation sits outside the try; it goes to RU.error, and that
                            // result, cast to byte, is returned.
                            return (byte) RU.error(e);
                        }
                    }

                    @Override
                    public short calcShort() {
                        return this.calcByte();
                    }

                    @Override
                    public int calcInt() {
                        return this.calcByte();
                    }

                    @Override
                    public long calcLong() {
                        return this.calcByte();
                    }

                    @Override
                    public double calcDouble() {
                        return this.calcByte();
                    }

                    @Override
                    public float calcFloat() {
                        return this.calcByte();
                    }
                };
            } else if (t == short.class) {
                // Short variant: calcShort makes the call; the wider getters are exact, while
                // calcByte keeps only the low 8 bits, so 300 becomes 44.
                calculate = new Calculate() {

                    @Override
                    public Object calc() {
                        return this.calcShort();
                    }

                    @Override
                    public boolean calcBoolean() {
                        return this.calcShort() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        // Narrowing keeps the low 8 bits, e.g. -129 becomes 127.
                        return (byte) this.calcShort();
                    }

                    @Override
                    public short calcShort() {
                        Object[] a = new Object[arguments.size()];
                        for (int i = 0; i < a.length; i++) {
                            a[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (short) methodHandle.invokeWithArguments(a);
                        } catch (Throwable e) {
                            return (short) RU.error(e);
                        }
                    }

                    @Override
                    public int calcInt() {
                        return this.calcShort();
                    }

                    @Override
                    public long calcLong() {
                        return this.calcShort();
                    }

                    @Override
                    public double calcDouble() {
                        return this.calcShort();
                    }

                    @Override
                    public float calcFloat() {
                        return this.calcShort();
                    }
                };
            } else if (t == int.class) {
                // Int variant: narrowing getters keep the low bits (70000 gives calcShort 4464),
                // and calcFloat rounds above 2^24, so 16777217 gives 16777216.0f.
                calculate = new Calculate() {
                    @Override
                    public Object calc() {
                        return this.calcInt();
                    }

                    @Override
                    public boolean calcBoolean() {
                        return this.calcInt() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        return (byte) this.calcInt();
                    }

                    @Override
                    public short calcShort() {
                        return (short) this.calcInt();
                    }

                    @Override
                    public int calcInt() {
                        Object[] a = new Object[arguments.size()];
                        for (int i = 0; i < a.length; i++) {
                            a[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (int) methodHandle.invokeWithArguments(a);
                        } catch (Throwable e) {
                            return (int) RU.error(e);
                        }
                    }

                    @Override
                    public long calcLong() {
                        return this.calcInt();
                    }

                    @Override
                    public double calcDouble() {
                        return this.calcInt();
                    }

                    @Override
                    public float calcFloat() {
                        return this.calcInt();
                    }
                };
            } else if (t == long.class) {
                // Long variant: calcInt keeps the low 32 bits (4294967297L gives 1), and
                // calcDouble and calcFloat round values too large to hold exactly.
                calculate = new Calculate() {
                    @Override
                    public Object calc() {
                        return this.calcLong();
                    }

                    @Override
                    public boolean calcBoolean() {
                        return this.calcLong() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        return (byte) this.calcLong();
                    }

                    @Override
                    public short calcShort() {
                        return (short) this.calcLong();
                    }

                    @Override
                    public int calcInt() {
                        return (int) this.calcLong();
                    }

                    @Override
                    public long calcLong() {
                        Object[] a = new Object[arguments.size()];
                        for (int i = 0; i < a.length; i++) {
                            a[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (long) methodHandle.invokeWithArguments(a);
                        } catch (Throwable e) {
                            return (long) RU.error(e);
                        }
                    }

                    @Override
                    public double calcDouble() {
                        return this.calcLong();
                    }

                    @Override
                    public float calcFloat() {
                        return this.calcLong();
                    }
                };
            } else if (t == float.class) {
                // Float variant: integer getters truncate toward zero (2.7f gives 2, -2.7f gives
                // -2, NaN gives 0), while calcBoolean tests the float itself, so 0.5f is true even
                // though calcInt is 0.
                calculate = new Calculate() {
                    @Override
                    public Object calc() {
                        return this.calcFloat();
                    }

                    @Override
                    public boolean calcBoolean() {
                        return this.calcFloat() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        return (byte) this.calcFloat();
                    }

                    @Override
                    public short calcShort() {
                        return (short) this.calcFloat();
                    }

                    @Override
                    public int calcInt() {
                        return (int) this.calcFloat();
                    }

                    @Override
                    public long calcLong() {
                        return (long) this.calcFloat();
                    }

                    @Override
                    public double calcDouble() {
                        return this.calcFloat();
                    }

                    @Override
                    public float calcFloat() {
                        Object[] a = new Object[arguments.size()];
                        for (int i = 0; i < a.length; i++) {
                            a[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (float) methodHandle.invokeWithArguments(a);
                        } catch (Throwable e) {
                            return (float) RU.error(e);
                        }
                    }
                };
            } else if (t == double.class) {
                // Double variant: calcLong and calcInt each convert straight from the double and
                // saturate, so 1e20 gives Long.MAX_VALUE and Integer.MAX_VALUE respectively.
                calculate = new Calculate() {
                    @Override
                    public Object calc() {
                        return this.calcDouble();
                    }

                    @Override
                    public boolean calcBoolean() {
                        return this.calcDouble() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        return (byte) this.calcDouble();
                    }

                    @Override
                    public short calcShort() {
                        return (short) this.calcDouble();
                    }

                    @Override
                    public int calcInt() {
                        return (int) this.calcDouble();
                    }

                    @Override
                    public long calcLong() {
                        return (long) this.calcDouble();
                    }

                    @Override
                    public double calcDouble() {
                        Object[] a = new Object[arguments.size()];
                        for (int i = 0; i < a.length; i++) {
                            a[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (double) methodHandle.invokeWithArguments(a);
                        } catch (Throwable e) {
                            return (double) RU.error(e);
                        }
                    }

                    @Override
                    public float calcFloat() {
                        // Rounds to the nearest float; values beyond float range become infinity,
                        // e.g. 1e40 gives Infinity.
                        return (float) this.calcDouble();
                    }
                };
            }
        } else { //Object some type, boolean, char or void
            // Generic variant: calc makes the call and returns its boxed result, which is null for
            // a void method, and each typed getter converts that object by its runtime class.
            calculate = new Calculate() {

                @Override
                public Object calc() {
                    Object[] a = new Object[arguments.size()];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = arguments.get(i).calculate.calc();
                    }
                    try {
                        // For a boolean or char method the result arrives as a Boolean or
                        // Character; neither is a Number, which decides how the getters below
                        // treat it.
                        return methodHandle.invokeWithArguments(a);
                    } catch (Throwable e) {
                        return RU.error(e);
                    }
                }

                @Override
                public boolean calcBoolean() {
                    // Boolean is used as is and Number by intValue, so a Double 0.5 reads false
                    // here, unlike in the float variant; a String is true only for "true" in any
                    // case, any other non-null object such as a Character is true, and null is
                    // false.
                    Object o = calc();
                    if (o instanceof Boolean) {
                        return (Boolean) o;
                    }
                    if (o instanceof Number) {
                        return ((Number) o).intValue() != 0;
                    }
                    if (o instanceof String) {
                        return Boolean.parseBoolean((String) o);
                    }
                    return o != null;
                }

                @Override
                public byte calcByte() {
                    // Number converts by byteValue and String by parsing, which throws
                    // NumberFormatException for text such as "x"; Boolean, Character and null all
                    // give 0.
                    Object o = calc();
                    if (o instanceof Number) {
                        return ((Number) o).byteValue();
                    }
                    if (o instanceof String) {
                        return Byte.parseByte((String) o);
                    }
                    return 0;
                }

                @Override
                public short calcShort() {
                    Object o = calc();
                    if (o instanceof Number) {
                        return ((Number) o).shortValue();
                    }
                    if (o instanceof String) {
                        return Short.parseShort((String) o);
                    }
                    return 0;
                }

                @Override
                public int calcInt() {
                    // Same rules as calcByte: a Character 'A' gives 0 and the String "42" gives
                    // 42, but "4.5" throws here even though calcDouble would parse it.
                    Object o = calc();
                    if (o instanceof Number) {
                        return ((Number) o).intValue();
                    }
                    if (o instanceof String) {
                        return Integer.parseInt((String) o);
                    }
                    return 0;
                }

                @Override
                public long calcLong() {
                    Object o = calc();
                    if (o instanceof Number) {
                        return ((Number) o).longValue();
                    }
                    if (o instanceof String) {
                        return Long.parseLong((String) o);
                    }
                    return 0L;
                }

                @Override
                public double calcDouble() {
                    Object o = calc();
                    if (o instanceof Number) {
                        return ((Number) o).doubleValue();
                    }
                    if (o instanceof String) {
                        return Double.parseDouble((String) o);
                    }
                    return 0.0;
                }

                @Override
                public float calcFloat() {
                    Object o = calc();
                    if (o instanceof Number) {
                        return ((Number) o).floatValue();
                    }
                    if (o instanceof String) {
                        return Float.parseFloat((String) o);
                    }
                    return 0.0f;
                }
            };
        }
    }
}
