/*
 * Checks the rules behind the app on the plain JVM, with no Android runtime, by calling static
 * helpers and small engine objects directly. It covers the calculator's results and error
 * messages, alarm times across days and clock changes, Xonix capture and life loss on a fixed
 * field, the frame clock's step counting, and which catalog entries and radio streams are
 * accepted.
 */
package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, on the JVM alone. */
public class RulesTest {
    /**
     * Returns the message of the IllegalArgumentException the calculator must throw for the
     * expression, and fails the test if none is thrown.
     */
    private static String error(String expression) {
        return assertThrows(IllegalArgumentException.class, () -> Calculator.calculate(expression)).getMessage();
    }

    @Test public void calculatorFoldsLeftAndNamesEachFault() {
        // 8-3-2 must give 3, which is (8-3)-2; grouping from the right would give 8-(3-2) = 7.
        assertEquals("3", Calculator.calculate("8-3-2"));
        assertEquals("5", Calculator.calculate("--5"));
        assertEquals("0", Calculator.calculate("0,1×0,000000000001"));
        assertEquals("Проверьте выражение", error("2)"));
        assertEquals("Проверьте число", error("1.2.3"));
        // The 101 copies of "1+" make 202 characters ending in a dangling operator, yet the length
        // message is expected, so the length limit wins over the syntax check.
        assertEquals("Слишком длинное выражение", error("1+".repeat(101)));
    }

    @Test public void alarmTimesFindTheNextDayOfTheMask() {
        ZoneId zone = ZoneId.of("Asia/Tomsk");
        long mondayNine = ZonedDateTime.of(2026, 12, 14, 9, 0, 0, 0, zone).toInstant().toEpochMilli();
        // Monday only, at 8:00, already passed today: next Monday.
        assertEquals(ZonedDateTime.of(2026, 12, 21, 8, 0, 0, 0, zone).toInstant().toEpochMilli(), AlarmTimes.next(mondayNine, zone, 8, 0, 1));
        // No days: the next 8:00 at all.
        assertEquals(ZonedDateTime.of(2026, 12, 15, 8, 0, 0, 0, zone).toInstant().toEpochMilli(), AlarmTimes.next(mondayNine, zone, 8, 0, 0));
        // At a fall-back overlap, the later 02:30 is still ahead of the earlier one.
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        ZonedDateTime first = ZonedDateTime.of(2026, 10, 25, 2, 30, 0, 0, berlin);
        // One minute after the earlier 02:30, the same wall time with the later offset is still an
        // hour ahead, so next must return that instant rather than the next day's 02:30.
        assertEquals(first.withLaterOffsetAtOverlap().toInstant().toEpochMilli(), AlarmTimes.next(first.toInstant().toEpochMilli() + 60_000, berlin, 2, 30, 0));
        assertThrows(IllegalArgumentException.class, () -> AlarmTimes.next(mondayNine, zone, 24, 0, 0));
    }

    @Test public void xonixCapturesWhatTheTrailEnclosesAndLosesALifeOnIt() {
        XonixEngine game = new XonixEngine(30, 10, new Random(1));
        game.enemies.clear();
        game.enemies.add(new XonixEngine.Enemy(25, 5, 1, 1));
        game.x = 1; game.y = 0;
        game.direction(0, 1);
        for (int i = 0; i < 9; i++) game.tick();
        // The trail down column 1 becomes safe and encloses nothing beside it: only its 8 cells score.
        assertEquals(8, game.score);
        assertEquals(XonixEngine.SAFE, game.cells[5][1]);
        game.x = 5; game.y = 0;
        game.direction(0, 1);
        game.tick();
        game.tick();
        // Two steps down lay trail in rows 1 and 2, and turning up steps back onto row 1 of that
        // trail, which costs a life and clears the trail back to empty.
        game.direction(0, -1);
        game.tick();
        assertEquals(2, game.lives);
        assertEquals(XonixEngine.EMPTY, game.cells[1][5]);
    }

    @Test public void xonixClockClampsGapsAndCarriesTheRest() {
        XonixClock clock = new XonixClock();
        assertEquals(0, clock.advance(0, 50));
        // 230 ms at 50 ms per step gives 4 steps with 30 ms carried over, which fraction reports
        // as 30 / 50 = 0.6 of the next step.
        assertEquals(4, clock.advance(230, 50));
        assertEquals(0.6f, clock.fraction(50), 0.001f);
        // The gap from 230 to 10,000,000,230 at a step of 50,000,000 is worth 200 steps, but only
        // 4 are expected.
        assertEquals(4, clock.advance(10_000_000_230L, 50_000_000));
    }

    @Test public void catalogAndStreamsAcceptOnlyWhatTheyName() throws Exception {
        assertThrows(Exception.class, () -> Catalog.parse("[{\"id\":\"a\"},{\"id\":\"a\"}]"));
        assertThrows(Exception.class, () -> Catalog.parse("[{\"id\":\"a\",\"stream\":\"http://x\"}]"));
        assertThrows(Exception.class, () -> Catalog.parse("[{\"id\":\"A b\"}]"));
        assertEquals(1, Catalog.parse("[{\"id\":\"a\"}]").size());
        String iframe = "{\"kind\":\"radio\",\"player\":\"iframe\",\"stream\":\"https://player.smotrim.ru/iframe/channel/id/%s/\"}";
        assertTrue(RadioStreams.supported(new Channel(new JSONObject(String.format(iframe, 81)))));
        assertFalse(RadioStreams.supported(new Channel(new JSONObject(String.format(iframe, 82)))));
        assertFalse(RadioStreams.supported(new Channel(new JSONObject("{\"kind\":\"radio\",\"player\":\"audio\",\"stream\":\"http://a\"}"))));
    }
}
