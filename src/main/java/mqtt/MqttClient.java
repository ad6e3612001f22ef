/*
 * Wraps Paho's MqttAsyncClient behind blocking calls: connect, subscribe and disconnect wait for
 * the broker, and Paho exceptions are rethrown as this package's MqttException. setCallback
 * bridges Paho's events to a MessageCallback and turns each received message into an MqttMessage,
 * with the Paho id passed as a string. The delivery lock ties message handling to disconnect, so a
 * disconnect asked for while a message is being handled waits for it to finish.
 */
package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The UPNS client's connection to the MQTT broker, on Eclipse Paho. The client subscribes to its
 * PSID; publish sends the acknowledgement of a received message to the topic "<client id>/ack".
 */
public class MqttClient {

    /**
     * If the broker does not answer in time, waitForCompletion throws a Paho exception, which is
     * rethrown as MqttException.
     */
    private static final long TIMEOUT_MS = 30_000;

    private final MqttAsyncClient client;
    private final boolean manualAcks;
    /**
     * Kept so that ping can report failures; null until setCallback runs.
     */
    private MessageCallback callback;
    /** Held while a message is handled and acknowledged. */
    private final Object delivery = new Object();

    public MqttClient(String serverUri, String clientId, MemoryPersistence persistence, boolean manualAcks) {
        try {
            client = new MqttAsyncClient(serverUri, clientId, persistence);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            // A bad server URI or client id surfaces as an unchecked exception, since this
            // constructor declares no MqttException.
            throw new IllegalArgumentException(e);
        }
        this.manualAcks = manualAcks;
        // With manual acks on, Paho acknowledges a message only when messageArrivedComplete is
        // called in the bridge below.
        client.setManualAcks(manualAcks);
    }

    public void setCallback(MessageCallback messageCallback) {
        callback = messageCallback;
        // The bridge reads the callback field on each event, so the listener passed last handles
        // every later event, ping results included.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
                synchronized (delivery) {
                    MqttMessage received = new MqttMessage(message.getPayload());
                    // Only the payload is copied into the new MqttMessage, so the received QoS and
                    // retained flag are not carried over. If the listener throws, the ack below is
                    // skipped and the exception goes back to Paho.
                    callback.messageArrived(MqttClient.this, received, String.valueOf(message.getId()));
                    if (manualAcks) {
                        client.messageArrivedComplete(message.getId(), message.getQos());
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                callback.deliveryComplete(new DeliveryToken(token));
            }
        });
    }

    public void connect(MqttConnectOptions options) throws MqttException {
        try {
            client.connect(options).waitForCompletion(TIMEOUT_MS);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void subscribe(String topic, int qos) throws MqttException {
        try {
            client.subscribe(topic, qos).waitForCompletion(TIMEOUT_MS);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void publish(String message) throws MqttException {
        try {
            // Published at QoS 1, not retained, and without waiting; the broker's confirmation
            // arrives later through deliveryComplete.
            client.publish(client.getClientId() + "/ack", message.getBytes("UTF-8"), 1, false);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Pings the broker now; its answer reaches the callback's pingResponse. */
    public void ping() {
        try {
            checkPing();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            // With no callback set, a failed ping is dropped.
            if (callback != null) {
                callback.connectionLost(e);
            }
        }
    }

    private void checkPing() throws org.eclipse.paho.client.mqttv3.MqttException {
        client.checkPing(null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                if (callback != null) {
                    callback.pingResponse();
                }
            }

            // A ping that fails asynchronously reports nothing; only a Paho exception thrown at
            // once by checkPing becomes connectionLost.
            @Override
            public void onFailure(IMqttToken token, Throwable cause) {
            }
        });
    }

    public void disconnect(long quiesceTimeout) throws MqttException {
        // Paho refuses a disconnect on its callback thread, where a system message asks for one: it then runs apart,
        // once the message being handled is acknowledged (else the broker delivers it again on the next connection).
        if (Thread.currentThread().getName().startsWith("MQTT Call")) {
            // The empty synchronized block only waits for the message being handled to finish.
            // This thread's name does not start with MQTT Call, so the repeated disconnect takes
            // the direct path below.
            new Thread(() -> {
                synchronized (delivery) {
                }
                try {
                    disconnect(quiesceTimeout);
                } catch (MqttException e) {
                    // There is no caller to throw to on this thread, so the failure is only
                    // printed.
                    e.printStackTrace();
                }
            }).start();
            return;
        }
        try {
            client.disconnect(quiesceTimeout).waitForCompletion(TIMEOUT_MS);
            // Paho's close releases the client, so this instance cannot connect again afterwards.
            client.close();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }
}
