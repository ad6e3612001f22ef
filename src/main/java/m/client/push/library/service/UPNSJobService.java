/*
 * Keeps an MQTT push connection alive through one shared instance whose connection, client id and
 * timing stamps are static fields. actionStart loads a PushConfig, asks the server for its config
 * and, on code 200 or with no network, calls startService, which calls connect and registers a
 * connectivity receiver. connect builds the broker URL from stored settings, connects on a thread
 * pool, and subscribes to the psid topic 3.5 s later on the main looper. Failed attempts arm a
 * Timer whose task runs actionReconnect and then reconnectIfNecessary. That method pings a live
 * connection or reconnects, and after three failed tries it fetches server info again after a
 * random delay.
 */
package m.client.push.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import m.client.push.library.receiver.ServiceHandleReceiver;
import org.dalnoza.app.disastersafety.main.GlobalRef;

import org.json.JSONException;
import org.json.JSONObject;

import push.PushManager2;
import app.push.manager.ConnectionManager;

import app.push.common.DebugLog;
import app.push.common.PushConfig;
import app.push.common.PushConfig2;

import app.push.network.NetworkChecker;

import app.push.register.ConfigCallback;

import app.push.util.ClientInitializer;
import app.push.util.PushUtils;

import mqtt.MqttConnection;
import mqtt.MqttConnectOptions;
import mqtt.MqttException;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import app.push.UpnsMessageCallback;

import app.log.Logger;

public class UPNSJobService {
    /**
     * Log tag passed to DebugLog; also prefixed to some messages.
     */
    public final String tag = UPNSJobService.class.getSimpleName();

    /**
     * Set lazily by getInstance on its first call and kept for the life of the process.
     */
    public static UPNSJobService instance = null;
    /**
     * Client id, MQTT user name and subscription topic at once; reloaded from stored "UPNS_PSID"
     * on every connect attempt that gets past the network check.
     */
    public static String psid = "";
    /**
     * Shared broker connection; null means none exists. It is assigned inside the background
     * connect task and read from the main thread, timer threads and receivers.
     */
    public static MqttConnection connection;
    /**
     * Registered at most once per process, in reconnectIfNecessary, on the application context.
     */
    public static ServiceHandleReceiver serviceReceiver = null;

    /**
     * Runs every connect AsyncTask; see the static initializer.
     */
    public static Executor executor;
    /**
     * Stamp of the last connect attempt. reconnectIfNecessary ignores calls within 10 s of it and
     * actionReconnect within 3 s.
     */
    public static long lastConnectTime;
    /**
     * Once set, actionReconnect stops asking for the server config again for as long as the
     * process lives.
     */
    public static boolean serverConfigRequested;
    public static boolean reconnectDisabled;
    /**
     * Static lock shared with the delayed release in updateScreenLock; recreated whenever it is
     * null.
     */
    public static PowerManager.WakeLock wakeLock;
    public static boolean wakeLockHeld;

    /**
     * Last connect task launched; connect's local variable shadows this field until it is assigned
     * at the end of connect.
     */
    public AsyncTask connectTask = null;
    /**
     * Guard against overlapping connects. It is set before the task starts and cleared in
     * onPostExecute, in the task's catch, in the launch-failure path and by startService.
     */
    public boolean connecting = false;
    public boolean autoReconnect = true;

    public PushConfig pushConfig;

    public final String isStartedKey = "isStarted";

    public final String retryIntervalKey = "retryInterval";
    public final String retryReallocateIntervalKey = "retryReallocateInterval";

    static {
        // Five core threads, a maximum of 50 and a 10 s idle timeout. Because the
        // LinkedBlockingQueue has no bound, extra tasks wait in the queue once five threads are
        // busy instead of creating more threads.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(5, 50, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even the core threads end after 10 idle seconds, so an idle process keeps no pool
        // threads.
        tpe.allowCoreThreadTimeOut(true);
        executor = tpe;
    }

    /**
     * Creates the instance on first use and returns the same object afterwards.
     */
    public static UPNSJobService getInstance() {
        if(instance == null) {
            DebugLog.info("UPNSJOBSERVIE","Crate UPNSJOBSERVICE Instance");
            instance = new UPNSJobService();
        }
        return instance;
    }

    /** Whether UPNSConnectService is running, kept under isStartedKey. */
    public boolean isStarted() {
        // Answers false when there is no application context instead of reading storage.
        return GlobalRef.getAppContext() != null && PushUtils.getStoredBoolean(isStartedKey, GlobalRef.getAppContext(), false);
    }

    /**
     * Persists the flag so isStarted can read it after the process restarts.
     */
    public void setStarted(boolean started, Context context) {
        PushUtils.putBooleanStorage(isStartedKey, started, context);
    }

    public boolean foregroundStarted = false;

    /**
     * Held only in memory, so it is lost when the process dies.
     */
    public void setForegroundStarted(boolean started) {
        foregroundStarted = started;
    }

    /** The next keep-alive check of the connection. */
    public void scheduleJob(Context context) {
        // Uses the stepped retry interval, because scheduleReconnectDefault passes -1.
        scheduleReconnectDefault(context);
    }

    /** Drops the broker connection. */
    public static void stop() {
        // disconnectConnection already swallows every exception, so this catch only satisfies its
        // declared throws clause.
        try {
            disconnectConnection();
        } catch (MqttException e) {
            DebugLog.error(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return new NetworkChecker(context).isConnected(context);
    }

    /**
     * Acts only when the network is up, result is non-empty and a live connection exists. For
     * "CHANGED_PSID" or "CHANGED_UPNS_URL" it drops the connection so the next connect reads the
     * new stored values. reconnectIfNecessary runs in every case and is still subject to its 10 s
     * throttle.
     */
    public void onConfigChanged(final Context context, String result, String param) {
        if (PushUtils.checkNetwork(context) && !TextUtils.isEmpty(result)) {
            if (connection != null && connection.isConnected()) {
                try {
                    if ("CHANGED_PSID".equals(result) ||
                            "CHANGED_UPNS_URL".equals(result)) {

                        connection.disconnect(0L);
                        connection = null;
                        // Resetting the count keeps reconnectIfNecessary from going straight to
                        // server reallocation on the next attempt.
                        reconnectCount = 0;
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
        reconnectIfNecessary(context);
    }

    /**
     * Requests fresh server info only when the network is up and a server URL is stored. On
     * completion it drops any live connection so that reconnectIfNecessary connects again with
     * whatever the request stored.
     */
    public final void fetchServerInfo(final Context context) {
        final String serverUrl = PushUtils.getStoredString("UPNS_SERVER_URL", context);
        boolean isNetworkAvail = PushUtils.checkNetwork(context);
        if (isNetworkAvail&& !TextUtils.isEmpty(serverUrl)) {
            new ConfigCallback() {

                @Override
                public void onComplete(Map result) {
                    DebugLog.debug(tag,tag+" RECONNECT_SERVERINFO task Completed! resultCode:: " + result.toString());
                    if (connection != null && connection.isConnected()) {
                        try {
                            connection.disconnect(0);
                            connection = null;
                            reconnectCount = 0;
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                    reconnectIfNecessary(context);
                }
            }.requestServerInfo(context);
        } else if (TextUtils.isEmpty(serverUrl)) {
            DebugLog.verbose("UPNS SERVER INFO( Url ) is NULL");
        } else if (!PushUtils.checkNetwork(context)) {
            DebugLog.verbose("Network Error: Not connected.");
        }
    }

    /**
     * Synchronized on the instance, as are connect and startService. Order matters: the throttle,
     * then the stop flag, then receiver registration, then either a ping or a reconnect.
     */
    public synchronized void reconnectIfNecessary(final Context context) {

        long currentTimeMillis = System.currentTimeMillis();
        long diffConnectTime = currentTimeMillis - lastConnectTime;

        // Example: the last attempt started at t=100000 ms and this call arrives at t=108000 ms;
        // the difference of 8000 is 10000 or less, so the call returns. With lastConnectTime still
        // 0 the difference is huge and the call proceeds.
        if (diffConnectTime <= 10 * 1000){
            DebugLog.warn("not yet time to reconnect.");
            return;
        }

        // With the stored stop flag set, the connection is dropped and the method returns.
        // disconnectConnection catches its own exceptions, so the return is always reached.
        if (PushUtils.getStoredBoolean("UPNS_STOP", context, false)) {
            try {
                disconnectConnection();
                DebugLog.info("UPNS STOP");
                return;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

         // Because serviceReceiver is static and only checked for null, screen on/off and
         // package-restart broadcasts are registered once per process.
         if(null == serviceReceiver) {
            serviceReceiver = new ServiceHandleReceiver();
            IntentFilter restartServiceIntent = new IntentFilter();
            restartServiceIntent.addAction(Intent.ACTION_SCREEN_ON);
            restartServiceIntent.addAction(Intent.ACTION_SCREEN_OFF);
            restartServiceIntent.addAction(Intent.ACTION_PACKAGE_RESTARTED);
            context.getApplicationContext().registerReceiver(serviceReceiver, restartServiceIntent);
            DebugLog.debug("addAction [SCREEN_ON, SCREEN_OFF,PACKAGE_RESTARTED] ");
        }

        DebugLog.debug(tag, "[UPNSService] reconnectIfNecessary Reconnecting...");
        // A live connection is probed with a ping rather than rebuilt; the ping's exceptions are
        // only printed.
        if ((connection != null) && (connection.isConnected())) {
            DebugLog.debug(tag, "[UPNSService] reconnectIfNecessary else.");
            try {
                connection.ping();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if(isNetworkAvailable(context)) {
                DebugLog.debug(tag, "[UPNSService] Reconnecting...isNetworkAvailable");
                DebugLog.debug(tag, "[UPNSService] Reconnecting...mReconnectCount: " + reconnectCount);
                String upnsServerUrl = PushUtils.getStoredString("UPNS_SERVER_URL", context);

                // after three failed attempts, fetch the server info again
                if( PushUtils.isVersionAboveFour(context) && !TextUtils.isEmpty(upnsServerUrl) &&
                        (reconnectCount >= 3) ) {
                    // The reallocation interval steps through the cycle DEFAULT → 02 → 03 →
                    // DEFAULT. Any other stored value goes back to DEFAULT. The delay here is
                    // drawn from the value read before stepping, as 1 to reallocInterval ms.
                    // actionReallocate then draws a second delay from the stepped value. nextInt
                    // throws for a bound of zero or less, so stored intervals must be positive.
                    Random rand = new Random();
                    int reallocInterval = PushUtils.getStoredInt(retryReallocateIntervalKey, context, PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL);
                    int retryReallocateInterval = PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL;

                    if (reallocInterval == PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL) {
                        retryReallocateInterval = PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL02;
                    } else if (reallocInterval == PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL02) {
                        retryReallocateInterval = PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL03;
                    }
                    PushUtils.putIntStorage(retryReallocateIntervalKey, retryReallocateInterval, context);
                    int interval = rand.nextInt(reallocInterval) + 1;
                    // Starts the next round of three direct connect attempts from zero.
                    reconnectCount = 0;

                    DebugLog.debug(tag, "[UPNSService] Reconnecting...interval: " + interval);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            actionReallocate(context);
                        }
                    }, interval);


                } else {
                    // Counted before the attempt. The count goes back to zero only after a
                    // successful subscribe in connect or when a connection is explicitly dropped.
                    reconnectCount++;
                    (new Thread(new Runnable() {
                        public void run() {
                            connect(context);
                        }
                    })).start();
                }
            } else {
                DebugLog.info("isNetworkAvailable : false");
                // No network: retry in 180000 ms (3 minutes). The stored retry interval is still
                // stepped by scheduleReconnect even though this fixed delay is used.
                scheduleReconnect(context, 180000);
            }
        }
    }

    /**
     * Registered for CONNECTIVITY_ACTION by startService. When the network is up it calls
     * reconnectIfNecessary and then subscribe. subscribe falls back to connect, which is limited
     * only by the connecting flag and not by the 10 s throttle. When the network is down it drops
     * the connection reference without disconnecting.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debug(tag, "[UPNSService] 네트워크 상태:" + isNetworkAvailable(context)+
                    " :: 브로커 연결상태 :"+connection);
            if (isNetworkAvailable(context)) {
                try {
                    reconnectIfNecessary(context);
                    subscribe(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (connection != null) {
                try {
                    connection = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    public NetworkRequest networkRequest = null;
    public ConnectivityManager.NetworkCallback networkCallback = null;
    public boolean networkCallbackRegistered = false;

    /**
     * Subscribes to the topic named by psid at QoS 1 when connected; otherwise starts a connect,
     * whose task subscribes on its own after connecting.
     */
    public final void subscribe(Context context) {
        try {
            if (connection != null && connection.isConnected()) {
                connection.subscribe(psid, 1);
                DebugLog.info("subscribe [" + psid + "]");
            } else {
                connect(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in this order: stop flag, config load, in-progress guard, network, throttle
     * stamp, client init, psid, then already connected. Only after all of them does it mark
     * connecting and launch the background task. With no network nothing is scheduled here.
     */
    public final synchronized void connect(final Context context) {
        if (PushUtils.getStoredBoolean("UPNS_STOP", context, false)) {
            DebugLog.info("UPNS SERVICE already stopped");
            try {
                disconnectConnection();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            return;
        }

        if (pushConfig == null) {
            ConnectionManager.getInstance().loadConfig(context);
            pushConfig = ConnectionManager.getInstance().getConfig(context);
        }

        DebugLog.debug(tag, "[UPNSService] Connecting...");

        if(connecting) {
            DebugLog.debug(tag, "[UPNSService] isConnecting..." + connecting);
            return;
        }

        if (isNetworkAvailable(context)) {

            // Stamped before the psid and connected checks, so even an aborted attempt holds off
            // reconnectIfNecessary for 10 s.
            lastConnectTime = System.currentTimeMillis();

            ClientInitializer.init(context);
            psid = PushUtils.getStoredString("UPNS_PSID", context);
            DebugLog.debug(tag, "[UPNSService] connect mMqttClientId: " + psid);
            // An empty psid ends the attempt with connecting still false and no retry scheduled.
            if (TextUtils.isEmpty(psid)) {
                DebugLog.info(tag, "[UPNSService] psid is null");
                return;
            }

            if(connection != null && connection.isConnected()) {
                DebugLog.verbose("is connect [ connected ]");
                return;
            }

            // Set before the task exists so a second caller entering after this method returns is
            // turned away while the task runs.
            connecting = true;

            AsyncTask<Void, Void, Void> connectTask = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... arg) {
                    try {
                        boolean ssl = PushUtils.getStoredBoolean("KEY_IS_UPNS_SSL", context, false);
                        String upnsServerUrl = PushUtils.getStoredString("UPNS_SERVER_URL", context);

                        String sslPort = PushUtils.getStoredString("KEY_SSL_PORT", context);
                        String port = PushUtils.getStoredString("KEY_TCP_PORT", context);

                        if (ssl) {
                            upnsServerUrl = upnsServerUrl.replaceAll("tcp", "ssl");
                            if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(port)) {
                                upnsServerUrl = upnsServerUrl.replaceAll(port, sslPort);
                            }
                        } else {
                            upnsServerUrl = upnsServerUrl.replaceAll("ssl", "tcp");
                            if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(port)) {
                                upnsServerUrl = upnsServerUrl.replaceAll(sslPort, port);
                            }
                        }

                        // Defaults to "auto"; only the exact value "manual" selects the connection
                        // constructor with the extra true argument.
                        String upnsReceiverConfirmType =
                                PushUtils.getStoredStringWithDefault("KEY_RECEIVE_CONFIRM_TYPE", context, "auto");

                        // Makes the MQTT logger follow the app's debug setting each time a
                        // connection is built.
                        Logger.setLogcatEnabled(DebugLog.debugEnabled);
                        Logger.setLevel(DebugLog.debugEnabled?"Y":"N", context);

                        DebugLog.debug(tag, "[UPNSService] Request upns server url:"+ upnsServerUrl);

                        // With an empty URL no connection is made, and onPostExecute then finds no
                        // connection and schedules the default retry.
                        if (!TextUtils.isEmpty(upnsServerUrl)) {

                            if(!TextUtils.isEmpty(upnsReceiverConfirmType) &&
                                    "manual".equals(upnsReceiverConfirmType)) {
                                connection = new MqttConnection(upnsServerUrl , psid, new MemoryPersistence(),true);
                            }else {
                                connection = new MqttConnection(upnsServerUrl, psid, new MemoryPersistence());
                            }


                            // Incoming messages for this connection go to UpnsMessageCallback with
                            // the same context.
                            connection.setCallback(new UpnsMessageCallback(context));



                            MqttConnectOptions mqttConnectOption = new MqttConnectOptions();
                            // A persistent session: under MQTT the broker keeps this client id's
                            // subscriptions and queued QoS 1 messages across reconnects.
                            mqttConnectOption.setCleanSession(false);

                            PushUtils.getStoredStringWithDefault("KEY_RECEIVE_CONFIRM_TYPE", context, "auto");

                            // Connection timeout in seconds, 10 unless a stored value overrides
                            // it; a failed read keeps 10.
                            int KEY_MQTT_TIMEOUT = 10;

                            try {
                                KEY_MQTT_TIMEOUT = PushUtils.getStoredInt("KEY_MQTT_TIMEOUT", context, 10);

                                DebugLog.info("mqtt timeout : " + KEY_MQTT_TIMEOUT+" sec");
                            }catch(Exception e){

                            }

                            mqttConnectOption.setConnectionTimeout(KEY_MQTT_TIMEOUT);
                            mqttConnectOption.setKeepAliveInterval((int)PushUtils.getMqttKeepAliveInterval(context));
                            mqttConnectOption.setKeepAliveWaitSecs((int)PushUtils.getMqttKeepAliveWaitSecs(context));
                            // The password is the hex form of String.hashCode of psid. Example:
                            // psid "a" has hash 97, giving password "61"; negative hashes print as
                            // eight hex digits.
                            String hashTag = Integer.toHexString(psid.hashCode());
                            mqttConnectOption.setUserName(psid);
                            mqttConnectOption.setPassword(hashTag.toCharArray());
                            // When the stored "ROLLBACK_CON" is "Y", the user name is replaced for
                            // this attempt; the flag is reset to "N" after a successful subscribe.
                            if("Y".equals(PushUtils.getStoredStringWithDefault("ROLLBACK_CON", context, "N"))){
                                mqttConnectOption.setUserName("ROLLBACK_CON");
                            }
                            // Connect failures are swallowed here, so they never reach the
                            // MqttException branch below. The outcome is judged later by
                            // isConnected in onPostExecute and in the delayed subscribe.
                            try {
                                connection.connect(mqttConnectOption);
                            } catch (Exception e) {
                            }

                            String finalUpnsServerUrl = upnsServerUrl;
                            // The subscribe runs 3500 ms later on the main thread. If it succeeds,
                            // it resets lastScheduleTime, reconnectCount and both stored retry
                            // intervals to their defaults so backoff starts over. If the
                            // connection is null or not connected, the exception is caught and the
                            // counters stay as they were.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        connection.subscribe(psid, 1);

                                        lastScheduleTime = 0;
                                        reconnectCount = 0;

                                        DebugLog.debug(tag, "[UPNSService] 접속 성공!!" + " upns server url:" + finalUpnsServerUrl);
                                        DebugLog.debug(tag, "[UPNSService] 접속 성공!!" + " 접속아이디:" + psid + " ::: 구독정보:" + psid);
                                        DebugLog.debug(tag, "[UPNSService] 접속 성공!!" + " Keep alive time:" + (int)PushUtils.getMqttKeepAliveInterval(context));
                                        DebugLog.debug(tag, "[UPNSService] 접속 성공!!" + " Keep alive wait secs:" + (int)PushUtils.getMqttKeepAliveWaitSecs(context));

                                        PushUtils.putStringStorage("ROLLBACK_CON","N", context);
                                        PushUtils.putLongStorage(retryIntervalKey, PushConfig2.DEFAULT_RETRY_INTERVAL, context);
                                        PushUtils.putIntStorage(retryReallocateIntervalKey, PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL, context);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 3500L);
                        }
                    } catch (Exception e) {
                        // Clears the in-progress flag for failures outside connect, such as URL or
                        // options setup. Reason codes 6 and 2 only select an extra log line.
                        connecting = false;
                        if(e instanceof MqttException) {
                            MqttException me = (MqttException)e;
                            switch (me.getReasonCode()) {
                                case 6 :
                                    DebugLog.debug(tag, "[UPNSService] ResponseCode: 6 (접속할 다른 서버를 알아내는 로직 구현해야함.)");
                                    break;
                                case 2 :
                                    DebugLog.debug(tag, "[UPNSService] ResponseCode: 2 (해당 클라이언트아이디 허용하지 않음.)");
                                    break;
                                default:
                                    break;
                            }
                            DebugLog.debug(tag, "[UPNSService] ResponseCode: " + me.getReasonCode());
                            DebugLog.error(DebugLog.getStackTrace(e));
                        } else {
                            DebugLog.error(DebugLog.getStackTrace(e));
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    connecting = false;

                    if(connection == null || !connection.isConnected()) {
                        scheduleReconnectDefault(context);
                    }

                    if (!isNetworkAvailable(context)){
                        scheduleReconnect(context, 60000);
                    }
                }

                @Override
                protected void onPreExecute() {

                }
            };
            // A newly built AsyncTask reports PENDING, so the launch happens in the try block
            // below, where a failure to execute can be handled.
            DebugLog.verbose(connectTask.getStatus().toString());
            if (connectTask.getStatus() != AsyncTask.Status.PENDING) {
                connectTask.executeOnExecutor(executor);
            }
            try {
                DebugLog.debug(tag, "[UPNSService] Start 상태:" + connectTask.getStatus());
                if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                    connectTask.executeOnExecutor(executor);
                }
            } catch (Exception e) {
                DebugLog.info(tag, "[UPNSService] Connection Error: " + e.getMessage() + "::: mConnectTask.getStatus(): " + connectTask.getStatus() + " :::mConnection: " + connection);
                if (connection == null||!connection.isConnected()) {
                    if (connectTask.getStatus() == AsyncTask.Status.RUNNING) {
                        connectTask.cancel(true);
                        connectTask = null;
                    }
                    connecting = false;
                    connection = null;
                    DebugLog.verbose("scheduleReconnt 01");
                    scheduleReconnectDefault(context);
                }
            }
            // Keeps the launched task in the field that the local variable shadowed.
            this.connectTask = connectTask;

        }
    }



    /**
     * Publishes only over a live connection; otherwise the message is silently dropped, and
     * publish errors are only printed.
     */
    public final void sendMessage(String message){
        try {
            if(connection != null && connection.isConnected()) {
                connection.publish(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is not used; it only forwards to sendMessage.
     */
    public void sendMessageWithContext(final Context context, String message) {
        sendMessage(message);
    }

    /**
     * Waits a random 1 to N ms, where N is the stored reallocation interval that
     * reconnectIfNecessary has just stepped, then calls fetchServerInfo on the main looper. N must
     * be positive for nextInt.
     */
    public void actionReallocate(final Context context) {
        Random rand = new Random();
        int retryReallocateInterval =
                PushUtils.getStoredInt(retryReallocateIntervalKey, context, PushConfig2.DEFAULT_RETRY_REALLOC_INTERVAL);
        int interval = rand.nextInt(retryReallocateInterval) + 1;

        DebugLog.debug(tag, "[UPNSService] actionReallocate...interval: " + interval);

        new Handler(context.getMainLooper()).postDelayed(new Runnable() {

            public void run() {
                fetchServerInfo(context);
            }

        }, interval);
    }

    /**
     * Entry point of every reconnect timer. It applies a 3 s throttle, loads config and enables
     * debug mode if needed, and sends the server config request once per process, whose result is
     * only logged. It ends in reconnectIfNecessary, whose 10 s throttle still applies: a call 5 s
     * after the last connect passes here but stops there.
     */
    public void actionReconnect(final Context context, boolean checkServerInfo) {
        long currentTimeMillis = System.currentTimeMillis();
        long diffConnectTime = currentTimeMillis - lastConnectTime;

        if (diffConnectTime <= 3 * 1000){
            DebugLog.warn("not yet time to reconnect.");
            return;
        }

        if (pushConfig == null) {
            ConnectionManager.getInstance().loadConfig(context);
            pushConfig = ConnectionManager.getInstance().getConfig(context);

            if (pushConfig != null && pushConfig.isDebugMode()) {
                DebugLog.setDebugMode(context, "Y", true);
            }
        }

        if (!serverConfigRequested && checkServerInfo) {
            ConfigCallback callback = new ConfigCallback() {

                @Override
                public void onComplete(Map result) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        DebugLog.info(jsonObject.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };
            callback.requestServerConfig(context);
            serverConfigRequested = true;
        }

        reconnectIfNecessary(context);
    }

    /**
     * Start of the current retry series. It is set on the first schedule and reset to 0 by a
     * successful subscribe; it only feeds the elapsed-time log.
     */
    public long lastScheduleTime = 0;
    /**
     * Direct connect attempts since the last success or reset; at 3 reconnectIfNecessary switches
     * to server reallocation.
     */
    public int reconnectCount = 0;

    /**
     * At most one timer is pending, because each scheduleReconnect cancels the previous one first.
     */
    public Timer reconnectTimer = null;

    /**
     * Clearing the stamp lets the next reconnectIfNecessary or actionReconnect pass its throttle
     * at once.
     */
    public void resetLastConnectTime() {
        lastConnectTime = 0;
    }


    /**
     * A millisec of -1 uses the stepped interval; any other value is used as a fixed delay in ms.
     * The stored interval is stepped either way.
     */
    public void scheduleReconnect(Context context, int millisec) {


        DebugLog.debug(tag, "[UPNSService] scheduleReconnect...");

        if(lastScheduleTime == 0) {
            lastScheduleTime = System.currentTimeMillis();
        }

        long nowTime = System.currentTimeMillis();
        long intervalTime = nowTime - lastScheduleTime;

        DebugLog.debug(tag, "[UPNSService] (현재시간-시작시간) = 경과시간: ("+nowTime+"-"+lastScheduleTime+") ="+intervalTime+"ms.");

        long interval = PushUtils.getStoredLongWithDefault(retryIntervalKey, context, PushConfig2.DEFAULT_RETRY_INTERVAL);

        // step the retry interval up for the next attempt
        long rateTimes = PushConfig2.DEFAULT_RETRY_INTERVAL;
        // Cycles DEFAULT → 02 → 03 → DEFAULT, and any other stored value restarts at DEFAULT.
        // Unlike reallocation, the delay used is the new value: stored DEFAULT schedules 02 and
        // stores 02, then 03 is scheduled, then DEFAULT again.
        if(interval == PushConfig2.DEFAULT_RETRY_INTERVAL) {
            rateTimes = PushConfig2.DEFAULT_RETRY_INTERVAL_02;
        } else if (interval == PushConfig2.DEFAULT_RETRY_INTERVAL_02) {
            rateTimes = PushConfig2.DEFAULT_RETRY_INTERVAL_03;
        }

        PushUtils.putLongStorage(retryIntervalKey, rateTimes, context);


        try {
            // Each call replaces the timer, so each schedule gets its own Timer thread, on which
            // actionReconnect later runs.
            cancelScheduledReconnect();
            TimerTask timerTask = createReconnectTask(context);
            reconnectTimer = new Timer();
            if (millisec == -1) {
                DebugLog.debug("[UPNSService] scheduleReconnect: " + rateTimes + "ms.");
                reconnectTimer.schedule(timerTask, rateTimes);
            } else {
                DebugLog.debug("[UPNSService] scheduleReconnect: " + millisec + "ms.");
                reconnectTimer.schedule(timerTask, millisec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleReconnectDefault(Context context) {
        scheduleReconnect(context, -1);
    }


    /**
     * Cancelling discards the pending task; it is safe to call when nothing is scheduled.
     */
    public final void cancelScheduledReconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }
    /**
     * Each task can be scheduled only once, so a new one is built for every timer.
     */
    public final TimerTask createReconnectTask(final Context context) {

        return new TimerTask() {
            @Override
            public void run() {
                actionReconnectNow(context);
            }
        };
    }

    /**
     * Always asks for the server config as well, though actionReconnect sends it only once per
     * process.
     */
    public void actionReconnectNow(final Context context) {
        actionReconnect(context, true);
    }

    /**
     * Any exception from disconnect is swallowed, and the connection is then left set, because the
     * assignment to null is skipped.
     */
    public static void disconnectConnection() throws MqttException {

        try {
            if(connection != null) {
                connection.disconnect(0);
                connection = null;
            }
        } catch(Exception e) {
        }

    }

    /**
     * Resets the in-progress flag before connecting, so a stuck flag cannot block a start. If
     * already connected, it returns before registering the receiver. Without network connect does
     * nothing, but the connectivity receiver registered here reconnects once the network returns.
     */
    public final synchronized void startService(Context context) {
        DebugLog.debug(tag, "[UPNSService] Starting service...");
        connecting = false;
        if (connection != null && connection.isConnected()) {
            DebugLog.debug(tag, "[UPNSService] Attempt to start connection that is already active");
            return;
        }

        connect(context);

        try {
            if (connectivityReceiver != null) {
                try {
                    // Unregistering first keeps the receiver from being registered twice on the
                    // same context.
                    context.unregisterReceiver(connectivityReceiver);
                } catch (IllegalArgumentException ignore) {
                    // not registered yet
                }
            }
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ignore) {
        }
    }

    /**
     * Takes the PushConfig from the intent extra when one is present and stores its restart
     * interval, push type and confirm type. The restart interval is converted from seconds to ms,
     * so "30" becomes 30000. A value that does not parse falls back to the default times 1000 and
     * reloads the config. It stops when there is no config or the push type is "GCM".
     */
    public void actionStart(final Context context, Intent data) {

        DebugLog.debug(tag, tag + " upnsservice actionStart");

        if (data.getSerializableExtra("push_config_info") != null) {
            pushConfig = (PushConfig) data.getSerializableExtra("push_config_info");
            if(pushConfig != null) {
                PushUtils.putStringStorage(PushConfig2.RESTART_INTERVAL,pushConfig.getRestartInterval(),context);
                PushUtils.putStringStorage("API_TYPE",pushConfig.getPushType(),context);
                PushUtils.putStringStorage("KEY_RECEIVE_CONFIRM_TYPE",pushConfig.getReceiveConfirmType(),context);

                try {
                    PushConfig2.restartInterval = Integer.parseInt(pushConfig.getRestartInterval())  * 1000;
                } catch (Exception e) {
                    PushConfig2.restartInterval = PushConfig2.DEFAULT_RESTART_INTERVAL * 1000;
                    try {
                        ConnectionManager.getInstance().loadConfig(context);
                        pushConfig = ConnectionManager.getInstance().getConfig(context);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        if (pushConfig == null) {
            ConnectionManager.getInstance().loadConfig(context);
            pushConfig = ConnectionManager.getInstance().getConfig(context);

            if (pushConfig != null && pushConfig.isDebugMode()) {
                DebugLog.setDebugMode(context, "Y", true);
            }
        }

        if (pushConfig == null || pushConfig.getPushType().equals("GCM")) {
            DebugLog.info("UPNSService", "[UPNSService] UPNS SERVICE ActionStop.");
            return;
        }

        // With network, starting waits for the server config: code 200 starts the service, and
        // code 500 with a stored CUID registers the user again without starting. Without network
        // the service starts at once.
        if (PushUtils.checkNetwork(context)) {
            DebugLog.info(" [upnsservice actionStart] network true.");

            ConfigCallback callback = new ConfigCallback() {

                @Override
                public void onComplete(Map result) {
                    try {
                        if (result == null) {
                            DebugLog.info("result is null");
                            return;
                        }

                        DebugLog.debug(tag, "SERVER CONFIG task Completed! resultCode:: " + result.toString());

                        // An empty result or one without RESULT_CODE only logs, so the service is
                        // not started on this path.
                        if (!result.isEmpty() && result.containsKey("RESULT_CODE")) {
                            if (result.get("RESULT_CODE").equals("200")) {
                                startService(context);
                                DebugLog.info("start");

                            } else {
                                DebugLog.info("result code :" + result.get("RESULT_CODE"));
                                if(result.get("RESULT_CODE").equals("500")){
                                    String cuid = PushUtils.getStoredString("CUID", context);
                                    if(!TextUtils.isEmpty(cuid)){
                                        String cname = PushUtils.getStoredString("CNAME", context);
                                        PushManager2.getInstance().registerUser(context, cuid, cname);
                                    }
                                }
                            }
                        } else {
                            DebugLog.info("result key is null");
                        }
                    }catch (Exception e){

                    }
                }
            };
            callback.requestServerConfig(context);
        } else {
            startService(context);
        }
    }

    /**
     * Same as subscribe: connects first when there is no live connection.
     */
    public void actionSubscribe(Context context) {
        subscribe(context);
    }

    /**
     * Drops a live connection and reconnects; the new attempt is still held back by the 10 s
     * throttle in reconnectIfNecessary.
     */
    public void cancelReconnect(Context context) {
        DebugLog.debug(tag, "[UPNSService] cancelReconnect...");

        if (connection != null && connection.isConnected()) {
            try {
                connection.disconnect(0);
                connection = null;
                reconnectCount = 0;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        reconnectIfNecessary(context);
    }

    /**
     * Writes the static flag through the instance, so the value is shared process-wide.
     */
    public void setReconnectDisabled(boolean reconnectDisabled) {
        this.reconnectDisabled = reconnectDisabled;
    }

    public boolean isReconnectDisabled() {
        return this.reconnectDisabled;
    }

    /**
     * The parameter wakeLock shadows the static field, so this.wakeLock names the field. Nothing
     * happens when "KEY_USE_SCREEN_LOCK" is stored false; it defaults to true. Acquiring takes no
     * timeout, so the lock stays held until a call with false releases it 500 ms later on the main
     * looper. The field is then set to null so that a fresh lock is built next time. Exceptions
     * are ignored.
     */
    public void updateScreenLock(boolean wakeLock, Context context) {
        try {
            boolean screenLock = PushUtils.getStoredBoolean("KEY_USE_SCREEN_LOCK", context, true);

            if (screenLock) {
                // Records the requested state, not whether the lock was actually acquired.
                wakeLockHeld = wakeLock;

                if (this.wakeLock == null && context != null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "MPUSH:POWER");
                }

                if (wakeLock) {
                    if ((this.wakeLock != null) && !this.wakeLock.isHeld()) {
                        this.wakeLock.acquire();
                    }
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            if (UPNSJobService.wakeLock != null) {
                                if (UPNSJobService.wakeLock.isHeld()) {
                                    UPNSJobService.wakeLock.release();
                                }
                                UPNSJobService.wakeLock = null;
                            }
                        }
                    }, 500);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the last requested state from updateScreenLock, not PowerManager's isHeld.
     */
    public boolean isWakeLockHeld() {
        return wakeLockHeld;
    }

}
