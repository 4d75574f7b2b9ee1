/*
 * Runs the game under Robolectric as a long-lived process that takes commands from standard input.
 * main runs the Play test through JUnitCore, prints each failure's trace to standard error and
 * exits with 0 or 1. Inside play, a daemon thread reads lines into a queue while the test thread
 * polls it every 20 ms and calls idle on each pass. Each command is parsed and run, then answered
 * with "ok" and its line, or with "unknown:" if it is not recognised. End of input becomes a
 * "quit", which takes the activity down and returns.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: the game in Robolectric on an 800x480 landscape screen, driven by lines on standard
 * input: tap X Y, back, pause, resume, shot FILE (the screen as a PNG), wait MS, quit.
 */
public class GameHost {
    /**
     * JUnitCore runs Play so that RobolectricTestRunner builds the Android environment first; the
     * exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Play.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * A form counts as ready when it is not running, or when its touch task's delay is at or below
     * zero.
     */
    private static boolean takesTaps(UIForm form) {
        return !form.runing() || form.touch_task.getTaskDelay() <= 0;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Play {
        @Test
        public void play() throws Exception {
            LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // Reading happens on its own thread, so the loop below keeps calling idle while no
            // command arrives; each line is trimmed before it is queued.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String l;
                    while ((l = in.readLine()) != null) lines.add(l.trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both end of input and a read error queue a "quit", so the loop shuts the game
                // down instead of polling forever.
                lines.add("quit");
            });
            // Daemon, so a reader still blocked on standard input does not keep the JVM alive
            // after the test returns.
            reader.setDaemon(true);
            reader.start();
            GameDriver d = new GameDriver();
            d.echo_toasts = true;
            d.start();
            System.out.println("started: " + MainActivity.width + "x" + MainActivity.height);
            while (true) {
                // The 20 ms timeout caps how long the loop goes without calling idle; null means
                // that no line arrived in that time.
                String l = lines.poll(20, TimeUnit.MILLISECONDS);
                d.idle();
                // Blank lines get neither an "ok" nor an "unknown" reply.
                if (l == null || l.isEmpty()) continue;
                // Splits on runs of whitespace, so "tap  100 200" gives {"tap", "100", "200"}; a
                // missing or non-numeric argument throws, and the test ends as a failure.
                String[] f = l.split("\\s+");
                switch (f[0]) {
                    case "tap":
                        d.tap(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                        break;
                    case "back":
                        d.back();
                        break;
                    case "pause":
                        d.controller.pause();
                        break;
                    case "resume":
                        d.controller.resume();
                        // a press the game still showed when it paused ends first, so a tap that
                        // follows is taken
                        d.waitFor("the game to take taps", 5000, () -> takesTaps(UI.main_form) && takesTaps(UI.card_form));
                        break;
                    case "wait":
                        d.sleep(Long.parseLong(f[1]));
                        break;
                    case "shot":
                        try (OutputStream out = new FileOutputStream(f[1])) {
                            d.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        break;
                    case "quit":
                        System.out.println("quit");
                        System.out.flush();
                        // pause, stop and destroy are chained in that order, each returning the
                        // ActivityController.
                        d.controller.pause().stop().destroy();
                        return;
                    default:
                        System.out.println("unknown: " + l);
                        // continue skips the "ok" reply, so only recognised commands are
                        // acknowledged.
                        continue;
                }
                // The reply comes only after the command has finished, so a caller can wait for it
                // before sending the next line.
                System.out.println("ok " + l);
            }
        }
    }
}
