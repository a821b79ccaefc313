/*
 * Fixed integer codes for serialized types, grouped into integers, floating point, other scalars,
 * scalar arrays, and containers and objects; the nested TypeId annotation attaches one code to a
 * type at runtime.
 */
package io.aether.net.fastMeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface TypeID {
    int UNKNOWN = 0;
    // integers
    int BYTE = 1;
    int SHORT = 2;
    int INT = 3;
    int LONG = 4;
    // float point
    int FLOAT = 5;
    int DOUBLE = 6;
    // others
    int BOOLEAN = 7;
    int CHAR = 8;
    int VARIANT = 9;
    int STRING = 10;
    int PACK_INT = 11;
    int URI = 12;
    int UUID = 13;
    int STREAM = 14;

    // arrays
    int ARRAY_BYTE = 20;
    int ARRAY_SHORT = 21;
    int ARRAY_INT = 22;
    int ARRAY_LONG = 23;
    int ARRAY_FLOAT = 24;
    int ARRAY_DOUBLE = 25;
    int ARRAY_BOOLEAN = 26;
    int ARRAY_CHAR = 27;
    int ARRAY_VARIANT = 28;
    int ARRAY_STRING = 29;

    int ARRAY = 30;
    int SET = 31;
    int MAP = 32;
    // others
    int OBJ = 33;
    int DYNAMIC_OBJ = 34;
    int ENUM = 35;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface TypeId {
        int value();
    }
}
