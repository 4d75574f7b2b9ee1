package com.syteren.syteren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity in Robolectric as the device would: the surface is created, the main looper
 * idles, and taps and keys reach the view. Used by the start (GameHost) and the tests.
 */
public class GameDriver {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private int toasts_seen;
    public boolean echo_toasts;
    private static volatile Throwable thread_error;

    static {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            thread_error = e;
            e.printStackTrace();
        });
    }

    private static ScriptManager.Script menu_script;

    /** A new start of the game, as after the process was started again. */
    public GameDriver start() {
        start_();
        waitFor("the main menu", 20000, () -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU
                && UI.main_form.runing() && formShown(UI.main_form));
        return this;
    }

    /** A start whose first script, in the main menu's place, is the given one. */
    public GameDriver startWith(ScriptManager.intRunnable script) {
        menu_script = ScriptManager.scs[0];
        ScriptManager.scs[0] = new ScriptManager.Script(ScriptManager.SCM_MAIN_MENU, -1, 99, 99, 99, null, script);
        start_();
        return this;
    }

    private void start_() {
        stopThread();
        resetTasks();
        thread_error = null;
        MainActivity.keyCode = -1;
        ScriptManager.ip = -1;
        MainActivity.touch_x = -1;
        MainActivity.touch_y = -1;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MainActivity.MSV.surfaceCreated(MainActivity.MSV.getHolder());
        toasts_seen = ShadowToast.shownToastCount();
    }

    /** Pauses the game as Android does before its process goes, then starts it again. */
    public GameDriver restart() {
        controller.pause();
        return start();
    }

    public void stop() {
        stopThread();
        resetTasks();
        if (menu_script != null) ScriptManager.scs[0] = menu_script;
        menu_script = null;
    }

    public static Object field(Object obj, String name) {
        try {
            Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj instanceof Class ? null : obj);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void stopThread() {
        if (activity != null && MainActivity.MSV != null) {
            try {
                MainActivity.MSV.surfaceDestroyed(MainActivity.MSV.getHolder());
            } catch (NullPointerException e) {
                // the surface was never created
            }
        }
        activity = null;
    }

    private static void resetTasks() {
        try {
            Method m = MainActivity.class.getDeclaredMethod("reset_all_tasks");
            m.setAccessible(true);
            m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        int n = ShadowToast.shownToastCount();
        if (n != toasts_seen) {
            toasts_seen = n;
            if (echo_toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (thread_error != null) throw new AssertionError("the game's thread failed", thread_error);
    }

    public void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    public void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (mode " + ScriptManager.script_mode
                    + ", ip " + ScriptManager.ip + ")");
            sleep(20);
        }
    }

    public void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MainActivity.MSV.onTouchEvent(ev);
        ev.recycle();
        idle();
    }

    public void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The screen as last drawn. */
    public Bitmap screen() {
        GameSurfaceShadow.Screen s = (GameSurfaceShadow.Screen) MainActivity.MSV.getHolder();
        synchronized (s) {
            return s.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /* ---- the game's own controls ---- */

    /** Taps the middle of a view of the shown form, once the form takes taps. */
    public void tapView(UIForm form, UIForm.UIView v) {
        waitFor("the form", 20000, () -> formShown(form));
        tap(form.x + v.x1 + v.width / 2, UI.bmp_y + form.y + v.y1 + v.height / 2);
    }

    /** Taps main-form button i (0 ИГРАТЬ / OK / КУПИТЬ, 1 МАГАЗИН / УДВОИМ / ОТМЕНА, 2 sound, 3 sort). */
    public void tapButton(int i) {
        tapView(UI.main_form, UI.btns[i]);
    }

    /** Waits for the script to reach the mode. */
    public void waitMode(int mode, long ms) {
        waitFor("script mode " + mode, ms, () -> ScriptManager.script_mode == mode);
    }

    /** From the main menu, picks the opponent on the opponents' screen. */
    public void toOpponent(int nom) {
        tapButton(0);
        waitFor("the opponents' grid", 10000, () -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT
                && Game.lvl_touch_data[0] != 0 && ScriptManager.ip == 10);
        float[] g = Game.lvl_touch_data;
        tap((int) (g[0] + g[2] * (nom % 3 + 0.5f)), (int) (g[1] + g[3] * (nom / 3 + 0.5f)));
    }

    /** Picks the opponent and agrees to the stake. */
    public void newGame(int nom) {
        toOpponent(nom);
        waitMode(ScriptManager.SCM_TORGI, 30000);
        tapButton(0);
    }

    public static boolean userTurn() {
        return ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && ScriptManager.ip == 130
                && Game.GameAPI.is_turn_user() && Game.main_select_move == -1 && formShown(UI.card_form)
                && UI.card_form.getTaskDelay() < 0;
    }

    private static boolean formShown(UIForm form) {
        return UI.bmp_state == 2 && form.runing() && form.enabled && form.touch_task.getTaskDelay() <= 0;
    }

    /** Taps the hand's card; the lower part covers, the top third transfers. */
    public void tapCard(int card, boolean top) {
        for (int i = 1; i < UI.card_btn.length; i++) {
            UIForm.UIButton b = UI.card_btn[i];
            if (b.form != null && b.visible && b.tag == card) {
                // the cards to the right lie over this one
                int w = b.width;
                for (UIForm.UIButton o : UI.card_btn)
                    if (o != null && o.form != null && o.visible && o.x1 > b.x1) w = Math.min(w, o.x1 - b.x1);
                int y = top ? b.height / 6 : b.height * 3 / 5;
                tap(UI.card_form.x + b.x1 + w / 2, UI.bmp_y + UI.card_form.y + b.y1 + y);
                return;
            }
        }
        throw new AssertionError("no button for card " + card);
    }

    public void tapAction() {
        FloatingButton b = UI.btn_act;
        waitFor("the action button", 20000, () -> b.visible && b.get_tek_act() == 0 && b.x1 >= 0);
        tap(b.x1 + b.bmp.getWidth() / 2, b.y1 + b.bmp.getHeight() / 2);
    }

    /**
     * Makes the user's move by a tap: the first card that a move plays, else the action button.
     * Returns the move, or -1 if the game ended first.
     */
    public int playUserMove() {
        waitFor("the user's turn", 60000, () -> userTurn() || ScriptManager.script_mode == ScriptManager.SCM_END_GAME);
        if (ScriptManager.script_mode == ScriptManager.SCM_END_GAME) return -1;
        int[] moves = Game.main_moves;
        for (int m : moves) {
            if ((m & 0xFFFF) < DurakCore.SIZE_COLOD && m >>> 16 != DurakCore.ACT1_PEREVOD) {
                tapCard(m & 0xFFFF, false);
                waitFor("the card's move", 5000, () -> Game.main_select_move != -1);
                return Game.main_select_move;
            }
        }
        tapAction();
        waitFor("the action's move", 5000, () -> Game.main_select_move != -1);
        return Game.main_select_move;
    }

    /** Plays the user's side until the game's result shows. */
    public void playToEnd() {
        while (playUserMove() != -1) {
            waitFor("the move to be played", 20000, () -> !userTurn());
        }
    }
}
