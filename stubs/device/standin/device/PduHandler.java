package standin.device;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers one request PDU (function code and data, without address, header or CRC) of the device
 * stand-in. Layouts follow the app's builders and reply checks, cited per method. Unknown requests
 * get the exception answer {@code func|0x80, code}; 0x41 sub-functions it lacks get {@code C1 01}.
 */
final class PduHandler {
    private static final int ILLEGAL_FUNCTION = 1;

    private static final int ILLEGAL_ADDRESS = 2;

    private static final int ILLEGAL_VALUE = 3;

    /** 2nd challenge error codes the app tells apart (ui/LoginActivity.java:3325-3333, ui/smartlogger/MaintainActivity.java:954). */
    private static final int ERR_AUTH = 14086;

    private static final int ERR_LOCKED = 14118;

    private final DeviceState state;

    private final FileTransfers files;

    private final SecureRandom random = new SecureRandom();

    /** R_dev of the last first challenge on any connection, for a second one on a new connection. */
    private byte[] lastChallenge;

    /** Log export to the logger's USB drive: devices and start time (0: not running). */
    private List<Integer> exportUnits = new ArrayList<>();

    private long exportStart;

    /** How long the log export takes (the progress rises 20 % a second). */
    private static final long EXPORT_MS = 5000L;

    /** Upgrade of attached devices run by the logger: devices and start time (0: none). */
    private List<Integer> upgradeUnits = new ArrayList<>();

    private long upgradeStart;

    /** Version named by the logger's last upgrade request (tag 0x44), taken on by the devices. */
    private String upgradeVersion;

    /**
     * How long the logger takes to upgrade its devices (the progress rises 5 % a second): long
     * enough that the upgrade list's first status read, after it has loaded the devices and read
     * their status and versions, still finds it running on a slow machine.
     */
    private static final long UPGRADE_MS = 20000L;

    /** Software version registers of an attached inverter (util/DeviceUtil.getVersionAddrD). */
    private static final int VERSION_ADDR = 30050;

    PduHandler(DeviceState state) {
        this.state = state;
        this.files = new FileTransfers(state);
    }

    /** What one connection keeps between requests. */
    static final class Session {
        /** R_dev of the last first challenge. */
        byte[] challenge;

        /** File being read by the app (0x41 05/06/0C). */
        byte[] download;

        int downloadType = -1;

        int downloadFrame;

        /** File being sent to the device (0x41 01/02/03, 11/22/13). */
        int uploadType = -1;

        int uploadPage;

        final TreeMap<Integer, byte[]> uploadFrames = new TreeMap<>();

        final TreeSet<Integer> round = new TreeSet<>();

        /** Activation progress in percent, -1 when none runs. */
        int activation = -1;

        /** Version named by the last whole-package upgrade request. */
        String pendingVersion;
    }

    List<byte[]> handle(Session session, int unit, byte[] pdu) {
        if (pdu.length == 0) {
            return Collections.emptyList();
        }
        int func = pdu[0] & 0xFF;
        try {
            switch (func) {
                case 0x03:
                case 0x04:
                    return one(readRegisters(unit, pdu));
                case 0x06:
                    return one(writeSingle(unit, pdu));
                case 0x10:
                    return one(writeMultiple(unit, pdu));
                case 0x2B:
                    return one(identify(pdu));
                case 0x41:
                    return handle41(session, unit, pdu);
                default:
                    return one(exception(func, ILLEGAL_FUNCTION));
            }
        } catch (RuntimeException e) {
            // a request too short for its own fields
            return one(exception(func, ILLEGAL_VALUE));
        }
    }

    private List<byte[]> handle41(Session s, int unit, byte[] pdu) {
        int sub = pdu[1] & 0xFF;
        if (!state.isSmartLogger() && (sub == 0x0E || sub == 0x0F || sub == 0x27 || sub == 0x28 || sub == 0x29
            || sub == 0x37 || sub == 0x38 || sub == 0x3E)) {
            return one(exception(0x41, ILLEGAL_FUNCTION));
        }
        switch (sub) {
            case 0x24:
                return one(firstChallenge(s));
            case 0x25:
                return one(secondChallenge(s, pdu));
            case 0x0B:
                return one(login(pdu));
            case 0x17:
                return one(changePassword(pdu));
            case 0x26:
                return one(changeWlanPassword(pdu));
            case 0x33:
                return one(readRegisterList(unit, pdu));
            case 0x05:
                return one(files.downloadStart(s, unit, pdu));
            case 0x06:
                return one(files.downloadFrame(s, pdu));
            case 0x0C:
                return one(files.downloadFinish(s, pdu));
            case 0x07:
                return one(upgradeRequest(s, pdu));
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x08:
            case 0x0D:
            case 0x10:
            case 0x11:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x22:
                return files.upload(s, pdu);
            case 0x0E:
                return one(encapsulated(pdu));
            case 0x0F:
                return one(exportProgress(pdu));
            case 0x27:
                return one(startDeviceUpgrade(pdu));
            case 0x28:
            case 0x29:
                return one(deviceUpgradeProgress(sub));
            case 0x36:
                return one(performance(pdu));
            case 0x37:
                return one(readDevices(pdu));
            case 0x38:
                return one(logicAddresses());
            case 0x3E:
                return one(deviceCodes(unit, pdu));
            case 0xA0:
                return search(pdu);
            default:
                return one(exception(0x41, ILLEGAL_FUNCTION));
        }
    }

    // ---------------- registers ----------------

    /** 03 addr n -> 03 2n data (update/RegisterReader2.java:437-496). */
    private byte[] readRegisters(int unit, byte[] pdu) {
        int addr = Frames.u16(pdu, 1);
        int count = Frames.u16(pdu, 3);
        if (count < 1 || count > 125) {
            return exception(pdu[0], ILLEGAL_VALUE);
        }
        int[] words = state.read(unit, addr, count);
        Frames.Out out = new Frames.Out().u8(pdu[0]).u8(count * 2);
        for (int w : words) {
            out.u16(w);
        }
        return out.toBytes();
    }

    /** 06 addr value -> echo (update/RegisterWriter.java:538-575). */
    private byte[] writeSingle(int unit, byte[] pdu) {
        if (state.refuses(Frames.u16(pdu, 1), 1)) {
            return exception(pdu[0], ILLEGAL_ADDRESS);
        }
        state.write(unit, Frames.u16(pdu, 1), new int[] {Frames.u16(pdu, 3)});
        return Arrays.copyOf(pdu, 5);
    }

    /** 10 addr n bytes data -> 10 addr n (protocol/command/CommandBuilder.java:55-95). */
    private byte[] writeMultiple(int unit, byte[] pdu) {
        int addr = Frames.u16(pdu, 1);
        int count = Frames.u16(pdu, 3);
        if (count < 1 || count > 123) {
            return exception(pdu[0], ILLEGAL_VALUE);
        }
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            int off = 6 + 2 * i;
            words[i] = off + 1 < pdu.length ? Frames.u16(pdu, off) : 0;
        }
        if (state.refuses(addr, count)) {
            return exception(pdu[0], ILLEGAL_ADDRESS);
        }
        state.write(unit, addr, words);
        return Arrays.copyOf(pdu, 5);
    }

    /**
     * 41 33 len 00 n {addr2 count1} -> 41 33 len 00 n {addr2 count1 data}, len = bytes after it
     * (update/MultiRegisterReader.java:346-536).
     */
    private byte[] readRegisterList(int unit, byte[] pdu) {
        int n = Frames.u8(pdu, 4);
        Frames.Out body = new Frames.Out().u8(0).u8(n);
        for (int i = 0; i < n; i++) {
            int off = 5 + 3 * i;
            int addr = Frames.u16(pdu, off);
            int count = Frames.u8(pdu, off + 2);
            body.u16(addr).u8(count);
            for (int w : state.read(unit, addr, count)) {
                body.u16(w);
            }
        }
        if (body.size() > 255) {
            return exception(0x41, ILLEGAL_VALUE);
        }
        return sub41(0x33, body.toBytes());
    }

    // ---------------- identification ----------------

    /**
     * 2B 0E 01 00: objects 0 vendor, 1 model, 2 firmware (update/EquipChecker.java:169-250);
     * 2B 0E 03 87: object 0x87 count and one 0x88 "k=v;.." per device (update/EquipListChecker.java:166-230,
     * update/DeviceService.java:145-180); 2B 0E 03 id: that object (update/DeviceInfoQuery.java:180-215).
     * Errors are AB code (5-byte replies checked there).
     */
    private byte[] identify(byte[] pdu) {
        if (Frames.u8(pdu, 1) != 0x0E) {
            return exception(0x2B, ILLEGAL_FUNCTION);
        }
        int code = Frames.u8(pdu, 2);
        int object = Frames.u8(pdu, 3);
        List<byte[]> objects = new ArrayList<>();
        int more = 0;
        int next = 0;
        if (object == 0x87) {
            List<String> entries = state.listEntries();
            objects.add(new byte[] {(byte) 0x87, 1, (byte) entries.size()});
            if (state.isSmartLogger()) {
                // The logger hands out its list one object a request, "more follows" and the next
                // object id chaining them (update/DeviceService.java:143-180, DeviceInfoQuery.java:168-204).
                more = entries.isEmpty() ? 0 : 0xFF;
                next = 0x88;
            } else {
                for (String entry : entries) {
                    objects.add(object(0x88, entry));
                }
            }
        } else if (object < 3) {
            for (int id = code == 1 ? 0 : object; id <= (code == 1 ? 2 : object); id++) {
                objects.add(object(id, basicObject(id)));
            }
        } else if (object >= 0x88 && object - 0x88 < state.listEntries().size()) {
            objects.add(object(object, state.listEntries().get(object - 0x88)));
            if (object - 0x88 + 1 < state.listEntries().size()) {
                more = 0xFF;
                next = object + 1;
            }
        } else {
            return exception(0x2B, ILLEGAL_ADDRESS);
        }
        Frames.Out out = new Frames.Out().u8(0x2B).u8(0x0E).u8(code).u8(1).u8(more).u8(next).u8(objects.size());
        for (byte[] o : objects) {
            out.bytes(o);
        }
        return out.toBytes();
    }

    private String basicObject(int id) {
        switch (id) {
            case 0:
                return state.info("vendor", "HUAWEI");
            case 1:
                return state.info("model", "");
            default:
                return state.info("firmware", "");
        }
    }

    private static byte[] object(int id, String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        return new Frames.Out().u8(id).u8(text.length).bytes(text).toBytes();
    }

    // ---------------- login and passwords ----------------

    /** 41 24 01 00 -> 41 24 11 R_dev[16] 00 (wifi/protocol/FirstChallengeResponse.java:26-51). */
    private byte[] firstChallenge(Session s) {
        s.challenge = new byte[16];
        random.nextBytes(s.challenge);
        synchronized (this) {
            lastChallenge = s.challenge;
        }
        return sub41(0x24, new Frames.Out().bytes(s.challenge).u8(0).toBytes());
    }

    /**
     * 41 25 len R_cli[16] n user[n] 32 auth[32] (wifi/protocol/SecondChallengeRequestCommand.java:56-69),
     * auth = HMAC-SHA256(SHA-256(password), R_dev) (ui/LoginActivity.java:3290-3306). Reply 41 25 len
     * result macLen mac[32] then a little-endian word: on success the default-password status (1: not
     * the default), on failure the error code (wifi/protocol/SecondChallengeResponse.java:37-67);
     * the app checks mac = HMAC-SHA256(SHA-256(password), R_cli) (ui/LoginActivity.java:3344-3362).
     */
    private byte[] secondChallenge(Session s, byte[] pdu) {
        final byte[] clientRandom = Arrays.copyOfRange(pdu, 3, 19);
        int nameLen = Frames.u8(pdu, 19);
        String name = Frames.ascii(pdu, 20, nameLen);
        int authLen = Frames.u8(pdu, 20 + nameLen);
        final byte[] auth = Arrays.copyOfRange(pdu, 21 + nameLen, 21 + nameLen + authLen);
        final byte[] challenge;
        synchronized (this) {
            challenge = s.challenge != null ? s.challenge : lastChallenge;
            lastChallenge = null;
        }
        s.challenge = null;
        int result = state.authenticate(name,
            pw -> challenge != null && MessageDigest.isEqual(hmac(sha256(pw), challenge), auth));
        Frames.Out body = new Frames.Out();
        if (result == DeviceState.OK) {
            // 40810 = 1: the device asks for the default password to be changed (status 0)
            body.u8(0).u8(32).bytes(hmac(sha256(state.passwordOf(name)), clientRandom))
                .u16le(state.read(0, 40810, 1)[0] == 1 ? 0 : 1);
        } else {
            body.u8(1).u8(32).bytes(new byte[32]).u16le(result == DeviceState.LOCKED ? ERR_LOCKED : ERR_AUTH);
        }
        return sub41(0x25, body.toBytes());
    }

    /**
     * 41 0B len n name n password (update/LoginQuery.java:269-292) -> 41 0B 02 result lock, read from
     * frame bytes 4 and 5: 0 ok, 1 or 2 wrong user or password, 3 locked with lock index 2, ten
     * minutes (ui/LoginActivity.java:2195-2237, 3215-3229).
     */
    private byte[] login(byte[] pdu) {
        int nameLen = Frames.u8(pdu, 3);
        String name = Frames.ascii(pdu, 4, nameLen);
        int pwLen = Frames.u8(pdu, 4 + nameLen);
        final String given = Frames.ascii(pdu, 5 + nameLen, pwLen);
        int result = state.authenticate(name, given::equals);
        int lock = result == DeviceState.LOCKED ? 2 : 0;
        return sub41(0x0B, new byte[] {(byte) result, (byte) lock});
    }

    /**
     * 41 17 len level-or-0 n user n old n new (ui/ChangePSW.java:803-850,
     * ui/smartlogger/SmartLoggerChangePwd.java:771-807) -> 41 17 02 code code. Codes: an inverter or PID
     * 0 ok, 3 unknown user, 6 wrong old password (ui/ChangePSW.java:933-962); a SmartLogger 0 ok, 4
     * user, 1 old password (ui/smartlogger/SmartLoggerChangePwd.java:891-915).
     */
    private byte[] changePassword(byte[] pdu) {
        int off = 4;
        int nameLen = Frames.u8(pdu, off);
        String name = Frames.ascii(pdu, off + 1, nameLen);
        off += 1 + nameLen;
        int oldLen = Frames.u8(pdu, off);
        String oldPw = Frames.ascii(pdu, off + 1, oldLen);
        off += 1 + oldLen;
        int newLen = Frames.u8(pdu, off);
        String newPw = Frames.ascii(pdu, off + 1, newLen);
        int code = passwordCode(state.changePassword(name, oldPw, newPw));
        return sub41(0x17, new byte[] {(byte) code, (byte) code});
    }

    private int passwordCode(int result) {
        if (result == DeviceState.OK) {
            return 0;
        }
        if (state.isSmartLogger()) {
            return result == DeviceState.UNKNOWN_USER ? 4 : 1;
        }
        return result == DeviceState.UNKNOWN_USER ? 3 : 6;
    }

    /**
     * 41 26 len n oldAES n newAES n newAES role n user n iv (ui/smartlogger/SmartLoggerChangePwd.java:666-718):
     * newAES = AES-CBC(key SHA-256(old), iv, new), oldAES = AES-CBC(key SHA-256(new), iv, SHA-256(old))
     * (wifi/protocol/PasswordCipher.java). Reply 41 26 01 code; the app reads the byte before the CRC.
     */
    private byte[] changeWlanPassword(byte[] pdu) {
        int off = 3;
        byte[][] fields = new byte[3][];
        for (int i = 0; i < 3; i++) {
            int len = Frames.u8(pdu, off);
            fields[i] = Arrays.copyOfRange(pdu, off + 1, off + 1 + len);
            off += 1 + len;
        }
        off++; // role
        int nameLen = Frames.u8(pdu, off);
        String name = Frames.ascii(pdu, off + 1, nameLen);
        off += 1 + nameLen;
        int ivLen = Frames.u8(pdu, off);
        byte[] iv = Arrays.copyOfRange(pdu, off + 1, off + 1 + ivLen);
        String current = state.passwordOf(name);
        int code;
        if (current == null) {
            code = passwordCode(DeviceState.UNKNOWN_USER);
        } else {
            byte[] newPw = aesDecrypt(sha256(current), iv, fields[1]);
            byte[] oldDigest = newPw == null ? null : aesDecrypt(sha256(new String(newPw, StandardCharsets.UTF_8)),
                iv, fields[0]);
            if (newPw == null || oldDigest == null || !Arrays.equals(oldDigest, sha256(current))
                || !Arrays.equals(fields[1], fields[2])) {
                code = passwordCode(DeviceState.WRONG_PASSWORD);
            } else {
                code = passwordCode(state.changePassword(name, current, new String(newPw, StandardCharsets.UTF_8)));
            }
        }
        return sub41(0x26, new byte[] {(byte) code});
    }

    // ---------------- upgrade requests ----------------

    /**
     * Three frames share 41 07. Whole package, tag 0x40 (protocol/model2/FrameBuilder.java:59-117):
     * reply 41 07 04 status 42 01 mode, status 1 to send, 0 same version
     * (protocol/request/task/UpgradeHandler.java:740-760, ui/InverterUpdateActivity.java:2504-2549).
     * One file, tag 0x41 (FrameBuilder.java:536-580), and the SmartLogger's request, tag 0x44
     * (update/FirmwareUpdateHelper.java:137-170): reply 41 07 01 status, status 1 to send, for the
     * SmartLogger 0 when no device needs the version (FirmwareUpdateHelper.java:235-290,
     * ui/InverterUpdateActivity.java:2417-2459,
     * ui/smartlogger/SmartLoggerDeviceUpdateConfirmActivity.java:331-340).
     */
    private byte[] upgradeRequest(Session s, byte[] pdu) {
        int tag = Frames.u8(pdu, 3);
        String current = state.info("firmware", "");
        if (tag == 0x40) {
            String version = Frames.ascii(pdu, 6, 20).trim().replace("\0", "");
            s.pendingVersion = version;
            int status = version.equals(current) ? 0 : 1;
            return sub41(0x07, new byte[] {(byte) status, 0x42, 0x01, 0});
        }
        if (tag == 0x41) {
            String version = Frames.ascii(pdu, 11, 20).trim().replace("\0", "");
            return sub41(0x07, new byte[] {(byte) (version.equals(current) ? 0 : 1)});
        }
        if (tag == 0x44 && pdu.length >= 26) {
            String version = Frames.ascii(pdu, 6, 20).replace("\0", "").trim();
            synchronized (this) {
                upgradeVersion = version;
            }
            // 0: no device to upgrade, when the attached devices with a version all run it already
            int owners = 0;
            boolean differs = false;
            for (int u : state.attachedUnits()) {
                if (state.owns(u, VERSION_ADDR)) {
                    owners++;
                    differs |= !version.equals(state.text(u, VERSION_ADDR, 15).trim());
                }
            }
            return sub41(0x07, new byte[] {(byte) (owners == 0 || differs ? 1 : 0)});
        }
        return sub41(0x07, new byte[] {1});
    }

    // ---------------- SmartLogger ----------------

    /**
     * 41 0E encapsulated commands. Object 0x33 (update/LogDownloader.java:331-445): 0x55 devices,
     * 0x56 files, 0x57 start (0) or stop (1) of the log export; the reply only has to be a whole
     * frame (LogDownloader.java:256-297). Otherwise the command at byte 7: 0x52 packages on the USB
     * drive, 29 bytes each (update/PackageInfoQuery.java:230-263,
     * ui/smartlogger/SmartLoggerDeviceUpdatePackage.java:334-370); 0x5A target versions, 26 bytes per
     * device code (update/PackageVersionQuery.java:150-180). Records start at frame byte 10.
     */
    private byte[] encapsulated(byte[] pdu) {
        if (Frames.u8(pdu, 3) == 0x33) {
            int command = Frames.u8(pdu, 7);
            if (command == 0x55) {
                int n = Frames.u8(pdu, 12);
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    list.add(Frames.u8(pdu, 13 + i));
                }
                synchronized (this) {
                    exportUnits = list;
                }
            } else if (command == 0x57) {
                synchronized (this) {
                    exportStart = Frames.u8(pdu, 9) == 0 ? System.currentTimeMillis() : 0L;
                }
            }
            return sub41(0x0E, Arrays.copyOfRange(pdu, 3, 7));
        }
        Frames.Out body = new Frames.Out().bytes(Arrays.copyOfRange(pdu, 3, 9));
        int command = Frames.u8(pdu, 7);
        if (command == 0x52) {
            for (String[] p : state.packages()) {
                body.u8(Integer.decode(p[0])).bytes(Frames.fixed(p[1], 20)).u32(Long.parseLong(p[2]))
                    .u16(Frames.crc16(p[1].getBytes(StandardCharsets.US_ASCII), 0, p[1].length())).u16(0);
            }
        } else if (command == 0x5A) {
            // the target: the version of the upgrade the logger was last asked for, else its own
            String target;
            synchronized (this) {
                target = upgradeVersion != null ? upgradeVersion : state.info("firmware", "");
            }
            int n = Frames.u8(pdu, 9);
            for (int i = 0; i < n; i++) {
                body.u16(Frames.u16(pdu, 10 + 2 * i)).bytes(Frames.fixed(target, 20)).u8(0)
                    .u8(0).u8(0).u8(0);
            }
        } else {
            return exception(0x41, ILLEGAL_FUNCTION);
        }
        return sub41(0x0E, body.toBytes());
    }

    /**
     * 41 0F 05 addr2 58 01 00 (update/LogDownloader.java:446-470) -> content whose first six bytes are
     * skipped, then (address, status, progress) per device: status 1 running, 0 done
     * (ui/smartlogger/SLExportLogActivity.java:248-252, 812-840).
     */
    private synchronized byte[] exportProgress(byte[] pdu) {
        Frames.Out body = new Frames.Out().bytes(Arrays.copyOfRange(pdu, 3, 8)).u8(0);
        int progress = exportStart == 0L ? 0 : progress(exportStart, EXPORT_MS);
        for (int u : exportUnits) {
            body.u8(u).u8(progress >= 100 ? 0 : 1).u8(progress);
        }
        return sub41(0x0F, body.toBytes());
    }

    /**
     * 41 27 ... -> 41 27 01 00, 0 = started (update/FirmwareUpdateHelper.java:452-492); the units
     * from byte 6: after 0x55 the devices listed, after 0x54 the one logic address (:403-434), else all.
     */
    private synchronized byte[] startDeviceUpgrade(byte[] pdu) {
        List<Integer> list = new ArrayList<>();
        if (pdu.length > 6 && (Frames.u8(pdu, 3) == 0x55 || Frames.u8(pdu, 3) == 0x54)) {
            for (int i = 6; i < pdu.length; i++) {
                list.add(Frames.u8(pdu, i));
            }
        }
        upgradeUnits = list.isEmpty() ? state.attachedUnits() : list;
        upgradeStart = System.currentTimeMillis();
        // The status register reads 1 until the upgrade ends; then the devices run the new version.
        for (int status : state.upgradeStatus()) {
            state.write(0, status, new int[] {1});
            state.later(0, status, "0", 1, UPGRADE_MS);
        }
        if (upgradeVersion != null && !upgradeVersion.isEmpty()) {
            for (int u : upgradeUnits) {
                if (state.owns(u, VERSION_ADDR)) {
                    state.later(u, VERSION_ADDR, "\"" + upgradeVersion + "\"", 15, UPGRADE_MS);
                }
            }
        }
        return sub41(0x27, new byte[] {0});
    }

    /**
     * Records of three bytes (address, status, progress); the first is the whole upgrade, status 1
     * running (ui/smartlogger/SmartLoggerDeviceUpdateListActivity.java:565-600, 900-930). 41 28: the
     * records start at frame byte 5 (update/UpdateProgressFetcher.java:353-372); 41 29 page: page
     * count, page number, one byte, records (UpdateProgressFetcher.java:245-290, 66-100).
     */
    private synchronized byte[] deviceUpgradeProgress(int sub) {
        Frames.Out body = new Frames.Out();
        if (sub == 0x29) {
            body.u8(1).u8(0).u8(0);
        } else {
            body.u8(upgradeUnits.size() + 1);
        }
        if (upgradeStart == 0L) {
            body.u8(0).u8(0).u8(0);
        } else {
            int progress = progress(upgradeStart, UPGRADE_MS);
            body.u8(0).u8(progress >= 100 ? 0 : 1).u8(progress);
            for (int u : upgradeUnits) {
                body.u8(u).u8(progress >= 100 ? 0 : 1).u8(progress);
            }
        }
        return sub41(sub, body.toBytes());
    }

    /** Progress in percent of a job started at the given time that lasts the given milliseconds. */
    private static int progress(long start, long length) {
        return (int) Math.min(100, (System.currentTimeMillis() - start) * 100 / length);
    }

    /**
     * 41 36 0A frame mode start4 end4 (update/PerformanceReader.java:262-290) -> 41 36 len frame mode
     * flags {time4 len1 value4..}; flags bit 7: another frame follows; values in 0.01 kWh, one per
     * hour, day, month, year or 5 minutes by mode; the length byte is read signed, so at most 127
     * (PerformanceReader.java:346-440).
     */
    private byte[] performance(byte[] pdu) {
        int frame = Frames.u8(pdu, 3);
        int mode = Frames.u8(pdu, 4);
        long start = Frames.u32(pdu, 5);
        long end = Frames.u32(pdu, 9);
        int kind = mode == 0 ? DeviceState.HOUR : mode == 1 ? DeviceState.DAY : mode == 2 ? DeviceState.MONTH
            : mode == 3 ? DeviceState.YEAR : DeviceState.MIN5;
        List<Long> periods = state.periods(start, end, kind);
        int perFrame = 29;
        int from = frame * perFrame;
        int to = Math.min(periods.size(), from + perFrame);
        Frames.Out body = new Frames.Out().u8(frame).u8(mode).u8(to < periods.size() ? 0x80 : 0);
        if (from < to) {
            body.u32(periods.get(from)).u8((to - from) * 4);
            for (int i = from; i < to; i++) {
                body.u32(state.energy(periods.get(i), kind));
            }
        }
        return sub41(0x36, body.toBytes());
    }

    /**
     * 41 37 len code n {device addr2 count} -> the same head, then {device addr2 count data} per
     * device from frame byte 6 (update/MultiDeviceRegister.java:256-290, 449-488).
     */
    private byte[] readDevices(byte[] pdu) {
        int n = Frames.u8(pdu, 4);
        Frames.Out body = new Frames.Out().u8(pdu[3]).u8(n);
        for (int i = 0; i < n; i++) {
            int off = 5 + 4 * i;
            int device = Frames.u8(pdu, off);
            int addr = Frames.u16(pdu, off + 1);
            int count = Frames.u8(pdu, off + 3);
            body.u8(device).u16(addr).u8(count);
            for (int w : state.read(device, addr, count)) {
                body.u16(w);
            }
        }
        if (body.size() > 255) {
            return exception(0x41, ILLEGAL_VALUE);
        }
        return sub41(0x37, body.toBytes());
    }

    /**
     * 41 38 01 00 -> two bytes, then one byte per logic address from frame byte 6, 0 being the
     * logger itself (update/LogicAddressReader.java:120-192, service/AttrRangeService.java:660-690).
     */
    private byte[] logicAddresses() {
        Frames.Out body = new Frames.Out().u8(0).u8(0).u8(0);
        for (int u : state.attachedUnits()) {
            body.u8(u);
        }
        return sub41(0x38, body.toBytes());
    }

    /**
     * 41 3E len 0001 0000 count2 addr2.. (update/MultiDeviceRegisterReader.java:232-255) -> 4 bytes,
     * status 0, count2, {key2 len1 ASCII} from frame byte 8 (MultiDeviceRegisterReader.java:300-420).
     */
    private byte[] deviceCodes(int unit, byte[] pdu) {
        int n = Frames.u16(pdu, 7);
        Frames.Out body = new Frames.Out().bytes(Arrays.copyOfRange(pdu, 3, 7)).u8(0).u16(n);
        for (int i = 0; i < n; i++) {
            int addr = Frames.u16(pdu, 9 + 2 * i);
            byte[] value = String.valueOf(state.read(unit, addr, 1)[0]).getBytes(StandardCharsets.US_ASCII);
            body.u16(addr).u8(value.length).bytes(value);
        }
        return sub41(0x3E, body.toBytes());
    }

    /**
     * 41 A0 len 00 32 {address serial[20]} of the devices already known
     * (update/SubDeviceSearcher.java:343-380): each device of the table not yet known answers
     * 41 A1 len address serial[20] (SubDeviceSearcher.java:218-300), routed by 0x41A1.
     */
    private List<byte[]> search(byte[] pdu) {
        Set<String> known = new HashSet<>();
        for (int off = 5; off + 21 <= pdu.length; off += 21) {
            known.add(new String(pdu, off + 1, 20, StandardCharsets.US_ASCII).replace("\0", "").trim());
        }
        List<byte[]> replies = new ArrayList<>();
        for (String[] device : state.subDevices()) {
            if (!known.contains(device[1])) {
                replies.add(sub41(0xA1, new Frames.Out().u8(Integer.decode(device[0])).bytes(Frames.fixed(device[1], 20))
                    .toBytes()));
            }
        }
        return replies;
    }

    // ---------------- helpers ----------------

    /** 41 sub len body. */
    static byte[] sub41(int sub, byte[] body) {
        return new Frames.Out().u8(0x41).u8(sub).u8(body.length).bytes(body).toBytes();
    }

    static byte[] exception(int func, int code) {
        return new byte[] {(byte) (func | 0x80), (byte) code};
    }

    private static List<byte[]> one(byte[] reply) {
        return Collections.singletonList(reply);
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aesDecrypt(byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
