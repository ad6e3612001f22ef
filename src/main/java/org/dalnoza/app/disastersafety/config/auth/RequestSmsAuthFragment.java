/*
 * First step of SMS verification: it shows a carrier spinner whose last array entry acts as a
 * hint, fills the phone number from the device and locks the field, and sends a code request with
 * the carrier as a number. On a "1" return code it replaces the content area with
 * ConfirmSmsFragment, passing the returned sequence, carrier code and number in its arguments, and
 * adds that step to the back stack. The FragmentManager captured in onCreateView is used both for
 * the back button and for that transaction.
 */
package org.dalnoza.app.disastersafety.config.auth;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.go.nema.disasteralert_new.R;

import app.push.util.PushUtils;

import app.disaster.api.RequestSmsAuthRequest;
import app.dialog.AlertDialogFactory;
import app.network.request.ApiRequest;
import app.network.request.HttpRequestTask;
import app.network.request.ResponseHandler;
import app.network.request.ResponseObserver;
import app.network.request.ResultCallback;
import response.SeqResponse;

/**
 * SMS 인증번호 요청 Fragment 문자(SMS) 인증번호 발송 요청을 보낸다.
 */
public class RequestSmsAuthFragment extends Fragment implements View.OnClickListener {

    public Context activityContext = null;
    public final String[] carrierNames = new String[]{"SKT", "KT", "LG", "KCT"};

    public Spinner carrierSpinner;
    public EditText phoneNumberInput;
    public FragmentManager fragmentManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_sms_auth, null);
        activityContext = getActivity();
        // Kept so the callback can open the next screen with the same manager the back button
        // pops.
        fragmentManager = getFragmentManager();

        carrierSpinner = view.findViewById(R.id.spSelectSpinner);

        int layoutId = android.R.layout.simple_spinner_item;
        // The last entry of sp_names is a hint rather than a carrier. getCount() hides it from the
        // list, so with five entries the spinner reports four, and the selection at index 4 below
        // points at the hint.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), layoutId, getResources().getStringArray(R.array.sp_names)) {
            @Override
            public int getCount() {
                return super.getCount() - 1; //힌트를 제외하여 반환
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is built only when none is given for reuse; a reused row is returned
                // as it is.
                if (convertView == null) {
                    convertView = super.getView(position, convertView, parent);
                }

                // A position equal to the visible count is the hint row: its text is cleared and
                // the entry is set as hint text, so it is drawn in hint style.
                if (position == getCount()) {
                    TextView hintTextView = convertView.findViewById(android.R.id.text1);
                    hintTextView.setText("");
                    hintTextView.setHint(getItem(getCount()));
                }
                return convertView;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carrierSpinner.setAdapter(adapter);
        // Selects the hidden hint entry, so no carrier appears chosen until the user picks one.
        carrierSpinner.setSelection(adapter.getCount());

        ImageButton backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        phoneNumberInput = view.findViewById(R.id.phoneNumEditText);

        //기존값이 존재하는 경우 설정
        String curPhoneNumber = getDefaultPhoneNumber();

        // The user cannot edit, click or focus the field; the number sent is the one filled in
        // here.
        phoneNumberInput.setTextColor(Color.BLACK);
        phoneNumberInput.setText(curPhoneNumber);
        phoneNumberInput.setClickable(false);
        phoneNumberInput.setEnabled(false);
        phoneNumberInput.setFocusable(false);
        phoneNumberInput.setFocusableInTouchMode(false);

        Button btn = view.findViewById(R.id.requestSmsAuthBtn);
        btn.setOnClickListener(this);

        return view;
    }

    public final String getDefaultPhoneNumber()
    {
        // Reads the number from the device through PushUtils; the result becomes the field's text.
        return PushUtils.getPhoneNumber(getActivity());
    }

    /**
     * EventHandler
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            //이전 버튼을 누를경우
            case R.id.backBtn: {

                //stack 최상단 Fragment 만 제거
                fragmentManager.popBackStackImmediate();
                break;
            }

            case R.id.requestSmsAuthBtn: {
                sendAuthRequest();
                break;
            }
        }
    }



    /**
     * 서버에 SMS 인증번호 요청 전송
     */
    private void sendAuthRequest()
    {
        String phoneNumber = phoneNumberInput.getText().toString();

        // Only an exactly empty number is refused, for example when the device supplied none.
        if(phoneNumber.equals(""))
        {
            Toast.makeText(getActivity(),
                    R.string.please_input_phone_num_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The carrier is its place in the spinner from 1; the hint, with none chosen, sends "1".
        RequestSmsAuthRequest request = new RequestSmsAuthRequest(getActivity());
        int carrier = carrierSpinner.getSelectedItemPosition();

        //통신사는 숫자로 전송
        request.setCarrier(String.valueOf(carrier < carrierSpinner.getCount() ? carrier + 1 : 1));
        request.setPhoneNumber(phoneNumber);

        SeqResponse response = new SeqResponse();
        ResponseObserver observer = new ResponseObserver(getActivity(), request, response, smsAuthCallback);
        // The reply goes to smsAuthCallback together with this request object, which is where the
        // next screen's carrier and number are read.
        new HttpRequestTask(getActivity(), observer);
    }


    /**
     * SMS 인증번호 요청 Callback
     */
    public ResultCallback smsAuthCallback = new ResultCallback()
    {
        @Override
        public void onResult(ApiRequest request, ResponseHandler response)
        {
            if(response != null)
            {
                // The request, not the view, supplies the carrier and number, so the next screen
                // gets exactly what was sent, with the carrier as its numeric string.
                RequestSmsAuthRequest req = (RequestSmsAuthRequest)request;
                SeqResponse resp = (SeqResponse)response;

                if(resp.getRetcode().equals("1"))
                {
                    String responseSeq = resp.getResponseSeq();
                    //요청 성공
                    ConfirmSmsFragment fragment = new ConfirmSmsFragment();

                    Bundle bundle = new Bundle();
                    // These keys are the ones ConfirmSmsFragment reads in onCreateView, "career"
                    // included; a change on one side must be made on the other.
                    bundle.putString("responseSeq", responseSeq);
                    bundle.putString("career", req.getCarrier());
                    bundle.putString("phoneNumber", req.getPhoneNumber());
                    fragment.setArguments(bundle);

                    FragmentManager fm = fragmentManager;
                    FragmentTransaction tr = fm.beginTransaction();
                    // Replacing under the "confirmSms" tag and adding it to the back stack lets
                    // the back button on the next screen pop back here.
                    tr.replace(R.id.contentLayout2, fragment, "confirmSms");
                    tr.addToBackStack("confirmSms");
                    tr.commit();
                }
                else
                {
                    //요청 실패
                    AlertDialogFactory.createConfirmDialog(getActivity(), null, resp.getResponseMessage(), null).show();
                }
            }
        }
    };
}
