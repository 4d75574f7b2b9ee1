package com.syteren.syteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final GameDriver d = new GameDriver();

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void wholeGameAgainstTheFirstOpponent() {
        d.start();
        d.tapButton(0);
        d.waitFor("the opponents' grid", 10000, () -> Game.lvl_touch_data[0] != 0 && ScriptManager.ip == 10);
        d.tap((int) (Game.lvl_touch_data[0] + Game.lvl_touch_data[2] / 2), (int) (Game.lvl_touch_data[1] + Game.lvl_touch_data[3] / 2));
        d.waitMode(ScriptManager.SCM_TORGI, 30000);
        d.tapButton(0);
        d.playToEnd();
        int res = Game.last_move_res & 0xFFFF, pogony = Game.last_move_res >>> 16;
        int[] money = {0, 40 + 20 * pogony, 0, 20};
        assertEquals(money[res - 66 + (res == 65 ? 2 : 0)], Game.SaveState.main_stat[2]);
        assertEquals(0, Game.SaveState.main_stat[4]);
        assertEquals(1, Game.SaveState.get_pers_games_info(0)[0]);
    }
}
