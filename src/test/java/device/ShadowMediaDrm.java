package device;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What a device's DRM gives and Robolectric leaves out: the Widevine device unique id, fixed bytes for this device
 * (as DeviceSetup's ANDROID_ID is). Registered for every run in robolectric.properties.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final byte[] DEVICE_UNIQUE_ID = {0x57, 0x56, 0x2d, 0x64, 0x65, 0x76, 0x69, 0x63, 0x65, 0x2d, 0x30, 0x31};

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName) ? DEVICE_UNIQUE_ID.clone() : null;
    }
}
