package com.syteren.syteren;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The figures' speech bubbles, kept in a pool; col_clds of them are in use, at the front of it.
 */
public class Clouds {
    private static final int MAX_CLOUDS = 10;
    private static final Cloud[] clds = new Cloud[MAX_CLOUDS];
    public static int col_clds = 0;
    private static final Paint paint = new Paint();
    private static float text_size, pad;

    public static void InitClouds() {
        paint.setAntiAlias(true);
        paint.setTypeface(Game.main_font);
        text_size = MainActivity.height / 18f;
        pad = text_size * 0.4f;
        paint.setTextSize(text_size);
    }

    public static Cloud getFreeCloud() {
        if (clds[col_clds] == null) clds[col_clds] = new Cloud();
        return clds[col_clds++];
    }

    private static void release(Cloud c) {
        for (int i = 0; i < col_clds; i++) {
            if (clds[i] == c) {
                col_clds--;
                clds[i] = clds[col_clds];
                clds[col_clds] = c;
                return;
            }
        }
    }

    public static void DrawClouds(Canvas canvas) {
        for (int i = 0; i < col_clds; i++) {
            if (clds[i].runing()) clds[i].draw(canvas);
        }
    }

    /**
     * A bubble that shows its text letter by letter at the speaker's say_speed. "#n" breaks the
     * line, "#p" pauses, "#c" clears the bubble and goes on with the rest.
     */
    static class Cloud extends MainActivity.Task {
        private static final char PAUSE = '\u0001';
        private static final int PAUSE_TICKS = 10;
        private Game.GamePerson speaker;
        String[] segments;
        int seg, shown;
        boolean typed;
        private int pause_ticks, stay;
        private boolean after_wait;
        private String[] lines;
        private float w, h;
        private final RectF rect = new RectF();
        private final Path tail = new Path();

        Cloud() {
            vid = 4;
            run = new Runnable() {
                @Override
                public void run() {
                    step();
                }
            };
        }

        public void SetPars(Game.GamePerson obj, String text, int t, boolean after_wait) {
            speaker = obj;
            stay = t;
            this.after_wait = after_wait;
            segments = text.replace("#n", "\n").replace("#p", String.valueOf(PAUSE)).split("#c");
            seg = 0;
            typed = false;
            setSegment();
            onStop = null;
            nextTask = null;
            TaskDelay(obj != null ? obj.say_speed : 50);
        }

        private void setSegment() {
            shown = 0;
            pause_ticks = 0;
            lines = segments[seg].replace(String.valueOf(PAUSE), "").split("\n", -1);
            w = 0;
            for (String l : lines) w = Math.max(w, UIForm.getTextWidth(l, paint));
            w += 2 * pad;
            h = lines.length * text_size * 1.2f + 2 * pad;
        }

        private void step() {
            if (typed) {
                Stop(false);
                return;
            }
            if (pause_ticks > 0) {
                pause_ticks--;
                return;
            }
            String s = segments[seg];
            if (shown < s.length()) {
                char ch = s.charAt(shown++);
                if (ch == PAUSE) pause_ticks = PAUSE_TICKS;
                else if (ch != ' ' && ch != '\n' && shown % 3 == 1)
                    Game.playSound(20, 0, speaker != null ? speaker.say_sound_speed : 1f);
                return;
            }
            if (seg < segments.length - 1) {
                seg++;
                setSegment();
                pause_ticks = PAUSE_TICKS;
                return;
            }
            typed = true;
            if (stay < 0 && !after_wait) TaskDelay(-1);
            else TaskDelay(Math.max(stay, 10));
        }

        @Override
        public void Stop(boolean avar) {
            super.Stop(avar);
            if (speaker != null && speaker.cloud == this) speaker.cloud = null;
            speaker = null;
            release(this);
        }

        private void draw(Canvas canvas) {
            float tip_x, tip_y;
            if (speaker != null && speaker.picman != null) {
                float s = Game.picman_scal;
                int[] c = speaker.getCordsForTextCloud();
                float cx = speaker.mirror ? speaker.width - c[3] : c[3];
                tip_x = speaker.x1 + cx * s;
                tip_y = speaker.y1 + (c[1] + speaker.picman.anim_dy[0]) * s - 45 * s;
            } else {
                tip_x = MainActivity.width / 2f;
                tip_y = MainActivity.height / 2f;
            }
            float left = Math.max(0, Math.min(tip_x - w / 2, MainActivity.width - w));
            float bottom = tip_y - text_size;
            float top = Math.max(0, Math.min(bottom - h, MainActivity.height - h));
            rect.set(left, top, left + w, top + h);
            float bx = Math.max(left + pad, Math.min(tip_x, left + w - 2 * pad));
            tail.reset();
            tail.moveTo(bx, rect.bottom - 1);
            tail.lineTo(bx + pad, rect.bottom - 1);
            tail.lineTo(tip_x, Math.max(tip_y, rect.bottom));
            tail.close();
            paint.setStrokeWidth(UIForm.line_width);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(tail, paint);
            UIForm.drawRoundRect(canvas, paint, rect, 0xFF000000, 0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF000000);
            int left_chars = visible(segments[seg], shown);
            for (int i = 0; i < lines.length && left_chars > 0; i++) {
                String l = lines[i];
                int n = Math.min(l.length(), left_chars);
                canvas.drawText(l, 0, n, left + pad, top + pad + text_size * (1.2f * i + 0.9f), paint);
                left_chars -= l.length() + 1;
            }
        }

        /** How many characters of the segment, pauses left out, the first n positions hold. */
        private static int visible(String s, int n) {
            int res = 0;
            for (int i = 0; i < n && i < s.length(); i++) if (s.charAt(i) != PAUSE) res++;
            return res;
        }
    }
}
