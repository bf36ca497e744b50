/*
 * A stand-in for the digital mixing console (a device, not part of the app and not rebuilt here).
 * It speaks shared/PROTOCOL.md on loopback only: it answers "discover" datagrams on UDP
 * 127.0.0.1:54330 and serves the line-based control connection on a TCP port of 127.0.0.1, from a
 * table of values with defaults by kind. Tests start it in their JVM
 * (new ConsoleStandIn().password("1234").start() ... stop()); main runs it as a program and reads
 * console-side actions (value changes, scene recall, password, bus role, drop) from standard input.
 */
package console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConsoleStandIn {

    /** StripColor constant names, lower case, in StripColor order: the console's colour label words. */
    public static final String[] COLOURS = { "blue", "pink", "red", "orange", "yellow", "navy", "sky", "green", "lime", "white", "off" };
    /** Address kinds of the AUX, MIX and MATRIX buses, in bus-list order. */
    public static final String[] BUS_KINDS = { "Aux", "Mix", "Mtrx" };
    static final String[] INPUT_ICONS = { "Kick", "Snare", "Hi-Hat", "TomTom", "FloorTom", "Cymbal", "E.Bass", "E.Guitar",
        "A.Guitar", "Keyboard", "Piano", "Male", "Female", "Choir", "SpeechMic", "DynamicMic" };
    static final String PREFIX = "MIXER:Current/";
    public static final String PASSWORD_ADDRESS = PREFIX + "System/Password";
    public static final String MIXING_MODE_ADDRESS = PREFIX + "System/MixingMode";

    /** One table entry: the int value, its text, and whether the text (not the int) is the value. */
    public record Value(int num, String text, boolean isText) {
        static Value of(int num) { return new Value(num, Integer.toString(num), false); }
        static Value of(String text) { return new Value(0, text, true); }
    }

    static final class Scene {
        String name;
        boolean protect;
        final Map<String, Value> values = new HashMap<>();
        Scene(String name, boolean protect) { this.name = name; this.protect = protect; }
    }

    // Options (set before start).
    String unitName = "Stage Console", model = "TF5", version = "4.0", mac = "02:00:5e:00:00:01", password;
    int inputs = 16, aux = 10, mix = 2, matrix = 2, tcpPort = 0, udpPort = 54330;
    boolean full, surround;

    final Map<String, Value> values = new HashMap<>();          // guarded by this
    final Map<String, Integer> appSets = new HashMap<>();       // guarded by this
    final Map<String, Scene> scenes = new LinkedHashMap<>();    // guarded by this
    String currentBank = "A";
    int currentNumber = 1;
    final List<String> received = new ArrayList<>();            // guarded by itself
    final List<Client> clients = new CopyOnWriteArrayList<>();
    volatile int meterLeft = -1, meterRight = -1;
    ServerSocket server;
    DatagramSocket udp;
    ScheduledExecutorService timer;
    Thread discovery;
    volatile boolean running;

    public ConsoleStandIn() {
        scenes.put("A00", new Scene("Initial Data", true));
        scenes.put("A01", new Scene("Soundcheck", false));
        scenes.put("A02", new Scene("Show", false));
        scenes.put("B01", new Scene("Rehearsal", false));
    }

    public ConsoleStandIn name(String n) { unitName = n; return this; }
    public ConsoleStandIn model(String m) { model = m; return this; }
    public ConsoleStandIn version(String v) { version = v; return this; }
    public ConsoleStandIn mac(String m) { mac = m; return this; }
    public ConsoleStandIn counts(int in, int a, int m, int mt) { inputs = in; aux = a; mix = m; matrix = mt; return this; }
    public ConsoleStandIn full(boolean f) { full = f; return this; }
    public ConsoleStandIn surround(boolean s) { surround = s; return this; }
    public ConsoleStandIn tcpPort(int p) { tcpPort = p; return this; }
    public ConsoleStandIn udpPort(int p) { udpPort = p; return this; }

    /** Plain 4-character password, or null for none. After start this is the console-side change: it notifies the password address. */
    public ConsoleStandIn password(String plain) {
        password = plain;
        if (running) change(PASSWORD_ADDRESS, Value.of(converted(plain)));
        return this;
    }

    /** The converted form: each character's byte XOR 0x5A, as 2 lowercase hex digits each; "" for none. */
    public static String converted(String plain) {
        if (plain == null) return "";
        StringBuilder b = new StringBuilder();
        for (byte c : plain.getBytes(StandardCharsets.UTF_8)) b.append(String.format("%02x", (c ^ 0x5A) & 0xff));
        return b.toString();
    }

    public ConsoleStandIn start() throws IOException {
        // No address reuse on UDP: a second stand-in (another JVM) fails here instead of answering discovery too.
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "console-meters"));
        running = true;
        daemon(this::acceptLoop, "console-accept").start();
        discovery = daemon(this::discoveryLoop, "console-discovery");
        discovery.start();
        return this;
    }

    public void stop() {
        running = false;
        try { server.close(); } catch (IOException e) { }
        udp.close();
        try { discovery.join(2000); } catch (InterruptedException e) { }   // the port is free once its reader has left
        dropConnections();
        timer.shutdownNow();
    }

    public int port() { return server.getLocalPort(); }
    public int clientCount() { return clients.size(); }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    void discoveryLoop() {
        byte[] buf = new byte[512];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().equals("discover")) continue;
                byte[] reply = String.format("console %d %s %s %d %s\n", port(), mac, model, full ? 1 : 0, unitName)
                    .getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    void acceptLoop() {
        while (running) {
            try {
                Client c = new Client(server.accept());
                clients.add(c);
                c.send("hello " + model + " " + version + " " + (password == null ? "-" : converted(password)));
                daemon(c::readLoop, "console-client").start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** One app connection: lines in on its own thread, lines out from any thread. */
    final class Client {
        final Socket socket;
        final OutputStream out;
        final Map<String, ScheduledFuture<?>> meters = new HashMap<>();

        Client(Socket s) throws IOException { socket = s; out = s.getOutputStream(); }

        synchronized void send(String... lines) {
            StringBuilder b = new StringBuilder();
            for (String l : lines) b.append(l).append('\n');
            try {
                out.write(b.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        synchronized void close() {
            meters.values().forEach(f -> f.cancel(false));
            meters.clear();
            clients.remove(this);
            try { socket.close(); } catch (IOException e) { }
        }

        void readLoop() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.strip();
                    if (line.isEmpty()) continue;
                    synchronized (received) { received.add(line); received.notifyAll(); }
                    try {
                        handle(tokens(line));
                    } catch (RuntimeException e) {
                        // a malformed line is ignored
                    }
                }
            } catch (IOException e) {
                // the connection dropped
            }
            close();
        }

        void handle(List<String> t) {
            switch (t.get(0)) {
                case "businfo" -> send(busInfo());
                case "get" -> { Value v = value(t.get(1)); send("value " + t.get(1) + " " + v.num() + " " + quote(v.text())); }
                case "set" -> appSet(t.get(1), Integer.parseInt(t.get(2)));
                case "sync" -> send("sync " + t.get(1));
                case "mtrstart" -> meterStart(t.get(1), Integer.parseInt(t.get(2)));
                case "mtrstop" -> { synchronized (this) { ScheduledFuture<?> f = meters.remove(t.get(1)); if (f != null) f.cancel(false); } }
                case "sscurrent" -> { synchronized (ConsoleStandIn.this) { send("sscurrent " + currentBank + " " + currentNumber); } }
                case "ssinfo_ex" -> {
                    Scene s;
                    synchronized (ConsoleStandIn.this) { s = scenes.get(sceneKey(t.get(1), Integer.parseInt(t.get(2)))); }
                    send("ssinfo " + t.get(1) + " " + t.get(2) + " " + (s != null && s.protect ? 1 : 0) + " " + quote(s == null ? "" : s.name));
                }
                default -> { }
            }
        }

        synchronized void meterStart(String address, int span) {
            ScheduledFuture<?> old = meters.remove(address);
            if (old != null) old.cancel(false);
            long period = Math.max(1, span) * 10L;
            meters.put(address, timer.scheduleAtFixedRate(() -> send(meterFrame(address)), 0, period, TimeUnit.MILLISECONDS));
        }
    }

    String meterFrame(String address) {
        double t = System.nanoTime() / 1e9;
        int l = meterLeft >= 0 ? meterLeft : 66 + (int) (55 * Math.abs(Math.sin(t * 1.3)));
        int r = meterRight >= 0 ? meterRight : 66 + (int) (55 * Math.abs(Math.sin(t * 1.1 + 0.5)));
        return "meter " + address + " " + l + " " + r;
    }

    /** Fixes the meter frames to these levels (0..127); -1, -1 animates them again. */
    public void meter(int left, int right) { meterLeft = left; meterRight = right; }

    int busCount(int kind) { return kind == 0 ? aux : kind == 1 ? mix : matrix; }

    synchronized String[] busInfo() {
        List<String> l = new ArrayList<>();
        l.add(String.format("channels %d %d %d %d %d %d %d", inputs, inputs, aux, mix, aux, mix, matrix));
        int index = 0;
        for (int k = 0; k < 3; k++) {
            for (int b = 0; b < busCount(k); b++) {
                String a = PREFIX + BUS_KINDS[k] + "/";
                l.add("bus " + index++ + " " + value(a + "Label/Color/" + b).text() + " " + value(a + "Label/Icon/" + b).text()
                    + " " + value(a + "Role/" + b).text() + " " + quote(value(a + "Label/Name/" + b).text()));
            }
        }
        l.add("mixingmode " + value(MIXING_MODE_ADDRESS).num());
        l.add("businfo end");
        return l.toArray(new String[0]);
    }

    /** The role of bus b of a kind: AUX buses in the lower half are Mono, the rest odd/even StereoL/StereoR pairs; MIX Mono; MATRIX pairs. */
    String busRole(int kind, int b) {
        int count = busCount(kind), from = kind == 0 ? (count / 2) & ~1 : kind == 1 ? count : 0;
        if (b < from) return "Mono";
        if ((b - from) % 2 == 1) return "StereoR";
        return b + 1 < count ? "StereoL" : "Mono";
    }

    /** The default of an address, by kind: MIXER:Current/<Kind>/<words...>/<numbers...>. */
    Value defaultValue(String address) {
        List<String> words = new ArrayList<>();
        List<Integer> nums = new ArrayList<>();
        if (address.startsWith(PREFIX)) {
            for (String s : address.substring(PREFIX.length()).split("/")) {
                if (s.matches("-?\\d+")) nums.add(Integer.parseInt(s)); else words.add(s);
            }
        }
        String kind = words.isEmpty() ? "" : words.get(0), param = words.isEmpty() ? "" : words.get(words.size() - 1);
        int n = nums.isEmpty() ? 0 : nums.get(0), bus = List.of(BUS_KINDS).indexOf(kind);
        switch (param) {
            case "Color": return Value.of(COLOURS[(bus >= 0 ? bus * 3 + n / 2 : n / 8) % 10]);
            case "Icon":
                if (kind.equals("InCh")) return Value.of(INPUT_ICONS[n % INPUT_ICONS.length]);
                if (bus == 0) return Value.of(busRole(0, n).equals("Mono") ? "Wedge" : "In-Ear");
                return Value.of(bus == 1 ? "Speaker" : bus == 2 ? "Monitor" : kind.equals("FxRtn") ? "Effect" : "Blank");
            case "Name": return Value.of((kind.equals("InCh") ? "ch" : kind.toLowerCase()) + (n + 1));
            case "Category": return Value.of(kind.equals("InCh") ? "Inputs" : kind);
            case "Role":
                if (bus >= 0) return Value.of(busRole(bus, n));
                return Value.of(kind.equals("StIn") ? (n % 2 == 0 ? "StereoL" : "StereoR") : "Mono");
            case "BusType": return Value.of("VARIABLE");
            case "Level": return Value.of(-32768);
            case "On": return Value.of(1);
            case "MixingMode": return Value.of(surround ? 1 : 0);
            case "Password": return Value.of(converted(password));
            default: return Value.of(0);   // Pan, Balance, PanLink, MixMinusOwner, Link and anything else
        }
    }

    /** The current value of an address; a first look stores its default in the table. */
    public synchronized Value value(String address) {
        return values.computeIfAbsent(address, this::defaultValue);
    }

    /** The last value the app sent with `set` for this address, or null. */
    public synchronized Integer lastSet(String address) { return appSets.get(address); }

    /** Every line the app has sent so far. */
    public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }

    /** Waits until the app has sent a line starting with prefix; returns it, or null after timeoutMs. */
    public String awaitLine(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            for (int i = 0; ; ) {
                for (; i < received.size(); i++) if (received.get(i).startsWith(prefix)) return received.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    synchronized void appSet(String address, int num) {
        appSets.put(address, num);
        change(address, num);
    }

    /** Console-side change: store and notify every connected app. An int for a text value keeps the text. */
    public synchronized void change(String address, int num) {
        Value old = value(address);
        change(address, old.isText() ? new Value(num, old.text(), true) : Value.of(num));
    }
    public void change(String address, String text) { change(address, Value.of(text)); }

    public synchronized void change(String address, Value v) {
        values.put(address, v);
        broadcast("notify " + address + " " + v.num() + " " + quote(v.text()));
    }

    /** Console-side change of a bus role; kind is "Aux", "Mix" or "Mtrx", bus counts from 0 within it. */
    public void busRole(String kind, int bus, String role) { change(PREFIX + kind + "/Role/" + bus, role); }

    /** Sends a raw line to every connected app (e.g. "event ssupdate A 1"). */
    public void broadcast(String line) { for (Client c : clients) c.send(line); }

    public void dropConnections() { for (Client c : clients) c.close(); }

    static String sceneKey(String bank, int number) { return String.format("%s%02d", bank, number); }

    /** Defines or renames a scene; a change to an existing scene sends `event ssupdate`. */
    public synchronized void scene(String bank, int number, String name, boolean protect) {
        Scene s = scenes.get(sceneKey(bank, number));
        if (s == null) scenes.put(sceneKey(bank, number), new Scene(name, protect));
        else { s.name = name; s.protect = protect; broadcast("event ssupdate " + bank + " " + number); }
    }

    /** Stores the current mix (all table values but system values and roles) into a scene. */
    public synchronized void storeScene(String bank, int number, String name) {
        scene(bank, number, name, false);
        Scene s = scenes.get(sceneKey(bank, number));
        s.values.clear();
        values.forEach((a, v) -> { if (inScene(a)) s.values.put(a, v); });
    }

    static boolean inScene(String address) { return !address.contains("/System/") && !address.contains("/Role/"); }

    /** Console-side recall: event recallstart, each changed value notified, event recalled. Unstored values return to defaults. */
    public synchronized void recall(String bank, int number) {
        Scene s = scenes.computeIfAbsent(sceneKey(bank, number), k -> new Scene("", false));
        broadcast("event recallstart");
        List<String> addresses = new ArrayList<>(values.keySet());
        s.values.keySet().forEach(a -> { if (!values.containsKey(a)) addresses.add(a); });
        for (String a : addresses) {
            if (!inScene(a)) continue;
            Value v = s.values.getOrDefault(a, defaultValue(a));
            if (!v.equals(values.get(a))) change(a, v);
        }
        currentBank = bank;
        currentNumber = number;
        broadcast("event recalled " + bank + " " + number);
    }

    public synchronized String currentScene() { return sceneKey(currentBank, currentNumber); }

    static String quote(String text) { return "\"" + text.replace("\"", "'") + "\""; }

    /** Splits on spaces; a double-quoted text is one token. */
    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        for (int i = 0, n = line.length(); i < n; ) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            int end = c == '"' ? line.indexOf('"', i + 1) : -1;
            if (c == '"' && end > 0) { t.add(line.substring(i + 1, end)); i = end + 1; continue; }
            int j = i;
            while (j < n && !Character.isWhitespace(line.charAt(j))) j++;
            t.add(line.substring(i, j));
            i = j;
        }
        return t;
    }

    static final String USAGE = "actions: set <address> <int> | text <address> \"<text>\" | recall <bank> <n> | store <bank> <n> \"<name>\""
        + " | scene <bank> <n> \"<name>\" | password <4 chars|-> | role <Aux|Mix|Mtrx> <bus> <role> | drop | meter <l> <r>"
        + " | send <line> | value <address> | quit";

    /** One console-side action, as read from standard input. */
    public String action(String line) {
        List<String> t = tokens(line);
        if (t.isEmpty()) return "";
        switch (t.get(0)) {
            case "set" -> change(t.get(1), Integer.parseInt(t.get(2)));
            case "text" -> change(t.get(1), t.get(2));
            case "recall" -> recall(t.get(1), Integer.parseInt(t.get(2)));
            case "store" -> storeScene(t.get(1), Integer.parseInt(t.get(2)), t.size() > 3 ? t.get(3) : "");
            case "scene" -> scene(t.get(1), Integer.parseInt(t.get(2)), t.get(3), false);
            case "password" -> password(t.get(1).equals("-") ? null : t.get(1));
            case "role" -> busRole(t.get(1), Integer.parseInt(t.get(2)), t.get(3));
            case "drop" -> dropConnections();
            case "meter" -> meter(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)));
            case "send" -> broadcast(line.strip().substring(4).strip());
            case "value" -> { Value v = value(t.get(1)); return t.get(1) + " = " + v.num() + " " + quote(v.text()); }
            default -> { return USAGE; }
        }
        return "ok";
    }

    /** Options: --name N --model M --version V --mac X --password P --inputs I --aux A --mix M --matrix X --full --surround --port P --udp-port U */
    public static void main(String[] args) throws Exception {
        ConsoleStandIn c = new ConsoleStandIn();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--full" -> c.full(true);
                case "--surround" -> c.surround(true);
                case "--name" -> c.name(args[++i]);
                case "--model" -> c.model(args[++i]);
                case "--version" -> c.version(args[++i]);
                case "--mac" -> c.mac(args[++i]);
                case "--password" -> c.password(args[++i]);
                case "--inputs" -> c.inputs = Integer.parseInt(args[++i]);
                case "--aux" -> c.aux = Integer.parseInt(args[++i]);
                case "--mix" -> c.mix = Integer.parseInt(args[++i]);
                case "--matrix" -> c.matrix = Integer.parseInt(args[++i]);
                case "--port" -> c.tcpPort(Integer.parseInt(args[++i]));
                case "--udp-port" -> c.udpPort(Integer.parseInt(args[++i]));
                default -> { System.err.println("unknown option " + a); System.exit(2); }
            }
        }
        c.start();
        System.out.printf("console stand-in \"%s\" (%s %s): tcp 127.0.0.1:%d, udp 127.0.0.1:%d%n", c.unitName, c.model, c.version, c.port(), c.udpPort);
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equals("quit")) { c.stop(); return; }
            try {
                System.out.println(c.action(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e + "\n" + USAGE);
            }
        }
        Thread.currentThread().join();   // standard input closed: keep serving until killed
    }
}
