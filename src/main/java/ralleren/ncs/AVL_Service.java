/*
 * Brings up the backseat link when the app starts. onCreate stores the default preferences in a
 * static field and binds to BackSeatService with auto-create. When the connection arrives, the
 * callback hands this service to the binder's startservice, which starts the link. onDestroy
 * releases that binding. A static helper finds this device's IPv4 address on its Wi-Fi interface.
 */
package ralleren.ncs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import ralleren.ncs.itc.backseat.BackSeatService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class AVL_Service extends Service {
    /**
     * Static and null until onCreate runs, so other code can read the preferences without holding
     * a Context.
     */
    public static SharedPreferences pref;

    private final ServiceConnection backSeatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((BackSeatService.BackSeatBinder) service).startservice(AVL_Service.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before bindService because the connection callback arrives later and startservice
        // may read these preferences.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        bindService(new Intent(this, BackSeatService.class), backSeatConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(backSeatConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no client can bind here; the service is only created and destroyed.
        return null;
    }

    // IPv4 address of this device on its Wi-Fi interface (the hotspot's when it is on), null where there is none
    public static String getWifiApIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // A substring match, so any interface whose name contains "wlan" counts. Only the
                // first such interface is looked at.
                if (intf.getName().contains("wlan")) {
                    for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                    // If the first Wi-Fi interface has no IPv4 address, the result is null even
                    // when a later one has one. For example, wlan0 with only IPv6 gives null.
                    return null;
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces also ends in null.
            e.printStackTrace();
        }
        return null;
    }
}
