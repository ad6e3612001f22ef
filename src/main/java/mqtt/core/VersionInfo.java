/*
 * Holds the client's version, build date and name as mutable static strings wrapped in square
 * brackets.
 */
package mqtt.core;

public abstract class VersionInfo {

    public static String version = "[ 1.0.0.11 ]";
    public static String buildDate = "[ 2020.04.06 ]";
    public static String clientName = "[ MORPHEUS_MQTT_CLIENT ]";
}
