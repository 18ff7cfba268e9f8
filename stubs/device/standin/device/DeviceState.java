package standin.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * State of the device stand-in: registers per unit, identification, alarms, attached devices,
 * packages, stored files, the user and password and the login lock. Loaded from a register file;
 * every method is synchronized, so connections see one device.
 *
 * <p>Register file: one {@code KEY = VALUE} per line, {@code #} starts a comment.
 * <ul>
 * <li>{@code ADDRESS = NUMBER [: COUNT]} a number (decimal, 0x hex, negative) big-endian over COUNT
 * registers (default 1); {@code ADDRESS = "TEXT" [: COUNT]} ASCII, zero-padded over COUNT registers
 * (default half the length, rounded up).</li>
 * <li>{@code [unit N]} starts the registers of attached device N (a SmartLogger's device, addressed
 * by the frame head); they overlay the logger's own table. {@code list = 1=..;2=..;3=..;4=..;5=N}
 * is the device-list entry (object 0x88) of the section.</li>
 * <li>{@code vendor}, {@code model}, {@code firmware}, {@code patch}: identification objects 0-2 and
 * the version that upgrades compare; {@code clock = ADDRESS} (U32 seconds that run);
 * {@code alarm.serial = ADDRESS}, {@code alarm.clear = ADDRESS}; {@code energy.peak = WATTS}.</li>
 * <li>{@code alarm = ID, REASON, LEVEL, START, END} (END 0: active; the section's unit is the
 * alarm's device), {@code package = TYPE, VERSION, SIZE} (a package on the logger's USB drive),
 * {@code subdevice = ADDRESS, ESN} (found by a device search), {@code file = TYPE, "TEXT"}.</li>
 * <li>{@code on = ADDRESS, VALUE, TARGET, NEW [, SECONDS]} a write of VALUE ({@code *}: any value)
 * to register ADDRESS sets register TARGET to NEW (a started check's status follows the start
 * command), SECONDS later when given (a job the device runs ends); the rules act in their order.</li>
 * <li>{@code user = NAME, PASSWORD} a further user, besides the one the stand-in is started with.</li>
 * <li>{@code readonly = ADDRESS, ...} registers that refuse writes (the device answers "illegal
 * address").</li>
 * <li>{@code licence = BLOCK, REVOKE} the licence registers from BLOCK on and the register that
 * takes the LSN to revoke it (see {@link #applyLicence(byte[])}).</li>
 * <li>{@code device.delete = ADDRESS} a write of an attached device's ESN to ADDRESS removes that
 * device (a SmartLogger's device management).</li>
 * <li>{@code upgrade.status = ADDRESS, ...} the registers that read 1 while a SmartLogger upgrades
 * its devices.</li>
 * <li>{@code usb = ADDRESS}, {@code usb.files}, {@code usb.export}, {@code usb.import},
 * {@code usb.offline}: a SmartLogger's USB drive and its jobs (see {@link UsbJobs}).</li>
 * </ul>
 */
final class DeviceState {
    /** Login results. */
    static final int OK = 0;

    static final int UNKNOWN_USER = 1;

    static final int WRONG_PASSWORD = 2;

    static final int LOCKED = 3;

    /**
     * The app gives up after five failed logins in a row (service/AttrRangeService.java:372-381,
     * ui/smartlogger/MaintainActivity.java:954-969, ui/ChangePSW.java:94-111); the device locks then.
     */
    static final int MAX_TRIES = 5;

    /** Ten minutes: lock index 2 (ui/LoginActivity.java:3215-3229) and the auth_fix_ten text. */
    static final long LOCK_MS = 10L * 60L * 1000L;

    /** Energy kinds: step of a record. */
    static final int HOUR = 0;

    static final int DAY = 1;

    static final int MONTH = 2;

    static final int YEAR = 3;

    static final int MIN5 = 4;

    private final String role;

    private final String user;

    private String password;

    private String wlanPassword;

    /** Further users from the register file ({@code user = NAME, PASSWORD}), by lower-case name. */
    private final Map<String, String> users = new HashMap<>();

    private int failures;

    private long lockedUntil;

    private final Map<String, String> info = new HashMap<>();

    private final Map<Integer, TreeMap<Integer, Integer>> units = new TreeMap<>();

    private final Map<Integer, String> listEntries = new LinkedHashMap<>();

    private final List<long[]> alarms = new ArrayList<>();

    private final List<String[]> packages = new ArrayList<>();

    private final List<String[]> subDevices = new ArrayList<>();

    private final Map<Integer, byte[]> files = new HashMap<>();

    /** Write rules: {address, value written, target, new value, delay in seconds}. */
    private final List<int[]> followers = new ArrayList<>();

    /** Changes the delayed write rules have yet to make: {due time in ms, unit, target, new value}. */
    private final List<long[]> pending = new ArrayList<>();

    private final List<Integer> readOnly = new ArrayList<>();

    private int clockAddr = -1;

    private long clockOffset;

    private int serialAddr = -1;

    private int clearAddr = -1;

    private int licenceAddr = -1;

    private int revokeAddr = -1;

    private long peakWatts = 5000;

    private int deleteAddr = -1;

    /** Registers that read 1 while a SmartLogger upgrades its devices. */
    private final List<Integer> upgradeStatus = new ArrayList<>();

    private UsbJobs usb;

    DeviceState(String role, String user, String password) {
        this.role = role;
        this.user = user;
        this.password = password;
        this.wlanPassword = password;
        units.put(0, new TreeMap<>());
    }

    String role() {
        return role;
    }

    boolean isSmartLogger() {
        return "smartlogger".equals(role);
    }

    /** Inverters get big-endian file requests, the others little-endian (update/FileTransfer.java:267). */
    boolean isInverter() {
        return "inverter".equals(role);
    }

    synchronized void load(String file) throws IOException {
        int unit = 0;
        int lineNo = 0;
        for (String raw : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            lineNo++;
            String line = stripComment(raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith("[")) {
                    unit = Integer.parseInt(line.replaceAll("[^0-9]", ""));
                    units.computeIfAbsent(unit, k -> new TreeMap<>());
                    continue;
                }
                int eq = line.indexOf('=');
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                loadEntry(unit, key, value);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": cannot read '" + raw + "': " + e, e);
            }
        }
    }

    private void loadEntry(int unit, String key, String value) {
        if (Character.isDigit(key.charAt(0))) {
            int addr = Integer.decode(key);
            String val = value;
            int count = -1;
            int colon = value.lastIndexOf(':');
            if (colon > value.lastIndexOf('"')) {
                count = Integer.parseInt(value.substring(colon + 1).trim());
                val = value.substring(0, colon).trim();
            }
            units.get(unit).putAll(toWords(addr, val, count));
            return;
        }
        String[] parts = value.split("\\s*,\\s*");
        switch (key) {
            case "list":
                listEntries.put(unit, value);
                break;
            case "user":
                users.put(parts[0].toLowerCase(Locale.ROOT), parts[1]);
                break;
            case "clock":
                clockAddr = Integer.decode(value);
                break;
            case "alarm.serial":
                serialAddr = Integer.decode(value);
                break;
            case "licence":
                licenceAddr = Integer.decode(parts[0]);
                revokeAddr = Integer.decode(parts[1]);
                break;
            case "alarm.clear":
                clearAddr = Integer.decode(value);
                break;
            case "device.delete":
                deleteAddr = Integer.decode(value);
                break;
            case "upgrade.status":
                for (String part : parts) {
                    upgradeStatus.add(Integer.decode(part));
                }
                break;
            case "usb":
            case "usb.files":
            case "usb.export":
            case "usb.import":
            case "usb.offline":
                if (usb == null) {
                    usb = new UsbJobs(units.get(0));
                }
                usb.configure(key, parts);
                break;
            case "energy.peak":
                peakWatts = Long.decode(value);
                break;
            case "alarm":
                alarms.add(new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1]), Long.parseLong(parts[2]),
                    Long.parseLong(parts[3]), Long.parseLong(parts[4]), unit});
                break;
            case "package":
                packages.add(parts);
                break;
            case "subdevice":
                subDevices.add(parts);
                break;
            case "readonly":
                for (String part : parts) {
                    readOnly.add(Integer.decode(part));
                }
                break;
            case "on":
                followers.add(new int[] {Integer.decode(parts[0]), "*".equals(parts[1]) ? -1 : Integer.decode(parts[1]),
                    Integer.decode(parts[2]), Integer.decode(parts[3]), parts.length > 4 ? Integer.decode(parts[4]) : 0});
                break;
            case "file":
                files.put(Integer.decode(parts[0]), unquote(value.substring(value.indexOf(',') + 1).trim())
                    .replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                info.put(key, unquote(value));
        }
    }

    private static Map<Integer, Integer> toWords(int addr, String value, int count) {
        Map<Integer, Integer> words = new HashMap<>();
        if (value.startsWith("\"")) {
            byte[] text = unquote(value).getBytes(StandardCharsets.US_ASCII);
            int n = count > 0 ? count : (text.length + 1) / 2;
            byte[] padded = Arrays.copyOf(text, n * 2);
            for (int i = 0; i < n; i++) {
                words.put(addr + i, ((padded[2 * i] & 0xFF) << 8) | (padded[2 * i + 1] & 0xFF));
            }
        } else {
            long number = value.startsWith("-") ? -Long.decode(value.substring(1)) : Long.decode(value);
            int n = count > 0 ? count : 1;
            for (int i = n - 1; i >= 0; i--) {
                words.put(addr + i, (int) (number & 0xFFFF));
                number >>= 16;
            }
        }
        return words;
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static String unquote(String value) {
        String v = value.trim();
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    // ---------------- registers ----------------

    /** The table a unit reads: an attached device's own registers, else the device's. */
    private TreeMap<Integer, Integer> tableFor(int unit, int addr) {
        if (isSmartLogger() && unit != 0) {
            TreeMap<Integer, Integer> own = units.get(unit);
            if (own != null && own.containsKey(addr)) {
                return own;
            }
        }
        return units.get(0);
    }

    synchronized int[] read(int unit, int addr, int count) {
        long time = System.currentTimeMillis();
        for (Iterator<long[]> it = pending.iterator(); it.hasNext();) {
            long[] change = it.next();
            if (change[0] <= time) {
                tableFor((int) change[1], (int) change[2]).put((int) change[2], (int) change[3]);
                it.remove();
            }
        }
        if (usb != null) {
            usb.update();
        }
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            int a = addr + i;
            if (a == clockAddr || a == clockAddr + 1) {
                long now = now();
                words[i] = (int) (a == clockAddr ? (now >> 16) & 0xFFFF : now & 0xFFFF);
            } else {
                Integer w = tableFor(unit, a).get(a);
                words[i] = w == null ? 0 : w;
            }
        }
        return words;
    }

    /** Whether a write of count registers from addr touches one that refuses writes. */
    synchronized boolean refuses(int addr, int count) {
        for (int a : readOnly) {
            if (a >= addr && a < addr + count) {
                return true;
            }
        }
        return false;
    }

    /**
     * A write changes what later reads return; the clock and the alarm-clear register act, and
     * the write rules set their targets.
     */
    synchronized void write(int unit, int addr, int[] words) {
        for (int i = 0; i < words.length; i++) {
            int a = addr + i;
            if (a == clockAddr || a == clockAddr + 1) {
                int[] clock = read(unit, clockAddr, 2);
                clock[a - clockAddr] = words[i];
                clockOffset = (((long) clock[0] << 16) | clock[1]) - System.currentTimeMillis() / 1000L;
            } else {
                tableFor(unit, a).put(a, words[i] & 0xFFFF);
            }
        }
        if (addr == revokeAddr && licenceAddr >= 0) {
            revokeLicence(unit, words);
        }
        if (addr == clearAddr && words.length >= 2) {
            clearAlarm(unit, words[0], words[1]);
        }
        if (addr == deleteAddr && unit == 0) {
            deleteDevice(text(0, addr, words.length));
        }
        if (usb != null && unit == 0) {
            usb.written(addr, words);
        }
        if (addr == MBUS_ANTI_CROSSTALK && isInverter()) {
            networkMbus();
        }
        for (int[] rule : followers) {
            int i = rule[0] - addr;
            boolean hit = i >= 0 && i < words.length && (rule[1] < 0 || (words[i] & 0xFFFF) == rule[1]);
            if (hit && rule[4] > 0) {
                pending.add(new long[] {System.currentTimeMillis() + rule[4] * 1000L, unit, rule[2], rule[3] & 0xFFFF});
            } else if (hit) {
                tableFor(unit, rule[2]).put(rule[2], rule[3] & 0xFFFF);
            }
        }
    }

    /** The ESN registers of the attached devices: an inverter's, a PID's, the others'. */
    private static final int[] ESN_ADDRS = {30015, 34011, 65510};

    /** Removes the attached device whose own ESN registers hold the text. */
    private void deleteDevice(String esn) {
        for (int u : attachedUnits()) {
            for (int a : ESN_ADDRS) {
                if (units.get(u).containsKey(a) && !esn.isEmpty() && esn.equals(text(u, a, 10))) {
                    units.remove(u);
                    listEntries.remove(u);
                    return;
                }
            }
        }
    }

    /**
     * The device-info file (0x9D) of a SmartLogger: a header, then ESN, RS485 address and name of
     * each attached device (ui/smartlogger/DeviceListActivity.java:659-700,
     * ui/smartlogger/DeviceInfoFileEditActivity.java:245-270).
     */
    synchronized String deviceInfoCsv() {
        StringBuilder sb = new StringBuilder("SN,Slave Address,FullName\n");
        for (int u : attachedUnits()) {
            String esn = "";
            for (int a : ESN_ADDRS) {
                if (esn.isEmpty() && units.get(u).containsKey(a)) {
                    esn = text(u, a, 10);
                }
            }
            sb.append(esn).append(',').append(read(u, 65523, 1)[0]).append(',').append(text(u, 65524, 10))
                .append('\n');
        }
        return sb.toString();
    }

    synchronized List<Integer> upgradeStatus() {
        return new ArrayList<>(upgradeStatus);
    }

    /** Whether an attached device has a register of its own. */
    synchronized boolean owns(int unit, int addr) {
        TreeMap<Integer, Integer> own = units.get(unit);
        return own != null && own.containsKey(addr);
    }

    /**
     * Registers of a unit that take a value after a delay (a job the device runs ends); the value
     * and count as a register file writes them: a number, or "TEXT".
     */
    synchronized void later(int unit, int addr, String value, int count, long delayMs) {
        long due = System.currentTimeMillis() + delayMs;
        toWords(addr, value, count).forEach((a, word) -> pending.add(new long[] {due, unit, a, word}));
    }

    /** Text of count registers, up to the first zero byte. */
    synchronized String text(int unit, int addr, int count) {
        int[] words = read(unit, addr, count);
        byte[] b = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            b[2 * i] = (byte) (words[i] >> 8);
            b[2 * i + 1] = (byte) words[i];
        }
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.US_ASCII).trim();
    }

    /** Device time in seconds: the host clock plus what writes to the clock register set. */
    synchronized long now() {
        return System.currentTimeMillis() / 1000L + clockOffset;
    }

    String esn() {
        return text(0, 40713, 10);
    }

    synchronized String info(String key, String fallback) {
        return info.getOrDefault(key, fallback);
    }

    synchronized void setInfo(String key, String value) {
        info.put(key, value);
    }

    /** Attached device numbers (the logger itself is 0). */
    synchronized List<Integer> attachedUnits() {
        List<Integer> list = new ArrayList<>(units.keySet());
        list.remove(Integer.valueOf(0));
        return list;
    }

    synchronized List<String> listEntries() {
        return new ArrayList<>(listEntries.values());
    }

    synchronized List<String[]> packages() {
        return new ArrayList<>(packages);
    }

    synchronized List<String[]> subDevices() {
        return new ArrayList<>(subDevices);
    }

    // ---------------- alarms ----------------

    /**
     * Alarms of a unit: {warnNo, id, reason, level, start, end, unit}. A SmartLogger's unit 0 sees
     * every device's alarms.
     */
    synchronized List<long[]> alarms(int unit, boolean activeOnly) {
        List<long[]> list = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
            long[] a = alarms.get(i);
            boolean unitMatches = !isSmartLogger() || unit == 0 || a[5] == unit;
            if (unitMatches && (!activeOnly || a[4] == 0)) {
                list.add(new long[] {i + 1, a[0], a[1], a[2], a[3], a[4], a[5]});
            }
        }
        return list;
    }

    /** Ends the active alarm with this id and reason and counts the alarm serial up. */
    private void clearAlarm(int unit, int id, int reason) {
        for (long[] a : alarms) {
            if (a[0] == id && a[1] == reason && a[4] == 0 && (!isSmartLogger() || unit == 0 || a[5] == unit)) {
                a[4] = now();
                if (serialAddr >= 0) {
                    int[] serial = read(0, serialAddr, 2);
                    long next = (((long) serial[0] << 16) | serial[1]) + 1;
                    units.get(0).put(serialAddr, (int) ((next >> 16) & 0xFFFF));
                    units.get(0).put(serialAddr + 1, (int) (next & 0xFFFF));
                }
            }
        }
    }

    // ---------------- files ----------------

    /**
     * A PLC behind the logger takes its anti-crosstalk list as CSV (an SN header, an SN first in a
     * line) and gives it back as a two-character count and the SNs in 20 characters each
     * (ui/smartlogger/PLCSNListActivity.java: exportToCsv, handlePlcFile).
     */
    private static byte[] snList(byte[] csv) {
        List<String> sns = new ArrayList<>();
        for (String line : new String(csv, StandardCharsets.UTF_8).split("\r?\n")) {
            String sn = line.replace("\uFEFF", "").replace("\"", "").split(",", -1)[0].trim();
            if (!sn.isEmpty() && !"SN".equals(sn)) {
                sns.add(sn);
            }
        }
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "%02d", sns.size() % 100));
        for (String sn : sns) {
            text.append(String.format(Locale.ROOT, "%-20s", sn));
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    synchronized byte[] file(int type) {
        return files.get(type);
    }

    synchronized void storeFile(int type, byte[] content) {
        if (type == 0x41 && isSmartLogger()) {
            content = snList(content);
        }
        files.put(type, content);
        if (type == 0x41 && isInverter()) {
            networkMbus();
        }
        if (type == 0x80 && licenceAddr >= 0) {
            applyLicence(content);
        }
    }

    /** An inverter's MBUS anti-crosstalk switch (the plant configuration's attribute 60265). */
    private static final int MBUS_ANTI_CROSSTALK = 43114;

    /**
     * An inverter's MBUS module networks the plant's devices again once its SN list (file 0x41) or
     * its anti-crosstalk switch arrives: the networking progress (U32 at 33169, %) reaches 100 and
     * the count of networked devices (U32 at 33141) is the number of sub-devices, which the app
     * polls before its own search (service/PowerStationParamSync.java: pollProgress).
     */
    private void networkMbus() {
        TreeMap<Integer, Integer> table = units.get(0);
        table.putAll(toWords(33169, "100", 2));
        table.putAll(toWords(33141, Integer.toString(subDevices.size()), 2));
    }

    // ---------------- licence ----------------

    /**
     * A loaded licence file (type 0x80) takes effect when it names the device's ESN. The licence
     * registers from BLOCK on (the v3 map, util/DeviceUtil.java:390-525): auth status U32, status
     * U16 at +2 (0 none, 1 normal, 3 revoked), expiry U32 at +3, load time U32 at +5, revoke time
     * U32 at +7, LSN 10 registers at +9, revocation code 64 registers at +19. The file's lines
     * {@code LSN=...} and {@code EXPIRY=SECONDS} give the LSN and the expiry.
     */
    private void applyLicence(byte[] content) {
        String text = new String(content, StandardCharsets.US_ASCII);
        if (!text.contains(esn())) {
            return;
        }
        String lsn = "";
        long expiry = 0;
        for (String line : text.split("\\r?\\n")) {
            if (line.startsWith("LSN=")) {
                lsn = line.substring(4).trim();
            } else if (line.startsWith("EXPIRY=")) {
                expiry = Long.parseLong(line.substring(7).trim());
            }
        }
        TreeMap<Integer, Integer> table = units.get(0);
        table.putAll(toWords(licenceAddr, "1", 2));
        table.putAll(toWords(licenceAddr + 2, "1", 1));
        table.putAll(toWords(licenceAddr + 3, Long.toString(expiry), 2));
        table.putAll(toWords(licenceAddr + 5, Long.toString(now()), 2));
        table.putAll(toWords(licenceAddr + 7, "0", 2));
        table.putAll(toWords(licenceAddr + 9, "\"" + lsn + "\"", 10));
        table.putAll(toWords(licenceAddr + 19, "\"\"", 64));
    }

    /**
     * The LSN written to the revoke register revokes a licence in force (status 1 or 2): status 3,
     * the revoke time, and a revocation code made from the LSN and that time.
     */
    private void revokeLicence(int unit, int[] words) {
        int status = read(unit, licenceAddr + 2, 1)[0];
        String lsn = text(unit, licenceAddr + 9, 10);
        String written = text(unit, revokeAddr, words.length);
        if ((status != 1 && status != 2) || lsn.isEmpty() || !lsn.equals(written)) {
            return;
        }
        long time = now();
        byte[] seed = (esn() + lsn + time).getBytes(StandardCharsets.US_ASCII);
        String code = String.format(Locale.ROOT, "%08X%04X", time, Frames.crc16(seed, 0, seed.length));
        TreeMap<Integer, Integer> table = units.get(0);
        table.putAll(toWords(licenceAddr + 2, "3", 1));
        table.putAll(toWords(licenceAddr + 7, Long.toString(time), 2));
        table.putAll(toWords(licenceAddr + 19, "\"" + code + "\"", 64));
    }

    // ---------------- users ----------------

    /**
     * Checks a login; five failures in a row lock every login for ten minutes.
     *
     * @param name user name as sent
     * @param passwordCheck true for the right password
     * @return OK, UNKNOWN_USER, WRONG_PASSWORD or LOCKED
     */
    synchronized int authenticate(String name, Predicate<String> passwordCheck) {
        long now = System.currentTimeMillis();
        if (now < lockedUntil) {
            return LOCKED;
        }
        if (lockedUntil != 0L) {
            lockedUntil = 0L;
            failures = 0;
        }
        String known = "WLAN".equals(name) ? null : passwordOf(name);
        boolean userOk = known != null;
        if (userOk && passwordCheck.test(known)) {
            failures = 0;
            return OK;
        }
        failures++;
        if (failures >= MAX_TRIES) {
            lockedUntil = now + LOCK_MS;
        }
        return userOk ? WRONG_PASSWORD : UNKNOWN_USER;
    }

    /** The password of a user: "WLAN" names the device's WLAN password. */
    synchronized String passwordOf(String name) {
        if ("WLAN".equals(name)) {
            return wlanPassword;
        }
        if (user.equalsIgnoreCase(name)) {
            return password;
        }
        return name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
    }

    synchronized String password() {
        return password;
    }

    /**
     * @return OK, UNKNOWN_USER or WRONG_PASSWORD
     */
    synchronized int changePassword(String name, String oldPassword, String newPassword) {
        String current = passwordOf(name);
        if (current == null) {
            return UNKNOWN_USER;
        }
        if (!current.equals(oldPassword)) {
            return WRONG_PASSWORD;
        }
        if ("WLAN".equals(name)) {
            wlanPassword = newPassword;
        } else if (user.equalsIgnoreCase(name)) {
            password = newPassword;
            // no longer the default password: a SmartLogger stops asking for a change (40810)
            units.get(0).put(40810, 0);
        } else {
            users.put(name.toLowerCase(Locale.ROOT), newPassword);
        }
        return OK;
    }

    // ---------------- energy ----------------

    /** Start times of the periods of a kind from start to end (seconds), none after the device time. */
    synchronized List<Long> periods(long start, long end, int kind) {
        List<Long> list = new ArrayList<>();
        long limit = Math.min(end, now());
        ZonedDateTime t = periodStart(start, kind);
        while (t.toEpochSecond() <= limit && list.size() < 2000) {
            if (t.toEpochSecond() >= start || kind >= MONTH) {
                list.add(t.toEpochSecond());
            }
            t = next(t, kind);
        }
        return list;
    }

    /**
     * Energy of the period of a kind that starts at time t, in 0.01 kWh: a daylight curve on a
     * peak power, varied from day to day.
     */
    synchronized long energy(long t, int kind) {
        ZonedDateTime start = periodStart(t, kind);
        ZonedDateTime end = next(start, kind);
        if (kind == HOUR || kind == MIN5) {
            double shape = 0;
            double total = 0;
            for (int h = 0; h < 24; h++) {
                double s = Math.max(0, Math.sin(Math.PI * (h + 0.5 - 6) / 12));
                total += s;
                if (h == start.getHour()) {
                    shape = s;
                }
            }
            double hour = dayWh(start.toLocalDate()) * shape / total;
            return Math.round((kind == HOUR ? hour : hour / 12) / 10);
        }
        double wh = 0;
        LocalDate lastDay = Instant.ofEpochSecond(now()).atZone(zone()).toLocalDate();
        for (LocalDate d = start.toLocalDate(); d.isBefore(end.toLocalDate()) && !d.isAfter(lastDay);
            d = d.plusDays(1)) {
            wh += dayWh(d);
        }
        return Math.round(wh / 10);
    }

    private double dayWh(LocalDate d) {
        return peakWatts * 7.6 * (0.6 + 0.4 * ((d.getDayOfYear() * 7) % 11) / 10.0);
    }

    private static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    private static ZonedDateTime periodStart(long t, int kind) {
        ZonedDateTime z = Instant.ofEpochSecond(t).atZone(zone());
        switch (kind) {
            case MIN5:
                return z.withSecond(0).withNano(0).withMinute(z.getMinute() / 5 * 5);
            case HOUR:
                return z.withMinute(0).withSecond(0).withNano(0);
            case DAY:
                return z.toLocalDate().atStartOfDay(zone());
            case MONTH:
                return z.toLocalDate().withDayOfMonth(1).atStartOfDay(zone());
            default:
                return z.toLocalDate().withDayOfYear(1).atStartOfDay(zone());
        }
    }

    private static ZonedDateTime next(ZonedDateTime t, int kind) {
        switch (kind) {
            case MIN5:
                return t.plusMinutes(5);
            case HOUR:
                return t.plusHours(1);
            case DAY:
                return t.plusDays(1);
            case MONTH:
                return t.plusMonths(1);
            default:
                return t.plusYears(1);
        }
    }
}
