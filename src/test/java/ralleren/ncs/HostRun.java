/*
 * Runs the real startup once with real sockets, then keeps the JVM alive so the link can be
 * exercised from outside, for example by the Backseat program. Nothing is asserted, and the link
 * is never stopped; it ends with the process.
 */
package ralleren.ncs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import hotspot.HotspotRadio;
import ralleren.ncs.itc.backseat.BackSeatService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: mvn -q test -Dtest=HostRun -Dvehicle=C42 [-Dhost.seconds=60].
 * It does the host's part only: the driver's VehicleID where the login leaves it, the hotspot radio,
 * BackSeatService answering AVL_Service's bind; then AVL_Service starts the link.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's log to standard output, so the link's Log calls show in the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dvehicle the property is null, and putString with null removes the key instead
        // of storing a value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("VehicleID", System.getProperty("vehicle")).commit();
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, new HotspotRadio(app));
        BackSeatService backSeat = Robolectric.setupService(BackSeatService.class);
        // The same binding setup as in AVL_ServiceTest, with the service kept as an object rather
        // than only its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackSeatService.class), backSeat.onBind(new Intent()));
        Robolectric.buildService(AVL_Service.class).create();
        // Delivers the posted onServiceConnected, which starts the link.
        shadowOf(Looper.getMainLooper()).idle();
        // Long.getLong reads host.seconds with a default of 60; for example, -Dhost.seconds=300
        // sleeps 300000 ms while the link runs on its own threads.
        Thread.sleep(Long.getLong("host.seconds", 60) * 1000);
    }
}
