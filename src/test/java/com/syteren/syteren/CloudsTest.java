package com.syteren.syteren;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Speech bubbles, said through GameAPI from a script that runs in the main menu's place. */
@RunWith(RobolectricTestRunner.class)
public class CloudsTest {
    private final GameDriver d = new GameDriver();

    @After
    public void tearDown() {
        d.stop();
    }

    private static Game.GameAPI api;

    @Test
    public void phraseShowsItsPartsInOrderAndEndsAfterItsTime() {
        Clouds.Cloud[] c = new Clouds.Cloud[1];
        long[] ended = new long[1];
        d.startWith(() -> {
            if (ScriptManager.ip == 0) {
                api.man.set_position(300, 350);
                c[0] = (Clouds.Cloud) api.SayW(api.man, "Раз#p#nдва#cтри", 800);
            } else if (ScriptManager.ip == 10) {
                ended[0] = System.currentTimeMillis();
            }
            if (ScriptManager.ip > 0) api.sleep(60000);
            ScriptManager.ip += 10;
            return 0;
        });
        d.waitFor("the bubble", 10000, () -> c[0] != null);
        Clouds.Cloud cl = c[0];
        List<String> seen = new ArrayList<>();
        long typed = 0;
        long end = System.currentTimeMillis() + 10000;
        while (ended[0] == 0 && System.currentTimeMillis() < end) {
            int shown = cl.shown, seg = cl.seg;
            String s = cl.segments[seg];
            s = s.substring(0, Math.min(shown, s.length())).replace("\u0001", "");
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
            if (typed == 0 && cl.typed) typed = System.currentTimeMillis();
            d.sleep(3);
        }
        assertTrue(seen.toString(), seen.indexOf("Раз") < seen.indexOf("Раз\nдва"));
        assertTrue(seen.toString(), seen.indexOf("Раз\nдва") < seen.indexOf("три"));
        assertTrue(seen.indexOf("Раз") >= 0);
        long stayed = ended[0] - typed;
        assertTrue("stayed " + stayed, stayed >= 700 && stayed < 2500);
        assertNull(api.man.cloud);
    }

    @Test
    public void questionStaysUntilClosed() {
        boolean[] r = new boolean[2];
        d.startWith(() -> {
            if (ScriptManager.ip == 0) {
                api.cpu = Game.SaveState.set_pers(0, api.cpu);
                api.cpu.set_position(500, 350);
                api.Say(api.cpu, "Играем?", -1, false);
                api.sleep(2500);
            } else if (ScriptManager.ip == 10) {
                Clouds.Cloud c = api.cpu.cloud;
                r[0] = c != null && c.runing() && c.typed;
                api.close_cpu_cloud();
                r[1] = !c.runing() && api.cpu.cloud == null && Clouds.col_clds == 0;
                api.sleep(60000);
            } else api.sleep(60000);
            ScriptManager.ip += 10;
            return 0;
        });
        d.waitFor("the script's end", 10000, () -> ScriptManager.ip == 20);
        assertTrue("it stayed", r[0]);
        assertTrue("it closed", r[1]);
    }

    @Test
    public void nextSayOfTheSpeakerReplacesItsBubble() {
        boolean[] r = new boolean[3];
        d.startWith(() -> {
            if (ScriptManager.ip == 0) {
                api.man.set_position(300, 350);
                api.Say(api.man, "один", -1, false);
                Clouds.Cloud b = (Clouds.Cloud) api.Say(api.man, "два", 300);
                r[0] = api.man.cloud == b && b.runing() && b.segments[0].equals("два") && Clouds.col_clds == 1;
                api.sleep(3000);
            } else if (ScriptManager.ip == 10) {
                r[1] = api.man.cloud == null && Clouds.col_clds == 0;
                Clouds.Cloud c = (Clouds.Cloud) api.Say(api.man, "три", 300);
                r[2] = api.man.cloud == c && c.runing();
                api.sleep(60000);
            } else api.sleep(60000);
            ScriptManager.ip += 10;
            return 0;
        });
        d.waitFor("the script's end", 10000, () -> ScriptManager.ip == 20);
        assertTrue("replaced", r[0]);
        assertTrue("ended by itself", r[1]);
        assertTrue("said again", r[2]);
    }
}
