/*
 * Second step of SMS verification: it reads the carrier, phone number and server sequence that the
 * request screen put in its arguments, then sends the typed code together with that sequence. On a
 * "1" return code it records the phone as verified and tells the host activity. The resend button
 * asks for a new code with the same carrier and number and swaps in the new sequence, so the next
 * check pairs the code with the latest request. Replies come back through the two callback fields,
 * and a null reply is ignored.
 */
package org.dalnoza.app.disastersafety.config.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import kr.go.nema.disasteralert_new.R;

import org.dalnoza.app.disastersafety.main.MainActivity;

import app.dialog.AlertDialogFactory;
import app.disaster.api.ConfirmSmsRequest;
import app.disaster.api.RequestSmsAuthRequest;
import app.network.request.ApiRequest;
import app.network.request.HttpRequestTask;
import app.network.request.ResponseHandler;
import app.network.request.ResponseObserver;
import app.network.request.ResultCallback;
import response.ResultMessageResponse;
import response.SeqResponse;
import prefs.AppPrefs;

public class ConfirmSmsFragment extends Fragment implements View.OnClickListener {
	public String carrier;
	public String phoneNumber;
	/**
	 * Sequence returned by the server for the latest code request; verification sends it back with
	 * the typed code, and a successful resend replaces it.
	 */
	public String responseSeq;

	public EditText authNumEditText;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_confirm_sms, null);

		// Arguments are required: RequestSmsAuthFragment sets these three keys before showing this
		// screen, and without them getArguments() is null and this throws. The key names must
		// match the ones written there, "career" included.
		Bundle args = getArguments();

		carrier = args.getString("career");
		phoneNumber = args.getString("phoneNumber");
		responseSeq = args.getString("responseSeq");

		ImageButton backBtn = view.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		authNumEditText = view.findViewById(R.id.authNumEditText);

		Button btn = view.findViewById(R.id.completeAuthBtn);
		btn.setOnClickListener(this);

		Button resendBtn = view.findViewById(R.id.requestSmsAuthBtn);
		resendBtn.setOnClickListener(this);

		return view;
	}


	/**
	 * Event Click Callback
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			//이전 버튼을 누를경우
			case R.id.backBtn: {
				// Pops only this screen, returning to the number entry screen that added it to the
				// back stack.
				FragmentManager fragmentManager = getFragmentManager();
				//stack 최상단 Fragment 만 제거
				fragmentManager.popBackStackImmediate();
				break;
			}

			case R.id.completeAuthBtn: {
				verifyAuthNumber();
				break;
			}

			case R.id.requestSmsAuthBtn: {
				requestSmsAuth();
				break;
			}
		}
	}


	/**
	 * 인증번호 확인
	 */
	public final void verifyAuthNumber()
	{
		String authNum = authNumEditText.getText().toString();

		// Only an exactly empty field is refused; spaces or a code of any length are sent as
		// typed.
		if(authNum.equals(""))
		{
			Toast.makeText(getActivity(),
					R.string.please_input_auth_num,
					Toast.LENGTH_SHORT).show();
			return;
		}

		ConfirmSmsRequest request = new ConfirmSmsRequest(getActivity());
		request.setAuthNumber(authNum);
		request.setResponseSeq(responseSeq);

		ResultMessageResponse response = new ResultMessageResponse();
		ResponseObserver observer = new ResponseObserver(getActivity(), request, response, authCallback);
		// The task is not kept; the reply is delivered to authCallback through the observer.
		new HttpRequestTask(getActivity(), observer);
	}


	/**
	 * 인증번호를 재전송 요청한다.
	 */
	public final void requestSmsAuth()
	{
		RequestSmsAuthRequest request = new RequestSmsAuthRequest(getActivity());
		request.setCarrier(carrier);
		request.setPhoneNumber(phoneNumber);

		SeqResponse response = new SeqResponse();
		ResponseObserver observer = new ResponseObserver(getActivity(), request, response, smsRequestCallback);
		new HttpRequestTask(getActivity(), observer);
	}

	/**
	 * ServerAPI 인증번호 확인 요청
	 */
	public ResultCallback authCallback = new ResultCallback() {
		@Override
		public void onResult(ApiRequest request, ResponseHandler response)
		{
			if(response != null)
			{
				ResultMessageResponse r = (ResultMessageResponse)response;

				// The server's return code decides the outcome: "1" is success, and any other code
				// shows the server's own message in a dialog.
				if(r.getRetcode().equals("1"))
				{
					//인증 성공
					AppPrefs.setSmsAuthenticated(getActivity(), true);
					AppPrefs.setPhoneNumber(getActivity(), phoneNumber);

					// The host must be MainActivity, or this cast throws ClassCastException.
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.onSmsAuthSuccess();
				}
				else
				{
					//인증 실패
					AlertDialogFactory.createConfirmDialog(getActivity(), null, r.getResponseMessage(), null).show();
				}
			}
		}
	};


	/**
	 * SMS 인증번호 요청 Callback
	 */
	public ResultCallback smsRequestCallback = new ResultCallback()
	{
		@Override
		public void onResult(ApiRequest request, ResponseHandler response)
		{
			if(response != null)
			{
				SeqResponse r = (SeqResponse)response;

				if(r.getRetcode().equals("1"))
				{
					//요청 성공
					responseSeq = r.getResponseSeq();
					// Also written back into the arguments, so if the view is rebuilt,
					// onCreateView reads this newer sequence instead of the first one.
					getArguments().putString("responseSeq", responseSeq);
				}
				else
				{
					//요청 실패
					AlertDialogFactory.createConfirmDialog(getActivity(), null, r.getResponseMessage(), null).show();
				}
			}
		}
	};

}
