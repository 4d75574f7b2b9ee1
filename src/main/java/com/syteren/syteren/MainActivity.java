/*
 * Runs a card game on Android. The activity sizes the screen, shows a logo, and picks a layout
 * with or without Bomda.adView depending on screen width. MySurfaceView starts a DrawThread
 * whenever its surface is created. That thread paints the logo once, calls Init to build Game, and
 * then loops. Each pass it sleeps for a shared base delay, hands buffered touch or key input to
 * Game, ticks the Task objects kept in the static tasks array, and advances the script while no
 * task waits. Finally it redraws only the screen regions that the tasks flagged. UI-thread
 * callbacks reach the loop only through static fields and by interrupting its sleep.
 */
package com.syteren.syteren;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Random;

public class MainActivity extends Activity {
    static {
        // Runs when the class is initialized, so every native method declared here can be resolved
        // before any instance calls it.
        System.loadLibrary("durak_nat");
    }


    public native String native_init();
    public native void take_cards(int[] cards, int player);

    public static AssetManager assets;
    public static SharedPreferences settings;
    /**
     * Stays non-null only until the draw thread has painted it once. onPause reads null here as
     * the sign that Init has run and Game is ready.
     */
    public static Sprite logo_img = null;
    public static MySurfaceView MSV;
    public static Context context;
    static Bomda bmd;

    /**
     * Physical screen size in pixels. On API 19 and up getRealSize includes the system bars. The
     * redraw rectangles in DrawThread are built from these values.
     */
    public static int width, height;
    public static RelativeLayout  rl;

    /**
     * Shows and then clears the shared toast_text. If show_toast is called twice before this runs,
     * the first run shows the second text and the second run finds null and does nothing.
     */
    public static final Runnable show_toast = new Runnable() {
        public void run() {
            if (toast_text != null) {
                Toast toast = Toast.makeText(context, toast_text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                toast_text = null;
            }
        }
    };
    /**
     * Toasts must be shown on the UI thread, so the text is parked in the static field and the
     * runnable is posted there.
     */
    public void show_toast(String str) {
        toast_text = str;
        runOnUiThread(show_toast);
    }

    public static Random rnd;
    static Game game;

    public static int tmp_delay;

    public static String toast_text;
    /**
     * Single-slot input mailbox written by UI-thread callbacks and drained by the draw thread. The
     * value -1 means nothing is pending, and a newer event overwrites one not yet handled.
     */
    public static int keyCode = -1;
    public static int touch_x = -1;
    public static int touch_y = -1;
    public static int touch_act=0;
    /**
     * Bit flags. A task's id_views is ORed into the frame's redraw mask, and when both bits are
     * set the whole surface is redrawn.
     */
    public static final int ID_VIEW_SCENE =1;
    public static final int ID_VIEW_UI_FORM =2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rnd = new Random();
        assets = getResources().getAssets();
        context = getApplicationContext();
        settings = getPreferences(MODE_PRIVATE);
        Display displ = getWindowManager().getDefaultDisplay();
        // getRealSize exists from KitKat on. Older devices fall back to the app window size, which
        // can exclude system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Point size = new Point();
            displ.getRealSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = displ.getWidth();
            height = displ.getHeight();
        }
        logo_img = new Sprite();
        logo_img.bmp = Sprite.loadImage(assets, "logo.png");
        logo_img.setSize(width, height);
        MSV = new MySurfaceView(this);
        DisplayMetrics dm = new DisplayMetrics();
        displ.getMetrics(dm);
        // Converts the width to density-independent pixels. For example, 1080 px at density 2.625
        // is about 411 dp, which takes the branch that wraps MSV in a RelativeLayout with
        // Bomda.adView added first.
        if((width / dm.density) >= 400) {
            bmd = new Bomda(this, true, dm);
            rl = new RelativeLayout(this);
            if(Bomda.adView != null) {
                rl.addView(Bomda.adView, Bomda.adParams);
            }
            rl.addView(MSV);
            setContentView(rl);
        }else {
            bmd = new Bomda(this, false, dm);
            setContentView(MSV);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Before the logo has been drawn, Game has not been initialized, so this pause work only
        // runs afterwards.
        if(logo_img==null){
            if (MSV.drawThread != null) {
                MSV.drawThread.pauseFlag = true;
            }
            if (Game.SaveState.settings_inicialize) {
                Game.SaveState.save_game_settings();
            }
            // Sound is paused only when main_stat[0] equals 1; onResume resumes it under the same
            // test.
            if (Game.SaveState.main_stat[0] == 1) {
			    if (Game.sound_pool != null) Game.sound_pool.autoPause();
            }
            bmd.onPause();
        }
    }
    @TargetApi(19)
    public void hideActionBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
     public void onResume() {
        hideActionBar();
        // Clearing pauseFlag alone would not wake the thread, which may be stuck in its 5000 ms
        // sleep loop. The interrupt breaks that sleep so ticking restarts at once.
        if(MSV.drawThread!=null){
            MSV.drawThread.pauseFlag = false;
            MSV.drawThread.interrupt();
        }
        if (Game.SaveState.main_stat[0] == 1) {
            if (Game.sound_pool != null) Game.sound_pool.autoResume();
        }
        super.onResume();
        bmd.onResume();
    }

    @Override
    protected void onDestroy() {
        if (MSV!=null) {
            if (MSV.drawThread != null) {
                MSV.drawThread.stp();
                MSV.drawThread = null;
            }
        }
        Game.stop_all_sounds();
        Game.onDestroy();
        super.onDestroy();
        bmd.onDestroy();
        // Ends the whole process, so every static field here starts fresh on the next launch
        // instead of surviving in a reused process.
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        boolean ret = false;
        // Back is consumed in every script mode except init and main menu. The key is queued for
        // Game.OnKey, and the draw thread is interrupted so it handles it without waiting out its
        // delay.
        if (pKeyCode == KeyEvent.KEYCODE_BACK && ScriptManager.script_mode != ScriptManager.SCM_INIT && ScriptManager.script_mode != ScriptManager.SCM_MAIN_MENU) {
            MainActivity.keyCode = pKeyCode;
            MSV.drawThread.interrupt();
            ret = true;
        } else ret = super.onKeyDown(pKeyCode, pEvent);
        return(ret);
    }

    /**
     * Capacity of the shared tasks array; Start_ appends without growing it.
     */
    private static final int MAX_TASKS = 20;
    public static final Bitmap.Config BMP_CONFIG_FORMAT = Bitmap.Config.ARGB_8888;
    /**
     * Periodic job ticked by the draw thread. It can chain a nextTask, carry up to four children
     * whose wait and start_delay follow it, and mark which screen region it dirties through
     * id_views.
     */
    static class Task{
        protected int vid=0;
        protected int prioritet=0;
        /**
         * Period in milliseconds. A negative value means the task is never ticked and is left out
         * of the base delay computation.
         */
        private int dly=-1;
        /**
         * Counts base-delay steps since the last run. col_tick is dly divided by the base delay,
         * so with delay 100 and dly 300 the task runs every third step.
         */
        private int tick=0;
        private int col_tick=0;
        /**
         * Run counter. Start_ sets it to -1, so the first run makes it 0, and that is when
         * onFirstRun fires.
         */
        protected int ip;
        private boolean runing = false;
        /**
         * Milliseconds to hold off the first tick; each step the draw thread subtracts the base
         * delay from it.
         */
        public int start_delay;
        /**
         * While any registered task has wait set, NeedWait is true and the script is not advanced.
         */
        public boolean wait = true;
        public Runnable onStop=null;
        public Runnable onFirstRun=null;
        public Task nextTask=null;
        public boolean runing(){
            return(runing);
        }
        public Runnable run;
        Game.GamePerson obj=null;
        private Task[] childs = new Task[5];
        private int col_childs = 0;
        public int id_views = ID_VIEW_SCENE;
        /**
         * Keeps at most childs.length - 1, which is four, children; further ones are dropped.
         */
        public void addChild(Task child){
            if (col_childs<(childs.length-1)) {
                childs[col_childs] = child;
                col_childs++;
            }
        }
        /**
         * Going from waiting to not waiting sets need_check_wait, so the next draw pass
         * re-evaluates whether the script may move on. The new value is copied to children that
         * are running.
         */
        public void setWait(boolean w){
            if(wait && !w){
                need_check_wait=true;
            }
            wait=w;
            for(int i=0; i<col_childs; i++){
                if(childs[i]!=null && childs[i].runing) childs[i].wait = w;
            }
        }
        public Task(){

        }
        public Task(int dly_, Runnable rnb){
            dly = dly_;
            run = rnb;
        }
        public Task(Runnable rnb){
			run = rnb;
	    }
        public void StartDelay(int run_dly_){
            start_delay = run_dly_;
            for(int i=0; i<col_childs; i++){
                if(childs[i]!=null && childs[i].runing) childs[i].start_delay = run_dly_;
            }
        }
        public void Start(int dly_){
            dly = dly_;
            Start_();
        }
        public void Start(){
            Start_();
        }
        public int getTaskDelay(){
            return(dly);
        }

        /**
         * Throws if the task is already running or if the array is blocked. Otherwise it registers
         * the task in the next tasks slot and resets ip and tick, so a restarted task begins from
         * its first run.
         */
        private void Start_(){
            if (runing) {
                throw new NullPointerException("ZOLTAN ALREDY RUNIG");
            }
            if(tasks_blocked){
                throw new NullPointerException("ZOLTAN TASKS BLOCKED");
            }
            runing = true;
            ip = -1;
            tick = 0;
            tasks[col_tasks] = this;
            col_tasks++;
            need_recalc_delays = true;
        }
        /**
         * With avar false, the slot is nulled rather than removed; the draw thread compacts it
         * later. onStop then runs and nextTask is started with this task's wait value. With avar
         * true, the slot, onStop and the chain start are all skipped, and the whole chain is
         * stopped recursively. Both paths clear the links and children.
         */
        public void Stop(boolean avar) {
            if(!avar) {
                if (!runing) {
                    throw new NullPointerException("ZOLTAN ALREDY STOP");
                }
                if (tasks_blocked) {
                    throw new NullPointerException("ZOLTAN TASKS BLOCKED");
                }

                for (int i = 0; i < col_tasks; i++) {
                    if (tasks[i] == this) {
                        tasks[i] = null;
                        break;
                    }
                }
                if (onStop != null) {
                    onStop.run();
                }
                if (nextTask != null) {
                    nextTask.wait = wait;
                    nextTask.Start();
                }
            }else if (nextTask != null) nextTask.Stop(true);
            runing = false;
            obj=null;
            onStop=null;
            nextTask=null;
            onFirstRun=null;
            if(wait) need_check_wait=true;
            start_delay=0;
            for(int i=0; i<col_childs; i++){
                childs[i] = null;
            }
            col_childs=0;
        }
        /**
         * Setting -1 also zeroes the counters. A running task forces a recalculation, since its
         * period feeds the base delay.
         */
        public void TaskDelay(int dly_){
            if(dly!=dly_){
                dly=dly_;
                if(dly==-1) {
                    col_tick=0;
                    tick=0;
                }
                if(runing) need_recalc_delays = true;
            }
        }
    }
    /**
     * True outside the draw thread's tick-and-script phase. While set, Start and Stop(false)
     * throw, so the array is not changed during compaction and drawing.
     */
    private static boolean tasks_blocked=false;
    /**
     * Script mode requested for the next full reset; -1 means no reset is pending. It is consumed
     * by the method of the same name.
     */
    public static int reset_all_tasks=-1;
    public native int nat_do_move(int[] move, int side);

    public native void nat_reset_main_log();
    public native int[] nat_get_main_log();
    public native int[] nat_get_bot_hod(int[] cards, int attack_cards, int[] karts, int side, boolean[] hod_mass);
    public native int[] nat_get_mass_hodov(int[] karts);

    /**
     * optimal_delay is the GCD of all task periods. delay is the base step actually slept, where
     * -1 means no periodic task, and delay2 is the remaining sleep for the current pass.
     */
    private static int optimal_delay;
    private static int delay = 0;
    private static int delay2;
    private static final Task[] tasks = new Task[MAX_TASKS];
    private static int col_tasks = 0;
    private static boolean need_recalc_delays;
    private static boolean need_check_wait = false;
    /**
     * Scratch array for GreatestCommonDivisor, which overwrites its input.
     */
    private static final int[] rc_mass = new int[MAX_TASKS];

    /**
     * Euclid-style GCD over the first len entries, skipping entries that are zero or negative. The
     * array is modified in place. For example, with [300, 200]: min is 200 and 300 % 200 leaves
     * 100. The next round takes min 100, 200 % 100 is 0, every reduced entry is zero, and the
     * result is 100.
     */
    public static int GreatestCommonDivisor(int[] mass, int len){
        int min=Integer.MAX_VALUE;
        int col_d, col_0, i;
        do {
            for (i = 0; i < len; i++) {
                if (min > mass[i] && mass[i] > 0) min = mass[i];
            }
            col_d=0;
            col_0=0;
            for (i = 0; i < len; i++) {
                if(mass[i]!=min && mass[i] > 0) {
                    col_d++;
                    mass[i]%=min;
                    if(mass[i]==0) col_0++;
                }
            }
        }while(col_d!=col_0);
        return(min);
    }

    /**
     * Returns the first registered task of that vid, or null.
     */
    public static Task getFirstTasks(int vid){
        Task ret = null;
        for(int i=0; i<col_tasks; i++){
            if(tasks[i].vid==vid){
                ret = tasks[i];
                break;
            }
        }
        return(ret);
    }

    public static void setWaitFor(int vid_task, boolean _wait){
        for(int i=0; i<col_tasks; i++){
            if(tasks[i]!=null && tasks[i].vid==vid_task) tasks[i].setWait(_wait);
        }
    }
    /**
     * Drives script progression: the draw thread calls Game.nextScriptIteration until this returns
     * true.
     */
    public static boolean NeedWait(){
        for(int i=0; i<col_tasks; i++){
            if(tasks[i]!=null && tasks[i].wait) return(true);
        }
        return(false);
    }

    /**
     * The result has length col_tasks, with matches packed at the front and nulls after them. It
     * returns null when nothing matches, and a negative vid matches every vid.
     */
    public static Task[] getTasks(Game.GamePerson obj, int vid){
        Task ret[];
        int j=0;
        ret = new Task[col_tasks];
        for(int i=0; i<col_tasks; i++){
            if(tasks[i]!=null && tasks[i].obj == obj) if(vid<0 || tasks[i].vid==vid){
                ret[j] = tasks[i];
                j++;
            }
        }
        if(j<=0) ret = null;
         return(ret);
    }
    /**
     * Releases every task from waiting and cuts chains and stop callbacks, so the script can
     * advance immediately without any queued follow-ups starting.
     */
    public static void avar_next_scm(){
        for(int i=0; i<col_tasks; i++){
            tasks[i].wait=false;
            tasks[i].nextTask=null;
            tasks[i].onStop=null;
        }
        need_check_wait = true;
    }

    /**
     * Stops every task with avar, so no onStop or chained task runs. It then empties the array and
     * applies the pending script mode, clearing the request.
     */
    private static void reset_all_tasks(){
        for(int i=0; i<col_tasks; i++) {
            if (tasks[i] != null) {
                tasks[i].Stop(true);
                tasks[i] = null;
            }
        }
        col_tasks=0;
        PicMan.col_aanms=0;
        Clouds.col_clds=0;
        ScriptManager.script_mode = reset_all_tasks;
        reset_all_tasks=-1;
        Game.scr_res=-1;
        need_check_wait=true;
    }
    /**
     * Sets the base delay to the GCD of all non-negative periods and rescales each task's col_tick
     * and tick so its real-time phase is kept.
     */
    private static void RecalcDelays_(){
        int i, col_d, col_tick0;
        Task t;
        col_d=0;
        col_tick0=0;
        for(i=0; i<col_tasks; i++){
            t = tasks[i];
            if(t.dly>=0) {
                if(t.tick==0 || t.prioritet>0)col_tick0++;
                rc_mass[col_d] = t.dly;
                col_d++;
            }
        }
        if(col_d==0) delay=-1;
        else {
            if(col_d>1) optimal_delay = GreatestCommonDivisor(rc_mass, col_d); else optimal_delay = rc_mass[0];
            // A smaller GCD is adopted immediately. A larger one is adopted only when every
            // ticking task is at tick 0 or has prioritet above 0, so no task is caught mid-period.
            if (optimal_delay < delay || col_tick0 == col_d) delay = optimal_delay;
            // A zero base delay would make col_tick divide by zero, so it is replaced by a 500 ms
            // step and the rescale is skipped.
            if (delay == 0) delay = 500;
            else for (i = 0; i < col_tasks; i++) {
                t = tasks[i];
                if (t.dly >= 0) {
                    int old_col_tick = t.col_tick;
                    t.col_tick = t.dly / delay;
                    // Keeps progress proportional. For example, when delay drops from 100 to 50, a
                    // task with dly 300 and tick 2 goes from col_tick 3 to 6 and tick becomes
                    // round(2*6/3) = 4. For a new task both tick and old_col_tick are 0, the float
                    // expression is NaN, and Math.round returns 0.
                    t.tick = Math.round(1.0f * t.tick * t.col_tick / old_col_tick);
                    if(t.tick==t.col_tick) t.tick=0;
                }
            }
        }
    }
    /**
     * The only thread that runs Game logic, ticks tasks and draws. UI callbacks talk to it through
     * static fields and interrupt().
     */
    class DrawThread extends Thread {
        public boolean runFlag = false;
        public boolean pauseFlag = false;
        private SurfaceHolder surfaceHolder;
        public DrawThread(SurfaceHolder surfaceHolder, Resources resources ) {
            super();
            this.surfaceHolder = surfaceHolder;
        }
        /**
         * Clearing runFlag ends both run loops; the interrupt cuts short any sleep so that happens
         * promptly.
         */
        public void stp(){
            runFlag = false;
            interrupt();
        }
        @Override
        public void run() {
            Canvas canvas = null;
            // Retries until the logo is drawn, or ends when the thread is stopped first. A null
            // canvas makes drawFonInit throw, so logo_img stays set; Init runs only after it is
            // freed.
            while(logo_img!=null) {
                if (!runFlag) return;
                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        drawFonInit(canvas);
                        logo_img.free();
                        logo_img = null;
                    }
                } catch (NullPointerException e) {

                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    if (logo_img == null) Init();
                }
            }
            // When the surface is recreated while in the main menu, pending script state is
            // cleared and all tasks are released.
            if(ScriptManager.script_mode==ScriptManager.SCM_MAIN_MENU){
                Game.scr_res=-1;
                UI.reset();
                avar_next_scm();
            }
            need_recalc_delays=true;
            // id_views starts at 255, which has both view bits set, so the first frame redraws the
            // full surface.
            int id_views=255, tmp_y;
            long time=System.currentTimeMillis(), delta_time;
            Task tsk;
            Paint tmp_paint = new Paint();
            tmp_paint.setColor(Color.GREEN);
            tmp_paint.setTextSize((1.0f * height) / 25.0f);
            delay=100;
            need_check_wait=true;
            Rect canv_rect=new Rect();
            Rect tmp_rect;
            while(runFlag) {
                delay2=delay;
                while(true) {
                    boolean intr = false;
                    try {
                        // Sleeps only what is left of the step since time was last reset. With no
                        // periodic task, or while paused, it sleeps in 5000 ms chunks until
                        // interrupted or stopped.
                        if (delay2 != -1 && !pauseFlag) {
                            delta_time = System.currentTimeMillis() - time;
                            if (delta_time < delay2) {
                                delay2 = (int)(delay2 - delta_time);
                                sleep(delay2);
                            }
                        } else do{
                            sleep(5000);
                        }while(runFlag);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        intr=true;
                        // An interrupt restarts the step timer, so input handling does not shorten
                        // the following sleep.
                        time = System.currentTimeMillis();
                    }

                    if (!runFlag) {
                        return;
                    }
                    boolean alrm = false;
                    // Input is consumed here; a true result from Game counts as a reason to
                    // process this wake-up.
                    if (touch_x != -1 && touch_y != -1) {
                        alrm = Game.OnTouch(MainActivity.touch_x, MainActivity.touch_y, touch_act);
                        touch_x = -1;
                        touch_y = -1;
                    }
                    if(MainActivity.keyCode!=-1){
                        alrm = Game.OnKey(MainActivity.keyCode);
                        MainActivity.keyCode=-1;
                    }
                    if (!alrm) alrm = MainActivity.need_check_wait;
                    // an interrupt with nothing to handle just resumes waiting
                    if (intr && !alrm) continue;
                    int col_actual = 0, col_actual0 = 0;
                    time = System.currentTimeMillis();
                    // Start and Stop(false) are allowed only from here until the block below,
                    // which covers task callbacks and script iterations.
                    tasks_blocked = false;
                    // Tasks appended during this pass are not ticked until the next one.
                    int old_col_tasks = col_tasks;
                    for (int i = 0; i < old_col_tasks; i++) {
                        tsk = tasks[i];
                        if (tsk != null && tsk.dly >= 0) {
                            col_actual++;
                            // Holds the task back. With delay 100 and start_delay 250, the task
                            // skips two steps and is ticked on the third.
                            if (tsk.start_delay > 0) {
                                tsk.start_delay -= delay;
                                if (tsk.start_delay > 0) continue;
                            }
                            tsk.tick += 1;
                            if (tsk.tick >= tsk.col_tick) {

                                if (((++tsk.ip) == 0) && tsk.onFirstRun != null) {
                                    tsk.onFirstRun.run();
                                    tsk.onFirstRun = null;
                                }
                                tsk.run.run();
                                tsk.tick = 0;
                                id_views |= tsk.id_views;
                            }

                            // Counts tasks at a period boundary; the check below uses it to decide
                            // whether a larger base delay may be adopted now.
                            if (tsk.tick == 0 || tsk.prioritet > 0) col_actual0++;
                        }
                    }
                    if (optimal_delay != delay) {
                        if (col_actual == col_actual0) need_recalc_delays = true;
                    }
                    // Advances the script until some task waits. A reset requested by a script
                    // step is applied right after that step, before NeedWait is checked again.
                    if(need_check_wait){
                        while(!NeedWait()) {
                            Game.nextScriptIteration();
                            if(reset_all_tasks!=-1) reset_all_tasks();
                        }
                        need_check_wait=false;
                    }
                    int col_del = 0;
                    tasks_blocked=true;
                    for (int i = 0; i < col_tasks; i++) {
                        Task t = tasks[i];
                        if (t == null) {
                            col_del++;
                        }
                    }
                    // Bubbles the null slots to the end while keeping task order, then shrinks the
                    // count. For example, [A, null, B] becomes [A, B] with col_tasks 2.
                    if (col_del > 0) {
                        boolean sorted;
                        do {
                            sorted = true;
                            for (int i = 0; i < (col_tasks - 1); i++) {
                                tsk = tasks[i];
                                if (tsk == null && tasks[i + 1] != null) {
                                    tasks[i] = tasks[i + 1];
                                    tasks[i + 1] = null;
                                    sorted = false;
                                }
                            }
                        } while (!sorted);
                        col_tasks -= col_del;
                        need_recalc_delays = true;
                    }
                    if(need_recalc_delays){
                        RecalcDelays_();
                        need_recalc_delays=false;
                    }
                    // определяем объект Canvas, на котором отображается вся графика
                    if (id_views > 0) {
                        canvas = null;
                        tmp_rect = null;
                        // Only one view bit set locks just its strip above or below UI.bmp_y. Any
                        // other mask leaves tmp_rect null and locks the whole surface.
                        if (id_views == ID_VIEW_SCENE) {
                            tmp_y = UI.bmp_y;
                            canv_rect.set(0, 0, width, tmp_y);
                            tmp_rect = canv_rect;
                        } else if (id_views == ID_VIEW_UI_FORM) {
                            tmp_y = UI.bmp_y;
                            canv_rect.set(0, tmp_y, width, height);
                            tmp_rect = canv_rect;
                        }
                        try {
                            canvas = surfaceHolder.lockCanvas(tmp_rect);
                            // выполняем отрисовку canvas
                            synchronized (surfaceHolder) {
                                if ((id_views & ID_VIEW_SCENE) > 0) {
                                    Game.DrawScene(canvas);
                                    if (Game.RTV.style != Game.RTV.STL_NONE)
                                        canvas.drawBitmap(Game.RTV.bmp, Game.RTV.x, Game.RTV.y, null);
                                    if (Clouds.col_clds > 0)
                                        Clouds.DrawClouds(canvas);
                                    if (UI.btn_act.visible)
                                        canvas.drawBitmap(UI.btn_act.bmp, UI.btn_act.x1, UI.btn_act.y1, null);
                                }
                                if ((id_views & ID_VIEW_UI_FORM) > 0) {
                                    if (UI.bmp_y < MainActivity.height)
                                        canvas.drawBitmap(UI.bmp_ui, 0, UI.bmp_y, null);
                                }
                            }
                        } catch (NullPointerException e) {

                        } finally {
                            if (canvas != null) {
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                            // The mask is cleared even if drawing failed, so only regions dirtied
                            // by later task runs are redrawn.
                            id_views=0;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Scales the logo by the sprite's scale factors. A null canvas makes this throw, and the
     * caller's catch depends on that.
     */
    public static void drawFonInit(Canvas canvas) {
    Bitmap bitmap = logo_img.bmp;
    Matrix tmp_matr = new Matrix();
    tmp_matr.setScale(logo_img.scal_x, logo_img.scal_y);
    tmp_matr.postTranslate(0, 0);
    canvas.drawBitmap(bitmap, tmp_matr, null);
}


    /**
     * Runs on the draw thread once the logo has been shown. It loads the font first and then
     * builds Game.
     */
    public void Init(){

        Game.main_font = Typeface.createFromAsset(assets, "impact.ttf");
        game = new Game();
        Game.Init(this);
    }


    /**
     * Owns the draw thread's life cycle: each surface creation starts a fresh thread and each
     * destruction stops and joins it. It also forwards touches to the thread.
     */
    public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private DrawThread drawThread;

        public void interrupt(){
            drawThread.interrupt();
        }

        public MySurfaceView(Context context) {
            super(context);
            getHolder().addCallback(this);
            getHolder().setFormat(PixelFormat.RGBA_8888);
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Keeps the screen on while the surface exists. A new thread is created each time,
            // because a finished Thread cannot be started again.
            MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            drawThread = new DrawThread(getHolder(), getResources());
            drawThread.runFlag = true;
            drawThread.start();
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Blocks the UI thread until run has returned, retrying join if the wait is itself
            // interrupted, so no drawing happens on a destroyed surface.
            int old_delay = delay;
            delay = 0;
            tmp_delay=0;
            drawThread.stp();
            boolean retry = true;
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            delay = old_delay;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only presses are recorded, so touch_act is always ACTION_DOWN. The interrupt wakes
            // the thread to handle the touch without waiting out the current delay.
            if(event.getAction()==MotionEvent.ACTION_DOWN) {
                touch_act = event.getAction();
                touch_x = (int) event.getX();
                touch_y = (int) event.getY();
                drawThread.interrupt();
            }
            return true;
        }
    }

  }
