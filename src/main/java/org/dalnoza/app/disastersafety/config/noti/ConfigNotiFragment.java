/*
 * Binds the notification settings screen to AppPrefs: one checkbox for notifications, one for
 * popups and a spinner for the popup time. A checkbox change saves the new value first. Turning
 * notifications on then asks for the Android 13 notification permission, and turning popups on
 * asks for the draw-over-other-apps permission. refreshSettings rereads the prefs into the views
 * and forces notifications off while their permission is missing. Results from permission requests
 * and settings screens come back by request code and turn the matching pref on only if the
 * permission is now granted. onCreateView must run first, since it sets the context and views the
 * other methods use.
 */
package org.dalnoza.app.disastersafety.config.noti;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kr.go.nema.disasteralert_new.R;

import app.dialog.AlertDialogFactory;

import prefs.AppPrefs;

public class ConfigNotiFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public CheckBox mPopupBtn;
    public CheckBox mNotiBtn;

    public Context context;
    public Spinner mPopupTimeSpinner;

    /**
     * This code is used both for the runtime permission request and for the app details settings
     * screen, so either route ends in onNotificationPermissionReturned.
     */
    public final int NOTI_REQUEST_CODE = 150;
    public final int OVERLAY_REQUEST_CODE = 101;

    public final String NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS";

    public ConfigNotiFragment() {
        // Required empty public constructor
    }

    /** 플로팅 알림 표시 설정하면 시스템설정: 다른 앱위에 표시 권한 묻기*/
    private void askDrawOverlaysPermission() {
        // Asks only while the permission is missing; the yes or no answer goes to
        // overlayClickListener.
        if(isOverlayPermissionDenied()) {
            Log.d("configNoti", "askDrawOverlaysPermission: 권한이 없습니다.");
            Dialog promptDialog = AlertDialogFactory.createChoiceDialog(getActivity(),
                    getString(R.string.overlay_draw_permission_title),
                    getString(R.string.overlay_draw_permission_msg),
                    getString(R.string.yes), getString(R.string.no),
                    overlayClickListener);
            promptDialog.show();
        } else {
            Log.d("configNoti", "askDrawOverlaysPermission: 권한이 있습니다.");
        }
    }

    //다른 앱위에 그리기 권한 여부 true:미허용,  false: 허용
    private boolean isOverlayPermissionDenied() {
        boolean denied;

        // Below Android 6 the overlay permission is treated as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            denied = !Settings.canDrawOverlays(context);
        } else {
            denied = false;
        }

        return denied;
    }

    /** 다른 앱위에 그리기 권한을 위한 클릭리스너*/
    public DialogInterface.OnClickListener overlayClickListener = (dialog, which) -> onOverlayPermissionResult(dialog, which);

    private void onOverlayPermissionResult(DialogInterface dialog, int which) {
        // Whatever the answer, a still-denied permission turns the popup pref off right away.
        // Choosing yes then opens this app's overlay settings page, and
        // onOverlayPermissionReturned turns the pref back on once the permission has been granted.
        if(dialog != null) {
            if(isOverlayPermissionDenied()) {
                AppPrefs.setPopupEnabled(getActivity(), false);
                refreshSettings();
            }
            dialog.dismiss();
        }
        if(which == DialogInterface.BUTTON_POSITIVE) {
            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            overlayIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivityForResult(overlayIntent, OVERLAY_REQUEST_CODE);
        }
    }

    private void refreshSettings() {
        // setChecked calls onCheckedChanged only when the checked state changes. That keeps the
        // refresh at the end of onCheckedChanged from looping once the boxes match the prefs.
        mPopupBtn.setChecked(AppPrefs.isPopupEnabled(getActivity()));

        // Clearing the pref here is what unchecks the notification box straight after the user
        // checks it while the permission is still missing.
        if(!hasNotificationPermission()) {
            AppPrefs.setNotificationEnabled(getActivity(), false);
        }
        mNotiBtn.setChecked(AppPrefs.isNotificationEnabled(getActivity()));

        int popupTime = AppPrefs.getPopupTime(getActivity());
        // The spinner stores position * 2, so the stored value is halved back: 6 selects position
        // 3, and an odd value such as 5 rounds down to position 2.
        mPopupTimeSpinner.setSelection(popupTime / 2);
    }

    /** 시스템 설정을 위한 대화상자 리스너*/
    public DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Yes opens this app's details page in system settings, and the result returns under
            // NOTI_REQUEST_CODE.
            if (which == Dialog.BUTTON_POSITIVE) {
                Intent applicationDetailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                applicationDetailsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivityForResult(applicationDetailsIntent, NOTI_REQUEST_CODE);
            }
        }
    };

    /** 알림권한 요청: Android 13 이상인 경우*/
    public final void requestNotificationPermission() {

        // Below Android 13 nothing is requested; hasNotificationPermission already reports true
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //알림 권한 허용 상태
            if(hasNotificationPermission()) {
                Log.d("configNoti", "권한 허용 상태 ");
            }
            // 알림 권한 거부 상태
            else {
                // 교육용 팝업 표시여부
                if(shouldShowRequestPermissionRationale(NOTIFICATION_PERMISSION)) {
                    // In this case the runtime permission dialog is shown directly, and its answer
                    // arrives in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTI_REQUEST_CODE);
                    Log.d("configNoti", "알림 권한 요청 ");
                } else {
                    // Otherwise the user is offered the app details settings page instead of a
                    // runtime request.
                    Dialog promptDialog = AlertDialogFactory.createChoiceDialog(getActivity(),
                            getString(R.string.notification_permission_title),
                            getString(R.string.notification_permission_msg),
                            getString(R.string.yes), getString(R.string.no),
                            settingsClickListener);
                    promptDialog.show();
                }

            }
        }

    }

    /** Android 13이상 알림권한 요청 상태 해석*/
    public final boolean hasNotificationPermission() {
        boolean hasNotiPermission;
        // Below Android 13 the notification permission counts as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotiPermission = ContextCompat.checkSelfPermission(context, NOTIFICATION_PERMISSION) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            hasNotiPermission = true;
        }
        return hasNotiPermission;
    }

    /** 다른 앱위에 그리기 권한 부여 여부를 활동결과로 처리하기*/
    public final void onOverlayPermissionReturned() {
        // Only a granted permission changes the pref; a refusal leaves it as it is.
        if(!isOverlayPermissionDenied()) {
            AppPrefs.setPopupEnabled(getActivity(), true);
        }
    }

    public final void onNotificationPermissionReturned() {
        // A refusal leaves the pref untouched, and the next refreshSettings turns notifications
        // off.
        if(hasNotificationPermission()) {
            AppPrefs.setNotificationEnabled(getActivity(), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is ignored; the permission state is checked again instead.
        if(requestCode == NOTI_REQUEST_CODE) {
            onNotificationPermissionReturned();
        } else if(requestCode == OVERLAY_REQUEST_CODE) {
            onOverlayPermissionReturned();
        }

    }

    /** 기능 설정 변경*/
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // For example, checking notifications on Android 13 without the permission saves true and
        // starts the request. The closing refreshSettings then saves false and unchecks the box
        // until the permission comes back granted.
        switch (compoundButton.getId()) {
            case R.id.notiCheckBox:
                AppPrefs.setNotificationEnabled(getActivity(), isChecked);
                if (isChecked) {
                    requestNotificationPermission();
                }
                break;
            case R.id.popupCheckBox:
                AppPrefs.setPopupEnabled(getActivity(), isChecked);
                // Turning popups off also clears the three popup options in AppPrefs.
                if(!isChecked) {
                    AppPrefs.setFirstPopupOption(getActivity(), false);
                    AppPrefs.setSecondPopupOption(getActivity(), false);
                    AppPrefs.setThirdPopupOption(getActivity(), false);
                }
                if (isChecked) {
                    askDrawOverlaysPermission();
                }
                break;
        }
        // Runs after every change, so the views always end up showing the prefs as they now stand.
        refreshSettings();
    }

    /** 돌아가기 버튼*/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                // Leaves this screen right away by popping the fragment back stack.
                getFragmentManager().popBackStackImmediate();
                break;
            default:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept for the permission checks and the spinner adapter, so
        // those checks work only after this point.
        context = getActivity().getApplicationContext();
        View root = inflater.inflate(R.layout.fragment_config_noti, null);

        ImageButton backBtn = root.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);


        mPopupBtn = root.findViewById(R.id.popupCheckBox);
        Log.d("configNoti", "팝업설정: "+ mPopupBtn);
        mPopupBtn.setOnCheckedChangeListener(this);

        mNotiBtn = root.findViewById(R.id.notiCheckBox);
        mNotiBtn.setOnCheckedChangeListener(this);

        mPopupTimeSpinner = root.findViewById(R.id.sp_popup_time);

        // The spinner's entries come from the sp_popup_time array resource.
        ArrayAdapter<CharSequence> spmPopupAdapter = ArrayAdapter.createFromResource(context, R.array.sp_popup_time, R.layout.spinner_item);
        spmPopupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mPopupTimeSpinner.setAdapter(spmPopupAdapter);

        mPopupTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                // Saves position * 2, so position 3 stores 6; refreshSettings halves it back.
                int popupTime = mPopupTimeSpinner.getSelectedItemPosition() * 2;
                AppPrefs.setPopupTime(getActivity(), popupTime);
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
                Log.e("ConfigNoti", "========== onNothingSelected");
            }
        });

        return root;

    }

    /** 권한 활동 결과 처리*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes go to the same handlers as in onActivityResult, which recheck the
        // permission rather than read grantResults.
        switch (requestCode) {
            case NOTI_REQUEST_CODE:
                onNotificationPermissionReturned();
                break;
            case OVERLAY_REQUEST_CODE:
                onOverlayPermissionReturned();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the prefs each time the screen comes back, so a notification permission revoked
        // in system settings unchecks the box.
        refreshSettings();
    }
}
