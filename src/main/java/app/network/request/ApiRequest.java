/*
 * Describes one HTTP call: its address, passed through ServerHosts.resolve at construction, a
 * method code of GET (0) or POST (1), which are the only codes HttpRequestTask sends, and ordered
 * name/value parameters, plus the Disposable of the subscription running it.
 */
package app.network.request;

import java.util.ArrayList;
import java.util.List;

import app.network.ServerHosts;
import app.param.RequestParam;
import io.reactivex.disposables.Disposable;

public abstract class ApiRequest {
	public static final int GET = 0;
	public static final int POST = 1;
	
	public String url;
	public int method;
	public List params = null;

	public Disposable disposable = null;

	public ApiRequest(String url, int method) {
		this.url = ServerHosts.resolve(url);
		this.method = method;
		this.params = new ArrayList();
	}
	
	/**
	 * Null names are dropped; a null value is kept and later encoded as an empty string.
	 */
	public void addParam(String name, String value) {
		if (name != null) {
			RequestParam newParam = new RequestParam(name, value);
			this.params.add(newParam);
		}
	}
	public Disposable getDisposable(){
		return disposable;
	}
	public List getParams() {
		return params;
	}

	public int getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}
	public void setDisposable(Disposable disposable) {
		this.disposable = disposable;
	}

}
