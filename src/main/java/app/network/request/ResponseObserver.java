/*
 * Receives the outcome of one HttpRequestTask subscription and passes it to a ResultCallback. A
 * non-empty String response is stored in the ResponseHandler, parsed and then handed to the
 * callback. A null emission, a parse failure or onError goes through cancel, which notifies
 * MainActivity when that is the activity and calls back with a null handler. onSubscribe records
 * the Disposable on both this observer and the request, and releaseResources clears both.
 */
package app.network.request;

import io.reactivex.subjects.PublishSubject;

import android.app.Activity;
import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.dalnoza.app.disastersafety.main.MainActivity;
import org.xml.sax.SAXException;

import app.xml.XmlParseException;

public class ResponseObserver implements Observer {
	public String tag;
	public Activity activity;
	public ApiRequest request=null;
	public ResponseHandler responseHandler = null;
	public ResultCallback callback = null;
	public Disposable disposable = null;
	public PublishSubject<Object> sharedData;

	public ResponseObserver(Activity activity, ApiRequest request, ResponseHandler responseHandler, ResultCallback callback) {
        this.tag = this.getClass().getName();

		this.activity = activity;
		this.request = request;
		this.responseHandler = responseHandler;
		this.callback = callback;
		this.sharedData = PublishSubject.create();
	}
	public void releaseResources(){
		if (disposable != null)
			disposable.dispose();
		if (request != null)
			request.setDisposable(null);
	}

	@Override
	public void onError(Throwable e) {
		Log.e(tag, "오류 : " + e.getMessage());
		cancel();
	}

	@Override
	public void onComplete() {
		Log.i(tag, "Done!");
		releaseResources();
	}

	@Override
	public void onSubscribe(Disposable d) {
		disposable = d;
		request.setDisposable(d);
		Log.i(tag, "onSubscribe: ");
	}

	@Override
	public void onNext(Object o) {
		Log.d(tag, "onNext: " + o);
		if (o == null) { // 네트워크 연결이 없거나 응답을 받지 못했을 때
			cancel();
			return;
		}
		if (o instanceof String) {
			handleResponse((String) o);
		} else if (o instanceof Integer) {
			Integer nextInt = (Integer) o;
		}
	}
	public Disposable getDisposable(){
		return disposable;
	}
	public ApiRequest getRequest() {
		return request;
	}
	public void cancel() {
		Log.i(tag, "##### onCancelled...");
		if (activity!=null) {
            if (activity.toString().contains("MainActivity")) {
				((MainActivity) activity).onRequestCancelled();
			}
        }

		// A null handler in onResult is how callers see a cancelled or failed request.
		if (callback != null) {
			callback.onResult(request, null);
		}
		releaseResources();
	}
	public void handleResponse(String response) {
		Log.d(tag, "setResponseCallback: "+ response);
		Log.d(tag, "setResponseCallback: "+ responseHandler);
		// Without a callback the response is neither stored nor parsed.
		if (callback != null) {
			try {

					// An empty or null response skips parsing, yet the callback still receives the
					// handler, holding whatever response it had before.
					if (response != null && !response.isEmpty()) {
						responseHandler.setResponse(response);
						responseHandler.parse();
					}
                callback.onResult(request, responseHandler);
			}
			catch (XmlParseException ex) {
				Log.e(tag, ex.getMessage());
				cancel();
			}
			catch (SAXException ex) {
				Log.e(tag, ex.getMessage());
				cancel();
			}
			catch (Exception ex) {
				Log.e(tag, ex.getMessage());
				cancel();
			}
		}
	}

}
