/*
 * Keeps a UDP link on port 4442 between this device and a back-seat unit on the same Wi-Fi
 * network, turning on a hotspot when Wi-Fi is not connected. The binder's startservice binds the
 * socket, starts a receiver and a sender thread, then probes the subnet every 10 seconds until a
 * MessageType 100 reply names the back-seat address. Outgoing JSON is tagged and queued in
 * out_msg_list, and the sender resends the oldest entry every 3 seconds until the receiver removes
 * it on an AckType 2 reply. Incoming AckType 0 messages are acknowledged and handed to the
 * registered listeners. The threads share state through static fields and the out_msg_list
 * monitor.
 */
package ralleren.ncs.itc.backseat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.wifihotspot.WifiApManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BackSeatService extends Service {
    public enum DeviceType {PIM, METER}

    private static ConnectivityManager cnn;
    protected static String packetRcvd;
    /**
     * Messages awaiting acknowledgement, keyed by MsgTag and holding the framed bytes. Its monitor
     * is also the lock and wait/notify point that the binder, receiver and sender use to wake each
     * other.
     */
    protected static final Map<Long, byte[]> out_msg_list = new ConcurrentHashMap<Long, byte[]>();
    /**
     * Last tag handed out, changed only under the out_msg_list lock so tags strictly increase.
     */
    private static long lastMsgTag = 0;
    /**
     * Set true on a successful bind or send, and false by the sender while no network is active.
     */
    public static boolean isNetworkReachable = false;
    /**
     * Copy-on-write so threads can iterate listeners while others add or remove them.
     */
    public static List<BackSeatMessage> msg_listeners = new CopyOnWriteArrayList<BackSeatMessage>();
    /**
     * Null until a MessageType 100 reply arrives; while null, the sender keeps messages queued but
     * sends nothing. Cleared by a new search, logoff or listener removal.
     */
    public static InetAddress BackSeat_Address = null;
    static int BACKSEAT_PORT = 4442;
    /**
     * Single socket bound to BACKSEAT_PORT, used for receiving, acknowledgements, probes and
     * queued sends.
     */
    static DatagramSocket BackSeatSocket = null;
    private Thread msgReceiverThread_PIM;
    private Thread msgSenderThread;
    private final BackSeatBinder backSeatBinder = new BackSeatBinder();

    public class BackSeatBinder extends Binder {
        /**
         * Does all the work on a new thread so the caller returns at once; repeat calls reuse the
         * bound socket and any running threads.
         */
        public void startservice(final Context ctx) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        this.setName("onBackSeatServiceStart");
                        if (connectToBackSeat()) {
                            // A Thread can be started only once, so a terminated one is replaced
                            // and start is called only while the thread is still NEW; a thread
                            // already running is left alone.
                            if ((msgReceiverThread_PIM == null) || (msgReceiverThread_PIM.getState() == Thread.State.TERMINATED)) {
                                msgReceiverThread_PIM = new Thread(null, receiver_Runnable_PIM, "TaxiRide_PIM_Receiver_Thread");
                            }
                            if (msgReceiverThread_PIM.getState() == Thread.State.NEW) {
                                msgReceiverThread_PIM.start();
                            }

                            if ((msgSenderThread == null) || (msgSenderThread.getState() == Thread.State.TERMINATED)) {
                                msgSenderThread = new Thread(null, sender_Runnable, "TaxiRide_Sender_Thread");
                            }
                            if (msgSenderThread.getState() == Thread.State.NEW) {
                                msgSenderThread.start();
                            }

                            ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            // Without Wi-Fi the device becomes the access point, with network name
                            // and key derived from the stored VehicleID, and the search starts
                            // only if enabling the hotspot succeeded.
                            if (!mWifi.isConnected()) {
                                String networkSSID=AVL_Service.pref.getString("VehicleID", "Unknown");
                                String networkPass="vehicle"+AVL_Service.pref.getString("VehicleID", "Unknown");
                                WifiApManager hotutil = new WifiApManager(getApplicationContext());
                                WifiConfiguration netConfig = new WifiConfiguration();
                                netConfig.SSID = networkSSID;
                                netConfig.preSharedKey = networkPass;
                                netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                if (hotutil.setWifiApEnabled(netConfig, true)) {
                                    findBackSeatIPAddress();
                                }
                            } else {
                                findBackSeatIPAddress();
                            }
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            };
            thread.start();
        }

        /**
         * Stops address probing and clears the address so the sender stops transmitting; queued
         * messages and both threads stay, and sending resumes only after a new search finds the
         * back seat.
         */
        public void loggedOff() {
            BackSeat_Address = null;
            if (timertaskForBackSeatAddress != null) {
                timertaskForBackSeatAddress.cancel();
                timerForBackSeatAddress.purge();
            }
        }

        /**
         * The sender leaves its wait through InterruptedException; the receiver sees the flag on
         * its next pass, which onDestroy forces by closing the socket under a blocked receive.
         */
        public void interruptThreads() {
            try {
                if (msgReceiverThread_PIM != null) {
                    msgReceiverThread_PIM.interrupt();
                    msgSenderThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A listener already present, judged by equals, is logged and not added again.
         */
        public void addMessageListener(BackSeatMessage listener) {
            if (!msg_listeners.contains(listener)) {
                msg_listeners.add(listener);
                Log.w(getClass().getSimpleName(), "Added new Message Listener.  Count: " + msg_listeners.size());
            } else {
                Log.w(getClass().getSimpleName(), "Message Listener already exists.  Count: " + msg_listeners.size());
            }
        }

        /**
         * Clearing BackSeat_Address here halts sending until the receiver gets a fresh MessageType
         * 100 reply.
         */
        public void removeMessageListener(BackSeatMessage listener) {
            if (msg_listeners.contains(listener)) {
                msg_listeners.remove(listener);
                BackSeat_Address = null;
                Log.w(getClass().getSimpleName(), "Removed IMessageListener.  Count: " + msg_listeners.size());
            } else {
                Log.w(getClass().getSimpleName(), "IMessageListener is not a listener.  Count: " + msg_listeners.size());
            }
        }

        /**
         * Marks the message as needing acknowledgement, gives it a tag, frames it with an EOT byte
         * and queues it for the sender; msgBody itself is modified. Example: last tag 5000 with
         * the clock at 5000 gives 5001, while the clock at 5200 gives 5200, so tag order is queue
         * order. A JSON failure drops the message after printing the trace.
         */
        public void sendMessageToBackSeat(JSONObject msgBody) {
            try {
                msgBody.put("AckType", 0);
                synchronized (out_msg_list) { // messages queued within one millisecond still get tags of their own
                    lastMsgTag = Math.max(System.currentTimeMillis(), lastMsgTag + 1);
                    msgBody.put("MsgTag", lastMsgTag);
                }
                // Encoded with the platform default charset and ended by the same 0x04 terminator
                // that getPIMMessage splits on.
                String msgToSend = msgBody.toString() + (char) 0x04;
                final byte[] bytesToSend = msgToSend.getBytes();
                synchronized (out_msg_list) {
                    out_msg_list.put(msgBody.getLong("MsgTag"), bytesToSend);
                    out_msg_list.notifyAll();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Drops every pending or unacknowledged message; notifyAll wakes the sender so it finds
         * the queue empty and returns to an untimed wait.
         */
        public void clearMsgQueues() {
            synchronized (out_msg_list) {
                out_msg_list.clear();
                out_msg_list.notifyAll();
            }
        }
    }

    /**
     * Holds its working values in static fields, so every call overwrites the previous call's
     * state.
     */
    public static class MessageReader {
        int messageId;
        static String messageRecieved;
        static String rcvdString;
        static String[] msgArray;
        static int bytesRead;
        protected static Map<String, String> msg_tag = new HashMap<String, String>();

        /**
         * Decodes only the received length and returns the text before the first 0x04; anything
         * after it in the same datagram is dropped. Example: the bytes of {"a":1} followed by 0x04
         * return {"a":1}. A datagram holding only the terminator splits into an empty array, the
         * index fails, and "" is returned, so the result is never null.
         */
        public static String getPIMMessage(DatagramPacket packet) {
            bytesRead = packet.getLength();
            final byte[] networkMessageBytes = new byte[bytesRead];
            System.arraycopy(packet.getData(), 0, networkMessageBytes, 0, bytesRead);
            messageRecieved = "";
            rcvdString = new String(networkMessageBytes);
            // messages are terminated by an EOT character
            msgArray = rcvdString.split(Character.toString((char) 0x04));
            try {
                messageRecieved = msgArray[0];
                rcvdString = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return messageRecieved;
        }
    }

    private static InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) CabDispatch.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Binds once and reuses the socket afterwards. A bind failure, such as the port being taken,
     * returns false and leaves isNetworkReachable unchanged. The buffer sizes are requests that
     * the system caps.
     */
    public static boolean connectToBackSeat() {
        try {
            if (BackSeatSocket == null) {
                BackSeatSocket = new DatagramSocket(BACKSEAT_PORT);
                BackSeatSocket.setReceiveBufferSize(Integer.MAX_VALUE);
                BackSeatSocket.setSendBufferSize(Integer.MAX_VALUE);
            }
            isNetworkReachable = true;
            return true;
        } catch (Exception excep) {
            return false;
        }
    }

    /**
     * Blocks on the socket and decodes one message per datagram. It either records the back-seat
     * address, answers and dispatches a new message, or clears an acknowledged one from the queue.
     * Any failure, including bad JSON, is printed and the loop continues.
     */
    private final Runnable receiver_Runnable_PIM = new Runnable() {
        @Override
        public void run() {
            Thread.currentThread().setName("Receiver_PIM");
            while (!Thread.interrupted()) {
                try {
                    // Create a packet
                    DatagramPacket inPacket = new DatagramPacket(new byte[1024], 1024);
                    // Datagrams longer than 1024 bytes are cut to the buffer.
                    inPacket.setLength(1024);
                    // wait for packet
                    BackSeatSocket.receive(inPacket);
                    Log.w("Bytes from PIM", new String(inPacket.getData()));
                    packetRcvd = MessageReader.getPIMMessage(inPacket);
                    if (packetRcvd != null) {
                        JSONObject object = new JSONObject(packetRcvd);
                        if (object.has("MessageType")) {
                            if(object.getInt("MessageType")==100)
                            {
                                // Probes sent by findBackSeatIPAddress carry whichIP, so only a
                                // type 100 message without it is taken as the back seat announcing
                                // its own address in ipAddress.
                                if(!object.has("whichIP")) {
                                    try {
                                        InetAddress[] addresses = InetAddress.getAllByName(object.getString("ipAddress"));
                                        if(addresses.length>0) {
                                            BackSeat_Address = addresses[0];
                                            synchronized (out_msg_list) {
                                                out_msg_list.notifyAll(); // wake the sender now that the backseat address is known
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else
                            {
                                // The acknowledgement goes straight back to the sender's address
                                // before any listener runs, so it is sent even if a listener
                                // throws; it is not queued or retried. A repeated message is
                                // acknowledged and dispatched again, since nothing here filters by
                                // MsgTag.
                                if (object.getInt("AckType") == 0) {
                                    object.put("AckType", 2);
                                    String msgToSend = object.toString() + (char) 0x04;
                                    final byte[] bytesToSend = msgToSend.getBytes();
                                    DatagramPacket packetToSend = new DatagramPacket(bytesToSend, bytesToSend.length, inPacket.getAddress(), BACKSEAT_PORT);
                                    BackSeatSocket.send(packetToSend);
                                    // Unlisted MessageTypes are acknowledged but reach no
                                    // listener; a listener that throws ends the loop for the
                                    // remaining listeners.
                                    if (object.getInt("MessageType") == 3001) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackSeatTipUpdate(object);
                                        }
                                    }
                                    else if (object.getInt("MessageType") == 3000) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackSeatDropOffAddressUpdate(object);
                                        }
                                    }
                                    else if (object.getInt("MessageType") == 3002) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackSeatPaymentMethodSelectionUpdate(object);
                                        }
                                    }
                                    else if (object.getInt("MessageType") == 3003) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackSeatPromoCodeUpdate(object);
                                        }
                                    }
                                    else if (object.getInt("MessageType") == 3004) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackSeatRequestPaymentProcessing(object);
                                        }
                                    }
                                    else if (object.getInt("MessageType") == 3005) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackSeatIngenicoPaymentSucecssfull(object);
                                        }
                                    }
                                    else if (object.getInt("MessageType") == 2009) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackSeatCreditCardUpdate(object);
                                        }
                                    }
                                    else if (object.getInt("MessageType") == 3006) {
                                        for (BackSeatMessage listener : msg_listeners) {
                                            listener.BackseatUpdateRequired(object);
                                        }
                                    }

                                } else if (object.getInt("AckType") == 2) {
                                    synchronized (out_msg_list) {
                                        for (Map.Entry<Long, byte[]> msg : out_msg_list.entrySet()) {
                                            if (object.getLong("MsgTag") == msg.getKey().longValue()) {
                                                out_msg_list.remove(msg.getKey());
                                                out_msg_list.notify();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
        }
    };
    private boolean network_exception = false;
    /**
     * Stop-and-wait sender: while any network is active it sends the lowest tag, then waits up to
     * 3 seconds for an acknowledgement or other notify before sending again. Example: with tags
     * 5000 and 5001 queued, 5000 is repeated every 3 seconds until its ack removes it, then 5001
     * starts.
     */
    private final Runnable sender_Runnable = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                try {
                    // With no active network nothing waits; the loop only marks the link
                    // unreachable and checks again.
                    if (isNetworkConnected()) {
                        synchronized (out_msg_list) {
                            if (out_msg_list.isEmpty() == false) {
                                if (BackSeat_Address != null) {
                                    Long oldestTag = Collections.min(out_msg_list.keySet());
                                    byte[] msg = out_msg_list.get(oldestTag);
                                    DatagramPacket packetToSend = new DatagramPacket(msg, msg.length, BackSeat_Address, BACKSEAT_PORT);
                                    BackSeatSocket.send(packetToSend);
                                    if (network_exception || !(isNetworkReachable)) {
                                        network_exception = false;
                                        isNetworkReachable = true;
                                    }
                                    Log.w("Bytes to  PIM", new String(packetToSend.getData()));
                                }
                                out_msg_list.notifyAll();
                                // wait releases the lock, letting the receiver remove acked
                                // entries. It returns early on any notify; otherwise the oldest
                                // entry is sent again after 3 seconds. The same timed wait applies
                                // while the address is unknown.
                                out_msg_list.wait(3000);
                            }
                            else {
                                out_msg_list.notifyAll();
                                // Empty queue: sleeps until sendMessageToBackSeat, clearMsgQueues,
                                // an address reply or onDestroy notifies.
                                out_msg_list.wait();
                            }
                        }
                    } else {
                        if (isNetworkReachable) {
                            isNetworkReachable = false;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt during wait ends the thread; one arriving elsewhere is caught
                    // by the loop condition.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private Timer timerForBackSeatAddress = new Timer();
    private TimerTask timertaskForBackSeatAddress = null;

    /**
     * Clears the current address, replaces any earlier probe task, and probes at once and then
     * every 10 seconds. The task keeps running after the back seat answers; only loggedOff,
     * another call or onDestroy stops it.
     */
    public void findBackSeatIPAddress() {
        BackSeat_Address = null;
        if (timertaskForBackSeatAddress != null) {
            timertaskForBackSeatAddress.cancel();
            timerForBackSeatAddress.purge();
        }
            // probe every host of the hotspot subnet until the backseat replies with its address
            timertaskForBackSeatAddress = new TimerTask() {
                @Override
                public void run() {
                    try {
                        String ipAddress =AVL_Service.getWifiApIpAddress();
                        String iptest = ipAddress.split("\\.")[0] + "." + ipAddress.split("\\.")[1] + "."
                                + ipAddress.split("\\.")[2];
                        for (Integer i = 1; i <= 254; i++) {
                            String test = iptest + "." + Integer.toString(i);
                            if (!test.equalsIgnoreCase(ipAddress)) {
                                InetAddress[] InetArray = InetAddress.getAllByName(test);
                                if (InetArray.length > 0) {
                                    InetAddress address = InetArray[0];

                                    JSONObject object = new JSONObject();
                                    object.put("MessageType", 100);
                                    // Carries this device's address for the back seat to answer
                                    // to; whichIP keeps the receiver from treating the probe as an
                                    // address reply.
                                    object.put("ipAddress", ipAddress);
                                    object.put("whichIP", test);
                                    String msgToSend = object.toString() + (char) 0x04;
                                    final byte[] bytesToSend = msgToSend.getBytes();
                                    DatagramPacket packetToSend = new DatagramPacket(bytesToSend, bytesToSend.length, address, BACKSEAT_PORT);
                                    BackSeatSocket.send(packetToSend);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            timerForBackSeatAddress.schedule(timertaskForBackSeatAddress, 0, 10000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        for (BackSeatMessage listener : msg_listeners) {
            listener.showToast("BACKSEAT CONNECTED");
        }
        return backSeatBinder;
    }

    BroadcastReceiver wifiConnectionSuccessfullReciever = null;
    BroadcastReceiver wifiFinderReciever = null;

    private void unregisterReceiver() {
        unregisterReceiver(wifiFinderReciever);
    }

    private void logException(String message) {
        for (BackSeatMessage listener : msg_listeners) {
            listener.logException(message);
        }
    }

    /**
     * Clears the queue and wakes the sender, stops probing, interrupts both threads, then closes
     * the socket so a blocked receive throws and the receiver exits. Nulling the socket lets
     * connectToBackSeat bind again later.
     */
    @Override
    public void onDestroy() {
        synchronized (out_msg_list) {
            out_msg_list.clear();
            out_msg_list.notifyAll();
        }
        timerForBackSeatAddress.cancel();
        backSeatBinder.interruptThreads();
        if (BackSeatSocket != null) {
            BackSeatSocket.close();
            BackSeatSocket = null;
        }
        super.onDestroy();
    }

    /**
     * True for any connected active network, not only Wi-Fi; a failure in the lookup returns
     * false.
     */
    public boolean isNetworkConnected() {
        try {
            cnn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cnn.getActiveNetworkInfo() != null) {
                if (cnn.getActiveNetworkInfo().isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Toasts the current listeners, then defers to the default, which returns false so onRebind is
     * not used.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        for (BackSeatMessage listener : msg_listeners) {
            listener.showToast("BACKSEAT DISCONNECTED");
        }
        return super.onUnbind(intent);
    }

}
