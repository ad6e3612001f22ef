/*
 * A web screen whose home page is the server's disasterBreaking/showList.do page.
 */
package org.dalnoza.app.disastersafety.main;

public class DisasterBreakingFragment extends WebFragment{
	
	public DisasterBreakingFragment(){
		setHomeUrl("http://mepv2.safekorea.go.kr/disasterBreaking/showList.do");
	}
}
