package com.mirira.classassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.MuticastInfo;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.SPUtil;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Test harness around the teacher-PC stand-in (stubs/pc/PcStandIn.java), which stubs/pc/run-in-netns.sh
 * runs in a network namespace of its own: the stand-in at {@link #ip()} (10.213.7.2), the app's side at
 * {@link #PHONE_IP}. Started once per test JVM (Robolectric sandboxes share it), ended by a shutdown hook.
 * Its courseware folder holds three small PNG pages, page1.png to page3.png.
 * <p>
 * In a test: {@code PcStandIn pc = PcStandIn.get(); pc.pointAppAtIt();} (or {@code pc.logIn()}) first, then build
 * the screen.
 * {@link #send(String)} waits until the stand-in has taken the word. Stand-in output lines and stdin words
 * are listed at the top of stubs/pc/PcStandIn.java.
 */
public class PcStandIn {
    public static final String HOST_NAME = "TEACHER-PC";
    public static final String UNIQUE_ID = "7d1c0e52-standin";
    public static final String PASSWORD = "2468";
    /** The app's end of the veth pair: the Wi-Fi address the app is given. */
    public static final String PHONE_IP = "10.213.7.1";

    private static final long WAIT_MS = 10000;
    private static final long STEP_MS = 20;
    /** Shared by every Robolectric sandbox of this JVM, so it holds JDK types only. */
    private static final String SHARED_KEY = "com.mirira.classassistant.PcStandIn.shared";
    private static PcStandIn instance;

    private final List<String> lines;
    private final OutputStream stdin;
    private final String ip;
    private int mark;

    @SuppressWarnings("unchecked")
    private PcStandIn(Map<String, Object> shared) {
        lines = (List<String>) shared.get("lines");
        stdin = (OutputStream) shared.get("stdin");
        ip = (String) shared.get("ip");
        mark = lines.size();
    }

    /** Starts the stand-in in its namespace once per JVM; ready on return. */
    @SuppressWarnings("unchecked")
    public static synchronized PcStandIn get() {
        if (instance == null) {
            Map<String, Object> shared;
            synchronized (System.getProperties()) {
                shared = (Map<String, Object>) System.getProperties().get(SHARED_KEY);
                if (shared == null) {
                    shared = start();
                    System.getProperties().put(SHARED_KEY, shared);
                }
            }
            instance = new PcStandIn(shared);
        }
        return instance;
    }

    private static Map<String, Object> start() {
        try {
            File dir = Files.createTempDirectory("pc-standin").toFile();
            File courseware = new File(dir, "courseware");
            courseware.mkdirs();
            int[] colours = {0xE53935, 0x43A047, 0x1E88E5};
            for (int i = 0; i < colours.length; i++) {
                writePng(new File(courseware, "page" + (i + 1) + ".png"), 32, 24, colours[i]);
            }
            File script = new File(System.getProperty("user.dir"), "stubs/pc/run-in-netns.sh");
            final Process process = new ProcessBuilder("bash", script.getPath(), HOST_NAME, UNIQUE_ID, PASSWORD,
                    courseware.getPath(), new File(dir, "uploads").getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line;
                        while ((line = out.readLine()) != null) {
                            lines.add(line);
                        }
                    } catch (IOException e) {
                        // the stand-in has ended
                    }
                }
            }, "pc-standin-stdout");
            reader.setDaemon(true);
            reader.start();
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    process.destroy();
                    try {
                        process.waitFor(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // ending anyway
                    }
                }
            }));
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                synchronized (lines) {
                    for (String line : lines) {
                        if (line.startsWith("READY ip=")) {
                            Map<String, Object> shared = new HashMap<>();
                            shared.put("lines", lines);
                            shared.put("stdin", process.getOutputStream());
                            shared.put("ip", line.substring("READY ip=".length()).trim());
                            return shared;
                        }
                    }
                }
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new AssertionError("PC stand-in did not start (run as root with iproute2): " + lines);
                }
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError("PC stand-in did not start", e);
        }
    }

    /** The stand-in's address. */
    public String ip() {
        return ip;
    }

    /**
     * In a Robolectric test, before the first screen is built: reports Wi-Fi connected with {@link #PHONE_IP}
     * as the phone's address, sets the discovery setting "broadcast_ip" to {@link #ip()}, grants the
     * manifest's permissions and the overlay permission, and stands in for the system's service binding: a
     * fresh EventBus default (events of earlier tests in this JVM go nowhere), one SocketService created for
     * this test and handed to every bindService. Also clears the stand-in's "answer" overrides and courseware folder change.
     */
    public void pointAppAtIt() {
        try {
            Application app = RuntimeEnvironment.getApplication();
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
            ShadowSettings.setCanDrawOverlays(true);

            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
            shadowOf(wm).setConnectionInfo(info);

            // SPUtil keeps its settings in the "share_data" preferences and has no string setter.
            app.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit().putString("broadcast_ip", ip).commit();
            if (!ip.equals(SPUtil.get(app, "broadcast_ip", "255.255.255.255"))) {
                throw new AssertionError("SPUtil does not read the broadcast_ip setting");
            }

            Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
            defaultBus.setAccessible(true);
            defaultBus.set(null, null);
            Intent service = new Intent(app, SocketService.class);
            SocketService socketService = Robolectric.buildService(SocketService.class, service).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
                    socketService.onBind(service));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        send("reset");
    }

    /**
     * pointAppAtIt(), then logs in through SocketService as LinkActivity does once the user has picked the PC:
     * net info, the PC's address kept, password, connect; returns once the PC has had the 0x24 frame.
     */
    public SocketService.MyBinder logIn() {
        pointAppAtIt();
        final SocketService.MyBinder[] binder = new SocketService.MyBinder[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, SocketService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = (SocketService.MyBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        MuticastInfo info = new MuticastInfo();
        info.setIp(Collections.singletonList(ip));
        info.setCmdPort(65272);
        mark();
        Constants.PCIP.GETPCIP = ip;
        binder[0].setNetInfo(info);
        binder[0].setPwd(PASSWORD);
        binder[0].connect(ip);
        await("^CMD 0x24");
        return binder[0];
    }

    /** Writes a word line to the stand-in's stdin and waits until it has been carried out. */
    public void send(String words) {
        String line = words.trim();
        int from = lines.size();
        try {
            stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        } catch (IOException e) {
            throw new AssertionError("PC stand-in has ended", e);
        }
        String done = find(from, Pattern.compile("^(OK|ERR) " + Pattern.quote(line) + "($|: )"), "taking: " + line);
        if (done.startsWith("ERR")) {
            throw new AssertionError("PC stand-in: " + done);
        }
    }

    /** Forgets the output lines seen so far. */
    public void mark() {
        mark = lines.size();
    }

    /** Waits (up to 10 s on both the app's clock and the real one, idling the main looper) for an output line after the last mark() in which regex is found. */
    public String await(String regex) {
        return find(mark, Pattern.compile(regex), regex);
    }

    private String find(int from, Pattern pattern, String what) {
        long end = System.currentTimeMillis() + WAIT_MS;
        for (int steps = 0; ; steps++) {
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    if (pattern.matcher(lines.get(i)).find()) {
                        return lines.get(i);
                    }
                }
            }
            if (timedOut(steps, end)) {
                List<String> recent;
                synchronized (lines) {
                    recent = new ArrayList<>(lines.subList(Math.max(from, lines.size() - 40), lines.size()));
                }
                throw new AssertionError("PC stand-in printed no line for " + what + "; since then: " + recent);
            }
            step();
        }
    }

    /** Waits (up to 10 s on both the app's clock and the real one, idling the main looper) until cond holds. */
    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + WAIT_MS;
        for (int steps = 0; !cond.getAsBoolean(); steps++) {
            if (timedOut(steps, end)) {
                throw new AssertionError("condition not met within " + WAIT_MS / 1000 + " s");
            }
            step();
        }
    }

    /** A short real sleep, then the main looper runs what is due, its clock moved on by the same time. */
    /** Both the app's clock and the real one have run WAIT_MS, so a slow machine still sees the app's timers fire. */
    private static boolean timedOut(int steps, long end) {
        return steps * STEP_MS > WAIT_MS && System.currentTimeMillis() > end;
    }

    private static void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
    }

    /** A w x h PNG in one colour (8-bit RGB). */
    private static void writePng(File file, int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        z.write(raw.toByteArray());
        z.close();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        DataOutputStream png = new DataOutputStream(new FileOutputStream(file));
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        png.close();
    }

    private static void chunk(DataOutputStream png, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.writeInt(data.length);
        png.write(t);
        png.write(data);
        png.writeInt((int) crc.getValue());
    }
}
