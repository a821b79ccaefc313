/*
 * Each method reads the modifier bits of a reflected member or class and tests one flag with
 * java.lang.reflect.Modifier.
 */
package io.aether.utils;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/**
 * Modifier checks on fields, methods and classes.
 */
public final class Mods {
    private Mods() {
    }

    public static boolean isPublic(Member m) {
        return Modifier.isPublic(m.getModifiers());
    }

    public static boolean isFinal(Member m) {
        return Modifier.isFinal(m.getModifiers());
    }

    public static boolean isTransient(Member m) {
        return Modifier.isTransient(m.getModifiers());
    }

    /**
     * This is also true for an interface, since interfaces carry the abstract modifier.
     */
    public static boolean isAbstract(Class<?> c) {
        return Modifier.isAbstract(c.getModifiers());
    }
}
