/*
 * Keeps the game's on-screen controls as static state: a strip of card buttons for the player's
 * hand, a four-button menu form with a label, and a floating action button. A card tap maps the
 * card back to legal moves in Game.main_moves, picks one by tap height or
 * DurakCore.minimax_for_ui, and hands it over through Game.main_select_move. ui_update_cards sets
 * target positions that move_cards_run eases toward on each form tick. The shared bitmap slides in
 * and out through showBmp, hideBmp and misc_ui_task driving iterMoveForm. init_ui must run first,
 * since it creates every form and button used here.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Color;

public class UI {

  public static UIForm main_form;
  private static Game.GameAPI ga;

  public static UIForm card_form;
  /**
   * Menu buttons made in init_ui; each tag equals its index, and prepare_main_menu uses index 2
   * for sound and index 3 for sort.
   */
  public final static UIForm.UIButton []btns = new UIForm.UIButton[4];
  public static UIForm.UILabel main_menu_label;

  /**
   * bmp_y is the current top of the sliding UI bitmap, moved toward bmp_end_y by iterMoveForm in
   * steps of at least bmp_min_dy pixels.
   */
  public static int bmp_y,bmp_end_y,bmp_min_dy;
  public static Bitmap bmp_ui;
  //0 - скрыто, 1 - выезжает, 2 - показано, 3 - уезжает
  public static int bmp_state;
  /**
   * Height used for the slide target when showBmp or hideBmp get a null form.
   */
  public static int bmp_user_height;

  private static int card_form_margin,card_btn_min_speed,ui_card_top_margin;
  /**
   * Tag of the last button pressed through onClickHide.
   */
  public static int user_choice;
  private static int ui_crd_height,ui_crd_width;

  public static FloatingButton btn_act;

  /**
   * Action button labels, one text array per row; ui_update_acts compares the button text to these
   * rows by reference.
   */
  private final static String act_btn_values[][]={{"БЕРУ"},{"БИТО"},{"БЕРИ"}};

  private static Game.GameTable tbl;

  public static final UIForm.EventRunnable onClickCard=new UIForm.EventRunnable() {
    @Override
    public void run(UIForm.UIView v, int tx, int ty) {
      // Taps count only while last_move_res is POS_NONE; otherwise they are ignored.
      if (Game.last_move_res==DurakCore.POS_NONE) {
        int finds_nom=-1;
        // finds collects every move whose low 16 bits match the tapped card's tag.
        int finds[]=new int[Game.main_moves.length];
        int finds_col=0;
        int nom_perevod=-1;
        //младшие 16 бит хода - карта, старшие - действие
        for (int i=0; i<Game.main_moves.length; i++) if ((Game.main_moves[i] & 65535)==v.tag) {
          finds[finds_col]=Game.main_moves[i];
          // Remembers which match has high half ACT1_PEREVOD, so the tap position can keep or drop
          // that variant.
          if (Game.main_moves[i]>>>16==DurakCore.ACT1_PEREVOD) nom_perevod=finds_col;
          finds_col++;
        }
        // No legal move uses this card, so only a sound plays.
        if (finds_col<1) {
          Game.playSound(2,0,1f);
        } else {
          if (finds_col>1) {
            if (nom_perevod>-1) {
              //нажатие ниже верхней трети карты убирает вариант перевода
              if (ty>v.height/3) {
                // Dropping the transfer variant shifts later matches down one slot; one move left
                // is taken, otherwise the minimax below picks among the rest.
                finds_col--;
                for (int i=nom_perevod;i<finds_col;i++) finds[i]=finds[i+1];
                if (finds_col==1) finds_nom=0;
              } else finds_nom=nom_perevod;
            }
            if (finds_nom<0) { //пользователь выбрал бить
              // Builds the minimax input as [hand count, unbeaten count, hand cards..., unbeaten
              // cards...]; e.g. hand {3,17} and unbeaten {40} give {2,1,3,17,40}.
              int crds[][]={
                DurakCore.get_mass_card_for(Game.main_ds,DurakCore.POS_USR),
                DurakCore.get_mass_neotbit_cards(Game.main_ds),
              };
              int game_state[]=new int[2+crds[0].length+crds[1].length];
              for (int i=0;i<game_state.length;i++) if (i<2) game_state[i]=crds[i].length; else {
                int _i=i-2;
                if (_i<crds[0].length) game_state[i]=crds[0][_i]; else game_state[i]=crds[1][_i-crds[0].length];
              }
              int vars_hds[]=new int[finds_col];
              for (int i=0;i<finds_col;i++) vars_hds[i]=finds[i];
              // The returned value is an index into vars_hds, which mirrors the first finds_col
              // entries of finds.
              finds_nom=DurakCore.minimax_for_ui(game_state,vars_hds,0);
            }
          } else finds_nom=0;
          // Locks the card strip and hides the tapped button before handing over the move;
          // ui_update_cards later removes hidden buttons from the form.
          v.form.setWait(false);
          v.form.enabled=false;
          v.visible=false;
          Game.GameAPI.close_cpu_cloud();
          Game.miscActionTask.user_wait_time=0;
          Game.main_select_move=finds[finds_nom];
          Game.GameAPI.reset_sleep(true);
        }
      }
    }
  };

  private static Runnable move_cards_run=new Runnable() {
    @Override
    public void run() {
      // Each tick moves every used button half its remaining distance per axis and snaps once
      // under card_btn_min_speed; e.g. min speed 10 and 40 px to go: moves 20, 10, 5, then snaps
      // the last 5.
      boolean finish=true;
      for (int i=0;i<col_used_btn;i++) {
        int nom=used_btn[i];
        int dy,dx,y=card_btn[nom].y1,x=card_btn[nom].x1;
        dy=card_btn_need_y[nom]-y;
        dx=card_btn_need_x[nom]-x;
        if (dx!=0 || dy!=0) {
          finish=false;
          if (Math.abs(dx)<card_btn_min_speed) {
            card_btn[nom].x1=card_btn_need_x[nom];
          } else card_btn[nom].x1+=dx/2;
          if (Math.abs(dy)<card_btn_min_speed) {
            card_btn[nom].y1=card_btn_need_y[nom];
          } else card_btn[nom].y1+=dy/2;
          // Keeps x2 and y2 consistent with the moved corner and the fixed size.
          card_btn[nom].x2=card_btn[nom].x1+card_btn[nom].width;
          card_btn[nom].y2=card_btn[nom].y1+card_btn[nom].height;
        }
      }
      card_form.Redraw();
      // Once every button is at its target the form's delay is set to -1 and its wait flag
      // cleared, ending the run started by TaskDelay(10).
      if (finish) {
        card_form.TaskDelay(-1);
        card_form.setWait(false);
      }
    }
  };

  /**
   * Card buttons indexed from 1; slot 0 is never created or used. A button is free when its form
   * is null, and its targets live in the parallel arrays below.
   */
  public static final UIForm.UIButton card_btn[]=new UIForm.UIButton[53];
  private static int card_btn_need_x[]=new int[card_btn.length];
  private static int card_btn_need_y[]=new int[card_btn.length];
  /**
   * The first col_used_btn entries hold the card_btn indices currently on card_form.
   */
  private static int used_btn[]=new int[52];
  private static int col_used_btn=0;

  /**
   * Slides the action button one and a half widths past the left edge, after which onStopMove
   * hides it; does nothing if it is already off screen or hidden.
   */
  public static void hide_act_button(boolean wait_for) {
    if (btn_act.x1>=0 && btn_act.visible) {
      btn_act.need_x1=(int)(-1.5f*btn_act.bmp.getWidth());
      btn_act.set_act(1,10,0,wait_for);
    }
  }

  public static void reset() {
    btn_act.reset();
    // Places the slide bitmap just below the screen in state 0.
    bmp_y=MainActivity.height+1;
    bmp_state=0;
    btn_act.visible=false;
    reset_cards();
  }

  /**
   * Removes every card button without redrawing; ui_clear_card_form does the same and redraws.
   */
  public static void reset_cards() {
    for (int i=1;i<card_btn.length;i++) {
      if (card_btn[i].form!=null) card_form.deleteView(card_btn[i]);
    }
  }

  /**
   * Refreshes the eye mark on shown cards from AI.is_card_know and schedules the form's task so
   * the change is drawn.
   */
  public static void ui_update_cards_eyes() {
    for (int i=0;i<col_used_btn;i++) {
      card_btn[used_btn[i]].show_eye=AI.is_card_know(card_btn[used_btn[i]].tag);
    }
    card_form.TaskDelay(10);
  }

  public static void ui_clear_card_form() {
    for (int i=1;i<card_btn.length;i++) {
      if (card_btn[i].form!=null) card_form.deleteView(card_btn[i]);
    }
    card_form.Redraw();
  }

  /**
   * Rebuilds the hand strip from the player's cards; returns card_form, or null when the hand is
   * empty.
   */
  public static MainActivity.Task ui_update_cards(boolean anim) {
    UIForm res=null;

    // Buttons hidden by a card tap are removed first so their slots can be reused.
    for (int i=1;i<card_btn.length;i++) if (!card_btn[i].visible && card_btn[i].form!=null) card_form.deleteView(card_btn[i]);

    int cards[]=DurakCore.get_mass_card_for(Game.main_ds,DurakCore.POS_USR);

    int srt_typ=Game.SaveState.main_stat[1];
    if (cards!=null) if (srt_typ>0) {
      //сортировка
      int czr_mst=DurakCore.get_czr_mst(Game.main_ds);
      int fsort[]=new int[cards.length];
      for (int i=0;i<fsort.length;i++) {
        int zn=0;
        int crd=cards[i];
        // A card c has rank c%13 and suit c/13. Mode 1 keys trumps as rank-13 so they come first,
        // others by c; mode 2 uses rank*2 plus 1 for non-trumps, so trump 5 (10) precedes plain 5
        // (11) and trump 6 (12); mode 3 puts trumps first, others by rank alone.
        int nmn=crd % 13;
        boolean is_czr=czr_mst==crd/13;
        if (srt_typ==1) {//сорт по мастям
          if (is_czr) zn=nmn-13; else zn=crd;
        }
        if (srt_typ==2) zn=nmn*2+(is_czr?0:1);//сорт по росту
        if (srt_typ==3) {
          if (is_czr) zn=nmn-13; else zn=nmn;
        }
        fsort[i]=zn;
      }
      // Bubble sort on the keys, swapping cards in step so both arrays stay aligned, repeating
      // passes until one makes no swap; it writes into the array get_mass_card_for returned.
      for (boolean stop=false; !stop; ) {
        stop=true;
        for (int i=1;i<fsort.length;i++) if (fsort[i-1] > fsort[i]) {
          int tmp=fsort[i-1];
          fsort[i-1]=fsort[i];
          fsort[i]=tmp;
          tmp=cards[i-1];
          cards[i-1]=cards[i];
          cards[i]=tmp;
          stop=false;
        }
      }
    }

    int col_user_cards=cards==null?0:cards.length;

    // Collects buttons already on the form; with an empty hand they are all hidden instead.
    col_used_btn=0;
    for (int i=1;i<card_btn.length;i++) {
      if (card_btn[i].form!=null) {
        if (col_user_cards==0) card_btn[i].visible=false; else used_btn[col_used_btn++]=i;
      }
    }

    if (col_user_cards<1) { //карт нет, кнопки уже скрыты выше
    } else {
      // dx0 is the gap between cards: spare width over n+1 gaps when cards fit, or negative
      // overlap over n-1 gaps when not, capped at card_form_margin. E.g. width 1000, margin 10,
      // twelve 100 px cards: dx0=(980-1200)/11=-20, and the last card ends at 10+11*80+100=990.
      int dx=card_form.width-card_form_margin*2;
      int dx0=dx-col_user_cards*ui_crd_width;
      dx0=dx0/(col_user_cards+(dx0>0?1:-1));
      if (dx0>card_form_margin) dx0=card_form_margin;
      for (int i=0;i<col_user_cards;i++) {
        int crd=cards[i] & 65535;
        int nom_btn=-1;
        boolean add_card=false;
        // A card already shown keeps its button and current position, so only its target changes.
        for (int j=0;j<col_used_btn;j++)
          if (card_btn[used_btn[j]].visible && card_btn[used_btn[j]].tag==crd) {
            nom_btn=used_btn[j];
            break;
          }
        if (nom_btn==-1) {
          // A new card takes the first free slot and starts just below the screen, rising to the
          // top margin.
          for (int j=1;j<card_btn.length;j++) if (card_btn[j].form==null) {
            add_card=true;
            nom_btn=j;
            card_btn[nom_btn].tag=crd;
            card_btn[nom_btn].setBmp(Game.cards_bmp[crd],false,true);
            card_form.addView(card_btn[nom_btn]);
            card_btn[nom_btn].visible=true;
            used_btn[col_used_btn++]=j;
            break;
          }
        }
        card_btn_need_x[nom_btn]=card_form_margin+i*(ui_crd_width+dx0);
        if (add_card) {
          card_btn[nom_btn].x1=card_btn_need_x[nom_btn];
          card_btn[nom_btn].y1=MainActivity.height;
          card_btn_need_y[nom_btn]=ui_card_top_margin;
        }
        card_btn[nom_btn].tab_index=i+1;
        card_btn[nom_btn].set_pressed(false);
        card_btn[nom_btn].show_splitter=false;
        card_btn[nom_btn].show_eye=AI.is_card_know(crd);
        // Without animation the button jumps to its target; with it, TaskDelay(10) lets
        // move_cards_run carry it there.
        if (!anim) card_btn[nom_btn].setPosition(card_btn_need_x[nom_btn],card_btn_need_y[nom_btn]);
      }
      card_form.sort_tab_index();
      if (anim) {
        card_form.TaskDelay(10);
      } else card_form.Redraw();
      res=card_form;
    }
    return res;
  }

  /**
   * Marks cards that have a transfer move with show_splitter and, when vars_hds holds an action
   * move, sets up btn_act for it; returns card_form only when there is no action move.
   */
  public static MainActivity.Task ui_update_acts(boolean anim,int vars_hds[],int start_delay) {
    UIForm res=null;
    int hod_act=-1;
    int perevods[]=new int[vars_hds.length]; //если есть скучковка карт то тут их собираем для показа значков
    int col_perevods=0;
    for (int i=0;i<vars_hds.length;i++) {
      int act0=vars_hds[i] & 65535;
      int act1=vars_hds[i] >>> 16;
      // Values above ACT0_NULL in the low half are action moves, not cards. If there are several,
      // the last one wins.
      if (act0>DurakCore.ACT0_NULL) hod_act = vars_hds[i]; //ход-действие, а не карта
      if (act1==DurakCore.ACT1_PEREVOD) {
        perevods[col_perevods++]=act0;
      }
    }
    for (int i=0;i<col_perevods;i++) {
      for (int j=0;j<col_used_btn;j++) if (card_btn[used_btn[j]].tag==perevods[i]) {
        card_btn[used_btn[j]].show_splitter=true;
        card_form.TaskDelay(10);
        break;
      }
    }
    if (hod_act==-1) {
      res=card_form;
    } else {
      String act_btn_str[]=null;
      int hod_act0=hod_act & 65535;
      // Action ACT0_BERU shows the first label. ACT0_OK picks between the other two by
      // is_beru_flag.
      if (hod_act0==DurakCore.ACT0_BERU) act_btn_str=act_btn_values[0];
      if (hod_act0==DurakCore.ACT0_OK) {
        if (DurakCore.is_beru_flag(Game.main_ds)) act_btn_str=act_btn_values[2]; else act_btn_str=act_btn_values[1];
      }
      btn_act.tag=hod_act;
      // getText() is compared by reference, so the button stays still only when it already holds
      // the same label row and is on screen.
      if (btn_act.getText()==act_btn_str && btn_act.visible && btn_act.x1>-1) {
        anim=false;
      } else { //текст кнопки апдейта и ее не видно или не на экране
        // A hidden button starts one width left of the screen, just above the card strip, and
        // slides right to the margin.
        if (!btn_act.visible) {
          btn_act.x1=-btn_act.bmp.getWidth();
          btn_act.y1=MainActivity.height-UI.card_form.height-btn_act.bmp.getHeight();
          btn_act.need_x1=card_form_margin;
          btn_act.need_y1=btn_act.y1;
          btn_act.visible=true;
        } else anim=false;
        // An action without a label keeps the old text; a new label always turns the slide
        // animation on.
        if (act_btn_str!=null) {
          btn_act.setText(act_btn_str);
          btn_act.Redraw();
          anim=true;
        }
      }
      if (anim) btn_act.set_act(1,10,start_delay,true);
    }
    return res;
  }

  /**
   * Like the action branch of ui_update_acts, but places the button above the slide position bmp_y
   * with any text and tag and always animates it in.
   */
  public static void show_act_btn(String text,int tag) {
    btn_act.x1=-btn_act.bmp.getWidth();
    btn_act.y1=bmp_y-btn_act.bmp.getHeight();
    btn_act.need_x1=card_form_margin;
    btn_act.need_y1=btn_act.y1;
    btn_act.visible=true;
    btn_act.setText(new String[]{text});
    btn_act.tag=tag;
    btn_act.Redraw();
    btn_act.set_act(1,10,0,true);
  }


  private final static String btn_sound_main_text[]={"звук",null};
  private final static String btn_sound_dop_text[]={"выкл","вкл",};
  private final static String btn_sort_main_text[]={"сорт по",null};
  private final static String btn_sort_dop_text[]={null,"масти","росту","росту+коз"};
  private final static int btn_sound_dop_colors[]={Color.LTGRAY, Color.BLACK};
  private final static int btn_sort_dop_colors[]={0, Color.BLACK,Color.rgb(0,150,0),Color.BLUE};

  /**
   * Adds add0 to the sound setting and add1 to the sort setting in main_stat, wrapping sound past
   * 1 to 0 and sort past 3 back to 1, since sort entry 0 has no label; e.g. sort 3 plus 1 gives 1.
   * A click sound plays only when add0+add1 is nonzero.
   */
  public static void update_main_btns(int add0,int add1) {
    int ms[]=Game.SaveState.main_stat;
    ms[0]+=add0; if (ms[0]>= btn_sound_dop_text.length) ms[0]=0;
    btn_sound_main_text[1]= btn_sound_dop_text[ms[0]];
    btns[2].setText(btn_sound_main_text);
    btns[2].enabl_text_color=btn_sound_dop_colors[ms[0]];

    ms[1]+=add1; if (ms[1]>= btn_sort_dop_text.length) ms[1]=1;
    btn_sort_main_text[1]= btn_sort_dop_text[ms[1]];
    btns[3].setText(btn_sort_main_text);
    btns[3].enabl_text_color=btn_sort_dop_colors[ms[1]];

    if (add0+add1!=0)  Game.playSound(1,0,1f);
  }

  /**
   * Shared by choice buttons: records the tag in user_choice and hides the form holding the
   * button.
   */
  private static final UIForm.EventRunnable onClickHide=new UIForm.EventRunnable() {
    @Override
    public void run(UIForm.UIView view, int touchX, int touchY) {
      Game.GameAPI.close_cpu_cloud();
      user_choice=view.tag;
      Game.playSound(0,0,1f);
      view.form.hide(false);
    }
  };

  public static void init_ui() {
    // Step sizes are kept at least 1 pixel so slides always advance on small screens.
    bmp_min_dy=MainActivity.height/80; if (bmp_min_dy<1) bmp_min_dy=1;
    // One bitmap a third of the screen high backs both card_form and main_form.
    bmp_ui=Bitmap.createBitmap(MainActivity.width,(int)(0.33f*MainActivity.height),MainActivity.BMP_CONFIG_FORMAT);

    card_form=new UIForm(0,0,0,MainActivity.width,(int)(0.25f*MainActivity.height));
    card_form.setBmp(bmp_ui);
    card_form.color=Color.rgb(0,125,0);
    card_form.run=move_cards_run;

    // Cards are 1.5 times the strip height and two thirds as wide as tall; e.g. a 1920 px screen
    // gives a 480 px strip, 720 by 480 px cards and a 24 px margin.
    card_btn_min_speed=(int)(0.01f*card_form.width); if (card_btn_min_speed<1) card_btn_min_speed=1;
    card_form_margin=(int)(0.05f*card_form.height);
    ui_card_top_margin=card_form_margin;
    ui_crd_height=(int)(1.5f*card_form.height);
    ui_crd_width=ui_crd_height*2/3;

    Game.spr_eye.setSizeW(ui_crd_width/3);
    Game.spr_eye.x=(ui_crd_width-Game.spr_eye.width)/2;
    Game.spr_eye.y=0;

    int tmp=(int)(0.03f*ui_crd_width);
    Game.spr_splitter.setSizeW(ui_crd_width-tmp*2);
    Game.spr_splitter.x=tmp;
    Game.spr_splitter.y=tmp;


    for (int i=1;i<card_btn.length;i++) {
      card_btn[i]=new UIForm.UIButton();
      card_btn[i].setSize(0,ui_card_top_margin,ui_crd_width,ui_crd_height);
      card_btn[i].click_anim_delay=100;
      card_btn[i].onClick1=onClickCard;
    }

    main_form=new UIForm(0,0,0,MainActivity.width,(int)(0.35f*MainActivity.height)); main_form.setBmp(bmp_ui);
    int label_height=(int)(0.2f*main_form.height);
    main_menu_label=new UIForm.UILabel(0,0,main_form.width,label_height);
    main_menu_label.text_shodow=true;
    main_menu_label.disabl_text_color=Color.rgb(0,150,250);
    main_menu_label.setTextSize(label_height);
    main_form.addView(main_menu_label);

    // Four buttons of 22% width with five equal gaps from the rest; e.g. 1080 px gives 237 px
    // buttons and 26 px gaps. Height is what remains below the label after a gap above and below.
    int btn_beg_x=(int)(0.22f*main_form.width);
    int btn_distanc_x=(main_form.width-btn_beg_x*4)/5;
    tmp=main_form.height-label_height-btn_distanc_x*2;

    for (int i=0;i<4;i++) {
      btns[i]=new UIForm.UIButton(btn_distanc_x+i*(btn_beg_x+btn_distanc_x),label_height+btn_distanc_x,btn_beg_x,tmp);
      btns[i].tag=i;
      main_form.addView(btns[i]);
    }

    int btn_h=(int)(0.17f*MainActivity.height);
    tmp=(int)(0.2f*MainActivity.width); btn_act=new FloatingButton(tmp,btn_h);
    btn_act.click_anim_delay=100;
    btn_act.setTextSize(0.5f*btn_h);
    btn_act.visible=false;
    // When a slide ends with the button left of the screen edge, it is hidden.
    btn_act.onStopMove=new Runnable() {
      @Override
      public void run() {
        if (btn_act.x1<0) btn_act.visible=false;
      }
    };
    // onClick0 clears the wait timer and locks the card strip; onClick1 slides the button away and
    // submits its tag as the move.
    btn_act.onClick0=new Runnable() { //любое действие то убираем таймер ожидания
      @Override
      public void run() {
        Game.playSound(1,0,1f);
        Game.miscActionTask.user_wait_time=0;
        Game.GameAPI.close_cpu_cloud();
        card_form.enabled=false;
      }
    };
    btn_act.onClick1=new Runnable() {
      @Override
      public void run() {
        UI.hide_act_button(false);
        Game.main_select_move=btn_act.tag;
        Game.GameAPI.reset_sleep(true);
      }
    };
  }

  public static void prepare_main_menu() {
    String strs_[][]={{"ИГРАТЬ"},{"МАГАЗИН"}};
    // Buttons 2 and 3 change sound and sort in place; buttons 0 and 1 go through onClickHide.
    UIForm.EventRunnable er=new UIForm.EventRunnable() {
      @Override
      public void run(UIForm.UIView view, int touchX, int touchY) {
        update_main_btns(view.tag==2?1:0,view.tag==3?1:0);
      }
    };
    main_menu_label.visible=true;
    float ts;
    for (int i=0;i<4;i++) {
      btns[i].visible=true;
      if (i<2) {
        btns[i].setText(strs_[i]);
        btns[i].onClick1=onClickHide;
        ts=0.23f*btns[i].width;
        btns[i].click_anim_delay=200;
        if (i==0) btns[i].color=Color.YELLOW;
      } else {
        btns[i].onClick1=er;
        btns[i].click_anim_delay=50;
        ts=0.20f*btns[i].width;
        btns[i].color=Color.WHITE;
      }
      btns[i].setTextSize(ts);
    }
    update_main_btns(0,0);
  }

  /**
   * Shows one button per row of strs_, up to four, and hides the rest.
   */
  public static void prepare_select_menu(String strs_[][]) {
    main_menu_label.visible=false;
    float ts;
    for (int i=0;i<4;i++) {
      btns[i].visible=i < strs_.length;
      if (btns[i].visible) {
        btns[i].color=Color.WHITE;
        btns[i].click_anim_delay=200;
        btns[i].setText(strs_[i]);
        btns[i].onClick1=onClickHide;
        ts=0.22f*btns[i].width;
        btns[i].setTextSize(ts);
      }
    }
  }

  /**
   * Each tick advances the slide; on arrival state 1 becomes 2 and state 0 stops the task, while
   * state 2 stops it at once.
   */
  protected static MainActivity.Task misc_ui_task = new MainActivity.Task(new Runnable() {
    @Override
    public void run() {
      if (bmp_state!=2) {
        if (iterMoveForm()) {
          bmp_y=bmp_end_y;
          if (bmp_state==1) bmp_state=2;
          if (bmp_state==0) misc_ui_task.Stop(false);
        }
      } else {
        misc_ui_task.Stop(false);
      }
    }
  });

  /**
   * Slides the bitmap up from just below the screen until its top sits at screen height minus the
   * form's bottom edge, or minus bmp_user_height for a null form.
   */
  public static void showBmp(UIForm form, boolean snd) {
    bmp_y=MainActivity.height+1;
    bmp_end_y=MainActivity.height-(form!=null?(form.y+form.height):bmp_user_height);
    bmp_state=1;
    misc_ui_task.id_views =form!=null?form.id_views:MainActivity.ID_VIEW_SCENE|MainActivity.ID_VIEW_UI_FORM;
    misc_ui_task.wait=true;
    misc_ui_task.Start(10);
    if (snd) Game.playSound(6,0,1f);
  }

  /**
   * Targets half the form height below the screen; iterMoveForm switches to state 0 as soon as
   * bmp_y passes the screen height.
   */
  public static void hideBmp(UIForm form,boolean snd) {
    bmp_end_y = MainActivity.height + (form!=null?form.height:bmp_user_height) / 2;
    bmp_state=3;
    misc_ui_task.id_views =(form!=null?form.id_views:MainActivity.ID_VIEW_SCENE|MainActivity.ID_VIEW_UI_FORM) | MainActivity.ID_VIEW_SCENE;
    misc_ui_task.wait=true;
    // A slide already running is rescheduled instead of started again.
    if (!misc_ui_task.runing()) misc_ui_task.Start(10); else misc_ui_task.TaskDelay(10);
    if (form==card_form) {
      hide_act_button(false);
      form.set_draw_style(0);
      form.Redraw();
    }
  }

  /**
   * Moves bmp_y a tenth of the way to bmp_end_y, at least bmp_min_dy, and returns true when done.
   * In state 1 it returns true once bmp_y passes the target and the caller snaps it back; e.g.
   * height 1000, target 650: from 1001 it steps -35 to 966, then -31 to 935.
   */
  public static boolean iterMoveForm() {
    boolean end=true;
    int dy=bmp_end_y-bmp_y;
    if (dy!=0 && bmp_state!=0) {
      dy/=10;
      if (Math.abs(dy)<bmp_min_dy) {
        if (bmp_state==1) dy=-bmp_min_dy;
        if (bmp_state==3) dy= bmp_min_dy;
      }
      bmp_y +=dy;
      // In state 3 a step never ends the slide; going below the screen sets state 0, which ends
      // the next call.
      if (bmp_state!=1 || bmp_y>=bmp_end_y) {
        if (bmp_state==3 && bmp_y>MainActivity.height) bmp_state=0;
        end=false;
      }
    }
    return end;
  }

}
