package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The inverter's alarms (issue 16): the active alarms from the device's file 0xA1, sorted and
 * opened in their detail, the history of a date range (0xA2), and the clearing of the alarms that
 * the user may clear.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterAlarmJobsTest extends InverterLoginSupport {

    /** Logs in as an engineer and opens the alarms from the function list. */
    private void openAlarms() throws Exception {
        start(null, null);
        logInToFunctionList("Advanced User", "abc123");
        steps("tap fault_layout", "wait 20 until alarm_name");
        awaitGone(text(R.string.loading_data));
        steps("wait 0.6");
    }

    /** Turns the year wheel of the date dialog in front to its first or last year and confirms. */
    private void pickYear(boolean last) {
        NumberPicker year = inFront(R.id.np1);
        year.setValue(last ? year.getMaxValue() : year.getMinValue());
        steps("tap dialog_confirm", "wait 0.6");
    }

    /**
     * The device's two active alarms with their names and levels, sorted by severity and by time,
     * and the detail of one with its level, ids and fix.
     */
    @Test
    public void activeAlarmsAreSortedAndOpenTheirDetail() throws Exception {
        openAlarms();
        assertShows("(2)  [alarm_count_tv]");
        String screen = app.screen();
        // by time (the default): the newer warning first
        assertTrue(screen, screen.indexOf("Abnormal Residual Current") < screen.indexOf("Grid Overvoltage"));
        steps("wait 0.6", "tap sort_bt", "wait 0.6", "tap alarm_level_sort");
        awaitGone(text(R.string.loading_data));
        screen = app.screen();
        assertTrue(screen, screen.indexOf("Grid Overvoltage") < screen.indexOf("Abnormal Residual Current"));
        steps("wait 0.6", "tap Grid Overvoltage");
        assertShows("=== AlarmDetailActivity");
        assertShows(text(R.string.major) + "  [alarm_level_tx]");
        assertShows("2032  [alarm_id_tx]");
        assertShows("1  [occured_id_tx]");
        assertShows("Check the grid voltage");
    }

    /**
     * The history: none in the last year (the default range), the device's ended alarm once the
     * range starts years back, its detail with the strings read from the device; a start after the
     * end refused.
     */
    @Test
    public void historyComesForTheChosenRange() throws Exception {
        openAlarms();
        steps("tap history_title_tv", "wait 0.6", "tap txt_skip_layout");
        assertShows(text(R.string.history_alarms_title) + "  [title_view]");
        awaitGone(text(R.string.loading_data));
        assertShows("(0)  [alarm_count_tv]");
        steps("wait 0.6", "tap start_date_bt");
        pickYear(false);
        steps("wait 0.6", "tap txt_skip_layout", "wait 10 until Abnormal String");
        awaitGone(text(R.string.loading_data));
        assertShows("(1)  [alarm_count_tv]");
        assertShows("[alarm_clear_time]");
        steps("wait 0.6", "tap Abnormal String", "wait 5 until String 2");
        assertShows("=== AlarmDetailActivity");
        // two strings on two MPPTs (registers 30071, 30072)
        assertShows("ID1:" + text(R.string.csv_string) + "1 ID2:" + text(R.string.csv_string) + "2");
        steps("back", "wait 0.6");
        String start = app.screen();
        steps("tap start_date_bt");
        pickYear(true);
        awaitToast(text(R.string.start_over_end), 1);
        assertTrue(app.screen(), app.screen().contains(start.substring(start.indexOf("  [start_data_tx]") - 10,
            start.indexOf("  [start_data_tx]"))));
    }

    /**
     * Clearing: the long press selects the alarm, only the clearable one (ADMC) counts, and the
     * clear writes it to the device (45001 on the v3 map), which ends it: the list and the
     * function list's banner lose it.
     */
    @Test
    public void onlyTheClearableAlarmIsClearedOnTheDevice() throws Exception {
        openAlarms();
        AdapterView<?> list = app.activity().findViewById(R.id.current_alarm_list);
        View first = list.getChildAt(0);
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getItemIdAtPosition(0));
        steps("wait 0.6", "tap sel_all_bt");
        assertShows("(image icon_cant_selected)  [sel_bt]");
        assertShows(text(R.string.clear_alarm_bt) + "(1)");
        steps("wait 0.6", "tap clear_alarm_bt");
        awaitToast(text(R.string.clear_alarm_success), 1);
        // the alarm's id and reason: the app writes them as one number's digits, id then reason
        assertArrayEquals(new int[] {2064, 3}, app.device().registers(45001, 2));
        awaitGone(text(R.string.clear_alarm));
        assertShows("(1)  [alarm_count_tv]");
        assertFalse(app.screen(), app.screen().contains("Abnormal Residual Current"));
        steps("back", "wait 10 until 1  [alarm_num]");
        assertShows("1  [alarm_num]");
    }
}
