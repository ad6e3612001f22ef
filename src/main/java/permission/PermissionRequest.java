/*
 * Builder for a runtime permission request. Setters store a listener, permission names and dialog
 * texts. request either reports a grant at once or passes everything to MCorePermissionActivity as
 * intent extras. The context comes from a static field of MCorePermissionProvider, which must be
 * set before construction, or the getString calls in the constructor throw.
 */
package permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.mcore.permission.MCorePermissionActivity;
import com.mcore.permission.provider.MCorePermissionProvider;

import common.ArrayUtils;

import push.StringResources;

public abstract class PermissionRequest {

	public PermissionListener	listener;
	public String[]			permissions;

	public CharSequence		rationaleTitle;
	public CharSequence		rationaleMessage;
	public CharSequence		denyTitle;
	public CharSequence		denyMessage;
	public CharSequence 		settingButtonText;

	public final Context context;

	public boolean settingButtonEnabled;
	public CharSequence deniedCloseText;
	public CharSequence rationaleConfirmText;
	public int screenOrientation;

	/**
	 * Defaults: the settings button is shown, close and confirm texts come from string resources,
	 * and orientation is -1.
	 */
	public PermissionRequest(){
		this.context = MCorePermissionProvider.applicationContext;
		this.settingButtonEnabled = true;
		this.deniedCloseText = context.getString(StringResources.mcore_push_permission_close);
		this.rationaleConfirmText = context.getString(StringResources.mcore_push_permission_confirm);
		this.screenOrientation = -1;
	}

	/**
	 * Checks listener and permissions first, then picks one of three paths. Below M, onGranted
	 * fires at once. On API 33 and above, if POST_NOTIFICATIONS is not denied, onGranted fires
	 * without checking the other requested permissions. Otherwise the activity is launched.
	 */
	public void request() {
		if (listener == null)
			throw new IllegalArgumentException("You must setPermissionListener() on MCorePermission");

		if (ArrayUtils.isEmpty(permissions))
			throw new IllegalArgumentException("You must setPermissions() on MCorePermission");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			listener.onGranted();
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.isDenied(Manifest.permission.POST_NOTIFICATIONS)){
			Log.w("permission_Check::", "POST_NOTIFICATIONS_permission_isGranted");//권한 허용으로 처리
			listener.onGranted();
		}else{
			Intent intent = new Intent(context, MCorePermissionActivity.class);
			intent.putExtra("permissions", permissions);
			intent.putExtra("rationale_title", rationaleTitle);
			intent.putExtra("rationale_message", rationaleMessage);
			intent.putExtra("deny_title", denyTitle);
			intent.putExtra("deny_message", denyMessage);
			intent.putExtra("package_name", context.getPackageName());
			intent.putExtra("setting_button", settingButtonEnabled);
			intent.putExtra("denied_dialog_close_text", deniedCloseText);
			intent.putExtra("rationale_confirm_text", rationaleConfirmText);
			intent.putExtra("setting_button_text", settingButtonText);
			intent.putExtra("screen_orientation", screenOrientation);
			// NEW_TASK is needed because the activity is started from the application context, not
			// from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			MCorePermissionActivity.start(context, intent, listener);
			// Runs only on the activity path, after the launch; the two direct-grant paths mark
			// nothing.
			PermissionUtils.markRequested(permissions);
		}
	}

	public PermissionRequest setDenyMessage(CharSequence message) {
		this.denyMessage = message;
		return this;
	}

	public PermissionRequest setDenyTitle(CharSequence title) {
		this.denyTitle = title;
		return this;
	}

	public PermissionRequest setSettingButtonText(CharSequence text) {
		this.settingButtonText = text;
		return this;
	}

	public PermissionRequest setPermissionListener(PermissionListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * An empty varargs call stores an empty array, which request then rejects.
	 */
	public PermissionRequest setPermissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}
}
