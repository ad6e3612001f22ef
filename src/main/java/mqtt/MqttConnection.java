package mqtt;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The UPNS client's broker connection as UPNSJobService opens it: see MqttClient.
 */
public class MqttConnection extends MqttClient {

    public MqttConnection(String serverUri, String clientId, MemoryPersistence persistence) {
        this(serverUri, clientId, persistence, false);
    }

    public MqttConnection(String serverUri, String clientId, MemoryPersistence persistence, boolean manualAcks) {
        super(serverUri, clientId, persistence, manualAcks);
    }
}
