/*
 * Robolectric tests of AVL_Service's startup. Before each test a real BackSeatService is created
 * and registered as the answer to binds on its component, so AVL_Service's bindService reaches it.
 * A test may swap in HotspotRadio as the Wi-Fi service to see which hotspot configuration the app
 * enables. After each test the link's threads and the service's static queues and listeners are
 * torn down, so no state carries into the next test.
 */
package ralleren.ncs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import hotspot.HotspotRadio;
import ralleren.ncs.itc.backseat.BackSeatService;
import ralleren.ncs.itc.backseat.BackSeatServiceTest;
import ralleren.ncs.wifihotspot.WifiApManager;

import java.net.BindException;
import java.net.DatagramSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AVL_ServiceTest {
    private Application app;
    private BackSeatService.BackSeatBinder binder;

    @Before
    public void answerBindWithTheBackSeatService() {
        app = RuntimeEnvironment.getApplication();
        // setupService runs onCreate; the binder returned here is the one AVL_Service's connection
        // will receive.
        binder = (BackSeatService.BackSeatBinder) Robolectric.setupService(BackSeatService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackSeatService.class), binder);
    }

    @After
    public void stopTheLink() throws Exception {
        // The link's threads and static state outlive the service objects, so without this the
        // next test would start with the link already up.
        BackSeatServiceTest.stop(binder);
    }

    private void startTheApp() {
        Robolectric.buildService(AVL_Service.class).create();
        // The bind's onServiceConnected is posted to the main looper; idling delivers it, which
        // calls startservice.
        shadowOf(Looper.getMainLooper()).idle();
        // startservice finishes on other threads, so this polls for up to 10 s rather than
        // checking once.
        BackSeatServiceTest.awaitThat("startservice has run", BackSeatServiceTest::linkIsUp);
    }

    @Test
    public void startingAVL_ServiceBringsTheLinkUp() {
        startTheApp();
        // Binding port 4442 throws only while the link holds it; close runs only if the bind
        // unexpectedly succeeds.
        assertThrows(BindException.class, () -> new DatagramSocket(4442).close());
    }

    @Test
    public void withoutWifiTheAppOpensAHotspotNamedAfterTheVehicle() {
        // commit writes synchronously, so the value is there before startup. VehicleID "C42" is
        // expected to give the SSID "C42" and the key "vehicleC42".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("VehicleID", "C42").commit();
        HotspotRadio radio = new HotspotRadio(app);
        // With HotspotRadio as the Wi-Fi service, WifiApManager's reflection finds a switch, and
        // the configuration it enables can be read back.
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, radio);
        startTheApp();
        WifiConfiguration hotspot = radio.getWifiApConfiguration();
        assertEquals("C42", hotspot.SSID);
        assertEquals("vehicleC42", hotspot.preSharedKey);
    }

    @Test
    public void onWifiTheAppOpensNoHotspot() {
        HotspotRadio radio = new HotspotRadio(app);
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, radio);
        // Reports Wi-Fi as connected. A null hotspot configuration afterwards means no hotspot was
        // left enabled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startTheApp();
        assertNull(radio.getWifiApConfiguration());
    }

    @Test
    public void wifiApManagerAnswersFalseWhereThePlatformHasNoHotspotSwitch() {
        // The stock Robolectric WifiManager has no hidden switch, so the reflective lookup fails.
        assertFalse(new WifiApManager(app).setWifiApEnabled(new WifiConfiguration(), true));
    }
}
