/*
 * Switches the device's Wi-Fi hotspot through the system WifiManager by calling a setWifiApEnabled
 * method found by reflection, since WifiManager's public API has no such call.
 */
package ralleren.ncs.wifihotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApManager {
    private final WifiManager mWifiManager;

    public WifiApManager(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    // Turns the hotspot on or off through the platform's hidden switch; false where it has none
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            if (enabled) {
                // Client Wi-Fi is turned off only when enabling, and it stays off even if the
                // reflective call below then fails.
                mWifiManager.setWifiEnabled(false);
            }
            // If the runtime WifiManager has no such method, getMethod throws, and the catch turns
            // that into false.
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The result is unboxed on return, so a null answer throws as well and also ends in
            // false.
            return (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
