/*
 * Provides integer helpers for stepped ranges: a remainder that stays non-negative for a positive
 * divisor, and the last value a progression reaches without passing its end.
 */
package ranges;

public abstract class RangesKt {
    public static int mod(int a, int b) {
        // For example, mod(-7, 3) starts from -7 % 3 = -1 and returns -1 + 3 = 2.
        int mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }

    public static int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    /**
     * For start 1, end 10 and step 4, differenceModulo gives mod(2 - 1, 4) = 1, so the last
     * element is 9, matching the sequence 1, 5, 9.
     */
    public static int getProgressionLastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end :
                    end - RangesKt.differenceModulo(end, start, step);
        } else if (step < 0) {
            return start <= end ? end :
                    end + RangesKt.differenceModulo(start, end, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }


}
