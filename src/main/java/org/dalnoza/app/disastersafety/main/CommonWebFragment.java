/*
 * A web screen whose home page is the bundled loading.html asset.
 */
package org.dalnoza.app.disastersafety.main;

public class CommonWebFragment extends WebFragment{
	
	public CommonWebFragment(){
		setHomeUrl("file:///android_asset/loading.html");
	}
}
