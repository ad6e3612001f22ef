/*
 * Holds one process-wide static switch, off by default, read and written through the two
 * accessors.
 */
package mqtt.core;

public abstract class DebugFlag {

   public static boolean enabled = false;

   public static boolean isEnabled() {
       return enabled;
   }

   public static void setEnabled(boolean enable) {
       enabled = enable;
   }
}
