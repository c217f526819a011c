package com.misaria.impl.util.security;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Security helpers of MisaRia.
 */
public class MisaRiaSecurityUtil {
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Gives a fresh random string on each call.
     *
     * @return 16 random bytes from SecureRandom as 32 hex digits.
     */
    public static String getSecureRandomHexString() {
        byte[] randomBytes = new byte[16];
        secureRandom.nextBytes(randomBytes);
        return HexFormat.of().formatHex(randomBytes);
    }
}
