package io.aether.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ModuleAutoRunTest {
    /**
     * Named in the test resource test-module.autorun.
     */
    static class Module {
        static int started;

        static {
            started++;
        }
    }

    @Test
    void runsTheClassesNamedInAutorunResources() {
        // test-missing-module.autorun names a class that does not exist: it is logged and the
        // other files still load.
        ModuleAutoRun.initialize("test");
        ModuleAutoRun.initialize("again");
        assertEquals(1, Module.started);
    }
}
