/*
 * Drives the MIDlet that the emulator runs through each user job by calling its command handler
 * with the commands and screens it exposes, the way a person's key presses would. Each test checks
 * three things: the screen left on show, the command labels offered, and what ends up in the
 * record stores. The entries are emptied and the units reset to kg/cm before every test, because a
 * single emulator serves the whole run. Graph and export tests also inspect painted pixels and the
 * files written under the emulator's file system.
 */
package oblalio;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static oblalio.Emulator.BLUE_AXES;
import static oblalio.Emulator.GREEN_TREND;
import static oblalio.Emulator.choose;
import static oblalio.Emulator.date;
import static oblalio.Emulator.enter;
import static oblalio.Emulator.entries;
import static oblalio.Emulator.labels;
import static oblalio.Emulator.paints;
import static oblalio.Emulator.shows;
import static oblalio.Emulator.units;
import static oblalio.Emulator.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test for each job in shared/JOBS.md, through the MIDlet that MicroEmulator started. */
public class OblaLioJobsTest {

    private OblaLio midlet;

    /**
     * Tests share one running MIDlet, so this resets it to the main form with no entries and
     * metric units before each one.
     */
    @Before
    public void startWithNoEntriesInKg() throws Exception {
        midlet = Emulator.midlet();
    }

    @Test
    public void startOpensTheStoresAndShowsTheMainForm() throws Exception {
        assertEquals("Weight Track", midlet.getFormMain().getTitle());
        assertEquals("Welcome to OblaLio", midlet.getFormMain().get(0).getLabel());
        assertTrue(labels().containsAll(Arrays.asList(new String[] {"New Entry", "View Data",
                "Progress Report", "User Info", "Preferences", "Export to File", "Exit"})));
        // These three record store names are opened at start; dbData is the entries store that
        // Emulator.entries reopens.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(
                Arrays.asList(new String[] {"dbPrefs", "dbUserInfo", "dbData"})));
    }

    @Test
    public void preferencesSaveTheUnitsThatOtherScreensUse() throws Exception {
        units(midlet, false);
        assertFalse(new Prefs().isMetric());

        // Reopening Preferences must preselect lb/inches (index 1), showing the saved choice is
        // read back.
        midlet.commandAction(midlet.getPrefsCommand(), midlet.getFormMain());
        assertEquals(1, midlet.getUnitsList().getSelectedIndex());
        midlet.getUnitsList().setSelectedIndex(0, true);
        // Cancel throws away the kg selection just made: Prefs still reads imperial afterwards.
        midlet.commandAction(midlet.getUnitsCancelCommand(), midlet.getUnitsList());
        shows(midlet, midlet.getFormMain());
        assertFalse(new Prefs().isMetric());

        midlet.commandAction(midlet.getUserCommand(), midlet.getFormMain());
        // The User Info labels follow the saved units, here lb and in.
        assertEquals("Target Weight (lb):", midlet.getTfTargetWeight().getLabel());
        assertEquals("Height (in):", midlet.getTfHeight().getLabel());
        midlet.commandAction(midlet.getUserCancelCommand(), midlet.getFormUser());
        units(midlet, true);
        assertTrue(new Prefs().isMetric());
    }

    @Test
    public void userInfoStoresTargetAndHeightInKgAndCm() throws Exception {
        user(midlet, "70.5", "180");
        shows(midlet, midlet.getFormMain());
        assertEquals(70.5, new UserInfo().getWeight(), 0);
        assertEquals(180.0, new UserInfo().getHeight(), 0);

        units(midlet, false);
        // In lb, a target of 154 is stored in kg as 69.85. The empty height is stored as 0.
        user(midlet, "154", "");
        assertEquals(69.85, new UserInfo().getWeight(), 0);
        assertEquals(0.0, new UserInfo().getHeight(), 0);

        // A negative target and a bare minus sign each bring up the invalid alert. The earlier
        // 69.85 and 0 stay stored, so nothing is saved on refusal.
        user(midlet, "-1", "70");
        shows(midlet, midlet.getUserInvalidAlert());
        assertEquals("Please enter a positive value.", midlet.getUserInvalidAlert().getString());
        user(midlet, "-", "70");
        shows(midlet, midlet.getUserInvalidAlert());
        assertEquals(69.85, new UserInfo().getWeight(), 0);
        assertEquals(0.0, new UserInfo().getHeight(), 0);
        midlet.commandAction(midlet.getUserCancelCommand(), midlet.getFormUser());
        shows(midlet, midlet.getFormMain());
    }

    @Test
    public void newEntryStoresTheTimeAndTheWeightInKg() throws Exception {
        Date time = date(2026, 10, 1, 8, 30);
        enter(midlet, time, "80.5");
        shows(midlet, midlet.getFormMain());
        // In lb, 176.37 is entered for 2 Oct. It is stored as 80.0 kg, which the record check
        // below confirms.
        units(midlet, false);
        enter(midlet, date(2026, 10, 2, 8, 30), "176.37");
        shows(midlet, midlet.getFormMain());

        // Empty, zero, negative and unparsable weights are all refused with the entry alert. None
        // of them is added, so the count stays at 2.
        String[] wrong = {"", "0", "-3", "-"};
        for (int i = 0; i < wrong.length; i++) {
            enter(midlet, time, wrong[i]);
            shows(midlet, midlet.getEntryInvalidAlert());
        }
        midlet.commandAction(midlet.getEnterCancelCommand(), midlet.getFormEnter());
        shows(midlet, midlet.getFormMain());

        assertEquals(2, entries().getNumRecords());
        // TimestampComparator orders by the leading time, so the 1 Oct record comes first even if
        // ids differ. Each record holds the time as a long followed by the weight in kg as a
        // double.
        RecordEnumeration sorted = entries().enumerateRecords(null, new TimestampComparator(), false);
        int first = sorted.nextRecordId();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(entries().getRecord(first)));
        assertEquals(time.getTime(), in.readLong());
        assertEquals(80.5, in.readDouble(), 0);
        assertEquals(80.0, new DataStore().loadEntry(sorted.nextRecordId()).getWeight(), 0);
        sorted.destroy();
    }

    @Test
    public void viewDataBrowsesInTimeOrderAndDeletes() throws Exception {
        // Entries go in out of time order to show that View Data sorts by time rather than by
        // insertion.
        enter(midlet, date(2026, 10, 3, 21, 5), "79");
        enter(midlet, date(2026, 10, 1, 8, 30), "80.5");
        enter(midlet, date(2026, 10, 2, 7, 15), "80");

        midlet.commandAction(midlet.getViewCommand(), midlet.getFormMain());
        shows(midlet, midlet.getFormView());
        assertEquals("Weight (kg):", midlet.getSiViewWeight().getLabel());
        assertEquals("1 Oct 2026 8:30 AM", midlet.getSiViewTime().getText());
        assertEquals("80.5", midlet.getSiViewWeight().getText());
        midlet.commandAction(midlet.getNextCommand(), midlet.getFormView());
        assertEquals("2 Oct 2026 7:15 AM", midlet.getSiViewTime().getText());
        midlet.commandAction(midlet.getLastCommand(), midlet.getFormView());
        assertEquals("3 Oct 2026 9:05 PM", midlet.getSiViewTime().getText());
        assertEquals("79.0", midlet.getSiViewWeight().getText());
        midlet.commandAction(midlet.getFirstCommand(), midlet.getFormView());
        assertEquals("1 Oct 2026 8:30 AM", midlet.getSiViewTime().getText());

        // Delete asks first. Cancel returns to the view with all three records kept.
        midlet.commandAction(midlet.getDelCommand(), midlet.getFormView());
        shows(midlet, midlet.getAlertDelete());
        assertEquals("Delete the selected record?", midlet.getAlertDelete().getString());
        midlet.commandAction(midlet.getDeleteCancelCommand(), midlet.getAlertDelete());
        shows(midlet, midlet.getFormView());
        assertEquals(3, entries().getNumRecords());
        midlet.commandAction(midlet.getDelCommand(), midlet.getFormView());
        // Ok deletes the shown 1 Oct entry, and the view moves on to the next one in time, 2 Oct.
        midlet.commandAction(midlet.getDeleteOkCommand(), midlet.getAlertDelete());
        shows(midlet, midlet.getFormView());
        assertEquals(2, entries().getNumRecords());
        assertEquals("2 Oct 2026 7:15 AM", midlet.getSiViewTime().getText());
        midlet.commandAction(midlet.getViewOkCommand(), midlet.getFormView());
        shows(midlet, midlet.getFormMain());

        // After switching to lb, the same 80 kg entry reads 176.37 and the label says lb.
        units(midlet, false);
        midlet.commandAction(midlet.getViewCommand(), midlet.getFormMain());
        assertEquals("Weight (lb):", midlet.getSiViewWeight().getLabel());
        assertEquals("176.37", midlet.getSiViewWeight().getText());
    }

    @Test
    public void progressReportShowsTheFiguresOnceThereAreTwoEntries() throws Exception {
        // The target is 90 kg and the height 200 cm. With a single entry the report shows only
        // "Not enough data!" and leaves the other fields empty.
        user(midlet, "90", "200");
        enter(midlet, date(2026, 7, 1, 8, 0), "100");
        midlet.commandAction(midlet.getReportCommand(), midlet.getFormMain());
        shows(midlet, midlet.getFormReport());
        assertEquals("Not enough data!", midlet.getSiProgInitial().getText());
        assertNull(midlet.getSiProgLast().getText());
        midlet.commandAction(midlet.getReportOkCommand(), midlet.getFormReport());
        shows(midlet, midlet.getFormMain());

        enter(midlet, date(2026, 7, 15, 8, 0), "98");
        midlet.commandAction(midlet.getReportCommand(), midlet.getFormMain());
        // Worked figures, 100 kg to 98 kg over 14 days: change -2.0, which is -1.0 per week. BMI
        // 100/2.0² = 25.0 and 98/4 = 24.5. To lose 98-90 = 8.0, which at 1/7 kg a day takes 56
        // days. Counting 56 days from 15 Jul gives 9 Sep.
        assertEquals("100.0kg", midlet.getSiProgInitial().getText());
        assertEquals("98.0kg", midlet.getSiProgLast().getText());
        assertEquals("14.0", midlet.getSiProgDays().getText());
        assertEquals("-2.0kg", midlet.getSiProgWtChange().getText());
        assertEquals("-1.0kg", midlet.getSiProgChangeWk().getText());
        assertEquals("25.0", midlet.getSiProgStartBMI().getText());
        assertEquals("24.5", midlet.getSiProgCurrentBMI().getText());
        assertEquals("8.0kg", midlet.getSiProgToLose().getText());
        assertEquals("56.0", midlet.getSiProgGoalDays().getText());
        assertEquals("9/9/2026", midlet.getSiProgGoalDate().getText());
    }

    @Test
    public void graphDrawsTheEntriesAndItsCommandsChangeTheView() throws Exception {
        // The four entries cover March and April, two in each month.
        enter(midlet, date(2026, 3, 2, 8, 0), "82");
        enter(midlet, date(2026, 3, 20, 8, 0), "81");
        enter(midlet, date(2026, 4, 12, 8, 0), "80");
        enter(midlet, date(2026, 4, 28, 8, 0), "79.5");
        midlet.commandAction(midlet.getReportCommand(), midlet.getFormMain());
        midlet.commandAction(midlet.getGraphCommand(), midlet.getFormReport());
        GraphCanvas graph = (GraphCanvas) Emulator.current(midlet);
        assertTrue(paints(graph, BLUE_AXES));
        assertTrue(paints(graph, GREEN_TREND));
        // The RIGHT key still leaves axes drawn on the full view.
        graph.keyPressed(graph.getKeyCode(Canvas.RIGHT));
        assertTrue(paints(graph, BLUE_AXES));

        choose(midlet, "Hide Fit");
        assertFalse(paints(graph, GREEN_TREND));
        assertTrue(labels().contains("Show Fit"));
        choose(midlet, "Show Fit");
        assertTrue(paints(graph, GREEN_TREND));
        // After Show Fit, FIRE hides the trend line again, as Hide Fit did.
        graph.keyPressed(graph.getKeyCode(Canvas.FIRE));
        assertFalse(paints(graph, GREEN_TREND));

        // Month view swaps in View All, Next and Previous. It opens on March, which has entries,
        // so axes are drawn.
        choose(midlet, "View Month");
        assertTrue(labels().containsAll(Arrays.asList(new String[] {"View All", "Next", "Previous"})));
        assertTrue(paints(graph, BLUE_AXES));
        choose(midlet, "Next");
        assertTrue(paints(graph, BLUE_AXES));
        // Next reaches April (axes), then May, which has no entries and no axes. LEFT steps back
        // to April.
        choose(midlet, "Next");
        assertFalse(paints(graph, BLUE_AXES));
        graph.keyPressed(graph.getKeyCode(Canvas.LEFT));
        assertTrue(paints(graph, BLUE_AXES));
        // Previous returns to March. UP moves to a month without axes and DOWN comes back to one
        // with them.
        choose(midlet, "Previous");
        graph.keyPressed(graph.getKeyCode(Canvas.UP));
        assertFalse(paints(graph, BLUE_AXES));
        graph.keyPressed(graph.getKeyCode(Canvas.DOWN));
        assertTrue(paints(graph, BLUE_AXES));

        // View All restores the View Month command and drops the stepping commands. OK returns to
        // the report.
        choose(midlet, "View All");
        assertTrue(labels().contains("View Month"));
        assertFalse(labels().contains("Next"));
        choose(midlet, "OK");
        shows(midlet, midlet.getFormReport());
    }

    @Test
    public void exportWritesTheEntriesToAFileInTheChosenFolder() throws Exception {
        // The emulator's file system root c/ maps to this folder under the user's home. The file
        // is removed first so the first save cannot clash.
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/exports");
        folder.mkdirs();
        File file = new File(folder, "weights.txt");
        file.delete();
        enter(midlet, date(2026, 10, 2, 7, 15), "80");
        enter(midlet, date(2026, 10, 1, 8, 30), "80.5");

        List folders = midlet.getListFolder();
        midlet.commandAction(midlet.getExportCommand(), midlet.getFormMain());
        // Opening c/ then exports/ lists only one item, since the emptied folder holds just "..".
        open(folders, "c/");
        open(folders, "exports/");
        assertEquals(1, folders.size());
        // Two ".." steps climb back to the roots, which offer no ".." item of their own.
        open(folders, "..");
        open(folders, "..");
        assertFalse(items(folders).contains(".."));
        open(folders, "c/");
        save(folders, "weights.txt");
        shows(midlet, midlet.getAlertSaved());
        assertEquals("File save sucessful", midlet.getAlertSaved().getString());
        // Lines come out as time,weight in kg, in time order even though 2 Oct was entered first.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        assertEquals("1 Oct 2026 8:30 AM,80.5", reader.readLine());
        assertEquals("2 Oct 2026 7:15 AM,80.0", reader.readLine());
        assertNull(reader.readLine());
        reader.close();

        // Saving again under the same name is refused with the general alert rather than
        // overwriting the file.
        midlet.commandAction(midlet.getExportCommand(), midlet.getFormMain());
        open(folders, "c/");
        save(folders, "weights.txt");
        Alert error = midlet.getAlertGeneral();
        shows(midlet, error);
        assertEquals("File exists, please choose another name", error.getString());
    }

    @Test
    public void exitLeavesTheMIDlet() throws Exception {
        // Exit ends the MIDlet, so the emulator no longer reports it as current. The next
        // Emulator.midlet call starts a new instance.
        midlet.commandAction(midlet.getExitCommand(), midlet.getFormMain());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void entriesUnitsAndUserInfoAreKeptForTheNextStart() throws Exception {
        user(midlet, "70", "180");
        enter(midlet, date(2026, 10, 1, 8, 30), "80.5");
        units(midlet, false);

        // Fresh Prefs, UserInfo and DataStore objects read back from the record stores, not from
        // the MIDlet's fields, which is what a new start would see.
        assertFalse(new Prefs().isMetric());
        assertEquals(70.0, new UserInfo().getWeight(), 0);
        assertEquals(180.0, new UserInfo().getHeight(), 0);
        DataStore store = new DataStore();
        RecordEnumeration all = store.enumerateSorted();
        assertEquals(1, all.numRecords());
        assertEquals(80.5, store.loadEntry(all.nextRecordId()).getWeight(), 0);
        all.destroy();
    }

    /**
     * Collects the list's item strings so an item can be found by its text.
     */
    private Vector items(List list) {
        Vector items = new Vector();
        for (int i = 0; i < list.size(); i++) {
            items.addElement(list.getString(i));
        }
        return items;
    }

    /**
     * Selects the named folder and chooses Open. An absent name gives index -1, which
     * setSelectedIndex is left to reject.
     */
    private void open(List folders, String name) {
        folders.setSelectedIndex(items(folders).indexOf(name), true);
        midlet.commandAction(midlet.getOpenCommand(), folders);
    }

    /**
     * Saving selects exports/ as the target folder. Save then asks for a file name in a text box,
     * and Ok writes the file.
     */
    private void save(List folders, String fileName) throws InterruptedException {
        folders.setSelectedIndex(items(folders).indexOf("exports/"), true);
        midlet.commandAction(midlet.getFolderSaveCommand(), folders);
        shows(midlet, midlet.getTextBoxFile());
        midlet.getTextBoxFile().setString(fileName);
        midlet.commandAction(midlet.getFileOkCommand(), midlet.getTextBoxFile());
    }
}
