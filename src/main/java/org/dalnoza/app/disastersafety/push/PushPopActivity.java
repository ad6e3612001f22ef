/*
 * Shows an incoming push alert as a dialog that can appear over the lock screen and wake the
 * display. onCreate calls showPushDialog once, guarded by dialogShown. showPushDialog copies the
 * launch intent's extras into the fields, picks the buttons by whether a url is present and
 * whether the type is "DR", and shows the dialog. It then makes web links in the message
 * clickable, schedules speech two seconds later and, if configured, an auto-close timer. The
 * button handlers open MainActivity or IntroActivity with "currentMode", "nextUrl" and "type"
 * extras, and close the dialog and activity through dismissDialogAndFinish.
 */
package org.dalnoza.app.disastersafety.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import permission.PermissionDialog;

import app.dialog.AlertDialogFactory;

import prefs.AppPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.go.nema.disasteralert_new.R;

import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.main.MainActivity;

public class PushPopActivity extends Activity {
	/**
	 * These fields stay null until showPushDialog copies them from the launch intent; the click
	 * handlers read them afterwards.
	 */
	public String message;
	public String messageType;
	public String url;
	public String facilityUrl;
	public String facilityType;
	public String origin;
	public String pushType;
	/**
	 * Holds the "seqno" extra, or 0 when it is missing; closeNotification uses it as the
	 * notification id.
	 */
	public int seqNo;
	public Dialog dialog;
	/**
	 * Compared with MainActivity's simple name to decide whether a button returns to MainActivity
	 * or goes to IntroActivity.
	 */
	public String previousActivity;
	public final String tag = "PushPopActivity";
	public long notificationId;
	public boolean pendingClose = false;
	/**
	 * Set once the dialog is shown, so onCreate does not build a second dialog.
	 */
	public boolean dialogShown = false;

	/**
	 * NotificationManager.cancel matches on both tag and id, so pushType and seqNo must equal the
	 * values used when the notification was posted.
	 */
	public final void closeNotification(int seqNo) {
		Log.d("popActivity", "=============closeNofi seq_no : " + seqNo + " ==== from : " + origin);

		NotificationManager nm = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(this.pushType, seqNo);
	}

	/**
	 * Handed to AlertDialogFactory for every dialog built here; a click closes the dialog and the
	 * activity.
	 */
	public DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismissDialogAndFinish();
		}
	};

	/**
	 * The isShowing check lets this run again from onDestroy after a button or the timer has
	 * already dismissed the dialog.
	 */
	public final void dismissDialogAndFinish() {
		if (dialog != null && dialog.isShowing()) {
			this.dialog.dismiss();
		}
		finish();
	}

	/**
	 * Maps a push type code to the "currentMode" extra. For example, "DR" gives 4 and "NC" gives
	 * 10, while null, "DS", "SE" and any unknown code give 0.
	 */
	public final int modeFromType(String type){
		if(type==null){
			return 0;
		}

		if(type.equals("DR")){
			return 4;
		} else if(type.equals("NC")){
			return 10;
		} else if(type.equals("CD")){
			return 9;
		} else if(type.equals("DS")){
			return 0;
		} else if(type.equals("WE")){
			return 11;
		} else if(type.equals("SE")){
			return 0;
		}
		return 0;
	}
	
	public final View.OnClickListener facilityClickListener = v -> onFacilityClick(v);

	/**
	 * The facility button always sends mode 4 with facilityUrl, not url. It cancels the
	 * notification only when the push came from "base" and notifications are enabled.
	 */
	public final void onFacilityClick(View v) {
		dismissDialogAndFinish();
		Intent intent;
		if (previousActivity.equals(MainActivity.class.getSimpleName())) {
			intent = new Intent(PushPopActivity.this, MainActivity.class);
		} else {
			intent = new Intent(this, IntroActivity.class);
		}

		Bundle bundle = new Bundle();

		bundle.putInt("currentMode", 4);
		bundle.putString("nextUrl", facilityUrl);
		bundle.putString("type", messageType);

		intent.putExtras(bundle);
		// With SINGLE_TOP and CLEAR_TOP, an existing instance of the target is reused and the
		// activities above it are cleared, instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		if (origin.equals("base") && AppPrefs.isNotificationEnabled(this)) {
			closeNotification(seqNo);
		}

		finish();
	}

	public final View.OnClickListener guideClickListener = v -> onGuideClick(v);

	@Override
	public void onBackPressed() {
		dismissDialogAndFinish();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TTS", "onCreate: PushPopActivity onCreate ");
		super.onCreate(savedInstanceState);
		// These window flags wake the screen and show the dialog over the keyguard. On API 27 and
		// later, the activity-level setters below are set as well.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
		if (!dialogShown) {
			showPushDialog();
		}
	}

	@Override
	public void onDestroy() {
		// Stops any speech started by the delayed runnable, so the message is not read after the
		// popup is gone.
		SpeechManager.INSTANCE.stopSpeaking();
		dismissDialogAndFinish();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The guide and detail buttons send the mode derived from messageType together with url.
	 * Unlike the facility button, they do not cancel the notification.
	 */
	public final void onGuideClick(View v) {
		Log.d("PushPopActivity", "onClick: drAction");
		dismissDialogAndFinish();
		Intent intent;
		if (previousActivity.equals(MainActivity.class.getSimpleName())) {
			intent = new Intent(PushPopActivity.this, MainActivity.class);
		} else {
			intent = new Intent(this, IntroActivity.class);
		}

		Log.d(tag, "url: " + url);
		Log.d(tag, "currentMode: " + modeFromType(messageType));
		Log.d(tag, "urlType: " + messageType);

		intent.putExtra("currentMode", modeFromType(messageType));
		intent.putExtra("nextUrl", url);
		intent.putExtra("type", messageType);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	/**
	 * On the negative button, this opens IntroActivity on API 26 and later and MainActivity below
	 * that, using the same extras as the guide button. Every button cancels the "base"
	 * notification and finishes.
	 */
	public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismissDialogAndFinish();

			if (which == Dialog.BUTTON_NEGATIVE) {
				Intent intent;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					intent = new Intent(PushPopActivity.this, IntroActivity.class);
				} else {
					intent = new Intent(PushPopActivity.this, MainActivity.class);
				}
				intent.putExtra("currentMode", modeFromType(messageType));
				intent.putExtra("nextUrl", url);
				intent.putExtra("type", messageType);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

				startActivity(intent);
			}
			if (origin.equals("base") && AppPrefs.isNotificationEnabled(PushPopActivity.this)) {
				closeNotification(seqNo);
			}
			finish();
		}
	};

	public final void showPushDialog() {

		// The permission dialog is only shown here; the push dialog is still built and shown after
		// it.
		if (!AppPrefs.isNotificationEnabled(this)) {
			new PermissionDialog(this).show();
		}
		Intent intent = PushPopActivity.this.getIntent();

		String title = getString(R.string.push_title);
		message = intent.getStringExtra("msg");
		messageType = intent.getStringExtra("type");
		url = intent.getStringExtra("url");
		facilityUrl = intent.getStringExtra("facilityUrl");
		facilityType = intent.getStringExtra("facilityType");
		origin = intent.getStringExtra("from");
		pushType = intent.getStringExtra("pushType");
		seqNo = intent.getIntExtra("seqno", 0);
		previousActivity = intent.getStringExtra("previousActivity");
		notificationId = intent.getLongExtra("notificationId", 0L);

		Map<String, String> buttonMap = new HashMap<>();
		Map<String, View.OnClickListener> listenerMap = new HashMap<>();

		Log.d(tag, "onCreate: " + previousActivity);
		// With no url, both maps stay empty, so the factory receives no extra buttons.
		if (url == null || url.equals("")) {
			this.dialog = AlertDialogFactory.createNotificationDialog(this, title, message, buttonMap, listenerMap, dismissListener);
		} else {
			// "DR" pushes get a guide button, plus a facility button when a recognised facility is
			// attached.
			if (messageType.equals("DR")) {
				buttonMap.put("default", getString(R.string.show_guide));
				listenerMap.put("default", guideClickListener);

				String facilityName = "";

				// The facility button needs a non-empty facilityType and facilityUrl, and a type
				// among the listed FTL codes. For example, "FTL_16" gets the same label as
				// "FTL_1", while an unlisted "FTL_2" leaves facilityName empty and adds no button.
				if (facilityType != null && !facilityType.equals("") && facilityUrl != null && !facilityUrl.equals("")) {
					switch (facilityType) {
						case "FTL_1":       //대피장소
						case "FTL_16":
						case "FTL_15":
						case "FTL_20":
							facilityName = "대피장소";
							break;
						case "FTL_14":      //무더위 쉼터
							facilityName = "무더위쉼터";
							break;
						case "FTL_18":      //미세먼지 쉼터
							facilityName = "미세먼지쉼터";
							break;
						case "FTL_19":      //한파쉼터
							facilityName = "한파쉼터";
							break;
					}

					if (!facilityName.isEmpty()) {
						buttonMap.put("facility", facilityName);
						listenerMap.put("facility", facilityClickListener);
					}
				}
				this.dialog = AlertDialogFactory.createNotificationDialog(this, title, message, buttonMap, listenerMap, dismissListener);
			} else {
				// Every other type reuses guideClickListener, under the detail label.
				buttonMap.put("default", getString(R.string.show_detail));
				listenerMap.put("default", guideClickListener);
				this.dialog = AlertDialogFactory.createNotificationDialog(this, title, message, buttonMap, listenerMap, dismissListener);
			}
		}

		dialog.show();
		dialogShown = true;

		// implemented for handling TTS on push pop
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 2000 ms after showing. Speech happens only if the dialog is still open, TTS
				// is enabled and popups are enabled.
				if (dialog.isShowing()) {

					if (AppPrefs.isTtsEnabled(getApplicationContext())) {
						if (!AppPrefs.isPopupEnabled(PushPopActivity.this)) {
							return;
						}
						NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

						// On API 23 and later, speaking while muted needs notification policy
						// access. Without it, the while-mute setting is switched off and nothing
						// is spoken.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppPrefs.isWhileMuteTtsEnabled(PushPopActivity.this) && !notificationManager.isNotificationPolicyAccessGranted()) {
							Log.d(tag, "TTS is not granted while Mute");
							AppPrefs.setWhileMuteTtsEnabled(PushPopActivity.this, false);
							return;
						}

						// speak is called from the support callback whatever isSupported reports.
						SpeechManager.INSTANCE.initialize(PushPopActivity.this, new SpeechManager.TtsSupportListener() {
							@Override
							public void onSupportChecked(boolean isSupported) {
								Log.d("PushPopActivity", "TTS Manager isSupported: " + isSupported);
								SpeechManager.INSTANCE.speak(message);
							}
						});
					}
				}
			}
		}, 2000);

		// The factory's dialog is expected to use the platform message view. Linkify wraps web
		// URLs in spans, and LinkMovementMethod makes those spans respond to taps.
		TextView textView = dialog.findViewById(android.R.id.message);
		SpannableString s = new SpannableString(this.message);
		Linkify.addLinks(s, Linkify.WEB_URLS);
		textView.setText(s);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// The popup time is in seconds: 30 schedules a close after 30000 ms, and 0 or less keeps
		// the dialog open until a button is pressed. The TimerTask runs on the Timer's own thread.
		int ttl = AppPrefs.getPopupTime(this);
		if (ttl > 0) {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					dismissDialogAndFinish();
					finish();
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, ttl * 1000L);
		}
	}
}
