/*
 * Tests the native rules through MainActivity's nat_ methods on state arrays built by hand. game
 * fills a state array from hands, table slots and a deck. moves lists the legal moves in sorted
 * order, nat_do_move plays one and returns the result, take_cards refills the hands, and
 * nat_get_main_log returns what the last moves logged. Each test starts from a fresh activity with
 * an empty log. A move packs a card or action in its low 16 bits and, in its high 16, the covered
 * card or an ACT1 code.
 */
package com.syteren.syteren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The native rules: legal moves, playing them, refilling, the results and the move log. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * BERU and OK are actions with ACT1_NULL in the high half, as a plain attack such as h7 | NULL
     * is.
     */
    static final int USR = DurakCore.POS_USR, BOT = DurakCore.POS_BOT, NULL = DurakCore.ACT1_NULL << 16,
            BERU = DurakCore.ACT0_BERU | NULL, OK = DurakCore.ACT0_OK | NULL;
    /** Suits: 0 diamonds, 1 hearts, 2 clubs (the trump here), 3 spades. */
    static final int D = 0, H = 1, C = 2, S = 3;
    /**
     * Ranks count from 0, so SIX is 4 and ACE is 12; ranks 0 to 3 are left out of the 36-card
     * game.
     */
    static final int SIX = 4, SEVEN = 5, EIGHT = 6, NINE = 7, KING = 11, ACE = 12;
    private MainActivity app;

    static int c(int suit, int rank) {
        // Card index = suit * 13 + rank; for example, c(H, SEVEN) = 13 + 5 = 18, and the cards
        // take 0 to 51.
        return suit * 13 + rank;
    }

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(MainActivity.class).get();
        // Each test's log checks start from an empty log.
        app.nat_reset_main_log();
    }

    /**
     * A 36-card game, clubs trumps: the other cards are discarded; deck[0] is the deck's bottom
     * and table[i] lies on slot i.
     */
    static int[] game(int[] user, int[] bot, int[] table, int[] deck, int attacker, int turn, int tg0, int tg1) {
        int[] ds = new int[DurakCore.SIZE_STATE_ARRAY];
        // Ranks below 4 get POS_NONE and are out of the game; every other card starts in the
        // discard until a hand, the table or the deck claims it below.
        for (int i = 0; i < DurakCore.SIZE_COLOD; i++) ds[i] = i % 13 < 4 ? DurakCore.POS_NONE : DurakCore.POS_BITO;
        for (int x : user) ds[x] = USR;
        for (int x : bot) ds[x] = BOT;
        // A table card's position is its slot index, and a negative entry leaves that slot empty.
        for (int i = 0; i < table.length; i++) if (table[i] >= 0) ds[table[i]] = i;
        // Deck cards get 12 plus their index, so the bottom card gets 12; a five-card deck takes
        // positions 12 to 16.
        for (int i = 0; i < deck.length; i++) ds[deck[i]] = 12 + i;
        // Every built game puts the clubs ace at index 52, matching the clubs trump;
        // refillInTurnOrderOrEvenly checks it is still there once the deck has run out.
        ds[52] = c(C, ACE);
        ds[111] = attacker;
        // ds[111] is the attacker and ds[112] the player to move; the tests read both after moves
        // to follow the turn.
        ds[112] = turn;
        // tg0 goes in the low half and tg1 in the high half; tg0 = 2 gives the переводной lists in
        // legalMoveLists, and tg1 = 1 the even refill in refillInTurnOrderOrEvenly.
        ds[114] = tg1 << 16 | tg0;
        try {
            // update_indexs is private, so it is reached by reflection; it runs after every
            // position has been written.
            Method m = DurakCore.class.getDeclaredMethod("update_indexs", int[].class);
            m.setAccessible(true);
            m.invoke(null, (Object) ds);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return ds;
    }

    static int[] none = {};

    private int[] moves(int[] ds) {
        int[] m = app.nat_get_mass_hodov(ds);
        // Sorting removes the native list's order from the comparison; null is passed through
        // unsorted.
        if (m != null) Arrays.sort(m);
        return m;
    }

    private static int[] sorted(int... m) {
        // Sorts in place and returns the same array, for building expected lists.
        Arrays.sort(m);
        return m;
    }

    @Test
    public void legalMoveLists() {
        int h7 = c(H, SEVEN), s7 = c(S, SEVEN), d9 = c(D, NINE), ck = c(C, KING), h9 = c(H, NINE);
        // an empty table: any card
        int[] ds = game(new int[]{h7, d9, ck}, new int[]{c(S, ACE)}, none, none, USR, USR, 1, 0);
        assertArrayEquals(sorted(h7 | NULL, d9 | NULL, ck | NULL), moves(ds));
        // adding: the ranks on the table, or finishing when all is covered
        ds = game(new int[]{s7, d9, ck}, new int[]{c(S, ACE), c(S, KING)}, new int[]{h7, h9}, none, USR, USR, 1, 0);
        // h7 and h9 lie on slots 0 and 1, so s7 and d9 match table ranks while ck does not.
        assertArrayEquals(sorted(s7 | NULL, d9 | NULL, OK), moves(ds));
        // six attack cards: no more
        int[] six = {c(D, SIX), c(D, SEVEN), c(H, SIX), c(H, SEVEN), c(S, SIX), c(S, EIGHT), c(D, EIGHT), c(D, NINE),
                c(H, EIGHT), c(H, NINE), c(S, NINE), c(S, KING)};
        // The twelve cards fill slots 0 to 11, six attacks each covered, so no card may be added
        // and only OK is left.
        ds = game(new int[]{c(C, SIX)}, new int[]{c(S, ACE), c(D, ACE)}, six, none, USR, USR, 1, 0);
        assertArrayEquals(new int[]{OK}, moves(ds));
        // after БЕРУ: no more uncovered cards than the defender holds
        ds = game(new int[]{s7}, new int[]{c(S, ACE)}, new int[]{h7}, none, USR, USR, 1, 0);
        // ds[113] = 1 marks that БЕРУ was said; with h7 uncovered and one bot card, s7 may not be
        // added, but with two bot cards it may.
        ds[113] = 1;
        assertArrayEquals(new int[]{OK}, moves(ds));
        ds = game(new int[]{s7}, new int[]{c(S, ACE), c(D, ACE)}, new int[]{h7}, none, USR, USR, 1, 0);
        ds[113] = 1;
        assertArrayEquals(sorted(s7 | NULL, OK), moves(ds));
        // covering: higher of the suit or a trump, and БЕРУ
        int[] hand = {c(H, EIGHT), c(H, SIX), c(D, ACE), c(C, SIX), s7};
        ds = game(new int[]{d9, ck}, hand, new int[]{h7}, none, USR, BOT, 1, 0);
        // A cover carries the covered card in its high half: the hearts eight beats h7 by suit and
        // the clubs six by trump, while the diamonds ace, the hearts six and s7 cannot.
        assertArrayEquals(sorted(c(H, EIGHT) | h7 << 16, c(C, SIX) | h7 << 16, BERU), moves(ds));
        // a transfer in переводной, while nothing is covered and the attacker can hold the cards
        ds = game(new int[]{d9, ck}, hand, new int[]{h7}, none, USR, BOT, 2, 0);
        // With tg0 = 2, s7 transfers h7, since it has the same rank and the user, with two cards,
        // can hold two attacks.
        assertArrayEquals(sorted(c(H, EIGHT) | h7 << 16, c(C, SIX) | h7 << 16, s7 | DurakCore.ACT1_PEREVOD << 16, BERU), moves(ds));
        ds = game(new int[]{d9}, hand, new int[]{h7}, none, USR, BOT, 2, 0);
        // With the user holding only d9, a transfer would give two cards to a one-card hand, so it
        // is not offered.
        assertArrayEquals(sorted(c(H, EIGHT) | h7 << 16, c(C, SIX) | h7 << 16, BERU), moves(ds));
        ds = game(new int[]{d9, ck}, hand, new int[]{h7, c(H, KING), c(D, SEVEN)}, none, USR, BOT, 2, 0);
        // With h7 already covered by the hearts king, no transfer is allowed; only the diamonds
        // seven in slot 2 is open, and it is covered by the diamonds ace or the trump six.
        assertArrayEquals(sorted(c(D, ACE) | c(D, SEVEN) << 16, c(C, SIX) | c(D, SEVEN) << 16, BERU), moves(ds));
    }

    @Test
    public void beruThenBeriAndBito() {
        int h7 = c(H, SEVEN), s7 = c(S, SEVEN), h8 = c(H, EIGHT);
        int[] deck = {c(C, ACE), c(D, SIX), c(D, SEVEN), c(D, EIGHT), c(D, NINE)};
        int[] ds = game(new int[]{h7, s7, c(S, NINE)}, new int[]{c(S, SIX), c(D, ACE), h8}, none, deck, USR, USR, 1, 0);
        // POS_NONE as the result means that the game goes on.
        assertEquals(DurakCore.POS_NONE, app.nat_do_move(ds, h7 | NULL));
        assertEquals(BOT, ds[112]);
        assertEquals(DurakCore.POS_NONE, app.nat_do_move(ds, BERU));
        assertEquals(1, ds[113]);
        assertEquals(USR, ds[112]);
        assertEquals(DurakCore.POS_NONE, app.nat_do_move(ds, s7 | NULL));
        assertEquals(USR, ds[112]);
        // The log is cleared just before OK, so the next log check holds only what OK caused.
        app.nat_reset_main_log();
        assertEquals(DurakCore.POS_NONE, app.nat_do_move(ds, OK));
        assertEquals(BOT, ds[h7]);
        assertEquals(BOT, ds[s7]);
        assertEquals(0, ds[113]);
        assertEquals(USR, ds[111]);
        assertEquals(USR, ds[112]);
        // БЕРИ, then the attacker's five cards, the taker's none
        assertArrayEquals(new int[]{5, 2, BOT, 2, h7, s7, 4, 1, USR, 5, 0, 1, 5}, app.nat_get_main_log());
        // ds[105] and ds[106] are the hand sizes: the user kept s9 and drew 5 cards to reach 6,
        // while the bot's 3 cards plus the 2 it took make 5.
        assertEquals(6, ds[105]);
        assertEquals(5, ds[106]);

        // БИТО: the table goes to the discard and the defender attacks next
        int d6 = c(D, SIX);
        int[] cover = {c(D, ACE)};
        ds = game(new int[]{d6, c(S, NINE)}, new int[]{cover[0], c(S, SIX)}, none, none, USR, USR, 1, 0);
        app.nat_do_move(ds, d6 | NULL);
        app.nat_do_move(ds, cover[0] | d6 << 16);
        assertEquals(USR, ds[112]);
        app.nat_reset_main_log();
        assertEquals(DurakCore.POS_NONE, app.nat_do_move(ds, OK));
        assertEquals(DurakCore.POS_BITO, ds[d6]);
        assertEquals(DurakCore.POS_BITO, ds[cover[0]]);
        // After БИТО, the defender becomes both attacker and player to move.
        assertEquals(BOT, ds[111]);
        assertEquals(BOT, ds[112]);
        assertArrayEquals(new int[]{5, DurakCore.MSG_TABLE_CLEAR, DurakCore.POS_BITO, 2, d6, cover[0]}, app.nat_get_main_log());
    }

    @Test
    public void refillInTurnOrderOrEvenly() {
        int[] user = {c(H, SIX), c(H, SEVEN), c(H, EIGHT)}, bot = {c(S, SIX), c(S, SEVEN), c(S, EIGHT)};
        int[] deck = {c(C, ACE), c(D, SIX), c(D, SEVEN)};
        int[] ds = game(user, bot, none, deck, USR, USR, 1, 0);
        // With tg1 = 0, the user draws all 3 deck cards to reach 6, so the bot's 3 cards stay as
        // they were and the deck count ds[104] drops to 0.
        app.take_cards(ds, USR);
        assertEquals(6, ds[105]);
        assertEquals(3, ds[106]);
        assertEquals(0, ds[104]);
        assertEquals(c(C, ACE), ds[52]);
        assertEquals(USR, ds[c(C, ACE)]);
        assertArrayEquals(new int[]{4, 1, USR, 3, 0, 1, 5}, app.nat_get_main_log());

        ds = game(user, bot, none, deck, USR, USR, 1, 1);
        app.take_cards(ds, USR);
        // With tg1 = 1, the same three cards are shared, so the user ends on 5 and the bot on 4.
        assertEquals(5, ds[105]);
        assertEquals(4, ds[106]);
        assertArrayEquals(new int[]{4, 1, USR, 2, 1, 4, 1, BOT, 1, 0, 1, 5}, app.nat_get_main_log());
        // A second read returns null, so reading the log also empties it.
        assertNull(app.nat_get_main_log());
    }

    @Test
    public void results() {
        int h8 = c(H, EIGHT);
        // the user's last card is taken: the user has won
        int[] ds = game(new int[]{h8}, new int[]{c(H, SIX), c(D, KING)}, none, none, USR, USR, 1, 0);
        assertEquals(DurakCore.POS_NONE, app.nat_do_move(ds, h8 | NULL));
        // The result names the winner once a player's last card is gone.
        assertEquals(USR, app.nat_do_move(ds, BERU));
        // the bot's last card is taken: the bot has won
        ds = game(new int[]{c(H, SIX), c(D, KING)}, new int[]{h8}, none, none, BOT, BOT, 1, 0);
        app.nat_do_move(ds, h8 | NULL);
        assertEquals(BOT, app.nat_do_move(ds, BERU));
        // the last card covered by the last card: a draw
        ds = game(new int[]{c(H, SEVEN)}, new int[]{h8}, none, none, USR, USR, 1, 0);
        app.nat_do_move(ds, c(H, SEVEN) | NULL);
        // POS_DEAD_HEAD is the result when both players run out with the same move.
        assertEquals(DurakCore.POS_DEAD_HEAD, app.nat_do_move(ds, h8 | c(H, SEVEN) << 16));
        // the winner's last sixes are pogony; a trump six is not
        ds = game(new int[]{c(H, SIX), c(S, SIX)}, new int[]{c(D, SIX), c(D, SEVEN)}, none, none, USR, USR, 1, 0);
        app.nat_do_move(ds, c(H, SIX) | NULL);
        app.nat_do_move(ds, BERU);
        // The user's last two cards were non-trump sixes, so the count 2 rides in the high half:
        // USR | 2 << 16.
        assertEquals(USR | 2 << 16, app.nat_do_move(ds, c(S, SIX) | NULL));
        ds = game(new int[]{c(C, SIX)}, new int[]{c(D, SIX)}, none, none, USR, USR, 1, 0);
        app.nat_do_move(ds, c(C, SIX) | NULL);
        // A trump six as the last card adds no count, so the result is USR alone.
        assertEquals(USR, app.nat_do_move(ds, BERU));
    }

    @Test
    public void eachMoveLogsWhatItChanged() {
        int h7 = c(H, SEVEN), s7 = c(S, SEVEN), h9 = c(H, NINE);
        int[] ds = game(new int[]{h7, c(D, ACE), c(D, KING)}, new int[]{s7, h9, c(S, ACE)}, none, none, USR, USR, 2, 0);
        app.nat_do_move(ds, h7 | NULL);
        assertArrayEquals(new int[]{6, 3, USR, h7, 0, 2, -1}, app.nat_get_main_log());
        app.nat_do_move(ds, s7 | DurakCore.ACT1_PEREVOD << 16);
        assertArrayEquals(new int[]{6, 3, BOT, s7, 2, 2, -1, 1, 4}, app.nat_get_main_log());
        // After the transfer the bot attacks and the user must answer.
        assertEquals(BOT, ds[111]);
        assertEquals(USR, ds[112]);
        app.nat_do_move(ds, BERU);
        // БЕРУ here adds nothing to the log after the last read.
        assertNull(app.nat_get_main_log());
        ds = game(new int[]{c(D, ACE)}, new int[]{h7, h9}, new int[]{c(H, SIX)}, none, USR, BOT, 1, 0);
        app.nat_do_move(ds, h9 | c(H, SIX) << 16);
        assertArrayEquals(new int[]{6, 3, BOT, h9, 1, 1, c(H, SIX)}, app.nat_get_main_log());
    }
}
