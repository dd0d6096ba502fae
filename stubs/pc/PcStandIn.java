// Stand-in for the teacher's PC program, the host side the app finds and drives.
// It answers only what the app's own code speaks: discovery on UDP 65106,
// command frames on TCP 65272, courseware download and file upload on TCP 6005, touch points on the
// UDP port it gives at login, an H.264 stream to the phone on TCP 65208 and the phone's stream on
// TCP 55005. It is a plain test program, not part of the app: run it inside its own network
// namespace with stubs/pc/run-in-netns.sh (the phone binds the very UDP port it sends to).
//
//   java stubs/pc/PcStandIn.java <host name> <unique id> <password> <courseware folder> [upload folder]
//
// stdout, one line per event: READY ip=<ip>; DISCOVERY <text>; CMD 0xNN <payload hex>;
// UDP probe; UDP 0xFE|0x1A type=T x=X y=Y; UDP 0x17 type=T dx=N dy=N; UDP 0x10 scale=S;
// UDP 0xNN flag=F <payload hex> (anything else); FILE <name> size=<n> md5=ok|bad; PPT sent <name>;
// H264 sent <n>; LIVE packets=<n> bytes=<m>; OK <word line> / ERR <word line>: <why> per stdin line.
// stdin words: cmd <fnhex> [payload hex...] | stroke <type> <x> <y> | answer <fnhex> <rethex> |
// pptdir <path> | noack (points go unanswered) | reset

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * main binds the five listening sockets, runs the discovery loop and each accept loop on daemon
 * threads, with a new thread for every accepted connection, and then reads stdin words until input
 * ends. Handlers pass state to each other through static fields. A 0x01 login with the right
 * password opens a fresh point socket, and its port goes back in the reply. A 0x03 command stores
 * the upload count that decides when 0x59 is sent. A 0x04 reply whose ret is not 1 sets
 * downloadPending, so the next TCP 6005 connection receives courseware instead of an upload.
 */
public class PcStandIn {
    static final int DISCOVERY_PORT = 65106;
    static final int CMD_PORT = 65272;
    static final int FILE_PORT = 6005;
    static final int H264_PORT = 65208;
    static final int LIVE_PORT = 55005;
    static final int FIRST_POINT_PORT = 65005;

    static String hostName, uniqueId, password, myIp;
    static File firstPptDir, uploadDir;
    static volatile File pptDir;
    /** One-shot overrides of the ret byte of the next reply to a function ("answer"). */
    static final Map<Integer, Integer> answers = new ConcurrentHashMap<>();
    /** The command connection accepted last: where "cmd", 0x59 and "stroke" go. */
    static volatile Phone phone;
    static volatile boolean downloadPending, noAck;
    static volatile int uploadCount;
    /** Each login gets a UDP port of its own (65005, 65006, ...), so an earlier phone still bound to
     *  an older one does not take the new phone's datagrams. */
    static int nextPointPort = FIRST_POINT_PORT;
    static volatile DatagramSocket pointSocket;
    static int sequence;

    public static void main(String[] args) throws Exception {
        hostName = args[0];
        uniqueId = args[1];
        password = args[2];
        firstPptDir = pptDir = new File(args[3]);
        uploadDir = args.length > 4 ? new File(args[4]) : Files.createTempDirectory("pc-uploads").toFile();
        uploadDir.mkdirs();
        myIp = ownAddress();

        final DatagramSocket discovery = new DatagramSocket(DISCOVERY_PORT);
        final ServerSocket cmd = new ServerSocket(CMD_PORT);
        final ServerSocket file = new ServerSocket(FILE_PORT);
        final ServerSocket h264 = new ServerSocket(H264_PORT);
        final ServerSocket live = new ServerSocket(LIVE_PORT);
        start(() -> discover(discovery));
        start(() -> accept(cmd, s -> new Phone(s).run()));
        start(() -> accept(file, PcStandIn::fileChannel));
        start(() -> accept(h264, PcStandIn::sendH264));
        start(() -> accept(live, PcStandIn::receiveLive));
        out("READY ip=" + myIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                word(line.split("\\s+"));
                out("OK " + line);
            } catch (Exception e) {
                out("ERR " + line + ": " + e);
            }
        }
        System.exit(0);
    }

    static void word(String[] w) throws IOException {
        switch (w[0]) {
            case "cmd": {
                byte[] payload = new byte[w.length - 2];
                for (int i = 2; i < w.length; i++) payload[i - 2] = (byte) Integer.parseInt(w[i], 16);
                connectedPhone().send(Integer.parseInt(w[1], 16), payload);
                break;
            }
            case "stroke": {
                Phone p = connectedPhone();
                byte[] payload = ByteBuffer.allocate(9).put((byte) Integer.parseInt(w[1]))
                        .putInt((int) (Float.parseFloat(w[2]) * 10000)).putInt((int) (Float.parseFloat(w[3]) * 10000)).array();
                byte[] frame = frame(0xFF, 1, payload);
                pointSocket.send(new DatagramPacket(frame, frame.length, p.socket.getInetAddress(), pointSocket.getLocalPort()));
                break;
            }
            case "answer":
                answers.put(Integer.parseInt(w[1], 16), Integer.parseInt(w[2], 16));
                break;
            case "pptdir":
                pptDir = new File(w[1]);
                break;
            case "noack":
                noAck = true;
                break;
            case "reset":
                noAck = false;
                answers.clear();
                pptDir = firstPptDir;
                break;
            default:
                throw new IllegalArgumentException("unknown word");
        }
    }

    static Phone connectedPhone() {
        Phone p = phone;
        if (p == null || p.socket.isClosed()) throw new IllegalStateException("no phone connected");
        return p;
    }

    static int answer(int function, int ret) {
        Integer forced = answers.remove(function);
        return forced != null ? forced : ret;
    }

    /** Command frame: EC EF 01 function flag sequence(int32) length(int32) payload. */
    static synchronized byte[] frame(int function, int flag, byte[] payload) {
        return ByteBuffer.allocate(13 + payload.length).put((byte) 0xEC).put((byte) 0xEF).put((byte) 1)
                .put((byte) function).put((byte) flag).putInt(++sequence).putInt(payload.length).put(payload).array();
    }

    /** One command connection from the phone (TCP 65272). */
    static class Phone {
        final Socket socket;
        final OutputStream os;

        Phone(Socket socket) throws IOException {
            this.socket = socket;
            this.os = socket.getOutputStream();
            phone = this;
        }

        synchronized void send(int function, byte[] payload) throws IOException {
            os.write(frame(function, 0, payload));
            os.flush();
        }

        void run() throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[13];
            while (true) {
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    return;
                }
                int function = head[3] & 0xFF;
                byte[] payload = new byte[ByteBuffer.wrap(head, 9, 4).getInt()];
                in.readFully(payload);
                out(String.format("CMD 0x%02X", function) + (payload.length > 0 ? " " + hex(payload, 0, payload.length) : ""));
                reply(function, payload);
            }
        }

        void reply(int function, byte[] payload) throws IOException {
            switch (function) {
                case 0x01: {
                    String given = new String(payload, 4, payload.length - 4, StandardCharsets.UTF_8);
                    int ret = answer(function, given.equals(password) ? 0 : 1);
                    if (ret == 0) openPointPort();
                    int port = pointSocket != null ? pointSocket.getLocalPort() : FIRST_POINT_PORT;
                    send(function, new byte[]{(byte) ret, (byte) (port >> 8), (byte) port});
                    break;
                }
                case 0x03:
                    uploadCount = payload.length > 0 ? payload[0] & 0xFF : 0;
                    send(function, new byte[]{(byte) answer(function, 0)});
                    break;
                case 0x04: {
                    int ret = answer(function, pages().isEmpty() ? 1 : 0);
                    downloadPending = ret != 1;
                    send(function, new byte[]{(byte) ret});
                    break;
                }
                case 0x02:
                case 0x05:
                case 0x21:
                case 0x22:
                    send(function, new byte[]{(byte) answer(function, 0)});
                    break;
                case 0x0E:
                case 0x13:
                    send(function, new byte[]{(byte) answer(function, payload.length > 0 ? payload[0] : 0)});
                    break;
            }
        }
    }

    static void discover(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            out("DISCOVERY " + new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
            String json = "{\"Cmd\":\"reply\",\"Hostname\":\"" + hostName + "\",\"UniqueId\":\"" + uniqueId
                    + "\",\"Ip\":[\"" + myIp + "\"],\"CmdPort\":" + CMD_PORT + ",\"PointPort\":" + FIRST_POINT_PORT
                    + ",\"Pwd\":\"\"}";
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, p.getAddress(), DISCOVERY_PORT));
        }
    }

    static synchronized void openPointPort() throws IOException {
        final DatagramSocket socket = new DatagramSocket(nextPointPort);
        nextPointPort = nextPointPort >= FIRST_POINT_PORT + 99 ? FIRST_POINT_PORT : nextPointPort + 1;
        pointSocket = socket;
        start(() -> points(socket));
    }

    /** UDP touch channel: the 01 02 probe, points and spotlight with their acks, touchpad, zoom. */
    static void points(DatagramSocket socket) throws IOException {
        byte[] b = new byte[64];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            socket.receive(p);
            int n = p.getLength();
            if (n == 2 && b[0] == 1 && b[1] == 2) {
                out("UDP probe");
                socket.send(new DatagramPacket(new byte[]{3, 4}, 2, p.getSocketAddress()));
                continue;
            }
            if (n < 13) {
                out("UDP ? " + hex(b, 0, n));
                continue;
            }
            int function = b[3] & 0xFF;
            int flag = b[4];
            int length = Math.min(ByteBuffer.wrap(b, 9, 4).getInt(), n - 13);
            ByteBuffer payload = ByteBuffer.wrap(b, 13, length);
            if ((function == 0xFE || function == 0x1A) && length == 9) {
                out(String.format(Locale.ROOT, "UDP 0x%02X type=%d x=%.4f y=%.4f", function, payload.get(),
                        payload.getInt() / 10000f, payload.getInt() / 10000f));
                if (flag == 1 && !noAck) {
                    byte[] ack = Arrays.copyOf(b, n);
                    ack[4] = 2;
                    socket.send(new DatagramPacket(ack, n, p.getSocketAddress()));
                }
            } else if (function == 0x17 && length == 5) {
                out(String.format("UDP 0x17 type=%d dx=%d dy=%d", payload.get(), payload.getShort(), payload.getShort()));
            } else if (function == 0x10 && length == 3) {
                payload.get();
                out(String.format(Locale.ROOT, "UDP 0x10 scale=%.4f", payload.getShort() / 10000f));
            } else {
                out(String.format("UDP 0x%02X flag=%d", function, flag) + (length > 0 ? " " + hex(b, 13, length) : ""));
            }
        }
    }

    static List<File> pages() {
        File[] files = pptDir.listFiles();
        List<File> pages = new ArrayList<>();
        if (files != null) for (File f : files) if (f.isFile()) pages.add(f);
        Collections.sort(pages);
        return pages;
    }

    /** TCP 6005: after a 0x04 reply the courseware goes to the phone, otherwise the phone uploads. */
    static void fileChannel(Socket socket) throws Exception {
        if (downloadPending) {
            downloadPending = false;
            sendCourseware(socket);
            drain(socket);
        } else {
            receiveUpload(socket, uploadCount);
        }
    }

    /**
     * Download frames [uint32 L][type][L-1 bytes]: 01 count, per page 02 name, 03 size, 04 data, 05, 06 MD5
     * text; page data in chunks of 1 KB.
     */
    static void sendCourseware(Socket socket) throws Exception {
        OutputStream os = socket.getOutputStream();
        List<File> pages = pages();
        fileFrame(os, 0x01, ByteBuffer.allocate(4).putInt(pages.size()).array());
        for (File page : pages) {
            byte[] data = Files.readAllBytes(page.toPath());
            fileFrame(os, 0x02, page.getName().getBytes(StandardCharsets.UTF_8));
            fileFrame(os, 0x03, ByteBuffer.allocate(8).putLong(data.length).array());
            for (int off = 0; off < data.length; off += 1024) {
                fileFrame(os, 0x04, Arrays.copyOfRange(data, off, Math.min(data.length, off + 1024)));
            }
            fileFrame(os, 0x05, new byte[0]);
            fileFrame(os, 0x06, hex(MessageDigest.getInstance("MD5").digest(data)).getBytes(StandardCharsets.US_ASCII));
            out("PPT sent " + page.getName());
        }
    }

    static void fileFrame(OutputStream os, int type, byte[] payload) throws Exception {
        os.write(ByteBuffer.allocate(5 + payload.length).putInt(payload.length + 1).put((byte) type).put(payload).array());
        os.flush();
    }

    /** Upload frames from the phone: 1 name, 2 size, 3 data, 4 end, 5 MD5; 0x59 once all have come. */
    static void receiveUpload(Socket socket, int count) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String name = null;
        long size = -1, received = 0;
        MessageDigest md5 = null;
        OutputStream file = null;
        int done = 0;
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                return;
            }
            int type = in.readUnsignedByte();
            byte[] payload = new byte[length - 1];
            in.readFully(payload);
            switch (type) {
                case 1:
                    name = new String(payload, StandardCharsets.UTF_8);
                    size = -1;
                    received = 0;
                    md5 = MessageDigest.getInstance("MD5");
                    file = new FileOutputStream(new File(uploadDir, new File(name).getName()));
                    break;
                case 2:
                    size = ByteBuffer.wrap(payload).getLong();
                    break;
                case 3:
                    file.write(payload);
                    md5.update(payload);
                    received += payload.length;
                    break;
                case 4:
                    file.close();
                    break;
                case 5:
                    boolean ok = Arrays.equals(payload, md5.digest()) && received == size;
                    out("FILE " + name + " size=" + received + " md5=" + (ok ? "ok" : "bad"));
                    done++;
                    if (count <= 0 || done == count) connectedPhone().send(0x59, new byte[0]);
                    break;
            }
        }
    }

    /** TCP 65208: a short H.264 stream, packets EF EC + int32 length + NAL units written here. */
    static void sendH264(Socket socket) throws Exception {
        byte[][] nals = {
                {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5, (byte) 0x84},
                {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80},
                {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xFF, (byte) 0xFE, (byte) 0xF6, (byte) 0xF0},
                {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x22, 0x11, (byte) 0xFF},
                {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x44, 0x22, (byte) 0xFF},
        };
        OutputStream os = socket.getOutputStream();
        int n = 0;
        for (byte[] nal : nals) {
            os.write(ByteBuffer.allocate(6 + nal.length).put((byte) 0xEF).put((byte) 0xEC).putInt(nal.length).put(nal).array());
            os.flush();
            out("H264 sent " + ++n);
            Thread.sleep(40);
        }
        drain(socket);
    }

    /** TCP 55005: the phone's stream, packets EF EC + int32 length + H.264 bytes; bytes counts the H.264 bytes. */
    static void receiveLive(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        long packets = 0, bytes = 0;
        int previous = -1;
        while (true) {
            int b = in.read();
            if (b < 0) return;
            if (previous == 0xEF && b == 0xEC) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                packets++;
                bytes += data.length;
                out("LIVE packets=" + packets + " bytes=" + bytes);
                b = -1;
            }
            previous = b;
        }
    }

    interface Job {
        void run() throws Exception;
    }

    interface Handler {
        void handle(Socket s) throws Exception;
    }

    static void accept(ServerSocket server, Handler handler) throws IOException {
        while (true) {
            final Socket s = server.accept();
            start(() -> {
                try {
                    handler.handle(s);
                } finally {
                    s.close();
                }
            });
        }
    }

    static void start(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                if (!(e instanceof java.net.SocketException)) e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void drain(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[4096];
        while (in.read(buf) >= 0) {
        }
    }

    static String ownAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) return a.getHostAddress();
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(i > off ? " " : "").append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }

    static String hex(byte[] b) {
        return hex(b, 0, b.length).replace(" ", "").toLowerCase(Locale.ROOT);
    }

    static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
