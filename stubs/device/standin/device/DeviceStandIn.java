package standin.device;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.device.PduHandler.Session;

/**
 * The device stand-in: an inverter, a SmartLogger or a PID, a host that is not rebuilt here. It
 * listens on 127.0.0.1 and speaks the app's Modbus dialect, Modbus TCP or Modbus RTU over the same
 * socket, and computes each answer from the request and the state kept in {@link DeviceState},
 * loaded at start from a register file.
 *
 * <p>Only a SmartLogger answers UDP discovery (on the same port number). The app then speaks Modbus
 * TCP and logs in with the challenge, which always leads to the SmartLogger screens
 * (ui/LoginActivity.java:3063, 2854-2878); a device that stays silent gets Modbus RTU over the
 * socket and the login of an inverter or PID (ui/LoginActivity.java:1553-1565).
 *
 * <p>Start: {@code java -cp target/classes standin.device.DeviceStandIn --role inverter --port 1502
 * --user Engineer --password abc123 --registers stubs/device/inverter.txt}. In-process: {@link
 * #start(String, int, String, String, String)} and {@link #stop()}.
 */
public final class DeviceStandIn {
    /** Quiet time after which an incomplete or unparsable buffer is treated as noise. */
    private static final long STALL_MS = 300L;

    /** How long a complete Modbus TCP frame waits for the byte the app's header leaves out. */
    private static final long TRAILING_WAIT_MS = 25L;

    private static final int MODE_UNKNOWN = 0;

    private static final int MODE_TCP = 1;

    private static final int MODE_RTU = 2;

    private final DeviceState state;

    private final PduHandler handler;

    private final ServerSocket server;

    private final DatagramSocket udp;

    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private final boolean verbose;

    private volatile boolean running = true;

    private DeviceStandIn(DeviceState state, ServerSocket server, DatagramSocket udp, boolean verbose) {
        this.state = state;
        this.handler = new PduHandler(state);
        this.server = server;
        this.udp = udp;
        this.verbose = verbose;
    }

    /**
     * Starts a stand-in on 127.0.0.1.
     *
     * @param role "inverter", "smartlogger" or "pid"
     * @param port TCP port (and UDP port for discovery); 0 picks a free one
     * @param user the user name the device accepts
     * @param password the password of that user
     * @param registerFile register file; null takes stubs/device/&lt;role&gt;.txt
     * @return the running stand-in
     * @throws IOException when the file cannot be read or the port cannot be bound
     */
    public static DeviceStandIn start(String role, int port, String user, String password, String registerFile)
        throws IOException {
        return start(role, port, user, password, registerFile, false);
    }

    /**
     * Starts a stand-in on 127.0.0.1 that logs, when verbose, each frame it takes and sends.
     *
     * @param role "inverter", "smartlogger" or "pid"
     * @param port TCP port (and UDP port for discovery); 0 picks a free one
     * @param user the user name the device accepts
     * @param password the password of that user
     * @param registerFile register file; null takes stubs/device/&lt;role&gt;.txt
     * @param verbose whether to log to standard error (the command line's --verbose)
     * @return the running stand-in
     * @throws IOException when the file cannot be read or the port cannot be bound
     */
    public static DeviceStandIn start(String role, int port, String user, String password, String registerFile,
        boolean verbose) throws IOException {
        String file = registerFile != null ? registerFile : "stubs/device/" + role + ".txt";
        DeviceState state = new DeviceState(role, user, password);
        state.load(file);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        DatagramSocket udp = null;
        if (state.isSmartLogger()) {
            // The app binds its own UDP socket to the same port number with SO_REUSEADDR
            // (udp/inverter/UdpManager.java:66), so this one must allow that too.
            try {
                udp = new DatagramSocket(null);
                udp.setReuseAddress(true);
                udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            } catch (SocketException e) {
                System.err.println("device stand-in: no UDP discovery: " + e.getMessage());
                if (udp != null) {
                    udp.close();
                }
                udp = null;
            }
        }
        DeviceStandIn standIn = new DeviceStandIn(state, server, udp, verbose);
        standIn.startThreads();
        return standIn;
    }

    /**
     * @return the TCP port the stand-in listens on
     */
    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * @param addr the first register
     * @param count how many registers
     * @return what a read of the device's own registers gives now (a run checks what the app wrote)
     */
    public int[] registers(int addr, int count) {
        return state.read(0, addr, count);
    }

    /**
     * @param unit the attached device (a SmartLogger's [unit N]; 0 the device itself)
     * @param addr the first register
     * @param count how many registers
     * @return what a read of that device's registers gives now
     */
    public int[] registers(int unit, int addr, int count) {
        return state.read(unit, addr, count);
    }

    /**
     * @param type the file type
     * @return the file of that type as the device keeps it (what an upload left), or null
     */
    public byte[] file(int type) {
        return state.file(type);
    }

    /**
     * @param unit the attached device (a SmartLogger's [unit N]; 0 the device itself)
     * @param addr the first register
     * @param count how many registers
     * @return the text they hold, up to the first zero byte
     */
    public String text(int unit, int addr, int count) {
        return state.text(unit, addr, count);
    }

    /**
     * Changes registers of the device itself as a change on site does (a USB drive pulled out).
     *
     * @param addr the first register
     * @param words what they hold from now on
     */
    public void setRegisters(int addr, int... words) {
        state.write(0, addr, words);
    }

    /**
     * Stops listening and closes every connection.
     */
    public void stop() {
        running = false;
        closeQuietly(server);
        if (udp != null) {
            udp.close();
        }
        for (Socket client : clients) {
            closeQuietly(client);
        }
    }

    private void startThreads() {
        Thread acceptor = new Thread(this::acceptLoop, "device-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        if (udp != null) {
            Thread discovery = new Thread(this::udpLoop, "device-stand-in-udp");
            discovery.setDaemon(true);
            discovery.start();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = server.accept();
                clients.add(socket);
                Thread thread = new Thread(() -> serve(socket), "device-stand-in-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Request "ZZZZ" 00 'A' ':' 04 ip4, reply at least 29 bytes: [7] 0x16, [8] 0 (access allowed),
     * the ESN from byte 9 to length-2 and the access type at 29 (udp/inverter/InverterInfo.java:89-177).
     * The reply goes to the IP the request carries (the phone's own address: the app takes the
     * host's first non-loopback one, wifi/ConnectService.getLocalIp), at the port it came from: on
     * loopback the source address is this stand-in's own, which the app's socket would not get.
     */
    private void udpLoop() {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] req = Arrays.copyOf(packet.getData(), packet.getLength());
                if (req.length < 12 || req[0] != 'Z' || req[5] != 'A' || (req[7] & 0xFF) != 0x04) {
                    continue; // our own replies and anything else
                }
                InetAddress to = packet.getAddress();
                byte[] ip = Arrays.copyOfRange(req, 8, 12);
                if (ip[0] != 0 && !Arrays.equals(ip, to.getAddress())) {
                    to = InetAddress.getByAddress(ip);
                }
                byte[] reply = new byte[30];
                System.arraycopy(req, 0, reply, 0, 7);
                reply[7] = 0x16;
                reply[8] = 0;
                byte[] esn = state.esn().getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(esn, 0, reply, 9, Math.min(esn.length, 20));
                reply[29] = 0;
                udp.send(new DatagramPacket(reply, reply.length, to, packet.getPort()));
                log("udp discovery answered to " + to.getHostAddress() + ":" + packet.getPort());
            } catch (IOException e) {
                if (running) {
                    log("udp: " + e.getMessage());
                }
            }
        }
    }

    /**
     * One connection: requests are taken one at a time and answered in order. The framing (Modbus
     * TCP or RTU) is fixed by the first frame that parses; bytes that make no frame (a lone
     * heartbeat byte, noise) are dropped.
     */
    private void serve(Socket socket) {
        Session session = new Session();
        ByteBuf buf = new ByteBuf();
        int mode = MODE_UNKNOWN;
        long lastData = System.currentTimeMillis();
        long completeSince = 0L;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(10);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] chunk = new byte[4096];
            while (running) {
                try {
                    int n = in.read(chunk);
                    if (n < 0) {
                        break;
                    }
                    buf.append(chunk, n);
                    lastData = System.currentTimeMillis();
                } catch (SocketTimeoutException e) {
                    // nothing new: evaluate what is buffered
                }
                boolean stalled = System.currentTimeMillis() - lastData > STALL_MS;
                while (buf.size() > 0) {
                    byte[] b = buf.data();
                    int size = buf.size();
                    if (mode == MODE_UNKNOWN && size >= 4) {
                        int expected = expectedRtuLength(b, size);
                        if (expected > 0 && size >= expected && Frames.crcMatches(b, expected)) {
                            mode = MODE_RTU;
                        }
                    }
                    if (mode != MODE_RTU && size >= 6 && looksLikeMbap(b, 0)) {
                        int total = 6 + u16(b, 4);
                        if (size < total) {
                            if (!stalled) {
                                break;
                            }
                            buf.drop(1);
                            continue;
                        }
                        int extra = trailingByte(buf, total);
                        if (extra < 0) {
                            // Waits a little for the byte the app's header does not count.
                            if (completeSince == 0L) {
                                completeSince = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - completeSince < TRAILING_WAIT_MS) {
                                break;
                            }
                            extra = 0;
                        }
                        completeSince = 0L;
                        mode = MODE_TCP;
                        answerTcp(session, buf.take(total + extra), out);
                        continue;
                    }
                    if (mode == MODE_TCP) {
                        if (size >= 7 && looksLikeMbap(b, 1) || stalled) {
                            log("dropped " + hex(Arrays.copyOf(b, 1)));
                            buf.drop(1);
                            continue;
                        }
                        break;
                    }
                    int len = rtuFrameLength(buf, stalled);
                    if (len > 0) {
                        mode = MODE_RTU;
                        answerRtu(session, buf.take(len), out);
                        continue;
                    }
                    if (len == 0) {
                        break;
                    }
                    log("dropped " + hex(Arrays.copyOf(b, 1)));
                    buf.drop(1);
                }
            }
        } catch (IOException e) {
            if (running) {
                log("connection closed: " + e.getMessage());
            }
        } finally {
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * The app's own Modbus TCP header counts only the PDU in its length field, not the unit byte
     * (protocol/model2/TcpFrameConverter.java:59-69, wifi/protocol/Request.java:44), so its frames
     * run one byte past a standard header's count; the channel's own header counts both
     * (frame/buffer/TcpChannel.java:79-98).
     *
     * @return 1 when the byte after the counted frame belongs to it, 0 when not, -1 when unknown yet
     */
    private static int trailingByte(ByteBuf buf, int total) {
        int rest = buf.size() - total;
        if (rest == 0) {
            return -1;
        }
        if (rest >= 6 && looksLikeMbap(buf.data(), total)) {
            return 0;
        }
        if (rest == 1 || (rest >= 7 && looksLikeMbap(buf.data(), total + 1))) {
            return 1;
        }
        return 0;
    }

    private static boolean looksLikeMbap(byte[] b, int off) {
        int len = u16(b, off + 4);
        return b[off + 2] == 0 && b[off + 3] == 0 && len >= 2 && len <= 300;
    }

    /**
     * Length of the RTU frame at the start of the buffer: first the length the function code
     * implies, checked by its CRC, then any length whose CRC matches.
     *
     * @return the length, 0 to wait for more bytes, -1 when the buffer holds no frame
     */
    private static int rtuFrameLength(ByteBuf buf, boolean stalled) {
        byte[] b = buf.data();
        int size = buf.size();
        if (size < 4) {
            return stalled ? -1 : 0;
        }
        int expected = expectedRtuLength(b, size);
        if (expected > 0 && size >= expected && Frames.crcMatches(b, expected)) {
            return expected;
        }
        if (expected > 0 && size < expected && !stalled) {
            return 0;
        }
        for (int len = 4; len <= Math.min(size, 512); len++) {
            if (Frames.crcMatches(b, len)) {
                return len;
            }
        }
        return stalled ? -1 : 0;
    }

    private static int expectedRtuLength(byte[] b, int size) {
        switch (b[1] & 0xFF) {
            case 0x03:
            case 0x04:
            case 0x06:
                return 8;
            case 0x10:
                return size >= 7 ? 9 + (b[6] & 0xFF) : -1;
            case 0x2B:
                return 7;
            case 0x41:
                if ((b[2] & 0xFF) == 0x22) {
                    // big-package data: two length bytes (protocol/model2/FrameBuilder.java:350-373)
                    return size >= 5 ? 7 + u16(b, 3) : -1;
                }
                return 6 + (b[3] & 0xFF);
            default:
                return -1;
        }
    }

    private void answerTcp(Session session, byte[] frame, OutputStream out) throws IOException {
        log("tcp r< " + hex(frame));
        int uid = frame[6] & 0xFF;
        byte[] pdu = Arrays.copyOfRange(frame, 7, frame.length);
        List<byte[]> replies = handler.handle(session, uid, pdu);
        for (byte[] reply : replies) {
            byte[] msg = new byte[7 + reply.length];
            msg[0] = frame[0];
            msg[1] = frame[1];
            msg[4] = (byte) ((reply.length + 1) >> 8);
            msg[5] = (byte) (reply.length + 1);
            msg[6] = frame[6];
            System.arraycopy(reply, 0, msg, 7, reply.length);
            log("tcp s> " + hex(msg));
            out.write(msg);
        }
        out.flush();
    }

    private void answerRtu(Session session, byte[] frame, OutputStream out) throws IOException {
        log("rtu r< " + hex(frame));
        int unit = frame[0] & 0xFF;
        boolean crc = Frames.crcMatches(frame, frame.length);
        byte[] pdu = Arrays.copyOfRange(frame, 1, crc ? frame.length - 2 : frame.length);
        List<byte[]> replies = handler.handle(session, unit, pdu);
        for (byte[] reply : replies) {
            byte[] msg = Frames.withCrc(frame[0], reply);
            log("rtu s> " + hex(msg));
            out.write(msg);
        }
        out.flush();
    }

    private void log(String message) {
        if (verbose) {
            System.err.println("[device " + state.role() + "] " + message);
        }
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte x : data) {
            sb.append(String.format(Locale.ROOT, "%02X ", x & 0xFF));
        }
        return sb.toString().trim();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /**
     * Command line: {@code [--role inverter|smartlogger|pid] [--port N] [--user NAME]
     * [--password PW] [--registers FILE] [--verbose]}. Runs until killed.
     *
     * @param args options
     * @throws IOException when the stand-in cannot start
     */
    public static void main(String[] args) throws IOException {
        String role = "inverter";
        int port = 1502;
        String user = null;
        String password = "abc123";
        String file = null;
        boolean verbose = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--verbose".equals(arg) || "-v".equals(arg)) {
                verbose = true;
                continue;
            }
            if (i + 1 >= args.length) {
                usage("missing value for " + arg);
            }
            String value = args[++i];
            switch (arg) {
                case "--role":
                    role = value.toLowerCase(Locale.ROOT);
                    break;
                case "--port":
                    port = Integer.parseInt(value);
                    break;
                case "--user":
                    user = value;
                    break;
                case "--password":
                    password = value;
                    break;
                case "--registers":
                    file = value;
                    break;
                default:
                    usage("unknown option " + arg);
            }
        }
        if (!"inverter".equals(role) && !"smartlogger".equals(role) && !"pid".equals(role)) {
            usage("role must be inverter, smartlogger or pid");
        }
        if (user == null) {
            user = "smartlogger".equals(role) ? "AppEngineer" : "Engineer";
        }
        DeviceStandIn standIn = start(role, port, user, password, file, verbose);
        System.out.println("device stand-in: " + role + " on 127.0.0.1:" + standIn.getPort() + " (tcp"
            + (standIn.udp != null ? ", udp discovery" : "") + "), user " + user);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            standIn.stop();
        }
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: DeviceStandIn [--role inverter|smartlogger|pid] [--port N] [--user NAME]"
            + " [--password PW] [--registers FILE] [--verbose]");
        System.exit(2);
    }

    /** Growable receive buffer. */
    private static final class ByteBuf {
        private byte[] data = new byte[1024];

        private int size;

        void append(byte[] src, int n) {
            if (size + n > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + n));
            }
            System.arraycopy(src, 0, data, size, n);
            size += n;
        }

        byte[] data() {
            return data;
        }

        int size() {
            return size;
        }

        byte[] take(int n) {
            byte[] out = Arrays.copyOf(data, n);
            drop(n);
            return out;
        }

        void drop(int n) {
            System.arraycopy(data, n, data, 0, size - n);
            size -= n;
        }
    }
}
