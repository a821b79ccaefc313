package io.aether.utils;

import java.io.ByteArrayOutputStream;

/**
 * Adapter over org.mindrot.jbcrypt.BCrypt for callers that hash a CharSequence with reused buffers.
 */
public final class BCrypt {
    private BCrypt() {
    }

    /**
     * tmp2 is reused to build the password text; tmp is not needed by jbcrypt.
     */
    public static String hashpw(CharSequence password, String salt, ByteArrayOutputStream tmp, StringBuilder tmp2) {
        tmp2.setLength(0);
        tmp2.append(password);
        return org.mindrot.jbcrypt.BCrypt.hashpw(tmp2.toString(), salt);
    }
}
