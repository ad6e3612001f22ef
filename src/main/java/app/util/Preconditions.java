/*
 * Static argument checks and comparisons: requireNonNull and requirePositive return their input
 * unchanged or throw, and compareInt and compareLong give -1, 0 or 1 by comparison rather than
 * subtraction, so extremes such as Integer.MIN_VALUE cannot overflow.
 */
package app.util;

import function.Checker;

public abstract class Preconditions {
    public static <T> T requireNonNull(T reference, String message) {
        if (reference != null) {
            return reference;
        } else {
            throw new NullPointerException(message);
        }
    }

    public static int requirePositive(int value, String valueName) {
        // Zero counts as failing: requirePositive(0, "size") throws with the message "size > 0
        // required but it was 0".
        if (value > 0) {
            return value;
        } else {
            throw new IllegalArgumentException(valueName + " > 0 required but it was " + value);
        }
    }

    public static int compareInt(int x, int y) {
        return x < y ? -1 : (x > y ? 1 : 0);
    }

    public static int compareLong(long x, long y) {
        return x < y ? -1 : (x > y ? 1 : 0);
    }

    public static final Checker defaultChecker = new DefaultImpl();

    public static final class DefaultImpl implements Checker {
    }
}
