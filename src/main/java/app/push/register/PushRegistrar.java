/*
 * Sends registration, status, acknowledgement, group, badge and configuration requests for this
 * device to the receiving server, and hands each result map to a subclass through onBodyReceived.
 * executeAsync picks one request method by op code and runs it on a shared pool of AsyncTasks,
 * then delivers a copy of the map on a fresh thread. The request methods first get an auth key
 * from asking_authorization.ctl, cached per push type, then POST form parameters. They normalise
 * the response with parseResult and read the same body again with Gson to store PSIDs, CUID and
 * UPNS server addresses. A 400 or 40100 result clears the cached key and reruns the same op once,
 * counted by the shared static retryCount.
 */
package app.push.register;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import m.client.push.library.service.UPNSJobService;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.common.DebugLog;
import app.push.common.MessageInfo;
import app.push.common.PushConfig2;
import app.push.common.PushMessage;
import app.push.common.PushRequest;
import push.PushManager2;
import app.push.manager.ConnectionManager;
import push.network.PushNetworkManager;
import app.push.util.AuthKeyGenerator;
import app.push.util.PushUtils;

/**
 * 푸시 수신 서버에 등록 관련 요청을 비동기로 보내고 그 결과를 하위 클래스에 전달한다.
 */
public abstract class PushRegistrar {
	
	/**
	 * Tag passed to the DebugLog calls in this class.
	 */
	public static final String TAG = "d";
	
	/**
	 * Total POST attempts in registerPushService. It is also the fallback attempt count in
	 * registerServiceAndUser when PushConfig2.retryRegistCount is not a number.
	 */
	public final int maxRetry = 2;
	/**
	 * First backoff in milliseconds. Each registration loop adds 0 to 999 ms of jitter, so the
	 * first sleep falls between 2000 and 2999 ms.
	 */
	public final int initialDelay = 2000;			// 최초 지연 시간
	/**
	 * 2*60*10*100 = 120000 ms, two minutes. Only registerServiceAndUser clamps its doubling
	 * backoff to this value.
	 */
	public final int maxDelay = 2 * 60 * 10 * 100;	// 최대 지연 시간
	/**
	 * Supplies the jitter added to initialDelay, so backoff differs from one registration call to
	 * the next.
	 */
	public final Random random = new Random();		// 랜덤 생성기
	
	/**
     * Executor for registration task.
     */
    public static Executor executor;
	
	/**
	 * Holds the in-flight opRegisterServiceAndUser task. It is static, so it is shared by every
	 * PushRegistrar instance. executeAsync sets it when that op starts, and onPostExecute clears
	 * it when the task finishes, whether or not a retry was queued.
	 */
	public static AsyncTask runningTask = null;
	
    static {
    	// Five core threads, up to fifty in total, and a sixty-second idle timeout, over an
    	// unbounded LinkedBlockingQueue. ThreadPoolExecutor only adds threads beyond the core size
    	// when the queue refuses a task, and an unbounded queue never refuses one. In practice at
    	// most five request tasks run at once and the rest wait in order.
    	ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 50, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    	// Lets even the five core threads exit after sixty idle seconds, so the pool keeps no
    	// threads alive between bursts of requests.
    	executor.allowCoreThreadTimeOut(true);
    	PushRegistrar.executor = executor;
    }

	/**
	 * Last task launched by executeAsync on this instance. A retry queued from inside
	 * doInBackground overwrites it with the new task, and whichever task finishes clears it to
	 * null.
	 */
	public AsyncTask task;
	/** 재 등록 시도 횟수 */
	public static int retryCount = 0; 
	
	public abstract void onSendResult(Context context, MessageInfo messsage);

	public abstract void onSentAck(Context context, MessageInfo message);

	public abstract void onPushMessage(Context context, PushMessage message);
	
	public abstract void onJsonEvent(Context context, JSONObject message);
	
	public abstract void onStringEvent(Context context, String message);
	
	public abstract void onDeleted(Context context, PushRequest request);
	
	public abstract void onError(Context context, String errorId);
	
	public abstract void onServiceEvent(Context context, PushRequest request);
	
	public abstract void onReceived(Context context, PushRequest request);
	
	public abstract void onJsonReceived(Context context, JSONObject message);

	public abstract void onRegistered(Context context, PushRequest request);

	public abstract void onUnregistered(Context context, PushRequest request);
	
	public abstract void onRegisterFailed(Context context, PushRequest request);

	/**
	 * Receives a copy of the result map from every executeAsync task, on a newly started thread
	 * rather than the main thread. The map is empty when the op produced nothing. Not called for a
	 * task whose 400 or 40100 result queued a retry; the retry's own completion delivers instead.
	 */
	public abstract void onBodyReceived(Map result);
	
	public abstract void onStart(Context context);

	public abstract void onStop(Context context);
	
	public abstract void onPause(Context context);
	
	/**
	 * Key last returned by requestAuthKey or requestAuthKeyForUser on this instance. Each request
	 * method overwrites it before posting. Methods that only print an auth failure, such as
	 * registerUser, unregisterUser and requestServerConfig, send whatever value it still holds.
	 */
	public String authKey = "";
	/**
	 * Op codes for executeAsync. The switch uses them as case labels, which compiles because each
	 * is a final int initialised with a constant. opUnused goes to requestReserved, and
	 * opSetSuccess makes no request at all.
	 */
	public final int opCheckStatus = 0;
	public final int opRegisterPush = 1;
	public final int opReRegister = 2;
	public final int opDeleteService = 3;
	public final int opRegisterUser = 4;
	public final int opUnregisterUser = 5;
	public final int opSentAck = 6;
	public final int opRegisterResult = 7;
	public final int opUnused = 8;
	public final int opServerConfig = 9;
	public final int opRegisterGroup = 10;
	public final int opUnregisterGroup = 11;
	public final int opSetSuccess = 12;
	public final int opRegisterServiceAndUser = 13;
	public final int opBadgeNo = 14;
	public final int opAppAlive = 15;
	public final int opReallocate = 16;
	
	
	/**
	 * Wraps one request in an AsyncTask so the network call runs on the shared executor. The call
	 * returns at once and the result arrives later through onBodyReceived. data must match what
	 * the chosen op casts to: a PushRequest for status, register, delete and user ops, a
	 * MessageInfo for ack and result, a String group sequence for group ops, and a JSONObject for
	 * badge and app-alive.
	 */
	public void executeAsync(final Context context, final Object data, final int op) {
		
		try {
			AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void, Integer, Void>() {
				
				// Starts as "200", so an op that leaves resultMap null is never taken for an auth
				// failure. This covers requestServerConfig returning null and requestReserved
				// throwing. Such a task falls through to delivering an empty map.
				String result_code = "200";
				String result_msg = "";
				// Set only when this task queued a rerun for a 400 or 40100 code. onPostExecute
				// uses it to skip delivery.
				boolean retried = false;
				Map resultMap = null;
				
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Exactly one request method runs per task. Each returns a fresh map with
						// RESULT_CODE and RESULT_MSG set, except requestServerConfig, which
						// returns null when the device is not registered.
						switch (op) {
						case opCheckStatus:
							resultMap = getServiceStatus(context, data);
							// Success shows as "200" because parseResult rewrites "0000" to "200".
							// The "0000" test covers a code set by other means. On a 300 or 600
							// failure ISREGISTER keeps its default "Y", so nothing below runs.
							if (resultMap.get("RESULT_CODE").equals("200") || resultMap.get("RESULT_CODE").equals("0000")) {
								// "N" means getServiceStatus has already cleared the stored PSID.
								// The request PSID is emptied too, then registerPushService runs
								// in the same task. Its map replaces the status map.
								if ((resultMap.get("ISREGISTER")).equals("N")) {
						    		DebugLog.debug("is register : N ==> re register push service");
						        	PushRequest request = (PushRequest) data;
						        	request.setPsid("");
						        	resultMap = registerPushService(context, request);
						        } else if (resultMap.get("ISREGISTER").equals("C")) {
						        	DebugLog.warn("사용자 재등록 필요 ");
						        	// "C" comes back from getServiceStatus as a success. Here it
						        	// is turned into RESULT_CODE "500", so the caller sees a
						        	// failure that is not 400 or 40100 and no auth retry is
						        	// started.
						        	resultMap.put("RESULT_CODE", "500");
						        }
							}
							break;
						case opRegisterPush:
							DebugLog.info("REGISTER_PUSHSERVICE");
							resultMap = registerPushService(context, data);
							break;
						case opReRegister:
							PushRequest request = (PushRequest) data;
							// Copies the current PSID into the old-PSID slot before registering
							// again. The PushRequest passed in is changed in place.
							request.setOldPsid(request.getPsid());
							resultMap = registerPushService(context, request);
							break;
						case opDeleteService:
							resultMap = deleteService(context, data);
							break;
						case opRegisterUser:
							resultMap = registerUser(context, data);
							break;
						case opUnregisterUser:
							resultMap = unregisterUser(context, data);
							break;
						case opSentAck:
							resultMap = sendSentAck(context, data);
							break;
						case opRegisterResult:
							resultMap = sendResult(context, data);
							break;
						case opUnused:
							resultMap = requestReserved(context, data);
							break;
						case opServerConfig:
							resultMap = requestServerConfig(context);
							break;
						case opRegisterGroup:
							resultMap = registerUserGroup(context, data);
							break;
						case opUnregisterGroup:
							resultMap = deleteUserGroup(context, data);
							break;
						case opSetSuccess:
							// resultMap is always null at this point because the task has just
							// started. The branch therefore builds a new map and reports success
							// without any network call.
							if (resultMap == null) {
								resultMap = new HashMap();
							} 
							resultMap.put("RESULT_CODE", "200");
							resultMap.put("RESULT_MSG", "SUCCESS");
							break;
						case opRegisterServiceAndUser:
							resultMap = registerServiceAndUser(context, data);
							break;
						case opBadgeNo:
							resultMap = initBadgeNo(context, data);
							break;
						case opAppAlive:
							resultMap = sendAppAlive(context, data);
							break;
						case opReallocate:
							resultMap = reallocateUpnsServer(context);
							break;
						default:
							// Unknown op codes are only logged. resultMap stays null and the
							// caller gets an empty map.
							DebugLog.debug(":::::::::::::" + op);
							break;
						}
					} catch (Exception e) {
						// Any exception thrown out of a request method ends up here, for example a
						// ClassCastException when data has the wrong type or requestReserved's
						// NullPointerException. resultMap keeps whatever it held, which is null
						// for every op that assigns it in one step. The stack trace is only
						// reported in debug mode.
						DebugLog.debug("error : network fail");
						if (PushUtils.debugMode) {
							ErrorReporter.getInstance(context).report(DebugLog.getStackTrace(e));
						} 
					}
					
					// A map without RESULT_CODE leaves result_code null. The retry test below
					// checks for null before comparing.
					if (resultMap != null) {
						result_code = (String) (resultMap.get("RESULT_CODE"));
						result_msg  = (String) (resultMap.get("RESULT_MSG"));
					}
					
					// retryCount is static, so one 400 or 40100 from any task starts a single
					// rerun. While retryCount is 1, the next task to finish takes the else branch
					// and resets it to 0 without retrying. Trace: a 400 from registerUserGroup
					// with retryCount 0 queues a rerun and sets it to 1. If the rerun also returns
					// 400, it only resets the count to 0 and delivers the failure.
					if (retryCount < 1) {
						if (result_code != null && (result_code.equals("400") || result_code.equals("40100"))) {
							try {
								// Works out which cached auth key to clear, so that requestAuthKey
								// in the rerun must ask the server again instead of reusing the
								// rejected key.
								PushRequest request = (PushRequest) data;
								if (request.getPnsId() != null) {
									// Only the value "GCM" picks GCM_AUTHKEY. Every other PNSID,
									// including any UPNS variant, shares UPNS_AUTHKEY, matching
									// the choice made in requestAuthKey.
									String api = request.getPnsId().equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY";
									PushUtils.putCachedValue(context, api, "");
								} else {
									PushUtils.putCachedValue(context, "GCM_AUTHKEY", "");
									PushUtils.putCachedValue(context, "UPNS_AUTHKEY", "");
								}

								// The rerun is a new AsyncTask with the same context, data and op,
								// queued on the same executor. It becomes the new task, and also
								// the new runningTask for opRegisterServiceAndUser.
								executeAsync(context, data, op);
								retryCount++;
								retried = true;
							} catch (Exception e) {
								// Reached when data is not a PushRequest, as for group, badge,
								// app-alive, ack and result ops, whose String, JSONObject or
								// MessageInfo data makes the cast throw. Not knowing the push
								// type, it clears both cached keys before queuing the same rerun.
								PushUtils.putCachedValue(context, "GCM_AUTHKEY", "");
								PushUtils.putCachedValue(context, "UPNS_AUTHKEY", "");
								executeAsync(context, data, op);
								retryCount++;
								retried = true;
							}
						}
					} else {
						// Any task that finishes while retryCount is 1 or more resets it to 0,
						// whatever its result code. So at most one rerun is started before the
						// counter is rearmed.
						retryCount = 0;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// A 400 or 40100 result whose retry was queued above does not reach
					// onBodyReceived; only the task references are released. Without a retry the
					// failure is delivered.
					if (retried && (result_code.equals("400") || result_code.equals("40100"))) {
						// The queued rerun has already replaced task and runningTask. Clearing
						// them here can run after the rerun has started, leaving both fields null
						// while the rerun is still in flight.
						task = null;
						if (op == opRegisterServiceAndUser) {
							runningTask = null;
						}
						return;
					}

					// Gives subclasses a map they can always read, even when the op produced
					// nothing.
					if (resultMap == null) {
						resultMap = new HashMap();
					} 
					// The copy is handed to onBodyReceived, so the subclass works on its own
					// HashMap, not the map the request method filled.
					final Map copy = new HashMap();
					copy.putAll(resultMap);
					
					// onPostExecute runs on the main thread. Starting a plain thread keeps
					// onBodyReceived, which may do blocking work, off it. task and runningTask are
					// cleared only after the callback returns.
					new Thread() { 
						@Override
						public void run() { 
							onBodyReceived(copy);
							task = null;
							if (op == opRegisterServiceAndUser) {
								runningTask = null;
							}
						} 
					}.start(); 
				}

			};
			
			// Recorded before execution starts, so callers can see the task as soon as
			// executeAsync returns.
			task = asyncTask;
			
			if (op == opRegisterServiceAndUser) {
				runningTask = asyncTask;
			}
			
			// executeOnExecutor uses the shared pool, not AsyncTask's default serial executor, so
			// several requests can run at the same time.
			asyncTask.executeOnExecutor(executor, new Void[0]);
		} catch (Exception e) {
			// Any failure while building or starting the task only has its stack trace fetched by
			// DebugLog.getStackTrace. No callback fires in that case.
			DebugLog.getStackTrace(e);
		}
	}
	

	/* 푸시 토큰 상태 체크 */
	public final Map getServiceStatus(Context context, Object data) {
		// Asks rcv_get_service.ctl whether this PSID is still registered and records the answer in
		// ISREGISTER as "Y", "C" or "N". For "Y" and "C" it writes the PSID to storage again. For
		// any other value it clears the stored PSID. A result code other than "0000" is passed
		// through with ISREGISTER left at "Y".
		PushRequest request = (PushRequest) data;
		// Uses the server URL carried by the request, not the stored RECEIVER_SERVER_URL that most
		// other request methods prefer.
		String url = request.getServerUrl() + "rcv_get_service.ctl";

		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");
    	// Defaults to "Y", so callers treat a network or parse failure as "registered". Only the
    	// RESULT_CODE shows the failure.
    	resultMap.put("ISREGISTER", "Y");
    	
    	try {
    		authKey = requestAuthKey( context, request.getCuid(), request.getPsid(), request.getServerUrl(), request.getPnsId());
		} catch (Exception e) {
			// A 400 here makes executeAsync clear the cached key for this push type and rerun the
			// status check once.
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
			return resultMap;
		}

        Map params = new HashMap();
        params.put("AUTHKEY", authKey);
        params.put("PSID", request.getPsid());
        params.put("APP_ID", request.getAppId());
        params.put("CUID", request.getCuid());
    	params.put("DEVICE_ID", request.getDeviceId());
        params.put("DEVICE_TYPE", request.getDeviceType());
        params.put("PNSID", request.getPnsId());
        params.put("PHONENUM", request.getPhoneNumber());
        
        try {
        	// APNS_MODE is set only on the success path. If reading the device model, SDK level or
        	// app version throws, the catch fills the other three fields with "UNKNOWN" and
        	// APNS_MODE is left out.
        	params.put("DEVICE_MD", Build.MODEL);
        	params.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
        	params.put("APP_VER", PushUtils.getAppVersionName(context));
        	params.put("APNS_MODE", "UNKNOWN");
        } catch (Exception e) {
        	params.put("DEVICE_MD", "UNKNOWN");
        	params.put("OS_VER", "UNKNOWN");
        	params.put("APP_VER", "UNKNOWN");
        }
        	
        try {
        	PushNetworkManager httpClient = new PushNetworkManager();
        	// The timeout comes from stored setting KEY_RECEIVER_SERVER_TIMEOUT and defaults to
        	// 10000 when none is stored. Every request method except sendSentAck sets it the same
        	// way.
        	httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
        	String body = httpClient.post(url, params, context);
        	
        	// parseResult fills RESULT_CODE and BODY. The Gson parser below reads the same body,
        	// and any parser failure lands in the 600 catch.
        	parseResult(body, resultMap);
        	
        	JsonParser parser = new JsonParser();
        	JsonObject root  = parser.parse(body).getAsJsonObject();
        	JsonObject header = root.getAsJsonObject("HEADER");
        	JsonArray   jsonBody = root.getAsJsonArray("BODY");
        	AuthKeyGenerator authKeyGenerator = new AuthKeyGenerator();
            // RESULT_CODE is trimmed before comparing, so " 0000 " also counts as success. BODY
            // must be a non-empty array whose first element carries ISREGISTERED, or the access
            // throws and the 600 catch fills the map.
            if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
            	JsonObject bodyData = jsonBody.get(0).getAsJsonObject();
            	if ((bodyData.get("ISREGISTERED").getAsString()).equals("Y")) {
            		// A blank request PSID falls back to the stored one. UPNS_PSID is read first
            		// and replaced by GCM_PSID when PNSID is "GCM", so the value always matches
            		// the request's push type.
            		String pid = request.getPsid();
    				if (TextUtils.isEmpty(pid)) {
    					pid = PushUtils.getStoredString("UPNS_PSID", context);
    					if (request.getPnsId().equals("GCM")) 
    						pid = PushUtils.getStoredString("GCM_PSID", context);
    				} 

    				if (request.getPnsId().equals("GCM")) {
    					// Writes the first eight characters of a newly generated AuthKeyGenerator
    					// value under storage key "0", then stores the PSID under the key for its
    					// push type.
    					PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
    					PushUtils.putStringStorage("GCM_PSID", pid, context);
    				} else {
    					PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
    					PushUtils.putStringStorage("UPNS_PSID", pid, context);
    				}
            		return resultMap;
    			} else if ((bodyData.get("ISREGISTERED").getAsString()).equals("C")) {
    				String pid = request.getPsid();
    				if (TextUtils.isEmpty(pid)) {
    					pid = PushUtils.getStoredString("UPNS_PSID", context);
    					if (request.getPnsId().equals("GCM")) 
    						pid = PushUtils.getStoredString("GCM_PSID", context);
    				}
    				if (request.getPnsId().equals("GCM")) {
    					PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
    					PushUtils.putStringStorage("GCM_PSID", pid, context);
    				} else {
    					PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
    					PushUtils.putStringStorage("UPNS_PSID", pid, context);
    				}
    				// "C" is still stored as registered. It is executeAsync that turns this answer
    				// into RESULT_CODE "500".
    				resultMap.put("ISREGISTER", "C");
    				return resultMap;
    			} else {
    				// Any ISREGISTERED value other than "Y" or "C" writes "0" under key "0" and
    				// empties the PSID for this push type. executeAsync then re-registers from
    				// scratch.
    				if (request.getPnsId().equals("GCM")) {
    					PushUtils.putStringStorage("0", "0", context);
    					PushUtils.putStringStorage("GCM_PSID", "", context);
    				} else {
    					PushUtils.putStringStorage("0", "0", context);
    					PushUtils.putStringStorage("UPNS_PSID", "", context);
    				}
    				resultMap.put("ISREGISTER", "N");
    				return resultMap;
    			}
            } else {
        		// RESULT_BODY is written with toString, which gives its JSON text, so a string
        		// body arrives in quotes. The hand-written error messages elsewhere add the quotes
        		// themselves so all messages share that form.
        		resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
        		resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
        	}
        	
		} catch (IOException e) {
			// Network failures get 300, and everything else, including a malformed or unexpected
			// response body, gets 600. Neither code triggers the auth-key retry in executeAsync.
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage());
		}
        
		return resultMap;
	}

	/**
	 * Registers the device's push token with rcv_register_service.ctl, making up to maxRetry POST
	 * attempts. Only exceptions are retried; any parsed reply, good or bad, ends the loop. For a
	 * non-GCM request that already has a PSID it never posts; it only fetches the auth key and
	 * starts the push service. On success it stores the PSID, UPNS server address and CUID. At the
	 * end it clears the cached auth key for this push type.
	 */
	public final Map registerPushService(Context context, Object data) {
		PushRequest request = (PushRequest) data;
		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");

		// A GCM registration needs the token the caller got from the platform, so an empty PSID
		// fails at once with 600. A UPNS request may come with no PSID because the server assigns
		// one.
		if (TextUtils.isEmpty(request.getPsid()) && (request.getPnsId()).equals("GCM")) {
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"token is empty\"");
			return resultMap;
		}
		
		DebugLog.info(TAG, "registering device (regId = " + request.getPsid() + ")");
		// A server URL stored earlier in RECEIVER_SERVER_URL wins over the one in the request. The
		// same server is used for both the auth key and the registration POST.
		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, request.getServerUrl());
		
		String url = server + "rcv_register_service.ctl";
		
		String cuid = request.getCuid();
		// A request with no CUID, or one registering without a PSID, is sent as "GUEST".
		// requestAuthKey goes further and uses "TMP0GUEST" when the PSID is blank.
		if (TextUtils.isEmpty(cuid) || TextUtils.isEmpty(request.getPsid())) {
			cuid = "GUEST";
		}
		
    	try {
    		// A failure to get a key returns 400 before any registration attempt. executeAsync
    		// then clears the cached key and reruns this op once.
    		authKey = requestAuthKey(context, cuid, request.getPsid(), server, request.getPnsId());
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG",	"인증키 오류: " + e.getMessage());
			return resultMap;
		}
    	
    	// Path for UPNS devices that already hold a PSID. The server is not asked again, the
    	// fetched key is returned as AUTHKEY, and the push service is started directly. This early
    	// return also skips the cache clearing at the end of the method.
    	if (!request.getPnsId().equals("GCM") && request.getPsid() != null && !request.getPsid().equals("")) {
    		resultMap.put("RESULT_CODE", "200");
			resultMap.put("RESULT_MSG", "SUCCESS");
			resultMap.put("AUTHKEY", authKey);
			PushManager2.getInstance().startPushService(context);
			return resultMap;
    	}


		Map params = new HashMap();

		params.put("AUTHKEY", authKey);
		params.put("APP_ID", request.getAppId());
		params.put("CUID", cuid);
		params.put("DEVICE_ID", request.getDeviceId());
		params.put("DEVICE_TYPE", request.getDeviceType());
		params.put("PNSID", request.getPnsId());
		params.put("PSID", request.getPsid());
		params.put("PHONENUM", request.getPhoneNumber());
		params.put("CNAME", request.getCname());

        try {	
        	params.put("DEVICE_MD", Build.MODEL);
        	params.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
        	params.put("APP_VER", PushUtils.getAppVersionName(context));
        } catch (Exception e) {
        	params.put("DEVICE_MD", "UNKNOWN");
        	params.put("OS_VER", "UNKNOWN");
        	params.put("APP_VER", "UNKNOWN");
        }
        
        // Example: with a jitter of 500 the first sleep is 2500 ms. The value would double to 5000
        // before a third attempt, but with maxRetry 2 only one sleep ever happens.
        long backoff = initialDelay + random.nextInt(1000);
        
        // Attempt 1 runs, and on an exception it sleeps and attempt 2 runs. An exception on
        // attempt 2 records 600 and leaves the loop. Any parsed response leaves the loop at once
        // through one of the breaks.
        for (int i = 1; i <= maxRetry; i++) {
        	try {
				DebugLog.debug(TAG, "Attempt #" + i + " to register");
        		
        		PushNetworkManager httpClient = new PushNetworkManager();
            	httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            	
            	String body = httpClient.post(url, params, context);
            	DebugLog.debug(TAG, "#### 푸쉬서비스 등록 요청 응답 수신");
            	parseResult(body, resultMap);
            	
            	JsonParser parser = new JsonParser();
            	JsonObject root = parser.parse(body).getAsJsonObject();
            	JsonObject header = root.getAsJsonObject("HEADER");
            	JsonArray  jsonBody = root.getAsJsonArray("BODY");
            	
                // BODY[0] must contain AUTHKEY and PSID on success, or getAsString throws and the
                // catch treats it like a network failure, retrying if attempts remain.
                if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                	JsonObject  bodyData =  jsonBody.get(0).getAsJsonObject();
                	String A_KEY = bodyData.get("AUTHKEY").getAsString();
                	String newPsid = bodyData.get("PSID").getAsString();
                	AuthKeyGenerator authKeyGenerator = new AuthKeyGenerator();
                	if (request.getPnsId().equals("GCM")) {
                		// GCM stores the token the app supplied, while the UPNS branch stores the
                		// PSID the server just issued. The older UPNS PSID is read first so a
                		// change can be detected.
                		PushUtils.putStringStorage("GCM_PSID", request.getPsid(), context);
                		PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
                	} else if (PushUtils.isUpnsType(request.getPnsId())) {
                		String oldPsid = PushUtils.getStoredStringWithDefault("UPNS_PSID", context.getApplicationContext(), null);
                		PushUtils.putStringStorage("UPNS_PSID", newPsid, context.getApplicationContext());
                		PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
                		
                		String upnServerUrl = null;
                		// UPNSIP, PORT, PRE_UPNSIP and PRE_PORT are optional in the reply. A
                		// missing field stays null, and the previous-server string is built from
                		// whatever values are present.
                		if (bodyData.has("UPNSIP")) {
                			upnServerUrl = bodyData.get("UPNSIP").getAsString();
                		}
                		String upnServerPort = null;
                		if (bodyData.has("PORT")) {
                			upnServerPort = bodyData.get("PORT").getAsString();
                		}
                		String preUpnServerUrl = null;
                		if (bodyData.has("PRE_UPNSIP")) {
                			preUpnServerUrl = bodyData.get("PRE_UPNSIP").getAsString();
                		}
                		String preUpnServerPort = null;
                		if (bodyData.has("PRE_PORT")) {
                    		preUpnServerPort = bodyData.get("PRE_PORT").getAsString();
                		}
                		
                		DebugLog.info("UPNS IP", "upnServerUrl tcp://" + upnServerUrl + ":" + upnServerPort);
                    	DebugLog.info("UPNS IP", "preUpnServerUrl tcp://" + preUpnServerUrl + ":" + preUpnServerPort);
                    	if (upnServerUrl != null && upnServerPort != null) {
                    		upnServerUrl = upnServerUrl.replaceAll("tcp://", "").replaceAll("tcp//", "");
                    		String oldUpnServerUrl = PushUtils.getStoredStringWithDefault("UPNS_SERVER_URL", context, null);
                    		String upnServerUrlNew = "tcp://" + upnServerUrl + ":" + upnServerPort;
                    		// The new address is stored before the old one is compared, so the
                    		// reconnect the service runs can read the updated UPNS_SERVER_URL.
                    		PushUtils.putStringStorage("UPNS_SERVER_URL", upnServerUrlNew, context);
                    		String preUpnServerUrlNew = "tcp://" + preUpnServerUrl + ":" + preUpnServerPort;
                    		// Causes are checked in order. With no stored address the push service
                    		// is started. Otherwise a different non-empty old PSID gives
                    		// CHANGED_PSID, and a different address gives CHANGED_UPNS_URL. If
                    		// neither changed, RECONNECT_IF_NECESSARY is sent. The previous server
                    		// address goes along with each config change.
                    		if (TextUtils.isEmpty(oldUpnServerUrl)) {
                    			DebugLog.warn("UPNS IP", "#### call startPushService");
                    			PushManager2.getInstance().startPushService(context);
                    		} else if (!TextUtils.isEmpty(oldPsid) && !oldPsid.equals(newPsid)) {
                    			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                    			UPNSJobService.getInstance().onConfigChanged(context, "CHANGED_PSID", preUpnServerUrlNew);
                    		} else if (!oldUpnServerUrl.equals(upnServerUrlNew)) {
                    			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                    			UPNSJobService.getInstance().onConfigChanged(context, "CHANGED_UPNS_URL", preUpnServerUrlNew);
                    		} else {
                    			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                    			UPNSJobService.getInstance().onConfigChanged(context, "RECONNECT_IF_NECESSARY", preUpnServerUrlNew);
                    		}
                    	}
                	}
                	
                	// In "ALL" mode a GCM registration leaves the stored CUID alone, so only the
                	// non-GCM registration writes it. In any other mode every successful
                	// registration stores the request's CUID.
                	if (PushManager2.getInstance().getPushConfig(context).getMode().equals("ALL")) {
                		if (!request.getPnsId().equals("GCM")) {
                			PushUtils.putStringStorage("CUID", request.getCuid(), context.getApplicationContext());
                		}
                	} else {
                		PushUtils.putStringStorage("CUID", request.getCuid(), context.getApplicationContext());
                	}
                	
                	resultMap.put("RESULT_CODE", "200");
                	resultMap.put("RESULT_MSG", "SUCCESS");
                	// The key returned to the caller is the one issued in this response, not the
                	// one used to authorise the request.
                	resultMap.put("AUTHKEY", A_KEY);
                	break;
                } else {
                	// A server-side failure is returned with its raw header code, and it is not
                	// retried here. A "400" or "40100" code from the server still triggers
                	// executeAsync's single rerun.
                	resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
                	resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
                	break;
                }
			} catch (Exception e) {
        		if (i == maxRetry) {
        			resultMap.put("RESULT_CODE", "600");
                    resultMap.put("RESULT_MSG", "\"푸시 등록 오류가 발생: " +  e.getMessage() + "\"");
                    break;
        		}
        		// Sleeps only between attempts, never after the last one. If interrupted, the
        		// interrupt flag is restored and a 600 is recorded, and the loop goes on to the
        		// next attempt.
        		try {
                	Thread.sleep(backoff);			// 지연
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    resultMap.put("RESULT_CODE", "600");
                    resultMap.put("RESULT_MSG", "\"푸시 등록 오류가 발생\"");
                }
        		backoff *= 2;
        		
        	}
        }
        
		// Clears the cached key for this push type after every posted registration, whatever its
		// outcome, so the next request fetches a new key from the server.
		PushUtils.putCachedValue(context, request.getPnsId().equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY", "");

		return resultMap;
	}	

	
	/**
	 * Binds the user in the request to this device's PSID through rcv_register_user.ctl in a
	 * single attempt. On success it stores the CUID. For a non-GCM push type in "ALL" or "MULTI"
	 * mode it also updates the UPNS PSID and server address, then starts or reconfigures the push
	 * connection the same way registerPushService does.
	 */
	public final Map registerUser(Context context, Object data) {
		PushRequest request = (PushRequest) data;
		String psid = request.getPsid();
		// A blank request PSID falls back to the stored PSID for the request's push type.
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStoredString("UPNS_PSID", context.getApplicationContext());
			if (request.getPnsId().equals("GCM")) 
				psid = PushUtils.getStoredString("GCM_PSID", context.getApplicationContext());
		} 
		
		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, request.getServerUrl());
		
		String url = server + "rcv_register_user.ctl";
		
		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");

    	// An auth failure is only printed. The request still goes out with whatever authKey held
    	// before, and the server's answer decides the result.
    	try {
    		authKey = requestAuthKey(context, request.getCuid(), psid, server, request.getPnsId());
		} catch (Exception e) {
			e.printStackTrace();
		}

        Map params = new HashMap();
        params.put("AUTHKEY", authKey);
    	params.put("PSID", psid);
    	params.put("APP_ID", request.getAppId());
    	params.put("DEVICE_ID", request.getDeviceId());
    	params.put("DEVICE_TYPE", request.getDeviceType());
    	params.put("PNSID", request.getPnsId());
    	params.put("PHONENUM", request.getPhoneNumber());
        try {
        	// CNAME and CUID are URL-encoded as UTF-8. If encoding throws, for example on a null
        	// value, both are sent unencoded.
        	params.put("CNAME", URLEncoder.encode(request.getCname(), "utf-8"));
        	params.put("CUID", URLEncoder.encode(request.getCuid(), "utf-8"));
        } catch (Exception e) {
        	params.put("CNAME", request.getCname());
        	params.put("CUID", request.getCuid());
        }

        try {
        	PushNetworkManager httpClient = new PushNetworkManager();
        	httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
        	String body = httpClient.post(url, params, context);
        	
        	parseResult(body, resultMap);

        	DebugLog.debug(TAG, "#### 사용자 등록:" + body);

        	JsonParser parser = new JsonParser();
        	JsonObject  root = parser.parse(body).getAsJsonObject();
        	JsonObject  header = root.getAsJsonObject("HEADER");
        	JsonArray   jsonBody = root.getAsJsonArray("BODY");
        	if (!header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
        		resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
        		resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
        		// A rejected registration writes "0" under storage key "0" and returns the raw
        		// server code, skipping the CUID and PSID updates.
        		PushUtils.putStringStorage("0", "0", context);
    			PushUtils.putStringStorage("0", "0", context);
    			return resultMap;
        	}

        	AuthKeyGenerator authKeyGenerator = new AuthKeyGenerator();
        	String attr = PushManager2.getInstance().getPushConfig(context).getMode();
        	// Modes other than "ALL" and "MULTI" only store the CUID. In those two modes a GCM
        	// request stores nothing here. Any other push type stores the CUID and reads BODY[0]
        	// for the UPNS server fields.
        	if (!attr.equals("ALL") && !attr.equals("MULTI")) {
        		PushUtils.putStringStorage("CUID", request.getCuid(), context);
        	} else if (!request.getPnsId().equals("GCM")) {
        		PushUtils.putStringStorage("CUID", request.getCuid(), context);
        		JsonObject bodyData =  jsonBody.get(0).getAsJsonObject();
            	if (PushUtils.isUpnsType(request.getPnsId())) {
            		String oldPsid = PushUtils.getStoredStringWithDefault("UPNS_PSID", context.getApplicationContext(), null);
            		// The request's PSID, or the stored fallback, is written back. The server
            		// reply is not asked for a new PSID here, unlike registerPushService.
            		PushUtils.putStringStorage("UPNS_PSID", psid, context.getApplicationContext());

            		PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
            		
            		String upnServerUrl = null;
            		if (bodyData.has("UPNSIP")) {
            			upnServerUrl = bodyData.get("UPNSIP").getAsString();
            		}
            		String upnServerPort = null;
            		if (bodyData.has("PORT")) {
            			upnServerPort = bodyData.get("PORT").getAsString();
            		}
            		String preUpnServerUrl = null;
            		if (bodyData.has("PRE_UPNSIP")) {
            			preUpnServerUrl = bodyData.get("PRE_UPNSIP").getAsString();
            		}
            		String preUpnServerPort = null;
            		if (bodyData.has("PRE_PORT")) {
                		preUpnServerPort = bodyData.get("PRE_PORT").getAsString();
            		}
            		
            		DebugLog.info("UPNS IP", "upnServerUrl tcp://" + upnServerUrl + ":" + upnServerPort);
                	// The start, CHANGED_PSID and CHANGED_UPNS_URL branches follow
                	// registerPushService. Only RECONNECT_IF_NECESSARY is posted to the main
                	// looper with a 100 ms delay instead of being called straight away.
                	if (upnServerUrl != null && upnServerPort != null) {
                		upnServerUrl = upnServerUrl.replaceAll("tcp://", "").replaceAll("tcp//", "");
                		String oldUpnServerUrl = PushUtils.getStoredStringWithDefault("UPNS_SERVER_URL", context, null);
                		String upnServerUrlNew = "tcp://" + upnServerUrl + ":" + upnServerPort;
                		PushUtils.putStringStorage("UPNS_SERVER_URL", upnServerUrlNew, context);
                		String preUpnServerUrlNew = "tcp://" + preUpnServerUrl + ":" + preUpnServerPort;
                		if (TextUtils.isEmpty(oldUpnServerUrl)) {
                			DebugLog.warn("UPNS IP", "#### call startPushService");
                			PushManager2.getInstance().startPushService(context);
                		} else if (!TextUtils.isEmpty(oldPsid) && !oldPsid.equals(psid)) {
                			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                			UPNSJobService.getInstance().onConfigChanged(context, "CHANGED_PSID", preUpnServerUrlNew);
                		} else if (!oldUpnServerUrl.equals(upnServerUrlNew)) {
                			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                			UPNSJobService.getInstance().onConfigChanged(context, "CHANGED_UPNS_URL", preUpnServerUrlNew);
                		} else {
                			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                        	new Handler(Looper.getMainLooper()).postDelayed((new Runnable() {
                    			@Override
                    			public void run() {
                    				UPNSJobService.getInstance().onConfigChanged(context, "RECONNECT_IF_NECESSARY", preUpnServerUrlNew);
                    			}
                    		}), 100);
                		}
                	}
            	}
        	}
        	// Every successful user registration ends by writing a newly generated eight-character
        	// value under key "0" twice, whatever the mode and push type.
        	PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
        	PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);

		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
        	resultMap.put("RESULT_CODE", "600");
		    resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
        	
		}
		
		return resultMap;
	}
	
	/* 서비스 등록과 사용자 등록의 HTTP 통신을 한번에 처리한다. */
	public final Map registerServiceAndUser(Context context, Object data) {
		// Does service and user registration in one POST to new_rcv_register_service_and_user.ctl,
		// retrying on exceptions with capped exponential backoff. The attempt count comes from
		// PushConfig2.retryRegistCount: "auto" means Integer.MAX_VALUE, a number is used as is,
		// and anything else falls back to maxRetry. A count of zero or less skips the loop and
		// returns the initial 200 SUCCESS without posting.
		int maxRetryCount = 0 ;
		
		PushRequest request = (PushRequest) data;
		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");

		if (TextUtils.isEmpty(request.getPsid()) && (request.getPnsId()).equals("GCM")) {
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"token is empty\"");
			return resultMap;
		}
		
		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, request.getServerUrl());
		String url = server + "new_rcv_register_service_and_user.ctl";

        long backoff = initialDelay + random.nextInt(1000);

        try {
        	// Example: "3" allows three attempts, and "auto" keeps retrying until a response is
        	// parsed or an IllegalArgumentException occurs.
        	maxRetryCount = "auto".equals(PushConfig2.retryRegistCount) ? Integer.MAX_VALUE: Integer.parseInt(PushConfig2.retryRegistCount);
        } catch (NumberFormatException e) {
        	DebugLog.debug(TAG, "retry-regist-count check!!");
        	maxRetryCount = maxRetry;
        }
        
        for (int i = 1; i <= maxRetryCount; i++) {
            try {
				DebugLog.debug(TAG, "Attempt registerServiceAndUser#" + i + " to register");
	        	String cuid = request.getCuid();
	    		// The key is requested inside the loop, so every attempt checks the cache again. A
	    		// blank PSID makes the CUID "TMP0" plus the request's CUID.
	    		authKey = requestAuthKeyForUser( context, cuid, request.getPsid(), server, request.getPnsId());

        		// Parameters are rebuilt on every attempt, so a failure on one attempt does not
        		// carry over into the next.
        		Map params = new HashMap();
        		
        		params.put("AUTHKEY", authKey);
        		params.put("APP_ID", request.getAppId());
        		params.put("DEVICE_ID", request.getDeviceId());
        		params.put("DEVICE_TYPE", request.getDeviceType());
        		params.put("PNSID", request.getPnsId());
        		params.put("PSID", request.getPsid());
        		params.put("PHONENUM", request.getPhoneNumber());
                params.put("DEVICE_MD", Build.MODEL);
            	params.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
            	params.put("APP_VER", PushUtils.getAppVersionName(context));
            	
            	// In "MULTI" mode, read from ConnectionManager's config, the FCM token is also
            	// sent as PUB_TOKEN.
            	if (ConnectionManager.getInstance().getConfig(context).getMode().equals("MULTI")) {
            		params.put("PUB_TOKEN", PushUtils.getFcmToken(context, null));
            	}
            	
            	try {
	            	params.put("CNAME", URLEncoder.encode(request.getCname(), "utf-8"));
	            	params.put("CUID", URLEncoder.encode(request.getCuid(), "utf-8"));
            	} catch (Exception e) {
            		params.put("CNAME", request.getCname());
            		params.put("CUID", request.getCuid());
            	}

            	PushNetworkManager httpClient = new PushNetworkManager();
            	httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));

            	String body = httpClient.post(url, params, context);
            	parseResult(body, resultMap);

            	DebugLog.debug(TAG, "#### regServiceAndUser: 푸쉬서비스 등록 and 사용자 등록 요청 응답 수신");

            	JsonParser parser = new JsonParser();
            	JsonObject  root = parser.parse(body).getAsJsonObject();
            	JsonObject header = root.getAsJsonObject("HEADER");
            	JsonArray   jsonBody = root.getAsJsonArray("BODY");
            	// Success handling matches registerPushService: PSID storage, the UPNS address,
            	// then reconnect-cause selection. As in registerUser, RECONNECT_IF_NECESSARY is
            	// posted to the main looper after 100 ms.
            	if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                	JsonObject bodyData = jsonBody.get(0).getAsJsonObject();
                	String A_KEY = bodyData.get("AUTHKEY").getAsString();
                	String newPsid = bodyData.get("PSID").getAsString();
                	AuthKeyGenerator authKeyGenerator = new AuthKeyGenerator();
                	if (request.getPnsId().equals("GCM")) {
                		PushUtils.putStringStorage("GCM_PSID", request.getPsid(), context);
                		PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
                	} else if (PushUtils.isUpnsType(request.getPnsId())) {
                		String oldPsid = PushUtils.getStoredStringWithDefault("UPNS_PSID", context.getApplicationContext(), null);
                		PushUtils.putStringStorage("UPNS_PSID", newPsid, context.getApplicationContext());
                		PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
                		
                		String upnServerUrl = null;
                		if (bodyData.has("UPNSIP")) {
                			upnServerUrl = bodyData.get("UPNSIP").getAsString();
                		}
                		String upnServerPort = null;
                		if (bodyData.has("PORT")) {
                			upnServerPort = bodyData.get("PORT").getAsString();
                		}
                		String preUpnServerUrl = null;
                		if (bodyData.has("PRE_UPNSIP")) {
                			preUpnServerUrl = bodyData.get("PRE_UPNSIP").getAsString();
                		}
                		String preUpnServerPort = null;
                		if (bodyData.has("PRE_PORT")) {
                    		preUpnServerPort = bodyData.get("PRE_PORT").getAsString();
                		}
                		
                		DebugLog.info("UPNS IP", "upnServerUrl tcp://" + upnServerUrl + ":" + upnServerPort);
                    	if (upnServerUrl != null && upnServerPort != null) {
                    		upnServerUrl = upnServerUrl.replaceAll("tcp://", "").replaceAll("tcp//", "");
                    		String oldUpnServerUrl = PushUtils.getStoredStringWithDefault("UPNS_SERVER_URL", context, null);
                    		String upnServerUrlNew = "tcp://" + upnServerUrl + ":" + upnServerPort;
                    		PushUtils.putStringStorage("UPNS_SERVER_URL", upnServerUrlNew, context);
                    		String preUpnServerUrlNew = "tcp://" + preUpnServerUrl + ":" + preUpnServerPort;
                    		if (TextUtils.isEmpty(oldUpnServerUrl)) {
                    			DebugLog.warn("UPNS IP", "#### call startPushService");
                    			PushManager2.getInstance().startPushService(context);
                    		} else if (!TextUtils.isEmpty(oldPsid) && !oldPsid.equals(newPsid)) {
                    			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                    			UPNSJobService.getInstance().onConfigChanged(context, "CHANGED_PSID", preUpnServerUrlNew);
                    		} else if (!oldUpnServerUrl.equals(upnServerUrlNew)) {
                    			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                    			UPNSJobService.getInstance().onConfigChanged(context, "CHANGED_UPNS_URL", preUpnServerUrlNew);
                    		} else {
                    			DebugLog.warn("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                            	new Handler(Looper.getMainLooper()).postDelayed((new Runnable() {
                        			@Override
                        			public void run() {
                        				UPNSJobService.getInstance().onConfigChanged(context, "RECONNECT_IF_NECESSARY", preUpnServerUrlNew);
                        			}
                        		}), 100);
                    		}
                    	}
                	}
                	// Same CUID rule as registerPushService: in "ALL" mode a GCM registration does
                	// not write the CUID, and in any other mode it is always written.
                	if (!PushManager2.getInstance().getPushConfig(context).getMode().equals("ALL")) {
                		PushUtils.putStringStorage("CUID", request.getCuid(), context.getApplicationContext());
                	} else {
                		if (!request.getPnsId().equals("GCM")) {
                			PushUtils.putStringStorage("CUID", request.getCuid(), context.getApplicationContext());
                		}
                	}
                    
                	DebugLog.debug(TAG, "#### regServiceAndUser: 정상등록 등록아이디:" + request.getCuid());
                	resultMap.put("RESULT_CODE", "200");
                	resultMap.put("RESULT_MSG", "SUCCESS");
                	// AUTHKEY is added only when the server returned a non-empty one, so a caller
                	// may find the key absent even on 200.
                	if (!TextUtils.isEmpty(A_KEY)) {
                		resultMap.put("AUTHKEY", A_KEY);
                	}
                	return resultMap;
                } else {
                	DebugLog.debug(TAG, "#### regServiceAndUser: 등록 실패 등록아이디:" + request.getCuid());
                	resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
                	resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
                	return resultMap;
                }
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException ends the loop at once with 600 and no further
				// attempts. Other exceptions fall to the next handler and are retried.
				e.printStackTrace();
				resultMap.put("RESULT_CODE", "600");
				resultMap.put("RESULT_MSG", "\"사용자 등록 내부 오류 발생: " + e.getMessage() + "\"");
				break;
			} catch (Exception e) {
				e.printStackTrace();
        		// The last allowed attempt records 600 instead of sleeping. With "auto" this never
        		// applies, because i cannot exceed Integer.MAX_VALUE.
        		if (i == maxRetryCount) {
        			resultMap.put("RESULT_CODE", "600");
                    resultMap.put("RESULT_MSG", "\"사용자 등록 내부 오류 발생: " + e.getMessage() + "\"");
                    break;
        		}
        		
        		try {
                	Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    resultMap.put("RESULT_CODE", "600");
                    resultMap.put("RESULT_MSG", "\"사용자 등록 내부 오류 발생\"");
                }
        		// Example: starting at 2500 ms the sleeps are 2500, 5000, 10000, 20000, 40000 and
        		// 80000. The next doubling gives 160000, which is clamped to maxDelay, so every
        		// later sleep is 120000 ms.
        		backoff *= 2;
				if (backoff >= maxDelay) {
					backoff = maxDelay;
				}
        	}
        }
		return resultMap;
	}

	/**
	 * Reports that the app is alive to rcv_appAlive.ctl in one attempt. data is a JSONObject that
	 * may carry PNSID, and everything else comes from storage.
	 */
	public final Map sendAppAlive(Context context, Object data) 
	{
		Map resultMap = null;
		JSONObject  jsondata = (JSONObject) data ;
		String psid = "";
		String pnsid = "";
		String did = PushUtils.getDeviceId(context);
		try {
			// A missing PNSID leaves pnsid as "", which selects UPNS_PSID and the UPNS auth key.
			if (jsondata.has("PNSID"))
				pnsid = jsondata.getString("PNSID");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		if (pnsid.equals("GCM"))
		{
			psid =PushUtils.getStoredString("GCM_PSID", context);
		}
		else
		{
			psid =PushUtils.getStoredString("UPNS_PSID", context);
		}
		// With no stored RECEIVER_SERVER_URL the default is "", so the request path has no server
		// prefix.
		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, "");
		String cuid = PushUtils.getCuid(context, "", pnsid);
		resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		try
		{
			authKey = requestAuthKey(context, cuid, psid, server, pnsid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An auth failure here gives 600, not 400, so executeAsync does not clear the key and
			// retry.
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
			return resultMap;
		}
		try {		
			String url = server + "rcv_appAlive.ctl";
			Map params = new HashMap();
			params.put("AUTHKEY", authKey);
			params.put("APP_ID",PushUtils.getAppPackageName(context));
			params.put("PSID", psid);
			params.put("CUID", cuid);
			params.put("DEVICE_ID", did);
			params.put("PNSID", pnsid);
			PushNetworkManager httpClient = new PushNetworkManager();
			httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			String body = httpClient.post(url, params, context);
			// Only the header code is examined, through parseResult. The reply body is logged but
			// not used otherwise.
			parseResult(body, resultMap);
			DebugLog.debug(TAG, "### appalive result : " + body);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");

		}
		return resultMap;
	}

	// 사용하지 않는 요청으로, 항상 예외를 던진다.
	public final Map requestReserved(Context context, Object data) 
	{
		// In executeAsync this exception is caught and resultMap stays null, so onBodyReceived
		// gets an empty map.
		throw new NullPointerException();
	}

	/**
	 * Confirms receipt of one pushed message to rcv_register_sent_ack.ctl, with fields taken from
	 * the MessageInfo. It posts without an auth key, and it sets no timeout, so the client's own
	 * default applies.
	 */
	public final Map sendSentAck(Context context, Object data) {
		MessageInfo messageInfo = (MessageInfo) data;

		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, messageInfo.getServerUrl());
		String url = server + "rcv_register_sent_ack.ctl";
		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");

		Map params = new HashMap();
		params.put("SEQNO", messageInfo.getSeqNo());
		params.put("CUID", messageInfo.getCuid());
		params.put("APP_ID",messageInfo.getAppId());
		params.put("PSID", messageInfo.getPsid());
		params.put("PNSID", messageInfo.getPnsId());
    	params.put("SENDDATE", messageInfo.getSendDate());
    	params.put("SENDERCODE", messageInfo.getSenderCode());
    	params.put("STATUS_KIND", messageInfo.getStatusKind());
    	params.put("DB_IN", messageInfo.getDbIn());
    	params.put("DEVICE_ID", PushUtils.getDeviceId(context));

        try {
        	PushNetworkManager httpClient = new PushNetworkManager();
        	String body = httpClient.post(url, params, context);
        	parseResult(body, resultMap);
        	DebugLog.debug(TAG, "###수신확인 응답: " + body);
        } catch (IOException e) {
        	e.printStackTrace();
        	resultMap.put("RESULT_CODE", "300");
        	resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
    		resultMap.put("RESULT_MSG", "\"수신 확인 오류 발생\"");
		}
		return resultMap;
	}

	/**
	 * Sends the read or processing result for one message to rcv_register_send_result.ctl. The
	 * fields are those of sendSentAck plus MESSAGEUNIQUEKEY, BADGENO and KEY_PUSH_KEY. Like
	 * sendSentAck it sends no auth key, but it does apply the stored timeout.
	 */
	public final Map sendResult(Context context, Object data) {
		MessageInfo messageInfo = (MessageInfo) data;

		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, messageInfo.getServerUrl());
		String url = server + "rcv_register_send_result.ctl";

		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");

    	Map params = new HashMap();
		params.put("SEQNO", messageInfo.getSeqNo());
		params.put("CUID", messageInfo.getCuid());
		params.put("APP_ID",messageInfo.getAppId());
		params.put("PSID", messageInfo.getPsid());
		params.put("PNSID", messageInfo.getPnsId());
    	params.put("SENDDATE", messageInfo.getSendDate());
    	params.put("SENDERCODE", messageInfo.getSenderCode());
    	params.put("MESSAGEUNIQUEKEY", messageInfo.getMessageUniqueKey());
    	params.put("STATUS_KIND", messageInfo.getStatusKind());
    	params.put("DB_IN", messageInfo.getDbIn());
    	params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		params.put("BADGENO", messageInfo.getBadgeNo());
		params.put("KEY_PUSH_KEY", messageInfo.getPushKey());

    	try {
    		PushNetworkManager httpClient = new PushNetworkManager();
        	httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
        	String body = httpClient.post(url, params, context);
        	parseResult(body, resultMap);
        } catch (IOException e) {
        	e.printStackTrace();
        	resultMap.put("RESULT_CODE", "300");
        	resultMap.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
    		resultMap.put("RESULT_MSG", "\"읽음 확인 오류 발생\"");
		}
		return resultMap;
	}

	/**
	 * Adds the current user to the group whose sequence is passed as a String. PNSID comes from
	 * stored API_TYPE, which picks the stored PSID and the CUID from PushUtils.getCuid.
	 */
	public final Map registerUserGroup(Context context, Object data) {
		String groupSeq = (String) data;

		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, "");
		String url = server + "rcv_register_usergroup_user.ctl";

		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");
    	
    	String pnsID = PushUtils.getStoredString("API_TYPE", context);
    	String psid = PushUtils.getStoredString(pnsID.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);
    	String cuid = PushUtils.getCuid(context, "", pnsID);

    	try {
    		authKey = requestAuthKey( context, cuid, psid, server, pnsID);
		} catch (Exception e) {
			// This 400 reaches executeAsync's retry. There the cast of the String data to
			// PushRequest throws, so both cached keys are cleared before the rerun.
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
    	
    	try {
    		Map params = new HashMap();
    		params.put("AUTHKEY", authKey);
    		params.put("CUID", cuid);
    		params.put("PSID", psid);
    		params.put("GROUPSEQ", groupSeq);
    		
    		PushNetworkManager httpClient = new PushNetworkManager();
    		httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
    		
    		String body = httpClient.post(url, params, context);
    		parseResult(body, resultMap);
    	} catch (IOException e) {
    		resultMap.put("RESULT_CODE", "300");
    		resultMap.put("RESULT_MSG", e.getMessage());
    	} catch (Exception e) {
    		e.printStackTrace();
    		resultMap.put("RESULT_CODE", "600");
    		resultMap.put("RESULT_MSG", "\"그룹 등록 오류가 발생\"");
    	}
		
		return resultMap;
	}

	/**
	 * Removes the current user from the given group through rcv_delete_usergroup_user.ctl, using
	 * the same inputs and 400 auth-failure path as registerUserGroup.
	 */
	public final Map deleteUserGroup(Context context, Object data) {
		String groupSeq = (String) data;

		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, "");
		String url = server + "rcv_delete_usergroup_user.ctl";

		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");
    	
    	String pnsID = PushUtils.getStoredString("API_TYPE", context);
    	String psid = PushUtils.getStoredString(pnsID.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);
    	String cuid = PushUtils.getCuid(context, "", pnsID);

    	try {
    		authKey = requestAuthKey( context, cuid, psid, server, pnsID);
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
    	
    	try {
    		Map params = new HashMap();
    		params.put("AUTHKEY", authKey);
    		params.put("CUID", cuid);
    		params.put("PSID", psid);
    		params.put("GROUPSEQ", groupSeq);
    		
    		PushNetworkManager httpClient = new PushNetworkManager();
    		httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
    		
    		String body = httpClient.post(url, params, context);
    		parseResult(body, resultMap);
    	} catch (IOException e) {
    		resultMap.put("RESULT_CODE", "300");
    		resultMap.put("RESULT_MSG", e.getMessage());
    	} catch (Exception e) {
    		e.printStackTrace();
    		resultMap.put("RESULT_CODE", "600");
    		resultMap.put("RESULT_MSG", "\"사용자 그룹 해제 오류 발생\"");
    	}
		
		return resultMap;
	}

	/* 푸시 서비스 해지 */
	public final Map deleteService(Context context, Object data) {
		// Cancels this device's push service registration. When no PSID is known, either in the
		// request or stored, it makes no request and returns 200 SUCCESS. On a "0000" reply it
		// clears the stored PSID for this push type and writes "0" under key "0". It also empties
		// the stored CUID once neither push type holds a PSID.
		PushRequest request = (PushRequest) data;
		
		String psid = request.getPsid();
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStoredString("UPNS_PSID", context);
			if (request.getPnsId().equals("GCM")) psid = PushUtils.getStoredString("GCM_PSID", context);
		}        
		
		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, request.getServerUrl());
		String url = server + "rcv_delete_service.ctl";

		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");
    	
    	try {
    		if (!TextUtils.isEmpty(psid)) {
    			try {
        			authKey = requestAuthKey(context, request.getCuid(), psid, server, request.getPnsId());
        		} catch (Exception e) {
        			resultMap.put("RESULT_CODE", "400");
        			resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
        			return resultMap;
        		}
        		
    			Map params = new HashMap();
        		
        		params.put("AUTHKEY", authKey);
        		params.put("PSID", psid);
        		params.put("APP_ID", request.getAppId());
        		params.put("CUID", request.getCuid());
        		params.put("DEVICE_ID", request.getDeviceId());
        		// DEVICE_TYPE is fixed to "A" here, unlike the other requests, which send the
        		// request's own device type.
        		params.put("DEVICE_TYPE", "A");
        		params.put("PNSID", request.getPnsId());
        		params.put("PHONENUM", request.getPhoneNumber());
        		
        		PushNetworkManager httpClient = new PushNetworkManager();
        		httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
        		
        		String body = httpClient.post(url, params, context);
        		parseResult(body, resultMap);
        		
        		JsonParser parser = new JsonParser();
            	JsonObject  root = parser.parse(body).getAsJsonObject();
            	JsonObject header = root.getAsJsonObject("HEADER");
            	if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
            		
            		if (request.getPnsId().equals("GCM")) {
            			PushUtils.putStringStorage("0", "0", context);
                    	PushUtils.putStringStorage("GCM_PSID", "", context);
                    	// The CUID is kept while the other push type is still registered. Example:
                    	// deleting GCM while UPNS_PSID is non-empty leaves CUID untouched.
                    	if (PushUtils.getStoredString("UPNS_PSID", context).equals("")) {
                    		PushUtils.putStringStorage("CUID", "", context);
                    	}
            		} else {
            			PushUtils.putStringStorage("0", "0", context);
                    	PushUtils.putStringStorage("UPNS_PSID", "", context);
                    	if (PushUtils.getStoredString("GCM_PSID", context).equals("")) {
                    		PushUtils.putStringStorage("CUID", "", context);
                    	}
            		}
                } else {
                	resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
                	resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
                	return resultMap;
                }
    		}
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		}

		return resultMap;
	}

	/* 사용자 해지 */
	public final Map unregisterUser(Context context, Object data) {
		// Unbinds the user by registering the device again as "GUEST" on rcv_register_user.ctl.
		// PHONENUM and GROUPSEQ are sent empty. On a "0000" reply it stores CUID "GUEST" and
		// writes new eight-character values under key "0".
		PushRequest request = (PushRequest) data;
		
		String psid = request.getPsid();
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStoredString("UPNS_PSID", context);
			if (request.getPnsId().equals("GCM")) psid = PushUtils.getStoredString("GCM_PSID", context);
		}
		// Takes the server URL from the request only. The stored RECEIVER_SERVER_URL is not
		// consulted here.
		String url = request.getServerUrl() + "rcv_register_user.ctl";

		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
    	resultMap.put("RESULT_MSG", "SUCCESS");
    	

		try {
			// The key is requested with the request's real CUID, although the POST below sends
			// "GUEST". A failure is only printed, and the previous authKey value is sent.
			authKey = requestAuthKey(context, request.getCuid(), psid, request.getServerUrl(), request.getPnsId());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	
		try {
    		Map params = new HashMap();
    		
    		params.put("AUTHKEY", authKey);
    		params.put("PSID", psid);
    		params.put("APP_ID", request.getAppId());
    		params.put("CUID", "GUEST");
    		params.put("DEVICE_ID", request.getDeviceId());
    		params.put("DEVICE_TYPE", request.getDeviceType());
    		params.put("PNSID", request.getPnsId());
    		params.put("PHONENUM", "");
    		params.put("GROUPSEQ", "");
    		
    		PushNetworkManager httpClient = new PushNetworkManager();
    		httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
    		String body = httpClient.post(url, params, context);
    		parseResult(body, resultMap);
    		
    		JsonParser parser = new JsonParser();
        	JsonObject  root = parser.parse(body).getAsJsonObject();
        	JsonObject header = root.getAsJsonObject("HEADER");
        	
        	if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
        		AuthKeyGenerator authKeyGenerator = new AuthKeyGenerator();
        		PushUtils.putStringStorage("CUID", "GUEST", context);
    			PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
    			PushUtils.putStringStorage("0", authKeyGenerator.generate().substring(0, 8), context);
        	} else {
        		// The server's code is trimmed before being stored here. registerPushService and
        		// registerUser store it untrimmed.
        		resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString().trim());
            	resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
        	}
        	
        	DebugLog.debug(TAG, "########## unreg user success.");
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		}
		
		return resultMap;
	}
	
	/**
	 * Normalises a reply into resultMap. The header's trimmed RESULT_CODE is copied, with "0000"
	 * rewritten to "200". BODY is stored as text only when it is a JSON object. An array BODY, as
	 * in registration replies, is not stored. Invalid JSON is printed and leaves the map
	 * unchanged.
	 */
	public final void parseResult(String body, Map resultMap) {
		JSONObject jB ;
		try {
			jB = new JSONObject(body);
			JSONObject jHead = jB.optJSONObject("HEADER");
			// A reply without a HEADER object gives a null jHead. The call then throws
			// NullPointerException, which is not caught here, and it reaches the caller's generic
			// catch as a 600.
			String resultCode = (jHead.optString("RESULT_CODE")).trim();
			resultMap.put("RESULT_CODE", resultCode);
			if (resultCode.equals("0000")) {
			    resultMap.put("RESULT_CODE", "200");
			}
			JSONObject jBody1 = jB.optJSONObject("BODY");
			if (jBody1 != null) {
			    resultMap.put("BODY", jBody1.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* 인증 키 요청 */
	public final String requestAuthKey(Context context, String cuid, String psid, String server, String pnsId) throws Exception {
		// Returns the auth key for this push type. It uses the cached GCM_AUTHKEY or UPNS_AUTHKEY
		// when one is present. Otherwise it asks asking_authorization.ctl and caches the answer.
		// Any failure clears the cache and throws an Exception that carries only the message.
		String resultKey = "";
		String url = server + "asking_authorization.ctl";

		// Example: a blank PSID sends CUID "TMP0GUEST" whatever cuid was passed. A PSID with a
		// blank cuid sends "GUEST". A PSID with a real cuid sends it as is.
		if (TextUtils.isEmpty(psid)) {
			cuid = "TMP0GUEST";
		} else if (cuid == null || cuid.trim().equals("")) {
			cuid = "GUEST";
		}
		
		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}
		
		Map params = new HashMap();
		params.put("CUID", cuid);
		params.put("PSID", psid);
		params.put("APP_ID", PushUtils.getAppPackageName(context));
		
		// Only "GCM" has its own key slot. Every other pnsId, including an empty one, shares
		// UPNS_AUTHKEY.
		String autoKeyType = pnsId.equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY";
		String key = PushUtils.getCachedValue(context, autoKeyType, "");
		try {		
			// 저장된 인증키 값이 있다면 그 값을 사용한다.
			if (key != null && !key.equals("")) {
				// A cached key skips the network entirely. So the CUID and PSID worked out above
				// matter only when the cache is empty.
				return key;
			}
			
			PushNetworkManager httpClient = new PushNetworkManager();
			httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			
			String body = httpClient.post(url, params, context);
			JsonParser parser = new JsonParser();
			JsonObject data = parser.parse(body).getAsJsonObject();
			JsonObject header = data.getAsJsonObject("HEADER");
			JsonArray  jsonBody = data.getAsJsonArray("BODY");
			// BODY[0] is read before RESULT_CODE is checked. An error reply whose BODY is empty or
			// missing therefore throws here, and its message is what the caller sees.
			JsonObject bodyData =  jsonBody.get(0).getAsJsonObject();
			if (header.get("RESULT_CODE").getAsString().equals("0000")) {
				// The raw AUTHKEY is cached, and the trimmed form is returned. A key with
				// surrounding spaces is therefore cached differently from how this first call
				// returns it.
				PushUtils.putCachedValue(context, autoKeyType, bodyData.get("AUTHKEY").getAsString());
				resultKey = bodyData.get("AUTHKEY").getAsString().trim();
			} else {
				PushUtils.putCachedValue(context, autoKeyType, "");
				throw new Exception(header.get("RESULT_BODY").toString());
			}
		} catch (Exception e) {
			// Catches the failure thrown just above as well as network and parse errors. Each path
			// leaves the cache empty for this push type.
			PushUtils.putCachedValue(context, autoKeyType, "");
			throw new Exception(e.getMessage());
		}
		return resultKey;
	}
	
	/* 인증 키 요청 (psid 가 없으면 CUID 앞에 TMP0 를 붙인다) */
	public final String requestAuthKeyForUser(Context context, String cuid, String psid, String server, String pnsId) throws Exception {
		// Same as requestAuthKey except for the CUID used when PSID is blank. Here it becomes
		// "TMP0" followed by the given CUID, keeping the user's identity, where requestAuthKey
		// uses the fixed "TMP0GUEST". Example: cuid "u1" with no PSID is sent as "TMP0u1".
		String resultKey = "";
		String url = server + "asking_authorization.ctl";

		if (TextUtils.isEmpty(psid)) {
			cuid = "TMP0" + cuid;
			
		} else if (cuid == null || cuid.trim().equals("")) {
			cuid = "GUEST";
		}
		
		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}
		
		Map params = new HashMap();
		params.put("CUID", cuid);
		params.put("PSID", psid);
		params.put("APP_ID", PushUtils.getAppPackageName(context));
		
		String autoKeyType = pnsId.equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY";
		String key = PushUtils.getCachedValue(context, autoKeyType, "");
		try {		
			// 저장된 인증키 값이 있다면 그 값을 사용한다.
			if (key != null && !key.equals("")) {
				return key;
			}
			
			PushNetworkManager httpClient = new PushNetworkManager();
			httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			
			String body = httpClient.post(url, params, context);
			JsonParser parser = new JsonParser();
			JsonObject data = parser.parse(body).getAsJsonObject();
			JsonObject header = data.getAsJsonObject("HEADER");
			JsonArray  jsonBody = data.getAsJsonArray("BODY");
			JsonObject bodyData =  jsonBody.get(0).getAsJsonObject();
			if (header.get("RESULT_CODE").getAsString().equals("0000")) {
				PushUtils.putCachedValue(context, autoKeyType, bodyData.get("AUTHKEY").getAsString());
				resultKey = bodyData.get("AUTHKEY").getAsString().trim();
			} else {
				PushUtils.putCachedValue(context, autoKeyType, "");
				throw new Exception(header.get("RESULT_BODY").toString());
			}
		} catch (Exception e) {
			PushUtils.putCachedValue(context, autoKeyType, "");
			throw new Exception(e.getMessage());
		}
		return resultKey;
	}

	/* 통신 환경 설정 */
	public final Map requestServerConfig(Context context) {
		// Fetches connection settings from rcv_comm_configuration.ctl and applies them to storage
		// and the UPNS service. Returns null without any request when PushUtils.isRegistered says
		// the stored API_TYPE is not registered. executeAsync then delivers an empty map.
		String server = PushUtils.getStoredString("RECEIVER_SERVER_URL", context);
		String url = server + "rcv_comm_configuration.ctl";

		String pnsId = PushUtils.getStoredString("API_TYPE", context);
		if (!PushUtils.isRegistered(context, pnsId)) {
			return null;
		}
		
		Map resultMap = new HashMap();
		
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		String cuid = PushUtils.getStoredString("CUID", context);
		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}
		
		try {
			String psid = PushUtils.getStoredString(pnsId.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);
			String rcv_server = PushUtils.getStoredString("RECEIVER_SERVER_URL", context);
			// An auth failure is only printed, and the request goes out with the last authKey
			// value. An empty API_TYPE still picks the UPNS key slot here, since only "GCM" is
			// special.
			authKey = requestAuthKey(context, cuid, psid, rcv_server, pnsId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An empty API_TYPE is sent to the server as "UPNS". The PSID parameter below is always
		// the stored UPNS PSID, whatever the push type.
		if (TextUtils.isEmpty(pnsId)) {
			pnsId = "UPNS";
		}
		Map params = new HashMap();
		
		params.put("AUTHKEY", authKey);
		params.put("PNSID", pnsId);
		params.put("PSID", PushUtils.getStoredString("UPNS_PSID", context));
		params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		params.put("APP_ID",PushUtils.getAppPackageName(context));
		
		try {
			PushNetworkManager httpClient = new PushNetworkManager();
			httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			
			String body = httpClient.post(url, params, context);
	    	parseResult(body, resultMap);
	    	
	    	JsonParser parser = new JsonParser();
	    	JsonObject data = parser.parse(body).getAsJsonObject();
	    	JsonObject header = data.getAsJsonObject("HEADER");
	    	// This reply's BODY is a single object, not an array, so parseResult also copies it
	    	// into resultMap as BODY.
	    	JsonObject bodyData =  data.getAsJsonObject("BODY");
	    	if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
		    	String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		    	// RECONNECT_PERIOD, KEEPALIVE_PERIOD and SERVICE_STOP are required on success, or
		    	// the 600 catch fills the map. VERSION and CONNECT_IP/CONNECT_PORT are optional.
		    	// VERSION defaults to the installed versionName.
		    	long reconnect = bodyData.get("RECONNECT_PERIOD").getAsLong();	// 분단위
		    	long keepalive = bodyData.get("KEEPALIVE_PERIOD").getAsLong(); 	// 분단위
		    	if (keepalive >= 3) { 
		    		keepalive = 3;
		    	}
		    	String serivce_stop = bodyData.get("SERVICE_STOP").getAsString();
		    	
		    	if (bodyData.has("VERSION")) {
		    		version = bodyData.get("VERSION").getAsString();
		    	}
		    	
		    	String upnServerUrl = null;
		    	if (bodyData.has("CONNECT_IP")) {
		    		upnServerUrl = bodyData.get("CONNECT_IP").getAsString();
		    	}
		    	String upnServerPort = null;
		    	if (bodyData.has("CONNECT_PORT")) {
		    		upnServerPort = bodyData.get("CONNECT_PORT").getAsString();
		    	}
		    	
		    	DebugLog.info("UPNS IP", "tcp://" + upnServerUrl + ":" + upnServerPort);
		    	if (upnServerUrl != null && upnServerPort != null) {
		    		PushUtils.putStringStorage("UPNS_SERVER_URL", "tcp://" + upnServerUrl + ":" + upnServerPort, context);
		    	}

		    	// The keep-alive is capped at 3 minutes above, then converted to seconds. Example:
		    	// KEEPALIVE_PERIOD 5 becomes 3, then 180 seconds.
		    	keepalive = keepalive * 60L;	// 초단위
		    	
		    	long current = PushUtils.getMqttKeepAliveInterval(context);
		    	boolean basicAlarm = false;
		    	// The reconnect period arrives in minutes and is stored in milliseconds. Example:
		    	// 10 becomes 600000.
		    	PushUtils.setCbsConnectionInterval(reconnect * 60 * 1000, context); // 밀리세그먼트

		    	if (keepalive > 60000) {
		    		keepalive = 60000;
		    	}
		    	
		    	PushUtils.setMqttKeepAliveInterval(keepalive, context); // 초
		    	
		    	// A changed keep-alive cancels the pending reconnect, unless UPNSJobService's
		    	// connectTask is currently running. basicAlarm then stops the first-configuration
		    	// check below from cancelling a second time.
		    	if (keepalive != current) {
		    		basicAlarm = true;
		    		if (UPNSJobService.getInstance().connectTask == null
		    				|| UPNSJobService.getInstance().connectTask.getStatus() != AsyncTask.Status.RUNNING) {
		    			DebugLog.debug(TAG, "########## 이곳이 실행됨 다시 Reconnect");
		    			UPNSJobService.getInstance().cancelReconnect(context);
		    		}
		    		
		    	}
		    	PushUtils.putStringStorage("VERSION", version, context);
		    	// SERVICE_STOP "Y" is saved as UPNS_STOP and stops the service unless a connect is
		    	// running. Any other value clears the flag.
		    	if (TextUtils.equals(serivce_stop, "Y")) {
		    		DebugLog.debug("UPNS STOP : TRUE");
		    		PushUtils.putBooleanStorage("UPNS_STOP", true, context);
		    		if (UPNSJobService.getInstance().connectTask == null
		    				|| UPNSJobService.getInstance().connectTask.getStatus() != AsyncTask.Status.RUNNING) {
		    			DebugLog.debug(TAG, "########## 이곳이 실행됨 다시 STOP");
		    			UPNSJobService.stop();
		    		}
		    	} else {
		    		PushUtils.putBooleanStorage("UPNS_STOP", false, context);
		    	}
		    	
		    	// On the first successful configuration, when UPNS_CONFIG is not yet set and the
		    	// keep-alive did not change, the pending reconnect is still cancelled once.
		    	// UPNS_CONFIG is then set so later calls skip this.
		    	if (!basicAlarm) {
		    		if (!PushUtils.isEnabled("UPNS_CONFIG", context)) {
		    			if (UPNSJobService.getInstance().connectTask == null
		    					|| UPNSJobService.getInstance().connectTask.getStatus() != AsyncTask.Status.RUNNING) {
		    				DebugLog.debug(TAG, "########## 이곳이 실행됨 다시 Reconnect");
		    				UPNSJobService.getInstance().cancelReconnect(context);
		    			}
		    		}
		    	}
		    	PushUtils.putBooleanStorage("UPNS_CONFIG", true, context);

    	    } else {
    	    	resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString().trim());
    	    	resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
    	    }
	    	
	    	DebugLog.debug(TAG, "########## get server config!");
	    	
    	} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		}
		
		return resultMap;
	}

	/* UPNS 서버 재할당 요청 */
	public final Map reallocateUpnsServer(Context context) {
		// Asks reAllocateUpns.ctl for a new UPNS server, sending the current host and port taken
		// from UPNS_SERVER_URL. The new address is stored only when the reply gives both a host
		// and a port.
		String url = PushUtils.getStoredString("RECEIVER_SERVER_URL", context) + "reAllocateUpns.ctl";
		String apiType = PushUtils.getStoredString("API_TYPE", context);

		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");

		String cuid = PushUtils.getStoredString("CUID", context);
		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}
		String pnsId = TextUtils.isEmpty(apiType) ? "UPNS" : apiType;

		try {
			authKey = requestAuthKey(context, cuid,
					PushUtils.getStoredString(pnsId.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context),
					PushUtils.getStoredString("RECEIVER_SERVER_URL", context), pnsId);
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other request methods, an auth failure here is recorded but the request
			// is still sent. If a reply is then parsed, the 400 is replaced, so executeAsync
			// retries only when no reply is read.
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
		}

		Map params = new HashMap();
		params.put("AUTHKEY", authKey);
		params.put("APP_ID", PushUtils.getAppPackageName(context));
		params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		params.put("PNSID", pnsId);
		params.put("UPNSIP", "");
		params.put("PORT", "");

		try {
			String upnsServerUrl = PushUtils.getStoredString("UPNS_SERVER_URL", context);
			if (!TextUtils.isEmpty(upnsServerUrl)) {
				String[] hostAndPort = upnsServerUrl.replaceAll("tcp://", "").replaceAll("tcp//", "").split(":");
				params.put("UPNSIP", hostAndPort[0]);
				if (hostAndPort.length > 1) {
					params.put("PORT", hostAndPort[1]);
				}
			}
		} catch (Exception e) {
			DebugLog.warn(TAG, e.getMessage());
			params.put("UPNSIP", "");
			params.put("PORT", "");
		}

		try {
			PushNetworkManager httpClient = new PushNetworkManager();
			httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			String body = httpClient.post(url, params, context);
			parseResult(body, resultMap);

			JsonParser parser = new JsonParser();
			JsonObject data = parser.parse(body).getAsJsonObject();
			JsonObject header = data.getAsJsonObject("HEADER");
			JsonObject bodyData = data.getAsJsonObject("BODY");
			if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				String upnServerUrl = null;
				if (bodyData.has("UPNSIP")) {
					upnServerUrl = bodyData.get("UPNSIP").getAsString();
				}
				String upnServerPort = null;
				if (bodyData.has("PORT")) {
					upnServerPort = bodyData.get("PORT").getAsString();
				}
				DebugLog.info("UPNS IP", "tcp://" + upnServerUrl + ":" + upnServerPort);
				// An empty or missing UPNSIP or PORT keeps the current stored address even on
				// "0000".
				if (!TextUtils.isEmpty(upnServerUrl) && !TextUtils.isEmpty(upnServerPort)) {
					PushUtils.putStringStorage("UPNS_SERVER_URL", "tcp://" + upnServerUrl + ":" + upnServerPort, context);
				}
			} else {
				resultMap.put("RESULT_CODE", header.get("RESULT_CODE").getAsString().trim());
				resultMap.put("RESULT_MSG", header.get("RESULT_BODY").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"서버 재할당 요청 오류\"");
		}

		return resultMap;
	}

	/* 배지 카운트 초기화 */
	public final Map initBadgeNo(Context context, Object data) 
	{
		// Resets the server-side badge count for this device, taking PNSID and BADGENO from the
		// JSONObject passed as data. Missing fields default to "" and "0". An auth failure returns
		// 600, so no key retry follows.
		JSONObject  jsondata = (JSONObject) data ;
		String	psid = "";
		String  pnsid = "";
		String  badgeno = "";
		String  did = PushUtils.getDeviceId(context);
		
		try {
			// 푸시 타입
			pnsid = jsondata.has("PNSID") ? jsondata.getString("PNSID") : "";
			
			// badge No
			badgeno = jsondata.has("BADGENO") ? jsondata.getString("BADGENO") : "0";
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		String server = PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, "");
		// An empty pnsid picks UPNS_PSID and the UPNS key slot, and it is sent to the server as an
		// empty PNSID.
		psid =PushUtils.getStoredString(pnsid.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);
		String cuid = PushUtils.getCuid(context, "", pnsid);
		Map resultMap = new HashMap();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		try {
			authKey = requestAuthKey(context, cuid, psid, server, pnsid);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
			return resultMap;
		}
		
		try {		
			String url = server + "rcv_init_badgeNo.ctl";
			Map params = new HashMap();
			params.put("AUTHKEY", authKey);
			params.put("DEVICE_ID", did);
			params.put("PNSID", pnsid);
			params.put("APP_ID",PushUtils.getAppPackageName(context));
			params.put("BADGENO", badgeno);
			params.put("PSID", psid);
			params.put("CUID", cuid);
			
			PushNetworkManager httpClient = new PushNetworkManager();
			httpClient.setTimeout(PushUtils.getStoredInt("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			String body = httpClient.post(url, params, context);
			parseResult(body, resultMap);
			DebugLog.debug(TAG, "###badge count 초기화 : " + body);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		} 
		
		return resultMap;
	}
}
