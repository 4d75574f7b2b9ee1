/*
 * Holds the whole card game's shared static state and drives it from one place. Init loads the
 * packed images and sounds and slices a single image array into card faces, card backs, suit
 * icons, faces and banknotes. It then builds the UI, the table, the status strip and the held-item
 * generators. OnTouch, OnKey and DrawScene each branch on ScriptManager.script_mode, and
 * nextScriptIteration steps the current script. Nested classes cover the idle eye task, scripted
 * person actions (GameAPI), the top status strip (RTV), a time-seeded bit reader for shop lots,
 * the card table with its animation task, and saved settings. Init must run before any drawing,
 * touch or sound call, because they read fields that Init sets.
 */
package com.syteren.syteren;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class Game {
    /**
     * Set once by Init; gives the screen size, the assets, the UI thread and the bitmap config
     * used throughout.
     */
    public static MainActivity app;
    /**
     * Passed to the SoundPool constructor as the number of streams that may play at the same time.
     */
    public static final int SOUND_POOL_MAX_STREAMS = 4;

    /**
     * Shared by every random choice in the game: moods, eye twitches, wait phrases, card angles
     * and money shuffles.
     */
    public static final Random rnd = new Random();
    /**
     * Scratch matrix reused by drawing code in several nested classes; each user calls setScale or
     * reset before building its transform, so no state is meant to carry over.
     */
    private static Matrix tmp_matrix = new Matrix();
    /**
     * Figure scale derived in Init as screen height over 280, snapped to exactly 1 within ten
     * percent; it multiplies every person offset, shadow and price tag size.
     */
    public static float picman_scal;
    public static PackIMG pics;
    /**
     * Scratch paint shared by several drawing routines; colour, stroke, style, typeface and
     * anti-aliasing carry over between users, so each routine sets what it needs before drawing.
     */
    private static Paint tmp_paint = new Paint();
    public static Typeface main_font;

    public static final Sprite spr_eye = new Sprite();
    public static final Sprite spr_splitter = new Sprite();


    /**
     * One face per opponent, nine in all, drawn in the level-select grid; Init fills them from the
     * fixed image index 78 onward.
     */
    public static final Bitmap[] faces_bmp = new Bitmap[9];
    /**
     * Banknote values in ascending order; they name the banknote images, and redraw_money walks
     * them from last to first to split a sum greedily.
     */
    public static final int money_noms[] = {10,50,100,200,500,1000,2000,5000};
    /**
     * Banknote bitmaps at the same indices as money_noms, so money_bmps[i] shows money_noms[i].
     */
    private static final Bitmap[] money_bmps = new Bitmap[money_noms.length];

    public static Bitmap fon_game_bmp;
    /**
     * The single table task; its run is move_card_run, and add_card, add_money, money_to, all_to
     * and perevod restart it after setting new targets.
     */
    public static final GameTable tbl = new GameTable(GameTable.move_card_run);
    public static final MiscActionTask miscActionTask = new Game.MiscActionTask();

    /**
     * Hand animation shared by every drop and take action in GameAPI; looked up by name in Init.
     */
    public static PicMan.Animation anim_take_cards;
    public static Sprite fon_menu_spr;

    public static SoundPool sound_pool;
    public static int last_stream_id;
    /**
     * SoundPool ids at the same indices as sound_files; slots with no loaded file keep 0.
     */
    public static final int[] sounds_id = new int[100];
    /**
     * Base volume per sound index. InitSound multiplies the first 22 entries by 4 after loading,
     * and playSound caps the result at 1, so index 1 becomes 2.0 and plays at full volume while
     * index 0 plays at 0.16.
     */
    public static final float[] sounds_vols = {
            0.04F,
            0.5F,
            0.1F,
            0.1F,
            0.1F,
            0.05F,
            0.1F,
            0.1F,
            0.1F,
            0.1F,
            0.03F,
            0.1F,
            0.1F,
            0.1F,
            0.1F,
            0.06F,
            0.015F,
            0.1F,
            0.03F,
            0.01F,
            0.2F,
            0.03F,
            0.1F,
            0.2F,
    };
    /**
     * Sound names looked up inside SNDS.bin, at the same indices as sounds_id and sounds_vols;
     * null entries leave a slot with no sound.
     */
    private static final String[] sound_files = {
            "click0.mp3",
            "click1.mp3",
            "click2.ogg",
            "tic.mp3",
            "buy.mp3",
            null,
            "show_wind.mp3",
            "hide_wind.mp3",
            null,
            null,
            "stuk.mp3",
            null,
            null,
            null,
            null,
            "loss.mp3",
            "gong.mp3",
            null,
            "wave.mp3",
            "jump.mp3",
            "say.mp3",
            "take.mp3",
            "aplod.mp3",
            null,
    };
    /**
     * Count of volume entries that edit_volume scales; stays 0 until InitSound has loaded the
     * pack.
     */
    private static int sounds_loaded = 0;

    public static int main_select_move;
    public static int main_moves[];
    /**
     * Level-select grid geometry shared by draw_levels_scene and OnTouch: [0] left x, [1] top y,
     * [2] cell width, [3] row pitch, [4] margin, [5] press flag. A zero in [0] means the grid has
     * not been drawn yet, and [5] equal to 1 asks the next frame to draw the chosen cell pressed.
     */
    public static final float[] lvl_touch_data = new float[6];
    /**
     * Two header lines for the level-select scene; draw_levels_scene reads both indices, so the
     * array must hold two strings before that scene is drawn.
     */
    public static String levels_top_strs[];
    /**
     * Which of the nine opponents can be picked; OnTouch rejects taps on disabled ones and the
     * grid draws them faded.
     */
    public static final boolean[] pers_enableds = new boolean[9];

    /**
     * Result of the last script run; -1 makes nextScriptIteration pick a fresh random script for
     * the current mode.
     */
    public static int scr_res = -1;
    /**
     * Packed game result read by SaveState.end_game: the low 16 bits hold the outcome and the high
     * bits a multiplier.
     */
    public static int last_move_res;

    /**
     * Game state array shared with DurakCore; entries below SIZE_COLOD are indexed by card, and
     * SaveState writes all of it after main_stat.
     */
    public static final int main_ds[] = new int[DurakCore.SIZE_STATE_ARRAY];
    /**
     * Five rows of move data; row 0 is read by run_add_card and task_add_card when a card lands,
     * so the caller fills it before the drop starts.
     */
    public static final int main_ds_log[][] = new int[5][];
    public static Bitmap cards_bmp[];
    public static Bitmap mast_bmp[];
    public static Bitmap rubah_bmp[];
    public static int card_width;
    public static int card_height;
    /**
     * Opponent names, stakes and figure indices share the opponent number 0..8 that the grid and
     * SaveState.main_stat[3] use.
     */
    public static final String pers_names[] = {"БУРАТИНО","ГАВРЮША","СЕЛЕЗЕНЬ","МЕНТ","АЙБОЛИТ","ЗЕК","Т-800","СМЕРТЬ","ХХХ"};
    /**
     * Minimum stake per opponent, shown in each grid cell.
     */
    public static final int pers_cash[] = {20,50,100,200,500,1000,2000,5000,10000};
    /**
     * Index into PicMan.pers for each opponent's figure; SaveState.set_pers falls back to index 4
     * past the end of this array.
     */
    public static final int pers_pers[] = {33,3,17,12,67,9,19,32,35};
    /**
     * Sound pack; InitSound only reads offsets from it and then drops the reference.
     */
    public static PackIMG snds;

    public static void Init(MainActivity main_app) {
        app = main_app;
        // Example: a 720 px tall screen gives 720/280 ≈ 2.57, while a 300 px one gives 1.07, which
        // the check below snaps to 1.
        picman_scal = app.height* 1.0f/ 280f;
        if(picman_scal>=0.9f && picman_scal<=1.1f)
            picman_scal = 1f;

        app.native_init();

        PicMan.Init(app);
        anim_take_cards = PicMan.findAnimation("LEFT_HAND_TO_BOTTOM");

        // Three packs are opened from the assets: one for the figure renderer, one for pictures
        // and one for sounds.
        PicMan.pimg = new PackIMG(app.assets,"IMG.bin",true);
        pics = new PackIMG(app.assets,"PICS.bin",false);
        snds = new PackIMG(app.assets,"SNDS.bin",false);

        // The names array fixes the index of every bitmap returned below: SIZE_COLOD card faces,
        // nine pairs of backs, four suits, eye, splitter, table background, menu background, then
        // faces and banknotes.
        String[] names =new String[DurakCore.SIZE_COLOD+9*2+4+5+Game.faces_bmp.length+Game.money_bmps.length];//названия элементов
        int pos = 0;
        int i;
        for(i=0;i<DurakCore.SIZE_COLOD;i++)
            names[pos+i] = i+".png";

        pos+=DurakCore.SIZE_COLOD;
        // Backs are interleaved as rN then rN_, so even slots hold each opponent's table back and
        // odd slots the back used for held cards, matching relod_persons.
        for(i=0;i<9;i++)
            names[pos+i*2] = "r"+i+".png";
        for(i=0;i<9;i++)
            names[pos+i*2+1] = "r"+i+"_.png";

        pos+=18;
        for(i=0;i<4;i++)
            names[pos+i] = "m"+i+".png";

        pos+=4;
        names[pos++] = "eye.png";
        names[pos++] = "splitter.png";
        names[pos++] = "fon_tbl.jpg";
        names[pos++] = "mainmenu.jpg";
        for(i=0;i<faces_bmp.length;i++)
            names[pos+i] = "face"+i+".png";
        // Banknote names come straight from money_noms, keeping money_bmps in the same order as
        // the values.
        pos+=faces_bmp.length;
        for (i=0;i<money_noms.length;i++)
            names[pos+i] = "rub"+money_noms[i]+".jpg";
        pos+=money_noms.length;

        // getImages returns the bitmaps in the order of names, so the index arithmetic below must
        // track the layout built above.
        Bitmap[] bmps = pics.getImages(names,false);

        cards_bmp = new Bitmap[DurakCore.SIZE_COLOD];
        for(i=0;i<DurakCore.SIZE_COLOD;i++)
            cards_bmp[i] = bmps[i];

        // pos is rewound to the start of the backs and then walked through the same layout again.
        pos = DurakCore.SIZE_COLOD;
        rubah_bmp = new Bitmap[9*2];
        for(i=0;i<rubah_bmp.length;i++)
            rubah_bmp[i] = bmps[pos+i];

        pos+=18;
        mast_bmp = new Bitmap[4];
        // The suits are read from the fixed index 70, which equals SIZE_COLOD+18 when the deck
        // holds 52 cards.
        for(i=0;i<4;i++)
            mast_bmp[i] = bmps[70+i];
        pos+=4;
        spr_eye.bmp = bmps[pos++];
        spr_splitter.bmp = bmps[pos];

        // Card slots whose image is missing are set to POS_NONE in main_ds.
        for(i=0;i<cards_bmp.length;i++)
            if(cards_bmp[i]==null) main_ds[i] = DurakCore.POS_NONE;

        // Card width and height come from card 4, so that image must exist; RTV and GameTable size
        // everything from these two values.
        card_width = cards_bmp[4].getWidth();
        card_height = cards_bmp[4].getHeight();

        // Restores main_stat and main_ds from preferences before the UI, table and status strip
        // are built.
        SaveState.load_game_settings();

        UI.init_ui();

        pos++;
        // Index 76 is the table background; GameTable.Init also reads mast_bmp and card_width, so
        // it must follow their setup above.
        GameTable.Init(bmps[pos]);

        // RTV.Init uses card_width, card_height and main_font, and Generat_Things.Init prepares
        // the three held-card things that later calls fill.
        RTV.Init();
        UIForm.Init();
        Generat_Things.Init();

        Clouds.InitClouds();

        // Loads every sound once; a later call with init true finds the pack reference cleared and
        // loads nothing.
        InitSound(true);
        GameAPI.sleep_task.prioritet = 1;

        UI.btn_act.visible = false;

        fon_menu_spr = new Sprite();
        pos++;
        fon_menu_spr.bmp = bmps[pos];
        // The menu background is stretched to the full screen size; DrawScene draws it with the
        // sprite's scale.
        fon_menu_spr.setSize(app.width,app.height);

        for(i=0;i<faces_bmp.length;i++)
            faces_bmp[i] = bmps[78+i];
        // Faces use the fixed index 78 while pos runs on from 77, so after this step pos is 86 and
        // the banknotes start at pos+1, index 87, as the name layout puts them.
        pos+=Game.faces_bmp.length;
        for(i=0;i<money_bmps.length;i++)
            money_bmps[i] = bmps[pos+i+1];
        pos+=money_bmps.length;

        // Creates GameAPI.man from the saved figure string, or from the default figure when none
        // is saved.
        SaveState.load_picman();

        PicMan.Thing thing = PicMan.things[201-10];
        GameAPI.ot_help_table = new PicMan.ObjThing(thing);

        // The game starts in the main menu script mode, which DrawScene, OnKey and
        // nextScriptIteration all branch on.
        ScriptManager.script_mode = ScriptManager.SCM_MAIN_MENU;
    }

    public static boolean is_freeAnimTracks(GamePerson obj,int[] mass){
        boolean res = true;
        // Gets the running animation tasks of obj from MainActivity; the returned array ends at
        // its first null, which the loop below relies on.
        MainActivity.Task[] tsks = MainActivity.getTasks(obj, 3);
        if (tsks!=null){
            // Returns false as soon as one running animation holds a track listed in mass; no
            // tasks, or only tasks on other tracks, give true.
            for(int n=0;tsks[n]!=null;n++){
                PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation) tsks[n];
                if(aa.is_busy_tracks(mass)) return false;
            }
        }
        return res;
    }

    public static void onDestroy() {
    }

    public static boolean OnTouch(int tx, int ty, int ta) {
        // Only the initial press is handled; moves and releases return false and are left to the
        // caller.
        if(ta!=MotionEvent.ACTION_DOWN){
            return false;
        }
        else {
            if(ScriptManager.script_mode==ScriptManager.SCM_LEVEL_SELECT){
                // A zero left edge means the grid has not been drawn yet, so no cell can be
                // mapped.
                if(lvl_touch_data[0]==0) return false;
                // Taps below the top of the grid pick an opponent; taps above it toggle the
                // dealing rule shown in the header.
                if(ty>lvl_touch_data[1]) {
                    // Taps left of the grid, or within the margin of the right or bottom edge, are
                    // ignored.
                    if(tx<lvl_touch_data[0]) return false;
                    if(tx>app.width-lvl_touch_data[4]) return false;
                    if(ty>app.height-lvl_touch_data[4]) return false;

                    // Column and row come from dividing the offset by the stored cell width and
                    // row pitch. Example: with left 100, top 130, cell 360 and pitch 192, a tap at
                    // (500, 350) gives column 1, row 1 and opponent 4.
                    int xx = (int) ((tx-lvl_touch_data[0])/lvl_touch_data[2]);
                    int yy = (int) ((ty-lvl_touch_data[1])/lvl_touch_data[3]);
                    int res = yy*3+xx;
                    // Numbers past 8 fall outside the nine opponents, and disabled opponents
                    // cannot be chosen.
                    if(res>8) return false;
                    if(!pers_enableds[res]) return false;
                    SaveState.main_stat[3] = res;
                    // Asks the next draw of the grid to show the chosen cell pressed once;
                    // draw_levels_scene then sets the flag back to 0.
                    lvl_touch_data[5] = 1;//need animation

                }
                else{
                    // Any value other than 1 stops a cell being drawn pressed on the next frame.
                    lvl_touch_data[5] = 99;
                    // main_stat[20] flips between 0 and 1; the header text changes to match, and
                    // the header box colour in draw_levels_scene follows the same flag.
                    if(SaveState.main_stat[20]==0) {
                        SaveState.main_stat[20] = 1;
                        levels_top_strs = new String[]{"Со следующей игры, последние карты с колоды","будут делится между участниками поровну"};
                    }
                    else {
                        SaveState.main_stat[20] = 0;
                        levels_top_strs = new String[]{"Со следующей игры, последние карты с колоды","будут раздаваться участникам в порядке очереди"};
                    }
                }
                // Plays the click, then shortens sleep_task to 10 and clears its wait flag so the
                // script step waiting on it can move on.
                playSound(1,0,1f);
                GameAPI.sleep_task.TaskDelay(10);
                GameAPI.sleep_task.setWait(false);
                return true;
            }

            // In the shop at script step 30 a tap picks one of the three sale figures;
            // UI.user_choice stays -1 when no figure is hit.
            if(ScriptManager.script_mode==ScriptManager.SCM_MAGAZINE && ScriptManager.ip==30){
                UI.user_choice = -1;
                for(int i=0;i<3;i++) {
                    GamePerson gp = ScriptManager.tmp_gps[i];
                    if (gp==null) continue;
                    // The hit box runs from x1 across the figure's scaled width and from y1 up by
                    // 180 scaled units, since y1 sits at the figure's base.
                    if(tx<gp.x1 || tx>gp.x1+gp.width*picman_scal) continue;
                    if(ty>gp.y1 || ty<gp.y1-180*picman_scal) continue;
                    float delt = 0.005f*app.height;
                    // The picked figure is nudged right and up by half a percent of the screen
                    // height as press feedback.
                    gp.set_position(gp.x1+delt,gp.y1-delt);
                    UI.user_choice = i;
                    playSound(1,0,1f);
                    GameAPI.sleep_task.TaskDelay(10);
                    GameAPI.sleep_task.setWait(false);
                    return true;
                }
                return false;
            }
            // Otherwise the touch goes to the first task returned by getFirstTasks(5), which is
            // treated as a UIForm, but only while UI.bmp_state is 2.
            MainActivity.Task tsk = MainActivity.getFirstTasks(5);
            if(tsk!=null){
                if(UI.bmp_state==2){
                    UIForm frm = (UIForm) tsk;
                    // The form bitmap is drawn UI.bmp_y lower, so the touch y is shifted into form
                    // space before testing.
                    int tmp_y = ty-UI.bmp_y;
                    if (frm.enabled && frm.touch_task.getTaskDelay()<=0){
                        //проверка по кнопке вне квадрата
                        if(UI.btn_act.visible && UI.btn_act.enabled
                                && UI.btn_act.get_tek_act()==0 && tx>UI.btn_act.x1 && tx<UI.btn_act.x1+UI.btn_act.bmp.getWidth()
                                && ty>UI.btn_act.y1 && ty<UI.btn_act.y1+UI.btn_act.bmp.getHeight()){
                            // A press on the action button outside the form is recorded as the
                            // pressed button, and the form's touch task delay of 600 blocks
                            // further touches until it runs out.
                            frm.pressed_fb = UI.btn_act;
                            frm.touch_task.TaskDelay(600);
                            return true;
                        }
                        //если точка в квадрате и задержка по touch закончилась
                        if(frm.contains(tx,tmp_y)){
                            // Coordinates are passed relative to the form's own origin, and the
                            // form decides whether the touch is used.
                            return frm.onTouch(tx-frm.x,tmp_y-frm.y);
                        }
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public static boolean OnKey(int keyCode) {
        // In the init and main menu modes the key is left to the caller; in every other mode it is
        // handled here and true is returned.
        if(ScriptManager.script_mode!= ScriptManager.SCM_INIT && ScriptManager.script_mode!= ScriptManager.SCM_MAIN_MENU) {
            // Each running mode moves to its own stop mode, and any unlisted mode stops the game
            // loop.
            if (ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT) {
                ScriptManager.script_mode = ScriptManager.SCM_STOP_LEVEL_SELECT;
            }
            else if(ScriptManager.script_mode==ScriptManager.SCM_BEGGAR){
                ScriptManager.script_mode = ScriptManager.SCM_STOP_BEGGAR;
            }
            else if(ScriptManager.script_mode==ScriptManager.SCM_MAGAZINE){
                ScriptManager.script_mode = ScriptManager.SCM_STOP_MAGAZINE;
            }
            else {
                ScriptManager.script_mode = ScriptManager.SCM_STOP_GAME;
            }
            // Clearing scr_res makes the next script iteration pick a new script for the stop
            // mode.
            scr_res = -1;
            app.avar_next_scm();
            return true;
        }
        return false;
    }

    private static void edit_volume() {
        // Scales the first sounds_loaded volumes in place; InitSound reaches this only on its
        // first loading run, so each volume is multiplied once.
        for(int i=0;i<sounds_loaded;i++){
            sounds_vols[i] *= 4;
        }
    }

    public static void InitSound(boolean init){
        try {
            // All sounds live in one asset file; each is loaded from the shared descriptor at the
            // asset's start offset plus that sound's offset inside the pack.
            AssetFileDescriptor afd = app.assets.openFd("SNDS.bin");
            FileDescriptor fd = afd.getFileDescriptor();
            long s_off = afd.getStartOffset();
            if(init){
                // Maps animation sound slots to sound indices, with -1 for none; these values are
                // set only when init is true.
                PicMan.animations_sounds[1] = -1;
                PicMan.animations_sounds[2] = -1;
                PicMan.animations_sounds[3] = 10;
                PicMan.animations_sounds[4] = 17;
                PicMan.animations_sounds[5] = 6;
                PicMan.animations_sounds[6] = 19;

                // The pool allows SOUND_POOL_MAX_STREAMS streams at once on the music stream.
                sound_pool = new SoundPool(SOUND_POOL_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0) ;
                if(snds!=null){
                    int[][] offsets_and_sizes = snds.get_offsets_and_sizes(sound_files);
                    // The pack reference is cleared after its offsets are read, so a later call
                    // skips loading.
                    snds = null;
                    for(int i=0;i<offsets_and_sizes.length;i++){
                        // A sound whose offset comes back as -1 is not loaded and keeps id 0.
                        if(offsets_and_sizes[i][0]>-1)
                            sounds_id[i] = sound_pool.load(fd, s_off+offsets_and_sizes[i][0], offsets_and_sizes[i][1],1);
                    }
                    // Marks the first 22 volume entries for the x4 scaling in edit_volume; entries
                    // 22 and 23 keep their listed values.
                    sounds_loaded = 22;
                    edit_volume();
                }
            }
            // With init false the method only opens and closes the descriptor.
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int playSound(int id,int repeat,float rate){
        // main_stat[0] non-zero turns sound on; with it at 0 nothing plays and 0 is returned.
        if(SaveState.main_stat[0]!=0) {
            float vol = sounds_vols[id];
            if(vol>1f) vol = 1f;
            // The same volume goes to both channels at priority 0; repeat is passed as the loop
            // count and rate as the playback rate. The stream id is kept so stop_all_sounds can
            // reach it.
            last_stream_id = sound_pool.play(sounds_id[id], vol, vol, 0, repeat, rate);
            return last_stream_id;
        }
        return 0;
    }

    public static int playSound(int id,int repeat,float rate,float volm){
        if(SaveState.main_stat[0]!=0) {
            // Example: index 18 has base 0.03, scaled to 0.12 at load; with volm 0.5 it plays at
            // 0.06.
            float vol = sounds_vols[id]*volm;
            if(vol>1f) vol = 1f;
            last_stream_id = sound_pool.play(sounds_id[id], vol, vol, 0, repeat, rate);
            return last_stream_id;
        }
        return 0;
    }

    public static void stop_all_sounds(){
        // Stops the stream ids from last_stream_id down to last_stream_id-4; ids of 0 or less are
        // skipped, and streams started earlier keep playing.
        for(int i=0;i<5;i++){
            int tmp = last_stream_id-i;
            if(tmp>0)
                sound_pool.stop(tmp);
        }
    }

    private static final Runnable run_hide_action_bar = new Runnable() {
        @Override
        public void run() {
            Game.app.hideActionBar();
        }
    };
    public static void hide_action_bar(){
        // Hiding the action bar changes views, so the work is posted to the UI thread.
        app.runOnUiThread(run_hide_action_bar);
    }

    /**
     * Runs when the take-cards hand animation ends and empties hand 0 of the receiver. For cards
     * rather than money it refreshes the user's hand (POS_USR) or the cpu strip (POS_BOT) and
     * rebuilds the held-cards thing for the new count.
     */
    private static Runnable run_on_stop_anim_hand = new Runnable() {
        @Override
        public void run() {
            GameAPI.get_person(GameTable.after_pos).picman.clearHand(0);
            if(!GameTable.is_money_moving) {
                if(GameTable.after_pos==DurakCore.POS_USR)//взял ли юзер со стола или кпу
                    UI.ui_update_cards(true);
                else if(GameTable.after_pos==DurakCore.POS_BOT)
                    RTV.update(RTV.STL_CPU_CARDS);

                // The count is read back from main_ds so the held-cards picture matches the hand
                // after the take; generate_card_thing skips the redraw when the count is
                // unchanged.
                int col = DurakCore.get_col_cards(Game.main_ds, GameTable.after_pos);
                Generat_Things.generate_card_thing(GameTable.after_pos,col);
            }
        }
    };

    // вставляет пробел после каждых трех цифр
    public static String IntToStr(int val){
        // Example: 1234567 becomes "1 234 567". Counting from the end, a space goes in before
        // every third digit, so a value whose digit count is a multiple of three, such as 100,
        // gets a leading space as well.
        StringBuilder sb = new StringBuilder(20);
        sb.append(val);
        int col = 0;
        for(int i=sb.length()-1;i>=0;i--){
            if(++col>=3){
                col = 0;
                sb.insert(i," ");
            }
        }
        return sb.toString();
    }

    private static void draw_levels_scene(Canvas canvas){
        tmp_paint.setAntiAlias(true);
        // The game font is used only on screens wider than 800 px; narrower screens get the
        // default typeface.
        tmp_paint.setTypeface(app.width>800?main_font:Typeface.DEFAULT);
        int clr_dk_green = Color.rgb(0,100,0);
        canvas.drawColor(clr_dk_green);
        // All margins scale with screen height, and the horizontal margin equals the vertical one.
        float mrg_y = 0.04f*app.height;
        float mrg_x = mrg_y;
        float mrg_y2 = 0.5f*mrg_y;
        float title_height = 0.1f*app.height;
        float rect_w = app.width-2f*mrg_x;
        // The three rows share the height left after the margins and title. Example at 720 px:
        // margin 28.8, gap 14.4 and title 72 give rows of 177.6 at a pitch of 192. They start at
        // 129.6 and end 28.8 above the bottom.
        float rect_h = (app.height-3f*mrg_y-title_height-2f*mrg_y2)/3f;
        float lw = 0.01f*app.height;
        if(lw<2) lw = 2;
        tmp_paint.setStrokeWidth(lw);
        RectF rect = new RectF(mrg_x,mrg_y,mrg_x+rect_w,mrg_y+title_height);
        // The header is orange while main_stat[20] is 0 and light grey while it is 1.
        int rect_clr = SaveState.main_stat[20]==0?Color.rgb(250,100,0):Color.rgb(220,220,220);
        UIForm.drawRoundRect(canvas,tmp_paint,rect,0xFF000000,rect_clr);
        // The left fifth of the header holds the player's money, split from the rule text by a
        // vertical line.
        float cash_width = 0.2f*rect_w;
        canvas.drawLine(mrg_x+cash_width,mrg_y,mrg_x+cash_width,mrg_y+title_height,tmp_paint);
        tmp_paint.setStrokeWidth(1);
        tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float ts = 0.023f*rect_w;
        tmp_paint.setColor(0xFF000000);
        tmp_paint.setTextSize(ts);
        for(int i=0;i<2;i++)
            canvas.drawText(levels_top_strs[i],1.5f*mrg_x+cash_width,1.2f*ts+mrg_y+i*ts,tmp_paint);

        //сумма игрока с тенью
        float ts1 = 0.035f*rect_w;
        tmp_paint.setTextSize(ts1);
        // The player's money from main_stat[2], spaced by IntToStr and suffixed with the currency
        // letter.
        String str = IntToStr(SaveState.main_stat[2])+"р.";
        float tw = UIForm.getTextWidth(str,tmp_paint);
        float dx = 0.05f*ts1;
        if(dx<1) dx = 1;
        // Draws the money in white, then a black copy shifted by dx, with dx at least one pixel.
        for(int i=0;i<2;i++){
            tmp_paint.setColor(i==0?0xFFFFFFFF:0xFF000000);
            float dx_ = i==0?0:dx;
            canvas.drawText(str,dx_+mrg_x+(cash_width-tw)/2f,dx_+mrg_y+1.2f*ts1,tmp_paint);
        }

        int[] clrs_flag = new int[3];
        clrs_flag[0] = Color.rgb(180,180,180);
        clrs_flag[1] = Color.rgb(0,150,250);
        clrs_flag[2] = Color.rgb(250,50,50);
        int[] clrs_flag_d = new int[3];
        // Darker shades of the row colours are used for disabled text and for the pressed cell.
        clrs_flag_d[0] = PicMan.GetDarkerColor(clrs_flag[0],30);
        clrs_flag_d[1] = PicMan.GetDarkerColor(clrs_flag[1],30);
        clrs_flag_d[2] = PicMan.GetDarkerColor(clrs_flag[2],30);
        String[] pers_pars = new String[3];
        pers_pars[0] = "Ставка от : ";
        pers_pars[1] = "Память : ";
        pers_pars[2] = "Расчет игры : ";
        tmp_paint.setStrokeWidth(0.7f*lw);
        // Rows begin below the title with one margin between; each row is drawn as one rounded
        // box.
        float start_y = 2f*mrg_y+title_height;
        for(int i=0;i<3;i++){
            float y = start_y+i*(rect_h+mrg_y2);
            rect.set(mrg_x,y,mrg_x+rect_w,y+rect_h);
            UIForm.drawRoundRect(canvas,tmp_paint,rect,0xFF000000,clrs_flag[i]);
        }

        float rules_str_w = 0.04f*rect_w;
        // A narrow strip on the left is kept for the rotated row labels, and the rest is split
        // into three boxes per row.
        float box_w = (rect_w-rules_str_w)/3f;
        float mrg_box = 0.05f*rect_h;
        float face_size = rect_h-2f*mrg_box;
        // The face sits at the right of each box, and its text uses the width left of the face.
        float text_space = box_w-mrg_box-face_size;
        float tts = 0.2f*text_space;
        dx = 0.08f*tts;
        if(dx<1) dx = 1;
        for(int x=0;x<3;x++){
            float x_ = mrg_x+rules_str_w+x*box_w;
            for(int y=0;y<3;y++){
                // The opponent number is row*3+column, the same formula OnTouch uses to turn a tap
                // into an opponent.
                int pers_nom = y*3+x;
                float y_ = start_y+y*(rect_h+mrg_y2);
                //запоминаем сетку для OnTouch
                if(lvl_touch_data[0]==0){
                    // Records the first cell's corner, the cell width and the row pitch including
                    // the gap, once per run while [0] is 0; OnTouch then maps taps with these
                    // values.
                    lvl_touch_data[0] = x_;
                    lvl_touch_data[1] = y_;
                    lvl_touch_data[2] = box_w;
                    lvl_touch_data[3] = rect_h+mrg_y2;
                    lvl_touch_data[4] = mrg_x;
                }
                float tx = 0;
                // The chosen cell is drawn pressed once: a darker box, contents shifted by dx, and
                // the flag reset so the next frame draws it normally.
                if(SaveState.main_stat[3]==pers_nom && lvl_touch_data[5]==1){
                    rect.set(x_+mrg_box,y_+mrg_box,x_+box_w-mrg_box,y_+rect_h-mrg_box);
                    UIForm.drawRoundRect(canvas,tmp_paint,rect,clrs_flag_d[y],clrs_flag_d[y]);
                    tx = dx;
                    lvl_touch_data[5] = 0;
                }
                tmp_paint.setStrokeWidth(0.7f*lw);
                tmp_paint.setColor(0xFF000000);
                canvas.drawLine(x_,y_,x_,y_+rect_h,tmp_paint);
                float tmp_x = tx+x_+box_w-mrg_box;
                Bitmap bmp = faces_bmp[pers_nom];
                // The face is scaled to fit a face_size square with its aspect kept, right-aligned
                // in the box and centred vertically.
                float scal = Math.min(face_size/bmp.getWidth(),face_size/bmp.getHeight());
                tmp_matrix.setScale(scal,scal);
                tmp_matrix.postTranslate(tmp_x-bmp.getWidth()*scal,tx+y_+mrg_box+(face_size-bmp.getHeight()*scal)/2f);
                // Disabled opponents are drawn at alpha 50 of 255.
                tmp_paint.setAlpha(pers_enableds[pers_nom]?255:50);
                canvas.drawBitmap(bmp,tmp_matrix,tmp_paint);
                tmp_paint.setStrokeWidth(1);
                tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
                tmp_paint.setTypeface(app.width>800?main_font:Typeface.DEFAULT);
                String name = pers_names[pers_nom];
                tmp_paint.setTextSize(tts);
                tw = UIForm.getTextWidth(name,tmp_paint);
                tmp_x = tx+x_+(text_space-tw)/2f;
                if(tmp_x<x_+mrg_box) tmp_x = x_+mrg_box;
                // An enabled name gets a black pass and a white pass shifted by dx; a disabled
                // name gets only one pass, in the darker row colour.
                for(int i=0;i<2 && (i!=1 || pers_enableds[pers_nom]);i++){
                    tmp_paint.setColor(i==0?(pers_enableds[pers_nom]?0xFF000000:clrs_flag_d[y]):0xFFFFFFFF);
                    float f = i==0?0:dx;
                    canvas.drawText(name,f+tmp_x,f+tx+y_+1.2f*tts,tmp_paint);
                }
                tmp_paint.setTypeface(Typeface.DEFAULT);
                ts1 = 0.12f*rect_h;
                tmp_paint.setTextSize(ts1);
                tmp_paint.setColor(pers_enableds[pers_nom]?0xFF000000:clrs_flag_d[y]);
                float tmp_y = tx+y_+1.2f*ts1+1.3f*tts;
                String[] strs = new String[4];
                // Lines: minimum stake, memory value and game-level label from AI; opponent 8
                // keeps only the stake line.
                strs[0] = pers_pars[0]+pers_cash[pers_nom]+"р";
                strs[1] = pers_pars[1]+AI.get_pers_member(pers_nom);
                strs[2] = pers_pars[2];
                strs[3] = AI.get_pers_level(pers_nom);
                if(pers_nom==8){
                    strs[1] = null;
                    strs[2] = null;
                    strs[3] = null;
                }
                // Null lines are skipped, so opponent 8 shows a single line.
                for(int i=0;i<strs.length;i++)
                    if(strs[i]!=null)
                        canvas.drawText(strs[i],tx+x_+mrg_box,i*1.2f*ts1+tmp_y,tmp_paint);
            }
        }

        //вертикальные подписи строк
        tmp_paint.setTypeface(app.width>800?main_font:Typeface.DEFAULT);
        // Row labels are drawn after rotating the canvas by -90 degrees around the bottom-left
        // margin point, so they read upward along the strip.
        tmp_paint.setStrokeWidth(1);
        tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        ts1 = 0.14f*rect_h;
        tmp_paint.setTextSize(ts1);
        String[] strs = new String[3];
        strs[0] = "52 КАРТЫ";
        strs[1] = "ПЕРЕВОДНОЙ";
        strs[2] = "ПОДКИДНОЙ";
        canvas.save();
        float sx = mrg_x;
        float sy = app.height-mrg_y;
        canvas.rotate(-90,sx,sy);
        for(int i=0;i<3;i++){
            boolean enbl = false;
            for(int i2=0;i2<3;i2++)
                enbl |= pers_enableds[(2-i)*3+i2];
            tmp_paint.setColor(enbl?0xFF000000:clrs_flag_d[2-i]);
            tw = UIForm.getTextWidth(strs[i],tmp_paint);
            canvas.drawText(strs[i],i*(rect_h+mrg_y2)+sx+(rect_h-tw)/2f,1.2f*ts1+sy,tmp_paint);
        }
        canvas.restore();
        tmp_paint.setAntiAlias(false);
    }

    public static void DrawScene(Canvas canvas){
        // Three scenes: the level grid, the main menu background, or the table scene with persons.
        if(ScriptManager.script_mode==ScriptManager.SCM_LEVEL_SELECT){
            draw_levels_scene(canvas);
        }
        else if(ScriptManager.script_mode==ScriptManager.SCM_MAIN_MENU){
            tmp_matrix.setScale(fon_menu_spr.scal_x,fon_menu_spr.scal_y);
            // Filtered painting from GameTable.paint is used only while the menu UI task is not
            // running.
            canvas.drawBitmap(fon_menu_spr.bmp,tmp_matrix,UI.misc_ui_task.runing()?null:GameTable.paint);
        }
        else{
            // The game scene paints the per-opponent background, then the table, the beggar bitmap
            // in beggar mode, then persons.
            canvas.drawBitmap(fon_game_bmp,0,0,null);
            if(GameTable.visible) GameTable.Draw(canvas);
            if(ScriptManager.script_mode==ScriptManager.SCM_BEGGAR)
                canvas.drawBitmap(GameAPI.beggar_bmp,GameAPI.beggar_matrix,GameTable.paint);
            // Only the player and cpu are drawn, plus the three sale figures in the shop.
            int len = ScriptManager.script_mode==ScriptManager.SCM_MAGAZINE?5:2;
            for(int i=0;i<len;i++){
                GamePerson gp;
                if(i<2) gp = i==0?GameAPI.man:GameAPI.cpu;
                else gp = ScriptManager.tmp_gps[i-2];
                // Persons parked past the right edge are skipped; set_pers places new opponents at
                // width+1 until a script moves them in.
                if(gp.x1>app.width) continue;
                if(gp.have_shadow){
                    gp.shadow_rect.set(gp.x1,gp.y1,gp.x1+gp.scal_width,gp.y1+gp.scal_height);
                    tmp_paint.setColor(0xFF444444);
                    tmp_paint.setStyle(Paint.Style.FILL);
                    canvas.drawOval(gp.shadow_rect,tmp_paint);
                }
                // Canvas resizing and rebuilding of a figure are done here lazily, once per flag,
                // just before drawing.
                if(gp.picman.need_recalc_canvas){
                    gp.picman.RecalcCanvasSize_ONE_CALL_FROM_DRAW();
                    gp.setBmp(gp.picman.main_bmp);
                }
                if(gp.picman.need_rebuild)
                    gp.picman.Rebuild_ONE_CALL();
                float dx;
                float sc;
                // A mirrored figure uses a negative x scale and the draw_dx2 offset, so it flips
                // around its own centre.
                if(gp.mirror){
                    dx = picman_scal*gp.draw_dx2;
                    sc = -1;
                }
                else{
                    dx = picman_scal*gp.draw_dx1;
                    sc = 1;
                }
                tmp_matrix.setScale(picman_scal*sc,picman_scal);
                // Vertical placement adds the animation's current offset anim_dy[0] to draw_dy
                // before scaling.
                tmp_matrix.postTranslate(gp.x1+dx,gp.y1+(gp.draw_dy+gp.picman.anim_dy[0])*picman_scal);
                canvas.drawBitmap(gp.picman.main_bmp,tmp_matrix,null);
                // Sale figures get their lot's price tag drawn at a small scaled offset from their
                // top-left.
                if(i>1)
                    canvas.drawBitmap(MagazineLot.lots[i-2].bmp,gp.x1+5*picman_scal,gp.y1+8*picman_scal,null);
            }
        }
    }

    private static void setNextScript(){
        // Picks a random script for the current mode and restarts it at instruction 0.
        ScriptManager.tek_script = ScriptManager.getRandomScript(ScriptManager.script_mode,0,0);
        ScriptManager.ip = 0;
    }

    public static void nextScriptIteration(){
        // Any result other than -1 keeps the same script, so the next call resumes it where its ip
        // points.
        if(scr_res==-1) setNextScript();
        scr_res = ScriptManager.tek_script.run.run();
    }

    /**
     * Idle task shared by the game: each tick it first handles wait prompts, then runs one of two
     * eye actions on the player or cpu. An action sets a frame, waits, then restores it over two
     * ticks, and a new action is drawn after idle_delay.
     */
    static class MiscActionTask extends MainActivity.Task{
        static final int misc_rnds[] = {200,40};//моргание глазами, дерганье зрачками
        private static final int eye_tracks[] = {7};
        private int mode = -1;
        private int phase = 0;
        /**
         * Time at which the current wait for the user began; 0 means no wait is being counted.
         */
        public long user_wait_time = 0;
        public long delta;
        private int idle_delay;

        public MiscActionTask()
        {
            // Task settings: vid 2, prioritet 1, and a first tick after one second.
            vid = 2;
            prioritet = 1;
            idle_delay=1000;

            TaskDelay(idle_delay);

            run = new Runnable(){
                @Override
                public void run() {
                    //пока ход человека в игре - бот может поторопить его репликой
                    if(DurakCore.get_pers_turn(Game.main_ds)!= DurakCore.POS_USR || UI.bmp_state!=2 || ScriptManager.script_mode!= ScriptManager.SCM_GAME_LOOP){
                        // The wait clock runs only while it is the user's turn, UI.bmp_state is 2
                        // and the game loop script is active; otherwise it is cleared.
                        user_wait_time = 0;
                    }
                    else{
                        if(user_wait_time==0){
                            user_wait_time = System.currentTimeMillis();
                        }
                        else {
                            Clouds.Cloud cld = GameAPI.cpu==null?null:GameAPI.cpu.cloud;
                            //если бот говорит - отсчет начинается заново
                            if(cld!=null && cld.runing()){
                                // A speech cloud still showing from the cpu restarts the count, so
                                // prompts never overlap the cpu's own speech.
                                user_wait_time = 0;
                                return;
                            }

                            // At most one phrase is chosen per tick; each later check runs only
                            // while none is set.
                            String scr_to_quest = null;
                            delta = System.currentTimeMillis()-user_wait_time;

                            // At script step 130 a queued dialog line in dlg_str[2] goes first and
                            // is consumed. After five seconds there is a two in three chance of a
                            // wait phrase, falling back to phrase type 0.
                            if(ScriptManager.ip==130){
                                if(scr_to_quest==null && AI.DialogModule.dlg_str[2]!=null){
                                    scr_to_quest = AI.DialogModule.dlg_str[2];
                                    AI.DialogModule.dlg_str[2] = null;
                                }
                                if(scr_to_quest==null && delta>5000 && Game.rnd.nextInt(3)>0){
                                    scr_to_quest = AI.DialogModule.get_wait_phrase_1();
                                    if(scr_to_quest==null) scr_to_quest = AI.DialogModule.get_wait_phrase_0();
                                }
                            }
                            // After twelve seconds any step has a one in two chance per tick of
                            // one of fifteen fixed prompts, picked as one of three groups of five.
                            if (scr_to_quest==null && delta>12000 && Game.rnd.nextInt(2)==1){
                                int r2 = Game.rnd.nextInt(3);
                                if(r2==0) scr_to_quest = ScriptManager.RndStr("Долго ждать?","Пошевелись!","Чего ждем?","Ну же!","Сделай что-нибудь уже!");
                                if(r2==1) scr_to_quest = ScriptManager.RndStr("Ну и?","Действуй!","Мы будем играть нет??","Я только тебя жду!","Ты что уснул?");
                                if(r2==2) scr_to_quest = ScriptManager.RndStr("Хватит спать!","Ты тут?","Ты играешь?","Играем или тупить будем?","Шевели булками!");
                            }
                            if(scr_to_quest!=null){
                                // The cloud is started without a wait flag so the script is not
                                // held, and the wait clock restarts.
                                Game.GameAPI.Say(GameAPI.cpu,scr_to_quest).setWait(false);
                                user_wait_time = 0;
                            }
                        }
                    }

                    // A missing figure forces a new action choice, so a freed person is never
                    // touched.
                    if(obj==null || obj.picman==null) mode = -1;
                    if(mode==-1){
                        // PicMan.rnd2 draws the action from the misc_rnds weights, and the phase
                        // restarts at 0.
                        mode = PicMan.rnd2(misc_rnds,misc_rnds.length);
                        phase = 0;
                    }

                    // Blink: phase 0 sets eye frame 0 and waits 200, 400 or 600 ms. Phase 1
                    // restores the frame from getEyeKadr(true) and falls through to the idle
                    // delay.
                    if(mode==0){//моргание
                        if(phase==0){
                            obj = getRandomPerson();
                            if(obj==null) {mode = -1;return;}
                            obj.picman.setEyeKadr(false,(byte)0);
                            obj.picman.need_rebuild = true;
                            // (1 + 0..2) * 200 gives 200, 400 or 600 ms.
                            int tim = (1+Game.rnd.nextInt(3))*200;
                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        if(phase==1){
                            obj.picman.setEyeKadr(false,(byte)obj.picman.getEyeKadr(true));
                            obj.picman.need_rebuild = true;
                        }
                    }

                    if(mode==1){//дерганье зрачками
                        if(phase==0){
                            obj = getRandomPerson();
                            if(obj==null) {mode = -1;return;}
                            // The loop below keeps drawing a pupil frame from 0..3 until it
                            // differs from the current one.
                            int tmp = obj.picman.getPupilKadr(false);
                            byte k;
                            while((k=(byte)Game.rnd.nextInt(4))==tmp);

                            obj.picman.setPupilKadr(false,k);
                            obj.picman.need_rebuild = true;
                            // Holds the new pupil for 600, 1200 or 1800 ms before phase 1 restores
                            // it.
                            int tim = (1+Game.rnd.nextInt(3))*600;
                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        if(phase==1){
                            // The pupil is restored only when test(2, obj) passes, so a running
                            // eye animation is left alone.
                            if(test(2,obj)){
                                byte tmp = (byte) obj.picman.getPupilKadr(true);
                                obj.picman.setPupilKadr(false,tmp);
                                obj.picman.need_rebuild = true;
                            }
                        }
                    }

                    // After a finished action, or a tick with nothing to do, waits idle_delay and
                    // chooses a new action on the next tick.
                    TaskDelay(idle_delay);
                    mode = -1;
                }
            };
        }

        @Override
        public void Stop(boolean avar) {
            // Clearing the action state makes the next start begin with a fresh action choice.
            mode = -1;
            phase = 0;
            obj = null;
            super.Stop(avar);
        }

        /**
         * Codes 1 and 2 apply the same checks: eye part present, eye frame not 0, and no running
         * animation on the eye track; any other code gives false.
         */
        private static boolean test(int usl,GamePerson gp){
            boolean res = false;
            if(usl==1){
                if(gp.picman.parts[7]!=null){
                    if(gp.picman.getEyeKadr(false)!=0){
                        if (Game.is_freeAnimTracks(gp,eye_tracks)){
                            res = true;
                        }
                    }
                }
            }
            else if(usl==2) {
                if(gp.picman.parts[7]!=null){
                    if(gp.picman.getEyeKadr(false)!=0){
                        if (Game.is_freeAnimTracks(gp,eye_tracks)){
                            res = true;
                        }
                    }
                }
            }
            return res;
        }

        private GamePerson getRandomPerson(){
            // Player or cpu with equal chance; either may be null, which the callers handle by
            // choosing again.
            int r = Game.rnd.nextInt(2);
            return r==0?GameAPI.man:GameAPI.cpu;
        }
    }

    static class GameAPI{

        public static Bitmap beggar_bmp;
        public static final Matrix beggar_matrix = new Matrix();
        /**
         * Person whose money drop is in progress; run_add_money compares it with man to choose the
         * money's side.
         */
        private static GamePerson money_pers;
        public static GamePerson cpu;
        public static GamePerson man;
        public static float pos_scene_x1;
        public static float pos_scene_x2;
        public static float pos_scene_y;
        public static PicMan.ObjThing ot_help_table;

        /**
         * Walk state is held in statics, so only one walk runs at a time, and a new walk_to
         * replaces the previous target.
         */
        private static GamePerson walk_man;
        private static float walk_need_x;
        private static float walk_need_y;
        private static float walk_speed;
        private static MainActivity.Task walk_aa;
        /**
         * Four word forms of the 13 rank names, chosen by padeg in get_card_name and indexed by
         * card%13.
         */
        private static final String card_nmn_str[][] = {
                {"двойка","тройка","четверка","пятерка","шесть","семь","восемь","девять","десять","валет","дама","король","туз"},
                {"двойку","тройку","четверку","пятерку","шестерку","семерку","восьмерку","девятку","десятку","вальта","даму","короля","туза"},
                {"двойкой","тройкой","четверкой","пятеркой","шестеркой","семеркой","восьмеркой","девяткой","десяткой","вальтом","дамой","королем","тузом"},
                {"двойки","тройки","четверки","пятерки","шестерки","семерки","восьмерки","девятки","десятки","вальтов","дам","королей","тузов"},
        };
        /**
         * Suit names indexed by card/13.
         */
        private static final String card_mst_str[] = {"буби","черви","крести","пики"};
        /**
         * Sleep timer used by scripts; its run stops the task only when its ip is above 0, and
         * sleep() sets ip to 0 whenever it extends a running sleep.
         */
        private static MainActivity.Task sleep_task = new MainActivity.Task(
                new Runnable(){
                    @Override
                    public void run() {
                        if(sleep_task.ip>0 && sleep_task.runing()){
                            sleep_task.Stop(false);
                        }
                    }
                }
        );

        /**
         * Reads main_ds_log[0]: [1] position (POS_USR updates the user's hand, anything else the
         * cpu strip), [2] card, [3] slot, [4] count for the hand thing, [5] the card it lies on.
         * The row must be filled before the hook fires.
         */
        private static final Runnable run_add_card = new Runnable() {
            @Override
            public void run() {
                Generat_Things.generate_card_thing(main_ds_log[0][1],main_ds_log[0][4]);
                Game.tbl.add_card(main_ds_log[0][1],main_ds_log[0][2],main_ds_log[0][3],main_ds_log[0][5]);
                if(main_ds_log[0][1]== DurakCore.POS_USR)
                    UI.ui_update_cards(true);
                else
                    RTV.update(RTV.STL_CPU_CARDS);
            }
        };
        /**
         * Hook for money drops; the side comes from whether the dropping person is the player.
         */
        private static final Runnable run_add_money = new Runnable() {
            @Override
            public void run() {
                Game.tbl.add_money(money_pers==man);
            }
        };
        /**
         * One-shot variant of run_add_card used by drop_card_on_table_fast; it stops itself after
         * its first run.
         */
        private static MainActivity.Task task_add_card = new MainActivity.Task(
                new Runnable(){
                    @Override
                    public void run() {
                        Generat_Things.generate_card_thing(main_ds_log[0][1],main_ds_log[0][4]);
                        Game.tbl.add_card(main_ds_log[0][1],main_ds_log[0][2],main_ds_log[0][3],main_ds_log[0][5]);
                        if(main_ds_log[0][1]== DurakCore.POS_USR)
                            UI.ui_update_cards(true);
                        else
                            RTV.update(RTV.STL_CPU_CARDS);
                        task_add_card.Stop(false);
                    }
                }
        );

        /**
         * Hook at frame 1 of the take animation. It puts the table-pile thing in hand 0 of the
         * receiver and plays the take sound. It then redraws the thing for pos 0 with the table
         * count, or -1 to draw banknotes, and clears the table.
         */
        private static final Runnable run_take_from_table = new Runnable() {
            @Override
            public void run() {
                GameAPI.get_person(GameTable.after_pos).picman.SetThing(0,Generat_Things.thing_cards[2]);
                Game.playSound(21,0,0.7f);
                Generat_Things.generate_card_thing(0,GameTable.is_money_moving?-1:GameTable.col_on_table);//для бабла отрицательное число
                Game.tbl.reset_body();
            }
        };

        /**
         * Each tick moves the walker by walk_speed on each axis separately. Once both gaps are
         * under one step it snaps to the target and stops both the walk animation and itself.
         * Example: speed 10 and a 25 px gap move 10, then 10, then snap the last 5.
         */
        private static final MainActivity.Task walk_tsk = new MainActivity.Task(
                new Runnable() {
                    @Override
                    public void run() {
                        float tx = walk_man.x1;
                        float ty = walk_man.y1;

                        float dx = tx-walk_need_x;
                        float dy = ty-walk_need_y;
                        float mdx = Math.abs(dx);
                        float mdy = Math.abs(dy);
                        if(mdx>=walk_speed){
                            if(dx<0) tx=tx+walk_speed;
                            else tx=tx-walk_speed;
                        }
                        if(mdy>=walk_speed){
                            if(dy<0) ty=ty+walk_speed;
                            else ty=ty-walk_speed;
                        }
                        if(mdx<walk_speed && mdy<walk_speed){
                            tx = walk_need_x;
                            ty = walk_need_y;
                            walk_aa.Stop(false);
                            walk_tsk.Stop(false);
                        }
                        walk_man.x1 = tx;
                        walk_man.x2 = walk_man.width+tx;
                        walk_man.y1 = ty;
                        walk_man.y2 = walk_man.height+ty;
                    }
                }
        );

        /**
         * The first character is a flag read by setMood: '+' sets need_reset_kadrs so frames
         * return to default afterwards, '-' leaves them as the animation ends. The rest is the
         * animation name.
         */
        private static final String[] neg_anims = {
                "-SIT_DOWN",
                "-DESPAIR",
                "-DESPAIR+HANDS",
                "+DONT-KNOW",
                "+ПЛЕЧИ",
                "+HAND_WIN",
        };

        private static final String[] pos_anims = {
                "+JUMP",
                "+JUMP2",
                "+JUMP+HANDS",
                "+ПЛЕЧИ",
                "+HAND_WIN",
        };

        /**
         * Mouth and eye frames for each mood 0..4, indexed by the clamped mood.
         */
        private static byte[] mood_mouth = {
                4,
                3,
                0,
                2,
                2,
        };

        private static byte[] mood_eyes = {
                3,
                4,
                1,
                2,
                2,
        };

        public static void close_cpu_cloud(){
            // cpu may be null, and the cloud is stopped only while it is running.
            Clouds.Cloud cloud = (cpu==null)?null:cpu.cloud;
            if (cloud!=null && cloud.runing()) {
                cloud.Stop(false);
            }
        }

        /**
         * Draws banknote nom_mny into slot nom of the beggar bitmap. The canvas is turned -90
         * degrees, so notes stand across the bitmap height. Drawings build up until prepare_beggar
         * erases the bitmap.
         */
        public static void draw_beggar_money(int nom,int nom_mny){
            Canvas canv = new Canvas(GameAPI.beggar_bmp);
            canv.rotate(-90);

            // Each note is scaled so its length equals the bitmap height.
            float scal = 1f*beggar_bmp.getHeight()/Game.money_bmps[nom_mny].getWidth();
            tmp_matrix.reset();
            tmp_matrix.setScale(scal,scal);
            float scal_h = scal*Game.money_bmps[nom_mny].getHeight();
            // Six slots fill the width: six note widths plus five equal gaps, so slot nom starts
            // at nom*(note width + gap).
            float dx = (beggar_bmp.getWidth()-6*scal_h)/5;
            tmp_matrix.postTranslate(-scal*Game.money_bmps[nom_mny].getWidth(),nom*(scal_h+dx));
            canv.drawBitmap(Game.money_bmps[nom_mny],tmp_matrix, GameTable.paint);
        }

        public static boolean is_hod_user(){
            return DurakCore.get_pers_hod(Game.main_ds)== DurakCore.POS_USR;
        }

        public static boolean is_turn_user(){
            return DurakCore.get_pers_turn(Game.main_ds)== DurakCore.POS_USR;
        }

        public static void show_toast(String str){
            Game.app.show_toast(str);
        }

        /**
         * Cards run 13 per suit. Example: card 14 gives rank index 1 and suit index 1, and when
         * suit 1 is the trump the trump word replaces the suit name.
         */
        public static String get_card_name(int crd,boolean need_mast,int padeg){
            int nmn = crd%13;
            String res = card_nmn_str[padeg][nmn];
            if(need_mast){
                int mst = (crd/13);
                int czr_mst = DurakCore.get_czr_mst(Game.main_ds);
                res += " "+(mst==czr_mst?"козырь":card_mst_str[mst]);
            }
            return res;
        }

        /**
         * Takes a free active animation from PicMan's pool, binds it to the person with the repeat
         * count, and starts it only when asked; reset_to_def sets need_reset_kadrs.
         */
        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start, boolean reset_to_def){
            PicMan.ActiveAnimation aa = PicMan.getFreeActiveAnimation();
            aa.Set(man, anim, repeat);
            aa.need_reset_kadrs = reset_to_def;
            if(start) aa.Start();
            return aa;
        }

        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start){
            return SetAnimation(man,anim,repeat,start,true);
        }

        public static void sleep(int time){
            // Sets the wait flag, then either starts the timer or, if one is running, replaces its
            // delay and resets its ip so it runs the full new time.
            sleep_task.setWait(true);
            if(!sleep_task.runing()) sleep_task.Start(time);
            else {
                sleep_task.TaskDelay(time);
                sleep_task.ip = 0;
            }
        }

        public static void reset_sleep(boolean stp){
            // Clears the wait flag; with stp set it also stops a running timer.
            sleep_task.setWait(false);
            if(stp && sleep_task.runing()) sleep_task.Stop(false);
        }

        /**
         * A to_pers of null sends the money to POS_NONE, man to POS_USR and cpu to POS_BOT. Any
         * other person leaves after_pos unchanged.
         */
        public static MainActivity.Task drop_money_on_table(GamePerson from_pers, GamePerson to_pers){
            money_pers = from_pers;
            // These three tests are separate; when to_pers is null the later comparisons can still
            // match if man or cpu is null.
            if(to_pers==null) GameTable.after_pos = DurakCore.POS_NONE;
            if(to_pers==man) GameTable.after_pos = DurakCore.POS_USR;
            if(to_pers==cpu) GameTable.after_pos = DurakCore.POS_BOT;
            return _go_hand(from_pers,0,run_add_money,null);
        }

        /**
         * Card drops fire run_add_card at frame 0 of the hand animation, so main_ds_log[0] must be
         * filled before this call.
         */
        public static MainActivity.Task drop_card_on_table(GamePerson gp){
            return _go_hand(gp,0,run_add_card,null);
        }

        /**
         * Skips the hand animation: track 3 is set to frame 3 and the card is added by
         * task_add_card 10 ms later. null is returned, so callers have no task to wait on.
         */
        public static MainActivity.Task drop_card_on_table_fast(GamePerson gp){
            gp.picman.kadrs[3] = 3;
            gp.picman.need_rebuild = true;
            task_add_card.Start(10);
            return null;
        }

        /**
         * Takes fire run_take_from_table at frame 1 and empty the hand through
         * run_on_stop_anim_hand when the animation ends.
         */
        public static MainActivity.Task take_from_table(GamePerson gp){
            return _go_hand(gp,1,run_take_from_table,Game.run_on_stop_anim_hand);
        }

        /**
         * Drops set pupil frame 3 and takes set pupil frame 1, and either way there is a one in
         * six chance of a new default eye frame 1..4.
         */
        private static MainActivity.Task _go_hand(GamePerson gp,int hook_kdr,Runnable hook_run,Runnable on_stop_run){
            if(on_stop_run==null){
                gp.picman.setPupilKadr(false,(byte)3);
                if(Game.rnd.nextInt(6)==1) gp.picman.setEyeKadr(true,(byte)(Game.rnd.nextInt(4)+1));
            }
            else{
                gp.picman.setPupilKadr(false,(byte)1);
                if(Game.rnd.nextInt(6)==1) gp.picman.setEyeKadr(true,(byte)(Game.rnd.nextInt(4)+1));
            }
            PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation) SetAnimation(gp, Game.anim_take_cards,1,true,true);
            if(hook_run!=null) aa.setHook(hook_kdr,hook_run);
            aa.onStop = on_stop_run;
            return aa;
        }

        public static GamePerson get_person(int pers){
            // Any value other than POS_USR yields cpu.
            return pers== DurakCore.POS_USR?man:cpu;
        }

        public static GamePerson get_opp_person(int pers){
            // Only POS_BOT yields man.
            return pers== DurakCore.POS_BOT?man:cpu;
        }

        public static void walk_to(GamePerson man, float x, float y, boolean hand_anim) {
            walk_man = man;
            walk_need_x = x;
            walk_need_y = y;
            // Speed is one percent of screen width per tick, with a tick every 25 ms; the figure
            // faces left when the target is left of it.
            walk_speed = app.width/100;
            walk_man.mirror = x<walk_man.x1;
            // With hand_anim false the last walk animation is left out of the random choice.
            int tmp = PicMan.walk_anim.length-(hand_anim?0:1);
            PicMan.Animation anim = PicMan.walk_anim[Game.rnd.nextInt(tmp)];
            walk_aa = SetAnimation(walk_man, anim,-1,true,true);
            walk_tsk.setWait(true);
            walk_tsk.Start(25);
        }

        /**
         * Shortcuts to Say_ with a duration of 500 or 1000 and after_wait true by default. SayW
         * and the two-flag form can set the cloud's wait flag.
         */
        public static MainActivity.Task Say(GamePerson obj, String str){return Say(obj,str,500,true);}
        public static MainActivity.Task SayW(GamePerson obj, String str,int t){return Say_(obj,str,t,true,true,true);}
        public static MainActivity.Task Say(GamePerson obj, String str,int t){return Say_(obj,str,t,true,true,false);}
        public static MainActivity.Task Say(GamePerson obj, String str,int t,boolean after_wait){return Say_(obj,str,t,after_wait,true,false);}
        public static MainActivity.Task Say(GamePerson obj, String str,boolean start){return Say_(obj,str,1000,true,start,false);}
        public static MainActivity.Task Say(GamePerson obj, String str,boolean start, boolean wait){return Say_(obj,str,1000,true,start,wait);}

        /**
         * Stops the speaker's current cloud, takes a free cloud, sets the trimmed text and
         * duration, and records it on the speaker. A null speaker gets a cloud that is not
         * recorded anywhere.
         */
        public static MainActivity.Task Say_(GamePerson obj, String str, int t, boolean after_wait, boolean start, boolean wt){
            if(obj != null && obj.cloud!=null) obj.cloud.Stop(false);
            Clouds.Cloud cld = Clouds.getFreeCloud();
            cld.SetPars(obj,str.trim(),t,after_wait);
            cld.wait = wt;
            if(start) cld.Start();
            if(obj!=null) obj.cloud = cld;
            return cld;
        }

        public static void addMood(GamePerson obj,int add, boolean need_anim){
            // The change is relative to the stored mood; setMood clamps the result to 0..4.
            setMood(obj,obj.mood+add,need_anim);
        }

        public static void setMood(GamePerson obj, int md,boolean need_anim){
            // delta_md is measured before clamping. Example: mood 4 plus 2 gives 6, which clamps
            // back to 4, yet the faces still change and, since the delta is 2, a happy animation
            // may still play.
            int delta_md = md-obj.mood;
            if (delta_md==0) return;
            obj.setMood(md);

            boolean have_mouth = obj.picman.parts[8]!=null;
            boolean have_eyes = obj.picman.parts[7]!=null;

            if(have_mouth){
                // Mouth frame 4 is swapped for 3 in seven of ten cases, and a figure with a mouth
                // also gets a random eye frame 1..4.
                int mk = mood_mouth[obj.mood];
                if(mk== 4){
                    if(Game.rnd.nextInt(10)>2) mk= 3;
                }
                SetKadr(obj,true,8,mk);
                if(have_eyes) obj.picman.setEyeKadr(true,(byte) (Game.rnd.nextInt(4)+1));
            }
            else if(have_eyes) obj.picman.setEyeKadr(true,mood_eyes[obj.mood]);

            if(have_eyes){
                // A one in a hundred chance sets eye frame 0 as the default.
                if(Game.rnd.nextInt(100)==1){
                    SetKadr(obj,true,7,0);
                }
                if(obj.mood<-1 && Game.rnd.nextInt(3)==1){
                    obj.picman.setPupilKadr(true,(byte)1);
                }
            }

            // An animation plays only when the mood moves by two or more, taken from pos_anims for
            // a rise and neg_anims for a fall. It must pass testAnimation with 0.
            if(need_anim && Math.abs(delta_md)>1){
                String[] str_anims = delta_md>0?pos_anims:neg_anims;
                int r = Game.rnd.nextInt(str_anims.length);
                String str = str_anims[r];

                boolean z = str.charAt(0)=='+';
                PicMan.Animation anim = PicMan.findAnimation(str.substring(1));
                // The animation waits before the script goes on, and the '+' flag decides whether
                // frames reset afterwards.
                if(obj.picman.testAnimation(anim)==0) {
                    PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation) SetAnimation(obj, anim, 1, true);
                    aa.setWait(true);
                    aa.need_reset_kadrs = z;
                }
            }
        }

        public static void SetKadr(GamePerson man, boolean def, int track, int kadr){
            // With def set the frame also becomes the track's default; either way the figure is
            // flagged for a rebuild.
            man.picman.kadrs[track] = kadr;
            if(def) man.picman.setDefKadr(track, kadr);
            man.picman.need_rebuild=true;
        }
    }

    /**
     * Status strip at the top right: either the cpu's cards or the player's cash, with an optional
     * stake or statistics box. Everything is drawn into bmp, which update repaints only for the
     * current style.
     */
    public static class RTV{
        public static final int STL_NONE = 0;
        public static final int STL_CPU_CARDS = 1;
        public static final int STL_CASH_ONLY = 2;
        public static final int STL_CASH_AND_KON = 3;
        public static final int STL_CASH_AND_INFO = 4;

        /**
         * update(stl) repaints only when stl equals this style, so updates meant for another style
         * are dropped.
         */
        protected static int style = STL_NONE;
        public static int x;
        public static int y;
        public static int width;
        public static int height;
        public static int dx;
        public static int dy;
        public static int crd_width;
        private static float crd_scal_x;
        private static float crd_scal_y;
        private static final Canvas canvas = new Canvas();
        public static Bitmap bmp;
        private static float cash_ts;
        private static float kon_ts;
        public static float rect_kon_line_width;
        private static float shadow_dx;
        private static final String str_na_konu = "на кону";

        private static final Matrix matrix = new Matrix();
        private static final RectF rect_kon = new RectF();
        private static final RectF rect_info = new RectF();
        private static final Paint paint = new Paint();

        private static int cash_tek;
        private static int cash_need;
        private static int cash_dx;
        private static int col_iters;
        private static String cash_str;
        private static String kon_str;
        private static String cash_delta_str;
        private static float delta_x;
        private static float delta_dx;

        public static void set_strs(String cash,String kon){
            cash_str = cash;
            kon_str = kon;
        }

        public static void set_kon_str(String kon){kon_str = kon;}

        public static void Init() {
            paint.setAntiAlias(true);
            paint.setTypeface(main_font);

            // Strip height is a fifth of the screen; its width runs from a margin left of the
            // banner area to the screen edge.
            height = app.height/5;
            dy = (int) (0.05f*height);
            dx = dy;

            width = app.width-Bomda.banner_width-dx*2;
            // Cards are scaled to the strip height. Example: a strip 144 high with 71x96 cards
            // gives a card width of 106.
            crd_width = (int) (height*1.0f*card_width/card_height);
            crd_scal_x = crd_width*1f/card_width;
            crd_scal_y = height*1f/card_height;

            x = app.width-width-dx;

            y = dy;
            bmp = Bitmap.createBitmap(width, height, app.BMP_CONFIG_FORMAT);
            canvas.setBitmap(bmp);

            // Cash text takes 14 percent of the strip width, and its shadow is offset by 6 percent
            // of that size.
            cash_ts = 0.14f*width;
            shadow_dx = cash_ts*0.06f;

            float wid = 0.25f*width;
            kon_ts = 0.26f*wid;
            float hei = kon_ts*2.2f;
            rect_kon_line_width = 0.03f*wid;
            if(rect_kon_line_width<1) rect_kon_line_width = 1;
            // The stake box fills the right quarter of the strip, and the statistics box is 1.3
            // times wider; both are inset by half the line width.
            rect_kon.set(width-wid-rect_kon_line_width/2f, rect_kon_line_width/2f, width-rect_kon_line_width/2f, hei);
            rect_info.set(width-1.3f*wid-rect_kon_line_width/2f, rect_kon_line_width/2f, width-rect_kon_line_width/2f, hei);
        }
        public static void set_style(int stl){
            style = stl;
            update(stl);
        }

        public static void update(int stl){
            if(style==stl){
                // Each repaint starts from a transparent bitmap.
                bmp.eraseColor(0);
                if(style==STL_CPU_CARDS) {
                    int col_cpu_cards = DurakCore.get_col_cards_bot(Game.main_ds);
                    // The spacing divides the free width by cards+1 when the cards fit, or by
                    // cards-1 when they do not, so the step turns negative and the cards overlap.
                    // Example: width 600, cards 100 wide: four cards step 40, eight step -28.
                    int step_dx = (width-crd_width*col_cpu_cards)/(col_cpu_cards+(width-crd_width*col_cpu_cards>0?1:-1));
                    // The gap never exceeds the margin dx.
                    if(step_dx>dx) step_dx=dx;
                    int[] cards = DurakCore.get_mass_card_for(Game.main_ds, DurakCore.POS_BOT);//карты на руках бота
                    if(cards!=null){
                        for(int i=0;i<cards.length;i++){
                            matrix.setScale(crd_scal_x, crd_scal_y);
                            // Cards are laid from the right edge leftward and clamped at x 0.
                            int tmp = (width-crd_width-(crd_width+step_dx)*i);
                            if(tmp<0) tmp=0;
                            matrix.postTranslate(tmp, 0);
                            canvas.drawBitmap(Game.cards_bmp[cards[i]],matrix,null);
                        }
                    }
                }
                else if(style==STL_CASH_ONLY || style == STL_CASH_AND_KON || style==STL_CASH_AND_INFO){
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(cash_ts);
                    paint.setColor(0xFF000000);
                    float ty = cash_ts*0.8f;
                    canvas.drawText(cash_str,0,ty,paint);
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawText(cash_str,shadow_dx,shadow_dx+ty,paint);
                    // The delta text shows only while the cash animation runs, green for gains and
                    // red for losses at partial alpha.
                    if(cash_delta_str!=null && cash_task.runing()){
                        paint.setColor(cash_dx>0?Color.rgb(0,150,0):0xFFFF0000);
                        paint.setAlpha(150);
                        canvas.drawText(cash_delta_str,delta_x,ty,paint);
                    }

                    // A box is added only for the stake style with a stake string, or the info
                    // style while main_ds[3] is not -1.
                    if(!(style==STL_CASH_AND_KON && kon_str!=null || style==STL_CASH_AND_INFO && main_ds[3]!=-1))
                        return;
                    String[] strs = new String[2];
                    RectF rf = rect_kon;
                    boolean align_center = true;

                    // A stake string takes priority, so it shows even in the info style.
                    if(kon_str!=null){
                        rf = rect_kon;
                        strs[0] = str_na_konu;
                        strs[1] = kon_str;
                        align_center = true;
                    }
                    else {
                        rf = rect_info;
                        int[] res = SaveState.get_pers_games_info(SaveState.main_stat[3]);
                        // Statistics for the chosen opponent show only after at least one game,
                        // and they are left-aligned.
                        if(res[0]>0){
                            strs[0] = "ВСЕГО: "+res[0];
                            strs[1] = "ПОБЕД: "+res[1];
                            align_center = false;
                        }
                    }
                    if(strs[0]!=null){
                        paint.setStrokeWidth(rect_kon_line_width);
                        UIForm.drawRoundRect(canvas,paint,rf,0xFF000000,0xFFFFFFFF);
                        paint.setTextSize(kon_ts);
                        paint.setStyle(Paint.Style.FILL);
                        for(int i=0;i<2;i++){
                            // Left-aligned text uses the line width as its inset, and centred text
                            // uses its own measured width.
                            float tw = align_center?UIForm.getTextWidth(strs[i],paint):rect_kon_line_width;
                            canvas.drawText(strs[i],rf.left+(align_center?(rf.width()-tw)/2f:tw),rf.top+(i+1)*kon_ts*0.9f,paint);
                        }
                        paint.setStrokeWidth(1);
                    }
                }
            }
        }

        /**
         * Switches the strip to cash only and animates from tek_sum to tek_sum+add_sum in at most
         * 30 steps. Example: adding 250 gives 30 steps of 8, and the last tick snaps to the exact
         * total.
         */
        public static MainActivity.Task start_cash_anim(int tek_sum, int add_sum){
            if(style!=STL_CASH_ONLY) set_style(STL_CASH_ONLY);
            RTV.cash_tek = tek_sum;
            RTV.cash_need = tek_sum+add_sum;
            int cash_delta = RTV.cash_need-RTV.cash_tek;
            RTV.col_iters = Math.min(30,Math.abs(cash_delta));
            RTV.cash_dx = cash_delta/col_iters;
            paint.setTextSize(cash_ts);
            paint.setStyle(Paint.Style.FILL);
            // The delta text starts just right of the current cash text and drifts right by 0.4
            // percent of the width per tick.
            RTV.delta_x = 1f*UIForm.getTextWidth(Game.IntToStr(cash_tek)+"р",paint);
            RTV.delta_dx = 0.004f*width;
            RTV.cash_delta_str = (add_sum>0?"+":"")+Game.IntToStr(add_sum);
            cash_task.setWait(true);
            cash_task.Start(50);
            return RTV.cash_task;
        }

        /**
         * Ticks every 50 ms and stops itself when the step count reaches 0, dropping the delta
         * text.
         */
        private static final MainActivity.Task cash_task = new MainActivity.Task(new Runnable() {
            @Override
            public void run() {
                cash_tek += cash_dx;
                delta_x += delta_dx;
                col_iters--;
                if(col_iters<=0){
                    cash_tek = cash_need;
                    cash_delta_str = null;
                    cash_task.Stop(false);
                }
                // The tick sound plays on odd remaining counts, every other step.
                if(col_iters%2==1) Game.playSound(3, 0, 1f);

                cash_str = Game.IntToStr(cash_tek)+"р";
                RTV.update(RTV.STL_CASH_ONLY);
            }
        });
    }

    /**
     * Deterministic bit buffer used to pick shop lots. add_bits appends each value in the fewest
     * bits that hold max_val-1, lowest bit first. prepare shuffles some positions, and nextInt
     * reads groups back as bounded numbers, wrapping at the end of the buffer.
     */
    static class BuildBits{
        private static boolean[] bits = new boolean[512];
        private static int get_pos,length;
        public static void reset(){
            for(int i=0;i<bits.length;i++){
                bits[i] = false;
            }
            length = 0;
            get_pos = 0;
        }
        /**
         * Swaps each even position i from 4 with position length-i while i stays below length/2-2.
         * Example: length 20 swaps 4 with 16 and 6 with 14.
         */
        public static void prepare(){
            get_pos = 0;
            int len = length/2-2;
            for(int i=4;i<len;i+=2){
                boolean tb = bits[i];
                bits[i] = bits[length-i];
                bits[length-i] = tb;
            }
        }
        /**
         * The bit count is the exponent of the smallest power of two not below max_val. Example:
         * val 5 with max 7 writes 3 bits, 1, 0, 1; a max below 2 writes nothing.
         */
        public static void add_bits(int val,int max_val){
            if(max_val<2) return;
            int msk = 1;
            int col = 0;
            while(msk<max_val){
                msk<<=1;
                col++;
            }
            for(int i=0;i<col;i++){
                int tmp = val>>>i;
                tmp = tmp&1;
                bits[length] = tmp==1;
                length++;
                // Writing wraps to the start after 512 bits.
                if(length>=bits.length) length = 0;
            }
        }
        /**
         * Reads the same bit count, first bit highest. The raw value is below twice max_val, so
         * one subtraction always brings it into 0..max_val-1.
         */
        public static int nextInt(int max_val){
            if(max_val<2) return 0;
            int msk = 1;
            int col = 0;
            while(msk<max_val){
                msk<<=1;
                col++;
            }
            int res = 0;
            for(int i=0;i<col;i++){
                int tmp = bits[get_pos]?1:0;
                res = res+tmp;
                res<<=1;
                get_pos++;
                if(get_pos>=length)
                    get_pos=0;
            }
            res>>>=1;
            // Example: max 6 reads 3 bits; 1, 1, 1 gives 7, which becomes 1, and the read position
            // steps back so the last bit is reused.
            if(res>=max_val){
                res -= max_val;
                if(get_pos>0) get_pos--;
            }
            return res;
        }
    }

    /**
     * Three shop lots, each either a single body piece or a built garb, with a price and a price
     * tag bitmap.
     */
    static class MagazineLot{
        public static final MagazineLot[] lots = new MagazineLot[] {new MagazineLot(),new MagazineLot(),new MagazineLot()};

        /**
         * Indices into PicMan.bt_s of the pieces that may be offered.
         */
        private static final int[] bt_lots = PicMan.magazine_lots;
        private static final int[] tmp_arr = new int[100];
        private static int col_tmp_arr;
        private static final Canvas canv = new Canvas();
        /**
         * Marks, per prepare_lots run, which entries of bt_lots have been used, so no piece is
         * offered twice.
         */
        private static boolean[] used_bt;
        Bitmap bmp;
        PicMan.BodyTail bt = null;
        PicMan.Garb garb = null;
        boolean ch_garb;
        boolean ch_pers;
        int price;

        /**
         * Fills tmp_arr with the unused bt_lots indices on the given track, keeping only pieces
         * whose bpars[1][2] equals filter unless filter is -1.
         */
        private static void fill_arr(int track,int filter){
            col_tmp_arr = 0;
            for(int i=0;i<bt_lots.length;i++){
                if(!used_bt[i]){
                    PicMan.BodyTail b = PicMan.bt_s[bt_lots[i]];
                    if(b.track!=track) continue;
                    if(filter!=-1 && b.bpars[1][2]!=filter) continue;
                    tmp_arr[col_tmp_arr] = i;
                    col_tmp_arr++;
                }
            }
        }

        public static void prepare_lots(){
            //набор лотов зависит только от текущего времени
            BuildBits.reset();
            // The inputs are quarter-hour, month, ten-minute block, week, day, weekday,
            // five-minute block, day of year and hour. The lots therefore stay the same within a
            // five-minute window and change after it.
            Calendar cl = new GregorianCalendar();
            int min = cl.get(Calendar.MINUTE);
            // Example: minute 37 adds 2 in 2 bits, 3 in 3 bits and 7 in 4 bits.
            BuildBits.add_bits(min/15, 4);
            BuildBits.add_bits(cl.get(Calendar.MONTH), 12);
            BuildBits.add_bits(min/10, 6);
            BuildBits.add_bits(cl.get(Calendar.WEEK_OF_MONTH), 4);
            BuildBits.add_bits(cl.get(Calendar.DAY_OF_MONTH), 32);
            BuildBits.add_bits(cl.get(Calendar.DAY_OF_WEEK), 7);
            BuildBits.add_bits(min/5, 12);
            BuildBits.add_bits(cl.get(Calendar.DAY_OF_YEAR), 370);
            BuildBits.add_bits(cl.get(Calendar.HOUR_OF_DAY), 24);
            BuildBits.prepare();
            // A fresh used array each run, so pieces used in earlier runs are offered again.
            used_bt = new boolean[bt_lots.length];
            int min_price = 500;
            for(int i=0;i<lots.length;i++){
                lots[i].clear();
                int tek_price = 0;
                // Draws again when the piece is track 3 or already used. Only the first accepted
                // draw finishes the lot, through the break below.
                while (true){
                    int r = BuildBits.nextInt(bt_lots.length);
                    PicMan.BodyTail bt = PicMan.bt_s[bt_lots[r]];
                    // Track 3 pieces are only ever added alongside a garb body, never as a lot of
                    // their own.
                    if(bt.track==3) continue;
                    if(used_bt[r]) continue;
                    // A track 1 body becomes a garb, which may gain a dop, a matching track 3
                    // piece, a track 0 piece and a track 7 piece.
                    if(bt.track== 1){
                        PicMan.Garb garb = new PicMan.Garb();
                        garb.set_body_tail(1, bt, null);
                        used_bt[r] = true;
                        // A garb lot costs 500 plus 0..150 in steps of 50. An extra dop adds
                        // another 0..150, and the track 0 and track 7 pieces add 500 each.
                        tek_price+=min_price+BuildBits.nextInt(4)*50;
                        // Half the time, when the body has dops, one is chosen and priced.
                        if(BuildBits.nextInt(2)==0 && bt.col_dops>0){
                            r = BuildBits.nextInt(bt.col_dops);
                            garb.dops[1][0] = bt.dops[r];
                            tek_price+=BuildBits.nextInt(4)*50;
                        }
                        // The track 3 piece must share bpars[1][2] with the chosen body, and it is
                        // put on slots 2 and 4.
                        fill_arr(3,bt.bpars[1][2]);
                        if(col_tmp_arr>0){
                            r = tmp_arr[BuildBits.nextInt(col_tmp_arr)];
                            PicMan.BodyTail tbt = PicMan.bt_s[bt_lots[r]];
                            used_bt[r] = true;
                            garb.set_body_tail(2, tbt, null);
                            garb.set_body_tail(4, tbt, null);
                        }
                        // Example price: body 500 plus 2*50, a dop at 3*50 and a track 0 piece at
                        // 500 give 1250.
                        if(BuildBits.nextInt(2)==0){
                            fill_arr(0,-1);
                            if(col_tmp_arr>0){
                                r = tmp_arr[BuildBits.nextInt(col_tmp_arr)];
                                PicMan.BodyTail tbt = PicMan.bt_s[bt_lots[r]];
                                used_bt[r] = true;
                                garb.set_body_tail(0, tbt, null);
                                tek_price+=min_price;
                            }
                        }
                        if(BuildBits.nextInt(2)==0){
                            fill_arr(7,-1);
                            if(col_tmp_arr>0){
                                r = tmp_arr[BuildBits.nextInt(col_tmp_arr)];
                                PicMan.BodyTail tbt = PicMan.bt_s[bt_lots[r]];
                                used_bt[r] = true;
                                garb.set_body_tail(6, tbt, null);
                                tek_price+=min_price;
                            }
                        }
                        lots[i].garb = garb;
                    }
                    else{
                        // A single piece costs 500 plus 0..7 steps of 50, so 500 to 850.
                        lots[i].bt = bt;
                        used_bt[r] = true;
                        tek_price = min_price+BuildBits.nextInt(8)*50;
                    }
                    // calc decides what the lot changes before the price tag is drawn.
                    lots[i].calc();
                    lots[i].set_price(tek_price);
                    break;
                }
            }
        }

        public void set_price(int pr){
            price = pr;
            // The tag bitmap is created once per lot at 52 by 18 scaled units and redrawn on each
            // price change; its stroke uses RTV's line width, so RTV.Init must have run.
            if(bmp==null) bmp = Bitmap.createBitmap((int)(52*picman_scal), (int)(18*picman_scal),app.BMP_CONFIG_FORMAT);
            bmp.eraseColor(0);
            canv.setBitmap(bmp);
            // The shared canvas gets a clip covering the whole new bitmap, replacing any clip left
            // from earlier use.
            canv.clipRect(0,0,bmp.getWidth(),bmp.getHeight(), Region.Op.REPLACE);
            // tmp_paint is shared, so it is reset before the tag is drawn.
            tmp_paint.reset();
            float sw = RTV.rect_kon_line_width/2f;
            tmp_paint.setStrokeWidth(2*sw);
            UIForm.drawRoundRect(canv,tmp_paint,new RectF(sw,sw,bmp.getWidth()-sw,bmp.getHeight()-sw),0xFF000000,0xFFFFFFFF);
            String str = IntToStr(price)+"р";
            float ts = 0.7f*bmp.getHeight();
            tmp_paint.setStrokeWidth(1);
            tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
            tmp_paint.setTextSize(ts);
            tmp_paint.setColor(0xFF000000);
            float tw = UIForm.getTextWidth(str,tmp_paint);
            tmp_paint.setAntiAlias(true);
            canv.drawText(str,(bmp.getWidth()-tw)/2f,ts*1.1f,tmp_paint);
            tmp_paint.setAntiAlias(false);
        }

        public void clear(){
            bt = null;
            garb = null;
        }

        /**
         * A single track 0 piece changes the garb, and a track 7 piece changes the person. A built
         * garb always changes the garb, and changes the person too when pieces[6] is set.
         */
        public void calc(){
            ch_garb = false;
            ch_pers = false;
            if(bt!=null){
                if(bt.track==0) ch_garb = true;
                if(bt.track==7) ch_pers = true;
            }
            if(garb!=null){
                ch_garb = true;
                if(garb.pieces[6]!=null)
                    ch_pers = true;
            }
        }

        /**
         * Returns a changed copy only when the lot changes the person; a single piece is set
         * directly, and a garb is mixed in with the colours.
         */
        public PicMan.Person get_pers(PicMan.Person pers,int[] clrs){
            PicMan.Person res = pers.clone();
            if(ch_pers){
                if(bt!=null) res.set_body_tail(bt,clrs);
                else res.mix_to(garb,clrs);
            }
            return res;
        }

        public PicMan.Garb get_garb(PicMan.Garb grb,int[] clrs){
            PicMan.Garb res = grb.clone();
            if(ch_garb){
                // A single piece always goes to garb slot 0.
                if(bt!=null) res.set_body_tail(0,bt,clrs);
                else res.mix_to(garb,clrs);
            }
            return res;
        }
    }

    /**
     * Builds the pictures of things held in hands: a fan of card backs for a count, or a stack of
     * banknotes for a negative count.
     */
    public static class Generat_Things{
        /**
         * Card back size in figure units, used for spacing the fan.
         */
        private static final int rubah_width = 26;
        private static final int rubah_height = 39;
        public static final PicMan.ObjThing[] thing_cards = new PicMan.ObjThing[3];
        /**
         * Last count drawn for each thing; a repeat of the same non-negative count skips the
         * redraw.
         */
        private static int[] cols = new int[thing_cards.length];
        public static Bitmap rub_bmp;
        private static Canvas canv = new Canvas();
        /**
         * Up to two banknote indices for the money picture; -1 marks an empty slot.
         */
        private static final int[] m_noms = new int[2];

        /**
         * Thing 0 is the user's hand, 1 the cpu's hand and 2 the narrower table pile.
         * generate_card_thing picks them by pos POS_USR, POS_BOT or anything else.
         */
        public static void Init(){
            for(int i=0;i< thing_cards.length;i++){
                thing_cards[i] = new PicMan.ObjThing((i<2?60:40),rubah_height);
                thing_cards[i].vid = 1;
                if(i<2) thing_cards[i].x1 = 13;
                else thing_cards[i].x1 = 33-13;
                thing_cards[i].y = rubah_height+2;
                cols[i] = 0;
            }
        }

        /**
         * Collects the first two denominations present in pile nom, or in both piles when nom is
         * -1, scanning from the smallest.
         */
        public static void set_money_noms(int nom){
            m_noms[0] = -1;
            m_noms[1] = -1;
            int pos = 0;
            int last_col = 0;
            for(int i=0;i<2;i++){
                if(nom==i || nom==-1){
                    int[] noms = GameTable.places_money_noms[i];
                    for(int i2=0;i2<noms.length;i2++){
                        if(noms[i2]<=0) continue;
                        m_noms[pos] = i2;
                        pos++;
                        last_col = noms[i2];
                        if(pos>=m_noms.length) return;
                    }
                }
            }
            // A single denomination with two or more notes is shown twice. Example: only two notes
            // of index 1 give {1, 1}.
            if(pos==1 && last_col>1) m_noms[1] = m_noms[0];
        }

        /**
         * pos POS_USR selects thing 0, POS_BOT thing 1, and any other value the table pile, thing
         * 2; counts above 13 are drawn as 13.
         */
        public static void generate_card_thing(int pos, int col){//отрицательный col - деньги
            int nom = 2;
            if(pos==DurakCore.POS_USR) nom = 0;
            if(pos==DurakCore.POS_BOT) nom = 1;
            if(col>13) col = 13;
            // Money is always redrawn, since a negative count bypasses this check.
            if(col== cols[nom] && col>-1) return;
            cols[nom] = col;
            PicMan.ObjThing ot = thing_cards[nom];
            Bitmap bmp = ot.getBmp();
            bmp.eraseColor(0);
            if(col>0){
                canv.setBitmap(bmp);
                // Backs are spread so the last ends at the right edge. Example: width 60 and 5
                // cards step 8.5 and put the last at 34.
                float dx = 1f*(bmp.getWidth()-rubah_width)/(col-1);
                for(int i=0;i<col-1;i++){
                    canv.drawBitmap(rub_bmp,i*dx, 0,null);
                }
                int x = 0;
                // A single card sits at x 0 in a hand, or centred in the table pile.
                if(col>1) x = bmp.getWidth()-rubah_width;
                if(nom==2 && col==1) x = (bmp.getWidth()-rubah_width)/2;
                canv.drawBitmap(rub_bmp,x, 0,null);
            }
            if(col<0){
                canv.setBitmap(bmp);
                // Notes are scaled so their length equals the thing's height; each further note is
                // drawn half a note higher, stopping once one would start above the top.
                float scal = 1f*bmp.getHeight()/Game.money_bmps[0].getWidth();
                tmp_matrix.reset();
                float sh = scal*Game.money_bmps[0].getHeight();
                for(int i=0;i<m_noms.length;i++){
                    if(m_noms[i]==-1) continue;
                    tmp_matrix.setScale(scal,scal,0,0);
                    float y = bmp.getHeight()-sh-0.5f*i*sh;
                    if(y<0) break;
                    tmp_matrix.postTranslate(0,y);
                    canv.drawBitmap(Game.money_bmps[m_noms[i]],tmp_matrix,null);
                }
            }
            ot.setBmp(bmp);
        }
    }

    /**
     * The card table, drawn off-screen into bmp and shown through a perspective matrix. It holds
     * up to 12 moving items with current and target positions and angles; its task eases them
     * toward the targets and then acts on after_pos.
     */
    static class GameTable extends MainActivity.Task{
        public static Bitmap rub_bmp;
        /**
         * Item codes: values below OT_RUBAH are card indices, OT_RUBAH is a card back, and the two
         * codes after it are the money piles.
         */
        private static final int OT_RUBAH = 54;

        private static final int OT_MONEY_0 = 55;
        private static final int OT_MONEY_1 = OT_MONEY_0+1;
        private static boolean is_money_moving;
        /**
         * Note counts per denomination for each of the two money piles, refilled by redraw_money.
         */
        public static final int[][] places_money_noms = new int[2][Game.money_noms.length];

        /**
         * Maps a table slot 0..11 to a place in place_points, with one row for each side that
         * leads the turn.
         */
        private static final int[][] turns_places = new int[][]{
                {6,7,0,1,8,9,2,3,10,11,4,5},
                {10,11,4,5,8,9,2,3,6,7,0,1}
        };
        static Bitmap bmp;
        static Bitmap bmp_head;
        static boolean visible;
        /**
         * Where the current move's items end up; move_card_run reads it to choose the finishing
         * action.
         */
        private static int after_pos;
        private static Bitmap fon_tbl_bmp;
        static final Matrix matrix = new Matrix();
        static final Canvas canvas = new Canvas();
        static final Canvas canvas_h = new Canvas();
        static final Paint paint = new Paint();
        static float x;
        static float y;
        static float width;
        static float height;
        /**
         * cw and ch are the drawn card size, and pw and ph the size of one card place.
         */
        static float cw;
        static float ch;
        static float pw;
        static float ph;
        static Bitmap[] places_bmp = new Bitmap[2];
        static final boolean[] places_visible = new boolean[2];
        /**
         * -1 means the head layer is up to date. 0 redraws money piles and, in a game, the trump
         * suit icon. A positive value redraws the deck with that many cards.
         */
        private static int need_redraw_head = -1;
        private static boolean need_redraw = true;
        /**
         * Gaps at or below this distance snap to the target instead of easing.
         */
        private static float min_coord_speed;

        public GameTable(Runnable _r){
            run = _r;
        }

        public static void Init(Bitmap fon_tbl_bmp){
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            height = app.height;
            // Example at 1280x720: ph ≈ 233.8 and the width ≈ 797, under the 65 percent cap of
            // 832. The card place is then about 185.5 wide, with cards about 148.4 by 222.6.
            ph = height*0.84f/2.5873017f;
            width = 3*ph/0.88f;
            float max_w = 0.65f*app.width;
            if(width>max_w) {
                width = max_w;
                ph = width*0.88f/3;
            }
            pw = ph*1.25f/1.05f*0.6666667f;
            cw = pw/1.25f;
            ch = ph/1.05f;
            min_coord_speed = width*0.05f;
            // cx and cy are how much a place exceeds a card; they offset the covering card of each
            // pair.
            float cx = pw-cw;
            float cy = ph-ch;
            // mx and my are the equal gaps around the three columns and two rows of places.
            float mx = (width-3*ph)/4;
            float my = (height-ph-2*pw)/4;

            x = (app.width-width)/2;
            y = 0;
            bmp = Bitmap.createBitmap((int)width,(int)height, app.BMP_CONFIG_FORMAT);
            canvas.setBitmap(bmp);
            // The parameter has the same name as the field, so the field is reached through its
            // qualified name while the parameter supplies the source image.
            Game.GameTable.fon_tbl_bmp = Bitmap.createBitmap((int)width, (int)height, app.BMP_CONFIG_FORMAT);
            Sprite fon_spr = new Sprite();
            fon_spr.bmp = fon_tbl_bmp;
            fon_spr.setSize((int)width,(int)height);

            tmp_matrix.setScale(fon_spr.scal_x, fon_spr.scal_y);
            Canvas canv_ = new Canvas();
            canv_.setBitmap(Game.GameTable.fon_tbl_bmp);
            canv_.drawBitmap(fon_spr.bmp, tmp_matrix, GameTable.paint);
            fon_spr.free();
            tmp_paint.setColor(0xFFFF0000);

            // The deck entry needs place_points[1], which the first pass fills, so the deck must
            // stay last in this loop.
            for(int i=0;i<7;i++){
                if(i==6) {
                    //колода
                    place_points[24] = (width-cw)/2;
                    // [24, 25] is the face-up card above the first row, and [26, 27] is the
                    // sideways stack drawn beside it.
                    place_points[25] = place_points[1]-pw-ch;
                    place_points[24+2] = (width-ch)/2;
                    place_points[25+2] = place_points[1]-pw-ch/2f;
                }
                else{
                    // Six positions in three columns and two rows, each with two places: n = i*4 +
                    // side*2, so position i covers places 2i and 2i+1.
                    float rx = mx+(i%3)*(ph+mx);
                    float ry = my*2f+ph+(i/3)*(pw+my);
                    for(int side=0;side<2;side++){
                        int n = i*4+side*2;
                        place_points[n] = rx;
                        place_points[n+1] = pw+ry;
                        // The covering card is shifted right by cy and up by cx.
                        if(side==1){
                            place_points[n] += cy;
                            place_points[n+1] -= cx;
                        }
                    }
                }
            }

            // The head layer covers the area above the first row of places.
            bmp_head = Bitmap.createBitmap((int) width,(int) (place_points[1]-pw+1), app.BMP_CONFIG_FORMAT);
            canvas_h.setBitmap(bmp_head);
            // Each deck card raises the stack by 0.2*cw/23, at least one pixel.
            dy_height_colody = 0.2f*cw/23f;
            if(dy_height_colody<1) dy_height_colody = 1;
            card_scal = cw/card_width;
            // Items leave and reach the hands at 80 percent of the screen height.
            hand_coord_y = 0.8f * app.height;

            float dw = width*0.2f;
            float bottom_space = app.height/4;
            float top_space = app.height/8;
            float min_top_space = 1.05f* Bomda.banner_height;
            if(top_space<min_top_space) top_space = min_top_space;
            // The table rectangle maps to a trapezoid 20 percent narrower on each side at the top.
            // The top starts at an eighth of the screen, or just below the banner if that is
            // lower, and the bottom is raised a quarter of the screen.
            matrix.setPolyToPoly(new float[]{0,0, width, 0, width,height, 0, height}, 0,
                    new float[]{dw,top_space, width-dw,top_space, width,height-bottom_space, 0,height-bottom_space}, 0,4);
            matrix.postTranslate(x, y);

            // The trump suit icon is scaled to card width.
            scal_mast = (cw)/Game.mast_bmp[0].getWidth();

            float money_mrg_x = width*0.02f;
            float money_mrg_y = app.height*0.02f;
            // Money piles take the width left of the deck and the height down to the deck's
            // bottom, less the margins. They sit in the top-left and top-right corners, stored in
            // [28..31].
            int w = (int) (place_points[26]-2*money_mrg_x);
            int h = (int) (place_points[25]+ch-2*money_mrg_y);
            for(int i=0;i<places_bmp.length;i++){
                places_bmp[i] = Bitmap.createBitmap(w,h, app.BMP_CONFIG_FORMAT);
            }
            place_points[28] = money_mrg_x;
            place_points[29] = money_mrg_y;
            place_points[30] = width-w-money_mrg_x;
            place_points[31] = money_mrg_y;
        }

        public static void redraw_money(int nom, int cash, boolean rnd_sort){
            Bitmap pl_bmp = places_bmp[nom];
            pl_bmp.eraseColor(0);
            // Under 1 the pile is left blank and the method returns before the note counts are
            // reset.
            if(cash<1) return;
            //укладываем бабло в массив
            int col = 0;
            int[] mns = new int[50];
            for(int i=0;i< places_money_noms[nom].length;i++) places_money_noms[nom][i] = 0;
            // Splits cash greedily from the largest note. Example: 1370 gives 1000, 200, 100, 50,
            // 10 and 10, and any remainder under 10 is dropped.
            for(int i=Game.money_noms.length-1;i>=0;i--){
                while((cash-Game.money_noms[i])>=0){
                    cash -= Game.money_noms[i];
                    places_money_noms[nom][i]++;
                    mns[col] = i;
                    col++;//записываем индекс в массив
                }
            }
            // Swaps slot 0 with a random later slot col-1 times.
            if(rnd_sort && col>1){
                for(int i=1;i<col;i++){
                    int r = 1+Game.rnd.nextInt(col-1);
                    int tmp = mns[0];
                    mns[0] = mns[r];
                    mns[r] = tmp;
                }
            }
            float kf = col==2?0.92f:0.85f;
            float mw = kf*pl_bmp.getWidth();
            float mh = mw*Game.money_bmps[0].getHeight()/Game.money_bmps[0].getWidth();
            float scal_money = mw/Game.money_bmps[0].getWidth();
            Canvas canv = new Canvas(pl_bmp);

            float k,iter_dh,delta_h,he_,max_ang,gip,ang_B,delta_ang,th,tang;
            int sign,start_sign,he,wi;
            // Flags the head layer with the current deck count so the changed pile shows on the
            // next redraw.
            need_redraw_head = DurakCore.get_col_in_colod(Game.main_ds);
            // One or two notes are centred and tilted 10 to 39 degrees, alternating sides from a
            // random first sign.
            if(col<3){
                sign = 1+Game.rnd.nextInt(2);
                if(sign==1) start_sign = 1;
                else start_sign = -1;
                for(int i=0;i<col;i++){
                    tmp_matrix.setScale(scal_money,scal_money,0,0);
                    tmp_matrix.postRotate(start_sign*(10+Game.rnd.nextInt(30)),mw/2,mh/2);
                    tmp_matrix.postTranslate((pl_bmp.getWidth()-mw)/2,(pl_bmp.getHeight()-mh)/2);
                    canv.drawBitmap(Game.money_bmps[mns[i]],tmp_matrix,paint);
                    start_sign*=-1;
                }
                return;
            }

            //веер: уменьшаем шаг, пока пачка не влезет в картинку
            k = 0.2f/(mh/2);
            iter_dh = 0.02f*mh;
            delta_h = mh/2+iter_dh;
            gip = (float) Math.sqrt(mw*mw+mh*mh);
            ang_B = (float) Math.acos(mw/gip);
            while(true){
                delta_h-=iter_dh;
                if(delta_h<1) delta_h = 0;
                he_ = (col-1)*delta_h;
                max_ang = k*he_;
                he = (int) (he_+gip*Math.sin(ang_B+max_ang));
                wi = (int) (mw+mh*Math.cos(Math.PI/2-max_ang));
                if(delta_h<=0 || wi<=pl_bmp.getWidth() && he<=pl_bmp.getHeight()) break;
            }
            delta_ang = (float) Math.toDegrees(k*delta_h);
            for(int i=0;i<col;i++){
                th = i*delta_h;
                tang = i*delta_ang;
                tmp_matrix.setScale(scal_money,scal_money,0,0);
                tmp_matrix.postRotate(-tang,mw,0);
                tmp_matrix.postTranslate(0,th);
                canv.drawBitmap(Game.money_bmps[mns[i]],tmp_matrix,paint);
            }
        }

        /**
         * Each tick moves every item a third of its remaining gap per axis and angle. An axis
         * snaps once the gap is within min_coord_speed, and an angle once within one degree.
         * Example: a 300 px gap with a 40 px threshold takes five ticks.
         */
        private static final Runnable move_card_run = new Runnable() {
            @Override//Главный сдвигатель карт/колоды
            public void run() {
                boolean finish = true;
                for(int i=0;i<col_on_table;i++){
                    int n = i*2;
                    float dx = need_coord[n]-tek_coord[n];
                    float dy = need_coord[n+1]-tek_coord[n+1];
                    float da = need_ang[i]-tek_ang[i];
                    if(dx!=0 || dy!=0 || da!=0) {
                        finish = false;
                        //не дошли до конца - двигаем дальше
                        if(Math.abs(dx)>min_coord_speed)tek_coord[n] += dx/3;
                        else tek_coord[n] = need_coord[n];
                        if(Math.abs(dy)>min_coord_speed)tek_coord[n+1] += dy/3;
                        else tek_coord[n+1] = need_coord[n+1];
                        if(Math.abs(da)>1)tek_ang[i]+=da/3;
                        else tek_ang[i]=need_ang[i];
                    }
                }
                // Every tick marks the table for a redraw, including the last.
                need_redraw = true;
                if(finish){
                    // A finish toward a hand (POS_USR/POS_BOT) counts as money only when no item
                    // has a code of OT_RUBAH or less; the take-from-table animation then starts.
                    // POS_BITO clears the table instead.
                    if(after_pos==DurakCore.POS_USR || after_pos==DurakCore.POS_BOT){
                        Game.GameTable.is_money_moving = true;
                        for(int i=0;i<col_on_table;i++){
                            if(on_table[i]<=OT_RUBAH) {
                                Game.GameTable.is_money_moving = false;
                                break;
                            }
                        }
                        GameAPI.take_from_table(ScriptManager.get_game_person(after_pos));
                    }
                    if(after_pos==DurakCore.POS_BITO){
                        reset_body();
                    }
                    // The task stops once nothing moved on a tick, after any finishing action.
                    Game.tbl.Stop(false);
                }
            }
        };

        private static void _Redraw(){
            canvas.drawBitmap(Game.GameTable.fon_tbl_bmp,0,0,null);
            if(need_redraw_head>-1) {
                redraw_head();
                need_redraw_head=-1;
            }
            canvas.drawBitmap(bmp_head,0,0,null);

            // Filtered painting is used only while items are still.
            Paint pnt = tbl.runing()?null:paint;
            for(int i=0;i<col_on_table;i++){
                int crd = on_table[i];
                int nom = i*2;
                float ang = tek_ang[i];
                float x = tek_coord[nom];
                float y = tek_coord[nom+1];
                // Cards and backs are scaled to card size and turned by their current angle about
                // their top-left; money piles are drawn unscaled.
                if(crd<=OT_RUBAH){
                    Bitmap bmp = crd==OT_RUBAH?rub_bmp:cards_bmp[crd];
                    tmp_matrix.setScale(card_scal,card_scal,0,0);
                    tmp_matrix.postRotate(ang,0,0);
                    tmp_matrix.postTranslate(x,y);
                    canvas.drawBitmap(bmp,tmp_matrix,pnt);
                }
                else{
                    Bitmap bmp = crd==OT_MONEY_0?places_bmp[0]:places_bmp[1];
                    canvas.drawBitmap(bmp,x,y,pnt);
                }
            }
        }

        /**
         * Puts col backs on the deck spot at -90 degrees and sends them to pos through all_to; the
         * deck head is redrawn with ost_in_colod cards.
         */
        public static void take_cards_from_colod(int pos, int col, int ost_in_colod){
            col_on_table = col;
            for(int i=0;i<col_on_table;i++){
                on_table[i] = OT_RUBAH;
                int n = i*2;
                tek_coord[n] = place_points[24];
                tek_coord[n+1] = place_points[25];
                tek_ang[i] = -90;
            }
            need_redraw_head = ost_in_colod;
            Game.playSound(18,0,0.7f,0.5f);
            all_to(pos);
        }

        /**
         * Money leaves its owner's screen edge at hand height. It goes to that owner's money spot
         * when after_pos is POS_NONE, otherwise to the edge of after_pos. on_table holds at most 12
         * items.
         */
        public static MainActivity.Task add_money(boolean is_man){
            // The player's money plays at rate 1.3 and the cpu's at 1.
            float rate = 1f;
            if(is_man) rate = 1.3f;
            Game.playSound(18,0,rate);
            on_table[col_on_table] = is_man?OT_MONEY_0:OT_MONEY_1;
            float hand_coord_x = is_man?0:width-places_bmp[0].getWidth();
            // Hand height is the vertical centre of the pile.
            float hand_pos_y = hand_coord_y-places_bmp[0].getHeight()/2;
            int n = col_on_table*2;
            tek_coord[n] = hand_coord_x;
            tek_coord[n+1] = hand_pos_y;
            int cor = is_man?0:2;
            // POS_NONE sends money to its owner's corner pile; any other value sends it to that
            // side's screen edge.
            if(after_pos==DurakCore.POS_NONE){
                need_coord[n] = place_points[cor+28];
                need_coord[n+1] = place_points[cor+29];
            }
            else {
                need_coord[n] = after_pos==DurakCore.POS_USR?0:width-places_bmp[0].getWidth();
                need_coord[n+1] = hand_pos_y;
            }
            tek_ang[col_on_table] = 0;
            need_ang[col_on_table] = 0;
            col_on_table++;
            tbl.setWait(true);
            tbl.Start(50);
            need_redraw = true;
            return tbl;
        }

        /**
         * Rebuilds the table from main_ds with current positions equal to targets, so no movement
         * is animated.
         */
        public static void update_state(){//встаем на позиции без анимации
            int[] crd_pls = turns_places[GameAPI.is_hod_user()?1:0];
            int[] tbl_cards = DurakCore.get_mass_card_for(Game.main_ds,0);
            col_on_table = 0;
            need_redraw = true;
            if(tbl_cards!=null)
                for(int i=0;i<tbl_cards.length;i++){
                    on_table[col_on_table] = tbl_cards[i];
                    int n = col_on_table*2;
                    // Each card's slot from DurakCore is turned into a place through turns_places
                    // for the side that leads.
                    int place_idx = crd_pls[DurakCore.get_card_pos(Game.main_ds,tbl_cards[i])]*2;
                    tek_coord[n] = place_points[place_idx];
                    need_coord[n] = tek_coord[n];
                    tek_coord[n+1] = place_points[place_idx+1];
                    need_coord[n+1] = tek_coord[n+1];
                    tek_ang[col_on_table] = -90;
                    need_ang[col_on_table] = tek_ang[col_on_table];
                    col_on_table++;
                }
        }

        /**
         * col_cr (0..11) picks the place from turns_places according to whose turn it is. Even
         * slots start at -90±5°, and odd slots take the angle of card_for on the table ±5°.
         * after_pos POS_NONE leaves the cards lying.
         */
        public static MainActivity.Task add_card(int pos,int nom,int col_cr,int card_for){

            int[] crd_pls = turns_places[GameAPI.is_hod_user()?1:0];
            int crd_pl = crd_pls[col_cr];
            float rate = 1f;
            if(col_cr%2==0) rate = 1.3f;
            Game.playSound(18,0,rate);
            on_table[col_on_table] = nom;
            int n = col_on_table*2;
            int place_idx = crd_pl*2;
            // Cards start at the left edge for the player and at width-ch otherwise, at hand
            // height.
            tek_coord[n] = pos==DurakCore.POS_USR?0:width-ch;
            tek_coord[n+1] = hand_coord_y;
            need_coord[n] = place_points[place_idx];
            need_coord[n+1] = place_points[place_idx+1];
            tek_ang[col_on_table] = -90;
            // Example: a covering card over a card lying at -92 degrees gets an angle from -97 to
            // -87.
            float from_angle = -90;
            if(col_cr%2!=0)
                for(int i=0;i<col_on_table;i++){
                    if(on_table[i]==card_for) {
                        from_angle = tek_ang[i];
                        break;
                    }
                }
            need_ang[col_on_table] = from_angle+5-Game.rnd.nextInt(11);
            col_on_table++;
            // POS_NONE makes the finish leave the cards lying on the table.
            after_pos = DurakCore.POS_NONE;
            tbl.setWait(true);
            tbl.Start(10);
            need_redraw = true;
            return tbl;
        }
        /**
         * Moves the visible money piles, nom or both when nom is -1, from their corners to the
         * receiving edge at hand height. Each extra pile sits half a pile higher, and the piles
         * vanish from the head layer.
         */
        public static void money_to(int nom, int pos){
            Generat_Things.set_money_noms(nom);
            after_pos = pos;
            float x = pos==DurakCore.POS_USR?0:width-places_bmp[0].getWidth();
            float he = places_bmp[0].getHeight()/2;
            int col_add = 0;
            for(int i=0;i<2;i++){
                // Hidden piles and piles other than nom are skipped, so nothing moves when no
                // matching pile is visible.
                if(!places_visible[i]) continue;
                if(i!=nom && nom!=-1) continue;
                places_visible[i] = false;
                int n = col_on_table*2;
                on_table[col_on_table] = i==0?OT_MONEY_0:OT_MONEY_1;
                tek_coord[n] = place_points[i*2+28];
                tek_coord[n+1] = place_points[i*2+29];
                need_coord[n] = x;
                need_coord[n+1] = hand_coord_y-he-col_add*he;
                col_on_table++;
                col_add++;
            }
            if(col_add<1) return;
            // 0 rebuilds the head layer on the next redraw without the hidden piles.
            need_redraw_head = 0;
            Game.playSound(18,0,1.3f);
            tbl.setWait(true);
            tbl.Start(10);
        }
        /**
         * Cards line up in a column centred on hand_coord_y, 0.4 card widths apart, and POS_BITO
         * sends them below the bottom edge. The sound is skipped for POS_BITO while the deck still
         * holds cards.
         */
        public static void all_to(int pos){
            after_pos = pos;
            int dy = (int) (0.6f*cw);
            float x = 0;
            float y = hand_coord_y-0.5f*col_on_table*(cw-dy);
            if(after_pos==DurakCore.POS_USR) x = 0;
            if(after_pos==DurakCore.POS_BOT) x = width-ch;
            if(after_pos==DurakCore.POS_BITO) {
                x=(width-cw)/2;
                y = height+ch;
            }
            for(int i=0;i<col_on_table;i++){
                int n = i*2;
                need_coord[n] = x;
                need_coord[n+1] = i*(cw-dy)+y;
                need_ang[i] = -90;
            }
            // The sound plays for every target except POS_BITO while the deck still has cards.
            if(after_pos!=DurakCore.POS_BITO || DurakCore.get_col_in_colod(Game.main_ds)<1)
                Game.playSound(18,0,0.7f);
            tbl.setWait(true);
            tbl.Start(10);
        }

        /**
         * Re-lays every table card into its place for the side that now leads, as DurakCore
         * reports its slot, at angles from -85 to -95.
         */
        public static void perevod(){
            int[] tp = turns_places[GameAPI.is_hod_user()?1:0];
            for(int i=0;i<col_on_table;i++){
                int cp = DurakCore.get_card_pos(Game.main_ds,on_table[i]);
                int n = i*2;
                int place_idx = tp[cp]*2;
                need_coord[n] = place_points[place_idx];
                need_coord[n+1] = place_points[place_idx+1];
                need_ang[i] = -85-Game.rnd.nextInt(11);
            }
            Game.playSound(18,0,0.8f);
            after_pos = DurakCore.POS_NONE;
            tbl.setWait(true);
            tbl.Start(10);
        }

        /**
         * Shows or hides both money piles and flags both layers for a redraw.
         */
        public static void reset_head(boolean money_vis){
            places_visible[0] = money_vis;
            places_visible[1] = money_vis;
            need_redraw_head = 0;
            need_redraw = true;
        }

        public static void reset_body(){
            // Empties the table at once without moving anything.
            col_on_table = 0;
            need_redraw = true;
        }

        /**
         * Layout: [0..23] are the twelve card places, [24..27] the deck, [28..31] the two money
         * piles.
         */
        private static final float[] place_points = new float[32];//24 доп - колода, 28 доп - мани
        /**
         * Current and target coordinates as x,y pairs and angles for up to 12 items, indexed like
         * on_table.
         */
        private static final float[] tek_coord = new float[24];
        private static final float[] need_coord = new float[24];
        private static final float[] tek_ang = new float[12];
        private static final float[] need_ang = new float[12];
        private static float card_scal;
        private static float hand_coord_y;
        private static int col_on_table;
        private static int[] on_table = new int[12];
        private static float scal_mast;
        private static float dy_height_colody;

        private static void redraw_head(){
            bmp_head.eraseColor(0);
            for(int i=0;i<places_bmp.length;i++)
                if(places_visible[i])
                    canvas_h.drawBitmap(places_bmp[i],place_points[i*2+28], place_points[i*2+29],paint);
            // The deck is drawn only while main_stat[4] is 1, which start_game sets and end_game
            // clears.
            if(SaveState.main_stat[4]!=1) return;
            if(need_redraw_head>0){
                // Card 0 of the deck is drawn face up at [24, 25], and the remaining count-1 cards
                // as sideways backs stacked upward at [26, 27].
                int crd = DurakCore.get_card_from_colod_by_nom(Game.main_ds,0);
                int nom = 24;
                tmp_matrix.setScale(card_scal,card_scal,0,0);
                tmp_matrix.postTranslate(place_points[nom],place_points[nom+1]);
                canvas_h.drawBitmap(Game.cards_bmp[crd],tmp_matrix,paint);
                if(need_redraw_head>1){
                    for(int i=0;i<need_redraw_head-1;i++) {
                        tmp_matrix.setScale(card_scal,card_scal,0,0);
                        tmp_matrix.postRotate(-90,0,0);
                        tmp_matrix.postTranslate(place_points[26],place_points[27]-i*dy_height_colody);
                        // Only the top back of the stack gets the filtered paint.
                        canvas_h.drawBitmap(rub_bmp,tmp_matrix,i==need_redraw_head-2?paint:null);
                    }
                    tmp_paint.setAntiAlias(true);
                    // The count is drawn over the stack for more than one card, in white fill with
                    // a black outline.
                    String count_str = String.valueOf(need_redraw_head);
                    float ts = cw*0.8f;
                    float f = 0.05f*ts;
                    tmp_paint.setTextSize(ts);
                    float tw = UIForm.getTextWidth(count_str,tmp_paint);
                    float x_ = (width-tw)/2;
                    float y_ = place_points[25]-need_redraw_head*dy_height_colody+ts*0.7f;
                    tmp_paint.setColor(0xFFFFFFFF);
                    tmp_paint.setStyle(Paint.Style.FILL);
                    canvas_h.drawText(count_str,x_,y_,tmp_paint);
                    float sw = ts*0.04f;
                    if(sw<1) sw=1;
                    tmp_paint.setStrokeWidth(sw);
                    tmp_paint.setColor(0xFF000000);
                    tmp_paint.setStyle(Paint.Style.STROKE);
                    canvas_h.drawText(count_str,x_,y_,tmp_paint);
                    tmp_paint.setStrokeWidth(1);
                    tmp_paint.setAntiAlias(false);
                }
            }
            else {
                // With no deck cards left, the trump suit icon takes the deck's place.
                tmp_matrix.setScale(scal_mast,scal_mast,0,0);
                tmp_matrix.postTranslate(place_points[24],place_points[25]);
                int czr_mst = DurakCore.get_czr_mst(Game.main_ds);
                canvas_h.drawBitmap(mast_bmp[czr_mst],tmp_matrix,paint);
            }
        }

        public static void Draw(Canvas canv){
            if(need_redraw){
                need_redraw = false;
                _Redraw();
            }
            // The table bitmap is repainted only when flagged, then drawn through the perspective
            // matrix, filtered only while still.
            canv.drawBitmap(bmp,matrix, tbl.runing()?null:paint);
        }
    }

    public static class SaveState{
        private static final String KEY_SAVE_STATE = "SAVE_STATE";
        private static final String KEY_SAVE_PICMAN = "SAVE_PICMAN";
        /**
         * Saved counters, by use in the shown code: [0] sound on, [2] money, [3] chosen opponent,
         * [4] game running, [5] stake, [6] bonus, [7] last opponent, [8] last result, [9] money
         * before the game, [10..18] per-opponent statistics, [20] dealing rule.
         */
        public static final int[] main_stat = new int[21];
        private static final StringBuilder save_str = new StringBuilder((main_stat.length+main_ds.length)*6);
        public static boolean settings_inicialize = false;
        /**
         * Background file type per opponent; 98 and 99 bypass this table in set_fon.
         */
        private static final boolean[] fon_is_jpg = {false,false,false,false,false,false,true,false,false };
        /**
         * Horizontal offset of the cpu's held-cards thing per opponent.
         */
        public static final int[] pers_hands_offset = {11,12,12,7,10,10,3,17,10};
        private static int tek_fon_pers = -1;
        private static int tek_rubah_pers = -1;

        /**
         * Each statistics word packs games in bits 0..15, wins in bits 16..27 and a 4-bit field in
         * bits 28..31; nom -1 sums all nine. Example: 0x0003000A is 10 games and 3 wins.
         */
        public static int[] get_pers_games_info(int nom){
            int st,len;
            if(nom==-1){
                st = 0;
                len = Game.pers_names.length;
            }
            else{
                st = nom;
                len = nom+1;
            }
            int[] res = new int[3];
            for(int i=st;i<len;i++){
                int tmp = main_stat[i+10];
                res[0]+=0xFFFF & tmp;
                res[1]+=(0x0FFFFFFF & tmp)>>>16;
                res[2]+=tmp>>>28;
            }
            return res;
        }
        public static void set_pers_games_info(int nom,int games, int wins, int new_game){
            int tmp = games;
            // Wins are masked to 12 bits and the top field to 4 bits before they are packed.
            tmp |= (wins & 0x0FFF)<<16;
            tmp |= (new_game & 0x0F)<<28;
            main_stat[nom+10] = tmp;
        }

        /**
         * Remembers the money in [9], takes the stake from [2], marks the game as running and
         * saves.
         */
        public static void start_game(){
            main_stat[9] = main_stat[2];
            main_stat[2] -= main_stat[5];
            main_stat[4] = 1;
            save_game_settings();
        }

        /**
         * The low 16 bits of last_move_res are the result code and the high bits are col_pog. Code
         * POS_DEAD_HEAD returns the stake. POS_USR returns it plus main_stat[6] plus stake*col_pog;
         * with stake 100, [6] 50 and col_pog 2 that is +350. POS_BOT takes a further
         * main_stat[6]*col_pog, but never below 0.
         */
        public static void end_game(){
            int res = last_move_res&0x0FFFF;
            int col_pog = last_move_res>>>16;
            if(res==DurakCore.POS_DEAD_HEAD){
                main_stat[2] += main_stat[5];
            }
            if(res==DurakCore.POS_USR){
                main_stat[2] += main_stat[5];
                main_stat[2] += main_stat[6];
                main_stat[2] += main_stat[5]*col_pog;
            }
            if(res==DurakCore.POS_BOT){
                main_stat[2] -= main_stat[6]*col_pog;
                if(main_stat[2]<0) main_stat[2] = 0;
            }
            main_stat[4] = 0;
            main_stat[7] = main_stat[3];
            main_stat[8] = res;
            int[] rs = SaveState.get_pers_games_info(main_stat[3]);
            // Adds one game for the opponent, and one win when the user won.
            SaveState.set_pers_games_info(main_stat[3], rs[0]+1, rs[1]+(res==DurakCore.POS_USR?1:0), rs[2]);
            save_game_settings();
        }

        public static void load_picman(){
            // With no saved figure the player gets PicMan.pers[1] in its first garb.
            String str = MainActivity.settings.getString(KEY_SAVE_PICMAN,null);
            if(str==null){
                PicMan.Person pers = PicMan.pers[1];
                GameAPI.man = new GamePerson(0, pers, pers.garbs[0]);
            }
            else{
                GameAPI.man = new GamePerson(str);
            }
        }

        public static void save_picman(){
            SharedPreferences.Editor ed = MainActivity.settings.edit();
            String s = GameAPI.man.picman.toString();
            ed.putString(KEY_SAVE_PICMAN,s);
            // commit writes synchronously before returning.
            ed.commit();
        }

        public static void save_game_settings(){
            // Deleting up to the capacity clears the builder, since delete stops at the current
            // length.
            save_str.delete(0,save_str.capacity());
            for(int i=0;i<main_stat.length;i++){
                if(i!=0) save_str.append(",");
                save_str.append(String.valueOf(main_stat[i]));
            }
            //известные боту карты сохраняются с минусом
            for(int i=0;i<main_ds.length;i++){
                save_str.append(",");
                // Cards known to the AI are saved negated. Example: a known card at position 5 is
                // written as -5; load_game_settings restores the flag from the sign.
                int sign = (i<DurakCore.SIZE_COLOD && AI.ai_known_cards[i])?-1:1;
                save_str.append(String.valueOf(main_ds[i]*sign));
            }
            SharedPreferences.Editor ed = MainActivity.settings.edit();
            String s = save_str.toString();
            ed.putString(KEY_SAVE_STATE,s);
            ed.commit();
        }

        public static void load_game_settings(){
            String str = MainActivity.settings.getString(KEY_SAVE_STATE,null);
            if(str==null){
                // Defaults when nothing is saved: sound on, 20 money, no opponent chosen, no last
                // opponent and a POS_NONE result; main_ds keeps its current values.
                str = "1,1,20,-1,0,0,0,-1,"+String.valueOf(DurakCore.POS_NONE)+",0,"+
                        "0,0,0,0,0,0,0,0,0,0,"+
                        String.valueOf(0);
            }
            int msl = main_stat.length;
            String[] strs = str.split(",");
            for(int i=0;i<strs.length;i++){
                int zn = Integer.valueOf(strs[i]);
                if(i<msl) main_stat[i] = zn;
                else{
                    int nom = i-msl;
                    // A negative card entry sets the AI's known flag and is stored as its positive
                    // value.
                    if(nom<DurakCore.SIZE_COLOD && zn<0) {
                        AI.ai_known_cards[nom] = true;
                        zn = -zn;
                    }
                    main_ds[nom] = zn;
                }
            }
            settings_inicialize = true;
        }

        public static void relod_persons(int nom){
            // Swaps the cpu for opponent nom, sets the scene edges either side of the table, and
            // loads the opponent's background.
            GameAPI.cpu = SaveState.set_pers(nom, GameAPI.cpu);
            GameAPI.pos_scene_x1 = GameTable.x-GameAPI.man.width*picman_scal;
            GameAPI.pos_scene_x2 = GameTable.x+GameTable.width;
            GameAPI.pos_scene_y = app.height*3/4;
            set_fon(nom);

            // Even back images go to the table and odd ones to the held-cards picture, changed
            // only when the opponent changes.
            if(nom!=tek_rubah_pers){
                tek_rubah_pers = nom;
                GameTable.rub_bmp = rubah_bmp[tek_rubah_pers*2];
                Generat_Things.rub_bmp = rubah_bmp[tek_rubah_pers*2+1];
            }
        }

        public static GamePerson set_pers(int nom,GamePerson gp){
            boolean need_create = true;
            // Opponent numbers past the table use PicMan.pers[4].
            int n = nom<pers_pers.length?pers_pers[nom]:4;
            PicMan.Person need_pers = PicMan.pers[n];
            if(gp!=null && gp.picman!=null){
                // The same figure is reused as is; a different one has its hands cleared and is
                // freed before a new person is made.
                if(gp.picman.person!=need_pers) {
                    gp.picman.clearHand(0);
                    gp.picman.clearHand(1);
                    gp.free();
                }
                else need_create = false;
            }
            if(need_create){
                gp = new GamePerson(0,need_pers,need_pers.garbs[0]);
                if(nom<pers_hands_offset.length){
                    Generat_Things.thing_cards[1].x1 = pers_hands_offset[nom];
                    gp.picman.SetThing(1,Generat_Things.thing_cards[1]);
                }
                // New persons wait just past the right edge, where DrawScene skips them.
                gp.x1 = app.width+1;
            }
            return gp;
        }

        public static void set_fon(int nom){
            if(nom!=tek_fon_pers){
                tek_fon_pers = nom;
                if (fon_game_bmp==null)
                    fon_game_bmp = Bitmap.createBitmap(app.width,app.height, app.BMP_CONFIG_FORMAT);
                // Backgrounds 98 and 99 are always PNG; others follow fon_is_jpg. The screen-size
                // bitmap is made once and redrawn only when the number changes.
                boolean is_jpg = nom==99||nom==98?false:fon_is_jpg[nom];
                String str = "fon"+String.valueOf(nom)+(is_jpg?".jpg":".png");
                Sprite fon_spr = new Sprite();
                fon_spr.bmp = Game.pics.getImages(new String[] {str}, false)[0];
                fon_spr.setSize(app.width,app.height);
                tmp_matrix.setScale(fon_spr.scal_x, fon_spr.scal_y);
                Canvas canvas = new Canvas();
                canvas.setBitmap(fon_game_bmp);
                canvas.drawBitmap(fon_spr.bmp, tmp_matrix, GameTable.paint);
                fon_spr.free();
            }
        }

        public static void prepare_beggar(){
            // The beggar bitmap is 40 by 20 percent of the screen, created once and cleared here.
            if(GameAPI.beggar_bmp==null) GameAPI.beggar_bmp = Bitmap.createBitmap((int)(app.width*0.4f), (int)(app.height*0.2f),app.BMP_CONFIG_FORMAT);
            GameAPI.beggar_bmp.eraseColor(0);
            set_fon(99);
            GameAPI.pos_scene_x1 = app.width*0.1f;
            GameAPI.pos_scene_x2 = app.width*0.35f;
            GameAPI.pos_scene_y = app.height*3/4;
            int width = GameAPI.beggar_bmp.getWidth();
            int height = GameAPI.beggar_bmp.getHeight();
            int dw = (int) (height*0.5f);
            int dh = (int) (height*0.2f);
            // Skews the bitmap: the top edge moves left by half its height and both long edges
            // move in by a fifth of the height, placed at 80 percent of the scene's base line.
            GameAPI.beggar_matrix.setPolyToPoly(new float[]{0,0, width, 0, width,height, 0, height}, 0,
                    new float[]{-dw,dh,width-dw,dh,width,height-dh,0,height-dh}, 0,4);
            GameAPI.beggar_matrix.postTranslate(GameAPI.pos_scene_x1, GameAPI.pos_scene_y*0.8f);
        }
    }

    /**
     * One on-screen figure: its PicMan renderer, position and size in figure units, mood 0..4,
     * speech cloud and flags read by DrawScene.
     */
    static class GamePerson{
        int front;
        public float x1;
        public float x2;
        public float y1;
        public float y2;
        public int height;
        public int width;
        /**
         * Scaled size used for the shadow oval under the figure.
         */
        int scal_height;
        int scal_width;
        public int draw_dx1;
        public int draw_dx2;
        public int draw_dy;
        boolean dont_free = false;
        boolean mirror = false;
        boolean have_shadow = true;
        Clouds.Cloud cloud = null;
        int say_speed = 50;
        private int mood;
        /**
         * Speech pitch handed to each new person in turn: 1, 1.05, up to about 1.3, then back to
         * 1.
         */
        private static float var_say_sound_speed = 1;
        public float say_sound_speed;
        int[] leg_sounds = {-1,-1,-1};
        PicMan picman;
        private final RectF shadow_rect = new RectF();

        public GamePerson(int soc_dat, PicMan.Person prs, PicMan.Garb grb){
            picman = new PicMan(prs,grb,null,null);
            init_();
        }
        public GamePerson(String str){
            picman = new PicMan(str,null,null);
            init_();
        }

        public void set_position(float x,float y){
            x1 = x;
            x2 = x1+width;
            y1 = y;
            y2 = y1+height;
        }

        private void setMood(int m){
            // Moods are clamped to 0..4 to match the five entries of mood_mouth and mood_eyes.
            mood = m;
            if(mood<0) mood = 0;
            if(mood>4) mood = 4;
        }

        private void init_(){
            mood = 2;
            recalc_wh();
            say_sound_speed = var_say_sound_speed;
            var_say_sound_speed+=0.05f;
            if(var_say_sound_speed>1.3f) var_say_sound_speed = 1;
        }

        public void free(){
            // With dont_free set the figure keeps its renderer and cloud.
            if(!dont_free){
                picman.free();
                picman = null;
                cloud = null;
            }
        }

        private void recalc_wh(){
            width = picman.imgs_w[1][0];
            // Height is half of part 1's image width, and the draw offsets centre the figure's
            // bitmap on that box.
            height = width/2;
            draw_dy = height/2-picman.main_bmp_h;
            draw_dx1 = width/2-picman.center_x;
            draw_dx2 = width/2+picman.center_x;
            x2 = x1+width;
            y2 = y1+height;
            scal_width = (int) (width*picman_scal);
            scal_height = (int) (height*picman_scal);
        }

        public void setBmp(Bitmap b) {
            // The bitmap argument is not used; only the sizes are recomputed from the renderer.
            recalc_wh();
        }

        public void clearHand(int hnd){
            picman.clearHand(hnd);
        }

        public int[] getCordsForTextCloud(){
            //x y width height
            int[] res = new int[4];
            // The anchor uses part 2 when it exists, otherwise part 1.
            int n = picman.parts[2]==null?1:2;
            int cw = 0;
            int cx,cy;
            // With a mouth part the cloud anchors below the mouth; otherwise it anchors at a fixed
            // fraction of the head image.
            if (picman.parts[8]!=null){
                cx = picman.tails_dx[8];
                cy = picman.tails_dy[8]+picman.imgs_h[8][0]*2;
                cw = picman.imgs_w[8][0];
            }
            else{
                cx = (int) (picman.imgs_w[n][0]*0.5f);
                cy = (int) (picman.imgs_h[n][0]*0.25f);
            }
            res[0] = width/2;
            res[1] = height/2-picman.imgs_h[0][0]+picman.tails_dy[n]+cy;
            int tmp = width/2-picman.tails_dx[1]-picman.imgs_w[1][0]/2+picman.tails_dx[n];
            res[2] = (int) (picman.imgs_w[n][0]*1.1f)+tmp;
            res[3] = tmp+cx-cw/2;
            return res;
        }
    }

}
