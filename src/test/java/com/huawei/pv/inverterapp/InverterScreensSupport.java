package com.huawei.pv.inverterapp;

import android.content.Intent;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests of issue 17's licence, tracker and plant screens share: a stand-in inverter whose
 * register file has the test's lines added, and the screens that nothing in the app opens, started
 * from their own intent as the platform would.
 */
public abstract class InverterScreensSupport extends InverterJobsSupport {
    /** The test's files: the register file. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Logs in to the stand-in inverter with its register file and these lines; a line "-KEY"
     * drops the file's lines that start with KEY.
     *
     * @param lines register file lines
     * @throws Exception when the harness can't start
     */
    protected void logInWith(String... lines) throws Exception {
        List<String> all = new ArrayList<>(Files.readAllLines(Paths.get("stubs/device/inverter.txt")));
        for (String line : lines) {
            if (line.startsWith("-")) {
                all.removeIf(l -> l.startsWith(line.substring(1)));
            } else {
                all.add(line);
            }
        }
        File file = temp.newFile();
        Files.write(file.toPath(), all, StandardCharsets.UTF_8);
        logIn("inverter", file.getPath());
    }

    /**
     * Starts a screen of the app from its own intent, on top of the one in front.
     *
     * @param intent the intent
     */
    protected void open(Intent intent) {
        app.open(intent);
        app.step("wait 0.5");
    }

    /** @return an intent that names a screen of the app */
    protected Intent intent(Class<?> screen) {
        return new Intent(context, screen);
    }

    /** @return the ASCII text in the stand-in's registers from addr on */
    protected String registerText(int addr, int count) {
        StringBuilder sb = new StringBuilder();
        for (int word : app.device().registers(addr, count)) {
            sb.append((char) (word >> 8)).append((char) (word & 0xFF));
        }
        return sb.toString().replace("\0", "");
    }

    /** Writes a text file. */
    protected static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
