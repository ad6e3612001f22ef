/*
 * Screen for choosing where alerts come from: nationwide (mode 0), chosen interest areas (mode 1)
 * or neither (-1). On creation it syncs the location table from the server since the last stored
 * timestamp, then fetches the server's interest list, rebuilds local interest flags, derives the
 * mode, and subscribes topics and push groups to match. Checkbox changes and add or remove actions
 * update the local table, push topics and groups, and send register or unregister requests whose
 * callbacks copy selectedMode into savedMode, store it in AppPrefs and redraw. Every request goes
 * through apiExecutor and stays in pendingRequests until its callback runs, and while any is
 * pending the back key is swallowed.
 */
package org.dalnoza.app.disastersafety.config.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kr.go.nema.disasteralert_new.R;

import disposable.CompositeDisposable;
import push.PushManager2;
import prefs.AppPrefs;

import app.dialog.AlertDialogFactory;
import app.disaster.api.CreateInterestLocationRequest;
import app.disaster.api.GetInterestLocationListRequest;
import app.disaster.api.LocationListRequest;
import app.disaster.api.RemoveInterestLocationRequest;
import app.location.LocationDatabase;
import app.location.LocationInfo;
import app.location.StringUtils;
import app.analytics.LocationSyncStamp;
import app.core.TopicManager;
import app.network.request.ApiRequest;
import app.network.request.HttpRequestTask;
import app.network.request.ResponseHandler;
import app.network.request.ResponseObserver;
import app.network.request.ResultCallback;
import response.LocationListResponse;
import response.LocationSearchResponse;
import response.RetcodeResponse;

public class ConfigLocationFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private final static String TAG_LOG = "configLocation";

	public CheckBox nationalCheckBox;
	public CheckBox wishAreaCheckBox;

	/** 관심지역 목록 */
	public LinearLayout wishListLayout;

	public TextView limitTextView;
	public Button addLocationButton;

	/** 관심지역 수신 모드 (-1:지정안함, 0:전국, 1:관심지역) */
	public int savedMode;

	/** 선택한 관심지역 수신 모드 (-1:지정안함, 0:전국, 1:관심지역) */
	public int selectedMode;

	/**
	 * Disposables of requests not yet answered. Each callback removes its own via finishRequest, a
	 * non-empty set blocks the back key, and onDestroyView disposes them all.
	 */
	public CompositeDisposable pendingRequests;
	/**
	 * One executor, built in onCreateView, runs every request of this screen, so it and
	 * pendingRequests must exist before any request method is called.
	 */
	public HttpRequestTask apiExecutor;
	public LocationSyncStamp locationSyncStamp;

	/**
	 * Guards requestLocationList: while this is true, a further call returns without sending.
	 */
	public boolean loading = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupBackKey();
	}

	/**
	 * Back 키 입력을 받기 위해 View 에 포커스를 주고 Key 리스너를 등록한다.
	 */
	private void setupBackKey()
	{
		View view = requireView();

		// The root view must be focusable and focused, or its key listener receives no back key
		// events.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener((v, keyCode, event) -> onBackKey(v, keyCode, event));
	}

	/**
	 * Back 버튼 처리
	 */
	private boolean onBackKey(View v, int keyCode, KeyEvent event)
	{
		// Only the key release is consumed, and only while a request is pending, which keeps the
		// user on this screen until replies arrive; returning false lets normal back handling run.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
			if (pendingRequests != null && pendingRequests.size() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 위치정보 목록 Callback
	 */
	public ResultCallback timestampSyncCallback = new ResultCallback() {
		@Override
		public void onResult(ApiRequest request, ResponseHandler response) {

			// Removed from the pending set before anything else, so the back key is freed as soon
			// as the reply arrives.
			finishRequest(request);

			if(response != null
					&& response.getResponse() != null)
			{
				Log.i(TAG_LOG, "locationListCallback : ##### API_SUCCESS #####");
				LocationSearchResponse r = (LocationSearchResponse)response;
				List<LocationInfo> locations = r.getLocations();
				LocationDatabase db = LocationDatabase.getInstance(getActivity());

				//위치정보 다시 저장
				db.saveLocations(locations, ((LocationListRequest) request).isFullList());

				// Device time, stored as the value the next loadCurrentLocation passes as
				// lastUpdated.
				String currentTimestamp = getTimestamp();
				locationSyncStamp = new LocationSyncStamp(getContext());
				//마지막 연결 시간 저장
				locationSyncStamp.saveTimestamp(currentTimestamp);

				Log.d(TAG_LOG, "currentTimestamp: " + currentTimestamp);
			}

			// Runs whether or not the sync succeeded, so the interest list is fetched after every
			// location sync reply.
			requestLocationList();
		}
	};


	/**
	 * 관심지역 목록 Callback
	 */
	public ResultCallback locationListCallback = new ResultCallback() {
		@Override
		public void onResult(ApiRequest request, ResponseHandler response)
		{
			finishRequest(request);

			if(response != null)
			{
				LocationListResponse r = (LocationListResponse)response;
				List<LocationInfo> list = r.getLocations();

				LocationDatabase db = LocationDatabase.getInstance(getActivity());
				db.resetInterest();
				db.updateInterestAll(list);

				List<LocationInfo> interestList = db.getInterestLocations(true);

				// Any interest area means mode 1. With none, the nationwide row is flagged and the
				// mode becomes 0, unless "none" (-1) is the stored choice. If that row is missing,
				// savedMode keeps its value.
				if(interestList.size() > 0)
				{
					savedMode = 1;
				}
				else if(savedMode != -1)
				{
					//관심 지역이 존재하지 않는다.
					LocationInfo l = db.findById("0000000000");

					if(l != null)
					{
						l.setInterest(true);
						db.updateInterest(l);
						savedMode = 0;
					}
				}

				// Registers groups and topics for the server's list, not for interestList; with an
				// empty list nothing is changed there.
				registerInterestLocations(list);
			}

			// Redraws even when the reply is null, using whatever savedMode holds.
			updateViewState();
		}
	};



	/**
	 * 관심지역 수신 등록 요청
	 */
	public final void requestRegister(String locationId)
	{
		CreateInterestLocationRequest request = new CreateInterestLocationRequest(getActivity());
		// Interest type 1 is used by every register, unregister and list request on this screen.
		request.setInterestType(1);
		request.setLocationId(locationId);

		RetcodeResponse response = new RetcodeResponse();

		ResponseObserver observer = new ResponseObserver(getActivity(), request, response, registerCallback);
		apiExecutor.execute(observer);
		// Tracked so the back key stays blocked until registerCallback runs.
		pendingRequests.add(observer.getDisposable());
	}


	/**
	 * 관심지역 등록 요청 Callback
	 */
	public ResultCallback registerCallback = new ResultCallback() {
		@Override
		public void onResult(ApiRequest request, ResponseHandler response)
		{
			finishRequest(request);

			Log.d(TAG_LOG, "response: " + response);

			if(response != null)
			{
				CreateInterestLocationRequest req = (CreateInterestLocationRequest)request;
				RetcodeResponse r = (RetcodeResponse)response;

				// Only return code "1" changes state; for any other code or a null reply, only the
				// view is redrawn.
				if(r.getRetcode().equals("1"))
				{
					//성공
					LocationDatabase db = LocationDatabase.getInstance(getActivity());

					//특정 지역에 대해 관심지역 설정을 한다.
					LocationInfo l = db.findById(req.getLocationId());
					// Precondition: the id must exist in the local table, since the lookup result
					// is used directly.
					l.setInterest(true);
					db.updateInterest(l);

					String siDo = req.getLocationId().substring(0, 9);

					// The topic is the first two characters of the 9-character prefix followed by
					// seven zeros, so an id starting "123456789" gives "120000000". Ids shorter
					// than nine characters throw at the substring above.
					String topic = siDo.substring(0, 2) + StringUtils.repeat("0", siDo.length()-2);
					Log.d(TAG_LOG, "구독 요청, Topic: " + topic);

					TopicManager.INSTANCE.subscribeTopic(topic);

					// 선택한 관심지역에 대한 그룹 등록
					String groupId = req.getLocationId().substring(0, 9);
					Log.d(TAG_LOG, "locationId: " + siDo);
					Log.d(TAG_LOG, "locationTopic: " + topic);
					Log.e(TAG_LOG, "register group id =" + groupId);
					PushManager2.getInstance().registerGroup(getActivity(), groupId);

					// The mode chosen when the request was sent becomes the stored mode only once
					// the server confirms.
					savedMode = selectedMode;
					AppPrefs.setLocationMode(getActivity(), savedMode);
				}
			}

			updateViewState();
		}
	};




	/**
	 * 관심지역 삭제 요청
	 */
	private void requestUnregister(String locationId)
	{
		RemoveInterestLocationRequest request = new RemoveInterestLocationRequest(getActivity());
		request.setInterestType(1);
		request.setLocationId(locationId);

		RetcodeResponse response = new RetcodeResponse();

		ResponseObserver observer = new ResponseObserver(getActivity(), request, response, unregisterCallback);
		apiExecutor.execute(observer);
		pendingRequests.add(observer.getDisposable());
	}


	/**
	 * 관심지역 해제 요청 Callback
	 */
	public ResultCallback unregisterCallback = new ResultCallback() {
		@Override
		public void onResult(ApiRequest request, ResponseHandler response)
		{
			finishRequest(request);

			if(response != null)
			{
				RemoveInterestLocationRequest req = (RemoveInterestLocationRequest)request;
				RetcodeResponse r = (RetcodeResponse)response;

				// Mirror of registerCallback: clears the flag, unsubscribes the same derived topic
				// and unregisters the 9-character group.
				if(r.getRetcode().equals("1"))
				{
					//성공
					LocationDatabase databaseHelper = LocationDatabase.getInstance(getActivity());

					//특정 지역에 대해 관심지역 설정을 해제한다.
					LocationInfo l = databaseHelper.findById(req.getLocationId());
					l.setInterest(false);
					databaseHelper.updateInterest(l);

					String siDo = req.getLocationId().substring(0, 9);

					String topic = siDo.substring(0, 2) + StringUtils.repeat("0", siDo.length()-2);

					Log.d(TAG_LOG, "구독 해제 요청, Topic: " + topic);

					//unsubscribe
					TopicManager.INSTANCE.unsubscribeTopic(topic);

					// 선택한 관심지역에 대한 그룹 제거
					String groupId = req.getLocationId().substring(0, 9);
					Log.e("upns", "unregister group id =" + groupId);
					PushManager2.getInstance().unregisterGroup(getActivity(), groupId);

					// When unregistering follows a mode change, selectedMode was set before the
					// requests went out, so each successful reply stores that mode.
					savedMode = selectedMode;
					AppPrefs.setLocationMode(getActivity(), savedMode);
				}
			}

			updateViewState();

		}
	};


	public void registerInterestLocations(List<LocationInfo> list)
	{
		// 관심지역으로 등록된 지역들을 그룹에 등록한다.
		if(list != null && list.size() > 0)
		{
			for(LocationInfo info : list)
			{
				// Same derivation as the callbacks: the group is the 9-character prefix, and the
				// topic is its first two characters plus seven zeros.
				String groupId = info.getId().substring(0, 9);
				Log.e("upns", "interest register group id =" + groupId);
				PushManager2.getInstance().registerGroup(getActivity(), groupId);

				String topic = groupId.substring(0, 2) + StringUtils.repeat("0", groupId.length()-2);

				Log.d(TAG_LOG, "구독 요청, Topic: " + topic);

				// 관심지역 수신 요청
				TopicManager.INSTANCE.subscribeTopic(topic);
			}

			// 전국 수신 토픽과 그룹을 해제한다.
			String topic = StringUtils.repeat("0", 9);

			TopicManager.INSTANCE.unsubscribeTopic(topic);

			PushManager2.getInstance().unregisterGroup(getActivity(), "0");
		}
	}

	/**
	 * 요청 및 대기열 삭제
	 */
	public void finishRequest(ApiRequest request)
	{
		// Tolerates a null request, and also a call made before onCreateView has created the set.
		if(request != null && pendingRequests != null) {
			pendingRequests.remove(request.getDisposable());
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_config_location, null);

		// Starts from the stored mode; selectedMode matches it until the user changes a checkbox.
		savedMode = AppPrefs.getLocationMode(getActivity());
		selectedMode = savedMode;

		//백 버튼
		ImageButton btn = v.findViewById(R.id.backBtn);
		btn.setOnClickListener(this);

		//전국 체크박스
		nationalCheckBox = v.findViewById(R.id.setNationalCheckBox);
		// The nationwide box has both listeners. In CompoundButton's click handling the checked
		// change runs before onClick, so onClick sees the mode just chosen.
		nationalCheckBox.setOnCheckedChangeListener(this);
		nationalCheckBox.setOnClickListener(this);

		//관심지역 체크박스
		wishAreaCheckBox = v.findViewById(R.id.setWishAreaCheckBox);
		wishAreaCheckBox.setOnCheckedChangeListener(this);

		//관심지역 레이어
		wishListLayout = v.findViewById(R.id.wishListLayout);

		limitTextView = v.findViewById(R.id.interestLimitTextView);

		//지역추가 버튼
		addLocationButton = v.findViewById(R.id.addLocationBtn);
		addLocationButton.setOnClickListener(this);

		// Created before loadCurrentLocation, which adds the first request to it.
		pendingRequests = new CompositeDisposable();
		apiExecutor = new HttpRequestTask(getActivity());

		loadCurrentLocation();

		return v;
	}

	/** Requests still running when the screen goes are dropped, so none answers a view that is gone. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pendingRequests.dispose();
	}



	/**
	 * 화면에 정보를 표시한다.
	 */
	private void updateViewState()
	{
		// setChecked fires onCheckedChanged whenever a box's state actually changes, so drawing a
		// mode can also run the mode-change logic. Values other than -1, 0 and 1 leave the views
		// as they are.
		switch(savedMode)
		{
			case -1:
			{
				nationalCheckBox.setChecked(false);
				wishAreaCheckBox.setChecked(false);
				wishListLayout.setVisibility(View.GONE);
				limitTextView.setVisibility(View.GONE);
				addLocationButton.setVisibility(View.GONE);
				break;
			}

			case 0: //전국
			{
				nationalCheckBox.setChecked(true);
				wishAreaCheckBox.setChecked(false);
				wishListLayout.setVisibility(View.GONE);
				limitTextView.setVisibility(View.GONE);
				addLocationButton.setVisibility(View.GONE);
				break;
			}

			case 1: //관심지역
			{
				nationalCheckBox.setChecked(false);
				wishAreaCheckBox.setChecked(true);
				wishListLayout.setVisibility(View.VISIBLE);
				limitTextView.setVisibility(View.GONE);
				addLocationButton.setVisibility(View.VISIBLE);

				// Only mode 1 rebuilds the list rows from the local table.
				refreshWishList();

				break;
			}
		}
	}


	/**
	 *  현재 설정된 관심지역을 불러온다.
	 */
	public final void loadCurrentLocation()
	{
		locationSyncStamp = new LocationSyncStamp(getContext());
		// The stored time of the last successful sync is passed to the request; the reply goes to
		// timestampSyncCallback.
		String lastUpdated = locationSyncStamp.getTimestamp();

		LocationListRequest request = new LocationListRequest(lastUpdated);

		LocationSearchResponse response = new LocationSearchResponse();

		ResponseObserver observer = new ResponseObserver(getActivity(), request, response, timestampSyncCallback);
		apiExecutor.execute(observer);
		pendingRequests.add(observer.getDisposable());
	}

	/**
	 * 현재 시간 구하는 함수
	 */
	public final String getTimestamp()
	{
		// Uses the device time zone and locale, giving 14 digits from the year down to the
		// seconds.
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss", Locale.getDefault());
		Date day = new Date();
		String timestamp = sdf.format(day);

		return timestamp;
	}

	/**
	 * 관심지역 목록을 요청한다.
	 */
	private void requestLocationList()
	{
		// A second call, for example after a repeated sync, sends nothing while loading is true.
		if(loading)
		{
			return;
		}

		loading = true;

		GetInterestLocationListRequest request = new GetInterestLocationListRequest(getActivity());
		request.setInterestType(1);

		LocationListResponse response = new LocationListResponse();

		ResponseObserver observer = new ResponseObserver(getActivity(), request, response, locationListCallback);
		apiExecutor.execute(observer);
		pendingRequests.add(observer.getDisposable());

	}

	/**
	 * Event Click Callback
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			//백버튼
			case R.id.backBtn: {
				FragmentManager fm = getFragmentManager();
				//stack 최상단 Fragment 만 제거
				fm.popBackStackImmediate();
				break;
			}

			//관심지역 등록 버튼
			case R.id.addLocationBtn: {
				LocationChooseDialog dialog = new LocationChooseDialog(getActivity(), locationAddCallback);
				dialog.show();

				break;
			}

			case R.id.setNationalCheckBox:{

				// selectedMode is 0 here only when the box was just checked, because
				// onCheckedChanged ran first; unchecking shows nothing. On a check, the notice is
				// shown and versionCode 1 is written to the "MyPrefs" file.
				if(selectedMode == 0) {
					String title = getResources().getString(R.string.area_head);
					String nonAreaBody =  getResources().getString(R.string.non_area_body);
					AlertDialogFactory.createConfirmDialog(getActivity(), title, nonAreaBody, null).show();

					SharedPreferences prefs = getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
					int versionCode = 1;

					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("versionCode", versionCode);
					editor.apply();
				}
				break;
			}

			//관심지역 삭제
			case R.id.removeBtn:
			{
				// The tag is the LocationInfo set on the row in refreshWishList.
				final LocationInfo info = (LocationInfo)view.getTag();

				AlertDialogFactory.createChoiceDialog(
						getActivity(), null,
						getString(R.string.ask_interest_location_remove),
						getString(R.string.confirm), getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Only the positive button sends the removal; the row stays until
								// the reply redraws the list.
								if (i == Dialog.BUTTON_POSITIVE)
								{
									requestUnregister(info.getId());
								}
							}
						}).show();

				break;
			}
		}
	}


	/**
	 * 관심지역 수신 설정
	 */
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		switch (checkBox.getId()) {
			case R.id.setNationalCheckBox: {
				//전국 체크박스가 on 일 경우
				if (isChecked) {
					// Set before any request goes out, so each unregister reply copies 0 into
					// savedMode.
					selectedMode = 0;

					LocationDatabase db = LocationDatabase.getInstance(getActivity());

					//전국 지역에 대해 관심지역 설정을 한다.
					LocationInfo l = db.findById("0000000000");

					if(l != null)
					{
						l.setInterest(true);
						db.updateInterest(l);
					}

					List<LocationInfo> interestList = db.getInterestLocations(true);

					// With interest rows present, the mode is not saved here; unregisterCallback
					// saves it as each removal succeeds. With none, it is saved and drawn at once.
					if(interestList.size() > 0)
					{
						Iterator<LocationInfo> it = interestList.iterator();
						//관심지역은 존재하지만 관심지역 수신이 아닌 경우 관심지역을 삭제한다.
						while(it.hasNext())
						{
							LocationInfo locationInfo = it.next();
							requestUnregister(locationInfo.getId());
						}
					}
					else
					{
						savedMode = 0;
						AppPrefs.setLocationMode(getActivity(), savedMode);

						updateViewState();
					}
					// The nationwide topic (nine zeros) and group "0" are turned on in both
					// branches.
					String siDo = StringUtils.repeat("0", 9);
					//subscribe
					TopicManager.INSTANCE.subscribeTopic(siDo);

					PushManager2.getInstance().registerGroup(getActivity(), "0");

				}
				//전국 체크박스가 on 이 아닐경우
				else {
					// Unchecking keeps mode 1 if interest areas were active; otherwise the mode
					// falls to -1 (none).
					if(savedMode == 1)
					{
						selectedMode = 1;
					}
					else
					{
						selectedMode = -1;
					}

					LocationDatabase db = LocationDatabase.getInstance(getActivity());

					//전국 지역에 대해 관심지역 설정을 해제한다.
					LocationInfo l = db.findById("0000000000");

					if(l != null)
					{
						l.setInterest(false);
						db.updateInterest(l);
					}

					savedMode = selectedMode;

					String siDo = StringUtils.repeat("0", 9);
					//unsubscribe
					TopicManager.INSTANCE.unsubscribeTopic(siDo);
					AppPrefs.setLocationMode(getActivity(), savedMode);

					updateViewState();

					PushManager2.getInstance().unregisterGroup(getActivity(), "0");
				}

				// Returns so the shared save at the end does not run; this branch has either saved
				// the mode itself or left it to the unregister callbacks.
				return;
			}

			case R.id.setWishAreaCheckBox: {
				//관심지역으로 설정했을 경우
				if (isChecked) {
					// The shared save below stores mode 1 and redraws, which shows the list and
					// the add button.
					selectedMode = 1;
					String siDo = StringUtils.repeat("0", 9);

					//unsubscribe with siDo
					TopicManager.INSTANCE.unsubscribeTopic(siDo);

					PushManager2.getInstance().unregisterGroup(getActivity(), "0");
				} else if (!isChecked) //체크 해제의 경우
				{
					// Only mode 1 has areas to remove, and each removal reply stores -1. If the
					// saved mode was 0 or -1, selectedMode is left as it was and the shared save
					// stores it again.
					if (savedMode == 1) {
						LocationDatabase db = LocationDatabase.getInstance(getActivity());

						//등록되어 있는 관심지역을 불러와 삭제한다.
						List<LocationInfo> list = db.getInterestLocations(true);

						if (list.size() > 0) {
							Iterator<LocationInfo> it = list.iterator();

							while (it.hasNext()) {
								LocationInfo info = it.next();

								//서버에 관심지역 삭제 요청
								requestUnregister(info.getId());
							}
						}

						selectedMode = -1;
					}
				}
				break;
			}

			default:
				return;
		}

		// Reached only from the interest-area box; the nationwide case and unknown ids return
		// earlier.
		savedMode = selectedMode;
		AppPrefs.setLocationMode(getActivity(), savedMode);

		updateViewState();
	}

	/**
	 * 지역추가 Callback
	 */
	public LocationChooseDialog.OnLocationSelectedListener locationAddCallback = new LocationChooseDialog.OnLocationSelectedListener()
	{
		@Override
		public void onLocationSelected(Dialog dialog, LocationInfo location)
		{
			// The dialog is closed in every case; a null location means nothing was chosen, so no
			// request is sent.
			dialog.dismiss();

			// 추가를 누른경우
			if(location != null)
			{
				String locationId = location.getId();
				requestRegister(locationId);
			}
		}
	};

	/**
	 * 관심지역 View 를 갱신한다.
	 */
	public final void refreshWishList()
	{
		// Rows are rebuilt from scratch on each call, from the flagged rows of the local table.
		wishListLayout.removeAllViews();

		LocationDatabase db = LocationDatabase.getInstance(getActivity());

		List<LocationInfo> interestList = db.getInterestLocations(true);

		int locationCount = interestList.size();

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for(int i=0;i<locationCount;i++)
		{
			LocationInfo l = interestList.get(i);

			View itemView = inflater.inflate(R.layout.wish_list_item, null);

			String name = l.getName();
			// Underscores in stored names are shown as spaces.
			name = name.replace("_", " ");

			TextView label = itemView.findViewById(R.id.locationTextView);
			label.setText(name);

			Button btn = itemView.findViewById(R.id.removeBtn);
			// The row's LocationInfo rides on the button tag so onClick knows which area to
			// remove.
			btn.setTag(l);
			btn.setOnClickListener(this);

			wishListLayout.addView(itemView);
		}
	}
}
