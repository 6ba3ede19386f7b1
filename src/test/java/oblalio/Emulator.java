package oblalio;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs OblaLio in MicroEmulator Headless, started once for the whole test run, and works it the way
 * a person does: through its own commands and screens.
 */
final class Emulator {

    /** The colours that GraphCanvas draws its axes and its trend line in. */
    static final int BLUE_AXES = 0x0000FF;
    static final int GREEN_TREND = 0x00FF00;

    private Emulator() {
    }

    /**
     * The OblaLio that the emulator runs (started, or started again after Exit, when none runs), on its
     * main form in kg/cm with no entries.
     */
    static OblaLio midlet() throws Exception {
        // Only a MIDlet other than OblaLio, or none (the state after the Exit test), makes the
        // emulator start one.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof OblaLio)) {
            // No MicroEmulator means Headless has not run yet in this JVM. Headless.main is called
            // once; later starts go through initMIDlet.
            if (MIDletBridge.getMicroEmulator() == null) {
                Headless.main(new String[] {"--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem", "oblalio.OblaLio"});
            } else {
                ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            }
        }
        OblaLio midlet = (OblaLio) MIDletBridge.getCurrentMIDlet();
        // Called on every test, even when OblaLio already runs.
        midlet.startMIDlet();
        // Entries are cleared first and the units set to metric last, so every test starts from
        // the same state. units() also proves the main form is on show.
        removeAllEntries();
        units(midlet, true);
        return midlet;
    }

    /** Asserts the screen on show once the display has settled. */
    static void shows(OblaLio midlet, Displayable screen) throws InterruptedException {
        assertSame(screen, current(midlet));
    }

    /** The screen on show once the display has done all it was asked (setCurrent takes effect later). */
    static Displayable current(OblaLio midlet) throws InterruptedException {
        // callSerially runs after the display changes already asked for, so the latch opens once
        // setCurrent has taken effect.
        CountDownLatch settled = new CountDownLatch(1);
        midlet.getDisplay().callSerially(settled::countDown);
        // A timeout does not fail here. The screen is read anyway and the caller's assertion
        // decides.
        settled.await(5, TimeUnit.SECONDS);
        return midlet.getDisplay().getCurrent();
    }

    /** The labels of the commands that the screen on show offers. */
    static Vector labels() {
        Vector labels = new Vector();
        Vector commands = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
        }
        return labels;
    }

    /** Chooses the command with this label on the screen on show, as a person does. */
    static void choose(OblaLio midlet, String label) throws InterruptedException {
        Displayable screen = current(midlet);
        // The label's index is also the command's index, because labels() walks this same
        // getCommandsUI vector in order.
        int index = labels().indexOf(label);
        assertTrue("no command " + label + " on " + screen.getTitle(), index >= 0);
        Vector commands = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
        midlet.commandAction(((CommandUI) commands.elementAt(index)).getCommand(), screen);
    }

    /** Preferences: picks kgs/cm (metric) or lb/inches and saves it with Ok. */
    static void units(OblaLio midlet, boolean metric) throws InterruptedException {
        midlet.commandAction(midlet.getPrefsCommand(), midlet.getFormMain());
        // Index 0 is kg/cm and index 1 is lb/inches.
        midlet.getUnitsList().setSelectedIndex(metric ? 0 : 1, true);
        midlet.commandAction(midlet.getUnitsOkCommand(), midlet.getUnitsList());
        shows(midlet, midlet.getFormMain());
    }

    /** User Info: enters target weight and height in the chosen units and saves them with Ok. */
    static void user(OblaLio midlet, String target, String height) throws InterruptedException {
        midlet.commandAction(midlet.getUserCommand(), midlet.getFormMain());
        shows(midlet, midlet.getFormUser());
        midlet.getTfTargetWeight().setString(target);
        midlet.getTfHeight().setString(height);
        midlet.commandAction(midlet.getUserOkCommand(), midlet.getFormUser());
    }

    /** New Entry: fills the Record Weight form and chooses its Ok. */
    static void enter(OblaLio midlet, Date time, String weight) {
        midlet.getFormEnter();
        midlet.getDfMeasureTime().setDate(time);
        midlet.getTfEnterWeight().setString(weight);
        midlet.commandAction(midlet.getEnterOkCommand(), midlet.getFormEnter());
    }

    static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the seconds and milliseconds, so equal arguments give equal Dates.
        calendar.clear();
        // The month is 1-based here and 0-based in Calendar: date(2026, 10, 1, 8, 30) is 1 Oct
        // 2026 8:30 local time.
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    /** The entries store, as DataStore keeps it open (never closed here: the emulator would close it for all). */
    static RecordStore entries() throws Exception {
        // Passing true creates the store if this run has not opened it yet.
        return RecordStore.openRecordStore("dbData", true);
    }

    static void removeAllEntries() throws Exception {
        // keepUpdated is false, so the enumeration holds the ids it started with and deleting
        // along the way does not disturb it.
        RecordEnumeration all = entries().enumerateRecords(null, null, false);
        while (all.hasNextElement()) {
            entries().deleteRecord(all.nextRecordId());
        }
        all.destroy();
    }

    /** Paints the screen into an image and tells whether any pixel has this colour. */
    static boolean paints(GraphCanvas graph, int rgb) {
        Image image = Image.createImage(graph.getWidth(), graph.getHeight());
        graph.paint(image.getGraphics());
        int[] pixels = new int[graph.getWidth() * graph.getHeight()];
        // A scan length of the width lays the pixels out row by row over the whole canvas.
        image.getRGB(pixels, 0, graph.getWidth(), 0, 0, graph.getWidth(), graph.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // getRGB returns ARGB. The alpha byte is masked off so an opaque 0xFF0000FF matches
            // BLUE_AXES.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }
}
