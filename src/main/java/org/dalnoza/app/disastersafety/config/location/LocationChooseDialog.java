/*
 * Shows a three-level location picker in a dialog: the grid first lists sido names, then the gugun
 * entries of the chosen sido, then the dong entries of the chosen gugun. onCreate builds the views
 * and starts the first load through a LocationObservable, using a LocationObserver that carries
 * this dialog's handler. The handler swaps the grid adapter by message code. onItemClick tells the
 * current level from the adapter's class, keeps the pick in selectedLocation and starts the next
 * load with the same loader and observer. The chosen entry reaches the OnLocationSelectedListener
 * at once for an "all" entry, or from the confirm button; cancel reports null.
 */
package org.dalnoza.app.disastersafety.config.location;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import kr.go.nema.disasteralert_new.R;

import app.location.LocationInfo;
import app.location.LocationObservable;
import app.location.LocationObserver;

public class LocationChooseDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Receives the dialog itself along with the result, since nothing in this class dismisses the
     * dialog. locationInfo is null on cancel; otherwise it is the gugun or dong entry picked last.
     */
    public interface OnLocationSelectedListener {
        public void onLocationSelected(Dialog dialog, LocationInfo locationInfo);
    }

    public String tag = this.getClass().getName();
    public TextView titleView;

    public GridView locationGridView;

    public Button confirmButton;

    /**
     * Both are created once in onCreate and reused for every level; the observer's type and the
     * loader's sido and gugun are set before each execute call.
     */
    public LocationObservable locationLoader = null;
    public LocationObserver locationCallback = null;
    public OnLocationSelectedListener listener;

    /**
     * Last gugun or dong entry tapped; it stays null until then, and the confirm button stays
     * hidden until then as well.
     */
    public LocationInfo selectedLocation;

    // message types: 1 = sido names, 2 = gugun list, 3 = dong list
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Each code chooses how msg.obj is shown. A payload that is not a List is ignored, and
            // the grid keeps its current adapter. Returning true marks the message as handled.
            switch (msg.what) {
                case 1:
                    if (msg.obj instanceof List) showSimpleList((List) msg.obj);
                    break;
                case 2:
                    if (msg.obj instanceof List) showDistrictList((List) msg.obj);
                    break;
                case 3:
                    if (msg.obj instanceof List) showCityList((List) msg.obj);
                    break;
                default:
                    break;
            }
            Log.d(tag, "handleMessage: " + msg.obj);
            return true;
        }
    });


    /**
     * Swapping in a CityAdapter is what routes later taps to the dong branch of onItemClick, which
     * tells levels apart by adapter class. This returns early if onCreate has not set the grid
     * yet.
     */
    public final void showCityList(List locationInfoList) {
        if (locationGridView == null) return;
        CityAdapter adapter = new CityAdapter(getContext(), locationInfoList);
        locationGridView.setAdapter(adapter);
    }

    /**
     * Installs the gugun level the same way; taps then go to the DistrictAdapter branch.
     */
    public final void showDistrictList(List locationInfoList) {
        if (locationGridView == null) return;
        DistrictAdapter adapter = new DistrictAdapter(getContext(), locationInfoList);
        locationGridView.setAdapter(adapter);
    }

    public LocationChooseDialog(Context context, OnLocationSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Items must be Strings, because onItemClick reads the sido name back through
     * ArrayAdapter<String>.
     */
    public final void showSimpleList(List list) {
        if (locationGridView == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.location_list_item, list);
        locationGridView.setAdapter(adapter);

    }


    @Override
    public void onClick(View view) {
        // Confirm reports selectedLocation as it stands, which may be a gugun or a dong entry
        // depending on how far the user went.
        switch (view.getId()) {
            case R.id.cancelBtn:
                if (listener != null) listener.onLocationSelected(this, null);
                break;
            case R.id.confirmBtn:
                if (listener != null) listener.onLocationSelected(this, selectedLocation);
                Log.d(tag, "onClick: " + selectedLocation);
                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout's own background and shape show through.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_location_choose);

        titleView = findViewById(R.id.titleTextView);
        titleView.setText(R.string.choose_sido_area);

        locationGridView = findViewById(R.id.locationGridView);
        locationGridView.setOnItemClickListener(this);

        Button cancelButton = findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(this);
        // Confirm stays hidden until a gugun or dong entry other than "all" is tapped.
        confirmButton.setVisibility(View.GONE);

        locationLoader = new LocationObservable(this.getContext());
        locationCallback = new LocationObserver(this.getContext(), handler);
        // Type 1 starts at the sido level; later taps switch the same observer to types 2 and 3,
        // matching the handler's message codes.
        locationCallback.setType(1);
        locationLoader.execute(locationCallback);

    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {

        // The adapter class identifies the level: ArrayAdapter means sido, DistrictAdapter means
        // gugun and CityAdapter means dong.
        Adapter adapter = adapterView.getAdapter();

        if (adapter instanceof ArrayAdapter){
            ArrayAdapter<String> stringArrayAdapter = (ArrayAdapter<String>) adapterView.getAdapter();
            String selectedSido = stringArrayAdapter.getItem(i);

            // The title shows the chosen sido while its gugun list loads.
            titleView.setText(selectedSido);
            locationCallback.setType(2);
            locationLoader.setSido(selectedSido);
            locationLoader.execute(locationCallback);

        }else if(adapter instanceof DistrictAdapter) {
            DistrictAdapter districtAdapter = (DistrictAdapter) adapterView.getAdapter();
            selectedLocation = (LocationInfo) districtAdapter.getItem(i);

            // "전체" (all) picks the whole area right away
            if(selectedLocation.getGugun().equals("전체")) {
                if(listener != null) listener.onLocationSelected(this, selectedLocation);
            } else {
                confirmButton.setVisibility(View.VISIBLE);
                // Underscores in names appear as spaces, so "A_B" is shown as "A B".
                titleView.setText(selectedLocation.getName().replace("_"," "));
            }
            // This runs after either branch, so the dong list for the chosen gugun is requested
            // even after an "all" gugun has been reported.
            locationCallback.setType(3);
            locationLoader.setSido(selectedLocation.getSido());
            locationLoader.setGugun(selectedLocation.getGugun());

            locationLoader.execute(locationCallback);
        } else if(adapter instanceof CityAdapter) {
            CityAdapter cityAdapter = (CityAdapter) adapterView.getAdapter();
            selectedLocation = (LocationInfo) cityAdapter.getItem(i);
            // An "all" dong is reported and ends the tap. Any other dong waits for confirm, and
            // nothing further is loaded because dong is the last level.
            if(selectedLocation.getDong().equals("전체")) {
                if(listener != null) listener.onLocationSelected(this, selectedLocation);
                return;
            } else {
                confirmButton.setVisibility(View.VISIBLE);
                titleView.setText(selectedLocation.getName().replace("_"," "));
            }

        }
    }


    /**
     * Shows each LocationInfo's gugun in a fixed-height cell, with underscores turned into spaces.
     * getItem returns the LocationInfo itself for onItemClick. A null list gives an empty grid
     * because getCount returns 0.
     */
    public class DistrictAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;
        public List districts;

        public DistrictAdapter(Context context, List locationInfoList) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.districts = locationInfoList;
        }

        @Override
        public int getCount() {
            if(districts == null) return 0;
            return districts.size();
        }

        @Override
        public Object getItem(int i) {
            return districts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) view = inflater.inflate(R.layout.location_list_item, null);

            // The height comes from the common_box_height dimension, truncated to int pixels. It
            // is set on every call, including on recycled views.
            view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.common_box_height)));

            TextView gugun = view.findViewById(android.R.id.text1);
            String gugunName = ((LocationInfo) districts.get(i)).getGugun();
            String sidoName = ((LocationInfo) districts.get(i)).getSido();
            gugun.setText(gugunName.replace("_", " "));



            return view;
        }
    }


    /**
     * Works like DistrictAdapter but shows the dong name unchanged, with no underscore
     * replacement.
     */
    public class CityAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;
        public List cities;

        public CityAdapter(Context context, List locationInfoList) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.cities = locationInfoList;
        }

        @Override
        public int getCount() {
            if(cities == null) return 0;
            return cities.size();
        }

        @Override
        public Object getItem(int i) {
            return cities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) view = inflater.inflate(R.layout.location_list_item, null);

            view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.common_box_height)));

            TextView gugun = view.findViewById(android.R.id.text1);
            String gugunName = ((LocationInfo) cities.get(i)).getDong();
            gugun.setText(gugunName);

            return view;
        }
    }


}
