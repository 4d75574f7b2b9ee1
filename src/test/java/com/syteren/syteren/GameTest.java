/*
 * Robolectric tests that start the game through GameDriver, play one whole game against the first
 * opponent, and check the stats it records. A second test interrupts a game with Back and checks
 * that the card positions and the shown hand come back unchanged, both on re-entering and after a
 * full restart. The driver is stopped after each test.
 */
package com.syteren.syteren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A game played by taps, and a game stopped by Back and resumed. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final GameDriver d = new GameDriver();

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        d.stop();
    }

    @Test
    public void wholeGameAgainstTheFirstOpponent() {
        d.start();
        d.newGame(0);
        d.playToEnd();
        // last_move_res keeps the result in its low 16 bits and the pogony count in its high 16;
        // for example, POS_USR | 2 << 16 splits into res = POS_USR and pogony = 2.
        int res = Game.last_move_res & 0xFFFF, pogony = Game.last_move_res >>> 16;
        // A user win expects 40 plus 20 per pogony, so 2 pogony give 80; a bot win expects 0; any
        // other result expects 20.
        int expected = res == DurakCore.POS_USR ? 40 + 20 * pogony : res == DurakCore.POS_BOT ? 0 : 20;
        assertEquals(expected, Game.SaveState.main_stat[2]);
        assertEquals(0, Game.SaveState.main_stat[4]);
        // Opponent 0's first counter must read 1 after the game, and its second must be 1 only
        // when the user won.
        assertEquals(1, Game.SaveState.get_pers_games_info(0)[0]);
        assertEquals(res == DurakCore.POS_USR ? 1 : 0, Game.SaveState.get_pers_games_info(0)[1]);
    }

    private int[] cards() {
        // Only the first SIZE_COLOD entries are copied, which are each card's position, so the
        // snapshot can be compared after later play.
        return Arrays.copyOf(Game.main_ds, DurakCore.SIZE_COLOD);
    }

    /** The user's cards that the hand shows. */
    private static int[] shownHand() {
        // Keeps the buttons that exist, belong to a form and are visible, then sorts their tags so
        // they compare with hand's ascending indices.
        return Arrays.stream(UI.card_btn).filter(b -> b != null && b.form != null && b.visible)
                .mapToInt(b -> b.tag).sorted().toArray();
    }

    private static int[] hand(int[] ds) {
        // Indices of the cards whose position is POS_USR, in ascending order.
        return java.util.stream.IntStream.range(0, DurakCore.SIZE_COLOD).filter(i -> ds[i] == DurakCore.POS_USR).toArray();
    }

    private void backToGrid() {
        d.back();
        d.waitFor("the opponents' grid", 20000, () -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT
                && ScriptManager.ip == 10);
        // Of the nine opponents, only the first is enabled.
        for (int i = 0; i < 9; i++) assertEquals(i == 0, Game.pers_enableds[i]);
    }

    @Test
    public void backStopsTheGameWhichResumesAlsoAfterANewStart() {
        d.start();
        d.newGame(0);
        d.playUserMove();
        d.waitFor("the user's turn", 60000, GameDriver::userTurn);
        backToGrid();
        int[] ds = cards();

        float[] g = Game.lvl_touch_data;
        // Taps the middle of the rectangle whose left, top, width and height start lvl_touch_data,
        // which is the first opponent's cell.
        d.tap((int) (g[0] + g[2] / 2), (int) (g[1] + g[3] / 2));
        d.waitFor("the user's turn", 60000, GameDriver::userTurn);
        assertArrayEquals(ds, cards());
        assertArrayEquals(hand(ds), shownHand());

        backToGrid();
        // restart followed by toOpponent checks that the saved game also survives a new start, not
        // only a Back.
        d.restart();
        d.toOpponent(0);
        d.waitFor("the user's turn", 60000, GameDriver::userTurn);
        assertArrayEquals(ds, cards());
        assertArrayEquals(hand(ds), shownHand());
    }
}
