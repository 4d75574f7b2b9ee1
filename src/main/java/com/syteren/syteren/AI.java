/*
 * Chooses the bot's move in a Durak-style card game and produces its remarks. calculate_next_move
 * fills shared static fields (a per-card point table, the average points of unseen cards, a search
 * depth trimmed by stock size and position hardness, and the ai_known_cards mask kept by
 * member_act) and then starts a thread running main_run. That thread calls the native search
 * through Game.app at falling depths until it gets a usable score. main_run writes
 * Game.main_select_move, logs the first result through DialogModule.set_dop and wakes the waiting
 * game loop. DialogModule keeps a short log of recent moves and search results that add_move and
 * the two wait-phrase methods read to pick phrases and moods. Until set_pers_nom runs, the depth
 * is 0 and moves with more than one option are picked at random.
 */
package com.syteren.syteren;

public class AI {
    /**
     * One flag per card index 0..51 (suit times 13 plus rank); true means the search may treat the
     * card's location as known. It is written here and by member_act, read by the search thread
     * and by DialogModule.
     */
    public static boolean[] ai_known_cards=new boolean[52];
    
    /**
     * Point value of each card, indexed by deck type (0 for the 36-card game, 1 otherwise), trump
     * suit 0..3 and card index; filled by the static initializer below.
     */
    public static final int[][][] CARD_PTS=new int [2][4][52];
    /**
     * Mean card points per deck type, computed with trump suit 0 only; every trump suit yields the
     * same sum because only the trump bonus moves between suits.
     */
    public static final int[] AVG_CARD_PTS=new int [2];
    
    /**
     * Flat list of (hardness threshold, depth cap) pairs read two at a time in
     * calculate_next_move.
     */
    private static final int[] levels_porogs={44,4,40,5,36,6,32,7,28,8,24,9,20,10,16,11,12,12,10,13};
    /**
     * How much of a card set member_act reveals: nothing, the trump suit, trumps plus ranks above
     * 8, or every card.
     */
    private static final int MBR_NONE=0;
    private static final int MBR_CZR=1;
    private static final int MBR_CZR_AND_HEIGHT=2;
    private static final int MBR_ALL=3;
    
    /**
     * Persona settings, written only by set_pers_nom; a par_max_level of 0 makes
     * calculate_next_move pick at random.
     */
    private static int par_member=MBR_NONE;
    private static boolean par_avg_dyn=false;
    private static int par_max_level=0;
    public static int get_max_level()
    {
        return par_max_level;
    }
    
    /**
     * Both arrays are read with the same persona index, so they must keep the same length (nine
     * entries each).
     */
    private static final int[] pers_levels={0,2,4,6,7,9,10,12,14};
    private static final int[] pers_members={MBR_NONE,MBR_NONE,MBR_CZR,MBR_CZR,MBR_CZR_AND_HEIGHT,MBR_CZR_AND_HEIGHT,MBR_ALL,MBR_ALL,MBR_ALL};



    /**
     * Sets the known flag of each card in crds from par_member: every card under MBR_ALL,
     * trump-suit cards under MBR_CZR, and also ranks 9..12 under MBR_CZR_AND_HEIGHT. The flag is
     * assigned, not ORed, so a card in crds that was known becomes unknown when the rule does not
     * cover it. Example with MBR_CZR and trump suit 2: card 30 (suit 2, rank 4) becomes known,
     * card 12 (suit 0, rank 12) unknown.
     */
    public static void member_act(int[] ds,int [] crds)
    {
        int czr_mst=DurakCore.get_czr_mst(ds);

        for(int i=0; i<crds.length; i++)
        {
            int crd=crds[i];
            int nmn=crd%13;
            int mst=crd/13;
            
            ai_known_cards[crd]=(par_member==MBR_ALL||
                    czr_mst==mst&&(par_member==MBR_CZR || par_member==MBR_CZR_AND_HEIGHT)
                    ||nmn>8&&par_member==MBR_CZR_AND_HEIGHT);
        }
        
        // Done after the loop so the card held at ds[52] stays known even if crds contains it and
        // the rule would clear it.
        ai_known_cards[ds[52]]=true;
    }
    
    public static boolean is_card_know(int crd)
    {
        return ai_known_cards[crd];
    }
    
    public static void ai_known_cards_reset()
    {
        for(int i=0; i<ai_known_cards.length; i++) ai_known_cards[i]=false;
    }
    
    /**
     * Russian label for the reveal mode of persona nom; nom outside 0..8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String get_pers_member(int nom)
    {
        int mbr=pers_members[nom];
        
        return (mbr==MBR_CZR?"козыри":
               (mbr==MBR_CZR_AND_HEIGHT?"козыри+":
               (mbr==MBR_ALL?"все карты":"нет")));
    }
    /**
     * Level 0 gets its own word; other levels get the number and the half-move word in the form
     * for counts under 5 or from 5, e.g. "4 полухода" and "6 полуходов".
     */
    public static String get_pers_level(int nom)
    {
        int lvl=pers_levels[nom];
        
        return (lvl==0?"рассеянный":""+lvl+(lvl<5?" полухода":" полуходов"));
    }
    /**
     * Turns on per-move averaging of unseen cards and copies the persona's depth and reveal mode.
     * Example: nom 4 gives depth 7 with MBR_CZR_AND_HEIGHT.
     */
    public static void set_pers_nom(int nom)
    {
        par_avg_dyn=true;
        par_max_level=pers_levels[nom];
        par_member=pers_members[nom];
    }

    
    
    
    /**
     * With one option it is taken at once, and at level 0 a random option is taken; both set
     * Game.main_select_move before returning. Otherwise the method fills the static inputs of
     * main_run and returns right after starting the search thread, which sets the move later.
     */
    public static void calculate_next_move(int [] game_state, int[] vars_hds)
    {
        if(vars_hds.length<2)
        {
            Game.main_select_move=vars_hds[0];
        }
        else
        {
            // These statics are the only way data reaches main_run, so they must all be set before
            // the thread starts.
            main_run_game_state=game_state;
            main_run_lvl=par_max_level;
            
            if(main_run_lvl==0)
            {
                Game.main_select_move=vars_hds[Game.rnd.nextInt(vars_hds.length)]; 
            }
            else
            {

                int col_vars=vars_hds.length;
                int col_cross=DurakCore.get_col_cross_cards(Game.main_ds,ai_known_cards);
                // hardness grows with the number of options and with the col_cross count from
                // DurakCore; a higher value lowers the depth cap in the loop below.
                int hardness=col_vars+col_cross;

                int col_in_colod=DurakCore.get_col_in_colod(Game.main_ds);

                // Depth shrinks while cards remain in the stock. Example: level 14 with 4 cards
                // left gives round(9.33)=9, with 10 left round(5.6)=6, and with the stock empty it
                // stays 14.
                if(col_in_colod>0&&col_in_colod<=6) main_run_lvl=Math.round(1F*main_run_lvl/1.5F);
                if(col_in_colod>6) main_run_lvl=Math.round(1F*main_run_lvl/2.5F);

                if(main_run_lvl<0) main_run_lvl=0;

                // Pairs are (threshold on hardness, level cap) with thresholds falling and caps
                // rising. So the first pair that applies is the tightest cap. Example: hardness=30,
                // level 9 passes 44..32 and stops at (28,8), giving 8; level 6 matches nothing and
                // stays 6.
                for(int i=0; i<levels_porogs.length; i+=2)
                {
                    if(hardness>levels_porogs[i]&&main_run_lvl>levels_porogs[i+1])
                    {
                        main_run_lvl=levels_porogs[i+1];
                        break;
                    }
                }
                // game_state[109] equal to 36 picks the 36-card table and any other value the
                // other one; game_state[110] picks the trump-suit row.
                int[] origCardPts=CARD_PTS[game_state[109]==36?0:1][game_state[110]];
                // With dynamic averaging the row is cloned, so the per-move changes below never
                // reach CARD_PTS; without it the shared row and the precomputed average are used
                // as they are.
                if(par_avg_dyn)
                {
                    card_pts=origCardPts.clone();

                    int czr_mst = DurakCore.get_czr_mst(game_state);

                    // For each card in state POS_BITO, every higher card of its suit loses one
                    // point. If its suit is not the trump suit, every trump card also loses one.
                    for(int i=0; i<DurakCore.SIZE_COLOD; i++)
                    {
                        if(game_state[i]==DurakCore.POS_BITO)
                        {
                            int mst=i/13;
                            // end is one past the last card of the suit, so only same-suit cards
                            // above i are lowered. Example: i=15 (suit 1) lowers cards 16..25.
                            int end=mst*13+12+1;

                            for(int i2=i+1; i2<end; i2++) card_pts[i2]--;
                            
                            if(mst!=czr_mst)
                            {
                                end=czr_mst*13+12+1;
                                for(int i2=czr_mst*13; i2<end; i2++) card_pts[i2]--;
                            }
                        }
                    }

                    // Cards in state POS_BITO or POS_NONE are set to -1 and left out of the
                    // average. The average covers only cards not in ai_known_cards. If none
                    // qualify, col is 0, the float division gives NaN and Math.round returns 0.
                    int col=0;
                    avg_invis_card_pts=0;
                    for(int i=0; i<DurakCore.SIZE_COLOD; i++)
                    {
                        if(game_state[i]==DurakCore.POS_BITO||game_state[i]==DurakCore.POS_NONE)
                        {
                            card_pts[i]=-1;
                        }
                        else
                        {
                            if(!ai_known_cards[i])
                            {
                                avg_invis_card_pts+=card_pts[i];
                                col++;
                            }
                        }
                    }
                    avg_invis_card_pts=Math.round(1F*avg_invis_card_pts/col);
                }
                else
                {
                    card_pts=origCardPts;
                    avg_invis_card_pts=AVG_CARD_PTS[game_state[109]==36?0:1];
                }


                // The bot's own cards and every card whose state value lies in 0..11 become known;
                // these flags stay set in ai_known_cards after this move.
                int[] bot_crds=DurakCore.get_mass_card_for(game_state,DurakCore.POS_BOT);
                for(int i=0; i<bot_crds.length; i++) ai_known_cards[bot_crds[i]]=true;
                for(int i=0; i<DurakCore.SIZE_COLOD; i++)
                {
                    if(game_state[i]<12&&game_state[i]>-1) ai_known_cards[i]=true;
                }

                // A new thread is started on each call; the move appears in Game.main_select_move
                // only when main_run ends.
                Thread main_run_thread=new Thread(main_run);
                main_run_thread.start();
            }
        }
    }

    
    static {
        // For the 36-card table ranks 0..3 score 0 and ranks 4..12 score 0..8; for the other table
        // ranks score 0..12. Trumps add 27 or 39, so the lowest trump outscores the highest plain
        // card in either table. Example for 36 cards: plain suits give 36 each, 144 in all, the
        // nine trumps add 243, and 387/36 = 10.75 rounds to 11.
        for(int i=0; i<CARD_PTS[0][0].length; i++){for(int i2=0; i2<4; i2++){
            int pts36=0;
            int pts52=0;
            
            int nmn=i%13;
            int mst=i/13;
            
            if(nmn>3) pts36=nmn-4+(mst==i2?27:0);
            pts52=nmn+(mst==i2?39:0);
            CARD_PTS[0][i2][i]=pts36;
            CARD_PTS[1][i2][i]=pts52;
            if(i2==0) {AVG_CARD_PTS[0]+=pts36; AVG_CARD_PTS[1]+=pts52;}}
        }
        AVG_CARD_PTS[0]=Math.round(AVG_CARD_PTS[0]*1F/36);
        AVG_CARD_PTS[1]=Math.round(AVG_CARD_PTS[1]*1F/DurakCore.SIZE_COLOD);
        
        
    }

    
    
    /**
     * Inputs of main_run, written by calculate_next_move just before the thread starts;
     * main_run_lvl is also lowered by the thread between retries.
     */
    private static int[] card_pts;
    private static int avg_invis_card_pts;
    private static int main_run_lvl;
    private static int[] main_run_game_state;
    //асинхронный расчет хода бота, при неудаче глубина поиска уменьшается
    private static final Runnable main_run=new Runnable() {
    @Override
    public void run(){
        int[] shot;
        int iter=0;
        // Retries while there is no result or the score is -WIN_SCORE or lower. Depth halves above
        // 4 and then drops by one, e.g. 12, 6, 3, 2, 1, 0. The call at 0 is the last one, because
        // the level then becomes -1.
        do
        {
            // nat_get_bot_hod returns null or an array whose entry 0 is the score and entry 1 the
            // chosen move.
            shot=Game.app.nat_get_bot_hod(main_run_game_state,main_run_lvl,card_pts,avg_invis_card_pts,ai_known_cards);
            // Only the first attempt, at full depth, is logged for dialogue, and only if it
            // returned something; otherwise log_dop[0] is left as it was.
            if(iter==0 && shot!=null) DialogModule.set_dop(shot, main_run_lvl);
            iter++;
            if(main_run_lvl>4) main_run_lvl=main_run_lvl/2;
            else main_run_lvl--;
        }
        while((shot==null||shot[0]<=-DurakCore.WIN_SCORE)&&main_run_lvl>-1);
        // With no result at any depth, a move is picked at random, as at level 0.
        Game.main_select_move=shot!=null?shot[1]:Game.main_moves[Game.rnd.nextInt(Game.main_moves.length)];
        
        // Wakes the game loop waiting for the bot; this runs after main_select_move is written, so
        // the woken loop sees the move.
        Game.GameAPI.reset_sleep(false);
        MainActivity.MSV.interrupt();
    }};
    
    /**
     * Picks bot remarks into dlg_str and sets moods from a log of recent moves. Slot 0 of each log
     * holds data for the move in progress, which add_move shifts into slot 1, so slot i describes
     * the i-th most recent move. flags: 0 wait-phrase cursor, 1 phrases given this move, 2
     * transfer suggested, 3 endgame stage, 4 last topic plus one, 5 remark cooldown, 6 throw
     * counter, 7 "Вмастил" shown.
     */
    static class DialogModule
    {    
        private static final int LOG_LEN=6;
        /**
         * Phrase slots, cleared at the start of every add_move call; null means no phrase in that
         * slot.
         */
        public static final String[] dlg_str=new String[3];
        private static final int[] flags=new int[8];
        /**
         * Parallel logs indexed by age: the move triple, the raw search result (entry 0 the score)
         * and the depth that result was searched at.
         */
        private static final int[][] log_moves=new int[LOG_LEN][];
        private static final int[][] log_dop=new int[LOG_LEN][];
        private static final int[]   log_lvls=new int[LOG_LEN];

        /**
         * The mood index is the first slot whose threshold is at least the score, so any score
         * maps to 0..4, with Integer.MAX_VALUE catching everything above 800.
         */
        private static final int[] mood_porogs={-800,-400,400,800,Integer.MAX_VALUE}; 
        
        /**
         * Clears the logs and every flag, including the endgame stage and cooldown that add_move
         * leaves alone.
         */
        public static void reset()
        {
            for(int i=0; i<LOG_LEN; i++){log_moves[i]=null; log_dop[i]=null;}
            for(int i=0; i<flags.length; i++) flags[i]=0;
        }
        /**
         * Stores the search result for the move about to be logged; add_move shifts it into slot 1
         * next to that move.
         */
        public static void set_dop(int [] dop, int lvl)
        {
            log_dop[0]=dop;
            log_lvls[0]=lvl;
        }
        /**
         * Logs a move by positions hod and turn plus the packed move, then runs the remark rules
         * in order. Each later rule first checks that the dlg_str slots it uses are still empty,
         * so an earlier rule wins.
         */
        public static void add_move(int hod, int turn, int move)
        {
            // The triple goes to slot 0 only to be copied into slot 1 by the shift; slot 0 is then
            // cleared for the next set_dop.
            log_moves[0]=new int[]{hod,turn,move};
            for(int i=LOG_LEN-1; i>0; i--){log_moves[i]=log_moves[i-1]; log_dop[i]=log_dop[i-1]; log_lvls[i]=log_lvls[i-1];}
            for(int i=0; i<dlg_str.length; i++) dlg_str[i]=null;
            log_moves[0]=null;
            log_dop[0]=null;
            log_lvls[0]=0;
            flags[0]=0;
            flags[1]=0;
            flags[2]=0;
            // act0 is the low 16 bits and act1 the unsigned high 16 bits; act0 below SIZE_COLOD
            // names a card, other values are actions such as ACT0_OK or ACT0_BERU.
            int mvAct0=move&0xffff;
            int mvAct1=move>>>16;
            // act0 ACT0_OK resets the per-series flags: the last topic, the every-second counter
            // and the one-time "Вмастил".
            if(mvAct0==DurakCore.ACT0_OK)
            {
                flags[4]=0;
                flags[6]=0;
                flags[7]=0;
            }
            // The cooldown drops by one per logged move before the rules run, so a value of 15
            // blocks the score remarks for the next fourteen moves.
            if(flags[5]>0) flags[5]--;
            int col_on_table=DurakCore.get_col_cards(Game.main_ds,0);
            int col_in_colod=DurakCore.get_col_in_colod(Game.main_ds);
            int col_bot=DurakCore.get_col_cards(Game.main_ds,DurakCore.POS_BOT);
            int czr_mst=DurakCore.get_czr_mst(Game.main_ds);
            boolean is_beru_flag=DurakCore.is_beru_flag(Game.main_ds);
            
            boolean is_user_hod=(hod==DurakCore.POS_USR);
            
            //если даем доп информацию
            if(turn==DurakCore.POS_BOT && log_dop[1]!=null && Game.rnd.nextInt(5)==1)
            {
                // The default is never kept, since Integer.MAX_VALUE is at least any score.
                int md=2;
                int res=log_dop[1][0];
                for(int i=0; i<mood_porogs.length; i++){if(mood_porogs[i]>=res){md=i; break;}}
                
                Game.GameAPI.setMood(Game.GameAPI.cpu,md,false);
                if(Game.rnd.nextInt(2)==1) Game.GameAPI.setMood(Game.GameAPI.man,4-md,false);
            }
            if(turn==DurakCore.POS_BOT && log_dop[1]!=null)
            {

                // Needs slot 3 to be a logged bot search of depth 4 or more, slot 2 a move with
                // turn POS_USR, and slot 1 the current bot result. diff is the score change across
                // that one reply.
                if(log_lvls[3]>=4 && log_moves[2]!=null && log_moves[3]!=null && log_moves[2][1]==DurakCore.POS_USR && log_moves[3][1]==DurakCore.POS_BOT && log_dop[2]!=null && log_dop[3]!=null)
                {
                    // diff is the score change from the bot's result before the user's reply to
                    // its current one; positive means it rose.
                    int diff=log_dop[1][0]-log_dop[3][0];
                    int adiff=Math.abs(diff);
                    // Only large swings count. Example: 500 and 9800 qualify, 300 and 9000 do not.
                    if(adiff>400&&adiff<8000||adiff>9700)
                    {
                        int prevMove=log_moves[2][2];
                        int prevAct0=prevMove&0xffff;
                        int prevAct1=prevMove>>>16;

                        boolean find_hod=false;
                        // Only the first listed reply (index 2) is checked, unless the previous
                        // move had act0 below SIZE_COLOD and act1 ACT1_NULL; then the whole list is
                        // searched. The search stops at the first act0 ACT0_BERU or ACT0_OK entry.
                        int end=3;
                        if(prevAct0<DurakCore.SIZE_COLOD && prevAct1==DurakCore.ACT1_NULL)
                        {
                            end=log_dop[3].length;
                        }
                        for(int i=2; i<end; i++)
                        {
                            int mv=log_dop[3][i];
                            // The list stores some moves negated, so act0 is taken from the
                            // absolute value.
                            int act0=Math.abs(mv)&0xffff;

                            find_hod=(prevMove==-mv);

                            if(find_hod||(act0==DurakCore.ACT0_OK||act0==DurakCore.ACT0_BERU)) break;
                        }
                        // The user's reply was not among the checked entries, so the remark names
                        // the first listed reply, negated back to a plain move.
                        if(!find_hod)
                        {
                            int replyMove=-log_dop[3][2];
                            int replyAct0=replyMove&0xffff;
                            int replyAct1=replyMove>>>16;


                            int idx=0;

                            String str=null;

                            if(replyAct0==DurakCore.CRD_AVG_VALUE)
                            {
                                // For CRD_AVG_VALUE the remark judges only the user's own move,
                                // and only for swings above 480 when log_dop[2] has more than one
                                // entry.
                                if(adiff>480&&log_dop[2].length>1)
                                {
                                    if(diff<0) str="Неожиданно!";
                                    else
                                    {
                                        if(idx==0 && prevAct1==DurakCore.ACT1_PEREVOD) str="Зря ты перевел";
                                        if(str==null && prevAct1!=DurakCore.ACT1_NULL) str="Зря! Надо было брать";

                                        if(str==null && prevAct1==DurakCore.ACT1_NULL)
                                        {
                                            if(str==null && prevAct0==DurakCore.ACT0_BERU) str="Зря взял";
                                            if(str==null && prevAct0==DurakCore.ACT0_OK) str="Зря! Надо было валить меня до конца";
                                            if(str==null && prevAct0<DurakCore.SIZE_COLOD) str="Зря бросил "+Game.GameAPI.get_card_name(prevAct0,false,1);
                                        }
                                    }
                                }
                            }
                            else
                            {

                                if(replyAct1==DurakCore.ACT1_PEREVOD)
                                {
                                    if(diff<0) str="А я думал ты переведешь на меня";
                                    else str="Зря! Надо было переводить!";
                                }
                                else if(replyAct0==DurakCore.ACT0_BERU)
                                {
                                    if(diff<0) str="А я надеялся ты возьмешь";
                                    else str="Зря! Надо было брать!";
                                }
                                else if(replyAct0==DurakCore.ACT0_OK)
                                {
                                    if(diff<0) str=ScriptManager.RndStr("Вот это подстава!","Неожидал!","Ого!","Откуда?!");
                                    else str="Зря! Надо было в отбой отправлять!";
                                }
                                else if(replyAct0<DurakCore.SIZE_COLOD)
                                {

                                    // pd picks the form of the card name: 2 for a defence or a
                                    // lead with one card on the table, 1 for a throw-in.
                                    int pd=2;
                                    String tstr=null;
                                    if(replyAct1!=DurakCore.ACT1_NULL)
                                    {
                                        if (diff<0) tstr="побьешься";
                                        else tstr="бится";
                                    }
                                    else if(col_on_table==1)
                                    {
                                        if(diff<0) tstr="походишь";
                                        else tstr="ходить";                            
                                    }
                                    else
                                    {
                                        pd=1;
                                        if(diff<0) tstr="подбросишь";
                                        else tstr="подбрасывать";
                                    }
                                    String crd=Game.GameAPI.get_card_name(replyAct0,true,pd);
                                    str=(diff<0?"А я думал ты ":"Зря! Надо было ")+tstr+" "+crd;
                                }
                            }

                            int score=log_dop[1][0];
                            // The bot's mood moves by 2 toward the sign of its current score
                            // whenever an unexpected reply is examined, even when no remark text
                            // was found.
                            Game.GameAPI.addMood(Game.GameAPI.cpu,(score>0?2:-2),false);
                            // The suffix is added only when |score| is at least WIN_SCORE and the
                            // cooldown is over. It then starts a 15-move cooldown in flags[5].
                            if(str!=null&&Math.abs(score)>=DurakCore.WIN_SCORE && flags[5]==0)
                            {
                                str+="#cТеперь "+(score>0?"ты":"я")+" обречен...";
                                flags[5]=15;
                            }
                            dlg_str[0]=str;
                        }
                    }
                }
                // Score-trend remark: needs a current depth above 4, no phrase yet, the cooldown
                // over and fewer than 15 cards in the stock.
                if(log_lvls[1]>4 && dlg_str[0]==null && dlg_str[1]==null && dlg_str[2]==null && flags[5]==0 && col_in_colod<15)
                {

                    // A zero score with an empty stock gives the draw phrase instead.
                    if(log_dop[1][0]!=0||col_in_colod>=1)
                    {
                        int[] last_dop=null;

                        // Scans from slot 5 down to 2 and stops at the first hit, so the
                        // comparison is against the oldest logged bot result.
                        for(int i=log_dop.length-1; i>1; i--)
                        {
                            if(log_moves[i]!=null && log_moves[i][1]==DurakCore.POS_BOT && log_dop[i]!=null)
                            {
                                last_dop=log_dop[i];
                                break;
                            }
                        }
                        if(last_dop!=null)
                        {
                            int diff=log_dop[1][0]-last_dop[0];
                            // Example: 500 before and -200 now give diff -700 and a worsening
                            // remark; a change of 600 or less says nothing.
                            if(Math.abs(diff)>600)
                            {
                                String str;
                                if(diff<0) str=ScriptManager.RndStr("Все хуже и хуже...","Как так то?!","Да блин!","Пипец!","Вот непруха!");
                                else str=ScriptManager.RndStr("Отлично получилось!","Все чики пуки!","Ну вот, другое дело!","Так то лучше!");

                                int ares=Math.abs(log_dop[1][0]);
                                // A score of WIN_SCORE or more adds a line after the #c marker,
                                // and one strictly above adds a third.
                                if(ares>=DurakCore.WIN_SCORE)
                                {
                                    str+="#cПоходу "+(diff<0?"мне ":"тебе ")+ScriptManager.RndStr("сдавать карты","трындец","ставка не вернется","оставаться","быть дураком");
                                    if(ares>DurakCore.WIN_SCORE) str+=(diff<0?"#cНе хочу погоны...":"#cТы любишь погоны?");
                                }
                                Game.GameAPI.addMood(Game.GameAPI.cpu,(diff>0?2:-2),false);
                                dlg_str[0]=str;
                                flags[5]=15;
                            }
                        }
                    }
                    else
                    {
                            dlg_str[1]=ScriptManager.RndStr("Похоже ничьей попахивает!","Ну что, паритет?","Силы равны!","На ничью согласен?");
                            flags[5]=15;
                    }
                }


                if(par_max_level>4 && dlg_str[0]==null && dlg_str[1]==null)
                {
                    // After a card play with cards on the table and in the stock, the remark fires
                    // when the bot's hand and the stock make 7 together, e.g. 4 held and 3 left.
                    if(mvAct0<DurakCore.SIZE_COLOD&&mvAct1==DurakCore.ACT1_NULL&&col_on_table>0&&col_in_colod>0)
                    {
                        if(7-col_bot==col_in_colod) dlg_str[0]="Козырь со дна колоды будет моим!";
                    }
                }
                if(par_max_level>4 && dlg_str[0]==null && dlg_str[1]==null)
                {
                    // Fires when the bot takes the cards while its score is at least WIN_SCORE.
                    if(mvAct0==DurakCore.ACT0_BERU)
                    {
                        if(log_dop[1][0]>=DurakCore.WIN_SCORE)
                        {
                            dlg_str[0]=ScriptManager.RndStr("Я все равно выиграю :)","Решил тебя потроллить :)","Шутки ради :)");
                        }
                    }

                }
                if(log_lvls[1]>=4 && dlg_str[0]==null && dlg_str[1]==null && dlg_str[2]==null && mvAct0!=DurakCore.ACT0_OK)
                {
                    // Buckets: 0..12 count ranks of negative entries, 13..25 ranks of the others,
                    // and 26 and 27 count trumps for each sign. Counting stops at the first act0
                    // ACT0_OK entry.
                    int[] cols=new int[28];
                    for(int i=1; i<log_dop[1].length; i++)
                    {
                        int hd=log_dop[1][i];
                        int act0=Math.abs(hd)&0xffff;
                        if(act0==DurakCore.ACT0_OK) break;
                        if(act0<DurakCore.SIZE_COLOD)
                        {
                            cols[(hd<0?0:13)+act0%13]++;
                            if(act0/13==czr_mst)
                            {
                                cols[(hd<0?26:27)]++;
                            }
                        }
                    }
                    // Ties keep the lowest bucket, since only a strictly larger count replaces the
                    // maximum.
                    int max_col=0;
                    int max_pos=-1;
                    for(int i=0; i<cols.length; i++)
                    {
                        if(cols[i]>max_col)
                        {
                            max_col=cols[i];
                            max_pos=i;
                        }
                    }
                    // flags[4] holds the last topic plus one, so the same bucket is not voiced
                    // twice within a series; 0 means none yet.
                    if(max_col>2&&flags[4]!=max_pos+1)
                    {
                        // Buckets 0..12 and 26 always qualify; the bot's own rank bucket only when
                        // the current move has that rank, and its trump bucket only when the
                        // current move is a trump.
                        if(max_pos<13||max_pos==26||(max_pos<26&&mvAct0%13==max_pos-13)||(max_pos==27&&mvAct0/13==czr_mst))
                        {
                            flags[4]=max_pos+1;
                            String str;
            
                            if(max_pos<26)
                            {
                                // Buckets 13..25 map back to ranks 0..12.
                                int crd=(max_pos>12?max_pos-13:max_pos);
                                String str_crd=Game.GameAPI.get_card_name(crd,false,3);
                                if(max_pos<13) str=ScriptManager.RndStr("Вытащю твои","Давай свои")+(crd>8?"х ":" ")+str_crd;
                                else str=ScriptManager.RndStr("На ","Держи ","Лови ","Получи ")+str_crd;
                            }
                            else if(max_pos==26) str=ScriptManager.RndStr("Вытащю твоих козырей!","Давай своих козырей!");
                            else str=ScriptManager.RndStr("Пошли козыри","Буду козырять","Жалко козырей...");

                            dlg_str[1]=str;

                        }
                    }
                }
            }
            
            if(par_max_level>=4 && dlg_str[0]==null && dlg_str[1]==null && dlg_str[2]==null)
            {
                // After a beaten round with more than 9 cards on the table and no take pending;
                // half of them count as beaten cards, e.g. 12 on the table gives 6. Draws 8 and 9
                // leave str null, so two in ten say nothing.
                if(mvAct0==DurakCore.ACT0_OK && col_on_table>9 && !is_beru_flag)
                {
                    int col_cards=col_on_table/2;
                    String str_col=String.valueOf(col_cards);

                    String str=null;
                    boolean is_hod_bot=hod==DurakCore.POS_BOT;
                    int r=Game.rnd.nextInt(10);
                    switch(r)
                    {
                        case 0: str="Шутка ли - отбить "+str_col+" карт?"; break;
                        case 1: str=(is_hod_bot?"Молодец! ":"Уфф. ")+str_col+" карт это не шутки!"; break;
                        case 2: str=str_col+" карт - как два пальца!"; break;
                        case 3: str="Не может быть! Отбился!"; break;
                        case 4: str="Нифига себе отбой!"; break;
                        case 5: str=(is_hod_bot?"Ты":"Я")+" бы наверно и "+String.valueOf(col_cards+1)+" карт отбил!"; break;
                        case 6: str="Я думал это не кончится!!"; break;
                        case 7: str=(is_hod_bot?"Красавчик,":"Ура! Я")+" отбился!"; break;
                    }
                    dlg_str[0]=str;
                }
            }
            
            if(par_max_level>=4 && dlg_str[0]==null && dlg_str[1]==null && dlg_str[2]==null && flags[7]==0)
            {
                // Both halves of the move are cards, and below they must share a plain suit.
                if(mvAct0<DurakCore.SIZE_COLOD && mvAct1<DurakCore.SIZE_COLOD)
                {
                    int mst0=mvAct0/13;
                    int mst1=mvAct1/13;
                   
                    if(mst0!=czr_mst && mst0==mst1)
                    {
                        boolean ok=false;
                        int col_cards;
                        if(is_user_hod) col_cards=col_bot;
                        else col_cards=DurakCore.get_col_cards(Game.main_ds,DurakCore.POS_USR);
                        
                        // Always fires when the other side holds fewer than 2 cards; otherwise
                        // half the time, and only when act0's rank is one above act1's and below
                        // min_nmn+4. Example in the 36-card game: rank 6 over rank 5 passes, since
                        // 6<8.
                        if(col_cards<2) ok=true;
                        if(!ok)
                        {
                            if(Game.rnd.nextBoolean())
                            {
                                int nmn0=mvAct0%13;
                                int nmn1=mvAct1%13;
                                int min_nmn=0;
                                
                                // min_nmn is 4 for the 36-card game, so the rank test covers the
                                // four lowest ranks of the deck in use.
                                if(DurakCore.get_game_type_1(Game.main_ds)==36) min_nmn=4;
                                
                                ok=(nmn0<min_nmn+4&&nmn0-nmn1==1);
                            }                                
                        }
                        if(ok)
                        {
                            String str="Вмастил";
                            flags[7]=1;
                            
                            // A user move fills slot 1, a bot move slot 2.
                            if(is_user_hod) dlg_str[1]=str;
                            else dlg_str[2]=str;
                        }
                    }
                }
            }
            // Only for the user's own play of a card with act1 ACT1_NULL, not a defence.
            if(turn==DurakCore.POS_USR && hod==turn)
            {
                if(mvAct0<DurakCore.SIZE_COLOD && mvAct1==DurakCore.ACT1_NULL)
                {
                    if(dlg_str[1]==null&&dlg_str[2]==null&&col_in_colod>2&&mvAct0/13==czr_mst)
                    {
                        int r;
                        // An empty table forces the remark; otherwise it needs a draw above 8 from
                        // nextInt(col_in_colod), e.g. 3 chances in 12 with 12 cards left and none
                        // with 9 or fewer.
                        if(col_on_table==0) r=10;
                        else r=Game.rnd.nextInt(col_in_colod);
                        if(r>8)
                        {
                            // Ranks above 9 are named, lower trumps get the plain question.
                            dlg_str[2]=mvAct0%13>9?Game.GameAPI.get_card_name(mvAct0,true,0)+"?":"Козырь?";
                        }
                    }
                    if(dlg_str[0]==null&&dlg_str[1]==null&&dlg_str[2]==null&&is_beru_flag)
                    {
                        // Counts throws into a taking hand within the series; every second one
                        // draws a remark, and ACT0_OK resets the count.
                        flags[6]++;
                        if(flags[6]%2==0) dlg_str[1]=ScriptManager.RndStr("Харе","Хватит","Ну накидал","Прекращай!","Завязывай");
                    }
                }
            }
        }


        /**
         * Returns at most one suggestion per call from log_dop[0], reading entries 0..2 in turn
         * through the cursor flags[0]; null once they run out or when none applies. flags[1]
         * counts phrases given, so the second and later start with "Или".
         */
        public static String get_wait_phrase_0()
        {
            String res=null;

            int[] vars_moves=log_dop[0];

            if(vars_moves!=null)
            {
                while(flags[0]<=2&&flags[0]<vars_moves.length){



                    int mv=vars_moves[flags[0]++];

                    int act0=mv&0xffff;

                    // Unknown cards are skipped but still use up the cursor, so no suggestion
                    // names a card whose flag in ai_known_cards is false.
                    if(act0<AI.ai_known_cards.length&&!AI.ai_known_cards[act0]) continue;


                    if(act0>=AI.ai_known_cards.length)
                    {
                        if(act0==DurakCore.ACT0_OK)
                        {
                            if(DurakCore.is_beru_flag(Game.main_ds)) res="Забираю?";
                            else res="Бито?";
                        }
                        if(act0==DurakCore.ACT0_BERU)
                        {
                            res="Бери!#c";
                            if(DurakCore.get_col_cards(Game.main_ds,0)==1)
                            {
                                int crd=DurakCore.get_first_card_by_pos(Game.main_ds,0);
                                // Returning here leaves the cursor advanced and flags[1]
                                // unchanged.
                                if(crd<0) return null;
                                String str=Game.GameAPI.get_card_name(crd,false,0);
                                res+=ScriptManager.RndStr(str+" пригодится!",
                                                   str+" хорошая карта :)",
                                                   "Это же "+str+"!");
                            }
                            else 
                                res+=ScriptManager.RndStr("Хорошие карты!","Пригодятся!",
                                           "Тут немного :)","Не выпендривайся!","Все равно закидаю!");
                        }
                    }
                    else
                    {
                        String pre="";
                        if(flags[1]>0) pre="Или ";
                        else pre="Ну ";

                        int act1=mv>>>16;

                        if(act1==DurakCore.ACT1_PEREVOD)
                        {
                            // The transfer suggestion is made at most once per move; a second one
                            // ends the call with null.
                            if(flags[2]>0) return null;
                            res=pre+"переводи на меня";
                            flags[2]++;
                        }
                        else if(act1==DurakCore.ACT1_NULL)
                        {
                            String str;
                            int pd;
                            if(DurakCore.get_col_cards(Game.main_ds,0)==0)
                            {
                                str="ходи";
                                pd=2;
                            }
                            else 
                            {
                                str=ScriptManager.RndStr("кидай","давай","бросай","не жми");
                                pd=1;
                            }
                            // pd is 2 for a lead on an empty table and 1 for a throw-in; the flag
                            // passed to get_card_name is true on two draws in three.
                            res=pre+str+" "+Game.GameAPI.get_card_name(act0,(Game.rnd.nextInt(3)>0),pd);
                        }
                        else res=pre+ScriptManager.RndStr("бейся ","отбивайся ","защищайся ")+Game.GameAPI.get_card_name(act0,(Game.rnd.nextInt(3)>0),2);
                    }
                    if(res!=null) flags[1]++;

                    return res;
                }
            }
            return null;
        }
        /**
         * Endgame verdict: needs level 1 or more, a stock of at most level/3 cards (level 9 allows
         * 3) and flags[3] below 2. It reads the newest bot result from slot 1 up, unlike the
         * oldest-first trend remark in add_move.
         */
        public static String get_wait_phrase_1()
        {
            String res=null;
            int lvl=par_max_level;
            if(lvl>=1 && DurakCore.get_col_in_colod(Game.main_ds)<=lvl/3 && flags[3]<=1)
            {
                int[] dop=null;
                
                for(int i=1; i<LOG_LEN; i++)
                {
                    if(log_moves[i]!=null && log_moves[i][1]==DurakCore.POS_BOT && log_dop[i]!=null)
                    {
                        dop=log_dop[i];
                        break;
                    }
                }
                
                if(dop!=null)
                {
                    res=null;
                    int apts=Math.abs(dop[0]);
                    // The draw and decided remarks set stage 2, which stops all later calls; the
                    // bad-position remark, for a score beyond 600 either way, needs stage 0 and
                    // sets 1, so it is made once. Positive scores are voiced as the bot leading.
                    if(res==null && apts==0)
                    {
                        res="Все идет к ничьей...";
                        flags[3]=2;
                    }
                    if(res==null && apts>=DurakCore.WIN_SCORE)
                    {
                        if(Game.rnd.nextInt(2)==0) res="Похоже "+(dop[0]>0?"я":"ты")+" победил";
                        else res=(dop[0]>0?"Твоя":"Моя")+" песенка спета!";
                        
                        if(apts>DurakCore.WIN_SCORE) res+=(dop[0]>0?"#cПопробую повесить погон!":"#cБудешь вешать погон?");
                        flags[3]=2;
                    }
                    if(res==null && apts>600 && flags[3]==0)
                    {
                        if(Game.rnd.nextInt(2)==0) res="Да уж!#p Плохи "+(dop[0]>0?"твои":"мои")+" дела...";
                        else res="Не везет "+(dop[0]>0?"тебе":"мне")+" в карты...";
                        flags[3]=1;
                    }
                }
            }
            return res;
        }
    }
    
}
