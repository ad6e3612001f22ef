/*
 * Concrete MqttBaseException that only passes its three values to the base constructor.
 */
package mqtt.core;

public class MqttFailureException  extends MqttBaseException{
    public MqttFailureException(long reasonCode, Object[] args, Throwable cause) {
        super(reasonCode, args, cause);
    }
}
