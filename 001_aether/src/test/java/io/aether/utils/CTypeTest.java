/*
 * Tests CTypeI, a type descriptor that carries generic arguments. It covers building parameterised
 * types and reading their components, and resolving inherited and member type variables against a
 * concrete Box<String>. It also writes fields through a VarHandle and a FieldAccessor, and
 * generates Java source text for an annotation.
 */
package io.aether.utils;

import org.junit.jupiter.api.Test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CTypeTest {
    static class Box<T> {
        private T value;
        final int fixed = 1;

        public T get() {
            return value;
        }
    }

    static class Names extends ArrayList<String> {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Note {
        String value();
    }

    @Note("a\"b")
    static class Noted {
    }

    @Test
    void ofResolveAndFieldHandles() {
        CTypeI<Map<String, Integer>> map = CTypeI.of(Map.class, String.class, Integer.class);
        assertSame(Map.class, map.getRaw());
        // Component indexes follow the argument order, so index 1 is the value type Integer.
        assertSame(Integer.class, map.getComponent(1).getRaw());
        assertTrue(map.instanceOf(CTypeI.of(Map.class)));

        // Names passes String to ArrayList, so viewing it as a List gives String as the element
        // type.
        CTypeI<?> list = CTypeI.of(Names.class).resolveExtend(RU.cast(CTypeI.of(List.class)));
        assertSame(String.class, list.getComponent(0).getRaw());

        CTypeI<Box<String>> box = CTypeI.of(Box.class, String.class);
        // Box's T is bound to String here, so both the return type of get and the type of field
        // value resolve to String rather than to the bare variable T.
        assertSame(String.class, box.resolveReturnType(getMethod("get")).getRaw());
        assertSame(String.class, box.resolveTypeField(getField("value")).getRaw());

        Box<String> b = new Box<>();
        // The handle reaches the private field by its name, and the write is then checked through
        // the public getter.
        var vh = box.getFieldVarHandle("value");
        vh.set(b, "x");
        assertEquals("x", b.get());
        // A final field is read-only through a VarHandle; the accessor still writes it.
        CTypeI.FieldAccessor<Integer> fixed = box.getFieldAccessor("fixed");
        fixed.set(b, 5);
        assertEquals(5, fixed.get(b).intValue());
    }

    private static java.lang.reflect.Method getMethod(String name) {
        try {
            return Box.class.getMethod(name);
        } catch (NoSuchMethodException e) {
            return RU.error(e);
        }
    }

    private static java.lang.reflect.Field getField(String name) {
        try {
            return Box.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return RU.error(e);
        }
    }

    @Test
    void buildCodeAndCharBoxing() {
        // In the generated source the quote inside the annotation value is escaped with a
        // backslash, and the annotation type is written by its canonical dotted name.
        assertEquals("io.aether.utils.CTypeI.annotation(io.aether.utils.CTypeTest.Note.class,java.util.Map.of(\"value\",\"a\\\"b\"))",
                CTypeI.annotationToBuildCode(Noted.class.getAnnotation(Note.class)));
        assertSame(Character.class, CTypeI.CHAR.tryToBox().getRaw());
    }
}
