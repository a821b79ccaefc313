package io.aether.utils;

import java.io.ByteArrayOutputStream;

/**
 * Adapter over org.mindrot.jbcrypt.BCrypt for callers that hash a CharSequence with reused buffers.
 */
public final class BCrypt {
    private BCrypt() {
    }

    /**
     * passwordText is reused to hold the password; tmp is not needed by jbcrypt.
     */
    public static String hashpw(CharSequence password, String salt, ByteArrayOutputStream tmp, StringBuilder passwordText) {
        passwordText.setLength(0);
        passwordText.append(password);
        return org.mindrot.jbcrypt.BCrypt.hashpw(passwordText.toString(), salt);
    }
}
