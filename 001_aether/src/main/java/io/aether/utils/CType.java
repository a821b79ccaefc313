/*
 * Wraps a reflective Type (plain, annotated, or a type variable) in the CTypeI model and gives it
 * names, equality, field access, construction and structural queries. CType holds the shared
 * logic: the declareCode text is built once, and equals and hashCode both compare that text, so
 * two wrappers are equal exactly when they render the same declaration. Field reads and writes go
 * through VarHandles obtained with private lookups where needed. WType covers unresolved type
 * variables and rejects most operations; BType adds mutability, dependency walking, field-by-field
 * value comparison and no-argument instantiation. PType wraps a bare Type, while AType keeps an
 * AnnotatedType and hands raw-class, boxing and parent questions to an inner PType.
 */
package io.aether.utils;

import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AComparator;
import io.aether.utils.interfaces.ASupplier;
import io.leangen.geantyref.GenericTypeReflector;

import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.AnnotatedArrayType;
import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import sun.reflect.ReflectionFactory;

public abstract class CType<T>
        implements CTypeI<T> {

    /**
     * Package-visible concurrent map keyed by reflective Type, so it can be shared across threads
     * without external locking.
     */
    static final Map<Type, CTypeI<Object>> CACHE1 = new ConcurrentHashMap<>();
    /**
     * Shared zero-length array that every BType starts with as its permitted-subclass list.
     */
    @SuppressWarnings("unchecked")
    private static final CTypeI<Object>[] permittedSubclassesEmpty = RU.cast(new CTypeI[0]);
    /**
     * Lookup of this class; it serves public fields directly and is the base for privateLookupIn
     * when a field is not public.
     */
    private static final MethodHandles.Lookup lookup = MethodHandles.lookup();
    @SuppressWarnings("unchecked")
    private final static CTypeI<Object>[] EMPTY_AR = RU.cast(new CTypeI[0]);
    private final static Annotation[] EMPTY_AR_A = new Annotation[0];
    /**
     * Lazily cached hash of toString(); zero means not computed yet, so a text whose hash really
     * is zero is recomputed on each call.
     */
    int hashCode;
    /**
     * Cached result of declareCode(), built on first use and never invalidated.
     */
    String declareCode;
    /**
     * Cached simple-name rendering, built once by getRawSimpleNameWithParameters(AString).
     */
    private String rawSimpleNameWithParameters;

    /**
     * The argument is ignored here; each subclass keeps its own reference to the wrapped type.
     */
    CType(Type type) {
    }

    @Override
    public AString toAString(AString sb) {
        getRawSimpleNameWithParameters(sb);
        return sb;
    }

    @Override
    public boolean mutable() {
        return false;
    }

    /**
     * Takes the first field named field from getAllFields; if none matches, null reaches the Field
     * overload, where field.setAccessible throws NullPointerException.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public <FT> FieldAccessor<FT> getFieldAccessor(String field) {
        return getFieldAccessor(getAllFields()
                .getFirstOrNull(f -> f.getName().equals(field)));
    }

    /**
     * Non-public fields need a lookup with private access into the declaring class; public ones
     * use this class's own lookup, and a failure in either is rethrown as RuntimeException. Reads
     * always use getVolatile. Final fields get a separate accessor because a VarHandle for a final
     * instance field supports only read access modes, so writes fall back to Field.set after
     * setAccessible(true).
     */
    @Override
    public <FT> FieldAccessor<FT> getFieldAccessor(Field field) {
        assert field != null;
        field.setAccessible(true);
        VarHandle vh;
        try {
            if (!Mods.isPublic(field)) {
                vh = MethodHandles.privateLookupIn(field.getDeclaringClass(), lookup)
                        .unreflectVarHandle(field);
            } else {
                vh = lookup.unreflectVarHandle(field);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (Mods.isFinal(field)) {
            // Accessor for final fields: reads via the VarHandle, writes via reflection.
            return new CTypeI.FieldAccessor<>() {
                @Override
                public FT get(Object owner) {
                    try {
                        return RU.cast(vh.getVolatile(owner));
                    } catch (Throwable e) {
                        return RU.error(e);
                    }
                }

                // Renders as the owner type's simple name with parameters, a dot and the field
                // name, for example Map<String, Integer>.size.
                @Override
                public AString toAString(AString sb) {
                    getRawSimpleNameWithParameters(sb);
                    sb.add('.').add(field.getName());
                    return sb;
                }

                @Override
                public String toString() {
                    return getRawSimpleNameWithParameters() + "." + field.getName();
                }

                @Override
                public void set(Object owner, FT value) {
                    try {
                        // Field.set is used because the VarHandle cannot write a final field;
                        // IllegalAccessException is handed to RU.error.
                        field.set(owner, value);
                    } catch (IllegalAccessException e) {
                        RU.error(e);
                    }
                }
            };
        } else {
            // Accessor for non-final fields: both reads and writes go through the VarHandle with
            // volatile semantics.
            return new CTypeI.FieldAccessor<>() {
                @Override
                public String toString() {
                    return getRawSimpleNameWithParameters() + "." + field.getName();
                }

                @Override
                public AString toAString(AString sb) {
                    getRawSimpleNameWithParameters(sb);
                    sb.add('.').add(field.getName());
                    return sb;
                }

                @Override
                public FT get(Object owner) {
                    try {
                        return RU.cast(vh.getVolatile(owner));
                    } catch (Throwable e) {
                        return RU.error(e);
                    }
                }

                @Override
                public void set(Object owner, FT value) {
                    // setVolatile writes with volatile ordering, so other threads reading through
                    // getVolatile see the value.
                    vh.setVolatile(owner, value);
                }
            };
        }
    }

    /**
     * Returns a new wrapper built by CTypeI.of with the given annotations and this type.
     */
    @Override
    public CTypeI<T> addAnnotations(Annotation... aa) {
        return CTypeI.of(aa, this);
    }

    /**
     * Convenience form that renders into a fresh AString and returns it as a String.
     */
    @Override
    public String getRawSimpleNameWithParameters() {
        AString sb = AString.of();
        getRawSimpleNameWithParameters(sb);
        return sb.toString();
    }

    /**
     * Builds the text once and appends the cached copy on later calls. Type arguments appear only
     * when toType() is a ParameterizedType, and each argument uses its own simple-name rendering,
     * so Map<String, List<Integer>> becomes "Map<String, List<Integer>>". Null entries in
     * getParameters() are skipped without leaving an extra separator.
     */
    @Override
    public void getRawSimpleNameWithParameters(AString out) {
        if (rawSimpleNameWithParameters == null) {
            AString sb = AString.of();
            sb.add(getRawSimpleName());
            if (isParameterizedType()) {
                sb.add("<");
                boolean first = true;
                for (CTypeI<Object> tt : getParameters()) {
                    if (tt == null) {
                        continue;
                    }
                    // The first flag puts ", " only between arguments, never before the first.
                    if (first) {
                        first = false;
                    } else {
                        sb.add(", ");
                    }
                    tt.getRawSimpleNameWithParameters(sb);
                }
                sb.add(">");
            }
            // Storing the result means a later change to what getParameters returns is not
            // reflected here.
            rawSimpleNameWithParameters = sb.toString();
        }
        out.add(rawSimpleNameWithParameters);
    }

    /**
     * Returned as the AString itself, not a String, so callers get a CharSequence view.
     */
    @Override
    public CharSequence getCanonicalNameWithParameters() {
        AString sb = AString.of();
        getCanonicalNameWithParameters(sb);
        return sb;
    }

    /**
     * Unlike the simple-name form this is not cached, and only the outer type uses its canonical
     * name; arguments keep simple names, for example java.util.Map<String, Integer>.
     */
    @Override
    public void getCanonicalNameWithParameters(AString sb) {
        sb.add(getCanonicalName());
        if (isParameterizedType()) {
            sb.add("<");
            boolean first = true;
            for (CTypeI<Object> tt : getParameters()) {
                if (tt == null) {
                    continue;
                }
                if (first) {
                    first = false;
                } else {
                    sb.add(", ");
                }
                tt.getRawSimpleNameWithParameters(sb);
            }
            sb.add(">");
        }
    }

    /**
     * Uses the erased raw class, so List<String> yields "List".
     */
    @Override
    public String getRawSimpleName() {
        return getRaw2().getSimpleName();
    }

    /**
     * Equality is purely textual on toString(), which is declareCode(), so any object whose
     * toString matches counts as equal, even one of another class. Two WTypes for different
     * variables that share a name, such as T, compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        return toString().equals(o.toString());
    }

    /**
     * Agrees with equals because both come from the same declareCode text.
     */
    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = toString().hashCode();
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return declareCode();
    }

    @Override
    public String declareCode() {
        if (declareCode == null) {
            AString sb = AString.of();
            Class<?> raw = getRaw2();
            // Set of the raw class's own declared annotations, used to filter those that belong to
            // the class rather than to this type use.
            Set<Annotation> aad = Flow.flow(raw.getDeclaredAnnotations()).toSet();

            for (Annotation a : Flow
                    .flow(getAnnotations())
                    .filterNot(aad::contains)) {
                // Catches annotations the class has through inheritance, which
                // getDeclaredAnnotations does not list.
                if (raw.isAnnotationPresent(a.annotationType())) {
                    continue;
                }
                sb.add("@");
                sb.add(a.annotationType().getSimpleName());
                Method[] mm = a.annotationType().getDeclaredMethods();
                if (mm.length > 0) {
                    sb.add("(");
                    boolean first = true;
                    for (Method m : mm) {
                        if (first) {
                            first = false;
                        } else {
                            sb.add(", ");
                        }
                        try {
                            m.setAccessible(true);
                            Object v = m.invoke(a);
                            if (!m.getName().equals("value")) {
                                sb.add(m.getName());
                                sb.add("=");
                            }

                            // Class is a Type, so Class-valued members are rendered through
                            // CTypeI.of instead of as plain objects.
                            if (v instanceof Type) {
                                sb.add(CTypeI.of((Type) v));
                            } else if (v.getClass().isArray()) {
                                // Class arrays are joined by canonical names and int arrays by
                                // their numbers, each with "," and no space; any other array kind
                                // goes to RU.errorUnsupported.
                                if (v instanceof Class[]) {
                                    Flow.flow((Class[]) v).map(Class::getCanonicalName).join(sb, ",");
                                } else if (v instanceof int[]) {
                                    Flow.flow((int[]) v).join(sb, ",");
                                } else {
                                    RU.errorUnsupported();
                                }
                            } else {
                                sb.add(v);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    sb.add(")");
                }
                sb.add(" ");
            }
            sb.add(getCanonicalName());
            // Uses getParameters here, so any type reporting arguments is rendered with them,
            // regardless of whether it is a ParameterizedType.
            CTypeI<Object>[] pp = getParameters();
            if (pp != null && pp.length > 0) {
                sb.add("<");
                boolean first = true;
                for (CTypeI<Object> p : pp) {
                    if (first) {
                        first = false;
                    } else {
                        sb.add(", ");
                    }
                    sb.add(p.declareCode());
                }
                sb.add(">");
            }
            declareCode = sb.toString();
        }
        return declareCode;
    }

    /**
     * Simple name followed by the declareCode-based hash, for example "List" followed by digits;
     * PType and AType override this with their own schemes.
     */
    @Override
    public String toId() {
        return getRaw2().getSimpleName() +
                hashCode();
    }

    /**
     * Single raw-class hook that the raw-class queries in this class go through; WType's getRaw
     * returns null.
     */
    @Override
    public Class<?> getRaw2() {
        return getRaw();
    }

    /**
     * Both overloads reduce to instanceOf(Type), which each subclass defines.
     */
    @Override
    public boolean instanceOf(CTypeI<?> t) {
        return instanceOf(t.toType());
    }

    @Override
    public boolean instanceOf(AnnotatedType t) {
        return instanceOf(t.getType());
    }

    /**
     * Wraps the plain type without annotations; AType returns its stored annotated type instead.
     */
    @Override
    @NotNull
    public AnnotatedType toAnnotatedType() {
        return GenericTypeReflector.annotate(toType());
    }

    @Override
    public CTypeI<Object> getComponent() {
        return getComponent(0);
    }

    /**
     * Default for types with no components; PType and AType look up array element types and type
     * arguments.
     */
    @Override
    public CTypeI<Object> getComponent(int i) {
        return null;
    }

    /**
     * Resolves the i-th type parameter of base as seen from this type, so for ArrayList<String>
     * with base List.class and i equal to 0 the result is String. An index past base's parameters
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public CTypeI<Object> getComponent(Class<?> base, int i) {
        TypeVariable<? extends Class<?>> p = base.getTypeParameters()[i];
        return CTypeI.of(GenericTypeReflector.resolveType(p, toType()));
    }

    @Override
    public boolean isAnnotated(Class<? extends Annotation> aClass) {
        return getAnnotation(aClass) != null;
    }

    /**
     * Linear scan for an exact annotation type match; returns the first match, or null when none,
     * which isAnnotated relies on.
     */
    @Override
    public <A extends Annotation> A getAnnotation(Class<A> aClass) {
        for (Annotation a : getAnnotations()) {
            if (a.annotationType() == aClass) {
                return aClass.cast(a);
            }
        }
        return null;
    }

    /**
     * Covers both class arrays like String[] and generic arrays like T[].
     */
    @Override
    public boolean isArray() {
        Type t = toType();
        return (t instanceof Class && ((Class<?>) t).isArray() ||
                t instanceof GenericArrayType);
    }

    /**
     * Accepts the integral and floating primitives and their boxes, but not char, boolean or their
     * wrappers.
     */
    @Override
    public boolean isNumber() {
        Class c = getRaw2();
        return c == byte.class || c == short.class || c == int.class || c == long.class
                || c == Byte.class || c == Short.class || c == Integer.class || c == Long.class
                || c == float.class || c == Float.class || c == double.class || c == Double.class;
    }

    @Override
    public boolean isEnum() {
        return getRaw2().isEnum();
    }

    @Override
    public boolean isInterface() {
        return getRaw().isInterface();
    }

    @Override
    public TypeVariable<?>[] getGenericVariables() {
        return getRaw2().getTypeParameters();
    }

    /**
     * Only methods declared directly on the raw class, unlike getAllMethods.
     */
    @Override
    public Flow<Method> getMethods() {
        return Flow.flow(getRaw2().getDeclaredMethods());
    }

    /**
     * Collects fields through CTypeI.getAllFields into a list, keeping the order it adds them in.
     */
    @Override
    public Flow<Field> getAllFields() {
        List<Field> res = new ArrayList<>();
        CTypeI.getAllFields(getRaw2(), res);
        return Flow.flow(res);
    }

    /**
     * Collected into a HashSet, so duplicate Method objects collapse and the iteration order is
     * not fixed.
     */
    @Override
    public Flow<Method> getAllMethods() {
        Set<Method> res = new HashSet<>();
        CTypeI.getAllMethods(getRaw2(), res);
        return Flow.flow(res);
    }

    @Override
    public Flow<Field> getFields() {
        return Flow.flow(getRaw2().getDeclaredFields());
    }

    /**
     * Base case has no annotations; subclasses compute and cache their own arrays.
     */
    @Override
    public Annotation[] getAnnotations() {
        return EMPTY_AR_A;
    }

    @Override
    public boolean isBoxedOrRawPrimitive() {
        return isBoxedPrimitive() || isPrimitive();
    }

    @Override
    public CTypeI<? extends T>[] getChildrenClasses() {
        return RU.cast(EMPTY_AR);
    }

    /**
     * No dependencies at this level; BType overrides it to walk field types.
     */
    @Override
    public void getAllDependencies(Set<CTypeI<?>> res, boolean withTransient) {
    }

    @Override
    public Flow<CTypeI<? extends T>> getAllChildrenClasses() {
        return Flow.flow();
    }

    @Override
    public boolean isAbstract() {
        return Mods.isAbstract(getRaw2());
    }

    /**
     * Uses annotated interfaces so type arguments and type-use annotations from the implements
     * clause are kept.
     */
    @Override
    public Flow<CTypeI<?>> getInterfaces() {
        Class<?> r = getRaw2();
        return Flow.flow(r.getAnnotatedInterfaces()).map(CTypeI::of);
    }

    /**
     * Picks a declared constructor for args. With exactly one declared constructor only the
     * argument count must match, whatever the types. Otherwise it takes the first constructor
     * whose count matches and whose parameter types accept each argument's runtime class; for
     * constructors (String) and (Integer), makeAuto(5) skips String and picks Integer. A null
     * argument throws NullPointerException at getClass, and no match throws
     * UnsupportedOperationException.
     */
    @Override
    public T makeAuto(Object... args) {
        Class<?> raw = getRaw2();
        Constructor<?> cRes = null;
        Constructor<?>[] cc = raw.getDeclaredConstructors();
        if (cc.length == 1) {
            Constructor<?> c = cc[0];
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                cRes = c;
            }
        } else {
            constructors:
            for (Constructor<?> c : cc) {
                if (c.getParameterCount() == args.length) {
                    // With no arguments there are no types to check, so the first no-argument
                    // constructor is taken.
                    if (args.length == 0) {
                        c.setAccessible(true);
                        cRes = c;
                        break;
                    } else {
                        for (int i = 0; i < c.getParameterTypes().length; i++) {
                            Class<?> t = c.getParameterTypes()[i];
                            if (!t.isAssignableFrom(args[i].getClass())) {
                                // Labeled continue abandons this constructor as soon as one
                                // parameter rejects its argument.
                                continue constructors;
                            }
                        }
                        c.setAccessible(true);
                        cRes = c;
                        break;
                    }
                }
            }
        }

        if (cRes != null) {
            try {
                // Failures from newInstance are passed to RU.error instead of being thrown
                // directly.
                return RU.cast(cRes.newInstance(args));
            } catch (Exception e) {
                return RU.error(e);
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Private lookup targets this type's raw class, not the field's declaring class, and requires
     * module access to it; IllegalAccessException goes to RU.error.
     */
    @Override
    public VarHandle getFieldVarHandle(Field field) {
        try {
            field.setAccessible(true);
            MethodHandles.Lookup lookup2 = MethodHandles.privateLookupIn(getRaw2(), lookup);
            return lookup2.unreflectVarHandle(field);
        } catch (IllegalAccessException e) {
            return RU.error(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on the raw class itself, so inherited fields end
     * in NoSuchFieldException passed to RU.error.
     */
    @Override
    public VarHandle getFieldVarHandle(String name) {
        try {
            Class<?> raw = getRaw2();
            Field f = raw.getDeclaredField(name);
            f.setAccessible(true);
            return getFieldVarHandle(f);
        } catch (NoSuchFieldException e) {
            return RU.error(e);
        }
    }

    /**
     * Not supported here; BType supplies a working maker.
     */
    @Override
    public ASupplier<?> maker() {
        throw new UnsupportedOperationException();
    }

    /**
     * Class.getConstructor sees only public constructors, and any failure, including no match,
     * becomes null.
     */
    @Override
    public Constructor<?> getConstructor(Class<?>... args) {
        try {
            return getRaw2().getConstructor(args);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Builds a method handle for the public constructor taking args; a missing constructor trips
     * the assertion when assertions are on.
     */
    @Override
    public MethodHandle maker(Class<?>... args) {
        Constructor<?> c = getConstructor(args);
        assert c != null;
        try {
            return MethodHandles.lookup().unreflectConstructor(c);
        } catch (IllegalAccessException e) {
            return RU.error(e);
        }
    }

    /**
     * getEnumConstants returns null for non-enum classes, so this does too.
     */
    @Override
    public Enum<?>[] getEnumValues() {
        return RU.cast(getRaw2().getEnumConstants());
    }

    /**
     * A plain substring test on the canonical name; BType.compareValues uses it to decide whether
     * to compare a field recursively.
     */
    @Override
    public boolean isAetherClass() {
        return getCanonicalName().contains("aether");
    }

    @Override
    public String getCanonicalName() {
        return getRaw2().getCanonicalName();
    }


    /**
     * True when the raw class declares type variables, even if this use is raw: List.class gives
     * true here while isParameterizedType gives false.
     */
    @Override
    public boolean isParametrizedClass() {
        Class<?> p = getRaw2();
        return p.getTypeParameters().length > 0;
    }

    @Override
    public boolean isVariable() {
        return toType() instanceof TypeVariable;
    }

    @Override
    public boolean isParameterizedType() {
        return toType() instanceof ParameterizedType;
    }

    @Override
    public String getPackage() {
        return getRaw2().getPackageName();
    }

    /**
     * Compares the runtime class of o against this type with GenericTypeReflector; a null o throws
     * NullPointerException.
     */
    @Override
    public boolean isInstance(Object o) {
        return GenericTypeReflector.isSuperType(toType(), o.getClass());
    }

    /**
     * Default comparison is Objects.equals and reports nothing to the consumer; BType compares
     * field by field.
     */
    @Override
    public boolean compareValues(T val1, T val2, CompareEvent consumer) {
        return Objects.equals(val1, val2);
    }

    @Override
    public CTypeI<T[]> toArray() {
        return CTypeI.buildArray(this);
    }

    /**
     * Unchecked casts; no runtime check against the wrapped type is made.
     */
    @Override
    public <C> CTypeI<C> cast() {
        return RU.cast(this);
    }

    /**
     * Returns null for classes from the bootstrap loader, such as java.lang.String.
     */
    @Override
    public ClassLoader getClassLoader() {
        return getRaw2().getClassLoader();
    }

    @Override
    public T cast(Object o) {
        return RU.cast(o);
    }

    /**
     * Wrapper for an unresolved type variable. It has no raw class, most operations throw
     * UnsupportedOperationException, and its declaration text is just the variable name.
     */
    public static final class WType<T> extends CType<T> {
        private final TypeVariable<?> tt;

        public WType(TypeVariable<?> type) {
            super(type);
            tt = type;
        }

        @Override
        public CTypeI<Object> getComponentByName(String name) {
            return null;
        }

        @Override
        public CTypeI<T> addAnnotations(Annotation... aa) {
            throw new UnsupportedOperationException();
        }

        /**
         * No raw class exists for a bare type variable, so raw-class queries inherited from CType
         * cannot work on this type.
         */
        @Override
        public Class<T> getRaw() {
            return null;
        }

        @Override
        public boolean instanceOf(Type t) {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public Type toType() {
            return tt;
        }

        @Override
        public boolean isPrimitive() {
            return false;
        }

        @Override
        public CTypeI<Object> resolveReturnType(Method m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CTypeI<Object>[] resolveTypeArgs(Method m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CTypeI<Object> resolveExtend(CTypeI<Object> inf) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CTypeI<Object> resolveTypeField(Field f) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isBoxedPrimitive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CTypeI<T> toPrimitive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CTypeI<T> unbox() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CTypeI<Object>[] getParameters() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CType<Object> getParent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CTypeI<T> tryToBox() {
            throw new UnsupportedOperationException();
        }

        /**
         * The variable name alone, such as "T", which also drives equals and hashCode.
         */
        @Override
        public String declareCode() {
            return tt.getName();
        }
    }

    /**
     * Shared base for class-backed types, adding mutability analysis, dependency walking, field
     * comparison and instance creation, with results cached per instance.
     */
    private static abstract class BType<T> extends CType<T> {
        /**
         * Starts as the shared empty array, and as a final field it keeps that value.
         */
        private final CTypeI<? extends T>[] permittedSubclasses =
                RU.cast(permittedSubclassesEmpty);
        /**
         * Tri-state cache for mutable(): 0 unknown, 1 mutable, -1 immutable.
         */
        private int mutable;

        /**
         * Cached sorted list of all descendants, filled by getAllChildrenClasses.
         */
        private CTypeI<? extends T>[] allPermittedSubclasses;
        /**
         * Cached supplier built by maker() on first use.
         */
        private ASupplier<?> makerMh;

        public BType(Type type) {
            super(type);
        }

        /**
         * Boxed primitives add their primitive form and stop there. Other types add themselves
         * and, only when newly added, recurse into each field's resolved type, so a type that
         * refers to itself is visited once instead of looping. Transient fields are skipped unless
         * withTransient is true.
         */
        @Override
        public void getAllDependencies(Set<CTypeI<?>> res, boolean withTransient) {
            if (isBoxedPrimitive()) {
                res.add(unbox());
            } else
            if (res.add(this)) {
                for (Field f : getAllFields()) {
                    if (!withTransient && Mods.isTransient(f)) {
                        continue;
                    }
                    resolveTypeField(f).getAllDependencies(res, withTransient);
                }
            }
        }

        /**
         * Starts from the parent's result, or true when there is no parent, then checks the
         * non-final fields declared on this class. Fields holding the same reference, including
         * both null, are skipped. Fields whose declared type is an aether class are compared
         * recursively and folded into the result; for others a mismatch is reported through the
         * consumer rather than by clearing res. Reflection failures are rethrown as
         * RuntimeException.
         */
        @Override
        public boolean compareValues(T val1, T val2, CompareEvent consumer) {
            boolean res = getParent() == null ||
                    getParent().compareValues(val1, val2, consumer);
            try {
                for (Field f : getFields()) {
                    if (Mods.isFinal(f)) {
                        continue;
                    }
                    // Uses the field's declared raw type, not the generic type resolved against
                    // this wrapper.
                    CTypeI<T> ft = CTypeI.of((Type) f.getType());
                    f.setAccessible(true);
                    T fv1 = RU.cast(f.get(val1));
                    T fv2 = RU.cast(f.get(val2));
                    if (fv1 == fv2) {
                        continue;
                    }
                    if (ft.isAetherClass()) {
                        res &= ft.compareValues(fv1, fv2, consumer);
                    } else {
                        if (!Objects.equals(fv1, fv2)) {
                            consumer.compareEvent(f, val1, val2, fv1, fv2);
                        }
                    }
                }
                return res;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Computes once and caches the answer. A type is mutable if its parent is mutable, or if
         * any declared field is non-final or is final but holds a mutable type; a class whose own
         * fields are all final and immutable, with an immutable or absent parent, caches -1.
         */
        @Override
        public boolean mutable() {
            switch (mutable) {
                case -1:
                    return false;
                case 0:
                    if (getParent() != null && getParent().mutable()) {
                        mutable = 1;
                        return true;
                    } else {
                        // The first field that is not final-and-immutable decides the answer, so
                        // the loop returns early.
                        for (Field f : getFields()) {
                            if (Mods.isFinal(f) &&
                                    !resolveTypeField(f).mutable()) {
                                continue;
                            }
                            mutable = 1;
                            return true;
                        }
                        mutable = -1;
                        return false;
                    }
                case 1:
                    return true;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        @Override
        public CTypeI<? extends T>[] getChildrenClasses() {
            return permittedSubclasses;
        }

        /**
         * Interfaces get a supplier that always throws IllegalStateException. For classes it walks
         * up the superclass chain to the nearest class with a default constructor. If that is the
         * class itself its constructor is used directly; otherwise a serialization constructor is
         * built, which creates an instance of raw while running only the ancestor's constructor,
         * so raw's own constructors and field initializers are skipped.
         */
        @Override
        public ASupplier<?> maker() {
            if (makerMh == null) {
                if (isInterface()) {
                    makerMh = () -> {
                        throw new IllegalStateException();
                    };
                } else {

                    Class<?> raw = getRaw2();
                    assert raw != null;
                    Class<?> parent = raw;
                    while (parent != null &&
                            CTypeI.getDefaultConstructor(parent) == null) {
                        parent = parent.getSuperclass();
                    }
                    Constructor<?> c;
                    if (parent == raw) {
                        c = CTypeI.getDefaultConstructor(raw);
                    } else {
                        // no default constructor of its own: build one from the nearest ancestor's
                        assert parent != null : this;
                        c = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(raw, CTypeI.getDefaultConstructor(parent));
                    }
                    assert c != null;
                    c.setAccessible(true);
                    // The method reference calls newInstance with no arguments each time the
                    // supplier is used.
                    makerMh = Objects.requireNonNull(c)::newInstance;
                }
            }
            return makerMh;
        }

        /**
         * Returns direct permitted subclasses plus each one's descendants, sorted by toId and
         * cached as an array. An empty or null list returns an empty flow without caching.
         */
        @Override
        public Flow<CTypeI<? extends T>> getAllChildrenClasses() {
            if (allPermittedSubclasses != null) {
                return Flow.flow(allPermittedSubclasses);
            }
            if (permittedSubclasses == null || permittedSubclasses.length == 0) {
                return Flow.flow();
            }
            Flow<CTypeI<? extends T>> res = Flow.flow(permittedSubclasses);
            for (CTypeI<? extends T> c : permittedSubclasses) {
                res = res.addAll(c.getAllChildrenClasses());
            }
            res = res.sort((AComparator<CTypeI<? extends T>>) (a, b) -> a.toId().compareTo(b.toId()));
            allPermittedSubclasses = res.toArray(CTypeI.class);
            return Flow.flow(allPermittedSubclasses);
        }
    }

    /**
     * Keeps the AnnotatedType for annotations and generic resolution, and delegates raw-class,
     * boxing, parent and base id questions to an inner PType built from the same underlying Type.
     */
    static final class AType<T> extends BType<T> {
        private final PType<T> type;
        private final AnnotatedType annotatedType;
        /**
         * Lazily built wrappers of the annotated type arguments.
         */
        CTypeI<Object>[] parameters;
        /**
         * Lazily built combination of inherited class annotations and type-use annotations.
         */
        private Annotation[] annotations;

        AType(AnnotatedType type) {
            super(type.getType());
            this.annotatedType = type;
            this.type = new PType<>(type.getType());
        }

        /**
         * Resolves m's parameter types as seen from this annotated type, so for List<String> the
         * parameter of add(E) becomes String.
         */
        @Override
        public CTypeI<?>[] resolveTypeArgs(Method m) {
            AnnotatedType[] aa = GenericTypeReflector.getParameterTypes(m, annotatedType);
            CTypeI<?>[] res = new CTypeI[aa.length];
            for (int i = 0; i < res.length; i++) {
                res[i] = CTypeI.of(aa[i]);
            }
            return res;
        }

        @Override
        public CTypeI<?> resolveExtend(CTypeI<Object> inf) {
            return RU.resolveExtend(inf, RU.cast(this));
        }

        /**
         * Resolves the field's generic type in this type's context, then attaches the field's own
         * declaration annotations to the result.
         */
        @Override
        public CTypeI<?> resolveTypeField(Field f) {
            return CTypeI.of(GenericTypeReflector.getFieldType(f, annotatedType))
                    .addAnnotations(f.getAnnotations());
        }

        /**
         * True when t is this type or one of its supertypes.
         */
        @Override
        public boolean instanceOf(Type t) {
            return GenericTypeReflector.isSuperType(t, annotatedType.getType());
        }

        @NotNull
        @Override
        public Type toType() {
            return annotatedType.getType();
        }

        @NotNull
        @Override
        public AnnotatedType toAnnotatedType() {
            return annotatedType;
        }

        /**
         * Matches name against the raw class's type variables and returns the argument at the same
         * position: for Map<String, Integer> the name V gives Integer. Unknown names and
         * non-parameterized types give null.
         */
        @Override
        public CTypeI<Object> getComponentByName(String name) {
            if (annotatedType instanceof AnnotatedParameterizedType) {
                AnnotatedType[] aa = ((AnnotatedParameterizedType) annotatedType)
                        .getAnnotatedActualTypeArguments();
                if (aa == null) {
                    return null;
                }
                TypeVariable<?>[] p = getGenericVariables();
                for (int i = 0; i < p.length; i++) {
                    if (p[i].getName().equals(name)) {
                        return CTypeI.of(aa[i]);
                    }
                }
            }
            return null;
        }

        /**
         * Index 0 of an annotated array is its element type; for parameterized types i selects the
         * actual argument, and an out-of-range i gives null.
         */
        @Override
        public CTypeI<Object> getComponent(int i) {
            if (i == 0 && annotatedType instanceof AnnotatedArrayType) {
                return CTypeI.of(((AnnotatedArrayType) annotatedType).getAnnotatedGenericComponentType());
            }
            if (annotatedType instanceof AnnotatedParameterizedType) {
                AnnotatedType[] aa = ((AnnotatedParameterizedType) annotatedType)
                        .getAnnotatedActualTypeArguments();
                if (aa != null && aa.length > i) {
                    return CTypeI.of(aa[i]);
                }
                return null;
            }
            return null;
        }

        @Override
        public boolean isPrimitive() {
            Type t = annotatedType.getType();
            return t instanceof Class && ((Class<?>) t).isPrimitive();
        }

        /**
         * Only annotations whose type carries Inherited are taken from the raw class, then the
         * type-use annotations of this annotated type are appended.
         */
        @Override
        public Annotation[] getAnnotations() {
            if (annotations == null) {
                annotations = CTypeI.getAllAnnotations(getRaw())
                        .filter(a -> a.annotationType().isAnnotationPresent(Inherited.class))
                        .addAll(Flow.flow(annotatedType.getAnnotations()))
                        .toArray(Annotation.class);
            }
            return annotations;
        }

        @Override
        public CTypeI<Object> resolveReturnType(Method m) {
            return CTypeI.of(GenericTypeReflector.getReturnType(m, annotatedType));
        }

        /**
         * The PType id plus the absolute hash of the annotated type, so annotated variants of one
         * type get different ids.
         */
        @Override
        public String toId() {
            return type.toId() +
                    Math.abs(annotatedType.hashCode());
        }

        @Override
        public boolean isBoxedPrimitive() {
            return type.isBoxedPrimitive();
        }

        /**
         * When the inner PType has no primitive form it returns itself, and so does this;
         * otherwise the annotations are reattached to the primitive.
         */
        @Override
        public CTypeI<T> toPrimitive() {
            CTypeI<T> t = type.toPrimitive();
            if (t == type) {
                return this;
            } else {
                return CTypeI.of(annotatedType.getAnnotations(), t);
            }
        }

        @Override
        public CTypeI<T> unbox() {
            CTypeI<T> t = type.unbox();
            if (t == type) {
                return this;
            } else {
                return CTypeI.of(annotatedType.getAnnotations(), t);
            }
        }

        @Override
        public CTypeI<Object>[] getParameters() {
            if (parameters == null) {
                if (annotatedType instanceof AnnotatedParameterizedType) {
                    parameters = RU.cast(new CTypeI[((AnnotatedParameterizedType) annotatedType).getAnnotatedActualTypeArguments().length]);
                    for (int i = 0; i < parameters.length; i++) {
                        parameters[i] = CTypeI.of(((AnnotatedParameterizedType) annotatedType).getAnnotatedActualTypeArguments()[i]);
                    }
                } else {
                    parameters = RU.cast(new CTypeI[0]);
                }
            }
            return parameters;
        }

        @Override
        public CTypeI<? super T> getParent() {
            return type.getParent();
        }

        @Override
        public Class<T> getRaw() {
            return type.getRaw();
        }

        /**
         * Non-primitives return this; a primitive without annotations gets the plain box, and one
         * with annotations gets the box with those annotations reapplied.
         */
        @Override
        public CTypeI<T> tryToBox() {
            if (!isPrimitive()) {
                return this;
            }
            if (getAnnotations().length == 0) {
                return type.tryToBox();
            }
            return CTypeI.of(getAnnotations(), type.tryToBox());
        }
    }

    /**
     * Wraps a bare reflective Type: a class, parameterized type, wildcard or generic array. Raw
     * class comes from erasure, components from array element or type arguments, and ids are built
     * recursively.
     */
    static final class PType<T> extends BType<T> {
        private final Type type;
        /**
         * Cached id, stored only when the wrapped type is a Class.
         */
        String id;
        private CTypeI<Object>[] parameters;
        private Annotation[] annotations;

        public PType(Type type) {
            super(type);
            assert type != null;
            this.type = type;
        }

        /**
         * Maps each primitive to its box; char is built through CTypeI.of while the others use the
         * box constants. void.class is primitive but matches no branch, so it returns this.
         */
        @Override
        public CTypeI<T> tryToBox() {
            Class<?> r = getRaw2();
            if (!r.isPrimitive()) {
                return this;
            }
            CTypeI<?> res = this;
            if (r == byte.class) {
                res = BYTE_BOX;
            } else if (r == boolean.class) {
                res = BOOLEAN_BOX;
            } else if (r == char.class) {
                res = CTypeI.of((Type) Character.class);
            } else if (r == short.class) {
                res = SHORT_BOX;
            } else if (r == int.class) {
                res = INT_BOX;
            } else if (r == long.class) {
                res = LONG_BOX;
            } else if (r == float.class) {
                res = FLOAT_BOX;
            } else if (r == double.class) {
                res = DOUBLE_BOX;
            }
            return RU.cast(res);
        }

        @Override
        public boolean instanceOf(Type t) {
            return GenericTypeReflector.isSuperType(t, type);
        }

        @Override
        public CTypeI<Object> resolveExtend(CTypeI<Object> inf) {
            return RU.resolveExtend(inf, this);
        }

        /**
         * The plain type is annotated without annotations before resolving, then the field's
         * declaration annotations are added.
         */
        @Override
        public CTypeI<Object> resolveTypeField(Field f) {
            return CTypeI.of(GenericTypeReflector.getFieldType(f, GenericTypeReflector.annotate(type)))
                    .addAnnotations(f.getAnnotations());
        }

        @NotNull
        @Override
        public Type toType() {
            return type;
        }

        /**
         * Generic arrays give null and class arrays delegate to their element type. For
         * parameterized types the name is looked up among the raw class's type variables and the
         * argument at the same index is returned; other types give null.
         */
        @Override
        public CTypeI<Object> getComponentByName(String name) {
            if (type instanceof GenericArrayType) {
                return null;
            } else if (type instanceof Class<?> && ((Class<?>) type).isArray()) {
                return getComponent().getComponentByName(name);
            } else if (type instanceof ParameterizedType) {
                Type[] aa = ((ParameterizedType) type).getActualTypeArguments();
                if (aa == null || aa.length == 0) {
                    return null;
                }
                TypeVariable<?>[] p = getGenericVariables();
                for (int i = 0; i < p.length; i++) {
                    if (p[i].getName().equals(name)) {
                        return CTypeI.of(aa[i]);
                    }
                }
            }
            return null;
        }

        /**
         * Index 0 is the element type for both generic and class arrays; for parameterized types i
         * picks the actual argument, else null.
         */
        @Override
        public CTypeI<Object> getComponent(int i) {
            if (i == 0) {
                if (type instanceof GenericArrayType) {
                    return CTypeI.of(((GenericArrayType) type).getGenericComponentType());
                } else if (type instanceof Class<?> && ((Class<?>) type).isArray()) {
                    return CTypeI.of((Type) ((Class<?>) type).getComponentType());
                }
            }
            if (type instanceof ParameterizedType) {
                Type[] aa = ((ParameterizedType) type).getActualTypeArguments();
                if (aa != null && aa.length > i) {
                    return CTypeI.of(aa[i]);
                }
                return null;
            }
            return null;
        }

        @Override
        public boolean isPrimitive() {
            return type instanceof Class && ((Class<?>) type).isPrimitive();
        }

        /**
         * All annotations CTypeI.getAllAnnotations reports for the raw class, computed once.
         */
        @Override
        public Annotation[] getAnnotations() {
            if (annotations == null) {
                annotations = CTypeI.getAllAnnotations(getRaw())
                        .toArray(Annotation.class);
            }
            return annotations;
        }

        @Override
        public CTypeI<Object> resolveReturnType(Method m) {
            return CTypeI.of(GenericTypeReflector.getReturnType(m, GenericTypeReflector.annotate(type)));
        }

        @Override
        public CTypeI<Object>[] resolveTypeArgs(Method m) {
            AnnotatedType[] aa = GenericTypeReflector.getParameterTypes(m, GenericTypeReflector.annotate(type));
            CTypeI<Object>[] res = RU.cast(new CTypeI[aa.length]);
            for (int i = 0; i < res.length; i++) {
                res[i] = CTypeI.of(aa[i]);
            }
            return res;
        }

        /**
         * All eight wrapper classes count, including Boolean and Character, unlike isNumber;
         * non-Class types are never boxed.
         */
        @Override
        public boolean isBoxedPrimitive() {
            if (type instanceof Class) {
                Class<?> c = (Class<?>) type;
                return c == Boolean.class ||
                        c == Byte.class ||
                        c == Short.class ||
                        c == Integer.class ||
                        c == Float.class ||
                        c == Double.class ||
                        c == Long.class ||
                        c == Character.class;
            }
            return false;
        }

        /**
         * Maps each wrapper to its primitive constant; primitives and non-wrapper types return
         * this.
         */
        @Override
        public CTypeI<T> toPrimitive() {
            if (isPrimitive()) {
                return this;
            }
            if (type == Boolean.class) {
                return RU.cast(CTypeI.BOOLEAN);
            }
            if (type == Character.class) {
                return RU.cast(CTypeI.CHAR);
            }
            if (type == Byte.class) {
                return RU.cast(CTypeI.BYTE);
            }
            if (type == Short.class) {
                return RU.cast(CTypeI.SHORT);
            }
            if (type == Integer.class) {
                return RU.cast(CTypeI.INT);
            }
            if (type == Long.class) {
                return RU.cast(CTypeI.LONG);
            }
            if (type == Float.class) {
                return RU.cast(CTypeI.FLOAT);
            }
            if (type == Double.class) {
                return RU.cast(CTypeI.DOUBLE);
            }
            return this;
        }

        @Override
        public CTypeI<T> unbox() {
            return toPrimitive();
        }

        /**
         * Wraps each actual type argument once and caches them; non-parameterized types get an
         * empty array.
         */
        @Override
        public CTypeI<Object>[] getParameters() {
            if (parameters == null) {
                if (type instanceof ParameterizedType) {
                    parameters = RU.cast(new CTypeI[((ParameterizedType) type).getActualTypeArguments().length]);
                    for (int i = 0; i < parameters.length; i++) {
                        parameters[i] = CTypeI.of(((ParameterizedType) type).getActualTypeArguments()[i]);
                    }
                } else if (type instanceof AnnotatedParameterizedType) {
                    parameters = RU.cast(new CTypeI[((AnnotatedParameterizedType) type).getAnnotatedActualTypeArguments().length]);
                    for (int i = 0; i < parameters.length; i++) {
                        parameters[i] = CTypeI.of(((AnnotatedParameterizedType) type).getAnnotatedActualTypeArguments()[i]);
                    }
                } else {
                    parameters = RU.cast(new CTypeI[0]);
                }
            }
            return parameters;
        }

        /**
         * The superclass comes from the erased raw class, so for ArrayList<String> the parent is
         * AbstractList<E> with E left unresolved. getAnnotatedSuperclass gives null for Object,
         * interfaces and primitives, and so does this.
         */
        @Override
        public CTypeI<? super T> getParent() {
            Class<?> p = getRaw2();
            if (p.getAnnotatedSuperclass() == null) {
                return null;
            }
            return CTypeI.of(p.getAnnotatedSuperclass());
        }

        /**
         * Builds an identifier from the type structure. Classes use the canonical name with '.'
         * and '$' replaced by '_', so java.util.Map becomes java_util_Map; arrays add an "Array"
         * prefix and enums an "Enum" prefix. Map<String, Integer> becomes
         * java_util_MapPPPjava_lang_StringPjava_lang_Integer. Type variables and unknown kinds
         * throw.
         */
        @Override
        public String toId() {
            if (id != null) {
                return id;
            }
            if (type instanceof Class<?>) {
                Class<?> tt = (Class<?>) type;
                if (tt.isArray()) {
                    id = "Array" + CTypeI.of(tt.getComponentType()).toId();
                    return id;
                }
                if (tt.isEnum()) {
                    id = "Enum" + tt.getCanonicalName().replaceAll("[.$]", "_");
                    return id;
                }
                id = tt.getCanonicalName().replaceAll("[.$]", "_");
                return id;
            }
            StringBuilder r = new StringBuilder();
            if (type instanceof ParameterizedType) {
                ParameterizedType tt = (ParameterizedType) type;
                r.append(CTypeI.of(tt.getRawType()).toId()).append("PP");
                for (Type p : tt.getActualTypeArguments()) {
                    r.append("P").append(CTypeI.of(p).toId());
                }
            } else if (type instanceof WildcardType) {
                WildcardType tt = (WildcardType) type;
                for (Type c : tt.getLowerBounds()) {
                    r.append(CTypeI.of(c).toId());
                }
                for (Type c : tt.getUpperBounds()) {
                    r.append(CTypeI.of(c).toId());
                }
            } else if (type instanceof GenericArrayType) {
                GenericArrayType tt = (GenericArrayType) type;
                r.append("Array").append(CTypeI.of(tt.getGenericComponentType()).toId());
            } else if (type instanceof TypeVariable) {
                throw new RuntimeException("Not resolved type");
            } else {
                throw new RuntimeException("Unknown type");
            }
            return r.toString();
        }

        /**
         * Erasure gives the raw class: the raw type for parameterized types and the erased bound
         * for variables and wildcards.
         */
        @Override
        public Class<T> getRaw() {
            return (Class<T>) GenericTypeReflector.erase(type);
        }
    }
}
