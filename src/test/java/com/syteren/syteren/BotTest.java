/*
 * Tests the bot in two ways. First, the native search is called directly on positions built with
 * RulesTest's helpers, and the test checks the score, the chosen line and that the inputs are left
 * unchanged. Second, whole games are run through GameDriver, with taps playing the user's side.
 * The last test samples the figures' eye and pupil frames while the user delays, and FiguresTest
 * reuses its look, blinked and glanced helpers. Every test that starts the driver relies on
 * tearDown to stop it.
 */
package com.syteren.syteren;

import static com.syteren.syteren.RulesTest.BERU;
import static com.syteren.syteren.RulesTest.BOT;
import static com.syteren.syteren.RulesTest.C;
import static com.syteren.syteren.RulesTest.EIGHT;
import static com.syteren.syteren.RulesTest.H;
import static com.syteren.syteren.RulesTest.NULL;
import static com.syteren.syteren.RulesTest.S;
import static com.syteren.syteren.RulesTest.SEVEN;
import static com.syteren.syteren.RulesTest.SIX;
import static com.syteren.syteren.RulesTest.USR;
import static com.syteren.syteren.RulesTest.c;
import static com.syteren.syteren.RulesTest.game;
import static com.syteren.syteren.RulesTest.none;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bot's search, and the bot at the table. */
@RunWith(RobolectricTestRunner.class)
public class BotTest {
    private final GameDriver d = new GameDriver();
    private static final int[] PTS = AI.CARD_PTS[0][C];
    private static final int AVG = AI.AVG_CARD_PTS[0];

    @After
    public void tearDown() {
        d.stop();
    }

    /**
     * Marks a card as known unless its owner value is USR, so the bot sees everything but the
     * user's hand; the result has one entry per card of the deck.
     */
    private static boolean[] known(int[] ds) {
        boolean[] k = new boolean[DurakCore.SIZE_COLOD];
        for (int i = 0; i < DurakCore.SIZE_COLOD; i++) k[i] = ds[i] != USR;
        return k;
    }

    @Test
    public void searchRules() {
        // The activity is only built, not taken through its lifecycle, so only its native calls
        // are used here.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        int h6 = c(H, SIX), h7 = c(H, SEVEN), h8 = c(H, EIGHT);
        // the eight wins: the user takes it and can't stop the six; the six loses to the seven
        int[] ds = game(new int[]{h7}, new int[]{h6, h8}, none, none, BOT, BOT, 1, 0);
        boolean[] known = known(ds);
        // This first position is searched with every card known, so the win does not hinge on a
        // guessed hand.
        for (int i = 0; i < DurakCore.SIZE_COLOD; i++) known[i] = true;
        // These copies are taken before the search; the asserts after it require the search to
        // leave the position, the points table and the known flags as they were.
        int[] copy = ds.clone(), pts = PTS.clone();
        boolean[] known_copy = known.clone();
        int[] res = app.nat_get_bot_hod(ds, 6, pts, AVG, known);
        assertTrue(res[0] >= DurakCore.WIN_SCORE);
        assertEquals(h8 | NULL, res[1]);
        assertArrayEquals(copy, ds);
        assertArrayEquals(PTS, pts);
        assertArrayEquals(known_copy, known);
        // Replays the losing line on a copy: after the bot leads the six, the user's seven on it
        // ends the game with USR as the result.
        int[] trap = ds.clone();
        app.nat_do_move(trap, h6 | NULL);
        assertEquals(USR, app.nat_do_move(trap, h7 | h6 << 16));

        // a sure loss: the user's last card can't be covered
        ds = game(new int[]{}, new int[]{h6, h7}, new int[]{c(H, RulesTest.ACE)}, none, USR, BOT, 1, 0);
        res = app.nat_get_bot_hod(ds, 4, PTS, AVG, known(ds));
        assertTrue(res[0] <= -DurakCore.WIN_SCORE);
        assertEquals(BERU, res[1]);

        // the user's cards that the bot doesn't know are 299 in the line, the user's moves negated
        ds = game(new int[]{c(S, SIX), c(S, SEVEN)}, new int[]{h6}, none, none, BOT, BOT, 1, 0);
        res = app.nat_get_bot_hod(ds, 4, PTS, AVG, known(ds));
        assertTrue("a win with a pogon", res[0] > DurakCore.WIN_SCORE);
        // After the score, the result holds the line itself: the bot's lead, then the user's
        // reply, which carries h6 in its upper 16 bits as the card it covers.
        assertArrayEquals(new int[]{h6 | NULL, -(DurakCore.CRD_AVG_VALUE | h6 << 16)}, java.util.Arrays.copyOfRange(res, 1, res.length));
    }

    @Test
    public void gameAgainstAThinkingOpponent() throws Exception {
        d.start();
        // Money starts at 50 in main_stat[2], and the expected totals below are built on that.
        Game.SaveState.main_stat[2] = 50;
        // AI's card_pts is cleared by reflection, so finding it non-null after the game shows it
        // was filled again during play.
        java.lang.reflect.Field f = AI.class.getDeclaredField("card_pts");
        f.setAccessible(true);
        f.set(null, null);
        d.newGame(1);
        d.playToEnd();
        assertNotNull("the bot searched", f.get(null));
        // The last move's result packs the outcome in its low 16 bits and the number of pogony
        // above them. For example, a user win with 2 pogony expects 100 + 50*2 = 200, a bot win
        // expects 0, and any other outcome expects 50.
        int res = Game.last_move_res & 0xFFFF, pogony = Game.last_move_res >>> 16;
        int expected = res == USR ? 100 + 50 * pogony : res == BOT ? 0 : 50;
        assertEquals(expected, Game.SaveState.main_stat[2]);
    }

    /** Counts the eyes' and the pupils' frames each figure shows now. */
    static void look(Game.GamePerson[] gps, int[][] eyes, int[][] pupils) {
        for (int i = 0; i < gps.length; i++) {
            // Each call adds one sample per figure: the slot counted is the current frame index, 0
            // to 4 for eyes and 0 to 3 for pupils.
            eyes[i][gps[i].picman.getEyeKadr(false)]++;
            pupils[i][gps[i].picman.getPupilKadr(false)]++;
        }
    }

    static boolean blinked(int[][] eyes) {
        // A blink means one figure was seen both in eye frame 0 and in one of frames 1 to 4 across
        // the samples.
        for (int[] e : eyes) if (e[0] > 0 && e[1] + e[2] + e[3] + e[4] > 0) return true;
        return false;
    }

    static boolean glanced(int[][] pupils) {
        for (int[] p : pupils) {
            int n = 0;
            // A glance means more than one distinct pupil frame was seen on the same figure.
            for (int x : p) if (x > 0) n++;
            if (n > 1) return true;
        }
        return false;
    }

    @Test
    public void botHurriesASlowPlayerWhileFiguresBlinkAndGlance() {
        d.start();
        d.newGame(0);
        // Timing starts only once the user may move and the bot has no bubble, so any bubble seen
        // later was said while the user waited.
        d.waitFor("the user's turn", 60000, () -> GameDriver.userTurn() && Game.GameAPI.cpu.cloud == null);
        long start = System.currentTimeMillis();
        Game.GamePerson[] gps = {Game.GameAPI.man, Game.GameAPI.cpu};
        int[][] eyes = new int[2][5], pupils = new int[2][4];
        while (true) {
            assertTrue("waited too long", System.currentTimeMillis() - start < 90000);
            look(gps, eyes, pupils);
            if (Game.GameAPI.cpu.cloud != null) {
                // Every sample that shows the bot's bubble requires the misc task's delta to
                // exceed 5000 ms; the eye and pupil counts gathered before the bubble still count
                // toward the blink and glance.
                assertTrue("spoke after " + Game.miscActionTask.delta, Game.miscActionTask.delta > 5000);
                if (blinked(eyes) && glanced(pupils)) break;
            }
            d.sleep(5);
        }
        // The bot's talk must leave the turn with the user.
        assertTrue(GameDriver.userTurn());
    }
}
