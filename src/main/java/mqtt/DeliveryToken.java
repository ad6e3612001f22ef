package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

/**
 * The token of a message the client published.
 */
public class DeliveryToken {

    public final IMqttDeliveryToken token;

    public DeliveryToken(IMqttDeliveryToken token) {
        this.token = token;
    }
}
