package io.aether.utils;

public interface ToString {

    /**
     * Default appends nothing and returns the same builder for chaining.
     */
    default AString toAString(AString sb) {
        return sb;
    }

    default String toString2() {
        AString s = AString.of();
        toAString(s);
        return s.toString();
    }
}
