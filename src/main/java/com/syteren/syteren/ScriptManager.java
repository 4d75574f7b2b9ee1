/*
 * Runs the app's scenes as step-by-step scripts: main menu, opponent selection, walk-in, bidding
 * on the stake, a Durak card game loop, end-of-game payout, a begging scene and a shop. Each
 * Script pairs a mode id with an intRunnable whose run either performs one step keyed on the
 * shared counter ip and returns 0, or picks the next mode through script_mode or
 * MainActivity.reset_all_tasks and returns -1. getRandomScript finds the entry for a mode by its
 * vid, using per-mode weights and an optional check. Scenes share static scratch state (tmp_int,
 * tmp_str, tmp_gps, col_iters) and the save data's main_stat array, so the order of handovers
 * matters. For example, SCM_TORGI leaves the stakes in main_stat[5] and main_stat[6], and
 * SCM_END_GAME pays them out.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Random;

public class ScriptManager {

    /**
     * Supplies the two on-screen figures, man for the player and cpu for the opponent, and the
     * walking, speech, money and delay calls every scene uses. The beggar and shop scenes replace
     * cpu with a new figure.
     */
    private static Game.GameAPI gameApi;

    /**
     * Player save data shared by all scenes. main_stat is read by index: 2 is the money shown with
     * the ruble sign, 3 the chosen opponent, 4 a flag where 1 means a game is resumed, and 5 and 6
     * the player's and the opponent's stakes. Indexes 7, 8 and 9 are compared or reused when a
     * game starts or ends.
     */
    private static Game.SaveState saveData;
    public static Script tek_script;

    private static Game.GameTable table;

    /**
     * Opponent chatter. The game loop speaks dlg_str[1] at the start of a turn, dlg_str[2] before
     * a move is chosen and dlg_str[0] after it. Each slot is cleared once spoken, so a line is
     * said only once.
     */
    private static AI.DialogModule dialog;

    /**
     * Shared generator for RndStr and for the opponent's answer when the player asks to raise the
     * stake.
     */
    private static Random rnd = new Random();

    /**
     * One scene. vid is the mode id getRandomScript matches, and cpu is an opponent filter where
     * -1 accepts any. rnd holds a selection weight for each of game modes 1 to 3, check can veto a
     * pick, and run performs one step. Every entry in scs uses cpu -1, weights 99 and no check.
     */
    static class Script{
        int vid, rnd[] = new int[3], cpu;
        ScriptManager.intRunnable run;
        ScriptManager.boolRunnable check;

        public Script(int vid, int cpu, int r1, int r2, int r3,
                      ScriptManager.boolRunnable chk, ScriptManager.intRunnable run){

            this.vid = vid;this.cpu = cpu;
            this.rnd[0] = r1; this.rnd[1] = r2; this.rnd[2] = r3;
            this.run = run; this.check = chk;
        }
    }

    /**
     * Step function of a scene. Each entry in scs returns 0 after a step that wants another call,
     * and -1 once it has chosen where to go next.
     */
    public interface intRunnable {
        int run();
    }
    /**
     * Veto used by getRandomScript: false drops the candidate, and another one is drawn.
     */
    public interface boolRunnable {
        boolean run();
    }

    /**
     * Mode ids, used both as Script.vid and as values of script_mode. Entries in scs are found by
     * vid, not by array position, so the first entry, written with the literal 10, is the
     * SCM_MAIN_MENU scene.
     */
    public static final int SCM_INIT = 0, SCM_LEVEL_SELECT = 1, SCM_START_GAME_0 =2,
            SCM_WALK_TO_SCENE = 3, SCM_TORGI = 4, SCM_START_GAME_2 = 5, SCM_START_GAME_3 = 6,
            SCM_GAME_LOOP = 7, SCM_END_GAME = 8;
    public static final int SCM_STOP_GAME = 9;
    public static final int SCM_MAIN_MENU = 10, SCM_STOP_LEVEL_SELECT = 11,
        SCM_BEGGAR = 12, SCM_STOP_BEGGAR = 13, SCM_MAGAZINE = 14, SCM_STOP_MAGAZINE = 15;

    /**
     * Message queue of the card engine, shared with Game. log[0] is the message being shown,
     * log[0][0] is its type, and the following slots hold its arguments. decode_native_log_to
     * fills the queue after a deal or a move, and scroll_log moves on to the next message.
     */
    public static final int[][]log = Game.main_ds_log;

    /**
     * Scratch ints shared across scenes, so their meaning depends on the mode. [0] is the stake
     * while bidding, the count of pogony still to pay at the end of a game, the beggar visitor
     * number or the shop price. [1] is the running balance at the end of a game or the chosen shop
     * lot. [8] is the last greeted opponent plus one, and [9] is the greeting index used for the
     * first-meeting hint.
     */
    private static final int [] tmp_int = new int[10];

    /**
     * First-mover phrase chosen at the start of a turn. It is spoken at step 110 of the game loop
     * and is null on turns where the mover was already set.
     */
    private static String tmp_str;

    /**
     * Moves applied since SCM_START_GAME_3. The game loop saves settings whenever this count is a
     * multiple of 7.
     */
    private static int col_iters;

    /**
     * Shop figures. Slots 0 to 2 show the three lots, and slot 9 keeps the figure of the bought
     * lot. SCM_STOP_MAGAZINE frees them.
     */
    public static final Game.GamePerson[] tmp_gps = new Game.GamePerson[10];

    /**
     * ip is the step counter that the multi-step scenes test and advance, and each of them treats
     * 0 as its first step. script_mode holds the next mode a scene selects. col_rr counts the
     * candidates found by getRandomScript.
     */
    public static int ip, script_mode = 0, col_rr;

    /**
     * Opponent greetings indexed by [opponent number][meeting count]. SCM_WALK_TO_SCENE speaks one
     * only while that opponent's count is below 3, so each row holds three lines, one per early
     * meeting. The #c, #n and #p sequences are passed to the speech calls as they stand.
     */
    private static final String[][] pers_start_phrases =
            {{"Привет!#cЯ пришел из Страны Дураков!#cИ в Дурака всегда побеждаю!",
                "Вчера я обыграл Карабаса Барабаса!#cА сегодня обыграю тебя!",
                "В прошлый раз я думал о Мальвине!#cА сейчас буду думать о победе!#cДержись!"},

            {"Привет двуногий!#cЕсли проиграешь -#cугощу тебя свежим молочком!",
                "О, привет! Соскучился?#cЯ тоже много думала о тебе :)",
                "Вернулся?#cНе боишься проиграть телке?"},

            {"Салют! Я селезень!#cДикий и дерзкий - как пуля резкий",
                "Ну что?#cДавно не проигрывал в карты утке?",
                "Ну привет!#cУгадай как свое состояние сколотил Скрудж?"},

            {"Здравья желаю. Старшина Степанов#cНо все зовут меня дядей Степой!",
                "Гражданин! Вы в курсе, что#cазартные игры запрещены?",
                "Если выиграешь -#cзакрою на 15 суток#cЧесть имею!"},

            {"Добрый день. Я доктор Айболит.#cЯ прилетел к вам из Африки!",
                "Здравствуйте! А вы в курсе, что#cазартные игры - это болезнь?",
                "И снова здравствуйте!#cЯ уже приготовил вам клизму!"},

            {"Здарова фраерок!#cКакой масти будешь?#cСейчас проверим!",
                "Фарту масти!#cЗапомни одно#cкарточный долг - святое!",
                "Здарова были!#cЕсли проиграешь - #cпоселишься возле параши!"},

            {"Я прибыл из будущего#cчтобы обыграть тебя в Дурака!",
                "Я понял, почему вы плачете#cГотовься!",
                "Hasta la vista, baby!"},

            {"Со мной здороваться не принято!#cА прощаться невозможно!",
                "Вчера мне проиграл душу в карты сам дьявол!#cБоишься?",
                "Если проиграешь - я заберу твою душу#cв свою коллекцию карточных неудачников!"},

            {"Добрый день. Я Владимир#cА ты проиграешь!#p Инфа 146%!",
                "Боишься?#cНе бойся!#cЯ мочу в сортире только террористов!",
                "Если ты играешь со мной#cзначит ты достойный соперник!"}};

    /**
     * Every scene of the app. getRandomScript finds entries by vid. The multi-step ones are state
     * machines keyed on ip that either advance ip and return 0, or name the next mode and return
     * -1.
     */
    public static final Script scs[] =
            {
                    new ScriptManager.Script(10, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            int[] tmp_in1;

                            // First call: set up the menu and show the game totals.
                            // get_pers_games_info(-1) returns [0] games played and [1] games won,
                            // and the label stays hidden until at least one game has been played.
                            if (ip == 0) {
                                Game.RTV.set_style(0);
                                UI.prepare_main_menu();
                                tmp_in1 = ScriptManager.saveData.get_pers_games_info(-1);
                                String str = "ВСЕГО ИГР: " + tmp_in1[0] + "     ПОБЕД: " + tmp_in1[1];
                                UI.main_menu_label.setText(new String[]{str});
                                UI.main_menu_label.visible = tmp_in1[0] > 0;
                                // Shown with wait set. The next call reads UI.user_choice, which
                                // the menu form sets.
                                show_form(UI.main_form, true, true);
                                ip += 10;
                            }
                            else{
                                // Second call: choice 1 opens the shop, and any other choice goes
                                // to opponent selection.
                                Game.InitSound(false);
                                if(UI.user_choice==1)
                                    script_mode = SCM_MAGAZINE;
                                else
                                    script_mode = SCM_LEVEL_SELECT;
                                return -1;
                            }
                            return 0;
                        }
                    }),//SCM_MAIN_MENU

                    new Script(SCM_LEVEL_SELECT, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            if (ip == 0) {
                                // A player who cannot pay the cheapest opponent and has no game in
                                // progress is sent to beg. For example, money 40 against a
                                // pers_cash[0] of 100 leads to SCM_BEGGAR.
                                if(ScriptManager.saveData.main_stat[2]<Game.pers_cash[0]&&
                                        ScriptManager.saveData.main_stat[4]==0){
                                    script_mode = ScriptManager.SCM_BEGGAR;
                                    return -1;
                                }


                                // Tip lines for the level screen explaining pogony.
                                Game.levels_top_strs = new String[]{
                                        "Погоны - это последний ход, сделанный шестерками (без козыря)",
                                        "Погоны не бьются! Каждый погон удваивает сумму выигрыша"};

                                Game.RTV.set_style(0);
                                // lvl_touch_data[5] is the selection signal polled below: 0 while
                                // waiting, 99 to return to waiting, and any other value to go on.
                                Game.lvl_touch_data[5] = 0;

                                // With a game in progress, only the saved opponent main_stat[3]
                                // can be picked, so the saved game is resumed.
                                if(ScriptManager.saveData.main_stat[4]==1){
                                    for (int i = 0; i < Game.pers_pers.length; i++) {
                                        Game.pers_enableds[i] = false;
                                    }
                                    Game.pers_enableds[ScriptManager.saveData.main_stat[3]] = true;

                                }
                                else {
                                    //заполняем массив доступности
                                    for (int i = 0; i < Game.pers_pers.length; i++) {
                                        // An opponent is open when the player has at least its
                                        // price pers_cash[i]. main_stat[3] is cleared to -1 until
                                        // a new pick is made.
                                        Game.pers_enableds[i] =
                                                Game.pers_cash[i] <= ScriptManager.saveData.main_stat[2];
                                    }
                                    ScriptManager.saveData.main_stat[3] = -1;
                                }

                                // The background task is stopped on this screen. SCM_START_GAME_0,
                                // SCM_BEGGAR and SCM_MAGAZINE start it again.
                                if(Game.miscActionTask.runing())
                                    Game.miscActionTask.Stop(false);

                                ScriptManager.gameApi.sleep(10);
                                ip += 10;
                            }else if(ip==10){
                                // Poll every 5 s until a level is touched. The signal is checked
                                // again on each call.
                                if(Game.lvl_touch_data[5]==0)
                                    ScriptManager.gameApi.sleep(5000);
                                else
                                    ip +=10;
                            }else if(ip==20||ip==30){
                                // Two 100 ms checks, at ip 20 and 30, give a late 99 the chance to
                                // cancel the pick and return to waiting at ip 10. Otherwise ip
                                // reaches 40 and the game starts.
                                ScriptManager.gameApi.sleep(100);
                                if(Game.lvl_touch_data[5]==99){
                                    Game.lvl_touch_data[5] = 0;
                                    ip = 10;
                                }
                                else
                                    ip += 10;
                            }else {
                                script_mode = ScriptManager.SCM_START_GAME_0;
                                return -1;
                            }
                            return 0;
                        }
                    }),//SCM_LEVEL_SELECT

                    new Script(SCM_START_GAME_0, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            // Runs in one call: both branches return -1 without ever returning 0.
                            if (ip == 0) {
                                UI.reset();
                                Game.miscActionTask.setWait(false);
                                if(!Game.miscActionTask.runing())
                                    Game.miscActionTask.Start();


                                // The table is shown only in game scenes. The beggar and shop
                                // scenes hide it.
                                Game.GameTable.visible = true;
                                int pers_nom = ScriptManager.saveData.main_stat[3];

                                // Reloads the figures for the chosen opponent before the AI and
                                // both hands are reset.
                                ScriptManager.saveData.relod_persons(pers_nom);

                                AI.set_pers_nom(pers_nom);
                                gameApi.man.clearHand(0);
                                gameApi.man.clearHand(1);
                                gameApi.man.have_shadow = true;

                                // The player holds the card thing in hand slot 1.
                                gameApi.man.picman.SetThing(1, Game.Generat_Things.thing_cards[0]);
                                gameApi.man.picman.ResetKadrsToDefs(true);

                                gameApi.cpu.clearHand(0);
                                gameApi.cpu.picman.ResetKadrsToDefs(true);

                                // Resume path: rebuild the table from the saved engine state and
                                // stakes, and place both figures at their seats at once. It then
                                // jumps to SCM_START_GAME_3, skipping the walk-in, the bidding and
                                // a new deal.
                                if(ScriptManager.saveData.main_stat[4] ==1){
                                    DurakCore.clear_log(log);
                                    Game.GameTable.reset_head(true);
                                    Game.GameTable.redraw_money(0, ScriptManager.saveData.main_stat[5],false);

                                    Game.GameTable.redraw_money(1, ScriptManager.saveData.main_stat[6], true);

                                    Game.GameTable.update_state();

                                    UI.ui_update_cards(false);

                                    // Action buttons are rebuilt only when it is the player's
                                    // turn. nat_get_mass_hodov supplies the available moves.
                                    if(gameApi.is_turn_user()){
                                        int [] mass = Game.app.nat_get_mass_hodov(Game.main_ds);
                                        UI.ui_update_acts(false, mass, 0);
                                    }

                                    Game.RTV.update(Game.RTV.STL_CPU_CARDS);
                                    // The card things in both hands are sized from the cards each
                                    // side still holds.
                                    Game.Generat_Things.generate_card_thing(DurakCore.POS_USR, DurakCore.get_col_cards(Game.main_ds, DurakCore.POS_USR));
                                    Game.Generat_Things.generate_card_thing(DurakCore.POS_BOT, DurakCore.get_col_cards(Game.main_ds, DurakCore.POS_BOT));

                                    gameApi.man.set_position(gameApi.pos_scene_x1, gameApi.pos_scene_y);
                                    gameApi.man.mirror = false;

                                    gameApi.cpu.mirror = true;
                                    gameApi.cpu.set_position(gameApi.pos_scene_x2, gameApi.pos_scene_y);

                                    script_mode = SCM_START_GAME_3;
                                    return -1;
                                }else {
                                    // New-game path: preload a full-screen ad, show the money, set
                                    // the rules and clear the table before the walk-in.
                                    MainActivity.bmd.loadFullScreen();


                                    Game.RTV.set_strs(Game.IntToStr(ScriptManager.saveData.main_stat[2]) + "р", null);
                                    Game.RTV.set_style(4);

                                    // pers_nom 3 and above plays TP0_PEREVOD, below 3 TP0_NORMAL.
                                    // pers_nom below 6 uses 36 cards, and 6 and above uses 52.
                                    // Opponent 4 therefore plays TP0_PEREVOD with 36 cards.
                                    DurakCore.set_typ_game(Game.main_ds, (
                                                    pers_nom >= 3 ? DurakCore.TP0_PEREVOD : DurakCore.TP0_NORMAL),
                                            ScriptManager.saveData.main_stat[20],
                                            pers_nom < 6 ? 36 : DurakCore.SIZE_COLOD);


                                    Game.GameTable.reset_head(false);
                                    Game.GameTable.reset_body();

                                }

                            }
                            // Reached by the new-game path, and also whenever this scene is
                            // entered with ip not 0.
                            script_mode = SCM_WALK_TO_SCENE;
                            return -1;
                        }
                    }),//SCM_START_GAME_0
                    new Script(SCM_WALK_TO_SCENE, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            if (ip == 0) {
                                // Both figures start off screen, the player left of 0 by its
                                // scaled width and the opponent at 110% of the screen width. They
                                // then walk to their seats over two calls.
                                Game.Generat_Things.generate_card_thing(DurakCore.POS_USR, 0);
                                Game.Generat_Things.generate_card_thing(DurakCore.POS_BOT, 0);
                                gameApi.man.set_position(-Game.picman_scal * gameApi.man.width, gameApi.pos_scene_y);
                                gameApi.cpu.set_position(MainActivity.width * 1.1f, gameApi.pos_scene_y);

                                gameApi.walk_to(gameApi.man, gameApi.pos_scene_x1, gameApi.pos_scene_y,true);

                                ip += 10;
                            } else if (ip == 10) {
                                gameApi.walk_to(gameApi.cpu, gameApi.pos_scene_x2, gameApi.pos_scene_y,true);

                                ip += 10;

                            } else if (ip == 20) {
                                // 1 means no hint. It drops to 0 only on a first meeting.
                                tmp_int[9] = 1;

                                int pers_nom = ScriptManager.saveData.main_stat[3];
                                // Greets only when the opponent differs from main_stat[7] and from
                                // the one greeted last. tmp_int[8] stores the opponent plus one,
                                // so its starting 0 never matches opponent 0.
                                if(pers_nom != ScriptManager.saveData.main_stat[7]
                                        &&tmp_int[8]!=pers_nom+1){

                                    int[] tmp_in1 = ScriptManager.saveData.get_pers_games_info(pers_nom);
                                    // Example: a meeting count of 0 speaks greeting 0, stores 0 in
                                    // tmp_int[9] so ip 30 shows a hint, and saves count 1. From
                                    // the fourth meeting on, no greeting is spoken.
                                    if(tmp_in1[2]<3){
                                        tmp_int[9] = tmp_in1[2];
                                        gameApi.SayW(gameApi.cpu, pers_start_phrases[pers_nom][tmp_in1[2]], 1000);
                                        ScriptManager.saveData.set_pers_games_info(pers_nom, tmp_in1[0],
                                                tmp_in1[1], tmp_in1[2]+1);
                                    }
                                }
                                tmp_int[8] = pers_nom+1;

                                ip += 10;
                            } else if(ip==30){
                                // Hints are shown only on a first meeting, and only for opponents
                                // 2, 3 and 4. The 1900 ms sleep keeps the toast up before bidding
                                // begins.
                                if(tmp_int[9]==0) {
                                    String str1 = null;
                                    if(ScriptManager.saveData.main_stat[3]==3||
                                            ScriptManager.saveData.main_stat[3]==4)
                                        str1 = "Чтобы сделать перевод нажмите на верхнюю часть карты." +
                                                " Чтобы отбиться - на нижнюю";
                                    else if(ScriptManager.saveData.main_stat[3]==2)
                                        str1 = "Глаз над картой означает, что соперник знает, что эта карта у вас";
                                    if(str1!=null) {
                                        gameApi.show_toast(str1);
                                        gameApi.sleep(1900);
                                    }
                                }

                                ip += 10;
                            } else{
                                script_mode = SCM_TORGI;
                                return -1;
                            }

                            return 0;
                        }
                    }),//SCM_WALK_TO_SCENE
                    new Script(SCM_TORGI, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            if (ip == 0) {
                                // Bidding starts at step 20.
                                ip = 20;
                            }
                            if(ip==20){
                                UI.ui_clear_card_form();
                                // The opening stake is the chosen opponent's price.
                                tmp_int[0] = Game.pers_cash[ScriptManager.saveData.main_stat[3]];

                                gameApi.Say(gameApi.cpu, "Ставка " + Game.IntToStr(tmp_int[0]) + "р. Играем?", -1, false);
                                gameApi.sleep(600);

                                ip+=5;
                            }else if(ip==25){

                                String [][] mass;
                                // Doubling is offered only when the player holds at least twice
                                // the stake. For example, a stake of 100 with money 150 offers
                                // only OK.
                                if(ScriptManager.saveData.main_stat[2]>=tmp_int[0]*2)
                                    mass = new String[][]{
                                            {"OK"}, {"УДВОИМ"},
                                    };
                                else
                                    mass = new String[][]{
                                            {"OK"}
                                    };

                                UI.prepare_select_menu(mass);
                                show_form(UI.main_form, true, true);

                                ip = 27;
                            }else if(ip==27){
                                if(UI.user_choice==1)
                                    gameApi.SayW(gameApi.man, "Удвоим?", 500);

                                ip=30;
                            }else if(ip==30){
                                // Choice 0 accepts the stake as it is and goes straight to paying
                                // at 125.
                                if(UI.user_choice==0)
                                    ip=125;
                                else {
                                    // The opponent answers a double from a roll of 0 to 5. A 3 or
                                    // 4 proposes a triple when the player can afford three stakes,
                                    // 0 to 2 agree to double, and 5 refuses so the stake stays.
                                    // Without money for a triple, 3 and 4 also agree, giving 5
                                    // chances in 6 of doubling.
                                    int tmp_in1 = rnd.nextInt(6);
                                    if((tmp_in1==3||tmp_in1==4)&&ScriptManager.saveData.
                                            main_stat[2]>=tmp_int[0]*3){
                                        String s1 = Game.IntToStr(tmp_int[0]*3);
                                        gameApi.Say(gameApi.cpu, "Может утроим?#nПо " + s1 + "р", -1, false);
                                        gameApi.sleep(700);
                                        // ip 40 offers the triple to the player.
                                        ip+=10;
                                    }
                                    else{
                                        //на утроение денег не хватает - соглашаемся удвоить
                                        if(tmp_in1==3||tmp_in1==4)
                                            tmp_in1 = 0;

                                        if(tmp_in1<3)
                                            tmp_int[0]*=2;

                                        String str1;
                                        if(tmp_in1<3)
                                            str1 = RndStr("Давай!", "Без проблем!", "Легко!", "Хорошо!", "Не вопрос!");
                                        else
                                            str1 = RndStr("Нет уж!", "Не рискну!", "Нет!", "Не гони лошадей!", "В другой раз!");

                                        gameApi.SayW(gameApi.cpu, str1,700);

                                        // ip 120 announces the final stake before paying.
                                        ip=120;
                                    }
                                }
                            } else if(ip==40){
                                UI.prepare_select_menu(new String[][]{
                                        {"ОК"}, {"НЕТ"},
                                });
                                show_form(UI.main_form, true, true);
                                ip+=5;
                            }else if (ip==45){
                                if(UI.user_choice==1)
                                    gameApi.SayW(gameApi.man, "Нет", 500);
                                ip+=5;
                            }
                            else if(ip==50){
                                // The triple was proposed after a double request, so refusing it
                                // still doubles the stake. For example, 100 becomes 300 if the
                                // player accepts and 200 if the player refuses.
                                int tmp_int2 = 2;
                                if(UI.user_choice==0){
                                    tmp_int2 = 3;
                                    // An accepted triple skips the announcement at 120.
                                    ip = 125;
                                }
                                else {
                                    String str1;

                                    str1 = RndStr("Как пожелаете", "Слабак!", "Эх ты...", "Кишка тонка?", "Жаль...");
                                    gameApi.SayW(gameApi.cpu, str1, 1000);

                                    ip = 120;
                                }

                                tmp_int[0]*=tmp_int2;
                            }else if(ip==120){
                                gameApi.SayW(gameApi.cpu, "Итак, ставка #n" + Game.IntToStr(
                                        tmp_int[0]) + "р.", 1000);

                                ip+=5;
                            }
                            else if(ip==125){
                                // Stake paid: the player's stake goes to main_stat[5] and onto the
                                // table, and the money display animates by minus the stake,
                                // starting from main_stat[2].
                                ScriptManager.saveData.main_stat[5] = tmp_int[0];
                                Game.GameTable.redraw_money(0, tmp_int[0], false);

                                gameApi.drop_money_on_table(gameApi.man, null);

                                Game.RTV.start_cash_anim(
                                        ScriptManager.saveData.main_stat[2], -tmp_int[0]);

                                ip+=5;
                            }
                            else if(ip==130){
                                // The opponent matches the same stake into main_stat[6]. Together
                                // the two stakes form the pot shown in SCM_START_GAME_3.
                                ScriptManager.saveData.main_stat[6] = tmp_int[0];

                                Game.GameTable.redraw_money(1, tmp_int[0], true);

                                gameApi.drop_money_on_table(gameApi.cpu, null);

                                ip+=10;
                            }
                            else if(ip==140){
                                // The table is cleared after the money is down, ready for the
                                // deal.
                                Game.GameTable.reset_head(true);
                                Game.GameTable.reset_body();

                                ip+=10;
                            }
                            else {
                                script_mode = ScriptManager.SCM_START_GAME_2;
                                return -1;
                            }
                            return 0;
                        }
                    }),//SCM_TORGI
                    new Script(SCM_START_GAME_2, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            // New deal in one call. The AI's card knowledge and the message log
                            // are cleared before new_game, so decode_native_log_to fills the log
                            // with the deal's messages only.
                            AI.ai_known_cards_reset();
                            DurakCore.clear_log(log);

                            DurakCore.new_game(Game.main_ds);

                            DurakCore.decode_native_log_to(log);

                            ScriptManager.saveData.start_game();
                            dialog.reset();
                            script_mode = SCM_START_GAME_3;

                            return -1;
                        }
                    }),//SCM_START_GAME_2

                    new Script(SCM_START_GAME_3, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            if (ip == 0) {

                                // Both figures get frame 2 as the default for slots 3 and 5. The
                                // player faces right and the opponent is mirrored.
                                Game.hide_action_bar();
                                gameApi.man.picman.setDefKadr(3, 2);
                                gameApi.man.picman.setDefKadr(5, 2);
                                gameApi.man.picman.ResetKadrsToDefs(true);
                                gameApi.man.mirror = false;

                                gameApi.cpu.picman.setDefKadr(3, 2);
                                gameApi.cpu.picman.setDefKadr(5, 2);

                                gameApi.cpu.picman.ResetKadrsToDefs(true);
                                gameApi.cpu.mirror = true;


                                // The status line shows the player's money and the pot, the sum of
                                // both stakes.
                                String st_str1 = Game.IntToStr(ScriptManager.saveData.main_stat[2])+"р";
                                String st_str2 = Game.IntToStr(
                                        ScriptManager.saveData.main_stat[5]+
                                                ScriptManager.saveData.main_stat[6]);

                                Game.RTV.set_strs(st_str1,st_str2);
                                Game.RTV.set_style(3);
                                MainActivity.bmd.loadFullScreen();
                                MainActivity.bmd.showBanner();

                                UI.card_form.set_draw_style(0);
                                // Shown without waiting. The next call captures its background.
                                show_form(UI.card_form, false, false);

                                ip += 10;

                            } else {

                                // The card form draws over a still image. The whole scene is
                                // rendered once into a screen-sized bitmap, and a strip the size
                                // of card_form is copied from the bottom as its background.
                                Bitmap fbmp = Bitmap.createBitmap(MainActivity.width,
                                        MainActivity.height,
                                        MainActivity.BMP_CONFIG_FORMAT);

                                Canvas tcanv = new Canvas(fbmp);

                                Game.DrawScene(tcanv);

                                // The previous background is recycled first, unless it is already
                                // recycled, so its pixels are freed before the new crop replaces
                                // it.
                                if (UI.card_form.bmp_fon != null && !
                                        UI.card_form.bmp_fon.isRecycled())
                                    UI.card_form.bmp_fon.recycle();

                                UI.card_form.bmp_fon = Bitmap.createBitmap(fbmp,
                                        0, MainActivity.height - UI.card_form.height,
                                        UI.card_form.width, UI.card_form.height);

                                // The crop is taken before the full bitmap is recycled.
                                fbmp.recycle();

                                UI.card_form.set_draw_style(2);
                                // The form stays disabled until the game loop enables it on the
                                // player's turn.
                                UI.card_form.enabled = false;
                                Game.main_select_move = -1;
                                // SCM_GAME_LOOP relies on both values: POS_NONE means the game goes
                                // on, and -1 means no move has been chosen.
                                Game.last_move_res = DurakCore.POS_NONE;
                                col_iters = 0;

                                script_mode = SCM_GAME_LOOP;
                                return -1;
                            }

                            return 0;
                        }
                    }),//SCM_START_GAME_3

                    new Script(SCM_GAME_LOOP, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            // Turn start: pick the first mover if needed, speak any pending
                            // opponent line, and compute the available moves.
                            if (ip == 0) {

                                // When get_pers_hod reports POS_NONE, the first mover is set here.
                                // Against the same opponent as last game, the saved mover
                                // main_stat[8] is reused unless it is 69. Otherwise set_first_hod
                                // chooses and returns the phrase to announce.
                                if(DurakCore.get_pers_hod(Game.main_ds)==DurakCore.POS_NONE){
                                    if(ScriptManager.saveData.main_stat[3]==
                                            ScriptManager.saveData.main_stat[7]&&
                                        ScriptManager.saveData.main_stat[8]!=DurakCore.POS_DEAD_HEAD){

                                            DurakCore.set_hod(Game.main_ds, ScriptManager.saveData.
                                                    main_stat[8]);

                                        tmp_str = "Мой ход";

                                    }
                                    else{
                                        tmp_str = DurakCore.set_first_hod(Game.main_ds);
                                    }

                                }
                                else
                                    tmp_str = null;


                                if(ScriptManager.dialog.dlg_str[1]!=null){
                                    gameApi.Say(gameApi.cpu, ScriptManager.dialog.dlg_str[1], 700);
                                    ScriptManager.dialog.dlg_str[1] = null;
                                }

                                // Moves are computed only while the game goes on. After a final
                                // move, main_moves is null.
                                Game.main_moves = Game.last_move_res==DurakCore.POS_NONE ? Game.app.nat_get_mass_hodov(Game.main_ds)
                                                    : null;

                                if(gameApi.is_turn_user())
                                    ScriptManager.dialog.set_dop(Game.main_moves, 0);


                                ip = 100;
                            }
                            else {
                                // Each call shows one log message. ip is raised to 110 first, so
                                // after a message the call returns and the next call scrolls the
                                // log. With an empty log, the same call falls through to the ip
                                // 110 block below.
                                if(ip==100){
                                    ip+=10;

                                    if(log[0]!=null){
                                        // Deck draws pass arguments 1 to 3 of the message to the
                                        // table animation.
                                        if(log[0][0] == DurakCore.MSG_TAKE_CARDS_FROM_COLOD){
                                            //Взяли карту!
                                            Game.GameTable.take_cards_from_colod(log[0][1], log[0][2], log[0][3]);

                                        }

                                        if(log[0][0] == DurakCore.MSG_ADD_CARD_ON_TABLE){
                                            //Капаем на стол!
                                            if(gameApi.is_turn_user()&&Game.main_moves!=null)
                                                UI.ui_update_acts(true, Game.main_moves, 200);

                                            // The player's own cards use the fast drop animation,
                                            // and the opponent's cards the normal one.
                                            if(log[0][1]==DurakCore.POS_USR)
                                                gameApi.drop_card_on_table_fast(gameApi.get_person(log[0][1]));
                                            else
                                                gameApi.drop_card_on_table(gameApi.get_person(log[0][1]));
                                        }
                                        if(log[0][0] == DurakCore.MSG_TABLE_CLEAR){
                                            //Берем со стола!
                                            int col = log[0][2];
                                            // A clear message carries the receiver at [1], the
                                            // card count at [2] and the cards from [3] on. The
                                            // cards are reported to the AI before the table moves
                                            // them to the receiver.
                                            int [] crds = new int[col];
                                            for(int i=0;i<col;i++) crds[i] = log[0][3+i];
                                            AI.member_act(Game.main_ds, crds);
                                            Game.GameTable.all_to(log[0][1]);
                                        }

                                        if(log[0][0] == DurakCore.MSG_PEREVOD){
                                            //Переводим!
                                            Game.GameTable.perevod();
                                        }

                                        // When the draw pile is empty, the player's remaining hand
                                        // is reported to the AI and the eye markers on the
                                        // player's cards are refreshed.
                                        if(log[0][0] == DurakCore.MSG_COLOD_CLEAR){
                                            int[] crds_usr = DurakCore.get_mass_card_for(Game.main_ds, DurakCore.POS_USR);
                                            if(crds_usr!=null){
                                                AI.member_act(Game.main_ds, crds_usr);
                                                UI.ui_update_cards_eyes();
                                            }
                                        }

                                        return 0;
                                    }

                                }
                                if(ip==110){
                                    // Frame slot 3 of both figures is reset to 2 after each
                                    // message.
                                    gameApi.man.picman.kadrs[3] = 2;
                                    gameApi.man.picman.need_rebuild = true;
                                    gameApi.cpu.picman.kadrs[3] = 2;
                                    gameApi.cpu.picman.need_rebuild = true;

                                    // Go back to 100 while messages remain, so the rest of this
                                    // block runs only once the log is drained.
                                    DurakCore.scroll_log(log);
                                    if(log[0]!=null){
                                        ip = 100;
                                        return 0;
                                    }

                                    if (Game.last_move_res != DurakCore.POS_NONE) {
                                        // The card form is cleared and restarted only when the
                                        // result is POS_USR, the branch announced as the player's
                                        // win.
                                        if((Game.last_move_res&0xFFFF)==DurakCore.POS_USR){
                                            UI.ui_clear_card_form();
                                            if(!UI.card_form.runing())
                                                UI.card_form.Start(10);
                                            else
                                                UI.card_form.TaskDelay(10);
                                        }

                                        script_mode = SCM_END_GAME;

                                        return -1;
                                    }
                                    else {

                                        // The first-mover phrase is spoken by whichever side moves
                                        // first.
                                        if(tmp_str!=null)
                                            gameApi.SayW(gameApi.is_hod_user()? gameApi.man: gameApi.cpu, tmp_str, 500);

                                        // After a take move on the player's turn, the action
                                        // buttons are refreshed from the current moves.
                                        if((Game.main_select_move&0xFFFF)==DurakCore.ACT0_BERU&&gameApi.is_turn_user()&&
                                                Game.main_moves!=null)
                                            UI.ui_update_acts(true, Game.main_moves, 0);

                                        // -1 is the no-selection marker polled at step 130.
                                        Game.main_select_move = -1;
                                        ip+=5;
                                    }

                                }
                                else if(ip==115){
                                    if(ScriptManager.dialog.dlg_str[2]!=null){
                                        gameApi.SayW(gameApi.cpu, ScriptManager.dialog.dlg_str[2], 700);
                                        ScriptManager.dialog.dlg_str[2] = null;
                                    }

                                    ip+=5;
                                }
                                else if(ip==120){
                                    // On the player's turn, the card form is enabled and the
                                    // choice comes from it. Otherwise AI.calculate_next_move
                                    // chooses from main_moves.
                                    if(gameApi.is_turn_user())
                                        UI.card_form.enabled = true;
                                    else
                                        AI.calculate_next_move(Game.main_ds, Game.main_moves);

                                    ip+=10;
                                }
                                else if(ip==130){
                                    // Poll every 5 s until a move is selected.
                                    if(Game.main_select_move==-1)
                                        ScriptManager.gameApi.sleep(5000);
                                    else
                                        ip +=10;

                                }
                                else if(ip==140){
                                    // Only the opponent's choice is spoken aloud. The low 16 bits
                                    // of main_select_move are compared with the action codes.
                                    if(!gameApi.is_turn_user()){
                                        int act_comp = Game.main_select_move&0xFFFF;

                                        if(act_comp==DurakCore.ACT0_BERU){
                                            gameApi.Say(gameApi.cpu, "БЕРУ");
                                        }
                                        // The end of an attack is announced only when no take has
                                        // been declared, and the act button is then hidden.
                                        if(act_comp==DurakCore.ACT0_OK&&!DurakCore.is_beru_flag(Game.main_ds)){
                                            gameApi.SayW(gameApi.cpu, "БИТО", 200);

                                            UI.hide_act_button(false);
                                        }
                                    }
                                    // The move is recorded for the dialog with the current mover
                                    // and turn, before nat_do_move changes them.
                                    ScriptManager.dialog.add_move(DurakCore.get_pers_hod(Game.main_ds),
                                            DurakCore.get_pers_turn(Game.main_ds), Game.main_select_move);

                                    // The result uses the packing read in SCM_END_GAME. POS_NONE
                                    // means play goes on, and any other value ends the game.
                                    Game.last_move_res =
                                            Game.app.nat_do_move(Game.main_ds, Game.main_select_move);
                                    col_iters++;
                                    // Any result other than POS_NONE ends the game and finalizes
                                    // the save. Otherwise every 7th move (col_iters 7, 14, 21, ...)
                                    // writes settings. col_iters is reset to 0 in SCM_START_GAME_3.
                                    if(Game.last_move_res!=DurakCore.POS_NONE) {
                                        ScriptManager.saveData.end_game();
                                    }
                                    else if(col_iters%7==0){
                                        ScriptManager.saveData.save_game_settings();
                                    }

                                    // The log is refilled from the engine, so the next turn's step
                                    // 100 shows this move's messages.
                                    DurakCore.decode_native_log_to(log);

                                    ip+=10;
                                }
                                else if(ip==150){
                                    // If the opponent has a line pending and its speech cloud is
                                    // still running, the cloud is set to wait before step 160
                                    // speaks the new line.
                                    if(ScriptManager.dialog.dlg_str[0]!=null)
                                        if(ScriptManager.gameApi.cpu.cloud!=null&&
                                                ScriptManager.gameApi.cpu.cloud.runing())
                                            ScriptManager.gameApi.cpu.cloud.setWait(true);


                                    ip+=10;

                                }
                                else if(ip==160){
                                    if(ScriptManager.dialog.dlg_str[0]!=null){
                                        ScriptManager.gameApi.SayW(ScriptManager.gameApi.cpu, ScriptManager.dialog.dlg_str[0], 1200);
                                        ScriptManager.dialog.dlg_str[0] = null;
                                    }
                                    // ip 0 starts the next turn. The loop leaves only for
                                    // SCM_END_GAME.
                                    ip = 0;
                                }
                                else
                                    return -1;
                            }
                            return 0;
                        }
                    }),//SCM_GAME_LOOP

                    new Script(SCM_END_GAME, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            if(ip==0) {
                                // The first call only sets MainActivity's wait flag 4 and returns,
                                // so the result is shown on the next call.
                                MainActivity.setWaitFor(4, true);
                                ip += 10;
                                return 0;
                            }
                            if (ip == 10) {
                                UI.hide_act_button(true);
                                String str1 = null;
                                // last_move_res packs the outcome in its low 16 bits and the pogon
                                // count above them. For example, (2 << 16) | POS_USR means the
                                // player won with two pogony.
                                int res = Game.last_move_res&0xFFFF, pogony = Game.last_move_res>>>16;

                                int snd = -1;

                                if(res==DurakCore.POS_DEAD_HEAD)
                                    str1 = "Ничья!";

                                if(res==DurakCore.POS_USR) {
                                    str1 = "Ты победил!";
                                    snd = 22;
                                }
                                if(res==DurakCore.POS_BOT){
                                    str1 = "Ты проиграл!";
                                    snd= 15;
                                }

                                // A win plays sound 22 and a loss plays 15. A draw plays none.
                                if(snd!=-1)
                                    Game.playSound(snd, 0, 1);

                                // One pogon gets the singular phrase, and more pogony add their
                                // count, so 3 appends the number 3.
                                if(pogony>0)
                                    str1+="#cДа еще и с "+
                                            (pogony > 1? Integer.toString(pogony)+" погонами!":"погоном!");

                                if(res==DurakCore.POS_USR){
                                    Game.RTV.set_style(1);
                                    int[] comp_crds = DurakCore.get_mass_card_for(Game.main_ds, DurakCore.POS_BOT);
                                    boolean find_pogon = false;

                                    // On a player win, the opponent's hand is searched for a
                                    // non-trump card of the pogon rank. This happens only when it
                                    // kept fewer than 6 cards and the AI's max level is at least
                                    // 4, and a hit means the opponent regrets the missed pogony.
                                    if(comp_crds!=null&&comp_crds.length<6){
                                        int max_lvl = AI.get_max_level();

                                        if(max_lvl>=4) {
                                            int get_czr_mst = DurakCore.get_czr_mst(Game.main_ds);

                                            // Card ids encode the suit as id / 13 and the rank as
                                            // id % 13. The pogon rank is 4 with a 36-card deck and
                                            // 0 otherwise. Example: card 30 has suit 2 and rank 4,
                                            // so it counts in a 36-card game unless suit 2 is
                                            // trump.
                                            int min_nmn_pagon = DurakCore.get_game_type_1(Game.main_ds) == 36 ? 4 : 0;

                                            for (int i = 0; i < comp_crds.length; i++) {
                                                int mst = comp_crds[i] / 13, nmn = comp_crds[i] % 13;
                                                if (mst != get_czr_mst && nmn == min_nmn_pagon) {
                                                    find_pogon = true;
                                                    break;

                                                }

                                            }
                                        }

                                    }
                                    if(find_pogon)
                                        str1+="#cА я хотел погоны повесить...";
                                    else if(comp_crds.length==1)
                                        str1+="#cУ меня "+gameApi.get_card_name(comp_crds[0], true, 0)+"...";

                                }
                                gameApi.SayW(gameApi.cpu, str1, 500);

                                ip +=10;
                            }
                            else if(ip==20){
                                // Wait for the player to press OK. main_select_move is reset to
                                // -1, and steps 30 and 40 repeat every 5 s until the form sets it.
                                UI.show_act_btn("OK", 1);

                                UI.card_form.enabled = true;
                                Game.main_select_move = -1;

                                ip+=10;
                            }
                            else if(ip==30){

                                ScriptManager.gameApi.sleep(5000);
                                ip +=10;
                            }
                            else if(ip==40){
                                if(Game.main_select_move==-1){
                                    ip=30;
                                }else {

                                    // Once OK is pressed, the table body is cleared and the card
                                    // form hidden before the money moves.
                                    Game.RTV.set_kon_str(null);
                                    Game.RTV.set_style(4);

                                    Game.GameTable.reset_body();

                                    UI.card_form.hide(false);
                                    ip += 10;
                                }
                            }
                            else if(ip==50){
                                // tmp_int[1] is the running balance used by the payout animations:
                                // main_stat[9] minus the player's stake. Example: 1000 with a
                                // stake of 100 starts at 900.
                                tmp_int[1] = ScriptManager.saveData.main_stat[9] -
                                        ScriptManager.saveData.main_stat[5];
                                int res = Game.last_move_res&0xFFFF;
                                // A draw returns each stake to its owner, over steps 50 and 60.
                                // Otherwise the whole pot goes to the winner.
                                if(res==DurakCore.POS_DEAD_HEAD) {
                                    Game.GameTable.money_to(0, DurakCore.POS_USR);
                                    ip=55;
                                }
                                else {
                                    Game.GameTable.money_to(-1, res);
                                    ip=52;
                                }
                            }
                            else if(ip==52){
                                //если проигрыш соперника, вывести его сумму
                                int res = Game.last_move_res&0xFFFF;
                                // Only a player win raises the balance, by the pot: 900 plus two
                                // stakes of 100 gives 1100. A loss leaves it at 900, since the
                                // stake is already gone.
                                if(res == DurakCore.POS_USR) {
                                    int sbor_money = ScriptManager.saveData.main_stat[5]+
                                            ScriptManager.saveData.main_stat[6];

                                    Game.RTV.start_cash_anim(tmp_int[1], sbor_money);
                                    tmp_int[1] += sbor_money;
                                }

                                int pogony = Game.last_move_res>>>16;
                                // Pogony are settled at step 70. Otherwise the scene goes on to
                                // the mood step.
                                if(pogony>0)
                                    ip=70;
                                else
                                    ip =100;
                            }
                            else if(ip==55){
                                // The draw shows the player's stake coming back onto the balance.
                                Game.RTV.start_cash_anim(tmp_int[1], ScriptManager.saveData.main_stat[5]);
                                tmp_int[1] -= ScriptManager.saveData.main_stat[1];
                                ip+=5;
                            }
                            else if(ip==60){
                                // The opponent's stake goes back to the opponent.
                                Game.GameTable.money_to(1, DurakCore.POS_BOT);
                                ip =100;
                            }else if(ip==70){
                                //Погоны
                                int res = Game.last_move_res&0xFFFF;
                                int pogony = Game.last_move_res>>>16;
                                String str1;

                                // The winner asks for one more stake per pogon, and tmp_int[0]
                                // counts the pogony still to pay at step 80.
                                if(pogony==1)
                                    str1 = "С тебя еще одна ставка, за погон";
                                else
                                    str1 = "С тебя еще по ставке, за каждый погон!";

                                gameApi.SayW(gameApi.get_person(res), str1, 2000);

                                tmp_int[0] = pogony;

                                Game.Generat_Things.set_money_noms(0);

                                // A losing player who cannot cover the stake times the pogony goes
                                // to 72. Example: a balance of 150, a stake of 100 and two pogony
                                // give 150 - 200 < 0.
                                if(res==DurakCore.POS_BOT&&tmp_int[1]-ScriptManager.saveData.main_stat[5]*pogony
                                        < 0)
                                    ip=72;
                                else
                                    ip=80;
                            }else if(ip==72){
                                gameApi.SayW(gameApi.man, "У меня не хватает денег", 1000);
                                ip=73;
                            }else if(ip==73){
                                String tmp_str;
                                // With nothing left the debt is waived. Otherwise the player pays
                                // what remains.
                                if(tmp_int[1]<1) {
                                    tmp_str = "Ладно!#p#nБудешь должен!";
                                    ip=100;
                                }
                                else {
                                    tmp_str = "Давай все что есть!";
                                    ip=80;
                                }

                                gameApi.SayW(gameApi.cpu, tmp_str, 1000);
                            }else if(ip==80){
                                //вывод погона
                                int res = Game.last_move_res&0xFFFF;

                                // One pogon per call: the loser's figure drops money to the
                                // winner, and ip stays 80 until the loop ends.
                                gameApi.drop_money_on_table(gameApi.get_opp_person(res),gameApi.get_person(res));

                                int tmp_in1 = ScriptManager.saveData.main_stat[5];
                                // The player pays a full stake unless the balance is smaller, in
                                // which case the remainder is paid and shown on the table. A
                                // player loss makes the amount negative.
                                if(res==DurakCore.POS_BOT&&tmp_int[1]<
                                        ScriptManager.saveData.main_stat[5]) {
                                    tmp_in1 = tmp_int[1];
                                    Game.GameTable.redraw_money(0, tmp_in1, false);
                                    Game.Generat_Things.set_money_noms(0);
                                }

                                if(res==DurakCore.POS_BOT)
                                    tmp_in1 = -tmp_in1;

                                Game.RTV.start_cash_anim(tmp_int[1], tmp_in1);
                                tmp_int[1] += tmp_in1;

                                // Example: with a balance of 150, a stake of 100 and two pogony,
                                // the first call pays 100 and leaves 50. The second pays the
                                // capped 50 and leaves 0, and both the count and the balance end
                                // the loop.
                                tmp_int[0]--;
                                if(tmp_int[0]<1||tmp_int[1]<1)
                                    ip=100;
                            }
                            else if(ip==100){
                                //смотрим настроения
                                int res = Game.last_move_res&0xFFFF;
                                // After a decided game, the winner's mood rises by 2 and the
                                // loser's drops by 2. A draw changes neither.
                                if(res!=DurakCore.POS_DEAD_HEAD){
                                    gameApi.addMood(gameApi.get_person(res), 2, true);

                                    gameApi.addMood(gameApi.get_opp_person(res), -2, false);

                                    Game.playSound(16, 0, 1);

                                }
                                ip+=10;
                            }
                            else if(ip==110){
                                String tmp_str = null;
                                int pers = ScriptManager.saveData.main_stat[3];
                                int money = ScriptManager.saveData.main_stat[2];
                                // Two exit messages: either the player can no longer pay this
                                // opponent, or the money has just reached the next opponent's
                                // price while main_stat[9] was still below it. The second wins
                                // when both hold. Example: a next price of 300, main_stat[9] of
                                // 250 and money of 320 unlock the next opponent.
                                if(money < Game.pers_cash[pers])
                                    tmp_str = "Приходи когда деньги будут...";

                                if(pers < Game.pers_cash.length-1)
                                    if(money >= Game.pers_cash[pers+1]&&
                                        ScriptManager.saveData.main_stat[9] <
                                                Game.pers_cash[pers+1])
                                    tmp_str = "Теперь ты можешь играть с более сильным соперником!";

                                // Any message ends the session through SCM_STOP_GAME. Otherwise
                                // another round follows with the same opponent.
                                if(tmp_str!=null){
                                    gameApi.SayW(gameApi.cpu, tmp_str, 1000);
                                    ip=130;
                                }
                                else{
                                    gameApi.SayW(gameApi.cpu, "Продолжаем!", 600);
                                    Game.RTV.set_style(4);
                                    ip+=10;
                                }
                            }
                            else if(ip==120){
                                // Between rounds, the hand things are emptied and a loaded
                                // full-screen ad is shown. ip 999 then reaches the final else,
                                // which returns to bidding.
                                Game.Generat_Things.generate_card_thing(DurakCore.POS_USR, 0);
                                Game.Generat_Things.generate_card_thing(DurakCore.POS_BOT, 0);
                                if(MainActivity.bmd.isFullScreenLoaded()) {
                                    MainActivity.bmd.showFullScreen();
                                    gameApi.sleep(300);
                                }

                                ip =999;
                            }
                            else if(ip==130){
                                script_mode = SCM_STOP_GAME;
                                return -1;
                            }else {
                                // Reached from step 120 through ip 999, this starts another
                                // bidding round.
                                ScriptManager.script_mode = ScriptManager.SCM_TORGI;
                                return -1;
                            }

                            return 0;

                        }
                    }),//SCM_END_GAME

                    new Script(SCM_STOP_GAME, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            // Style 0 is the one the menu and level screens use.
                            Game.RTV.set_style(0);
                            MainActivity.bmd.hideBanner();
                            // The ad is shown only when the player can still afford the cheapest
                            // opponent.
                            if(ScriptManager.saveData.main_stat[2]>=
                                    Game.pers_cash[0]&&MainActivity.bmd.isFullScreenLoaded()){
                                ScriptManager.gameApi.sleep(700);
                                MainActivity.bmd.showFullScreen();
                            }

                            UI.reset();
                            // The handover uses MainActivity.reset_all_tasks instead of
                            // script_mode, with opponent selection as the target mode.
                            MainActivity.reset_all_tasks =SCM_LEVEL_SELECT;
                            return -1;
                        }
                    }),//SCM_STOP_GAME
                    new Script(SCM_STOP_LEVEL_SELECT, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            UI.reset();
                            // Back to the main menu through reset_all_tasks.
                            MainActivity.reset_all_tasks = SCM_MAIN_MENU;
                            return -1;
                        }
                    }),//SCM_STOP_LEVEL_SELECT

                    new Script(SCM_BEGGAR, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {

                            if(ip==0) {
                                // Set up the begging scene. The table is hidden, the player
                                // carries the ot_help_table thing and walks to three quarters of
                                // the seat height, and tmp_int[0] starts the visitor count at 0.
                                UI.reset();
                                Game.miscActionTask.setWait(false);
                                if(!Game.miscActionTask.runing())
                                    Game.miscActionTask.Start();

                                ScriptManager.saveData.prepare_beggar();
                                Game.GameTable.visible = false;
                                Game.RTV.set_strs(Game.IntToStr(ScriptManager.saveData.main_stat[2]) + "р", null);
                                Game.RTV.set_style(2);

                                Game.Generat_Things.generate_card_thing(DurakCore.POS_USR, 0);
                                Game.Generat_Things.generate_card_thing(DurakCore.POS_BOT, 0);
                                gameApi.man.clearHand(0);
                                gameApi.man.clearHand(1);
                                gameApi.man.picman.SetThing(0, gameApi.ot_help_table);
                                gameApi.man.picman.ResetKadrsToDefs(true);

                                gameApi.man.set_position(-Game.picman_scal * gameApi.man.width, gameApi.pos_scene_y);

                                if(gameApi.cpu!=null)
                                gameApi.cpu.set_position(MainActivity.width * 1.1f, gameApi.pos_scene_y);


                                gameApi.walk_to(gameApi.man, gameApi.pos_scene_x1, gameApi.pos_scene_y*0.75f,false);

                                tmp_int[0] = 0;

                                ip +=10;
                            }
                            else if(ip==10){

                                // The player sits down for the rest of the scene, with the shadow
                                // off and frame slots 3 and 5 set to 3.
                                gameApi.man.have_shadow = false;
                                gameApi.SetAnimation(gameApi.man, PicMan.findAnimation("SIT_DOWN"),
                                        1, true, false);

                                gameApi.man.picman.setPupilKadr(true,(byte)1);
                                gameApi.man.picman.kadrs[3] = 3;
                                gameApi.man.picman.kadrs[5] = 3;
                                // Jump to 90, the start of the per-visitor loop.
                                ip = 90;
                            }
                            else if(ip==90){
                                MainActivity.bmd.loadFullScreen();
                                // Each visitor loop starts here: set_pers turns cpu into visitor
                                // number tmp_int[0], placed off screen to the right.
                                gameApi.cpu = saveData.set_pers(tmp_int[0], gameApi.cpu);
                                gameApi.cpu.clearHand(0);
                                gameApi.cpu.picman.ResetKadrsToDefs(true);
                                gameApi.cpu.set_position(MainActivity.width * 1.1f, gameApi.pos_scene_y);
                                gameApi.sleep(1000);

                                ip +=10;
                            }
                            else if(ip==100){
                                // Visitors stop at a spot that moves right with the visitor
                                // number: x1 × 1.25 plus 9% of the screen width per visitor.
                                gameApi.walk_to(gameApi.cpu, gameApi.pos_scene_x1*1.25f+
                                        tmp_int[0]*MainActivity.width*0.09f, gameApi.pos_scene_y*1.1f, true);

                                ip +=10;
                            }
                            else if(ip==110){
                                PicMan.ActiveAnimation anim = (PicMan.ActiveAnimation)
                                        gameApi.SetAnimation(gameApi.cpu, PicMan.findAnimation("PICKUP_THING-2"),
                                                1, true, false);

                                // The coin sound and drawing wait for frame 6 of the pickup
                                // animation.
                                anim.setHook(6,new Runnable(){
                                    @Override
                                    public void run() {

                                        int nom_mny = 0;

                                        Game.playSound(21, 0, 1);
                                        gameApi.draw_beggar_money(tmp_int[0], nom_mny);
                                    }
                                });

                                ip +=10;
                            }
                            else if(ip==120){
                                int nom_mny =0;
                                // The gift is money_noms[0], added to main_stat[2] at once.
                                // Example: a gift of 50 lifts 40 to 90.
                                int res = Game.money_noms[nom_mny];
                                Game.RTV.start_cash_anim(ScriptManager.saveData.main_stat[2], res);
                                ScriptManager.saveData.main_stat[2]+=res;

                                ip +=10;
                            }
                            else if(ip==130){
                                gameApi.SayW(gameApi.man, RndStr("Спасибо","Благодарю",
                                        "Вы так любезны","Дай вам Бог здоровья!", "Весьма признателен"), 1000);

                                ip +=10;
                            }
                            else if(ip==140){
                                // bagger_ans has five rows, so only the first five visitors make a
                                // remark.
                                if(tmp_int[0]<bagger_ans.length){
                                    gameApi.SayW(gameApi.cpu, RndStr(bagger_ans[tmp_int[0]]), 1500);
                                }
                                ip =200;
                            }
                            else if(ip==200){
                                // The visitor walks off to the left, 1.2 times its scaled width
                                // past the edge.
                                gameApi.walk_to(gameApi.cpu, -1.2f*Game.picman_scal*gameApi.cpu.width,
                                        1.2f*gameApi.pos_scene_y, true);

                                ip +=10;
                            }
                            else if(ip==210){

                                if(MainActivity.bmd.isFullScreenLoaded()) {
                                    MainActivity.bmd.showFullScreen();
                                    gameApi.sleep(300);
                                }

                                // Visitors keep coming until the player holds the price of the
                                // second opponent, pers_cash[1]. Then 999 ends the scene.
                                tmp_int[0]++;
                                if(ScriptManager.saveData.main_stat[2]>=
                                        Game.pers_cash[1])
                                    ip =999;
                                else
                                    ip = 90;

                            }else{
                                MainActivity.reset_all_tasks = SCM_STOP_BEGGAR;
                                return -1;
                            }

                            return 0;
                        }
                    }),//SCM_BEGGAR
                    new Script(SCM_STOP_BEGGAR, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                        @Override
                        public int run() {
                            // Leaving the begging scene tops the money up to the cheapest
                            // opponent's price when it is still below it, so level selection will
                            // not send the player back.
                            if(ScriptManager.saveData.main_stat[2]<
                                    Game.pers_cash[0])
                                ScriptManager.saveData.main_stat[2] =
                                        Game.pers_cash[0];

                            UI.reset();
                            // The bitmap drawn for the begging scene is recycled and dropped.
                            if(gameApi.beggar_bmp!=null)
                                gameApi.beggar_bmp.recycle();
                            gameApi.beggar_bmp = null;
                            MainActivity.reset_all_tasks = SCM_LEVEL_SELECT;
                            return -1;
                        }
                    }),//SCM_STOP_BEGGAR
            new Script(SCM_MAGAZINE, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                @Override
                public int run() {
                    if(ip==0) {
                        UI.reset();
                        MainActivity.bmd.loadFullScreen();

                        Game.miscActionTask.setWait(false);
                        if(!Game.miscActionTask.runing())
                            Game.miscActionTask.Start();

                        ScriptManager.saveData.set_fon(98);
                        Game.GameTable.visible = false;
                        Game.RTV.set_strs(Game.IntToStr(ScriptManager.saveData.main_stat[2]) + "р", null);
                        Game.RTV.set_style(2);

                        // The shop uses a lower floor line, at 90% of the screen height.
                        gameApi.pos_scene_y = 0.9f*MainActivity.height;

                        Game.MagazineLot.prepare_lots();

                        // Three lot figures are built on base person 72, with PicMan.rnd2_bb set
                        // only while they are created. They are placed at 26%, 46% and 66% of the
                        // width.
                        PicMan.Person gr_pers = PicMan.pers[72];
                        PicMan.rnd2_bb = true;
                        for(int i=0;i<3;i++) {
                            Game.MagazineLot lot = Game.MagazineLot.lots[i];
                            PicMan.Person prs = lot.get_pers(gr_pers, null);
                            PicMan.Garb gr = lot.get_garb(gr_pers.garbs[0], null);
                            Game.GamePerson gp = new Game.GamePerson(0, prs, gr);
                            gp.set_position((0.26f +0.2f*i)* MainActivity.width, 0.8f*MainActivity.height);
                            gp.have_shadow = false;
                            gp.mirror = true;


                            tmp_gps[i] = gp;

                        }
                        PicMan.rnd2_bb = false;


                        // cpu becomes the shopkeeper, person 9 of set_pers.
                        gameApi.cpu =saveData.set_pers(9, gameApi.cpu);
                        gameApi.cpu.clearHand(0);
                        gameApi.cpu.picman.ResetKadrsToDefs(true);
                        gameApi.cpu.set_position(MainActivity.width * 1.1f, gameApi.pos_scene_y);


                        gameApi.man.clearHand(0);
                        gameApi.man.clearHand(1);
                        gameApi.man.picman.ResetKadrsToDefs(true);
                        gameApi.man.set_position(-Game.picman_scal * gameApi.man.width,
                                gameApi.pos_scene_y);

                        // The player walks in to 4% of the width, and the shopkeeper then walks to
                        // 85%.
                        gameApi.walk_to(gameApi.man, MainActivity.width * 0.04f, gameApi.pos_scene_y,true);

                        ip +=10;
                    }
                    else if(ip==10) {
                        gameApi.walk_to(gameApi.cpu, MainActivity.width * 0.85f, gameApi.pos_scene_y, true);
                        ip +=5;
                    }else if(ip==15){
                        gameApi.SayW(gameApi.cpu, RndStr("Добро пожаловать в наш магазин!",
                                       "Здравствуйте!#cВот наш ассортимент!",
                                       "Добрый день!#cУ нас новое поступление!"), 1000);
                        ip+=5;
                    }else if(ip==20){
                        // -1 marks no choice. Step 30 polls every 5 s until the lot form sets
                        // UI.user_choice to a lot index.
                        UI.user_choice = -1;
                        ip+=10;
                    }else if(ip==30){
                        if(UI.user_choice==-1)
                            gameApi.sleep(5000);
                        else
                            ip +=10;
                    }else if(ip==40){
                        gameApi.sleep(100);
                        ip+=10;
                    }else if(ip==50){
                        // The chosen figure is put back at its slot position.
                        tmp_gps[UI.user_choice].set_position((0.26f +0.2f*UI.user_choice)* MainActivity.width,
                                0.8f*MainActivity.height);
                        gameApi.sleep(200);
                        ip+=10;
                    }
                    else if(ip==60){
                        tmp_int[0] = Game.MagazineLot.lots[UI.user_choice].price;
                        tmp_int[1] = UI.user_choice;
                        // A purchase must leave at least the cheapest opponent's price. Example:
                        // money 1200, price 300 and pers_cash[0] 1000 give 1300 > 1200, so it is
                        // refused. The extra line is added because 300 alone is affordable.
                        if(tmp_int[0]+Game.pers_cash[0]> ScriptManager.saveData.main_stat[2]){
                            String str1 = "У вас не хватает на это денег";
                            if(tmp_int[0]<=ScriptManager.saveData.main_stat[2])
                                str1+="#cПотом играть на что будете?";
                            gameApi.SayW(gameApi.cpu, str1, 1000);
                            ip=20;
                        }
                        else{
                            gameApi.Say(gameApi.cpu, "Это стоит #n" +
                                    Game.IntToStr(tmp_int[0])+"р.#p#nБудете брать?", -1, false);
                            gameApi.sleep(1100);
                            ip+=10;
                        }

                    }else if(ip==70){
                        String [][] mass = {
                                {"КУПИТЬ"}, {"ОТМЕНА"},
                        };
                        UI.prepare_select_menu(mass);
                        show_form(UI.main_form, true, true);

                        ip+=10;
                    }else if(ip==80){
                        // Cancel returns to the choice wait at 20.
                        if(UI.user_choice==1)
                            ip=20;
                        else {
                            Game.playSound(4, 0, 1);
                            gameApi.sleep(300);
                            ip+=2;
                        }
                    }else if(ip==82){
                        // Payment is taken and saved before the figure changes.
                        Game.RTV.start_cash_anim(
                                ScriptManager.saveData.main_stat[2], -tmp_int[0]);
                        ScriptManager.saveData.main_stat[2] -= tmp_int[0];
                        ScriptManager.saveData.save_game_settings();

                        ip=85;
                    }else if(ip==85){
                        gameApi.sleep(400);
                        ip+=5;
                    }else if(ip==90){
                        Game.playSound(21, 0, 1);

                        PicMan.Person new_pers = PicMan.pers[72];
                        // tmp_gps[9] keeps the bought figure so its colors (track_clrs) can be
                        // copied to the player at ip 100. Its slot shows a plain pers[72] figure
                        // instead, and SCM_STOP_MAGAZINE frees both.
                        tmp_gps[9] = tmp_gps[tmp_int[1]];
                        Game.GamePerson test_gp = new Game.GamePerson(0, new_pers, new_pers.garbs[0]);
                        test_gp.set_position(tmp_gps[9].x1, tmp_gps[9].y1);
                        test_gp.mirror = true;
                        test_gp.have_shadow = false;
                        tmp_gps[tmp_int[1]] = test_gp;

                        gameApi.sleep(400);
                        ip+=10;
                    }else if(ip==100){
                        Game.playSound(21, 0, 1);

                        Game.MagazineLot lot = Game.MagazineLot.lots[tmp_int[1]];
                        // The new look uses the colors of the bought figure in slot 9. The
                        // player's x position is kept, and the old figure is freed before it is
                        // replaced.
                        int[] clrs = tmp_gps[9].picman.track_clrs;
                        PicMan.Person tmp_pers = lot.get_pers(gameApi.man.picman.person, clrs);
                        PicMan.Garb garb = lot.get_garb(gameApi.man.picman.garb, clrs);
                        float tmp_x1 =  gameApi.man.x1;
                        gameApi.man.free();
                        gameApi.man = new Game.GamePerson(0, tmp_pers, garb);
                        gameApi.man.set_position(tmp_x1, gameApi.pos_scene_y);
                        // save_picman stores the new look.
                        saveData.save_picman();
                        gameApi.sleep(500);
                        ip+=10;
                    }else if(ip==110){
                        gameApi.SayW(gameApi.cpu, "Спасибо за покупку!#cПриходите еще!", 1000);
                        ip+=10;
                    }
                    else if(ip==120){
                        gameApi.walk_to(gameApi.man, -1.5f*gameApi.man.width*Game.picman_scal, gameApi.pos_scene_y,true);
                        // The player leaves. If lot 0 was bought, one time in four the figure now
                        // in slot 0 plays two hand animations before the scene ends.
                        if(tmp_int[1]==0&&rnd.nextInt(4)==1) {
                            gameApi.SetAnimation(tmp_gps[0], PicMan.findAnimation("LEFT_HAND_TO_FRONT-2"),
                                    1, true, false);
                            ip+=10;
                        }else
                            ip=999;
                    }else if(ip==130){
                        gameApi.SetAnimation(tmp_gps[0], PicMan.findAnimation("RIGHT_HAND_TO_FRONT-2"),
                                    1, true, false);
                        ip+=10;
                    }
                    else{
                        MainActivity.reset_all_tasks = SCM_STOP_MAGAZINE;
                        return -1;
                    }
                    return 0;
                }
            }),//SCM_MAGAZINE
            new Script(SCM_STOP_MAGAZINE, -1, 99,99,99, null, new ScriptManager.intRunnable() {
                @Override
                public int run() {
                    // Teardown: show an ad if one is loaded, clear every lot and free the shop
                    // figures. Slot 9 is freed only when a purchase filled it.
                    if(MainActivity.bmd.isFullScreenLoaded()) {
                        gameApi.sleep(500);
                        MainActivity.bmd.showFullScreen();
                    }

                    for(int i=0;i<Game.MagazineLot.lots.length;i++)
                        Game.MagazineLot.lots[i].clear();

                    for(int i=0;i<3;i++){
                        tmp_gps[i].free();
                        tmp_gps[i] = null;
                    }

                    if(tmp_gps[9]!=null){
                        tmp_gps[9].free();
                        tmp_gps[9] = null;
                    }

                    UI.reset();
                    MainActivity.reset_all_tasks = SCM_MAIN_MENU;
                    return -1;
                }
            })//SCM_STOP_MAGAZINE
    };

    /**
     * Beggar remarks per visitor number: five rows of different lengths, picked with RndStr.
     */
    private static final String[][] bagger_ans =
            {{"Все будет хорошо!",
                "Пойду к Мальвине...",
                "Я из Страны Дураков :)",
                "Тортила передала",
                "Теперь не хватит на азбуку...",
                "Ты мне напомнил кота Базилио",
                "Это точка Карабаса-Барабаса"},

            {"Му-у-у-у-у!",
                "Из Простоквашино привет!",
                "Доят и доят меня...",
                "Дядя Федор передал",
                "От червячка Джима привет!",
                "Бери -#pу доярки выиграла!"},

            {"Кря-кря",
                "Привет от Дональда!",
                "Привет от Скруджа!",
                "Я дерзкий селезень!",
                "Будешь должен!",
                "Я добрый селезень!",
                "Вот побирушка..."},

            {"Хорошо исполняешь!",
                "Ну актер,#p ну актер...",
                "В следующий раз арестую!",
                "Чтобы больше тебя тут не видел!",
                "Надеюсь ты их на хлеб потратишь!",
                "Граждане алкоголики и тунеядцы...",
                "Работать бы лучше шел!",
                "Неудачник!",
                "Это же точка Хромого!"},

            {"Лошара", "Терпила!",
                "Не сиди на холодном полу",
                "Все равно все отыграю!",
                "Мне тебя жаль...",
                "Ты опустился на дно...",
                "Падший человек...",
                "Дурачье..."}};

    /**
     * Static fields are initialized in textual order, so this must come after scs.
     */
    private static final int col_scs = scs.length;

    /**
     * Candidate buffers for getRandomScript, sized so that every scene can be a candidate.
     */
    public static final int rr_rnd[] = new int[col_scs], rr_ndx[] = new int[col_scs];

    /**
     * Sets the form's wait flag, starts its task if it is not running, then shows it through
     * UI.showBmp with bool.
     */
    public static void show_form(UIForm mform, boolean wait, boolean bool){
        mform.setWait(wait);
        if(!mform.runing())
            mform.Start();
        UI.showBmp(mform, bool);
    }

    /**
     * vid POS_USR selects the player figure, and every other value gives the cpu.
     */
    public static Game.GamePerson get_game_person(int vid){
        Game.GamePerson gp;
        if (vid == DurakCore.POS_USR)
            gp = gameApi.man;
        else
            gp = gameApi.cpu;

        return gp;

    }

    /**
     * Each RndStr overload returns one of its arguments with equal chance.
     */
    public static String RndStr(String a, String b){
        int tmp_int = rnd.nextInt(2);
        return tmp_int==0? a: b;
    }
    public static String RndStr(String a, String b, String c){
        int tmp_int = rnd.nextInt(3);
        return tmp_int == 0? a : tmp_int==1? b:c;
    }
    public static String RndStr(String a, String b, String c, String d){
        int tmp_int = rnd.nextInt(4);
        return tmp_int == 0? a : tmp_int==1? b:tmp_int==2? c:d;
    }
    public static String RndStr(String a, String b, String c, String d, String e){
        int tmp_int = rnd.nextInt(5);
        return tmp_int == 0? a : tmp_int==1? b:tmp_int==2?c : tmp_int==3? d:e;
    }

    /**
     * Uniform pick from the array. An empty array makes nextInt throw IllegalArgumentException.
     */
    public static String RndStr(String[] masive){
        return masive[rnd.nextInt(masive.length)];
    }


    /**
     * Picks a scene for a mode. It collects every entry with a vid equal to scm_id, a cpu of -1 or
     * vid_cpu, and a positive weight, then draws among them until check accepts one.
     */
    public static Script getRandomScript(int scm_id, int vid_cpu, int rnd_game_mode){

        col_rr = 0;
        for(int i=0;i<col_scs;i++){
            int rnd;
            // rnd_game_mode 1 to 3 selects weight index 0 to 2. Any other mode gives every match
            // weight 1.
            if(rnd_game_mode>0&&rnd_game_mode<4)
                rnd = scs[i].rnd[rnd_game_mode-1];
            else
                rnd = 1;

            if(scs[i].vid==scm_id&&rnd>0&&
                    (scs[i].cpu == -1||scs[i].cpu == vid_cpu)){
                rr_ndx[col_rr] = i;
                rr_rnd[col_rr] = rnd;
                col_rr++;
            }
        }

        boolean new_scr_flag;
        do {
            // PicMan.rnd2 draws a candidate position from the first col_rr weights, and rr_ndx
            // maps it to an index into scs.
            int tmp_int = PicMan.rnd2(rr_rnd, col_rr);
            tmp_int = rr_ndx[tmp_int];
            new_scr_flag =true;

            if(scs[tmp_int].check!=null)
                new_scr_flag = scs[tmp_int].check.run();

            // A rejected pick shifts the buffers down by one from index tmp_int and lowers col_rr,
            // then another draw follows. An accepted pick is returned.
            if(!new_scr_flag){
                for(int i=tmp_int;i<col_rr-1;i++){
                    rr_ndx[i] = rr_ndx[i+1];
                    rr_rnd[i] = rr_rnd[i+1];
                }
                col_rr--;
            }
            else
                return scs[tmp_int];

        } while(true);

    }

}
