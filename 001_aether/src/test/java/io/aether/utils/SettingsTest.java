/*
 * Checks how Settings resolves a key: the settings file first, then JVM system properties, then
 * environment variables. It also covers explicit overrides, defaults, and failures for absent or
 * unparsable values.
 */
package io.aether.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SettingsTest {

    @Test
    void fileThenPropertiesThenEnvironment() {
        System.setProperty("test.settings.prop", "from-prop");
        System.setProperty("test.settings.shadowed", "prop");
        assertEquals("from-file", Settings.getString("test.settings.file"));
        assertEquals("a=b", Settings.getString("test.settings.eq"), "split at the first '='");
        assertEquals("from-prop", Settings.getString("test.settings.prop"));
        assertEquals("file", Settings.getString("test.settings.shadowed"), "the file wins over properties");
        assertEquals(System.getenv("PATH"), Settings.getString("PATH"));
        // The explicit set replaces the property string with a Boolean, and check is then expected
        // to accept "TRUE" for it.
        Settings.set("test.settings.prop", true);
        assertTrue(Settings.check("test.settings.prop", "TRUE"));
        assertEquals(Boolean.TRUE, Settings.get("test.settings.prop"));
    }

    @Test
    void missingAndMalformedValues() {
        assertEquals(42, Settings.getString("test.settings.int", 7));
        // test.settings.bad is expected not to parse as an int, so the default 7 comes back, just
        // as it does for the absent key.
        assertEquals(7, Settings.getString("test.settings.bad", 7));
        assertEquals(7, Settings.getString("test.settings.none", 7));
        assertNull(Settings.parse("test.settings.none", Integer::parseInt));
        assertFalse(Settings.check("test.settings.none", "x"));
        assertThrows(IllegalStateException.class, () -> Settings.getr("test.settings.none"));
    }
}
