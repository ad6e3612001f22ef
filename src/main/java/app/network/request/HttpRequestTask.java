/*
 * Runs an ApiRequest on a background thread and hands the response text to an Observer on the
 * Android main thread. execute wraps createObservable in an RxJava Observable; the subscribe logic
 * checks connectivity, brackets the network call with the spinner overlay and emits what
 * performHttpRequest returns. performHttpRequest encodes the request's parameters, sends them as a
 * GET query or a POST form body over HttpURLConnection and returns the body only for status 200.
 * Failures surface as a null emission or as no emission before onComplete; the subscribe logic
 * itself does not call onError.
 */
package app.network.request;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.dialog.SpinnerProgressOverlay;
import app.param.RequestParam;
import app.util.CommonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import org.apache.http.client.ClientProtocolException;

public class HttpRequestTask extends Observable {

    public SpinnerProgressOverlay progressDialog;
    public String tag;
    public Activity activity;
    public ApiRequest request = null;

    /**
     * Attaches the activity first, because the subscribe logic reads it for the connectivity
     * check, then starts the request from the observer.
     */
    public HttpRequestTask(Activity activity, Observer observer) {
        this.tag = this.getClass().getName();
        attachActivity(activity);
        execute(observer);
    }

    /**
     * Leaves the task idle; call execute to start a request.
     */
    public HttpRequestTask(Activity activity) {
        this.tag = this.getClass().getName();
        attachActivity(activity);
    }

    /**
     * A null observer is ignored. The request is taken only from a ResponseObserver; with any
     * other observer the field keeps its earlier value, and a null request makes
     * performHttpRequest return null. Each call sends the request it was given, even when the
     * next call comes before it runs.
     */
    public void execute(Observer observer) {
        if (observer == null) {
            return;
        }
        if (observer instanceof ResponseObserver) {
            this.request = ((ResponseObserver)observer).getRequest();
        }

        // subscribeOn runs the network work on the io pool, and observeOn delivers onNext and
        // onComplete on the main thread.
        Observable.create(createObservable(this.request))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }

    public ObservableOnSubscribe createObservable(final ApiRequest request) {
        return new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {

                // When offline, null is emitted and both the overlay and the connection are
                // skipped; ResponseObserver treats null as a cancellation.
                if (!CommonUtils.isNetworkConnected(getActivity().getApplicationContext())) {
                    emitter.onNext(null);
                    emitter.onComplete();
                    return;
                }
                if (getProgressDialog() != null) {
                    getProgressDialog().start(true);
                }
                // If performHttpRequest throws, the error is logged, nothing is emitted, and the
                // overlay is still stopped before completion.
                try {
                    emitter.onNext(performHttpRequest(request));
                } catch (Exception e) {
                    Log.e(tag, e.getMessage());
                }
                if (getProgressDialog() != null) {
                    getProgressDialog().stopProgress();
                }
                emitter.onComplete();

            }
        };
    }
    /**
     * Left empty because execute builds its own Observable; subscribing to this task directly
     * delivers no events at all, not even onSubscribe.
     */
    @Override
    protected void subscribeActual(Observer observer){
    }

    /**
     * Joins name=value pairs with '&' in list order, so [(a,1),(b,null)] gives a=1&b=. Names are
     * percent-encoded as UTF-8 and values as EUC-KR. A null list or any element that is not a
     * RequestParam lands in the catch blocks and yields an empty string, so the request goes out
     * without parameters.
     */
    public final String encodeParameters(List params) {
        try {
            StringBuilder encodedParams = new StringBuilder();
            for (RequestParam param : (List<RequestParam>) params) {
                if (encodedParams.length() > 0) {
                    encodedParams.append("&");
                }
                encodedParams.append(URLEncoder.encode(param.getName(), StandardCharsets.UTF_8.name()));
                encodedParams.append("=");
                encodedParams.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "euc-kr"));

            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException e) {
            Log.e(tag, "encodeParameters encoding not supported" + e.getMessage());
        } catch (Exception e) {
            Log.e(tag, "encodeParameters" + e.getMessage());
        }
        return "";
    }

    /**
     * Creates a new overlay bound to this activity on every call, replacing the previous one.
     */
    public final void attachActivity(Activity activity) {
        this.activity = activity;
        this.progressDialog = new SpinnerProgressOverlay(activity);
    }

    /**
     * 사용자 정의 ApiRequest에 따라 GET 또는 POST를 수행한다.
     *
     * @return 응답 본문, 응답 코드가 200이 아니거나 오류 시 null
     */
    public String performHttpRequest(ApiRequest request) {
        if (request == null) return null;

        URL address = null;
        HttpURLConnection conn = null;

        try {
            // For GET the parameters form the query string: base /list with a=1 and b=2 becomes
            // /list?a=1&b=2, and with no parameters no '?' is added.
            if (request.getMethod() == ApiRequest.GET) {
                String postData = encodeParameters(request.getParams());
                if (postData.length() > 0) postData = "?" + postData;

                Log.i(tag, "HttpReq GET  url =" + request.getUrl() + postData);

                String urlString = request.getUrl() + postData;
                address = new URL(urlString);
                conn = (HttpURLConnection) address.openConnection();
                conn.setRequestMethod("GET");
            } else if (request.getMethod() == ApiRequest.POST) {
                Log.i(tag, "HttpReq POST  url =" + request.getUrl());
                address = new URL(request.getUrl());
                conn = (HttpURLConnection) address.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String postData = encodeParameters(request.getParams());
                // The percent-encoded text is pure ASCII, so its UTF-8 byte count equals its
                // length and matches the Content-Length header.
                byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                Log.d(tag, "performAsyncTask: isWorking");
                // A failed body write is only logged; execution continues to the response code
                // read below.
                try {
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postDataBytes);
                } catch (IOException e) {
                    Log.e(tag, "performAsyncTask: IOException", e);
                }
                Log.i(tag, "HttpReq postData >>   " + postData);
            }
            // 그 밖의 방식이면 conn이 null이어서 아래 호출의 예외가 기록되고 null을 반환한다
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
        } catch (IllegalArgumentException e) {
            Log.e(tag, "##### IllegalArgumentException ..." + e.getMessage());
        } catch (MalformedURLException e) {
            Log.e(tag, "##### MalformedURLException ..." + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e(tag, "##### UnsupportedEncodingException ..." + e.getMessage());
        } catch (Exception e) {
            Log.e(tag, "##### Exception ..." + e.getMessage());
        }
        // A null conn means no connection was opened, for example after a malformed URL, so
        // nothing is read or disconnected.
        if (conn == null) return null;

        // The finally block disconnects on every exit from this try, including the early return
        // for non-200 codes.
        try {
            StringBuilder sb = new StringBuilder();
            // getResponseCode sends the request if it has not gone out yet, so connect failures
            // surface here as IOException and give null.
            int responseCode = conn.getResponseCode();

            // Only 200 yields a body. Any other code returns null, which the observer treats as a
            // failure. Lines are joined without separators, so "a\nb" arrives as "ab".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                // The body is decoded with the platform default charset, independent of the EUC-KR
                // used for parameter values.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                Log.i(tag, "HttpReq Response from server:  " + sb.toString());

            } else {
                // 요청 실패
                Log.i(tag, "HttpReq POST request failed with response code " + responseCode);
                return null;
            }
            return sb.toString();
        } catch (ClientProtocolException e) {
            Log.e(tag, "##### ClientProtocolException ..." + e.getMessage());
        } catch (IOException e) {
            Log.e(tag, "##### IOException ..." + e.getMessage());
        } catch (Exception e) {
            Log.e(tag, "##### Exception ..." + e.getMessage());
        } finally {
            // All done, now clean up
            conn.disconnect();
        }
        // Reached only when reading the response threw.
        return null;
    }

    public Activity getActivity() {
        return this.activity;
    }

    private SpinnerProgressOverlay getProgressDialog() {
        return this.progressDialog;
    }
}
