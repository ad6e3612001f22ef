/*
 * Appends timestamped lines to a log file in a directory chosen at initialization, and rotates the
 * file once it grows past a size limit. initialize works out logDir from external or internal app
 * storage and creates it. writeLog initializes itself on first use from the stored context and
 * storage preference, then formats the message and appends it. All state sits in public static
 * fields, so any caller can change the directory, file names or size limit between writes.
 */
package app.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

abstract public class FileLogger {

  public static String logDir = ""; // shall be updated in init
  public static String logFileName = "pushlog.log";
  public static String oldLogFileName = "pushlog_old.log";
  public static int maxFileSize = 500 * 1024; // 500KB in bytes
  public static Context appContext;
  public static boolean initialized;
  public static boolean useExternalStorage = true;

  // creates every directory along the given path
  public static void createDirs(String dir) {
    // Each path segment is appended in turn and created if missing, so a parent always exists
    // before its child.
    String[] dirs = dir.split("/");
    String pathBuff = "";
    for (int i=0;i<dirs.length;i++) {
      pathBuff += File.separator+dirs[i];
      File f = new File(pathBuff);
      if (!f.exists()) {  
        f.mkdir();
      }
    }

  }

  public static String currentTimestamp() {
    long unixTimestamp = new Date().getTime();
    // Renders local time as year-month-day and a 24-hour clock; this is the prefix of every log
    // line.
    return DateFormat.format("yyyy-MM-dd HH:mm:ss", unixTimestamp).toString(); 
  }

  public static void initWithDefaults() {
    FileLogger.initialize(appContext, useExternalStorage);
  }


  /**
   * Stores the application context and sets initialized before resolving logDir, so an exception
   * below still leaves the logger marked initialized.
   */
  public static void initialize(Context c, boolean preferExternal) {
    appContext = c.getApplicationContext();
    initialized = true;

    try {

      if (preferExternal) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
          File extDir = c.getExternalFilesDir(null);
          // With storage mounted, the log folder sits beside the app's external files directory:
          // the parent of getExternalFilesDir plus /log.
          logDir = extDir.getParent() + "/log";
        }

        else {
          logDir = Environment.getExternalStorageDirectory().getCanonicalPath() + "/log";
        }
      }

      else {
        logDir = c.getFilesDir().getParent() + "/log";
      }

    } catch(IOException e) {
      // getCanonicalPath can throw IOException; the fallback is the app's internal data directory.
      logDir = c.getFilesDir().getParent() + "/log";
    }

    createDirs(logDir);
  }

  public static void writeLog(String fmt, Object... args) {

    if (!initialized) {
      // A write before any initialize call reuses appContext and useExternalStorage, so appContext
      // must already be set by then.
      initWithDefaults();
    }

    if (TextUtils.isEmpty(fmt)) {
      return;
    }

    FileOutputStream fout = null;

    try {
      String content;
      // Without args the message is written as is, so a literal % is never read as a format
      // specifier.
      if (args.length != 0) {

        content = String.format(fmt, args);
      } else {

        content = fmt;
      }

      content = currentTimestamp() + " " + content + "\r\n";

      String logFilePath = logDir+"/"+logFileName;
      String oldLogFilePath = logDir+"/"+oldLogFileName;

      File f = new File(logFilePath);
      File old = new File(oldLogFilePath);

      if (!f.exists()) {

        f.createNewFile();
        fout = new FileOutputStream(f, true);
        fout.write(content.getBytes());
      } else {

        // Above maxFileSize (500 * 1024 = 512000 bytes by default), the current file is renamed to
        // the old name and replaces any earlier old file; the append below then starts a fresh
        // current file.
        if (f.length() > (long)maxFileSize) {

          if (!old.exists()) {

            old.createNewFile();
            f.renameTo(old);
          } else {

            old.delete();
            f.renameTo(old);
          }

          fout = new FileOutputStream(f, true);
          fout.write(content.getBytes());
        } else {

          fout = new FileOutputStream(f, true);
          fout.write(content.getBytes());
        }
      }

    } catch(IOException ie) {
      ie.printStackTrace();
    } catch(Exception e) {
      e.printStackTrace();
    } finally {

      // Runs whichever branch was taken; fout stays null if opening the stream never happened.
      if (fout != null) {

        try {
          fout.close();
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

}
