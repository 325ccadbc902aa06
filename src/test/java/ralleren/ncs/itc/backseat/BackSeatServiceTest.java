package ralleren.ncs.itc.backseat;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BackSeatServiceTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String SENDER = "TaxiRide_Sender_Thread";
    private static final String RECEIVER = "Receiver_PIM";

    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final BackSeatMessage listener = (BackSeatMessage) Proxy.newProxyInstance(
            BackSeatMessage.class.getClassLoader(), new Class<?>[]{BackSeatMessage.class}, (proxy, method, args) -> {
                if (method.getName().equals("equals")) return proxy == args[0];
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                heard.add(method.getName() + " " + args[0]);
                return null;
            });
    private ServiceController<BackSeatService> controller;
    private BackSeatService.BackSeatBinder binder;

    @Before
    public void bindAndStartTheLink() {
        controller = Robolectric.buildService(BackSeatService.class).create();
        binder = (BackSeatService.BackSeatBinder) controller.get().onBind(new Intent());
        binder.startservice(controller.get());
        awaitThat("the link is up", BackSeatServiceTest::linkIsUp);
        binder.addMessageListener(listener);
    }

    @After
    public void stopTheLink() throws Exception {
        stop(binder);
    }

    /** Ends the link's threads and leaves the service's static state as a test found it. */
    public static void stop(BackSeatService.BackSeatBinder binder) throws Exception {
        binder.interruptThreads();
        sendToService("{}"); // the receiver sees its interrupt once a packet arrives
        awaitThat("the link's threads end", () -> !alive(SENDER) && !alive(RECEIVER));
        binder.loggedOff();
        binder.clearMsgQueues();
        BackSeatService.msg_listeners.clear();
    }

    /** startservice has run through: its receiver and sender threads run. */
    public static boolean linkIsUp() {
        return alive(SENDER) && alive(RECEIVER) && !alive("onBackSeatServiceStart");
    }

    public static void awaitThat(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting until " + what);
    }

    private static Thread thread(String name) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals(name) && t.isAlive()).findFirst().orElse(null);
    }

    private static boolean alive(String name) {
        return thread(name) != null;
    }

    private static void sendToService(String message) throws Exception {
        byte[] bytes = (message + (char) 0x04).getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, BackSeatService.BACKSEAT_PORT));
        }
    }

    private static boolean serviceReceived(String message) {
        return ShadowLog.getLogsForTag("Bytes from PIM").stream().anyMatch(item -> item.msg.contains(message));
    }

    @Test
    public void listenersAreToldOfBindAndUnbindOnceEach() {
        binder.addMessageListener(listener);
        controller.get().onBind(new Intent());
        controller.get().onUnbind(new Intent());
        assertEquals(Arrays.asList("showToast BACKSEAT CONNECTED", "showToast BACKSEAT DISCONNECTED"), heard);
    }

    @Test
    public void removingAListenerStopsItsCallsAndForgetsTheBackseat() {
        BackSeatService.BackSeat_Address = LOOPBACK;
        binder.removeMessageListener(listener);
        controller.get().onBind(new Intent());
        assertTrue(heard.isEmpty());
        assertNull(BackSeatService.BackSeat_Address);
    }

    @Test
    public void onlyAnAnswerWithoutWhichIPSetsTheBackseatAddress() throws Exception {
        sendToService("{\"MessageType\":100,\"ipAddress\":\"127.0.0.1\"}");
        awaitThat("the backseat address is set", () -> LOOPBACK.equals(BackSeatService.BackSeat_Address));
        sendToService("{\"MessageType\":100,\"ipAddress\":\"127.0.0.2\",\"whichIP\":\"127.0.0.1\"}");
        sendToService("{\"MessageType\":3001,\"AckType\":0,\"MsgTag\":1}");
        awaitThat("the tip after the probe is handled", () -> heard.stream().anyMatch(h -> h.startsWith("BackSeatTipUpdate")));
        assertEquals(LOOPBACK, BackSeatService.BackSeat_Address);
    }

    @Test
    public void aQueuedMessageWaitsForTheBackseatThenGoesOutUntilAcknowledged() throws Exception {
        for (int i = 0; i < 10; i++) { // queued within a millisecond or two, each keeps its place
            binder.sendMessageToBackSeat(new JSONObject().put("MessageType", 2001));
        }
        awaitThat("the sender waits to resend", () -> thread(SENDER).getState() == Thread.State.TIMED_WAITING);
        assertEquals(10, BackSeatService.out_msg_list.size());
        assertTrue(ShadowLog.getLogsForTag("Bytes to  PIM").isEmpty());

        sendToService("{\"MessageType\":100,\"ipAddress\":\"127.0.0.1\"}"); // the service becomes its own backseat
        awaitThat("the acknowledged message leaves the queue", BackSeatService.out_msg_list::isEmpty);
        assertFalse(ShadowLog.getLogsForTag("Bytes to  PIM").isEmpty());
    }

    @Test
    public void backseatMessagesAreAcknowledgedAndHandedToTheListenerOfTheirType() throws Exception {
        BackSeatService.BackSeat_Address = LOOPBACK;
        String[][] cases = {{"3000", "BackSeatDropOffAddressUpdate"}, {"3001", "BackSeatTipUpdate"},
                {"3002", "BackSeatPaymentMethodSelectionUpdate"}, {"3003", "BackSeatPromoCodeUpdate"},
                {"3004", "BackSeatRequestPaymentProcessing"}, {"3005", "BackSeatIngenicoPaymentSucecssfull"},
                {"2009", "BackSeatCreditCardUpdate"}, {"3006", "BackseatUpdateRequired"}, {"3999", null}};
        for (String[] type : cases) {
            String message = "{\"MessageType\":" + type[0] + ",\"AckType\":%d,\"MsgTag\":" + type[0] + "}";
            String ack = String.format(message, 2);
            sendToService(String.format(message, 0));
            awaitThat(type[0] + " is acknowledged", () -> serviceReceived(ack));
            assertEquals(type[1] == null ? Arrays.asList() : Arrays.asList(type[1] + " " + ack), heard);
            heard.clear();
        }
    }

    @Test
    public void loggedOffForgetsTheBackseat() {
        BackSeatService.BackSeat_Address = LOOPBACK;
        binder.loggedOff();
        assertNull(BackSeatService.BackSeat_Address);
    }

    @Test
    public void clearMsgQueuesAndOnDestroyDropTheQueue() throws Exception {
        binder.sendMessageToBackSeat(new JSONObject().put("MessageType", 2001));
        binder.clearMsgQueues();
        assertTrue(BackSeatService.out_msg_list.isEmpty());
        binder.sendMessageToBackSeat(new JSONObject().put("MessageType", 2002));
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")) // this service's, the newest
                .max(Comparator.comparingInt(t -> Integer.parseInt(t.getName().substring(6)))).get();
        controller.destroy();
        assertTrue(BackSeatService.out_msg_list.isEmpty());
        // onDestroy also ends the link: its threads, the discovery timer and the port
        awaitThat("the link's threads end", () -> !alive(SENDER) && !alive(RECEIVER) && !timer.isAlive());
        new DatagramSocket(BackSeatService.BACKSEAT_PORT).close();
    }

    @Test
    public void interruptThreadsEndsTheSenderThread() {
        binder.interruptThreads();
        awaitThat("the sender thread ends", () -> !alive(SENDER));
    }

    @Test
    public void getPIMMessageKeepsWhatStandsBeforeTheEOT() {
        byte[] bytes = "{\"MessageType\":3001}\u0004{\"MessageType\":3002}".getBytes();
        assertEquals("{\"MessageType\":3001}", BackSeatService.MessageReader.getPIMMessage(new DatagramPacket(bytes, bytes.length)));
    }
}
