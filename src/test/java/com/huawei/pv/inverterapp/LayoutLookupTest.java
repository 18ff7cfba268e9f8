/*
 * Checks every layout listed under one section of a test resource: that it inflates, that its root
 * has the listed types, and that each listed id path leads to a view of the listed types. lines()
 * picks the section's lines, check() inflates each layout and walks its lookups, and checkType()
 * and type() turn type names into classes and test them. Problems go into one list, so a single
 * assertion at the end reports all of them at once.
 */
package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.pv.inverterapp.util.InverterConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Issues 4 and 5: every layout that the code inflates can be inflated and holds each view that
 * the code looks up in it, of the type that the code casts it to. layout-lookups.txt lists, per
 * part, one line per layout: {@code layout[:RootType] id[/id...][?]:Type[,Type]}, where a path is
 * the chain of nested lookups, "?" marks a lookup that the code checks for null, and ".x.Y"
 * stands for com.huawei.pv.inverterapp.x.Y.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutLookupTest {

    /**
     * check sets the current activity through a static call; setting it back to null here keeps
     * that activity from reaching the next test.
     */
    @After
    public void forgetActivity() {
        InverterConfig.setCurrentActivity(null);
    }

    @Test
    public void smartLoggerLayoutsHoldWhatTheirCodeLooksUp() throws Exception {
        check("smartlogger");
    }

    @Test
    public void otherLayoutsHoldWhatTheirCodeLooksUp() throws Exception {
        check("other");
    }

    private void check(String part) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // In the app an earlier screen is the current activity by then; AutoScaleTextView scales by it.
        InverterConfig.setCurrentActivity(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);
        String pkg = activity.getPackageName();
        List<String> failures = new ArrayList<>();
        for (String line : lines(part)) {
            String[] tokens = line.split(" ");
            String[] head = tokens[0].split(":");
            View root;
            try {
                int res = activity.getResources().getIdentifier(head[0], "layout", pkg);
                // With attachToRoot false the FrameLayout only supplies layout parameters, so root
                // is the layout's own root view, which the RootType in head[1] is checked against.
                root = inflater.inflate(res, parent, false);
            } catch (RuntimeException e) {
                // The deepest cause is recorded beside the outer exception, and the layout's
                // lookups are skipped because there is no root to search.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(head[0] + ": " + e + " / " + cause);
                continue;
            }
            if (head.length > 1) {
                checkType(failures, head[0], root, head[1]);
            }
            for (int i = 1; i < tokens.length; i++) {
                String[] lookup = tokens[i].split(":");
                View view = root;
                // Each id is looked up inside the view the previous one found: "a/b?" finds a in
                // the root, then b in a. Once a step finds nothing, or an id name is unknown
                // (getIdentifier gives 0), view stays null to the end.
                for (String id : lookup[0].replace("?", "").split("/")) {
                    int res = activity.getResources().getIdentifier(id, "id", pkg);
                    view = view == null || res == 0 ? null : view.findViewById(res);
                }
                if (view != null) {
                    checkType(failures, head[0] + " " + lookup[0], view, lookup[1]);
                } else if (!lookup[0].endsWith("?")) {
                    failures.add(head[0] + " " + lookup[0] + ": absent");
                }
            }
        }
        assertTrue(failures.size() + " failures:\n" + String.join("\n", failures), failures.isEmpty());
    }

    private static void checkType(List<String> failures, String what, View view, String types) {
        // Each comma-separated type must hold on its own, so "TextView,.x.Y" adds one failure for
        // each type the view is not an instance of.
        for (String type : types.split(",")) {
            if (!type(type).isInstance(view)) {
                failures.add(what + ": " + view.getClass().getName() + ", code wants " + type);
            }
        }
    }

    private static Class<?> type(String name) {
        if (name.startsWith(".")) {
            name = "com.huawei.pv.inverterapp" + name;
        }
        // The name is tried as given, then with each Android package, so "TextView" resolves to
        // android.widget.TextView. An unknown name throws, which ends the test instead of adding a
        // failure.
        for (String prefix : new String[] {"", "android.widget.", "android.view.", "android.webkit."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("unknown type " + name);
    }

    private List<String> lines(String part) throws Exception {
        List<String> out = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/layout-lookups.txt"), StandardCharsets.UTF_8))) {
            boolean mine = false;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // A header line switches sections, and only lines under the header equal to
                // "[part]" are kept. Lines before the first header are dropped because mine starts
                // false.
                if (line.startsWith("[")) {
                    mine = line.equals("[" + part + "]");
                } else if (mine && !line.isEmpty()) {
                    out.add(line);
                }
            }
        }
        return out;
    }
}
