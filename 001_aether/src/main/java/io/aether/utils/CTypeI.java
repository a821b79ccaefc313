/*
 * Describes a Java type (plain, parameterized, annotated, array or type variable) and answers
 * reflective questions about it: raw class, components, annotations, fields, methods, hierarchy,
 * boxing and construction. The static factories turn their inputs into geantyref Type or
 * AnnotatedType values and funnel them into of(Type) or of(AnnotatedType), which create the CType
 * implementations. Static helpers render annotations as Java source, either as a literal
 * @Annotation or as a call to annotation(...) that rebuilds it at runtime. Other helpers walk
 * class hierarchies for fields, methods, parent types and annotations.
 */
package io.aether.utils;

import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.ASupplier;
import io.leangen.geantyref.AnnotationFormatException;
import io.leangen.geantyref.GenericTypeReflector;
import io.leangen.geantyref.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import jdk.jfr.Unsigned;

import org.jetbrains.annotations.NotNull;

public interface CTypeI<T> extends ToString {
    /**
     * Built at runtime from an empty member map, since an annotation instance cannot be written as
     * a literal. It marks the U* descriptors below, which otherwise match BYTE, SHORT, INT and
     * LONG.
     */
    Unsigned UNSIGNED = annotation(Unsigned.class, Map.of());

    CTypeI<Byte> UBYTE = of(UNSIGNED, byte.class);

    CTypeI<Short> USHORT = of(UNSIGNED, short.class);

    CTypeI<Integer> UINT = of(UNSIGNED, int.class);

    CTypeI<Long> ULONG = of(UNSIGNED, long.class);


    /**
     * Fully qualified name of this interface, used as the prefix of the calls that
     * annotationToBuildCode produces.
     */
    String CLASS_NAME = CTypeI.class.getCanonicalName();
    CTypeI<String> STRING = of(String.class);
    CTypeI<Character> CHAR = of(char.class);
    CTypeI<Character> CHAR_BOX = of(Character.class);
    CTypeI<Boolean> BOOLEAN = of(boolean.class);
    CTypeI<Boolean> BOOLEAN_BOX = of(Boolean.class);
    CTypeI<Byte> BYTE = of(byte.class);
    CTypeI<Byte> BYTE_BOX = of(Byte.class);


    CTypeI<Short> SHORT = of(short.class);
    CTypeI<Short> SHORT_BOX = of(Short.class);
    CTypeI<Integer> INT = of(int.class);
    CTypeI<Integer> INT_BOX = of(Integer.class);
    CTypeI<Long> LONG = of(long.class);
    CTypeI<Long> LONG_BOX = of(Long.class);
    CTypeI<Float> FLOAT = of(float.class);
    CTypeI<Float> FLOAT_BOX = of(Float.class);
    CTypeI<Double> DOUBLE = of(double.class);
    CTypeI<Double> DOUBLE_BOX = of(Double.class);
    CTypeI<byte[]> BYTE_ARR = of(byte[].class);
    CTypeI<boolean[]> BOOLEAN_ARR = of(boolean[].class);
    CTypeI<short[]> SHORT_ARR = of(short[].class);
    CTypeI<int[]> INT_ARR = of(int[].class);
    CTypeI<long[]> LONG_ARR = of(long[].class);
    CTypeI<float[]> FLOAT_ARR = of(float[].class);
    CTypeI<double[]> DOUBLE_ARR = of(double[].class);

    boolean mutable();

    <FT> FieldAccessor<FT> getFieldAccessor(String f);

    <FT> FieldAccessor<FT> getFieldAccessor(Field f);

    CTypeI<T> addAnnotations(Annotation... aa);

    String getRawSimpleNameWithParameters();

    void getRawSimpleNameWithParameters(AString sb);

    CharSequence getCanonicalNameWithParameters();

    void getCanonicalNameWithParameters(AString sb);

    String getRawSimpleName();

    String declareCode();

    String toId();

    /**
     * Callback type taken by compareValues; its method receives a Field, two values and two field
     * values, and may throw any checked exception.
     */
    interface CompareEvent
    {
        void compareEvent(Field field, Object value1, Object value2, Object fieldValue1, Object fieldValue2) throws Exception;
    }

    Class<T> getRaw();

    Class<?> getRaw2();

    boolean instanceOf(Type other);

    boolean instanceOf(CTypeI<?> other);

    boolean instanceOf(AnnotatedType other);

    @NotNull Type toType();

    @NotNull AnnotatedType toAnnotatedType();

    CTypeI<Object> getComponent();

    CTypeI<Object> getComponentByName(String name);

    CTypeI<Object> getComponent(int idx);

    CTypeI<Object> getComponent(Class<?> target, int idx);

    boolean isAnnotated(Class<? extends Annotation> type);

    <A extends Annotation> A getAnnotation(Class<A> type);

    boolean isArray();

    boolean isPrimitive();

    boolean isNumber();

    boolean isEnum();

    boolean isInterface();

    TypeVariable<?>[] getGenericVariables();

    Flow<Method> getMethods();

    Flow<Field> getAllFields();

    Flow<Method> getAllMethods();

    Flow<Field> getFields();

    Annotation[] getAnnotations();

    CTypeI<?> resolveReturnType(Method method);

    CTypeI<?>[] resolveTypeArgs(Method method);

    CTypeI<?> resolveExtend(CTypeI<Object> extend);

    CTypeI<?> resolveTypeField(java.lang.reflect.Field field);

    boolean isBoxedPrimitive();

    boolean isBoxedOrRawPrimitive();

    CTypeI<T> toPrimitive();

    CTypeI<T> unbox();

    CTypeI<Object>[] getParameters();

    CTypeI<? super T> getParent();

    CTypeI<? extends T>[] getChildrenClasses();

    void getAllDependencies(Set<CTypeI<?>> set, boolean root);

    Flow<CTypeI<? extends T>> getAllChildrenClasses();

    boolean isAbstract();

    CTypeI<T> tryToBox();

    Flow<CTypeI<?>> getInterfaces();

    T makeAuto(Object... args);

    VarHandle getFieldVarHandle(Field field);

    VarHandle getFieldVarHandle(String field);

    ASupplier<?> maker();

    Constructor<?> getConstructor(Class<?>... params);

    MethodHandle maker(Class<?>... params);

    Enum<?>[] getEnumValues();

    boolean isAetherClass();

    String getCanonicalName();

    boolean isParametrizedClass();

    boolean isVariable();

    boolean isParameterizedType();

    String getPackage();

    boolean isInstance(Object object);

    boolean compareValues(T v1, T v2, CompareEvent event);

    CTypeI<T[]> toArray();

    <C> CTypeI<C> cast();

    ClassLoader getClassLoader();

    T cast(Object val);

    /**
     * A get and set pair for one field, applied to the object passed to each call; instances come
     * from getFieldAccessor.
     */
    interface FieldAccessor<T2> extends ToString {
        T2 get(Object o);

        void set(Object o, T2 value);
    }

    /**
     * The cast to Type makes overload resolution pick of(Type); without it this call would resolve
     * to itself and recurse forever.
     */
    static <T> CTypeI<T> of(Class<T> type) {
        return of((Type) type);
    }

    /**
     * Type variables become WType, and every other Type, such as a Class, parameterized type or
     * generic array, becomes PType. The new descriptor is then stored in CACHE1 under the same
     * Type, replacing any earlier entry. The assert runs only with assertions enabled.
     */
    static <T> CTypeI<T> of(Type type) {
        assert type != null;
        CTypeI<Object> res = CType.CACHE1.get(type);
        if (type instanceof TypeVariable) {
            res = new CType.WType<>((TypeVariable<?>) type);
        } else {
            res = new CType.PType<>(type);
        }
        CType.CACHE1.put(type, res);
        return RU.cast(res);
    }

    /**
     * Annotated types skip CACHE1 and get a new AType on every call.
     */
    static <T> CTypeI<T> of(AnnotatedType type) {
        return new CType.AType<>(type);
    }

    /**
     * Wraps the single annotation in an array and makes args the type arguments of type; UBYTE,
     * for example, passes no args, giving byte annotated with Unsigned.
     */
    static <T> CTypeI<T> of(Annotation aa, Class<T> type, AnnotatedType... args) {
        return of(TypeFactory.parameterizedAnnotatedClass(type, new Annotation[]{aa}, args));
    }

    static CTypeI<Object> of(Annotation[] aa, Class<?> type, AnnotatedType... args) {
        return of(TypeFactory.parameterizedAnnotatedClass(type, aa, args));
    }

    /**
     * An empty annotation array falls back to the unannotated of(Class, Type...) form. Otherwise
     * each plain Type argument is wrapped as an annotated type with no annotations, because
     * parameterizedAnnotatedClass takes AnnotatedType arguments.
     */
    static <T> CTypeI<T> of(Annotation[] aa, Class<T> type, Type ... args)
    {
        if (aa.length == 0)
            return of(type, args);
        return of(TypeFactory.parameterizedAnnotatedClass(type, aa, Flow.flow(args).map(GenericTypeReflector::annotate).toArray(AnnotatedType.class)));
    }

    static <T> CTypeI<T> of(Annotation[] aa, Type type) {
        return of(GenericTypeReflector.annotate(type, aa));
    }

    static <T> CTypeI<T> of(Annotation[] aa, CTypeI<T> type) {
        Annotation[] annotations = type.getAnnotations();
        if (annotations == null || annotations.length == 0) {
            annotations = aa;
        } else {
            Set<Annotation> union = new HashSet<>();
            Collections.addAll(union, annotations);
            Collections.addAll(union, aa);
            annotations = union.toArray(new Annotation[0]);
        }
        return of(GenericTypeReflector.updateAnnotations(type.toAnnotatedType(), annotations));
    }

    /**
     * With no args the raw class is used as it is; otherwise args become its type arguments, so
     * of(List.class, String.class) describes List<String>.
     */
    static <T> CTypeI<T> of(Class<? super T> raw, Type... args) {
        if (args.length == 0)
            return of((Type) raw);
        return of(TypeFactory.parameterizedClass(raw, args));
    }

    static <T> CTypeI<T> of(Class<? super T> raw, CTypeI<?>... args)
    {
        // Each argument passes through tryToBox before it becomes an annotated type argument,
        // since Java type arguments cannot be primitive; the raw class itself gets no annotations.
        return of(TypeFactory.parameterizedAnnotatedClass(raw,new Annotation[0],
                                      Flow.flow(args).map(CTypeI::tryToBox).map(CTypeI::toAnnotatedType)
                                          .toArray(AnnotatedType.class)));
    }

    /**
     * Keeps raw's own annotations and its raw class, found through a descriptor of raw, but
     * replaces its type arguments with args.
     */
    static <T> CTypeI<T> of(AnnotatedType raw, AnnotatedType[] args) {
        return of(TypeFactory.parameterizedAnnotatedClass(of(raw).getRaw(),raw.getAnnotations(), args));
    }

    static <T> CTypeI<T> of(AnnotatedType raw, CTypeI<Object>[] args) {
        return of(TypeFactory.parameterizedAnnotatedClass(of(raw).getRaw(), raw.getAnnotations(),
                Flow.flow(args).map(CTypeI::toAnnotatedType).toArray(AnnotatedType.class)));
    }

    static <T> CTypeI<T[]> buildArray(Type component) {
        return of(TypeFactory.arrayOf(component));
    }

    static <T> CTypeI<T[]> buildArray(AnnotatedType component, Annotation[] annotations) {
        return of(TypeFactory.arrayOf(component, annotations));
    }

    /**
     * The component keeps its annotations while the array type itself carries none; the overload
     * below lets the caller annotate the array.
     */
    static <T> CTypeI<T[]> buildArray(CTypeI<T> component) {
        return of(TypeFactory.arrayOf(component.toAnnotatedType(), new Annotation[0]));
    }

    static CTypeI<Object> buildArray(CTypeI<Object> component, Annotation[] annotations) {
        return of(TypeFactory.arrayOf(component.toAnnotatedType(), annotations));
    }

    /**
     * res must be a Class at run time, or the cast fails with ClassCastException; pp becomes its
     * type arguments.
     */
    static <T> CTypeI<T> of(Type res, List<Type> pp) {
        return RU.cast(of((Class<T>) res, pp.toArray(new Type[0])));
    }

    static String annotationToCode(Annotation a) {
        StringBuilder sb = new StringBuilder();
        annotationToCode(sb, a);
        return sb.toString();
    }

    static String annotationToBuildCode(Annotation a) {
        StringBuilder sb = new StringBuilder();
        annotationToBuildCode(sb, a);
        return sb.toString();
    }

    static void annotationToBuildCode(final StringBuilder sb, Annotation a) {
        sb.append(CLASS_NAME).append(".annotation(").append(a.annotationType().getCanonicalName()).append(".class,").append(java.util.Map.class.getCanonicalName()).append(".of(");
        // An annotation type's declared methods are its members, and reflection returns them in no
        // fixed order, so member order in the output may vary. Each member adds a name, value pair
        // to the Map.of arguments.
        Method[] mm = a.annotationType().getDeclaredMethods();
        boolean first = true;
        try {
            for (Method m : mm) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                // setAccessible lets invoke read members of annotation types that are not
                // accessible from this package.
                m.setAccessible(true);
                Class<?> rt = m.getReturnType();
                Object v = m.invoke(a);
                if (v != null) {
                    sb.append("\"").append(m.getName()).append("\"");
                    sb.append(',');
                    if (rt.isArray()) {

                        // Array members become new Component[]{...}, with the element type spelled
                        // by the component descriptor's declareCode.
                        sb.append("new ").append(of(rt.getComponentType()).declareCode()).append("[]");
                        sb.append("{");
                        boolean first1 = true;
                        for (int i = 0; i < Array.getLength(v); i++) {
                            if (first1) {
                                first1 = false;
                            } else {
                                sb.append(",");
                            }
                            Object el = Array.get(v, i);
                            if (el instanceof Annotation) {
                                annotationToBuildCode(sb, (Annotation) el);
                            } else if (el instanceof String) {
                                // Backslashes and double quotes get a leading backslash, so a"b is
                                // written as "a\"b".
                                sb.append('"').append(((String) el).replaceAll("([\"\\\\])", "\\\\$1")).append('"');
                            } else {
                                // Other elements, such as numbers and booleans, are written
                                // through their string form.
                                sb.append(el);
                            }
                        }
                        sb.append("}");
                    } else if (Annotation.class.isAssignableFrom(rt)) {


                        // Nested annotation values become nested annotation(...) calls by
                        // recursing through this method.
                        annotationToBuildCode(sb, (Annotation) v);
                    } else {
                        if (rt == String.class) {
                            sb.append('"');
                            sb.append(String.valueOf(v).replaceAll("([\"\\\\])", "\\\\$1"));
                            sb.append('"');
                        } else {
                            sb.append(v);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, leaving sb partly written.
            throw new RuntimeException(e);
        }
        // Closes both the Map.of( and the annotation( opened at the start.
        sb.append("))");
    }

    static void annotationToCode(StringBuilder sb, Annotation a) {
        sb.append('@');
        Class<? extends Annotation> t = a.annotationType();
        sb.append(t.getCanonicalName());
        try {
            Method[] mm = t.getDeclaredMethods();
            // Annotation types with no members are written as just @Name, with no parentheses.
            if (mm.length > 0) {
                sb.append('(');
                boolean first = true;
                for (Method m : mm) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(',');
                    }
                    m.setAccessible(true);
                    Class<?> rt = m.getReturnType();
                    Object v = m.invoke(a);
                    if (v != null) {
                        sb.append(m.getName());
                        sb.append('=');
                        // Array values become brace initializers such as {1,2}. The component type
                        // then picks one of three loops: nested annotations, quoted strings or
                        // plain string forms.
                        if (rt.isArray()) {
                            sb.append('{');
                            rt = rt.getComponentType();
                            boolean first2 = true;
                            if (Annotation.class.isAssignableFrom(rt)) {
                                for (int i = 0; i < Array.getLength(v); i++) {
                                    if (first2) {
                                        first2 = false;
                                    } else {
                                        sb.append(',');
                                    }
                                    annotationToCode(sb, (Annotation) Array.get(v, i));
                                }
                            } else {
                                if (rt == String.class) {
                                    for (int i = 0; i < Array.getLength(v); i++) {
                                        if (first2) {
                                            first2 = false;
                                        } else {
                                            sb.append(',');
                                        }
                                        sb.append('"');
                                        sb.append(String.valueOf(Array.get(v, i)).replaceAll("([\"\\\\])", "\\\\$1"));
                                        sb.append('"');
                                    }
                                } else {
                                    for (int i = 0; i < Array.getLength(v); i++) {
                                        if (first2) {
                                            first2 = false;
                                        } else {
                                            sb.append(',');
                                        }
                                        sb.append(Array.get(v, i));
                                    }
                                }
                            }
                            sb.append('}');
                        } else if (Annotation.class.isAssignableFrom(rt)) {
                            annotationToCode(sb, (Annotation) v);
                        } else {
                            if (rt == String.class) {
                                sb.append('"');
                                sb.append(String.valueOf(v).replaceAll("([\"\\\\])", "\\\\$1"));
                                sb.append('"');
                            } else {
                                sb.append(v);
                            }
                        }
                    }
                }
                sb.append(')');
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection errors go to RU.error rather than to the RuntimeException wrapping used
            // by annotationToBuildCode.
            RU.error(e);
        }
    }

    /**
     * Builds an annotation instance through geantyref from member names mapped to values. A map
     * that does not fit the annotation type raises AnnotationFormatException, which is rethrown
     * unchecked.
     */
    static <T extends Annotation> T annotation(Class<T> type, Map<String, Object> args) {
        try {
            return TypeFactory.annotation(type, args);
        } catch (AnnotationFormatException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the class's zero-argument constructor, public or not, or null when it has none; a
     * class can declare at most one such constructor.
     */
    static Constructor<?> getDefaultConstructor(Class<?> c) {
        for (Constructor<?> cc : c.getDeclaredConstructors()) {
            if (cc.getParameterCount() == 0) {
                return cc;
            }
        }
        return null;
    }

    /**
     * Collects the non-static fields of raw and all its superclasses, inserting each class's
     * fields at the front so that ancestors come first. For B extends A, with A declaring a and B
     * declaring b, B inserts b at 0 giving [b], then A inserts a at 0 giving [a, b]. Within a
     * class the order follows getDeclaredFields, and entries already in res end up after the new
     * ones.
     */
    static void getAllFields(final Class<?> raw, final List<Field> res) {
        int p = 0;
        for (Field f : raw.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                res.add(p++, f);
            }
        }
        if (!raw.isInterface() && raw.getSuperclass() != null) {
            getAllFields(raw.getSuperclass(), res);
        }
    }

    /**
     * Collects the non-static methods, private ones included, of raw, its superclasses and every
     * interface reached through them. Method equality covers the declaring class, so an override
     * and the method it overrides are both kept, while an interface reached twice adds nothing
     * new.
     */
    static void getAllMethods(final Class<?> raw, final Set<Method> res) {
        for (Method m : raw.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) {
                res.add(m);
            }
        }
        if (!raw.isInterface() && raw.getSuperclass() != null) {
            getAllMethods(raw.getSuperclass(), res);
        }
        for (Class<?> i : raw.getInterfaces()) {
            getAllMethods(i, res);
        }
    }

    /**
     * Lazily walks the hierarchy of type breadth first, starting with type itself: each next
     * returns the queue head and enqueues its superclass and direct interfaces. Nothing records
     * visited types, so an interface reachable along two paths is returned twice. For C extends B
     * implements I, where B also implements I, the order is C, B, I, Object, I.
     */
    static Flow<Class<?>> getAllParentClasses(Class<?> type) {
        Queue<Class<?>> q = new ArrayDeque<>();
        q.add(type);
        return new Flow<>() {
            @Override
            public boolean hasNext() { return !q.isEmpty(); }

            @Override
            public Class<?> next() {
                // next relies on hasNext having been checked first, since poll yields null on an
                // empty queue.
                Class<?> t = q.poll();
                assert t != null;
                Class<?> sc = t.getSuperclass();
                if (sc != null) {
                    q.add(sc);
                }
                Collections.addAll(q, t.getInterfaces());
                return t;
            }
        };
    }

    static Flow<Annotation> getAllAnnotations(Class<?> type) {
        return getAllParentClasses(type).flatMap2(Class::getAnnotations);
    }
}
