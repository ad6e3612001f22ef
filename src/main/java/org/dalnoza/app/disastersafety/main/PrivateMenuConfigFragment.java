/*
 * Hosts PrivateMainMenuConfigFragment in a child fragment manager. Each onCreateView adds a new
 * instance with tag "privateMenuConfig" to the private_menu_config container and pushes it onto
 * the child back stack under the name "configMain".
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

import org.dalnoza.app.disastersafety.config.PrivateMainMenuConfigFragment;

public class PrivateMenuConfigFragment extends Fragment {
/**
 * childManager is null until onCreateView runs.
 */
public FragmentManager childManager ;
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
		      Bundle savedInstanceState) {
		  View view = inflater.inflate(R.layout.fragment_private_config, null);
		  childManager = getChildFragmentManager();
		  FragmentTransaction transaction = childManager.beginTransaction();
		  transaction.add(R.id.private_menu_config, new PrivateMainMenuConfigFragment(), "privateMenuConfig");
		  transaction.addToBackStack("configMain");
		  transaction.commit();		  
		  return view;
	  }

}
