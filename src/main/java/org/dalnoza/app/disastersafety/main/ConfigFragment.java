/*
 * Hosts the settings screens in a child fragment manager, with ConfigMainFragement as the root
 * entry on its back stack. popBackStack and popToRoot never pop that root, so the container always
 * keeps one screen showing.
 */
package org.dalnoza.app.disastersafety.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.go.nema.disasteralert_new.R;

import org.dalnoza.app.disastersafety.config.ConfigMainFragement;

public class ConfigFragment extends Fragment {
	
	public FragmentManager childManager ;
	
	/**
	 * 백스택 개수 반환
	 */
	public int getBackStackCount(){
		// childManager stays null until onCreateView runs. The count is 0 before then.
		if(childManager==null)return 0;
		return childManager.getBackStackEntryCount();
	}
	
	/**
	 * 이전 문서로 폴백 
	 */
	public boolean popBackStack(){
		// The check is >1 so that the root entry stays. Returning false tells the caller nothing
		// was popped and back handling is up to it.
		if(getBackStackCount()>1){
			childManager.popBackStackImmediate();
			return true;
		}
		return false;
	}
	
	/**
	 * 메인페이지로 폴백
	 */
	public void popToRoot(){
		int count = getBackStackCount();
		if(count>1){
			// Pops count-1 entries. For example, a count of 4 gives three pops, which leaves only
			// the root.
			for(int i=0;i<count-1;i++){
				childManager.popBackStackImmediate();
			}
		}
	}	

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
		      Bundle savedInstanceState) {
		  View view = inflater.inflate(R.layout.fragment_config, null);
		  childManager = getChildFragmentManager();
		  // A recreated view keeps the child fragments it had, the root among them.
		  if (childManager.findFragmentByTag("configMain") == null) {
			  FragmentTransaction transaction = childManager.beginTransaction();
			  transaction.add(R.id.contentLayout2, new ConfigMainFragement(), "configMain");
			  // Putting the root on the back stack makes it entry 1. The >1 checks above depend on
			  // this.
			  transaction.addToBackStack("configMain");
			  transaction.commit();
		  }
		  return view;
	  }
}
