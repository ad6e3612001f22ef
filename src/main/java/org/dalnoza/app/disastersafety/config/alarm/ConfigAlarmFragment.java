/*
 * Provides the settings screen for alert behaviour: sound, the vibration switch, vibration,
 * text-to-speech options, text size and push sound. Every control writes straight to AppPrefs.
 * After each checkbox change, refreshSettingViews reads every stored value back into the controls,
 * so the linked rules appear at once, such as sound off also clearing the vibration switch.
 * Turning on TTS checks that push popups are enabled and offers to enable them. Turning on TTS
 * while muted checks notification policy access and offers the system settings screen. Text size
 * and push sound are stored as indices, 0 to 2 and 0 to 1.
 */
package org.dalnoza.app.disastersafety.config.alarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.go.nema.disasteralert_new.R;

import app.dialog.AlertDialogFactory;
import permission.PermissionDialog;
import prefs.AppPrefs;

import org.dalnoza.app.disastersafety.main.MainActivity;

public class ConfigAlarmFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	public CheckBox soundCheckBox;
	public CheckBox switchVibrationCheckBox;
	public CheckBox vibrationCheckBox;

	public CheckBox ttsCheckBox;
	public CheckBox vibTtsCheckBox;
	public CheckBox whileMuteTtsCheckBox;

	public RadioGroup textSizeGroup;
	public RadioButton textSizeDefaultButton, textSizeMediumButton, textSizeLargeButton;
	/**
	 * These are passed to TextView.setTextSize(float), which uses scaled pixels, for stored text
	 * size indices 0, 1 and 2.
	 */
	public final int smallTextSize = 13;
	public final int mediumTextSize = 18;
	public final int largeTextSize = 25;
	
	public RadioGroup soundGroup;
	public RadioButton soundBasicButton, soundDeviceButton;
	
	public TextView previewText;
	
	/**
	 * Used for the text size and push sound preferences; the other preferences are read and
	 * written through getActivity().
	 */
	public Context appContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = getActivity().getApplicationContext();
		View v = inflater.inflate(R.layout.fragment_config_alarm, null);
		ImageButton backBtn = v.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		soundCheckBox = v.findViewById(R.id.soundCheckBox);
		soundCheckBox.setOnCheckedChangeListener(this);
		switchVibrationCheckBox = v.findViewById(R.id.switchVibrationCheckBox);
		switchVibrationCheckBox.setOnCheckedChangeListener(this);
		vibrationCheckBox = v.findViewById(R.id.vibrationCheckBox);
		vibrationCheckBox.setOnCheckedChangeListener(this);

		ttsCheckBox = v.findViewById(R.id.cb_setting_tts);
		ttsCheckBox.setOnCheckedChangeListener(this);
		vibTtsCheckBox = v.findViewById(R.id.cb_setting_vib_tts_yn);
		vibTtsCheckBox.setOnCheckedChangeListener(this);
		whileMuteTtsCheckBox = v.findViewById(R.id.cb_setting_whileMute_tts_yn);
		whileMuteTtsCheckBox.setOnCheckedChangeListener(this);


		previewText = v.findViewById(R.id.txt_preview);
		
		textSizeGroup = v.findViewById(R.id.rg_textSize);
		textSizeDefaultButton = v.findViewById(R.id.rb_textD);
		textSizeMediumButton = v.findViewById(R.id.rb_textM);
		textSizeLargeButton = v.findViewById(R.id.rb_textU);
		textSizeGroup.setOnCheckedChangeListener(this);

		soundGroup = v.findViewById(R.id.rg_soundSel);
		soundBasicButton = v.findViewById(R.id.rb_soundBasic);
		soundDeviceButton = v.findViewById(R.id.rb_soundDevice);
		soundGroup.setOnCheckedChangeListener(this);
		soundBasicButton.setOnClickListener(this);
		soundDeviceButton.setOnClickListener(this);

		// setChecked fires the listeners registered above for any control whose state changes, so
		// loading a stored TTS-on value can also run the popup check.
		refreshSettingViews();
		return v;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.backBtn:
			// When only one back stack entry remains, MainActivity is started before the stack is
			// popped.
			if(getFragmentManager().getBackStackEntryCount() == 1) {
				startActivity(new Intent(getActivity(),MainActivity.class));
			}
			getFragmentManager().popBackStackImmediate();
			break;
		case R.id.rb_soundBasic:
		case R.id.rb_soundDevice:
			// Tapping either sound radio button opens PermissionDialog; the group listener stores
			// the chosen index separately.
			showSoundChooser();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		switch (buttonView.getId()) {
		
		case R.id.soundCheckBox:
			AppPrefs.setSoundEnabled(getActivity(), isChecked);
			// Turning sound off also turns the vibration switch off, and turning the switch on
			// (below) turns sound on, so a switch that is on implies sound is on.
			if(!isChecked){ // soundCheckBox checkbox OFF
				AppPrefs.setVibrationSwitchEnabled(getActivity(), isChecked);
			}
			break;
			
		case R.id.switchVibrationCheckBox:
			AppPrefs.setVibrationSwitchEnabled(getActivity(), isChecked);
			if(isChecked){
				AppPrefs.setSoundEnabled(getActivity(), isChecked);
			}
			break;
		case R.id.vibrationCheckBox:
			AppPrefs.setVibrationEnabled(getActivity(), isChecked);
			break;

			case R.id.cb_setting_tts:
				// Turning TTS off clears both dependent boxes; each setChecked call re-enters this
				// listener for that box and stores false.
				if(!isChecked){
					vibTtsCheckBox.setChecked(false);
					whileMuteTtsCheckBox.setChecked(false);
				}
				AppPrefs.setTtsEnabled(getActivity(), isChecked);
				if(isChecked){
					checkPushPopPermission();
				}
				break;

			case R.id.cb_setting_vib_tts_yn:
				// Turning on a dependent option also turns TTS on, so a dependent option that is
				// on implies TTS is on.
				if(!AppPrefs.isTtsEnabled(getActivity()) && isChecked){
					AppPrefs.setTtsEnabled(getActivity(), true);
				}
				AppPrefs.setVibTtsEnabled(getActivity(), isChecked);
				break;

			case R.id.cb_setting_whileMute_tts_yn:
				if(!AppPrefs.isTtsEnabled(getActivity()) && isChecked){
					AppPrefs.setTtsEnabled(getActivity(), true);
				}
				AppPrefs.setWhileMuteTtsEnabled(getActivity(), isChecked);
				if(isChecked){
					checkNotificationPolicyAccess();
				}
				break;

		default:
			break;
		}

		// Re-reads every preference into the controls so that values changed by the rules above
		// are shown.
		refreshSettingViews();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId() == R.id.rg_textSize) {
			switch (checkedId) {
			case R.id.rb_textD:
				previewText.setTextSize(smallTextSize);
				AppPrefs.setTextSizeIndex(appContext, 0);
				break;
			case R.id.rb_textM:
				previewText.setTextSize(mediumTextSize);
				AppPrefs.setTextSizeIndex(appContext, 1);
				break;
			case R.id.rb_textU:
				previewText.setTextSize(largeTextSize);
				AppPrefs.setTextSizeIndex(appContext, 2);
				break;
			default:
				break;
			}
			Log.e("configAlarm", "getWebTextSize() = " + AppPrefs.getTextSizeIndex(appContext));
		}
		if (group.getId() == R.id.rg_soundSel) {
			switch (checkedId) {
			case R.id.rb_soundBasic:
				AppPrefs.setPushSoundIndex(appContext, 0);
				break;
			case R.id.rb_soundDevice:
				AppPrefs.setPushSoundIndex(appContext, 1);
				break;
			default:
				break;
			}
			Log.e("configAlarm", "getPushSound() = " + AppPrefs.getPushSoundIndex(appContext));
		}
	}


	public final void refreshSettingViews() {
		soundCheckBox.setChecked(AppPrefs.isSoundEnabled(getActivity()));
		switchVibrationCheckBox.setChecked(AppPrefs.isVibrationSwitchEnabled(getActivity()));
		vibrationCheckBox.setChecked(AppPrefs.isVibrationEnabled(getActivity()));

		ttsCheckBox.setChecked(AppPrefs.isTtsEnabled(getActivity()));
		vibTtsCheckBox.setChecked(AppPrefs.isVibTtsEnabled(getActivity()));
		whileMuteTtsCheckBox.setChecked(AppPrefs.isWhileMuteTtsEnabled(getActivity()));

		// Any index outside 0 to 2 leaves the preview text and the radio buttons unchanged.
		switch(AppPrefs.getTextSizeIndex(appContext)) {
		case 0:
			previewText.setTextSize(smallTextSize);
			textSizeDefaultButton.setChecked(true);
			break;
		case 1:
			previewText.setTextSize(mediumTextSize);
			textSizeMediumButton.setChecked(true);
			break;
		case 2:
			previewText.setTextSize(largeTextSize);
			textSizeLargeButton.setChecked(true);
			break;
		}
		
		switch(AppPrefs.getPushSoundIndex(appContext)) {
		case 0:
			soundBasicButton.setChecked(true);
			break;
		case 1:
			soundDeviceButton.setChecked(true);
			break;
		}
	}
	
	public void showSoundChooser() {
		PermissionDialog dialog = new PermissionDialog(getActivity());
		dialog.show();
	}


	/**
	 * Method references bound to this fragment, passed to the choice dialogs below as their button
	 * handlers.
	 */
	public final DialogInterface.OnClickListener policyDialogListener = this::onPolicyDialogResult;
	public final DialogInterface.OnClickListener ttsDialogListener = this::onTtsDialogResult;
	
	public final void checkNotificationPolicyAccess(){

		// The dialog is shown only when access is denied; when it is granted, only a log line is
		// written.
		if( isNotificationPolicyAccessDenied()) {
			AlertDialogFactory.createChoiceDialog(
							getActivity(),
							getString(R.string.notification_policy_access_permission_title),
							getString(R.string.notification_policy_access_permission_msg),
							getString(R.string.yes),
							getString(R.string.no),
							policyDialogListener
					).show();
			Log.d("configAlarm", "checkNotificationPolicyAccessPermission: 권한이 없음");
		}else{
			Log.d("configAlarm", "checkNotificationPolicyAccessPermission: 권한이 있음");
		}
	}

	/**
	 * Below API 23 there is no policy access check, so the result stays false.
	 */
	public final boolean isNotificationPolicyAccessDenied(){
		NotificationManager notificationManager =
				(NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		boolean denied = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!notificationManager.isNotificationPolicyAccessGranted()) {
				denied= true;
			}
		}
		return denied;
	}

	/**
	 * On any button, while-mute TTS is cleared if access is still denied. Because of this, after
	 * granting access in the settings screen the user must check the box again.
	 */
	public final void onPolicyDialogResult(DialogInterface dialog, int which){
		if(dialog != null) {
			if(isNotificationPolicyAccessDenied()){
				AppPrefs.setWhileMuteTtsEnabled(getActivity(), false);
				refreshSettingViews();
			}
			dialog.dismiss();
		}

		if(which == DialogInterface.BUTTON_POSITIVE){  //user approve
			if(Build.VERSION.SDK_INT >= 23) {
				startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
			}
		}
	}

	/**
	 * Order matters. If popups were off, TTS and its two dependents are cleared first, and then
	 * Yes turns popups and TTS back on. Yes therefore ends with TTS on and both dependents off,
	 * and No ends with all three off.
	 */
	public final void onTtsDialogResult(DialogInterface dialog, int which) {
		if(dialog != null) {
			if(!AppPrefs.isPopupEnabled(getActivity()) ){  // pushPop not enable
				AppPrefs.setTtsEnabled(getActivity(), false);
				AppPrefs.setWhileMuteTtsEnabled(getActivity(), false);
				AppPrefs.setVibTtsEnabled(getActivity(), false);
				refreshSettingViews();
			}
			dialog.dismiss();
		}

		if(which == DialogInterface.BUTTON_POSITIVE){  //user approve
			//Enable Push Popup and Tts permission
			AppPrefs.setPopupEnabled(getActivity(), true);
			AppPrefs.setTtsEnabled(getActivity(), true);
			refreshSettingViews();
		}
	}

	/**
	 * The dialog has no title and appears only while push popups are disabled.
	 */
	public final void checkPushPopPermission(){
		if(!AppPrefs.isPopupEnabled(getActivity())){
			AlertDialogFactory.createChoiceDialog(
					getActivity(),
					null,
					getString(R.string.need_pushpop_to_tts_msg),
					getString(R.string.yes),
					getString(R.string.no),
					ttsDialogListener
			).show();
		}else {
			Log.d("configAlarm", "pushpop: 사용");
		}
	}

}
