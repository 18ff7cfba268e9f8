package standin.device;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * The SmartLogger's USB drive and the jobs it runs with it, in the logger's own registers. A write
 * of 1 to a job's start register starts it:
 * <ul>
 * <li>export and import of the logger's files (ui/smartlogger/MaintainActivity.java:640-760): the
 * status register reads 1 while the job runs with the percentage rising, then 0; 3 without a
 * drive, 2 for an import from a drive that holds no export. An export leaves its files on the
 * drive.</li>
 * <li>offline configuration (ui/smartlogger/OfflineConfigActivity.java:95-330, 430-470): eight
 * registers, little-endian fields (protocol/model2/DataCodec.formatFieldByLength): the task status U32 (the stages it has: bit 0 insert, 1 upgrade, 2 parameters), the
 * stages done U32, the stages failed U32, a result code (0 done, 2 no configuration file, 3 no
 * drive) and the current stage (240 unpacking, 1-3 a stage, 255 ended).</li>
 * </ul>
 */
final class UsbJobs {
    /** What a transfer job takes. */
    private static final long RUN_MS = 3000L;

    /** What one offline-configuration stage (and the unpacking before them) takes. */
    private static final long STAGE_MS = 1000L;

    /** The file an export leaves on the drive and an import needs. */
    static final String LOGGER_DATA = "logger_data";

    /** The package offline configuration needs on the drive. */
    static final String OFFLINE_CONFIG = "offline_config";

    private final TreeMap<Integer, Integer> table;

    /** Register that reads 1 while a drive is in. */
    private int present = -1;

    /** Start, status and percentage registers of the export and the import. */
    private int[] export;

    private int[] imports;

    /** Start and status block of the offline configuration. */
    private int[] offline;

    private final Set<String> files = new HashSet<>();

    /** The running transfer (export or import) and when it started. */
    private int[] transfer;

    private long transferStart;

    /** When the running offline configuration started, 0 when none runs. */
    private long offlineStart;

    UsbJobs(TreeMap<Integer, Integer> table) {
        this.table = table;
    }

    /** Takes a {@code usb...} entry of the register file. */
    void configure(String key, String[] parts) {
        switch (key) {
            case "usb":
                present = Integer.decode(parts[0]);
                break;
            case "usb.files":
                for (String part : parts) {
                    files.add(part);
                }
                break;
            case "usb.export":
                export = numbers(parts);
                break;
            case "usb.import":
                imports = numbers(parts);
                break;
            default:
                offline = numbers(parts);
        }
    }

    /** A write of the logger's registers: a 1 to a start register starts that job. */
    void written(int addr, int[] words) {
        if (words.length == 0 || words[0] != 1) {
            return;
        }
        if (export != null && addr == export[0]) {
            startTransfer(export, null);
        } else if (imports != null && addr == imports[0]) {
            startTransfer(imports, LOGGER_DATA);
        } else if (offline != null && addr == offline[0]) {
            startOffline();
        }
    }

    /** Brings the running jobs up to the time now, before a read. */
    void update() {
        long elapsed = System.currentTimeMillis() - transferStart;
        if (transfer != null && elapsed >= RUN_MS) {
            put(transfer[1], 0);
            put(transfer[2], 100);
            if (transfer == export) {
                files.add(LOGGER_DATA);
            }
            transfer = null;
        } else if (transfer != null) {
            put(transfer[2], (int) (elapsed * 100 / RUN_MS));
        }
        if (offlineStart != 0L) {
            int stage = (int) ((System.currentTimeMillis() - offlineStart) / STAGE_MS);
            putLe(offline[1] + 2, (1 << Math.max(0, Math.min(3, stage - 1))) - 1, 2);
            putLe(offline[1] + 7, stage == 0 ? 240 : stage <= 3 ? stage : 255, 1);
            if (stage > 3) {
                offlineStart = 0L;
            }
        }
    }

    private void startTransfer(int[] job, String needs) {
        put(job[2], 0);
        if (!inserted()) {
            put(job[1], 3);
        } else if (needs != null && !files.contains(needs)) {
            put(job[1], 2);
        } else {
            put(job[1], 1);
            transfer = job;
            transferStart = System.currentTimeMillis();
        }
    }

    private void startOffline() {
        int block = offline[1];
        for (int i = 0; i < 8; i++) {
            put(block + i, 0);
        }
        if (!inserted() || !files.contains(OFFLINE_CONFIG)) {
            putLe(block + 6, inserted() ? 2 : 3, 1);
            putLe(block + 7, 255, 1);
            return;
        }
        putLe(block, 7, 2);
        offlineStart = System.currentTimeMillis();
    }

    private boolean inserted() {
        Integer value = table.get(present);
        return value != null && value == 1;
    }

    private void put(int addr, int value) {
        table.put(addr, value & 0xFFFF);
    }

    /** A little-endian value over count registers: its low byte first. */
    private void putLe(int addr, long value, int count) {
        for (int i = 0; i < count; i++) {
            long pair = value >> (16 * i);
            put(addr + i, (int) ((pair & 0xFF) << 8 | (pair >> 8) & 0xFF));
        }
    }

    private static int[] numbers(String[] parts) {
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.decode(parts[i]);
        }
        return values;
    }
}
