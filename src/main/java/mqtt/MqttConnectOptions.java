package mqtt;

/**
 * The broker connection's options (Eclipse Paho's), with the keep-alive wait the UPNS client sets.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {

    private int keepAliveWaitSecs;

    /** How long to wait for a ping's answer; Paho waits up to the keep-alive interval itself. */
    public void setKeepAliveWaitSecs(int seconds) {
        keepAliveWaitSecs = seconds;
    }

    public int getKeepAliveWaitSecs() {
        return keepAliveWaitSecs;
    }
}
