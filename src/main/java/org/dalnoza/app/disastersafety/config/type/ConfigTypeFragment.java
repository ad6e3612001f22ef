/*
 * Lets the user switch two alert kinds on or off with checkboxes whose state is stored in
 * AppPrefs. The view fills the boxes from the stored values, and each toggle writes the new value
 * back and then reads both boxes again, so the boxes follow what was stored.
 */
package org.dalnoza.app.disastersafety.config.type;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import kr.go.nema.disasteralert_new.R;

import prefs.AppPrefs;

public class ConfigTypeFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	public Context context;
	
	public CheckBox urgentCheckBox;
	public CheckBox safeCheckBox;
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.fragment_config_type, null);		
		
		ImageButton backBtn = view.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		urgentCheckBox = view.findViewById(R.id.urgentCheckBox);
		urgentCheckBox.setOnCheckedChangeListener(this);
		
		safeCheckBox = view.findViewById(R.id.safeCheckBox);
		safeCheckBox.setOnCheckedChangeListener(this);
		
		
		// The listeners are attached before this call. If a stored value differs from the box's
		// default, setChecked fires onCheckedChanged, which writes that same value back.
		updateCheckBoxes();
		
		return view;
	}

	@Override
	public void onClick(View v) {		
		switch(v.getId()){
		case R.id.backBtn:
			getFragmentManager().popBackStackImmediate();
			break;
		default:
			break;
		}
	}
	
	private void updateCheckBoxes(){
		urgentCheckBox.setChecked(AppPrefs.isUrgentEnabled(getActivity()));
		safeCheckBox.setChecked(AppPrefs.isSafeEnabled(getActivity()));
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		switch(buttonView.getId()){
		case R.id.urgentCheckBox:
			AppPrefs.setUrgentEnabled(getActivity(), isChecked);
			break;
		case R.id.safeCheckBox:
			AppPrefs.setSafeEnabled(getActivity(), isChecked);
			break;
		default:
			break;
		}
		// Reading the values back cannot loop, because setChecked with the value a box already has
		// fires no listener.
		updateCheckBoxes();
	}

}
