package mqtt;

import mqtt.core.MqttBaseException;

/**
 * A failure of the broker connection, with Paho's reason code (for example 2: client id refused).
 */
public class MqttException extends MqttBaseException {

    public MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
        super(cause.getReasonCode(), null, cause);
    }

    public int getReasonCode() {
        return (int) reasonCode;
    }

    @Override
    public String getMessage() {
        return getCause().getMessage();
    }
}
