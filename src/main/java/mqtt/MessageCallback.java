package mqtt;

/**
 * What the broker connection reports to the UPNS client.
 */
public interface MessageCallback {

    void messageArrived(MqttClient client, MqttMessage message, String messageId);

    void connectionLost(Throwable cause);

    void deliveryComplete(DeliveryToken token);

    void pingResponse();
}
