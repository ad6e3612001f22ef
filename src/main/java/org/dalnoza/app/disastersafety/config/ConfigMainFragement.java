/*
 * Runs the notification settings screen: three check boxes turn disaster alerts, weather alerts
 * and location-based alerts on and off, and five rows open child settings screens. A toggle
 * updates AppPrefs, the push topic and group subscriptions, and sends a device registration to the
 * server through requestQueue. The reply callbacks then correct AppPrefs from the server's retcode
 * and redraw the boxes with updateViews. AppPrefs is the state the whole fragment shares:
 * updateViews copies it into the boxes, and onCheckedChanged compares each box against it so that
 * setting a box to the value already stored does nothing. Requests still waiting for a reply are
 * tracked in apiManager, and while any are listed the Back key is swallowed.
 */
package org.dalnoza.app.disastersafety.config;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import kr.go.nema.disasteralert_new.R;

import org.dalnoza.app.disastersafety.common.LocationWorker;
import org.dalnoza.app.disastersafety.config.alarm.ConfigAlarmFragment;
import org.dalnoza.app.disastersafety.config.location.ConfigLocationFragment;
import org.dalnoza.app.disastersafety.config.noti.ConfigNotiFragment;
import org.dalnoza.app.disastersafety.config.policy.ConfigPolicyFragment;
import org.dalnoza.app.disastersafety.config.type.ConfigTypeFragment;
import org.dalnoza.app.disastersafety.main.GlobalRef;
import org.dalnoza.app.disastersafety.main.MainActivity;

import disposable.CompositeDisposable;
import push.PushManager2;
import messages.NotificationMessage;
import messages.NotificationStrings;
import prefs.AppPrefs;

import app.core.TopicManager;
import app.dialog.AlertDialogFactory;
import app.disaster.api.CreateHazardManagerRequest;
import app.disaster.api.RegistDeviceRequest;
import app.disaster.api.RemoveHazardManagerRequest;
import app.disaster.api.RemoveInterestLocationRequest;
import app.location.LocationDatabase;
import app.location.LocationInfo;
import app.network.request.ApiRequest;
import app.network.request.HttpRequestTask;
import app.network.request.ResponseHandler;
import app.network.request.ResponseObserver;
import app.network.request.ResultCallback;
import app.util.CommonUtils;
import response.ToolbarResponse;
import response.RetcodeResponse;

/**
 * The same instance listens for check changes on all three boxes and for clicks on the
 * base-station box and the five navigation rows. The ids are told apart with a switch on the view
 * id.
 */
public class ConfigMainFragement extends Fragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Static, so the value is shared by every instance. It is set only through setRegistered, from
     * the hazard-manager create and delete replies.
     */
    public static boolean registered;
    /**
     * Holds the disposable of each request sent from this fragment until finishRequest removes it.
     * onBackKey reads its size to decide whether Back is consumed.
     */
    public CompositeDisposable apiManager;
    public FragmentManager fragmentManager;
    /**
     * Created in onCreateView. Every request method in this fragment runs through it, so none of
     * them may be called before the view exists.
     */
    public HttpRequestTask requestQueue;
    /**
     * These codes only tag the intents and permission requests this fragment starts.
     * onActivityResult uses them to decide what to handle here and what to pass on to a child
     * screen.
     */
    public final int overlayRequestCode = 110;
    public final int locationRequestCode = 120;
    public final int notificationRequestCode = 121;
    public final int backgroundLocationRequestCode = 122;
    public final int settingsRequestCode = 150;
    public final int weatherSettingsRequestCode = 151;
    public CheckBox baseStationCheckBox;
    public CheckBox pushCheckBox;
    public CheckBox weatherCheckBox;
    public TextView versionTextView;
    /**
     * Set when the background-location dialog had to send the user off to grant permissions. The
     * next updateViews finishes the setup if the permissions are now granted, and clears the flag
     * either way, so the check is made once.
     */
    public boolean needsLocationSetup = false;

    /**
     * Reply to registerDevicePush. On retcode "1" the stored push flag becomes the value that was
     * sent; on any other retcode it becomes the opposite. Example: sending true and getting "0"
     * stores false.
     */
    public ResultCallback pushCallback = (ApiRequest request, ResponseHandler response) -> {
        finishRequest(request);
        if (response != null) {
            RegistDeviceRequest registerRequest = (RegistDeviceRequest) request;
            ToolbarResponse registDeviceResponse = (ToolbarResponse) response;

            // Only retcode "1" counts as success. Any other string, including a different
            // success-like value, takes the failure branch.
            if (registDeviceResponse.getRetcode().equals("1")) {
                Log.i("configMain","##### API_SUCCESS ...");
                AppPrefs.setPushAgreed(getActivity(), registerRequest.getDisasterBreakingNewsPush());
            } else {
                Log.i("configMain","##### API_FAILED ...");
                // The stored flag is set from the request, not left alone. enablePushAlarm stores
                // true before sending, so a failed "true" request is rolled back to false here.
                AppPrefs.setPushAgreed(getActivity(), !registerRequest.getDisasterBreakingNewsPush());
            }
        }

        // This runs even when the response is null, so the boxes are redrawn from the stored prefs
        // after a failed call too.
        updateViews();
    };

    /**
     * Same pattern as pushCallback, for the weather flag sent by registerDeviceWeather.
     */
    public ResultCallback weatherCallback = (ApiRequest request, ResponseHandler response) -> {
        finishRequest(request);
        if (response != null) {
            RegistDeviceRequest registerRequest = (RegistDeviceRequest) request;
            ToolbarResponse registDeviceResponse = (ToolbarResponse) response;

            if (registDeviceResponse.getRetcode().equals("1")) {
                AppPrefs.setWeatherPushAgreed(getActivity(), registerRequest.getWeatherAccidentPush());
            } else {
                AppPrefs.setWeatherPushAgreed(getActivity(), !registerRequest.getWeatherAccidentPush());
            }
        }

        updateViews();
    };

    /**
     * Same pattern for the receive-location flag sent by registerDeviceLocation. updateViews shows
     * the base-station box checked only when this flag and the background-location pref are both
     * true.
     */
    public ResultCallback locationCallback = (ApiRequest request, ResponseHandler response) -> {
        finishRequest(request);
        if (response != null) {
            RegistDeviceRequest registerRequest = (RegistDeviceRequest) request;
            ToolbarResponse registDeviceResponse = (ToolbarResponse) response;

            if (registDeviceResponse.getRetcode().equals("1")) {
                AppPrefs.setReceiveLocation(getActivity(), registerRequest.getReceiveLocation());
            } else {
                AppPrefs.setReceiveLocation(getActivity(), !registerRequest.getReceiveLocation());
            }
        }

        updateViews();
    };

    public ResultCallback settingsCallback = (ApiRequest request, ResponseHandler response) -> {
        finishRequest(request);
        if (response != null) {
            // no response handled by this callback can be converted
            throw new ClassCastException();
        }
    };

    /**
     * Reply to createHazardManager. Success sets the static registered flag and shows a
     * confirmation when both localized strings are found. Unlike the push callbacks, the view is
     * redrawn only when a response arrived.
     */
    public ResultCallback registerCallback = (ApiRequest request, ResponseHandler response) -> {
        finishRequest(request);

        if (response != null) {
            RetcodeResponse retcodeResponse = (RetcodeResponse) response;

            if (retcodeResponse.getRetcode().equals("1")) {
                setRegistered(true);

                // A missing title or body string skips the dialog silently; the registration
                // result is kept either way.
                NotificationStrings notificationStrings = NotificationStrings.getInstance(getActivity());
                NotificationMessage titleString = notificationStrings.find("NML_REGISTER2_TITLE");
                NotificationMessage bodyString = notificationStrings.find("NML_REGISTER2_BODY");

                if (titleString != null && bodyString != null) {
                    Dialog dialog = AlertDialogFactory.createConfirmDialog(getActivity(), titleString.getValue(), bodyString.getValue(), null);
                    dialog.show();
                }
            } else {
                setRegistered(false);
            }

            // Called inside the null check, so a request that got no response leaves the boxes as
            // they are.
            updateViews();
        }
    };

    /**
     * Positive-button handler that starts createHazardManager. Any other button does nothing.
     */
    public DialogInterface.OnClickListener createHazardManagerListener = (DialogInterface dialog, int which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            createHazardManager();
        }
    };

    /**
     * Reply to removeHazardManager; the mirror of registerCallback. Success clears registered and
     * shows the delete confirmation, and any other retcode sets registered back to true.
     */
    public ResultCallback deleteCallback = (ApiRequest request, ResponseHandler response) -> {
        finishRequest(request);
        if (response != null) {
            RetcodeResponse retcodeResponse = (RetcodeResponse) response;

            if (retcodeResponse.getRetcode().equals("1")) {
                setRegistered(false);
                NotificationStrings notificationStrings = NotificationStrings.getInstance(getActivity());

                NotificationMessage titleString = notificationStrings.find("NML_DELETE2_TITLE");
                NotificationMessage bodyString = notificationStrings.find("NML_DELETE2_BODY");

                if (titleString != null && bodyString != null) {
                    Dialog dialog = AlertDialogFactory.createConfirmDialog(getActivity(), titleString.getValue(), bodyString.getValue(), null);
                    dialog.show();
                }
            } else {
                // A failed removal leaves the device counted as registered.
                setRegistered(true);
            }
            updateViews();
        }
    };

    public DialogInterface.OnClickListener removeHazardManagerListener = (DialogInterface dialog, int which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            removeHazardManager();
        }
    };

    /**
     * Answer to the disaster-push consent dialog. Agree runs the full enable path. Disagree leaves
     * the stored push flag false, because enablePushAlarm never ran, and undoes the local
     * subscriptions.
     */
    public DialogInterface.OnClickListener pushAgreeListener = (DialogInterface dialog, int which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            enablePushAlarm();
        } else {
            if (!AppPrefs.isWeatherPushAgreed(getActivity())) {
                // 위치를 이용한 푸시 알림을 비활성화

                clearLocationRegistrations();
            }

            // The stored flag is still false, so the check change this fires hits the equality
            // guard in onCheckedChanged and sends nothing.
            pushCheckBox.setChecked(false);

            // Both the emergency topic and the disaster topic from resources are dropped here,
            // while disablePushAlarm drops only the emergency topic.
            TopicManager.INSTANCE.unsubscribeTopic("topic_emergency");
            TopicManager.INSTANCE.unsubscribeTopic(getString(R.string.fcm_topic_disaster));
        }
    };

    public DialogInterface.OnClickListener weatherAgreeListener = (DialogInterface dialog, int which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            enableWeatherPush();
        } else {
            disableWeatherPush();
        }
    };

    /**
     * Answer to the background-location dialog shown by onClick. Yes with all permissions granted
     * turns location receipt on at once. Yes without them opens the permission flow and leaves the
     * rest to updateViews. No leaves the box unchecked.
     */
    public DialogInterface.OnClickListener backgroundLocationListener = (DialogInterface dialog, int which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // With the permissions present, the server flag, the local pref and the box are all
            // turned on together.
            if (checkLocationPermissions()) {
                registerDeviceLocation(true);
                AppPrefs.setBackgroundLocationAllowed(getActivity(), true);

                baseStationCheckBox.setChecked(true);
                
                ((MainActivity)getActivity()).hasLastLocation = ((MainActivity)getActivity()).syncCachedLocation();
                // The host must be MainActivity. If it has no cached location, live updates are
                // started before the home screen is reloaded.
                if (!((MainActivity)getActivity()).hasLastLocation) {
                    ((MainActivity)getActivity()).startLocationUpdates();
                }
                ((MainActivity)getActivity()).reloadHome();

            } else {
                // The flag is set after the request is started so that the next updateViews, which
                // runs from onResume when the user comes back, checks the permissions again.
                requestBackgroundLocation();
                needsLocationSetup = true;
            }
        } else {
            // Unchecking the box here reaches onCheckedChanged with false, which cancels the
            // location worker.
            baseStationCheckBox.setChecked(false);
        }
    };

    /**
     * Reply to one removeInterestLocation call; clearLocationRegistrations sends one such call per
     * interest location. On success the local row is marked as no longer an interest and its push
     * group is unregistered.
     */
    public ResultCallback groupUnregisterCallback = (ApiRequest request, ResponseHandler response) -> { 
        finishRequest(request);
        if (response != null) {
            RemoveInterestLocationRequest removeInterestLocationRequest = (RemoveInterestLocationRequest) request;
            RetcodeResponse retcodeResponse = (RetcodeResponse) response;

            if (retcodeResponse.getRetcode().equals("1")) {
                LocationDatabase locationDatabase = LocationDatabase.getInstance(getActivity());
                // findById must find the row here. A null result would fail at setInterest.
                LocationInfo locationInfo = locationDatabase.findById(removeInterestLocationRequest.getLocationId());
                locationInfo.setInterest(false);
                locationDatabase.updateInterest(locationInfo);

                // The group id is the first nine characters of the location id, so the id must be
                // at least nine characters long or substring throws. Example: the id "1234567890"
                // gives group "123456789".
                String groupId = removeInterestLocationRequest.getLocationId().substring(0, 9);
                Log.e("upns", "unregister group id =" + groupId);

                // Only a successful server removal unregisters the group. A failed reply keeps
                // both the local interest flag and the group.
                PushManager2.getInstance().unregisterGroup(getActivity(), groupId);
            }
        }
    };

    /**
     * Dialog handler that sends the user to this app's system details screen. The
     * weatherSettingsRequestCode result comes back in onActivityResult, which then runs
     * enableWeatherPush.
     */
    public DialogInterface.OnClickListener weatherSettingsListener = (DialogInterface dialog, int which) -> {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);

            startActivityForResult(intent, weatherSettingsRequestCode);
        }
    };

    /**
     * Same as weatherSettingsListener, but the return runs enablePushAlarm through
     * settingsRequestCode.
     */
    public DialogInterface.OnClickListener pushSettingsListener = (DialogInterface dialog, int which) -> {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);

            startActivityForResult(intent, settingsRequestCode);
        }
    };

    /**
     * Called when neither push type still needs location groups. It sends one server removal per
     * stored interest location; each reply is handled by groupUnregisterCallback.
     */
    public void clearLocationRegistrations() {
        LocationDatabase locationDatabase = LocationDatabase.getInstance(getActivity());
        locationDatabase.findById("0000000000");

        // 관심그룹을 서버에서 제거
        List<LocationInfo> locations = locationDatabase.getInterestLocations(true);
        // With an empty list no request is sent, but group "0" below is still unregistered.
        if (locations.size() > 0) {
            for (LocationInfo location : locations) {
                removeInterestLocation(location.getId());
            }
        }

        // 그룹이 삭제됐음을 클라이언트에 알림
        // This runs at once, not after the removal replies arrive. It pairs with registerGroup(...,
        // "0") in enablePushAlarm and enableWeatherPush.
        PushManager2.getInstance().unregisterGroup(getActivity(), "0");
    }

    /**
     * Starts the server registration whose reply goes to registerCallback. Each request method
     * keeps this order: build the request and an empty response, wrap them in a ResponseObserver
     * with the callback, run it on requestQueue, then track its disposable in apiManager.
     */
    public final void createHazardManager() {
        CreateHazardManagerRequest request = new CreateHazardManagerRequest(getActivity());
        RetcodeResponse response = new RetcodeResponse();
        ResponseObserver observer = new ResponseObserver(getActivity(), request, response, registerCallback);
        requestQueue.execute(observer);
        apiManager.add(observer.getDisposable());
    }

    /**
     * On API 29 and later this requests the background-location permission directly, unless a
     * rationale should be shown for coarse location; in that case, and on older versions, it opens
     * this app's system details screen. Nothing here waits for the outcome; needsLocationSetup and
     * updateViews pick it up on return.
     */
    public final void requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= 29) {
            // Android reports that a rationale should be shown once the user has refused the
            // permission before. In that case the user is sent to the settings screen instead of
            // getting another system prompt.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        backgroundLocationRequestCode);
            } else {
                // 백그라운드 사용 권한을 선택할 수 있는 메뉴가 현재 어플리케이션의 설정 밑으로 설정화면을 자동으로 이동한다.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Sends all three server flags, taking the weather and receive-location values from AppPrefs
     * so that only the disaster-push flag changes. The reply goes to pushCallback.
     */
    public final void registerDevicePush(boolean bPush) {
        Log.i("advancedream", "##### ReceiveLocation="+AppPrefs.isReceiveLocation(getActivity()));

        RegistDeviceRequest request = new RegistDeviceRequest(getActivity());
        request.setDisasterBreakingNewsPush(bPush);
        // The current weather flag is sent as well, so the server does not fall back to a default
        // for it.
        request.setWeatherAccidentPush(AppPrefs.isWeatherPushAgreed(getActivity()));
        // 기존 값이 변하지 않도록 기존 값을 유지한다.
        request.setReceiveLocation(AppPrefs.isReceiveLocation(getActivity()));
        request.setChange(true);

        ToolbarResponse response = new ToolbarResponse();

        ResponseObserver observer = new ResponseObserver(getActivity(), request, response, pushCallback);
        requestQueue.execute(observer);
        apiManager.add(observer.getDisposable());
    }

    /**
     * Changes only the receive-location flag on the server; both push flags are copied from
     * AppPrefs. The reply goes to locationCallback.
     */
    public final void registerDeviceLocation(boolean bReceiveLocation) {
        RegistDeviceRequest request = new RegistDeviceRequest(getActivity());
        request.setDisasterBreakingNewsPush(AppPrefs.isPushAgreed(getActivity()));
        request.setWeatherAccidentPush(AppPrefs.isWeatherPushAgreed(getActivity()));
        request.setReceiveLocation(bReceiveLocation);
        request.setChange(true);

        ToolbarResponse response = new ToolbarResponse();

        ResponseObserver observer = new ResponseObserver(getActivity(), request, response, locationCallback);
        requestQueue.execute(observer);
        apiManager.add(observer.getDisposable());
    }

    /**
     * Changes only the weather flag; disaster push and receive-location are copied from AppPrefs.
     * The reply goes to weatherCallback.
     */
    public final void registerDeviceWeather(boolean bPush) {
        RegistDeviceRequest request = new RegistDeviceRequest(getActivity());
        request.setDisasterBreakingNewsPush(AppPrefs.isPushAgreed(getActivity()));
        request.setWeatherAccidentPush(bPush);
        request.setReceiveLocation(AppPrefs.isReceiveLocation(getActivity()));
        request.setChange(true);

        ToolbarResponse response = new ToolbarResponse();

        ResponseObserver observer = new ResponseObserver(getActivity(), request, response, weatherCallback);
        requestQueue.execute(observer);
        apiManager.add(observer.getDisposable());
    }

    /**
     * Sends the hazard-manager removal whose reply goes to deleteCallback.
     */
    public final void removeHazardManager() {
        RemoveHazardManagerRequest request = new RemoveHazardManagerRequest(getActivity());
        RetcodeResponse response = new RetcodeResponse();

        ResponseObserver observer = new ResponseObserver(getActivity(), request, response, deleteCallback);
        requestQueue.execute(observer);
        apiManager.add(observer.getDisposable());
    }

    /**
     * Removes one interest location from the server with interest type 1. The location id is read
     * back from the request in groupUnregisterCallback.
     */
    public final void removeInterestLocation(String locationId) {
        RemoveInterestLocationRequest request = new RemoveInterestLocationRequest(getActivity());
        request.setInterestType(1);
        request.setLocationId(locationId);
        RetcodeResponse response = new RetcodeResponse();
        ResponseObserver observer = new ResponseObserver(getActivity(), request, response, groupUnregisterCallback);
        requestQueue.execute(observer);
        apiManager.add(observer.getDisposable());
    }

    /**
     * Turns disaster push on locally first and then tells the server. The stored flag is true
     * before the reply arrives, and pushCallback reverses it if the server rejects the change.
     */
    public final void enablePushAlarm() {
        pushCheckBox.setChecked(true);
        // The pref is written right after the box is checked. If the box change reaches
        // onCheckedChanged first, it sees a value that differs from the stored one, which is why
        // the consent dialog path runs before this method.
        AppPrefs.setPushAgreed(getActivity(), true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // On API 29 and later, drawing over other apps needs a separate grant. The settings
            // screen is opened only when it is missing, and its result code is one that
            // onActivityResult handles itself.
            if (!Settings.canDrawOverlays(getActivity())) {
                // Ask for permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, overlayRequestCode);
            }
        }

        // 재난문자를 받겠다고 했으면 긴급재난정보는 수신한다.
        TopicManager.INSTANCE.subscribeTopic("topic_emergency");

        // The server call and the group "0" registration run even if the overlay settings screen
        // was just opened.
        registerDevicePush(true);
        PushManager2.getInstance().registerGroup(getActivity(), "0");
    }

    /**
     * Subscribes to the weather topic both through FirebaseMessaging and through TopicManager,
     * then registers the weather flag and group "0". The weather box itself is not checked here;
     * it changes when the reply's updateViews reads the pref.
     */
    public final void enableWeatherPush() {
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.fcm_topic_weather));
        TopicManager.INSTANCE.subscribeTopic("topic_weather");

        registerDeviceWeather(true);
        PushManager2.getInstance().registerGroup(getActivity(), "0");
    }

    /**
     * Unlike enablePushAlarm, the stored flag is not changed here. It turns false only when
     * pushCallback gets the server's reply.
     */
    public final void disablePushAlarm() {
        // With weather push already off, no push type is left that needs the interest groups.
        if (!AppPrefs.isWeatherPushAgreed(getActivity())) {
            clearLocationRegistrations();
        }
        // Sends false for disaster push. If the server rejects it, pushCallback stores true again
        // and the box is checked back.
        registerDevicePush(false);

        TopicManager.INSTANCE.unsubscribeTopic("topic_emergency");
    }

    /**
     * The weather counterpart of disablePushAlarm; the stored flag likewise waits for
     * weatherCallback. The location groups are cleared only when disaster push is also off.
     */
    public final void disableWeatherPush() {
        if (!AppPrefs.isPushAgreed(getActivity())) {
            clearLocationRegistrations();
        }

        registerDeviceWeather(false);

        TopicManager.INSTANCE.unsubscribeTopic("topic_weather");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.fcm_topic_weather));

        // The stored weather flag is still true at this point, so this check change does reach
        // onCheckedChanged, which calls disableWeatherPush again when the box was still checked.
        weatherCheckBox.setChecked(false);
    }

    /**
     * Redraws the three boxes and the version text from AppPrefs. Because the listeners are
     * attached, every box whose state changes here also fires onCheckedChanged.
     */
    public final void updateViews() {
        boolean bReceiveLocation = false;
        if (AppPrefs.isReceiveLocation(getActivity()) && AppPrefs.isBackgroundLocationAllowed(getActivity())) {
            bReceiveLocation = true;
        }

        // These copy the stored values, so the equality guards in onCheckedChanged make them
        // no-ops for the push and weather boxes.
        pushCheckBox.setChecked(AppPrefs.isPushAgreed(getActivity()));
        weatherCheckBox.setChecked(AppPrefs.isWeatherPushAgreed(getActivity()));
        baseStationCheckBox.setChecked(bReceiveLocation);


        // Finishes the yes-path of backgroundLocationListener once the user has come back with the
        // permissions granted. If they are still missing, the box stays off and the flag is
        // dropped anyway.
        if (needsLocationSetup) {
            if (checkLocationPermissions()) {
                AppPrefs.setBackgroundLocationAllowed(getActivity(), true);
                baseStationCheckBox.setChecked(true);

                registerDeviceLocation(true);
            }
            // Cleared outside the permission check, so a refused permission does not bring the
            // dialog back on the next resume.
            needsLocationSetup = false;
        }

        Log.d("configMain","isPushAlarmAgree? "+AppPrefs.isPushAgreed(getActivity()));
        Log.d("configMain","isPushWeatherAlarmAgree? "+AppPrefs.isWeatherPushAgreed(getActivity()));

        // version
        versionTextView.setText(CommonUtils.getAppVersion(getActivity()));
    }

    /**
     * Results for the two settings dialogs re-run the matching enable method whatever the
     * resultCode. Results for codes this fragment does not own go to the child screen on top of
     * the back stack.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A return from the settings screen turns push on even if the user changed nothing there.
        if (requestCode == settingsRequestCode) {
            enablePushAlarm();
        }

        if (requestCode == weatherSettingsRequestCode) {
            enableWeatherPush();
        }

        // These four codes are handled above or need nothing; any other code is passed on.
        if (requestCode == overlayRequestCode || requestCode == locationRequestCode || requestCode == settingsRequestCode || requestCode == weatherSettingsRequestCode) {
            // 처리 필요 없음
        } else {
            // This lookup works because each openXxxConfig method uses the same string as both the
            // fragment tag and the back stack entry name. The back stack must hold at least one
            // entry, or the index is -1 and the call throws.
            String tag =fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            fragmentManager.findFragmentByTag(tag).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles user taps and programmatic setChecked calls the same way. For the push and weather
     * boxes a change matching the stored pref is ignored, and only a real difference starts the
     * consent dialog or the disable path.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.pushConfigCheckBox:
                // Example: updateViews checks the box while the pref is already true; the values
                // are equal and nothing is sent.
                if (isChecked != AppPrefs.isPushAgreed(getActivity())) {
                    if (isChecked) {

                        Log.d("configMain","isChecked ");
                        NotificationStrings notificationStrings = NotificationStrings.getInstance(getActivity());
                        NotificationMessage titleString = notificationStrings.find("NML_PUSH_TITLE");
                        NotificationMessage bodyString = notificationStrings.find("NML_PUSH_BODY");

                        if (titleString != null && bodyString != null) {
                            Dialog dialog = AlertDialogFactory.createChoiceDialog(getActivity(),
                                    titleString.getValue(), bodyString.getValue(),
                                    getString(R.string.agree), getString(R.string.disagree), pushAgreeListener);
                            dialog.show();
                        } else {
                            // Without localized dialog strings, push is enabled at once without
                            // asking for consent.
                            enablePushAlarm();
                        }
                    } else {
                        Log.d("configMain","unsubscribe ");
                        disablePushAlarm();
                    }
                }
                break;
            case R.id.pushWeatherConfigCheckBox:
                if (isChecked != AppPrefs.isWeatherPushAgreed(getActivity())) {
                    if (isChecked) {
                        NotificationStrings notificationStrings = NotificationStrings.getInstance(getActivity());
                        NotificationMessage titleString = notificationStrings.find("NML_WEATHER_PUSH_TITLE");
                        NotificationMessage bodyString = notificationStrings.find("NML_WEATHER_PUSH_BODY");

                        if (titleString != null && bodyString != null) {
                            Dialog dialog = AlertDialogFactory.createChoiceDialog(getActivity(),
                                    titleString.getValue(), bodyString.getValue(),
                                    getString(R.string.agree), getString(R.string.disagree), weatherAgreeListener);
                            dialog.show();
                        } else {
                            enableWeatherPush();
                        }
                    } else {
                        disableWeatherPush();
                    }
                }
                break;
            // Unlike the other two boxes this case does not compare with AppPrefs. A checked box
            // schedules the location worker only when the location permissions are all granted;
            // every other case cancels the worker and drops all topics.
            case R.id.pushBaseStationCheckBox:
                // A check without the permissions falls into the else branch, so the worker is
                // never scheduled without them.
                if (isChecked && checkLocationPermissions()) {
                    LocationWorker.Companion.schedule();
                } else {
                    LocationWorker.Companion.cancel();

                    // Only what is on is turned off: a tap on the box runs this branch before its
                    // dialog, and an "off" sent then could be answered after the dialog's "on".
                    if (AppPrefs.isReceiveLocation(getActivity())) {
                        registerDeviceLocation(false);
                    }

                    // Every topic known to TopicManager is dropped, including the emergency and
                    // weather topics, not only location-related ones.
                    TopicManager.INSTANCE.unsubscribeAll();
                }
                break;
        }
    }

    /**
     * For the base-station box this runs after onCheckedChanged has already reacted to the toggle.
     * The other ids each open one child screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pushBaseStationCheckBox:
                // Both prefs true means location receipt is already on, so no dialog is shown.
                // Otherwise the background-location consent dialog asks the user to choose the
                // always-allow location option.
                if (AppPrefs.isBackgroundLocationAllowed(getActivity())
                        && AppPrefs.isReceiveLocation(getActivity())) {
                    // do nothing
                } else {
                    String dialogMsg = getString(R.string.bakgrd_location_msg)
                            + "\n*[권한]-[위치]-[항상허용] 선택";
                    Dialog dialog = AlertDialogFactory.createChoiceDialog(getActivity(),
                            getString(R.string.bakgrd_location_title), dialogMsg,
                            getString(R.string.yes), getString(R.string.no), backgroundLocationListener);
                    dialog.show();
                }
                // The box is forced off right after each tap. It becomes checked again only
                // through the dialog's yes path or through updateViews reading the prefs.
                baseStationCheckBox.setChecked(false);
                break;
            case R.id.pushTypeConfigBtn:
                openTypeConfig();
                break;
            case R.id.pushLocationConfigBtn:
                openLocationConfig();
                break;
            case R.id.pushAlarmBtn:
                openAlarmConfig();
                break;
            case R.id.pushNotiBtn:
                openNotiConfig();
                break;
            case R.id.privatePolicyBtn:
                Log.d("configMain","onClick: privatePolicyBtn");
                openPolicyConfig();
                break;
        }
    }

    /**
     * Binds the views and listeners, creates the request plumbing, and draws the initial state.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_config_main, container, false);

        // The manager that holds this fragment. The child screens replace contentLayout2 in it,
        // and onActivityResult reads its back stack.
        fragmentManager = getFragmentManager();

        pushCheckBox = view.findViewById(R.id.pushConfigCheckBox);
        // Listeners are attached before updateViews runs below, so the first redraw already passes
        // through onCheckedChanged.
        pushCheckBox.setOnCheckedChangeListener(this);

        weatherCheckBox = view.findViewById(R.id.pushWeatherConfigCheckBox);
        weatherCheckBox.setOnCheckedChangeListener(this);

        baseStationCheckBox = view.findViewById(R.id.pushBaseStationCheckBox);
        baseStationCheckBox.setOnCheckedChangeListener(this);
        baseStationCheckBox.setOnClickListener(this);

        RelativeLayout typeConfigBtn = view.findViewById(R.id.pushTypeConfigBtn);
        typeConfigBtn.setOnClickListener(this);

        RelativeLayout locationConfigBtn = view.findViewById(R.id.pushLocationConfigBtn);
        locationConfigBtn.setOnClickListener(this);

        RelativeLayout alarmConfigBtn = view.findViewById(R.id.pushAlarmBtn);
        alarmConfigBtn.setOnClickListener(this);

        RelativeLayout notiConfigBtn = view.findViewById(R.id.pushNotiBtn);
        notiConfigBtn.setOnClickListener(this);

        RelativeLayout policyBtn = view.findViewById(R.id.privatePolicyBtn);
        policyBtn.setOnClickListener(this);

        versionTextView = view.findViewById(R.id.versionTextView);

        // Created before updateViews because a redraw can start a server request that needs both
        // objects.
        apiManager = new CompositeDisposable();
        requestQueue = new HttpRequestTask(getActivity());


        // onResume calls updateViews again, so the screen is drawn twice on first display.
        updateViews();


        return view;
    }

    /**
     * Reacts only to the two settings codes by re-running the matching enable method; any other
     * request code is ignored. requestBackgroundLocation asks through the activity, so its result
     * is not delivered here.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == settingsRequestCode) {
            enablePushAlarm();
            return;
        }

        if (requestCode == weatherSettingsRequestCode) {
            enableWeatherPush();
            return;
        }
    }

    /**
     * Redraws on every return to the screen; this is also where needsLocationSetup is acted on
     * after a trip to the system settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBackKey();
    }

    /**
     * Reads permissions through the application context from GlobalRef rather than the fragment's
     * activity. Coarse location is always required, and on API 29 and later background location is
     * needed too. Example: on API 30 with coarse granted and background denied, the result is
     * false.
     */
    public final boolean checkLocationPermissions() {
        int coarseLocationResult = ContextCompat.checkSelfPermission(GlobalRef.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean bHasLocationPermissions = coarseLocationResult == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= 29) {
            int backgroundLocationResult = ContextCompat.checkSelfPermission(GlobalRef.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // &= keeps a false from the coarse check; both permissions must be granted for true.
            bHasLocationPermissions &= backgroundLocationResult == PackageManager.PERMISSION_GRANTED;
        }

        return bHasLocationPermissions;
    }

    /**
     * Replaces this screen with the alarm settings and adds it to the back stack under the same
     * name as its tag. The four other open methods follow the same pattern, which onActivityResult
     * relies on.
     */
    public final void openAlarmConfig() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contentLayout2, new ConfigAlarmFragment(), "configAlarm");
        transaction.addToBackStack("configAlarm");
        transaction.commit();
    }

    public final void openLocationConfig() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contentLayout2, new ConfigLocationFragment(), "configLocation");
        transaction.addToBackStack("configLocation");
        transaction.commit();
    }

    public final void openNotiConfig() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contentLayout2, new ConfigNotiFragment(), "configNoti");
        transaction.addToBackStack("configNoti");
        transaction.commit();
    }

    public final void openPolicyConfig() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contentLayout2, new ConfigPolicyFragment(), "configPolicy");
        transaction.addToBackStack("configPolicy");
        transaction.commit();
    }

    public final void openTypeConfig() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contentLayout2, new ConfigTypeFragment(), "configType");
        transaction.addToBackStack("configType");
        transaction.commit();
    }

    /**
     * Consumes only the release of Back, and only while apiManager still holds request
     * disposables; every other key event is left to normal handling.
     */
    public final boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // A null apiManager, before onCreateView, or an empty one lets Back through.
            if (apiManager != null
                    && apiManager.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The root view must be focusable in touch mode and hold focus, or its key listener receives
     * no Back events. requireView means this may only run once the view exists, as it does in
     * onViewCreated.
     */
    public final void setupBackKey() {
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener((v, keyCode, event) -> onBackKey(v, keyCode, event));
    }

    /**
     * Writes the static flag, so the change is visible to every instance and survives this
     * fragment's view.
     */
    public static void setRegistered(boolean bRegistered) {
        registered = bRegistered;
    }

    /**
     * Called first in every callback, so the request no longer counts as pending for onBackKey
     * even if the rest of the callback fails. Nothing is removed when apiManager has not been
     * created yet.
     */
    public void finishRequest(ApiRequest request) {
        if (request != null && apiManager != null) {
            apiManager.remove(request.getDisposable());
        }
    }
}
