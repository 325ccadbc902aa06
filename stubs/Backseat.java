/*
 * Stand-in for the passenger's backseat tablet, run as `java stubs/Backseat.java` (JDK classes only).
 * It takes UDP port 4442, prints each message it receives, answers the app's probe (MessageType 100
 * with whichIP) with the address it was probed at, acknowledges each message with AckType 0 by sending
 * it back with AckType 2, and sends each line of its standard input (a JSON object) to the app that
 * probed it last, with AckType 0 and a MsgTag added. Messages end with EOT (0x04).
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backseat {
    static final int PORT = 4442;
    static final char EOT = 0x04;
    static final Pattern MESSAGE_TYPE = Pattern.compile("\"MessageType\"\\s*:\\s*(\\d+)");
    static final Pattern WHICH_IP = Pattern.compile("\"whichIP\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern ACK_NEEDED = Pattern.compile("\"AckType\"\\s*:\\s*0\\b");

    static DatagramSocket socket;
    static volatile InetAddress app;

    public static void main(String[] args) throws Exception {
        socket = new DatagramSocket(PORT);
        Thread typed = new Thread(Backseat::sendTypedLines);
        typed.setDaemon(true);
        typed.start();
        System.out.println("backseat listening on UDP port " + PORT);
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            message = message.split(String.valueOf(EOT))[0];
            System.out.println("from " + packet.getAddress().getHostAddress() + ": " + message);
            Matcher type = MESSAGE_TYPE.matcher(message);
            Matcher whichIP = WHICH_IP.matcher(message);
            Matcher ackNeeded = ACK_NEEDED.matcher(message);
            if (type.find() && type.group(1).equals("100") && whichIP.find()) {
                app = packet.getAddress();
                send("{\"MessageType\":100,\"ipAddress\":\"" + whichIP.group(1) + "\"}", app);
            } else if (ackNeeded.find()) {
                send(ackNeeded.replaceFirst("\"AckType\":2"), packet.getAddress());
            }
        }
    }

    static void sendTypedLines() {
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine().trim();
            int end = line.lastIndexOf('}');
            if (end < 0) {
                continue;
            }
            if (app == null) {
                System.out.println("no app has probed yet: not sent");
                continue;
            }
            String body = line.substring(0, end).trim();
            try {
                send(body + (body.endsWith("{") ? "" : ",") + "\"AckType\":0,\"MsgTag\":" + System.currentTimeMillis() + "}", app);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void send(String message, InetAddress to) throws Exception {
        byte[] bytes = (message + EOT).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to, PORT));
        System.out.println("to " + to.getHostAddress() + ": " + message);
    }
}
