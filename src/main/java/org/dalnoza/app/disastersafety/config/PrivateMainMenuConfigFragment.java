/*
 * Lets the user choose which entries of the activity's MenuRegistry appear in a personalized menu.
 * Choices are held in a boolean array that runs parallel to the registry order. onCreateView loads
 * each entry's flag from the "PrivateMenuInfo" preferences, and the grid adapter draws each icon
 * as on or off and flips the array when an icon is tapped. Saving writes one key per entry plus an
 * overall flag. It then has MainActivity rebuild its menu, reset mode to 0, refresh its fragments
 * and switch to tab 0 or 1.
 */
package org.dalnoza.app.disastersafety.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.go.nema.disasteralert_new.R;

import app.util.MenuEntry;
import app.util.MenuRegistry;

import org.dalnoza.app.disastersafety.main.ExpandableHeightGridView;
import org.dalnoza.app.disastersafety.main.MainActivity;

/**
 * <pre>
 * 
 * 기  능 : 메뉴설정 fragment
 *
 * </pre>
 * 
 * @Class : PrivateMainMenuConfigFragment
 *
 */
public class PrivateMainMenuConfigFragment extends Fragment  implements View.OnClickListener {
	
	public TextView setDefaultButton;
	public TextView setAllButton;
	public TextView saveButton;
	public ExpandableHeightGridView menuGrid;
	public MenuIconAdapter adapter;
	/**
	 * Index i matches menuModel.getItems().get(i); the array is allocated in onCreateView, so the
	 * methods below assume the view has been created.
	 */
	public boolean[] menuSelection;

	public MenuRegistry menuModel;
	public boolean privateMenuEnabled = false;

	public final int getDrawableId(String key) {
		String pkg = getContext().getPackageName();
		String ref = "@drawable/" + key;
		return getResources().getIdentifier(ref, "drawable", pkg);
	}

	/**
	 * Counts the true flags; the save button uses this to require at least two selections.
	 */
	public final int countSelected() {
		int selected = 0;
		for (int i = 0; i < menuModel.getSize(); i++) {
			if (menuSelection[i]) {
				selected++;
			}
		}
		return selected;
	}

	/**
	 * Returns true as soon as one entry is off: flags [true,false,true] give true, while all true
	 * gives false, which means no personalized menu.
	 */
	public final boolean hasUnselected() {
		for (int i = 0; i < menuModel.getSize(); i++) {
			if (!menuSelection[i]) {
				return true;
			}
		}
		return false;
	}

	public final void saveSettings() {
		SharedPreferences prefs = getContext().getSharedPreferences("PrivateMenuInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Each entry is stored under "isPrivate_" plus its key, so two entries with the same key
		// would share one stored flag.
		for (int i = 0; i < menuModel.getSize(); i++) {
			MenuEntry item = menuModel.getItems().get(i);
			editor.remove("isPrivate_" + item.key);
			editor.putBoolean("isPrivate_" + item.key, menuSelection[i]);
		}

		// The personalized flag is true only when at least one entry is turned off; selecting
		// every entry stores false.
		boolean isPrivate = hasUnselected();
		editor.remove("isPrivateMenu");
		editor.putBoolean("isPrivateMenu", isPrivate);

		// commit() writes synchronously, so initPrivateMenu below reads the values just saved.
		editor.commit();
		// 알림
		Toast.makeText(getContext(),"맞춤형 재난안전콘텐츠 설정정보가 저장되었습니다" , Toast.LENGTH_SHORT).show();
		((MainActivity) getActivity()).initPrivateMenu(prefs);

		((MainActivity)getActivity()).mode=0;

		((MainActivity)getActivity()).updateFragments();

		// Tab 0 is chosen when a personalized menu is stored, otherwise tab 1.
		if( isPrivate) {
			((MainActivity)getActivity()).selectTab(0);
		}else{
			((MainActivity)getActivity()).selectTab(1);
		}
	}

	/**
	 * Overwrites every flag, then notifies and re-sets the adapter so that every cell is redrawn
	 * from the new flags.
	 */
	public final void setAllSelected(boolean selected) {
		for (int i = 0; i < menuModel.getSize(); i++) {
			menuSelection[i] = selected;
		}
		adapter.notifyDataSetChanged();
		menuGrid.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_set_default:
			// Selects every entry and saves at once, which stores isPrivateMenu as false.
			setAllSelected(true);
			saveSettings();
			break;
		case R.id.btn_set_all:
			// The toggle is decided by the first entry alone: [true,false] becomes all false, and
			// [false,true] becomes all true.
			if (menuSelection[0]) {
				setAllSelected(false);
			} else {
				setAllSelected(true);
			}
			break;
		case R.id.btn_save:
			// With zero or one entry selected, a toast is shown and nothing is stored.
			if (countSelected() < 2) {
				Toast.makeText(getContext(), "최소 2개 이상의 메뉴를 선택하세요" , Toast.LENGTH_SHORT).show();
				break;
			}
			saveSettings();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_private_menu_config, null);

		Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		setDefaultButton = v.findViewById(R.id.btn_set_default);
		setDefaultButton.setOnClickListener(this);

		setAllButton = v.findViewById(R.id.btn_set_all);
		setAllButton.setOnClickListener(this);

		saveButton = v.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);

		menuModel = ((MainActivity)getActivity()).getMenuRegistry();
		// Entries with no stored value default to true, so on first use every entry shows as
		// selected.
		menuSelection = new boolean[menuModel.getSize()];

		SharedPreferences prefs = getContext().getSharedPreferences("PrivateMenuInfo", Context.MODE_PRIVATE);
		privateMenuEnabled = prefs.getBoolean("isPrivateMenu", false);
		for (int i = 0; i < menuModel.getSize(); i++) {
			MenuEntry item = menuModel.getItems().get(i);
			menuSelection[i] = prefs.getBoolean("isPrivate_" + item.key, true);
		}

		if (privateMenuEnabled) {
			((MainActivity)getActivity()).selectTab(0);
		}


		// Grid
		menuGrid = v.findViewById(R.id.grd_private_menu_config);
		adapter = new MenuIconAdapter(getContext(), R.layout.icon_config, menuModel.getItems());
		menuGrid.setExpanded(true);
		menuGrid.setAdapter(adapter);

		return v;
	}

	/**
	 * Draws one cell per MenuEntry and reads and writes the enclosing fragment's menuSelection by
	 * position.
	 */
	public class MenuIconAdapter extends BaseAdapter{
		public LayoutInflater inflater;
		public int layout;
		public ArrayList<MenuEntry> items;

		public MenuIconAdapter(Context context, int layout, ArrayList<MenuEntry> items){
			   this.layout = layout;
			   this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   this.items = items;
		}

		final public int getCount(){
			return items.size();
		}

		// Returns the layout resource id rather than the item
		public Object getItem(int position){
			return layout;
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as is, but every view is rebound below, so a reused cell
			// always shows the current entry and flag.
			if (convertView == null) {
				convertView = inflater.inflate(this.layout, null);
			}
			MenuEntry item = items.get(position);

			ImageButton iv_image = convertView.findViewById(R.id.private_menu_icon);
			TextView tv_title = convertView.findViewById(R.id.private_menu_icon_txt);
			tv_title.setText(item.title);
			// The tags include item.key so findViewWithTag on the grid can reach this cell's views.
			// Ids must be unique across items.
			tv_title.setTag("txt_" + item.key);
			ImageButton iv_chkBox = convertView.findViewById(R.id.private_menu_icon_check);
			iv_chkBox.setTag("chk_" + item.key);

			// Selected
			if (menuSelection[position]) {
				// The selected icon uses the drawable named item.key, and the deselected icon uses
				// item.key + "_off".
				iv_image.setImageResource(getDrawableId(item.key));
				iv_image.setContentDescription(item.title+" 선택상자, 선택됨");
				iv_chkBox.setVisibility(View.VISIBLE);
			} else {
				iv_image.setImageResource(getDrawableId(item.key + "_off"));
				iv_image.setContentDescription(item.title+" 선택상자, 선택해지됨");
				iv_chkBox.setVisibility(View.INVISIBLE);
			}

			// Toggles the selection of this menu icon
			iv_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageButton icon = v.findViewById(v.getId());

					menuSelection[position] = !menuSelection[position];

					if (menuSelection[position]) {
						icon.setImageResource(getDrawableId(item.key));
						icon.setContentDescription(item.title+" 선택상자, 선택됨");
						menuGrid.findViewWithTag("chk_" + item.key).setVisibility(View.VISIBLE);
					} else {
						icon.setImageResource(getDrawableId(item.key + "_off"));
						icon.setContentDescription(item.title+" 선택상자, 선택해지됨");
						menuGrid.findViewWithTag("chk_" + item.key).setVisibility(View.INVISIBLE);
					}
				}
			});
			return convertView;
		}
	}
}
