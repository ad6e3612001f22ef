/*
 * Sends tagged messages to Android logcat and, when enabled, to FileLogger, filtered by one static
 * threshold. A message goes out only when level is at or below the calling method's constant, so
 * raising level silences lower-priority calls. Both outputs are switched by static flags, and file
 * output starts off.
 */
package app.log;

import android.content.Context;
import android.util.Log;

abstract public class Logger {
    
    public static int LEVEL_ERROR = 5;
    public static int LEVEL_WARN = 4;
    public static int LEVEL_INFO = 3;
    public static int LEVEL_DEBUG = 2;
    public static int LEVEL_VERBOSE = 1;
    public static int LEVEL_ALL = 0;
    public static int LEVEL_OFF = 999;

    /**
     * The default, LEVEL_ALL (0), passes the check in every logging method.
     */
    public static int level = LEVEL_ALL;

    public static boolean logcatEnabled = true;
    public static boolean fileLogEnabled = false;

    public static void verbose(String tag, String msg) {
      // With level set to LEVEL_INFO (3), 3 <= 1 fails, so verbose output is dropped while info
      // and warn still pass.
      if (level <= LEVEL_VERBOSE) {
        if (logcatEnabled) {
          Log.v(tag,msg);
        }
        if (fileLogEnabled) {
          // Tag and message are joined by a tab; msg goes in as a format argument, so a % inside
          // it is copied rather than parsed.
          FileLogger.writeLog("%s \t %s", tag, msg);
        }
      }
    }

    public static void debug(String tag, String msg) {
      if (level <= LEVEL_DEBUG) {
        if (logcatEnabled) {
          Log.d(tag,msg);
        }
        if (fileLogEnabled) {
          FileLogger.writeLog("%s \t %s",tag,msg);
        }
      }
    }

    public static void info(String tag, String msg) {
      if (level <= LEVEL_INFO) {
        if (logcatEnabled) {
          Log.i(tag, msg);
        }
        if (fileLogEnabled) {
          FileLogger.writeLog("%s \t %s", tag, msg);
        }
      }
    }

    public static void warn(String tag, String msg) {
      if (level <= LEVEL_WARN) {
        if (logcatEnabled) {
          Log.w(tag, msg);
        } 
        if (fileLogEnabled) {
          FileLogger.writeLog("%s \t %s", tag, msg);
        }
      }
    }


    public static void setLogcatEnabled(boolean en) {
      logcatEnabled = en;
    } 

    /**
     * Maps a level name to its threshold; "Y" means log everything, and matching is exact and
     * case-sensitive.
     */
    public static void setLevel(String level, Context c) {

      if (level.equals("Y")) {

        Logger.level = LEVEL_ALL;
        return;
      } else if (level.equals("ERROR")) {

        Logger.level = LEVEL_ERROR;
        return;
      } else if (level.equals("WARN")) {

        Logger.level = LEVEL_WARN;
        return;
      } else if (level.equals("INFO")) {

        Logger.level = LEVEL_INFO;
        return;
      } else if (level.equals("DEBUG")) {

        Logger.level = LEVEL_DEBUG;
        return;
      } else if (level.equals("VERBOSE")) {

        Logger.level = LEVEL_VERBOSE;
        return;
      } else {

        // Any unrecognized name lands here; 999 is above every method's constant, so nothing is
        // logged.
        Logger.level = LEVEL_OFF;
      }
    }
}
