package io.aether.utils;

public interface ToString {

    /**
     * Default appends what toString(AString) appends (nothing, unless overridden) and returns the
     * same builder for chaining.
     */
    default AString toAString(AString sb) {
        toString(sb);
        return sb;
    }

    /**
     * The older form of toAString, still overridden and called by some classes; appends nothing
     * by default.
     */
    default void toString(AString sb) {
    }

    default String toString2() {
        AString s = AString.of();
        toAString(s);
        return s.toString();
    }
}
