/*
 * Receives connectivity broadcasts and records on the application object, cast to GlobalRef,
 * whether any active network exists. It relies on the Activity given to the one-argument
 * constructor. With the no-argument constructor, activity stays null, and the resulting
 * NullPointerException is caught and logged.
 */
package org.dalnoza.app.disastersafety.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class AppNetwork extends BroadcastReceiver{
	
public Activity activity;
	
	public AppNetwork(){}
	
	public AppNetwork(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			try{
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				
				NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// The flag changes only when the device reports a Wi-Fi network type. Any active
				// network, not only Wi-Fi, then counts as connected.
				if(wifiInfo != null){
					if(networkInfo != null){
						((GlobalRef) activity.getApplication()).setNetworkConnected(true);
					}else{
						((GlobalRef) activity.getApplication()).setNetworkConnected(false);
					}
				}
			}catch(NullPointerException e){
				Log.i("ULNetworkReceiver", "NullPointerException");
			}catch(Exception e){
				Log.i("ULNetworkReceiver", e.getMessage());
			}
		}		
	}

}
