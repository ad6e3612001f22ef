package mqtt;

/**
 * A message received from the broker (Eclipse Paho's).
 */
public class MqttMessage extends org.eclipse.paho.client.mqttv3.MqttMessage {

    public MqttMessage(byte[] payload) {
        super(payload);
    }
}
