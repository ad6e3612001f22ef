/*
 * Holds static version, release-date and name strings plus a shared enabled flag. InfoLogger logs
 * the three strings while the flag is false, sets it, then starts a permission request.
 */
package permission;

import android.util.Log;

public abstract class PermissionInfo {

	public static boolean enabled;
	public static String versionInfo	= "version  \t\t[ 2.0.0.1 ]";
	public static String releaseDateInfo	= "release_date \t[ 2023.01.02 ]";
	public static String nameInfo	= "name\t\t\t[ MCore Permission ]";


	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean setEnabled(boolean enabled) {
		return PermissionInfo.enabled = enabled;
	}

	public static String getVersionInfo() {
		return versionInfo;
	}

	public static String getReleaseDateInfo() {
		return releaseDateInfo;
	}

	public static String getNameInfo() {
		return nameInfo;
	}

	public static InfoLogger createLogger() {
		return new InfoLogger();
	}

	public static class InfoLogger extends PermissionRequest {

		public void logStatus() {
		    if (!isEnabled()) {
		    	Log.w("MCore Permission ", getVersionInfo());
		    	Log.w("MCore Permission ", getReleaseDateInfo());
				Log.w("MCore Permission ", getNameInfo());
				// The flag becomes true, so later logStatus calls skip the log but still call
				// request.
				setEnabled(!isEnabled());
			}
			// request throws IllegalArgumentException unless a listener and permissions were set
			// on this logger first.
			this.request();
		}
	}
}
