/*
 * Holds three fixed UUID constants, parsed from string literals when the interface is initialized,
 * for other code to compare against or reuse.
 */
package io.aether;

import java.util.UUID;

public interface StandardUUIDs {
    final public static UUID ROOT_UID = UUID.fromString("ed307ca7-8369-4342-91ee-60c8fc6f9b6b");
    final public static UUID TEST_UID = UUID.fromString("3ac93165-3d37-4970-87a6-fa4ee27744e4");
    final public static UUID ANONYMOUS_UID = UUID.fromString("237e2dc0-21a4-4e83-8184-c43052f93b79");
}
