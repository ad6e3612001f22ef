/*
 * A web screen whose home page is the server's report form page.
 */
package org.dalnoza.app.disastersafety.main;

public class DisasterReportFragment extends WebFragment {

	public DisasterReportFragment(){
		setHomeUrl("https://mepv2.safekorea.go.kr/disaster/showReportForm.do");
	}
}
