/*
 * Checks the rules beneath the jobs: how TimestampComparator orders raw entry records, how
 * pound/inch values convert to stored kg/cm rounded to hundredths, when the progress report shows
 * placeholders, and how GraphCanvas month view steps between months. Report cases go through the
 * MIDlet's commands. Graph cases build GraphCanvas directly and judge each month by whether axes
 * are painted. One case reaches into the private viewMonth calendar by reflection to start
 * stepping from a 31st.
 */
package oblalio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import static oblalio.Emulator.BLUE_AXES;
import static oblalio.Emulator.date;
import static oblalio.Emulator.enter;
import static oblalio.Emulator.paints;
import static oblalio.Emulator.shows;
import static oblalio.Emulator.units;
import static oblalio.Emulator.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on: time order, unit conversion, the report's figures, month stepping. */
public class OblaLioRulesTest {

    private OblaLio midlet;

    @Before
    public void startWithNoEntriesInKg() throws Exception {
        midlet = Emulator.midlet();
    }

    @Test
    public void entriesSortByTheTimeThatLeadsTheRecord() throws IOException {
        // Only the leading long decides the order: equal times with different weights compare as
        // 0.
        TimestampComparator comparator = new TimestampComparator();
        byte[] earlier = entry(1000L, 90.0);
        byte[] later = entry(2000L, 80.0);
        assertEquals(-1, comparator.compare(earlier, later));
        assertEquals(1, comparator.compare(later, earlier));
        assertEquals(0, comparator.compare(later, entry(2000L, 70.0)));
    }

    @Test
    public void poundsAndInchesConvertToKgAndCmRoundedToHundredths() {
        WeightEntry entry = new WeightEntry();
        // 176.37 lb converts to 80.0 kg. Setting 80.456 kg stores 80.46, which reads back as
        // 177.38 lb.
        entry.setWeightLb(176.37);
        assertEquals(80.0, entry.getWeight(), 0);
        entry.setWeight(80.456);
        assertEquals(80.46, entry.getWeight(), 0);
        assertEquals(177.38, entry.getWeightLb(), 0);

        UserInfo info = new UserInfo();
        info.setHeightIn(70);
        assertEquals(177.8, info.getHeight(), 0);
        assertEquals(70.0, info.getHeightIn(), 0);
        // 154 lb stores 69.85 kg, which converts back to 153.99 lb, so the round trip loses a
        // hundredth.
        info.setWeightLb(154);
        assertEquals(69.85, info.getWeight(), 0);
        assertEquals(153.99, info.getWeightLb(), 0);
    }

    @Test
    public void reportAsksForHeightAndTargetUntilTheyAreSet() throws Exception {
        // Zero target and height count as unset. Worked figures in lb: 220.46 to 216.05 is -4.41
        // over 21 days, which is -1.47 per week.
        user(midlet, "0", "0");
        units(midlet, false);
        enter(midlet, date(2026, 7, 1, 8, 0), "220.46");
        enter(midlet, date(2026, 7, 22, 8, 0), "216.05");
        midlet.commandAction(midlet.getReportCommand(), midlet.getFormMain());
        assertEquals("220.46lb", midlet.getSiProgInitial().getText());
        assertEquals("-4.41lb", midlet.getSiProgWtChange().getText());
        assertEquals("-1.47lb", midlet.getSiProgChangeWk().getText());
        assertEquals("Set Height", midlet.getSiProgStartBMI().getText());
        assertEquals("Set Height", midlet.getSiProgCurrentBMI().getText());
        assertEquals("Set Target", midlet.getSiProgToLose().getText());
        assertEquals("Set Target", midlet.getSiProgGoalDays().getText());
        assertEquals("Set Target", midlet.getSiProgGoalDate().getText());
    }

    @Test
    public void reportHasNoGoalWhenTheTrendMovesAwayFromTheTarget() throws Exception {
        // Weight rises from 95 to 97 against a target of 90. That leaves 7.0 to lose, but no
        // finite day count or date.
        user(midlet, "90", "180");
        enter(midlet, date(2026, 7, 1, 8, 0), "95");
        enter(midlet, date(2026, 7, 15, 8, 0), "97");
        midlet.commandAction(midlet.getReportCommand(), midlet.getFormMain());
        shows(midlet, midlet.getFormReport());
        assertEquals("7.0kg", midlet.getSiProgToLose().getText());
        assertEquals("Infinite", midlet.getSiProgGoalDays().getText());
        assertEquals("N/A", midlet.getSiProgGoalDate().getText());
    }

    @Test
    public void monthViewStepsAcrossTheYearsEnd() throws Exception {
        // December 2025 and January 2026 have two entries each, February 2026 has one, and
        // February 2027 has one.
        Date[] dates = {date(2025, 12, 20, 8, 0), date(2025, 12, 31, 8, 0), date(2026, 1, 5, 8, 0),
            date(2026, 1, 20, 8, 0), date(2026, 2, 10, 8, 0), date(2027, 2, 10, 8, 0)};
        GraphCanvas graph = new GraphCanvas(dates, new double[] {80, 79, 78, 77, 76, 75}, midlet);
        graph.setMonthView(true);
        assertTrue(paints(graph, BLUE_AXES));
        graph.nextMonth();
        assertTrue(paints(graph, BLUE_AXES));
        // The second step reaches February 2026, which has one entry, and no axes are drawn. Two
        // steps back return to December.
        graph.nextMonth();
        assertFalse(paints(graph, BLUE_AXES));
        graph.previousMonth();
        graph.previousMonth();
        assertTrue(paints(graph, BLUE_AXES));
    }

    @Test
    public void monthViewStartsAtTheEarliestEntrysMonthOnAnyDayOrThisMonthWithTooFewEntries() throws Exception {
        Date[] dates = {date(2025, 11, 10, 8, 0), date(2025, 11, 20, 8, 0), date(2026, 1, 10, 8, 0),
            date(2026, 1, 20, 8, 0), date(2026, 2, 10, 8, 0), date(2026, 2, 20, 8, 0)};
        GraphCanvas fromNovember = new GraphCanvas(dates, new double[] {80, 79, 78, 77, 76, 75}, midlet);
        // Entries start in November. The calendar is set to a 31st, a day November lacks, yet the
        // view still opens on a month with axes.
        onThe31st(fromNovember);
        fromNovember.setMonthView(true);
        assertTrue(paints(fromNovember, BLUE_AXES));

        Date[] fromJanuary = {dates[2], dates[3], dates[4], dates[5]};
        GraphCanvas graph = new GraphCanvas(fromJanuary, new double[] {78, 77, 76, 75}, midlet);
        onThe31st(graph);
        graph.setMonthView(true);
        assertTrue(paints(graph, BLUE_AXES));
        // Stepping from January to February from a 31st must still land in February, which holds
        // two entries.
        graph.nextMonth();
        assertTrue(paints(graph, BLUE_AXES));

        // A lone entry gives no month worth drawing, so no axes appear.
        GraphCanvas oneEntry = new GraphCanvas(new Date[] {dates[0]}, new double[] {80}, midlet);
        oneEntry.setMonthView(true);
        assertFalse(paints(oneEntry, BLUE_AXES));
    }

    /** Sets the graph's month calendar to a 31st, as when the month view is first opened on one. */
    private static void onThe31st(GraphCanvas graph) throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 31);
        Field viewMonth = GraphCanvas.class.getDeclaredField("viewMonth");
        viewMonth.setAccessible(true);
        viewMonth.set(graph, day);
    }

    /**
     * Lays out a record the way the entry store holds one: the time as a long, then the weight as
     * a double.
     */
    private static byte[] entry(long time, double weight) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(time);
        out.writeDouble(weight);
        return bytes.toByteArray();
    }
}
