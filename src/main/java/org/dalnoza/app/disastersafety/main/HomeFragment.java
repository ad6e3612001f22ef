package org.dalnoza.app.disastersafety.main;

public class HomeFragment extends WebFragment{
	
	public HomeFragment(){
		// Fixed start URL handed to WebFragment through setHomeUrl.
		setHomeUrl("http://mepv2.safekorea.go.kr/main.do");
	}

}
