/*
 * Drives the game with GameDriver taps and waits on script mode and ip to check the figures'
 * scenes. It covers the beggar scene that raises money, and the shop's lots with a purchase that
 * changes the player's look and survives a restart, with idle blinking checked along the way.
 * Other tests round-trip a PicMan through its string form and check testAnimation. Another runs a
 * script in the main menu's place that records animation frames step by step into an array the
 * test reads afterward. Lot pieces are also rechecked with prepare_lots rerun under many default
 * time zones.
 */
package com.syteren.syteren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The figures: the beggar scene, the shop, idle life, the saved look and animations. */
@RunWith(RobolectricTestRunner.class)
public class FiguresTest {
    private final GameDriver d = new GameDriver();
    /**
     * Never assigned: api.man and api.cpu reach the static fields that other tests read as
     * Game.GameAPI.man and Game.GameAPI.cpu, and Java resolves static members through a null
     * reference without dereferencing it.
     */
    private static Game.GameAPI api;

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void beggarGetsMoneyFromPassersBy() {
        d.start();
        // Money is set to 10, so the single coin awaited below makes it 20.
        Game.SaveState.main_stat[2] = 10;
        d.tapButton(0);
        d.waitMode(ScriptManager.SCM_BEGGAR, 10000);
        // Frame 3 on part 0 with the shadow off is what marks the beggar as seated.
        d.waitFor("the beggar to sit", 20000, () -> api.man.picman.kadrs[0] == 3 && !api.man.have_shadow);
        d.waitFor("a passer-by's coin", 30000, () -> Game.SaveState.main_stat[2] == 20);
        // The scene ends on the opponents' screen; by then the money is 50 and opponent 1 is
        // unlocked while opponent 2 is not.
        d.waitMode(ScriptManager.SCM_LEVEL_SELECT, 120000);
        assertEquals(50, Game.SaveState.main_stat[2]);
        assertTrue(Game.pers_enableds[1]);
        assertFalse(Game.pers_enableds[2]);
    }

    private void tapLot(int i) {
        Game.GamePerson gp = ScriptManager.tmp_gps[i];
        // Aims at the horizontal middle of the lot figure as drawn, scaled by picman_scal, and 20
        // pixels above its top edge.
        d.tap((int) (gp.x1 + gp.width * Game.picman_scal / 2), (int) gp.y1 - 20);
    }

    private void waitForLots() {
        // The lots are ready at ip 30 of the shop script, once the keeper's bubble is gone.
        d.waitFor("the lots", 40000, () -> ScriptManager.script_mode == ScriptManager.SCM_MAGAZINE
                && ScriptManager.ip == 30 && Game.GameAPI.cpu.cloud == null);
    }

    @Test
    public void shopSellsALotThatDressesThePlayer() {
        d.start();
        // 100 is below every lot's price, which the loop checks is at least 500, so the first
        // purchase must be refused and the money kept.
        Game.SaveState.main_stat[2] = 100;
        d.tapButton(1);
        waitForLots();
        for (int i = 0; i < 3; i++) {
            Game.MagazineLot lot = Game.MagazineLot.lots[i];
            assertTrue(lot.price >= 500);
            assertTrue(lot.bt != null || lot.garb != null);
        }
        // idle life: the figures blink and glance while the choice waits (a glance is one idle
        // turn in six)
        Game.GamePerson[] gps = {api.man, api.cpu};
        int[][] eyes = new int[2][5], pupils = new int[2][4];
        long end = System.currentTimeMillis() + 90000;
        while (!BotTest.blinked(eyes) || !BotTest.glanced(pupils)) {
            assertTrue("no blink or glance", System.currentTimeMillis() < end);
            BotTest.look(gps, eyes, pupils);
            d.sleep(5);
        }

        tapLot(0);
        d.waitFor("the keeper's answer", 10000, () -> api.cpu.cloud != null);
        assertEquals("У вас не хватает на это денег", api.cpu.cloud.segments[0]);
        waitForLots();
        assertEquals(100, Game.SaveState.main_stat[2]);

        // With 5000 the purchase goes through, and the money must fall by exactly the lot's price.
        Game.SaveState.main_stat[2] = 5000;
        Game.MagazineLot lot = Game.MagazineLot.lots[1];
        PicMan.BodyTail bt = lot.bt;
        PicMan.Garb garb = lot.garb;
        // The look's string form before buying must differ after buying and come back unchanged
        // after a restart.
        String before = api.man.picman.toString();
        tapLot(1);
        // ip 80 is the offer waiting for an answer; button 0 accepts it, and the script passes ip
        // 110 once the sale is done.
        d.waitFor("the offer", 10000, () -> ScriptManager.ip == 80);
        d.tapButton(0);
        d.waitFor("the purchase", 20000, () -> ScriptManager.ip >= 110);
        assertEquals(5000 - lot.price, Game.SaveState.main_stat[2]);
        PicMan man = api.man.picman;
        String after = man.toString();
        assertNotEquals(before, after);
        // A garb lot shares its piece 1 with the worn garb; a lone body tail on track 0 becomes
        // garb piece 0, and any other body tail becomes person part 7.
        if (garb != null) assertSame(garb.pieces[1], man.garb.pieces[1]);
        else if (bt.track == 0) assertSame(bt, man.garb.pieces[0]);
        else assertSame(bt, man.person.parts[7]);

        d.waitFor("the main menu", 30000, () -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU);
        // Pauses and starts afresh, so the look and money checked next come from what the game
        // saved.
        d.restart();
        assertEquals(after, api.man.picman.toString());
        assertEquals(5000 - lot.price, Game.SaveState.main_stat[2]);

        // no piece is in two lots, whatever the clock shows (the time zones move it)
        d.stop();
        TimeZone zone = TimeZone.getDefault();
        try {
            // Covers 61 offsets, from -1410 to 1410 minutes in steps of 47, each set as the
            // default zone before the lots are prepared again.
            for (int m = -1410; m <= 1410; m += 47) {
                TimeZone.setDefault(new SimpleTimeZone(m * 60000, "test"));
                Game.MagazineLot.prepare_lots();
                Set<PicMan.BodyTail> seen = new HashSet<>();
                for (Game.MagazineLot l : Game.MagazineLot.lots) {
                    // A lot's pieces are its garb's pieces or else just its body tail; nulls are
                    // dropped so that empty slots do not count as a shared piece.
                    Set<PicMan.BodyTail> pieces = new HashSet<>(Arrays.asList(l.garb == null ? new PicMan.BodyTail[]{l.bt} : l.garb.pieces));
                    pieces.remove(null);
                    // seen.add returns false for a piece already met in an earlier lot of the same
                    // preparation.
                    for (PicMan.BodyTail p : pieces) assertTrue("a piece in two lots", seen.add(p));
                }
            }
        } finally {
            // Restores the zone even when an assert fails, since the default zone is shared by the
            // whole JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void savedLookAndMissingParts() {
        d.start();
        PicMan.Person p = PicMan.pers[33];
        PicMan pm = new PicMan(p, p.garbs[0], null, null);
        // A look turned into its string and back must give the same string and the same track
        // colours.
        String s = pm.toString();
        PicMan back = new PicMan(s, null, null);
        assertEquals(s, back.toString());
        assertArrayEquals(pm.track_clrs, back.track_clrs);
        // clothes whose colours are drawn at random keep them
        PicMan.Person mq = PicMan.pers[72];
        // Works on a clone and fills slots 1, 2 and 0 of it, so the mannequin's own first garb is
        // not the one changed.
        PicMan.Garb g = mq.garbs[0].clone();
        g.set_body_tail(1, PicMan.bt_s[22], null);
        g.set_body_tail(2, PicMan.bt_s[26], null);
        g.set_body_tail(0, PicMan.bt_s[20], null);
        pm = new PicMan(mq, g, null, null);
        back = new PicMan(pm.toString(), null, null);
        assertArrayEquals(pm.track_clrs, back.track_clrs);
        assertEquals(pm.toString(), back.toString());
        // the mannequin has no eyes, which DESPAIR closes
        assertEquals(1, pm.testAnimation(PicMan.findAnimation("DESPAIR")));
        assertEquals(0, pm.testAnimation(PicMan.findAnimation("JUMP")));
        assertEquals(0, new PicMan(p, p.garbs[0], null, null).testAnimation(PicMan.findAnimation("DESPAIR")));
    }

    @Test
    public void animationHookAndItsEnd() {
        int[] r = new int[8];
        // The script is called again for each step: it picks its step from ScriptManager.ip and
        // adds 10 before returning.
        d.startWith(() -> {
            PicMan man = api.man.picman;
            if (ScriptManager.ip == 0) {
                // Part 3's default frame is set to 2 and all frames reset to defaults, so the hand
                // starts from a known frame.
                man.setDefKadr(3, 2);
                man.ResetKadrsToDefs(true);
                PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation) api.SetAnimation(api.man,
                        PicMan.findAnimation("LEFT_HAND_TO_BOTTOM"), 1, true, true);
                // The hook at animation frame 1 counts its calls and records part 3's frame at
                // that moment.
                aa.setHook(1, () -> {
                    r[0]++;
                    r[1] = man.kadrs[3];
                });
                // Exactly one active animation is expected right after the start.
                r[2] = PicMan.col_aanms;
            } else if (ScriptManager.ip == 10) {
                // By the next step the hand animation has ended: part 3 shows its default frame
                // again and no animation remains active.
                r[3] = man.kadrs[3];
                r[4] = PicMan.col_aanms;
                // SIT_DOWN starts with its last flag false; at the next step part 0 must still
                // show frame 3, with anim_dy[0] at 20.
                api.SetAnimation(api.man, PicMan.findAnimation("SIT_DOWN"), 1, true, false);
            } else if (ScriptManager.ip == 20) {
                r[5] = man.kadrs[0];
                r[6] = man.anim_dy[0];
                // Sets the flag the test waits on, and the sleep then keeps the script parked.
                r[7] = 1;
                api.sleep(60000);
            } else api.sleep(60000);
            ScriptManager.ip += 10;
            return 0;
        });
        d.waitFor("the animations", 10000, () -> r[7] == 1);
        assertEquals("the hook ran once", 1, r[0]);
        assertEquals("at frame 1 the hand is down", 3, r[1]);
        assertEquals(1, r[2]);
        assertEquals("the default frame is back", 2, r[3]);
        assertEquals("back in the pool", 0, r[4]);
        assertEquals("still sitting", 3, r[5]);
        assertEquals(20, r[6]);
    }
}
