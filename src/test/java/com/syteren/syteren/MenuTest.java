/*
 * Robolectric tests of the main menu, driven through GameDriver. They check the menu's texts and a
 * pixel on the rendered screen. They check that the sound and sort settings cycle and are saved to
 * SAVE_STATE across a restart, and that pause saves and sets the draw thread's pause flag while
 * resume clears it. They check that surfaceDestroyed returns when no canvas was ever given, and
 * that on the opponent grid a locked cell ignores taps while a tap above the grid toggles the deal
 * setting.
 */
package com.syteren.syteren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the main menu's settings, pause and resume, and the opponent screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final GameDriver d = new GameDriver();

    @After
    public void tearDown() {
        d.stop();
    }

    private String saved() {
        // Reads SAVE_STATE from the activity's private preferences, or null when nothing was
        // saved.
        return d.activity.getPreferences(Context.MODE_PRIVATE).getString("SAVE_STATE", null);
    }

    @Test
    public void startReachesTheMainMenu() {
        d.start();
        // Expected text of the four buttons, split into lines as getText returns them.
        String[][] words = {{"ИГРАТЬ"}, {"МАГАЗИН"}, {"звук", "вкл"}, {"сорт по", "масти"}};
        for (int i = 0; i < 4; i++) {
            assertTrue(UI.btns[i].visible);
            assertArrayEquals(words[i], UI.btns[i].getText());
        }
        assertFalse(UI.main_menu_label.visible);
        d.sleep(300);
        UIForm.UIButton play = UI.btns[0];
        // The pixel sits in the horizontal middle of the play button and an eighth of its height
        // below its top, offset by the form's position and bmp_y.
        int y = UI.bmp_y + UI.main_form.y + play.y1 + play.height / 8;
        assertEquals(Color.YELLOW, d.screen().getPixel(UI.main_form.x + play.x1 + play.width / 2, y));
    }

    @Test
    public void soundAndSortCycleAndAreKept() {
        d.start();
        d.tapButton(2);
        // main_stat[0] is 1 at the start (see the saved "1,1,77," below), and one tap on the sound
        // button turns it to 0.
        d.waitFor("sound off", 5000, () -> Game.SaveState.main_stat[0] == 0);
        assertEquals("выкл", UI.btns[2].getText()[1]);
        d.tapButton(3);
        // Each tap of the sort button moves main_stat[1] one step through 1 → 2 → 3 → 1; the
        // fourth tap shows the wrap back to 2.
        d.waitFor("sort by rank", 5000, () -> Game.SaveState.main_stat[1] == 2);
        assertEquals("росту", UI.btns[3].getText()[1]);
        d.tapButton(3);
        d.waitFor("sort by rank and trump", 5000, () -> Game.SaveState.main_stat[1] == 3);
        d.tapButton(3);
        d.waitFor("sort by suit again", 5000, () -> Game.SaveState.main_stat[1] == 1);
        d.tapButton(3);
        d.waitFor("sort by rank", 5000, () -> Game.SaveState.main_stat[1] == 2);

        d.restart();
        // The saved string begins with main_stat[0] and main_stat[1] joined by commas, so sound
        // off with sort 2 reads "0,2,".
        assertTrue(saved().startsWith("0,2,"));
        assertEquals(0, Game.SaveState.main_stat[0]);
        assertEquals(2, Game.SaveState.main_stat[1]);
        assertEquals("выкл", UI.btns[2].getText()[1]);
        assertEquals("росту", UI.btns[3].getText()[1]);
    }

    @Test
    public void pauseSavesAndResumeGoesOn() {
        d.start();
        // A marker value that must appear as the third saved field once pause has saved.
        Game.SaveState.main_stat[2] = 77;
        d.controller.pause();
        // drawThread and its pauseFlag are private, so they are read by reflection.
        Object thread = GameDriver.field(MainActivity.MSV, "drawThread");
        assertTrue((Boolean) GameDriver.field(thread, "pauseFlag"));
        assertTrue(saved().startsWith("1,1,77,"));
        assertTrue(MainActivity.bmd.paused);

        d.controller.resume();
        assertFalse((Boolean) GameDriver.field(thread, "pauseFlag"));
        assertFalse(MainActivity.bmd.paused);
        d.tapButton(0);
        d.waitMode(ScriptManager.SCM_LEVEL_SELECT, 5000);
    }

    @Test
    public void leavingBeforeTheLogoShowsEndsTheDrawThread() throws Exception {
        // With gone set, lockCanvas returns null, so the game never gets a canvas for the logo.
        GameSurfaceShadow.Screen.gone = true;
        try {
            d.startWith(() -> 0);
            SurfaceHolder holder = MainActivity.MSV.getHolder();
            // surfaceDestroyed runs on its own thread so that a hang shows up through join's 5 s
            // limit instead of blocking the test.
            Thread destroy = new Thread(() -> MainActivity.MSV.surfaceDestroyed(holder));
            destroy.start();
            destroy.join(5000);
            assertFalse("surfaceDestroyed waits for the draw thread forever", destroy.isAlive());
        } finally {
            GameSurfaceShadow.Screen.gone = false;
        }
    }

    @Test
    public void opponentScreen() {
        d.start();
        d.tapButton(0);
        d.waitFor("the opponents' grid", 10000, () -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT
                && Game.lvl_touch_data[0] != 0 && ScriptManager.ip == 10);
        for (int i = 0; i < 9; i++) assertEquals(i == 0, Game.pers_enableds[i]);

        float[] g = Game.lvl_touch_data;
        // 1.5 cell widths in lands on the second cell, a locked opponent; after a second,
        // main_stat[3] must still be -1 and the grid must still be shown.
        d.tap((int) (g[0] + g[2] * 1.5f), (int) (g[1] + g[3] / 2));
        d.sleep(1000);
        assertEquals(-1, Game.SaveState.main_stat[3]);
        assertEquals(ScriptManager.SCM_LEVEL_SELECT, ScriptManager.script_mode);

        // Half of the grid's top edge is above the grid; each tap there flips main_stat[20]
        // between 1 and 0, and the banner text changes with it.
        d.tap(400, (int) (g[1] / 2));
        d.waitFor("the deal's banner", 5000, () -> Game.SaveState.main_stat[20] == 1);
        assertTrue(Game.levels_top_strs[1].contains("поровну"));
        // the draw thread clears the tap only after OnTouch, so a tap before that would be lost
        d.waitFor("the grid again", 5000, () -> ScriptManager.ip == 10 && MainActivity.touch_x == -1);
        d.tap(400, (int) (g[1] / 2));
        d.waitFor("the deal's banner", 5000, () -> Game.SaveState.main_stat[20] == 0);
        assertTrue(Game.levels_top_strs[1].contains("в порядке очереди"));

        d.back();
        // The menu counts as back once the mode is SCM_MAIN_MENU, its form is running and
        // bmp_state is 2.
        d.waitFor("the main menu", 10000, () -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU
                && UI.main_form.runing() && UI.bmp_state == 2);
    }
}
