/*
 * Tests what LogsStatsHelper stores: logs, stats, program run counts, database and image versions,
 * and registered devices, using a new helper in each test. Logs and stats go into the same store
 * and are told apart by the type string given to LogModel and to getLogsForSend.
 */
package it.bradavel.mysilcaremote.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.model.LogModel;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsStatsHelperTest {

    private LogsStatsHelper helper;

    @Before
    public void setUp() {
        App.getInstance().setBluetoothTypeSelected(false);
        helper = new LogsStatsHelper(App.getContext());
    }

    @Test
    public void logsAreSentByTypeWithTheirFields() {
        // The five-argument constructor joins the method name and the number into one method name,
        // as the assertion below shows.
        helper.addLog(new LogModel("EC_BTSTATE_CHANGE", 1, "", "", "log"));
        helper.addLog(new LogModel("SEARCH", "0;EU;A4", "3", "stat"));

        ArrayList<LogModel> logs = helper.getLogsForSend("log");
        assertEquals(1, logs.size());
        assertEquals("EC_BTSTATE_CHANGE 1", logs.get(0).getMethodName());
        // The stored date is fourteen digits followed by three zeros.
        assertTrue(logs.get(0).getDate().matches("\\d{14}000"));

        ArrayList<LogModel> stats = helper.getLogsForSend("stat");
        assertEquals(1, stats.size());
        assertEquals("0;EU;A4", stats.get(0).getParams());
        assertEquals("3", stats.get(0).getResult());
    }

    @Test
    public void programStatsCountOnlyConfirmedRuns() {
        // Added runs are only pending; none is counted until updateProgramStatOtg confirms it.
        helper.addProgramOtgLog(new LogModel("PROGRAM", "12", "0", "stat"));
        helper.addProgramOtgLog(new LogModel("PROGRAM", "12", "0", "stat"));
        helper.addProgramOtgLog(new LogModel("PROGRAM", "7", "0", "stat"));
        assertTrue(helper.getListOfKeysDuplicatedOtg().isEmpty());

        helper.updateProgramStatOtg("12");
        helper.updateProgramStatOtg("12");
        helper.updateProgramStatOtg("7");
        // A key with no pending run adds nothing, so 99 never appears in the map.
        helper.updateProgramStatOtg("99");
        // The map is keyed by the int key code and counts confirmed runs: 12 twice, 7 once.
        assertEquals(2, (int) helper.getListOfKeysDuplicatedOtg().get(12));
        assertEquals(1, (int) helper.getListOfKeysDuplicatedOtg().get(7));
    }

    @Test
    public void versionsAndDevicesAreRemembered() {
        // An empty store reports "0" for both versions.
        assertEquals("0", helper.getLastDbVersion());
        assertEquals("0", helper.getLastImagesVersion());
        helper.addDbVersion("3");
        helper.addImagesVersion("5");
        // The latest database version added wins, and adding one does not change the image
        // version.
        helper.addDbVersion("4");
        assertEquals("4", helper.getLastDbVersion());
        assertEquals("5", helper.getLastImagesVersion());

        assertFalse(helper.isDeviceAlreadyRegistered("AB12CD34"));
        helper.addDevice("a@b.example", "AB12CD34");
        // Adding the same device twice does not break the registered check.
        helper.addDevice("a@b.example", "AB12CD34");
        assertTrue(helper.isDeviceAlreadyRegistered("AB12CD34"));
    }
}
