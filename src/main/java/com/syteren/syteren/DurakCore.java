/*
 * Implements the card-game state kept in one flat int array, usually named ds. Slots 0 to 51 hold
 * the position of each card, where suit is index/13 and rank is index%13. Slots 52 onward hold the
 * indices of the cards in the deck, sorted by position. The slots after those hold the counters,
 * the turn and the game type. update_indexs rebuilds the deck list and the counters after
 * positions change, and most getters only read those cached slots. minimax_for_ui scores candidate
 * moves in a separate, simplified state array.
 */
package com.syteren.syteren;

import java.util.Random;

public class DurakCore {
	public static final int SIZE_COLOD=52;
	/**
	 * 116 slots in all: 52 card positions, 12 table slots, then 52 deck indices, whose tail from
	 * 104 up is reused for counters and flags.
	 */
	public static final int SIZE_STATE_ARRAY=SIZE_COLOD+12+SIZE_COLOD;
	public static final int KK=SIZE_COLOD*2;
	public static final int POS_USR=65;
	public static final int POS_BOT=66;
	public static final int POS_NONE=68;
	public static final int POS_BITO=67;
	public static final int POS_DEAD_HEAD=69;
	public static final int TP0_NORMAL=1;
	public static final int TP0_PEREVOD=2;
	public static final int TP1_AVG_ORDER=1;
	public static final int TP1_TURN_ORDER=0;
	public static final int MSG_TAKE_CARDS_FROM_COLOD=1;
	public static final int MSG_TABLE_CLEAR=2;
	public static final int MSG_ADD_CARD_ON_TABLE=3;
	public static final int MSG_PEREVOD=4;
	public static final int MSG_COLOD_CLEAR=5;
	public static final int ACT0_NULL=53;
	public static final int ACT0_OK=55;
	public static final int ACT0_BERU=54;
	public static final int ACT1_NULL=53;
	public static final int ACT1_PEREVOD=54;
	public static final int WIN_SCORE=10000;
	public static int CRD_AVG_VALUE=299;
	public static final Random rnd=new Random();
	private static int col_tmp_arr0,ui_simul_len0,ui_simul_czr_mst;
	/**
	 * Scratch buffers shared by get_mass_neotbit_cards and minimax_for_ui; each call copies its
	 * result out into a fresh array.
	 */
	private static final int[] on_table_cards=new int[12],tmp_arr0=new int[192];
	/**
	 * Only cards of rank 0 to 3 are touched. With a full deck they get POS_BITO, which new_game
	 * still numbers into the deck because it only skips POS_NONE. Otherwise they are left out,
	 * leaving 36 cards.
	 */
	public static void set_typ_game(int[] ds,int tg0,int tg1,int col_cards)
	{
		for (int i=0;i<SIZE_COLOD;i++)
		{
			if (i%13<4){
				ds[i]=col_cards==SIZE_COLOD?POS_BITO:POS_NONE;
			}
		}
		// tg1 goes in the high 16 bits and tg0 in the low bits.
		ds[114]=tg1<<16|tg0;
	}
	public static void set_hod(int[] ds,int pos)
	{
		ds[111]=pos;
		ds[112]=pos;
	}
	/**
	 * This is slot 109, which update_indexs fills with the count of cards that are not POS_NONE.
	 */
	public static int get_game_type_1(int[] ds){
		return ds[109];
	}
	public static int get_pers_hod(int[] ds){
		return ds[111];
	}
	public static int get_pers_turn(int[] ds){
		return ds[112];
	}
	public static int get_col_in_colod(int[] ds){
		return ds[104];
	}
	public static int get_col_cards_usr(int[] ds){
		return ds[105];
	}
	public static int get_col_cards_bot(int[] ds){
		return ds[106];
	}
	/**
	 * pos 0 is the card with the lowest deck position, as sorted by update_indexs.
	 */
	public static int get_card_from_colod_by_nom(int[] ds,int pos){
		return ds[pos+SIZE_COLOD];
	}
	public static int get_card_pos(int[] ds,int crd){
		return ds[crd];
	}
	public static int get_czr_mst(int[] ds){
		return ds[110];
	}
	public static boolean is_beru_flag(int[] ds){
		return ds[113]==1;
	}
	public static int get_col_hodov(int[] ds){
		return ds[115];
	}
	/**
	 * Returns the lowest card index at pos, or -1 when none is there.
	 */
	public static int get_first_card_by_pos(int[] ds,int pos){
		for (int i=0;i<SIZE_COLOD;i++){
			if (ds[i]==pos){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Shifts entries down by one and leaves the last slot still pointing at the same row as the
	 * one before it.
	 */
	public static void scroll_log(int[][] log)
	{
		for (int i=0;i<(log.length-1);i++){
			log[i]=log[i+1];
		}
	}
	public static void clear_log(int[][] log)
	{
		Game.app.nat_reset_main_log();
		for (int i=0;i<log.length;i++){
			log[i]=null;
		}
	}
	/**
	 * Gives the turn to whoever holds the lowest-rank trump. If neither player has one, it falls
	 * back to the bot. The returned message names that card.
	 */
	public static String set_first_hod(int[] ds)
	{
		int min_czr=-1,min_czr_nmn=13,czr_mst=DurakCore.get_czr_mst(ds),in_pers=DurakCore.POS_BOT;
		for (int i=0;i<DurakCore.SIZE_COLOD;i++){
			if ((ds[i]==DurakCore.POS_USR||ds[i]==DurakCore.POS_BOT)
				&&i/13==czr_mst
				&&(i%13<min_czr_nmn)){
				min_czr=i;
				min_czr_nmn=i%13;
			}
		}
		if (min_czr!=-1){
			in_pers=ds[min_czr];
		}
		ds[111]=in_pers;
		ds[112]=in_pers;
		if (min_czr!=-1){
			AI.ai_known_cards[min_czr]=true;
		}
		return (min_czr==-1?"Ни у кого нет козыря!#cЯ сдавал карты!":("У меня "+Game.GameAPI.get_card_name(min_czr,true,0)))+"#cМой ход!";
	}
	/**
	 * Any suit pattern is accepted except one where a six-card block at the top of the deck holds
	 * five or more of one suit.
	 */
	public static void new_game(int[] ds)
	{
		//Расскидать по порядку
		int tek_pos=12;
		// Numbers the cards still in play 12, 13, and so on; tek_pos ends one past the last, for
		// example 48 with 36 cards.
		for (int i=0;i<DurakCore.SIZE_COLOD;i++)
		{
			if (ds[i]!=DurakCore.POS_NONE) {
				ds[i] = tek_pos;
				tek_pos++;
			}
		}
		int[] mst_cols=new int[8];
		while (true) { //Что бы 6ка ни кем не перёздилась
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < DurakCore.SIZE_COLOD; j++) {
					if (ds[j]!=DurakCore.POS_NONE) {
						int r;
						// Redraws until r hits a card in play, so a swap only exchanges positions
						// within the deck.
						do { r = DurakCore.rnd.nextInt(DurakCore.SIZE_COLOD); }
						while (ds[r]==DurakCore.POS_NONE);
						int tmp = ds[j];
						ds[j] = ds[r];
						ds[r] = tmp;
					}
				}
			}
			boolean is_perezd=false;
			for (int i=0;i<mst_cols.length;i++){mst_cols[i]=0;}
			for (int i=0;i<DurakCore.SIZE_COLOD;i++){
				int pos=ds[i];
				if (pos!=DurakCore.POS_NONE) {
					int pos_mst=-1;
					// The two six-card blocks just below tek_pos, for example 42–47 and 36–41 with
					// 36 cards, are the cards dealt first.
					if (pos >= tek_pos - 6 && pos < tek_pos) pos_mst = 0;
					if (pos >= tek_pos - 12 && pos < tek_pos - 6) pos_mst = 1;
					if (pos_mst != -1) {
						// n counts cards per block and suit: block*4+suit.
						int n=pos_mst*4+i/13;
						mst_cols[n]++;
						if (mst_cols[n]>4){
							is_perezd=true;break;
						}
					}
				}
			}
			if (!is_perezd)
			{
				break;
			}
		}
		ds[111]=DurakCore.POS_NONE;
		ds[112]=DurakCore.POS_NONE;
		ds[113]=0;
		ds[115]=0;
		update_indexs(ds);
		Game.app.take_cards(ds,DurakCore.POS_BOT);
	}
	/**
	 * Must run after every position change, because the getters and get_mass_card_for rely on
	 * these counts.
	 */
	private static void update_indexs(int[] ds)
	{
		int col_in_colod=0,col_in_usr=0,col_in_bot=0,col_on_table=0,col_podbros=0,col_all=0,tmp;
		int[] temp_arr=new int[SIZE_COLOD];
		for (int i=0;i<DurakCore.SIZE_COLOD;i++){
			int pos=ds[i];
			if (pos!=DurakCore.POS_NONE){
				col_all++;
			}
			if (pos!=DurakCore.POS_NONE&&pos!=DurakCore.POS_BITO){
				if (pos==DurakCore.POS_USR) col_in_usr++;
				if (pos==DurakCore.POS_BOT) col_in_bot++;
				if (pos<12){
					col_on_table++;
					// Even table slots are counted separately as the attacking cards.
					if (pos%2==0) col_podbros++;
				}
				if (pos>11&&pos<64){//в колоде
					ds[col_in_colod+DurakCore.SIZE_COLOD]=i;//индекс
					temp_arr[col_in_colod]=pos;//карта (положение)
					col_in_colod++;//куча карт в колоде
				}
			}
		}
		//сортировка (от сброса к взятию)
		boolean sort;
		// Bubble sort on positions that swaps the matching deck indices in step, so ds[52] ends up
		// as the in-deck card with the lowest position.
		do {
			sort=true;
			for (int i=0;i<(col_in_colod-1);i++){
				if (temp_arr[i]>temp_arr[i+1]){
					tmp=temp_arr[i];
					temp_arr[i]=temp_arr[i+1];
					temp_arr[i+1]=tmp;
					tmp=ds[i+DurakCore.SIZE_COLOD];
					ds[i+DurakCore.SIZE_COLOD]=ds[i+DurakCore.SIZE_COLOD+1];
					ds[i+DurakCore.SIZE_COLOD+1]=tmp;
					sort=false;
				}
			}
		} while (!sort);
		ds[104]=col_in_colod;
		ds[105]=col_in_usr;
		ds[106]=col_in_bot;
		ds[107]=col_on_table;
		ds[108]=col_podbros;
		ds[109]=col_all;
		// The trump suit is the suit of that lowest card. With an empty deck, ds[52] is not
		// rewritten, so the previous entry is used.
		ds[110]=(ds[DurakCore.SIZE_COLOD]/13);
	}
	public static int get_col_cards(final int[] ds,final int pos){
		// pos 0 means the table; any other position gives -1.
		return pos==DurakCore.POS_USR?ds[105]:(pos==DurakCore.POS_BOT?ds[106]:(pos==0?ds[107]:-1));
	}
	/**
	 * Table slots pair up: an even slot holds a card and the odd slot after it holds the card
	 * covering it. This returns the cards in even slots with nothing in the next odd slot, or null
	 * when there are none.
	 */
	public static int [] get_mass_neotbit_cards(final int[] ds)
	{
		int[] arr=null;
		for (int i=0;i<12;i++){
			on_table_cards[i]=-1;//0-11
		}
		for (int i=0;i<DurakCore.SIZE_COLOD;i++)
		{
			if (ds[i]<12&&ds[i] >-1){
				on_table_cards[ds[i]]=i;
			}
		}
		col_tmp_arr0=0;
		for (int i=0;i<12;i+=2){ //0,2,4,6,8,10
			if (on_table_cards[i]>-1&&on_table_cards[i+1]==-1){
				tmp_arr0[col_tmp_arr0]=on_table_cards[i];
				col_tmp_arr0++;
			}
		}
		if (col_tmp_arr0>0){
			arr=new int[col_tmp_arr0];
			for (int i=0;i<col_tmp_arr0;i++){
				arr[i]=tmp_arr0[i];
			}
		}
		return arr;
	}
	/**
	 * Returns the card indices at a player or on the table (pos 0), or null when the cached count
	 * is below 1. The array is sized from that count, so the counts must be up to date.
	 */
	public static int [] get_mass_card_for(final int[] ds,final int pos)
	{
		int len=-1;
		if (pos==0) len=ds[107];
		if (pos==DurakCore.POS_USR) len=ds[105];
		if (pos==DurakCore.POS_BOT) len=ds[106];
		if (len<1) return null;
		int tmp,arr[]=new int[len];
		int col=0;
		for (int i=0;i<DurakCore.SIZE_COLOD;i++)
		{
			int p=ds[i];
			boolean ok;
			ok=(p==pos||(pos==0&&p>-1&&p<12));// for table
			if (ok){
				arr[col]=i;
				col++;
			}
		}
		// Table cards are put in slot order.
		if (pos==0){
			//sort
			boolean sort;
			do {
				sort=true;
				for (int i=0;i<(arr.length-1);i++){
					if (ds[arr[i]]>ds[arr[i+1]]){
						tmp=arr[i];
						arr[i]=arr[i+1];
						arr[i+1]=tmp;
						sort=false;
					}
				}
			} while (!sort);
		}
		return arr;
	}
	/**
	 * Counts pairs of visible cards of equal rank that are in a hand or on the table; three
	 * visible cards of one rank give 3 pairs.
	 */
	public static int get_col_cross_cards(final int[] ds,final boolean[] is_visible)
	{
		int col=0;
		for (int i = 0; i < SIZE_COLOD; i++) {
			int p = ds[i];
			if ((p == DurakCore.POS_USR || p == DurakCore.POS_BOT || p <= 11) && is_visible[i]) {
				int nmn = i % 13;
				for (int j = i + 1; j < SIZE_COLOD; j++) {
					int p1 = ds[j];
					if ((p1 == DurakCore.POS_USR || p1 == DurakCore.POS_BOT || p1 <= 11) && is_visible[j]) {
						if (j % 13 == nmn) {
							col++;
						}
					}
				}
			}
		}
		return col;
	}
	/**
	 * The native log is flat records, each a length then that many values: [2,a,b,1,c] becomes
	 * {a,b} and {c}. log needs room for every record.
	 */
	public static void decode_native_log_to(int[][] log)
	{
		int[] tmp_log = Game.app.nat_get_main_log();
		if (tmp_log != null) {
			int pos = 0;
			int col_l = 0;
			do {
				int len = tmp_log[pos];
				int[] tlog = new int[len];
				for (int i = 0; i < len; i++) {
					tlog[i] = tmp_log[pos + i + 1];
				}
				log[col_l] = tlog;
				col_l++;
				pos += len + 1;
			} while (pos < tmp_log.length);
		}
	}
	/**
	 * game_state holds two counts, then the first side's cards in slots 2 to count+1, then the
	 * other side's cards; -1 marks a removed card. A move packs a first-side card in the low 16
	 * bits and the card it beats in the high bits. Level 0 must come first, since it sets the
	 * shared length and trump. At level 0 the result is the index of the best move, or -1 if there
	 * are none. At deeper levels it is the best score.
	 */
	public static int minimax_for_ui(int[] game_state, int[] vars_hds,int level){
		if (level==0){
			ui_simul_czr_mst=DurakCore.get_czr_mst(Game.main_ds);
			ui_simul_len0=game_state[0]+2;
		}

		int max_pts=Integer.MIN_VALUE,best_move=-1;
		for (int i=0;i<vars_hds.length;i++) {
			int hod=vars_hds[i];
			int act0=hod&0xffff,act1=hod>>>16,pts;
			int[] gs=game_state.clone();
			// Removes both cards of the move and lowers both counts.
			for (int j=2;j<gs.length;j++){
				if (gs[j]==act0) gs[j]=-1;
				if (gs[j]==act1) gs[j]=-1;
			}
			gs[0]--;
			gs[1]--;
			int[] vhds=null;
			if (gs[0]>0&&gs[1]>0) {
				col_tmp_arr0=0;
				for (int j = 2; j < ui_simul_len0; j++) {
					if (gs[j] > -1) {
						int crd = gs[j];
						int nmn = crd % 13;
						int mst = crd / 13;
						for (int k = ui_simul_len0; k < gs.length; k++) {
							if (gs[k] > -1) {
								int crd1 = gs[k];
								int nmn1 = crd1 % 13;
								int mst1 = crd1 / 13;
								// A card beats a lower card of its own suit, or any non-trump when
								// the card is a trump.
								if ((mst == mst1 && nmn > nmn1) || (mst == ui_simul_czr_mst && mst1 != ui_simul_czr_mst)) {
									tmp_arr0[col_tmp_arr0] = crd;
									tmp_arr0[col_tmp_arr0] |= (crd1 << 16);
									col_tmp_arr0++;
								}
							}
						}
					}
				}
				if (col_tmp_arr0>0){
					vhds=new int[col_tmp_arr0];
					for (int j=0;j<col_tmp_arr0;j++){
						vhds[j]=tmp_arr0[j];
					}
				}
			}
			// Recursion stops after level 5 or when a side runs out of replies.
			if (vhds!=null&&level<=4){
				pts=minimax_for_ui(gs,vhds,level+1);
			} else
			{
				// Leaf score: each remaining first-side card adds its rank, plus 39 for a trump.
				// The sum is scaled by 100 over the count. For example, a 5 and a trump 2 give
				// (5+41)*100/2=2300. The division is skipped when the sum is zero.
				pts=0;
				for (int j=2;j<ui_simul_len0;j++)
				{
					if (gs[j]>-1){
						int crd=gs[j];
						int nmn=(crd)%13;
						int mst=(crd)/13;
						pts+=(nmn)+(mst==ui_simul_czr_mst?13*3:0);
					}
				}
				if (pts!=0) {
					pts*=100;
					pts/=gs[0];
				}
				// An empty second side adds WIN_SCORE.
				pts+=(gs[1]<1?WIN_SCORE:0);
			}
			if (pts>max_pts){
				max_pts=pts;
				best_move=i;
			}
		}
		if (level!=0){
			best_move=max_pts;
		}
		return best_move;
	}
}
