package mqtt;

/**
 * The broker connection's options (Eclipse Paho's).
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {

    /** How long to wait for a ping's answer: Paho has no such setting and waits up to the keep-alive interval. */
    public void setKeepAliveWaitSecs(int seconds) {
    }
}
