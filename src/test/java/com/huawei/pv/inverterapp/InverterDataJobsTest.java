package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/**
 * The performance job of issue 16 against the stand-in inverter: the energy yield charts and
 * table, and the running information (energy chart) screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterDataJobsTest extends InverterJobsSupport {

    /**
     * The energy yield of a past day by hour from the 0xA3 file: the day chart holds the values the
     * screen computed and the table lists (issue 13), and the summary adds them up; the month, year
     * and history tabs chart theirs. The status tile opens the running information (issue 12).
     */
    @Test
    public void energyYieldIsChartedAndTabledAndRunningInformationShown() throws Exception {
        logIn();
        step("tap performance_layout");
        waitFor("perform_chart_title", 15);
        long now = register(40000, 2);
        int lastYear = Integer.parseInt(AttrRangeService.formatYear(now)) - 1;
        // The date button of the day page (the harness can't tell the pager's pages apart).
        ((View) ReflectionHelpers.getField(app.activity(), "selectDateButton")).performClick();
        app.step("wait 1");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np1)).setValue(lastYear);
        step("tap dialog_confirm");
        waitFor(lastYear + "-", 15);
        app.step("wait 2");

        double[] values = ReflectionHelpers.getField(app.activity(), "values");
        List<? extends Entry> bars = chart().getBarData().getDataSetByIndex(0).getEntries();
        // 24 hours and two empty slots that extend the axis.
        assertEquals(26, bars.size());
        double total = 0;
        for (int hour = 0; hour < 24; hour++) {
            assertEquals(values[hour], bars.get(hour).getY(), 0.005);
            assertShows(String.format(Locale.US, "%02d:00:00  [perform_item_time]\n   %.2f  [perform_item_value]",
                hour, values[hour]));
            total += values[hour];
        }
        // Daylight hours yield, the night doesn't.
        assertTrue(values[12] > 0 && values[0] == 0);
        assertShows(String.format(Locale.US, "Energy Yield: %.2f(kWh)", total));

        assertShows("History  [history_layout]");
        for (String tab : new String[] {"mouth_layout", "year_layout", "history_layout"}) {
            BarChart before = chart();
            // The screen takes no tap until 500 ms after the last one (its message 110).
            waitUntil(() -> ReflectionHelpers.<Boolean>getField(app.activity(), "clickable"), 2);
            step("tap " + tab);
            // The tab's loader reads the stand-in's file, then builds a new chart, which message 0
            // puts on the screen, closing the progress dialog.
            waitUntil(() -> {
                BarChart shown = chart();
                return shown != null && shown != before && shown.getParent() != null
                    && shown.getBarData().getDataSetByIndex(0).getEntries().size() > 1;
            }, 15);
            assertTrue(tab, chart() != before && chart().getBarData().getDataSetByIndex(0).getEntries().size() > 1);
        }

        step("back");
        // The low-voltage update flag (v3 address) that the Energy Yield group needs.
        app.device().setRegisters(42590, 1);
        step("tap function_list_status");
        waitFor("=== EnergyChartActivity: InverterApp", 10);
        waitFor("Grid Output  [group]", 15);
        // The running status as the stand-in holds it (32089 = 0x0200), shown as its text in the
        // group's status row (a value without a name), and each point once with the values of the
        // stand-in's file.
        String status = MyApplication.getStatusText((int) register(32089, 1), app.activity());
        assertEquals(text(R.string.nn_grid), status);
        assertShows("Grid Output  [group]\n   " + status + "  [group_value]\n");
        assertEquals(1, app.screen().split(status).length - 1);
        assertShows("9.620  [group_value]\n   Active power(kW)");
        assertShows("230.1  [group_value]\n   Grid voltage(V)");
        assertShows("13.940  [group_value]\n   Grid current(A)");
        assertShows("PV1  [title]\n   612.0  [value]\n   PV2  [title]\n   608.0");
        assertShows("PV1  [title]\n   8.12  [value]\n   PV2  [title]\n   7.90");
        // A D5.0 inverter: the string count that it holds (30071 = 2), and its energy yield.
        assertFalse(app.screen(), app.screen().contains("PV3  [title]"));
        assertShows("Energy Yield  [group]\n   31.20  [group_value]\n   Daily energy yield(kWh)");
    }

    private BarChart chart() {
        return ReflectionHelpers.getField(app.activity(), "barChart");
    }
}
