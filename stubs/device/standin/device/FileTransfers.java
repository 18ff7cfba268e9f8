package standin.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Files of the device stand-in in both directions. From the device (0x41 05 start, 06 frame, 0C
 * finish): active alarms 0xA1, alarm history 0xA2, energy history 0xA3, the list of its log files
 * 0xAD, a SmartLogger's device-info list 0x9D (until one is uploaded), an inspection record 0x18,
 * a file stored by an earlier upload of the same type, else a plain log. To the device:
 * upgrade packages, licences, certificates and configuration files, frame by frame, with the
 * replies the app's upgrade handler waits for; a finished file is stored under its type.
 */
final class FileTransfers {
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private final DeviceState state;

    FileTransfers(DeviceState state) {
        this.state = state;
    }

    // ---------------- device -> app ----------------

    /**
     * 41 05 len type payload (update/FileTransfer.java:206-245) -> 41 05 0A type fileLen4 frameLen
     * frames4, 16 bytes as RTU (FileTransfer.java:656-700). An inverter keeps frames at most 130
     * bytes long (FileTransfer.java:1380-1386); a SmartLogger's history pages hold ten 24-byte
     * records per frame (ui/smartlogger/AlarmLevelListInfoActivity.java:423-440, FileTransfer.java:1880-1895).
     */
    byte[] downloadStart(PduHandler.Session s, int unit, byte[] pdu) {
        int type = Frames.u8(pdu, 3);
        byte[] content = content(unit, type, pdu);
        s.download = content;
        s.downloadType = type;
        s.downloadFrame = state.isSmartLogger() ? 240 : 120;
        int frames = (content.length + s.downloadFrame - 1) / s.downloadFrame;
        return PduHandler.sub41(0x05, new Frames.Out().u8(type).u32(content.length).u8(s.downloadFrame).u32(frames)
            .toBytes());
    }

    /**
     * 41 06 03 type frameNo2 (FileTransfer.java:748-770, 933-960) -> 41 06 len type frameNo2 data,
     * len = data + 3 (FileTransfer.java:813-905).
     */
    byte[] downloadFrame(PduHandler.Session s, byte[] pdu) {
        int frameNo = Frames.u16(pdu, 4);
        if (s.download == null) {
            return PduHandler.exception(0x41, 2);
        }
        int from = frameNo * s.downloadFrame;
        if (from >= s.download.length) {
            return PduHandler.exception(0x41, 3);
        }
        int to = Math.min(s.download.length, from + s.downloadFrame);
        byte[] chunk = Arrays.copyOfRange(s.download, from, to);
        return PduHandler.sub41(0x06, new Frames.Out().u8(Frames.u8(pdu, 3)).u16(frameNo).bytes(chunk).toBytes());
    }

    /**
     * 41 0C 01 type -> 41 0C 03 type crc2, the CRC of the file, big-endian and never read as 0 by
     * the app's finish check (FileTransfer.java:1020-1130).
     */
    byte[] downloadFinish(PduHandler.Session s, byte[] pdu) {
        byte[] content = s.download != null ? s.download : new byte[0];
        s.download = null;
        int crc = Frames.crc16(content, 0, content.length);
        return PduHandler.sub41(0x0C, new Frames.Out().u8(Frames.u8(pdu, 3)).u16(crc).toBytes());
    }

    private byte[] content(int unit, int type, byte[] pdu) {
        switch (type) {
            case 0xA1:
                List<long[]> active = state.alarms(unit, true);
                if (state.isSmartLogger() && unit == 0 && Frames.u8(pdu, 4) != 0xE0) {
                    // the logger's own alarms; 0xE0 selects every device's (update/FileTransfer.java:453-470)
                    active.removeIf(a -> a[6] != 0);
                } else if (state.isSmartLogger() && unit == 0 && pdu.length > 6 && Frames.u8(pdu, 6) != 0xFF) {
                    // 0xE0 with a logic address: that device's alarms only
                    int logic = Frames.u8(pdu, 6);
                    active.removeIf(a -> a[6] != logic);
                }
                return alarms(active, true);
            case 0xA2:
                // the history holds the alarms that have ended (ui/FaultActivity.java shows their end)
                List<long[]> ended = state.alarms(unit, false);
                ended.removeIf(a -> a[5] == 0);
                return alarms(filterByTime(ended, pdu), false);
            case 0xA3:
                return energy(unit, pdu);
            case 0xAD:
                return fileList();
            case 0x9D:
                byte[] list = state.file(type);
                return list != null ? list : state.deviceInfoCsv().getBytes(StandardCharsets.UTF_8);
            case 0x18:
                return inspection(unit);
            default:
                byte[] stored = state.file(type);
                return stored != null ? stored : log(unit, type);
        }
    }

    /**
     * Records, little-endian but the reason (protocol/model2/ResponseParser.java:32-230): warnNo4,
     * device2, alarm id2, start4, [end4 in the 24-byte history record], extra4, control2 (bits 0-1
     * the level), reason2 big-endian.
     */
    private static byte[] alarms(List<long[]> alarms, boolean active) {
        Frames.Out out = new Frames.Out();
        for (long[] a : alarms) {
            out.u32le(a[0]).u16le((int) a[6]).u16le((int) a[1]).u32le(a[4]);
            if (!active) {
                out.u32le(a[5]);
            }
            out.u32le(0).u16le((int) a[3]).u16((int) a[2]);
        }
        return out.toBytes();
    }

    /**
     * History requests carry a time range: 0x24 0x0A start4 end4 little-endian from a SmartLogger or
     * PID, 0x21 0x09 start4 end4 big-endian from an inverter (update/FileTransfer.java:360-450).
     */
    private static List<long[]> filterByTime(List<long[]> alarms, byte[] pdu) {
        if (pdu.length < 14) {
            return alarms;
        }
        int tag = Frames.u8(pdu, 4);
        long from;
        long to;
        if (tag == 0x24) {
            from = Frames.u32le(pdu, 6);
            to = Frames.u32le(pdu, 10);
        } else if (tag == 0x21) {
            from = Frames.u32(pdu, 6);
            to = Frames.u32(pdu, 10);
        } else {
            return alarms;
        }
        List<long[]> list = new ArrayList<>();
        for (long[] a : alarms) {
            if (a[4] >= from && a[4] <= to) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Energy history: 16-byte records, property id2, property type2, cycle1, index1, 2 spare,
     * time4, value4 in 0.01 kWh, little-endian (protocol/model2/ResponseParser.java:258-300). The
     * request names the range: 0x30 0x0C title2 unit1 start4 end4 0xFF, big-endian from an inverter
     * (update/FileTransfer.java:262-300); unit 6 asks for hours, 7 days, 15 months, 0xFF all four
     * (the log download, ui/LogManagementActivity.java:871-876), else years
     * (ui/PerformanceActivity.java:218-258). The cycle of a record is its unit, 30 for years
     * (ui/LogManagementActivity.java:1615-1630). Unit 1 asks for the samples of the register that
     * the title names.
     */
    private byte[] energy(int device, byte[] pdu) {
        boolean big = state.isInverter();
        int title = 0x3002;
        int unit = 6;
        long now = state.now();
        long start = now - now % 86400L - 86400L;
        long end = now;
        if (pdu.length >= 17 && Frames.u8(pdu, 4) == 0x30) {
            title = big ? Frames.u16(pdu, 6) : (Frames.u8(pdu, 6) | Frames.u8(pdu, 7) << 8);
            unit = Frames.u8(pdu, 8);
            start = big ? Frames.u32(pdu, 9) : Frames.u32le(pdu, 9);
            end = big ? Frames.u32(pdu, 13) : Frames.u32le(pdu, 13);
        }
        Frames.Out out = new Frames.Out();
        if (unit == 1) {
            // the performance data of one register (ui/PerformanceDataActivity.java, loadFromLegacy):
            // its value every five minutes of the range up to now, two registers in hundredths
            int index = 0;
            for (long t = start; t <= Math.min(end, now); t += 300) {
                int[] w = state.read(device, title, 2);
                out.u16le(title).u16le(unit).u8(unit).u8(index++ & 0xFF).u16le(0).u32le(t)
                    .u32le((long) w[0] << 16 | w[1]);
            }
            return out.toBytes();
        }
        for (int u : unit == 0xFF ? new int[] {6, 7, 15, 30} : new int[] {unit}) {
            int kind = u == 6 ? DeviceState.HOUR : u == 7 ? DeviceState.DAY : u == 15 ? DeviceState.MONTH
                : DeviceState.YEAR;
            int index = 0;
            for (long t : state.periods(start, end, kind)) {
                out.u16le(title).u16le(u).u8(kind == DeviceState.YEAR ? 30 : u).u8(index++).u16le(0).u32le(t)
                    .u32le(state.energy(t, kind));
            }
        }
        return out.toBytes();
    }

    /**
     * The device's log files, 23-byte records: type1, name20 zero-padded, 2 spare
     * (ui/LogManagementActivity.java:2515-2545, ui/smartlogger/InverterLableActivity.java:318-345):
     * the alarm and energy files it builds and its run log (0x84, plain text).
     */
    private static byte[] fileList() {
        Frames.Out out = new Frames.Out();
        String[][] files = {{"A1", "active_alarm.emap"}, {"A2", "history_alarm.emap"}, {"A3", "perf_data.emap"},
            {"84", "run_log.txt"}};
        for (String[] f : files) {
            out.u8(Integer.parseInt(f[0], 16)).bytes(Frames.fixed(f[1], 20)).u16le(0);
        }
        return out.toBytes();
    }

    /**
     * An inverter's inspection record 0x18, big-endian (ui/smartlogger/SmartLoggerPatrolActivity.java:
     * addVersionRows, addSummaryRows): version 4, start and end time 4 each, ESN 20, name 20, type 2,
     * capacity 2; then one string's I-V curve: tag 3 and size 128 with 64 voltages (0.1 V), tag 4 and
     * size 128 with 64 currents (0.1 A), the filling factor (0.01).
     */
    private byte[] inspection(int unit) {
        long now = state.now();
        Frames.Out out = new Frames.Out().bytes(Frames.fixed("V1.0", 4)).u32(now - 60).u32(now)
            .bytes(Frames.fixed(state.text(unit, 30015, 10), 20)).bytes(Frames.fixed(state.text(unit, 65524, 10), 20))
            .u16(state.read(unit, 65520, 1)[0]).u16(0).u16(3).u16(128);
        for (int i = 0; i < 64; i++) {
            out.u16(7000 - 7000 * i / 64);
        }
        out.u16(4).u16(128);
        for (int i = 0; i < 64; i++) {
            out.u16((int) Math.round(100 * (1 - Math.pow(i / 64.0, 8))));
        }
        return out.u16(7800).toBytes();
    }

    /** Any other file the app asks for (device logs): plain text. */
    private byte[] log(int unit, int type) {
        StringBuilder sb = new StringBuilder();
        ZoneId zone = ZoneId.systemDefault();
        sb.append(String.format(Locale.ROOT, "# device stand-in log 0x%02X, %s %s, unit %d%n", type,
            state.info("model", state.role()), state.esn(), unit));
        for (long[] a : state.alarms(unit, false)) {
            sb.append(LOG_TIME.format(Instant.ofEpochSecond(a[4]).atZone(zone))).append(" alarm ").append(a[1])
                .append(" reason ").append(a[2]).append(a[5] == 0 ? " active" : " cleared").append('\n');
        }
        sb.append(LOG_TIME.format(Instant.ofEpochSecond(state.now()).atZone(zone))).append(" log exported\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---------------- app -> device ----------------

    /**
     * Replies are the PDUs protocol/request/task/UpgradeHandler.java checks after dropping address and
     * CRC ('A' = 0x41, the sub-function, a length). Requests come from protocol/model2/FrameBuilder.java
     * in the order protocol/request/task/UpgradeController.java:800-935 sends them.
     */
    List<byte[]> upload(PduHandler.Session s, byte[] pdu) {
        int sub = Frames.u8(pdu, 1);
        switch (sub) {
            case 0x08:
                // version: 3 header bytes, version 20, patch 20 (UpgradeHandler.java:160-200)
                return one(PduHandler.sub41(0x08, new Frames.Out().bytes(Frames.fixed(state.info("firmware", ""), 20))
                    .bytes(Frames.fixed(state.info("patch", ""), 20)).toBytes()));
            case 0x10:
                // negotiation: 21 bytes, status word 0 (UpgradeHandler.java:112-140)
                return one(PduHandler.sub41(0x10, new byte[18]));
            case 0x01:
                // load start 41 01 06 type len4 frameSize -> 41 01 06 type x4 pageSize (UpgradeHandler.java:575-595)
                startUpload(s, Frames.u8(pdu, 3));
                s.uploadPage = Math.min(240, Frames.u8(pdu, 8));
                return one(PduHandler.sub41(0x01, new Frames.Out().u8(Frames.u8(pdu, 3)).bytes(
                    Arrays.copyOfRange(pdu, 4, 8)).u8(s.uploadPage).toBytes()));
            case 0x02:
                // page 41 02 len type no2 size data (FrameBuilder.java:305-335) -> 41 02 04 .. (UpgradeHandler.java:763-800)
                s.uploadFrames.put(Frames.u16(pdu, 4), Arrays.copyOfRange(pdu, 7, 7 + Frames.u8(pdu, 6)));
                return one(PduHandler.sub41(0x02, new Frames.Out().u8(Frames.u8(pdu, 3)).u16(Frames.u16(pdu, 4)).u8(0)
                    .toBytes()));
            case 0x03:
                // finish -> 41 03 03 type crc2, the CRC of what arrived (UpgradeHandler.java:400-460)
                return one(PduHandler.sub41(0x03, new Frames.Out().u8(s.uploadType).u16(finishUpload(s)).toBytes()));
            case 0x04:
            case 0x14:
                // activate -> 41 04 02 type 1 (poll) (UpgradeHandler.java:320-345); a meter's register
                // map (0x67) and a licence (0x80) take effect at once: 0 (ui/data/FileUpUtils.java,
                // ui/LicenseActivity.java reportRetry); big: 41 14 06 result2=0 ..
                s.activation = 0;
                return one(sub == 0x04 ? PduHandler.sub41(0x04, new byte[] {pdu[3],
                    (byte) (pdu[3] == 0x67 || Frames.u8(pdu, 3) == 0x80 ? 0 : 1)})
                    : PduHandler.sub41(0x14, new byte[6]));
            case 0x0D:
            case 0x15:
                return one(activationProgress(s, sub));
            case 0x11:
                // big package start -> 41 11 06 len2=0 (go on sending) .. (UpgradeHandler.java:560-575, 600-630)
                startUpload(s, Frames.u8(pdu, 3));
                return one(PduHandler.sub41(0x11, new byte[6]));
            case 0x22:
                // big package data 41 22 len2 type no2 size2 data, sent without waiting (FrameBuilder.java:350-373)
                int frameNo = Frames.u16(pdu, 5);
                int size = Math.min(Frames.u16(pdu, 7), pdu.length - 9);
                s.uploadFrames.put(frameNo, Arrays.copyOfRange(pdu, 9, 9 + Math.max(0, size)));
                s.round.add(frameNo);
                return Collections.emptyList();
            case 0x16:
                return one(missingFrames(s));
            case 0x13:
                // big finish -> 41 13 08 result2 crc2 .. (UpgradeHandler.java:360-395)
                return one(PduHandler.sub41(0x13, new Frames.Out().u16(0).u16(finishUpload(s)).u32(0).toBytes()));
            default:
                return one(PduHandler.exception(0x41, 1));
        }
    }

    private static void startUpload(PduHandler.Session s, int type) {
        s.uploadType = type;
        s.uploadFrames.clear();
        s.round.clear();
    }

    /** Joins the frames in order, stores the file under its type and returns its CRC. */
    private int finishUpload(PduHandler.Session s) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> frame : s.uploadFrames.entrySet()) {
            file.write(frame.getValue(), 0, frame.getValue().length);
        }
        byte[] content = file.toByteArray();
        state.storeFile(s.uploadType, content);
        return Frames.crc16(content, 0, content.length);
    }

    /**
     * 41 16 00 -> the frames of the current round not received: a bitmap from data byte 6, MSB first,
     * bit i for round start + i; no bitmap when all arrived (UpgradeHandler.java:470-530).
     */
    private static byte[] missingFrames(PduHandler.Session s) {
        List<Integer> missing = new ArrayList<>();
        if (!s.round.isEmpty()) {
            for (int i = s.round.first(); i <= s.round.last(); i++) {
                if (!s.uploadFrames.containsKey(i)) {
                    missing.add(i - s.round.first());
                }
            }
        }
        if (missing.isEmpty()) {
            s.round.clear();
            return PduHandler.sub41(0x16, new byte[3]);
        }
        byte[] bitmap = new byte[missing.get(missing.size() - 1) / 8 + 1];
        for (int i : missing) {
            bitmap[i / 8] |= (byte) (0x80 >> (i % 8));
        }
        return PduHandler.sub41(0x16, new Frames.Out().u8(0).u8(0).u8(0).bytes(bitmap).toBytes());
    }

    /**
     * 41 0D / 41 15 -> 41 sub 03 type status progress: status 1 with the percent while activating,
     * then 0 when done (UpgradeHandler.java:206-285, ui/InverterUpdateActivity.java:1851-1960). A done
     * whole-package upgrade takes the requested version.
     */
    private byte[] activationProgress(PduHandler.Session s, int sub) {
        if (s.activation < 0) {
            return PduHandler.sub41(sub, new byte[] {(byte) s.uploadType, 0, 100});
        }
        s.activation = Math.min(100, s.activation + 34);
        if (s.activation < 100) {
            return PduHandler.sub41(sub, new byte[] {(byte) s.uploadType, 1, (byte) s.activation});
        }
        s.activation = -1;
        if (s.pendingVersion != null && !s.pendingVersion.isEmpty()) {
            state.setInfo("firmware", s.pendingVersion);
            s.pendingVersion = null;
        }
        return PduHandler.sub41(sub, new byte[] {(byte) s.uploadType, 0, 100});
    }

    private static List<byte[]> one(byte[] reply) {
        return Collections.singletonList(reply);
    }
}
