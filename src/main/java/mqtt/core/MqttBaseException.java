/*
 * Base exception carrying a numeric reason code, an argument array and a cause. getCause returns
 * the stored field, and no message is passed to Exception, so getMessage returns null.
 */
package mqtt.core;

public abstract class MqttBaseException  extends Exception {

    public  long reasonCode;
    public  Object[] args;
    public  Throwable cause;


    public MqttBaseException(long reasonCode, Object[] args, Throwable cause) {
        this.reasonCode = reasonCode;
        this.args = args;
        this.cause = cause;
    }


    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
