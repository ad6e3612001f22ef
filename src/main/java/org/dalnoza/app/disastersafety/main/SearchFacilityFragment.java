/*
 * Lets the user pick a region at three levels (sido, gugun, dong) through AddressDialogFragment
 * and a facility type from a spinner, then lists matching facilities read from a local SQLite
 * database. Each region label opens the dialog with its own request code, and onActivityResult
 * stores the code and name that come back. Choosing a higher level clears the lower ones, and a
 * lower level cannot be opened until its parents are set. The search button joins the stored codes
 * into a prefix, queryFacilities turns matching rows into FacilityInfo objects, and their names
 * and addresses fill the list.
 */
package org.dalnoza.app.disastersafety.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import model.FacilityInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kr.go.nema.disasteralert_new.R;

public class SearchFacilityFragment extends Fragment {
	/**
	 * The codes start empty, so with nothing picked the joined prefix is empty and the query
	 * pattern is just "%", which matches every non-null address code of the chosen type.
	 */
	public String sidoCd = "";
	public String gugunCd = "";
	public String dongCd = "";
	public String sidoName = "";
	public String gugunName = "";
	public String dongName = "";
	/**
	 * Overwritten by the spinner through facilityTypeCodes, so the facility_type label array and
	 * the facility_type_cd code array must have the same order and length.
	 */
	public String facilityType = "FTL_1";
	public Button searchButton;
	public ListView facilityList;
	/**
	 * Opened by queryFacilities with openOrCreateDatabase, so a missing file is created empty
	 * rather than failing; the query on it then raises SQLiteException, which is caught.
	 */
	public static String databaseName = "MDBS.db";

	public TextView sidoView;
	public TextView gugunView;
	public TextView dongView;
	public String[] facilityTypeCodes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_search_facility, null);
		Spinner typeSpinner = view.findViewById(R.id.sp_facility_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(),
				R.array.facility_type, android.R.layout.simple_spinner_item);
		// The spinner position indexes this array directly, so a label with no matching code would
		// throw ArrayIndexOutOfBoundsException in onItemSelected.
		facilityTypeCodes = getResources().getStringArray(R.array.facility_type_cd);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);

		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
				facilityType = facilityTypeCodes[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		facilityList = view.findViewById(R.id.lv_BuildingList);
		TextView empty = view.findViewById(R.id.tv_empty);
		// The tv_empty view is shown whenever the list has no adapter or an empty one, as after a
		// search that clears the adapter and finds nothing.
		facilityList.setEmptyView(empty);
		// One listener serves all four views and dispatches on the clicked view's id.
		SearchClickListener listener = new SearchClickListener();
		sidoView = view.findViewById(R.id.tv_selectLoc_sidoo);
		sidoView.setOnClickListener(listener);
		gugunView = view.findViewById(R.id.tv_selectLoc_gugun);
		gugunView.setOnClickListener(listener);
		dongView = view.findViewById(R.id.tv_selectLoc_dong);
		dongView.setOnClickListener(listener);
		searchButton = view.findViewById(R.id.bt_Search);
		searchButton.setOnClickListener(listener);

		return view;
	}

	// Request codes 1, 2 and 3 carry the selected sido, gugun and dong respectively
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each case overwrites only its own level; the lower levels were already cleared by
		// SearchClickListener when the dialog was opened.
		switch (requestCode) {
		case 1: {
			sidoCd = data.getStringExtra("cd");
			sidoName = data.getStringExtra("name");
			sidoView.setText(sidoName);
			break;
		}
		case 2: {
			gugunCd = data.getStringExtra("cd");
			gugunName = data.getStringExtra("name");
			gugunView.setText(gugunName);
			break;
		}

		case 3: {
			dongCd = data.getStringExtra("cd");
			dongName = data.getStringExtra("name");
			dongView.setText(dongName);
			break;
		}
		}

	}

	/**
	 * Handles the three region labels and the search button; the region cases open the dialog and
	 * the search case runs the query and fills the list.
	 */
	public class SearchClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.tv_selectLoc_sidoo: {
				// A new sido invalidates gugun and dong, so all six values and their labels are
				// cleared before the dialog opens with no parent codes.
				sidoCd = "";
				gugunCd = "";
				dongCd = "";
				sidoName = "";
				gugunName = "";
				dongName = "";
				sidoView.setText(sidoName);
				gugunView.setText(gugunName);
				dongView.setText(dongName);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				AddressDialogFragment addressDialog = AddressDialogFragment.newInstance("", "");
				// Request code 1 sends the dialog's result to the sido case of onActivityResult.
				addressDialog.setTargetFragment(SearchFacilityFragment.this, 1);
				addressDialog.show(fm, "dialog");
				break;
			}
			case R.id.tv_selectLoc_gugun: {
				// A gugun can only be chosen within a sido, so the click is ignored until one is
				// set.
				if ("".equals(sidoCd))
					break;
				gugunCd = "";
				dongCd = "";
				gugunName = "";
				dongName = "";
				gugunView.setText(gugunName);
				dongView.setText(dongName);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				AddressDialogFragment addressDialog = AddressDialogFragment.newInstance(sidoCd, "");
				addressDialog.setTargetFragment(SearchFacilityFragment.this, 2);
				addressDialog.show(fm, "dialog");
				break;
			}
			case R.id.tv_selectLoc_dong: {
				// A dong needs both parents, so the click does nothing until the sido and gugun
				// codes are set.
				if ("".equals(sidoCd) || "".equals(gugunCd))
					break;
				dongCd = "";
				dongName = "";
				dongView.setText(dongName);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				AddressDialogFragment addressDialog = AddressDialogFragment.newInstance(sidoCd, gugunCd);
				addressDialog.setTargetFragment(SearchFacilityFragment.this, 3);
				addressDialog.show(fm, "dialog");
				break;
			}
			case R.id.bt_Search: {
				// Clearing the old results first means a search with no rows leaves the empty view
				// showing next to the toast.
				facilityList.setAdapter(null);
				// The codes are joined without separators; for example, sido "11" and gugun "110"
				// with no dong give "11110", which queryFacilities matches as "11110%".
				String address = sidoCd + gugunCd + dongCd;
				List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

				ArrayList result = queryFacilities(address, facilityType);
				// Each FacilityInfo becomes a map keyed "name" and "address", which the
				// SimpleAdapter binds to text1 and text2 of simple_list_item_2.
				if (result.size() > 0) {
					Iterator<FacilityInfo> iter = result.iterator();
					while (iter.hasNext()) {
						FacilityInfo f = iter.next();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("name", f.getName());
						map.put("address", f.getAddress());
						list.add(map);
						SimpleAdapter simpleAdapter = new SimpleAdapter(SearchFacilityFragment.this.getActivity(),
								list, android.R.layout.simple_list_item_2, new String[] { "name", "address" },
								new int[] { android.R.id.text1, android.R.id.text2 });
						facilityList.setAdapter(simpleAdapter);
					}
				} else {
					Toast.makeText(SearchFacilityFragment.this.getActivity(), R.string.no_result, Toast.LENGTH_LONG)
							.show();

				}

				break;
			}
			}
		}

	}

	/**
	 * Returns FacilityInfo objects for rows of ML501 whose B_ADDR_CD starts with addressCode and
	 * whose FACILITY_TYPE equals facilityType, ordered by address code. On
	 * IllegalArgumentException or SQLiteException it logs and returns the list built so far, which
	 * may be empty but is never null.
	 */
	public ArrayList queryFacilities(String addressCode, String facilityType) {
		ArrayList result = new ArrayList();
		SQLiteDatabase database;
		try {
			database = getActivity().openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
			String sql = "SELECT B_ADDR_CD, FACILITY_NAME,FACILITY_ADDRESS,TEL, LONGITUDE,LATITUDE  FROM ML501  where B_ADDR_CD like ?  AND FACILITY_TYPE=?  ORDER BY  B_ADDR_CD ASC";
			// Both values are bound as parameters; the appended "%" turns the LIKE into a prefix
			// match on the address code.
			Cursor cursor = database.rawQuery(sql, new String[] { addressCode + "%", facilityType });

			cursor.moveToFirst();

			// The count check keeps the do-while from reading a row when the cursor is empty and
			// moveToFirst found nothing.
			if (cursor.getCount() > 0) {
				do {
					FacilityInfo facility = new FacilityInfo();
					// The column indexes 0 to 5 follow the order of the SELECT list, so changing
					// that list means changing these indexes too.
					facility.setAddressCode(cursor.getString(0));
					facility.setName(cursor.getString(1));
					facility.setAddress(cursor.getString(2));
					facility.setTel(cursor.getString(3));
					facility.setLongitude(cursor.getString(4));
					facility.setLatitude(cursor.getString(5));
					result.add(facility);
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		} catch (IllegalArgumentException arge) {
			Log.e("Facility", "sido_Search - IllegalArgumentException");

		} catch (SQLiteException sqle) {
			Log.e("Facility", "sido_Search - SQLiteException");

		}
		return result;
	}

}
