/*
 * Builds a 16-character key, each character drawn independently from 62 letters and digits by
 * SecureRandom, about 95 bits of randomness.
 */
package app.push.util;

import java.security.SecureRandom;

/**
 * A random 16-character key (letters and digits).
 */
public class AuthKeyGenerator {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();

    public String generate() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // nextInt(62) yields 0 to 61, always a valid index.
            key.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return key.toString();
    }
}
