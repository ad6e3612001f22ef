/*
 * Builds the drawer menu as an expandable list of three groups, namely a guide entry with no
 * children, a two-item messages and news group, and a three-item emergency call group. Clicks are
 * routed to MainActivity, which loads pages in its webFragment, dials numbers, sets its mode and
 * calls updateFragments. Every click first checks sign-in through GlobalRef; without it the drawer
 * closes and MainActivity's unableNetworkLayout is shown instead. The group and child positions
 * tested in the handlers depend on the order in which initMenu adds the entries.
 */
package org.dalnoza.app.disastersafety.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import menu.MenuListAdapter;
import menu.MenuGroup;

import java.util.ArrayList;
import java.util.List;

import kr.go.nema.disasteralert_new.R;

public class SlideMenuFragment extends Fragment {
	public ExpandableListView menuList;
	public MenuListAdapter menuAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// initMenu looks up slide_menu_list through the activity, not through this view, so that
		// id must already exist in the activity's view hierarchy.
		View view = inflater.inflate(R.layout.fragment_slidemenu, null);
		initMenu();

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Adds groups in a fixed order, binds them to MenuListAdapter, expands the second group and
	 * installs the group and child click handlers.
	 */
	public final void initMenu() {

		List<MenuGroup> groups = new ArrayList<MenuGroup>();

		menuList = (ExpandableListView) getActivity().findViewById(R.id.slide_menu_list);
		// first menu

		groups.add(new MenuGroup("국민행동요령"));

		// second menu
		MenuGroup news = new MenuGroup("문자&뉴스");
		news.children.add("재난문자");
		news.children.add("재난뉴스");
		groups.add(news);
		// third menu
		MenuGroup call = new MenuGroup("긴급전화");
		call.children.add("119 화재,구조,구급신고");
		call.children.add("112 긴급범죄신고");
		call.children.add("110 그 외 모든 민원상담");
		groups.add(call);

		menuAdapter = new MenuListAdapter(getActivity().getApplicationContext(), R.layout.slide_group_row,
				R.layout.slide_child_row, groups);

		menuList.setIndicatorBounds(android.R.attr.baselineAlignedChildIndex, android.R.attr.width);
		menuList.setAdapter(menuAdapter);

		// 문자 & 뉴스 menu expand default
		menuList.expandGroup(1);

		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (!isSignedIn()) {

					((MainActivity) getActivity()).drawerLayout.closeDrawers();
					((MainActivity) getActivity()).unableNetworkLayout.setVisibility(View.VISIBLE);
					((MainActivity) getActivity()).updateFragments();
					// Returning false lets ExpandableListView carry out its default expand and
					// collapse handling after this callback.
					return false;
				}
				// The adapter is told the clicked group before any navigation, for every group
				// position.
				menuAdapter.selectedGroup = groupPosition;
				// Only group 0 has no children, so it navigates directly; the other groups just
				// expand or collapse.
				if (groupPosition == 0) { 
					((MainActivity) getActivity()).webFragment
							.loadUrlWithUserAgent("file:///android_asset/safety_guide/safeGuide/main.html");
					((MainActivity) getActivity()).drawerLayout.closeDrawers();
					((MainActivity) getActivity()).mode = 4;
					((MainActivity) getActivity()).updateFragments();
					
				}
				return false;
			}
		});

		menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (!isSignedIn()) {
					((MainActivity) getActivity()).drawerLayout.closeDrawers();
					((MainActivity) getActivity()).unableNetworkLayout.setVisibility(View.VISIBLE);
					((MainActivity) getActivity()).updateFragments();
					return false;
				}
				// Group 0 has no children, so only groups 1 and 2 can reach this switch.
				switch (groupPosition) {
				case 1: {
					switch (childPosition) {
					case 0: {
						((MainActivity) getActivity()).webFragment
								.loadUrlWithUserAgent("http://mepv2.safekorea.go.kr/disasterBreaking/showList.do");
						((MainActivity) getActivity()).drawerLayout.closeDrawers();
						break;
					}
					case 1: {
						((MainActivity) getActivity()).webFragment
								.loadUrlWithUserAgent("http://mepv2.safekorea.go.kr/disaster/showNewsList.do");
						((MainActivity) getActivity()).drawerLayout.closeDrawers();
						break;
					}
					}
					((MainActivity) getActivity()).mode = 4;
					((MainActivity) getActivity()).updateFragments();
					break;
				}
				case 2: {
					
					switch (childPosition) {
					case 0: {
						((MainActivity) getActivity()).dialNumber("tel:119");
						((MainActivity) getActivity()).drawerLayout.closeDrawers();
						// This sets mode to 0, but the check after this switch then sets it
						// to 4 for all three call entries.
						showLoadingPage();
						break;
					}
					case 1: {
						((MainActivity) getActivity()).dialNumber("tel:112");
						((MainActivity) getActivity()).drawerLayout.closeDrawers();
						showLoadingPage();
						break;
					}
					case 2: {
						((MainActivity) getActivity()).dialNumber("tel:110");
						((MainActivity) getActivity()).drawerLayout.closeDrawers();
						showLoadingPage();
						break;
					}
					}
					break;
				} 

				}
				
				if(groupPosition == 2 && (childPosition == 0 || childPosition == 1 || childPosition == 2))
				{
					((MainActivity) getActivity()).mode = 4;
					((MainActivity) getActivity()).updateFragments();
				}

				return false;
			}
		});
	}

	/**
	 * Shows the bundled loading page in mode 0 after a number is dialed; the caller's later check
	 * can still change the mode.
	 */
	private void showLoadingPage() {
		((MainActivity) getActivity()).webFragment.loadUrlWithUserAgent("file:///android_asset/loading.html");
		((MainActivity) getActivity()).mode = 0;
		((MainActivity) getActivity()).updateFragments();
	}

	/**
	 * Sign-in state lives in the GlobalRef application object, so the cast fails with
	 * ClassCastException if the application is another class.
	 */
	public final boolean isSignedIn() {
		return ((GlobalRef) getActivity().getApplication()).isSignedIn();
	}
}
