/*
 * Result callback for a permission request: granted, or denied with a list.
 */
package permission;

import java.util.List;

public interface PermissionListener {
	void onGranted();
	void onDenied(List deniedPermissions);
}
