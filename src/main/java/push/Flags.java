/*
 * Holds one compile-time boolean constant, debugEnabled, set to true.
 */
package push;

public abstract class Flags {

    public static final boolean debugEnabled = true;

}
