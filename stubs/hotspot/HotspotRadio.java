/*
 * Stand-in for the tablet's hotspot radio. The SDK 35 host has no hotspot switch, which WifiApManager
 * looks up by reflection: this WifiManager has one. Enabling keeps the configuration as the hotspot's,
 * disabling clears it; the switch always answers true.
 */
package hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

public class HotspotRadio extends WifiManager {
    public HotspotRadio(Context context) {
        super(context, ReflectionHelpers.getField(context.getSystemService(Context.WIFI_SERVICE), "mService"),
                Looper.getMainLooper());
    }

    /**
     * No access point is started here, unlike the platform's hidden switch, which turns the
     * hotspot radio on.
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        setWifiApConfiguration(enabled ? wifiConfig : null);
        return true;
    }
}
