/*
 * Builds each game figure as one bitmap from layered body parts, clothes and held things, and
 * plays animations on it. Init must run first: it reads picman.txt into the shared tables bt_s,
 * pers, things, hand_points and the named animations, which the constructors and parsers look ids
 * up in. A figure resolves its colours and part offsets once, sizes main_bmp in
 * RecalcCanvasSize_ONE_CALL_FROM_DRAW and redraws it in Rebuild_ONE_CALL. ActiveAnimation tasks,
 * pooled like the speech bubbles, write frames into kadrs and the lift into anim_dy, then set
 * need_rebuild. Images and tint filters are cached in static maps shared by all figures.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A figure drawn from parts on nine tracks (0 legs, 1 body, 2 head, 3 front arm, 4 hat, 5 back
 * arm, 6 hair, 7 eyes, 8 mouth), dressed in a Garb, with things in its two hands. The parts,
 * clothes, things and animations come from the data asset picman.txt, the part images from the
 * pack pimg; the images are white shapes tinted by the figure's colours.
 */
public class PicMan {
    /**
     * Source of every part, pupil and thing image; it must be set before the first figure or
     * ObjThing is made, since image() reads from it.
     */
    public static PackIMG pimg;
    public static Person[] pers;
    public static Thing[] things;
    public static BodyTail[] bt_s;
    public static int[] magazine_lots;
    /**
     * The animations named on the walk record, in order; a name that no earlier anim line defined
     * gives a null entry.
     */
    public static Animation[] walk_anim;
    /**
     * Sound per Animation.type, so a type must be 0..7; a negative entry means no sound.
     */
    public static final int[] animations_sounds = new int[8];
    /**
     * How many entries at the front of aanms are in use.
     */
    public static int col_aanms = 0;
    /** While set, rnd2 draws from Game.BuildBits, so the shop's colours follow its lots. */
    public static boolean rnd2_bb = false;

    private static final int HEAD = 2;
    /** The track that each garb slot dresses; slot 6 goes to the person's eyes. */
    private static final int[] SLOT_TRACK = {0, 1, 3, 4, 5, 6, 7};
    /**
     * Inverse of SLOT_TRACK, -1 for head (2) and mouth (8). Eyes map to slot 6, but every user
     * here skips slots above 5, so an eyes piece reaches a figure only through Person.mix_to.
     */
    private static final int[] TRACK_SLOT = {0, 1, -1, 2, 3, 4, 5, 6, -1};
    /** Back to front; -1 and -2 stand for the things in hand 1 and hand 0. */
    private static final int[] DRAW_ORDER = {5, 0, 1, 2, 6, 4, 7, 8, -1, 3, -2};
    /**
     * Hand 0 is held by the front arm (track 3), hand 1 by the back arm (track 5).
     */
    private static final int[] HAND_TRACK = {3, 5};
    /**
     * Pupil offset {dx, dy} per pupil frame 0..3; frame 3 moves both pupils 2 right and 2 down.
     */
    private static final int[][] PUPIL_LOOK = {{2, 0}, {0, 2}, {0, -2}, {2, 2}};
    /**
     * Eyes start at frame 1 because frame 0 closes them.
     */
    private static final int[] DEF_KADRS = {0, 0, 0, 0, 0, 0, 0, 1, 0};
    /**
     * Per arm frame, the hand point {x, y} from the arm part's top-left; it needs at least as many
     * entries as an arm has frames.
     */
    private static int[][] hand_points;
    private static final HashMap<String, Animation> animations = new HashMap<>();
    /**
     * Keyed by a part's img with the frame number appended, as in img + k.
     */
    private static final HashMap<String, Bitmap> images = new HashMap<>();
    /**
     * One MULTIPLY filter per distinct tint, made on first use and kept.
     */
    private static final HashMap<Integer, ColorFilter> filters = new HashMap<>();
    private static final ActiveAnimation[] aanms = new ActiveAnimation[32];

    public Person person;
    public Garb garb;
    /**
     * Copied from the person element by element, so later changes to the person's array do not
     * reach the figure.
     */
    public final BodyTail[] parts = new BodyTail[9];
    /**
     * Current frame per track; Rebuild clamps each into its part's frame range.
     */
    public final int[] kadrs = new int[9];
    private final int[] def_kadrs = new int[9];
    private int pupil, def_pupil;
    /**
     * The colour each track shows outside: the garb piece's where the track is dressed, else the
     * part's.
     */
    public final int[] track_clrs = new int[9];
    /**
     * Resolved tint per part; 0 draws untinted.
     */
    private final int[] pcol = new int[9];
    private final int[] gcol = new int[7];
    /**
     * A track with no part gets {0}, so index 0 is always valid.
     */
    public final int[][] imgs_w = new int[9][];
    public final int[][] imgs_h = new int[9][];
    /** Places of the parts: hat, hair, eyes and mouth from the head, the others from the legs. */
    public final int[] tails_dx = new int[9];
    public final int[] tails_dy = new int[9];
    public int center_x;
    public Bitmap main_bmp;
    /** From the top of main_bmp down to the feet. */
    public int main_bmp_h;
    /**
     * Set by the methods here and cleared by the method each asks for: Rebuild_ONE_CALL and
     * RecalcCanvasSize_ONE_CALL_FROM_DRAW.
     */
    public boolean need_rebuild, need_recalc_canvas;
    /**
     * A one-element array; Clouds.draw adds it when placing a speech bubble's tail.
     */
    public final int[] anim_dy = new int[1];
    private final ObjThing[] hands = new ObjThing[2];
    /**
     * Shift from part coordinates to main_bmp pixels, putting the bounding box's top-left at 0, 0.
     */
    private int ox, oy;
    private final Canvas canvas = new Canvas();
    private final Paint paint = new Paint();

    /**
     * clrs, when given, are the colours by track of the figure's outer layer; def_kadrs, when
     * given, its default frames by track.
     */
    public PicMan(Person person, Garb garb, int[] clrs, int[] def_kadrs) {
        this.person = person;
        this.garb = garb;
        // Copied, so setDefKadr touches only this figure.
        System.arraycopy(def_kadrs != null ? def_kadrs : DEF_KADRS, 0, this.def_kadrs, 0, 9);
        for (int t = 0; t < 9; t++) {
            BodyTail b = person.parts[t];
            parts[t] = b;
            // A given colour wins; 0 on a present part rolls one of the part's weighted colours;
            // an absent part keeps 0.
            pcol[t] = person.part_clrs[t] != 0 || b == null ? person.part_clrs[t] : b.roll();
            int[] w = {0}, h = {0};
            if (b != null) {
                // Measures every frame; frame k's image is named img + k.
                w = new int[b.frames()];
                h = new int[w.length];
                for (int k = 0; k < w.length; k++) {
                    Bitmap bmp = image(b.img + k);
                    w[k] = bmp.getWidth();
                    h[k] = bmp.getHeight();
                }
                tails_dx[t] = b.bpars[1][0];
                tails_dy[t] = b.bpars[1][1];
            }
            imgs_w[t] = w;
            imgs_h[t] = h;
        }
        // Garb slots get colours by the same rule as parts.
        for (int s = 0; s < 7; s++) {
            BodyTail b = garb.pieces[s];
            gcol[s] = garb.piece_clrs[s] != 0 || b == null ? garb.piece_clrs[s] : b.roll();
        }
        // sleeves with no colour of their own take the body piece's
        for (int s = 2; s <= 4; s += 2) if (gcol[s] == 0) gcol[s] = gcol[1];
        // clrs recolours the outer layer only: with a front sleeve on, clrs[3] recolours the
        // sleeve and leaves the arm; without one it recolours the arm.
        for (int t = 0; t < 9; t++) {
            int s = TRACK_SLOT[t];
            boolean dressed = s >= 0 && s < 6 && garb.pieces[s] != null;
            if (clrs != null && clrs[t] != 0) {
                if (dressed) gcol[s] = clrs[t];
                else pcol[t] = clrs[t];
            }
            track_clrs[t] = dressed ? gcol[s] : pcol[t];
        }
        paint.setFilterBitmap(false);
        // The sizing allocates main_bmp, so the figure can be rebuilt as soon as it is made.
        ResetKadrsToDefs(true);
        RecalcCanvasSize_ONE_CALL_FROM_DRAW();
    }

    /**
     * Parses toString's text; needs Init's tables, since ids are looked up in pers and bt_s.
     */
    public PicMan(String saved, int[] clrs, int[] def_kadrs) {
        this(savedPerson(saved), savedGarb(saved), clrs, def_kadrs);
    }

    /** The look, clothes and colours, which PicMan(String) makes a figure of again. */
    @Override
    public String toString() {
        // Fields split by '|': person index, 9 part ids, 9 part colours, 7 piece ids, 7 piece
        // colours, then 14 extras as slot-major pairs; empty ids are -1.
        StringBuilder sb = new StringBuilder();
        sb.append(person.idx);
        for (int t = 0; t < 9; t++) sb.append(t == 0 ? '|' : ',').append(id(person.parts[t]));
        // Writes pcol, the resolved colour, so a rolled colour survives a save; an opaque colour
        // becomes eight hex digits such as ff336699.
        for (int t = 0; t < 9; t++) sb.append(t == 0 ? '|' : ',').append(Integer.toHexString(pcol[t]));
        for (int s = 0; s < 7; s++) sb.append(s == 0 ? '|' : ',').append(id(garb.pieces[s]));
        for (int s = 0; s < 7; s++) sb.append(s == 0 ? '|' : ',').append(Integer.toHexString(gcol[s]));
        for (int i = 0; i < 14; i++) sb.append(i == 0 ? '|' : ',').append(id(garb.dops[i / 2][i % 2]));
        return sb.toString();
    }

    private static int id(BodyTail b) {
        return b == null ? -1 : b.id;
    }

    private static BodyTail bt(String id) {
        int n = Integer.parseInt(id);
        return n < 0 ? null : bt_s[n];
    }

    private static Person savedPerson(String s) {
        String[] f = s.split("\\|");
        // A copy of the table person, still sharing its garbs, with every part and colour then
        // overwritten.
        Person p = pers[Integer.parseInt(f[0])].clone();
        String[] ids = f[1].split(","), cls = f[2].split(",");
        for (int t = 0; t < 9; t++) {
            p.parts[t] = bt(ids[t]);
            // Long.parseLong and the int cast bring back colours above 0x7FFFFFFF: 'ff336699' is
            // 4281558681 as a long and 0xFF336699 as an int, where Integer.parseInt would throw.
            p.part_clrs[t] = (int) Long.parseLong(cls[t], 16);
        }
        return p;
    }

    private static Garb savedGarb(String s) {
        String[] f = s.split("\\|");
        Garb g = new Garb();
        String[] ids = f[3].split(","), cls = f[4].split(","), dops = f[5].split(",");
        for (int i = 0; i < 7; i++) {
            g.pieces[i] = bt(ids[i]);
            g.piece_clrs[i] = (int) Long.parseLong(cls[i], 16);
        }
        // Saved extra i fills dops[i / 2][i % 2]; extra 5 goes to slot 2, second place.
        for (int i = 0; i < 14; i++) g.dops[i / 2][i % 2] = bt(dops[i]);
        return g;
    }

    /**
     * Only the default changes; the current frame stays until a reset or the end of an animation
     * on that track.
     */
    public void setDefKadr(int track, int kadr) {
        def_kadrs[track] = kadr;
    }

    /** Puts every track's default frame back, and the pupils' with_pupil; the figure stands. */
    public void ResetKadrsToDefs(boolean with_pupil) {
        System.arraycopy(def_kadrs, 0, kadrs, 0, 9);
        if (with_pupil) pupil = def_pupil;
        anim_dy[0] = 0;
        need_rebuild = true;
    }

    /** Frame 0 closes the eyes; def sets the default too. */
    public void setEyeKadr(boolean def, byte k) {
        // Sets no rebuild flag, so the change shows on the next rebuild asked for.
        if (def) def_kadrs[7] = k;
        kadrs[7] = k;
    }

    public int getEyeKadr(boolean def) {
        return def ? def_kadrs[7] : kadrs[7];
    }

    /** Where the pupils look, 0..3; def sets the default too. */
    public void setPupilKadr(boolean def, byte k) {
        if (def) def_pupil = k;
        pupil = k;
    }

    public int getPupilKadr(boolean def) {
        return def ? def_pupil : pupil;
    }

    public void SetThing(int hand, ObjThing ot) {
        // The back link lets setBmp ask this figure for a rebuild; the thing may reach outside the
        // old bitmap, so new bounds are asked for too.
        hands[hand] = ot;
        ot.holder = this;
        need_recalc_canvas = true;
        need_rebuild = true;
    }

    public void clearHand(int hand) {
        ObjThing ot = hands[hand];
        if (ot == null) return;
        // The link is cleared only if it still points here.
        if (ot.holder == this) ot.holder = null;
        hands[hand] = null;
        need_recalc_canvas = true;
        need_rebuild = true;
    }

    /** 0 when the figure has every part that the animation moves, else how many it lacks. */
    public int testAnimation(Animation anim) {
        int res = 0;
        // A track listed twice counts twice.
        for (int t : anim.tracks) if (parts[t] == null) res++;
        return res;
    }

    public void free() {
        // main_bmp is null afterwards, so a RecalcCanvasSize call must come before the next
        // Rebuild.
        if (main_bmp != null) main_bmp.recycle();
        main_bmp = null;
        clearHand(0);
        clearHand(1);
    }

    private int partX(int t) {
        // Hat, hair, eyes and mouth add the head's offset: head at (10, -40) and eyes at (5, 12)
        // put the eyes at (15, -28).
        return tails_dx[t] + (t == 4 || t >= 6 ? tails_dx[HEAD] : 0);
    }

    private int partY(int t) {
        return tails_dy[t] + (t == 4 || t >= 6 ? tails_dy[HEAD] : 0);
    }

    /** A dressed track's piece goes over its part, or over the head where the track has none. */
    private int pieceX(int t, BodyTail b) {
        // A hat piece on a figure with no hat part therefore sits from the head's offset plus the
        // piece's own.
        return (parts[t] != null ? partX(t) : tails_dx[HEAD]) + b.bpars[1][0];
    }

    private int pieceY(int t, BodyTail b) {
        return (parts[t] != null ? partY(t) : tails_dy[HEAD]) + b.bpars[1][1];
    }

    /** Sizes main_bmp to hold every part in every frame and the things in hand. */
    public void RecalcCanvasSize_ONE_CALL_FROM_DRAW() {
        // Box is {minX, minY, maxX, maxY}, seeded with the legs' first frame at the origin. Parts
        // and pieces are measured at frame 0 only; things at every frame of their arm, since the
        // hand point moves.
        int[] box = {0, 0, imgs_w[0][0], imgs_h[0][0]};
        for (int t = 0; t < 9; t++) {
            if (parts[t] != null) grow(box, partX(t), partY(t), imgs_w[t][0], imgs_h[t][0]);
            int s = TRACK_SLOT[t];
            if (s >= 0 && s < 6 && garb.pieces[s] != null) {
                Bitmap b = image(garb.pieces[s].img + 0);
                grow(box, pieceX(t, garb.pieces[s]), pieceY(t, garb.pieces[s]), b.getWidth(), b.getHeight());
            }
        }
        for (int h = 0; h < 2; h++) {
            int t = HAND_TRACK[h];
            if (hands[h] == null || parts[t] == null) continue;
            Bitmap b = hands[h].getBmp();
            for (int k = 0; k < imgs_w[t].length; k++)
                grow(box, thingX(h, k), thingY(h, k), b.getWidth(), b.getHeight());
        }
        // A box of {-12, -80, 40, 30} gives ox 12, oy 80 and a 52 x 110 bitmap.
        ox = -box[0];
        oy = -box[1];
        int w = box[2] - box[0], h = box[3] - box[1];
        // The row just below the legs' first frame drawn at the origin.
        main_bmp_h = oy + imgs_h[0][0];
        // Middle of the body's first frame, in bitmap pixels.
        center_x = ox + partX(1) + imgs_w[1][0] / 2;
        // Replaced only when the size changes; the old bitmap is recycled, so no one may keep
        // drawing it.
        if (main_bmp == null || main_bmp.getWidth() != w || main_bmp.getHeight() != h) {
            if (main_bmp != null) main_bmp.recycle();
            main_bmp = Bitmap.createBitmap(w, h, MainActivity.BMP_CONFIG_FORMAT);
        }
        need_recalc_canvas = false;
        // The bitmap holds nothing drawn at the new offsets yet.
        need_rebuild = true;
    }

    private static void grow(int[] box, int x, int y, int w, int h) {
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x + w);
        box[3] = Math.max(box[3], y + h);
    }

    private int thingX(int h, int k) {
        // Places the thing so its grip x1 meets arm frame k's hand point: arm at 20, hand point 8
        // and x1 4 put the thing's left edge at 24.
        return partX(HAND_TRACK[h]) + hand_points[k][0] - hands[h].x1;
    }

    private int thingY(int h, int k) {
        return partY(HAND_TRACK[h]) + hand_points[k][1] - hands[h].y;
    }

    /** Draws main_bmp anew from the parts' current frames and the things in hand. */
    public void Rebuild_ONE_CALL() {
        // Cleared to transparent, as the parts are drawn over whatever is there.
        main_bmp.eraseColor(0);
        canvas.setBitmap(main_bmp);
        for (int t : DRAW_ORDER) {
            if (t < 0) {
                // t -1 gives hand 0 (front arm, track 3), t -2 gives hand 1 (back arm, track 5).
                int h = -1 - t;
                int at = HAND_TRACK[h];
                if (hands[h] != null && parts[at] != null) {
                    // The arm's frame picks the hand point, held inside the arm's frame count.
                    int k = Math.min(kadrs[at], imgs_w[at].length - 1);
                    // Things are drawn untinted, so the previous part's filter is dropped.
                    paint.setColorFilter(null);
                    canvas.drawBitmap(hands[h].getBmp(), ox + thingX(h, k), oy + thingY(h, k), paint);
                }
                continue;
            }
            BodyTail b = parts[t];
            if (b != null) {
                draw(b, kadrs[t], partX(t), partY(t), pcol[t]);
                // Pupils appear only on eyes whose fit value bpars[1][2] is 1 and only while open:
                // pupil0 at 27% and 73% of the eyes' first-frame width, on its middle row, moved
                // by PUPIL_LOOK.
                if (t == 7 && b.bpars[1][2] == 1 && kadrs[7] != 0) {
                    Bitmap p = image("pupil0");
                    int[] look = PUPIL_LOOK[pupil];
                    for (int i = 0; i < 2; i++) {
                        float cx = partX(7) + imgs_w[7][0] * (i == 0 ? 0.27f : 0.73f) + look[0];
                        float cy = partY(7) + imgs_h[7][0] / 2f + look[1];
                        paint.setColorFilter(null);
                        canvas.drawBitmap(p, ox + cx - p.getWidth() / 2f, oy + cy - p.getHeight() / 2f, paint);
                    }
                }
            }
            int s = TRACK_SLOT[t];
            // Head, mouth, eyes (slot 6) and undressed tracks stop here; otherwise the piece
            // covers the part.
            if (s < 0 || s > 5 || garb.pieces[s] == null) continue;
            BodyTail piece = garb.pieces[s];
            int x = pieceX(t, piece), y = pieceY(t, piece);
            draw(piece, kadrs[t], x, y, gcol[s]);
            // Extras sit at the piece's place, frame 0, 60 darker per channel.
            for (BodyTail d : garb.dops[s]) if (d != null) draw(d, 0, x, y, GetDarkerColor(gcol[s], 60));
        }
        need_rebuild = false;
    }

    private void draw(BodyTail b, int k, int x, int y, int colour) {
        // White art times the tint gives the tint; 0 draws as is. The frame is clamped to
        // 0..frames-1, so a frame past a part's last image shows the last one.
        paint.setColorFilter(colour == 0 ? null : filter(colour));
        canvas.drawBitmap(image(b.img + Math.min(Math.max(k, 0), b.frames() - 1)), ox + x, oy + y, paint);
    }

    private static ColorFilter filter(int colour) {
        ColorFilter f = filters.get(colour);
        if (f == null) {
            f = new PorterDuffColorFilter(colour, PorterDuff.Mode.MULTIPLY);
            filters.put(colour, f);
        }
        return f;
    }

    static Bitmap image(String name) {
        Bitmap b = images.get(name);
        if (b == null) {
            b = pimg.getImages(new String[]{name}, false)[0];
            images.put(name, b);
        }
        return b;
    }

    public static int GetDarkerColor(int colour, int amount) {
        // Each of red, green and blue loses amount, stopping at 0, and alpha stays: 0xFF8040A0
        // with 60 gives 0xFF440464.
        int r = Math.max(0, ((colour >> 16) & 0xFF) - amount);
        int g = Math.max(0, ((colour >> 8) & 0xFF) - amount);
        int b = Math.max(0, (colour & 0xFF) - amount);
        return (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** An index below n drawn with the chance of its weight. */
    public static int rnd2(int[] weights, int n) {
        int sum = 0;
        // Only the first n weights count. Weights {3, 1, 6} sum to 10; a draw of 5 becomes 2, 1,
        // then -5, so index 2 is chosen, as for any draw 4 to 9.
        for (int i = 0; i < n; i++) sum += weights[i];
        // No positive total gives index 0.
        if (sum <= 0) return 0;
        int r = rnd2_bb ? Game.BuildBits.nextInt(sum) : Game.rnd.nextInt(sum);
        for (int i = 0; i < n; i++) {
            r -= weights[i];
            if (r < 0) return i;
        }
        return n - 1;
    }

    public static Animation findAnimation(String name) {
        return animations.get(name);
    }

    public static ActiveAnimation getFreeActiveAnimation() {
        // Creates the entry on first use and marks it in use.
        if (aanms[col_aanms] == null) aanms[col_aanms] = new ActiveAnimation();
        return aanms[col_aanms++];
    }

    private static void release(ActiveAnimation aa) {
        // Swaps the entry with the last used one and shrinks the count, keeping used entries at
        // the front; an entry not in use is left alone.
        for (int i = 0; i < col_aanms; i++) {
            if (aanms[i] == aa) {
                col_aanms--;
                aanms[i] = aanms[col_aanms];
                aanms[col_aanms] = aa;
                return;
            }
        }
    }

    private static int[] ints(String s) {
        String[] f = s.split(",");
        int[] res = new int[f.length];
        // '3,-,7' reads as {3, -1, 7}.
        for (int i = 0; i < f.length; i++) res[i] = f[i].equals("-") ? -1 : Integer.parseInt(f[i]);
        return res;
    }

    private static int colour(String s) {
        // '-' means no tint; other hex gets alpha FF, 'ff8000' becoming 0xFFFF8000.
        return s.equals("-") ? 0 : 0xFF000000 | Integer.parseInt(s, 16);
    }

    /**
     * Each non-blank line not starting with '#' is one record, split on whitespace, its first word
     * naming the kind; unknown kinds are skipped. pers looks parts up as it goes and walk looks up
     * animations already read, so bt lines must come before the people using them, and anim lines
     * before walk.
     */
    public static void Init(MainActivity app) {
        // Fresh tables each call; ids must stay below 64 parts, 80 people and 200 things.
        bt_s = new BodyTail[64];
        pers = new Person[80];
        things = new Thing[200];
        animations.clear();
        String[] dop_ids = new String[bt_s.length];
        ArrayList<Animation> walks = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                MainActivity.assets.open("picman.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+");
                switch (f[0]) {
                    case "bt":
                        BodyTail b = new BodyTail(f);
                        bt_s[b.id] = b;
                        // Extras may name parts defined later, so they are kept as text and linked
                        // after the whole file is read.
                        if (f.length > 9) dop_ids[b.id] = f[9];
                        break;
                    case "pers":
                        Person p = new Person(f);
                        pers[p.idx] = p;
                        break;
                    case "thing":
                        things[Integer.parseInt(f[1])] = new Thing(f);
                        break;
                    case "lots":
                        magazine_lots = ints(f[1]);
                        break;
                    case "hands":
                        hand_points = new int[f.length - 1][];
                        for (int i = 1; i < f.length; i++) hand_points[i - 1] = ints(f[i]);
                        break;
                    case "anim":
                        Animation a = new Animation(f);
                        animations.put(a.name, a);
                        break;
                    case "walk":
                        for (int i = 1; i < f.length; i++) walks.add(animations.get(f[i]));
                        break;
                }
            }
        } catch (IOException e) {
            // Rethrown unchecked, so Init fails rather than leaving empty tables.
            throw new RuntimeException(e);
        }
        for (BodyTail b : bt_s) {
            if (b == null || dop_ids[b.id] == null) continue;
            int[] ids = ints(dop_ids[b.id]);
            b.col_dops = ids.length;
            b.dops = new BodyTail[ids.length];
            for (int i = 0; i < ids.length; i++) b.dops[i] = bt_s[ids[i]];
        }
        walk_anim = walks.toArray(new Animation[0]);
    }

    /** A part or a piece of clothes; bpars[0] is {frames}, bpars[1] is {dx, dy, fit}. */
    static class BodyTail {
        int id, track, col_dops;
        String img;
        final int[][] bpars = new int[2][3];
        BodyTail[] dops;
        private int[] colors, weights;

        /**
         * Record: bt id track img frames dx dy fit colours [extras]. colours is '-' or hex*weight
         * pairs; 'ff0000*3,0000ff*1' rolls red three times in four.
         */
        BodyTail(String[] f) {
            id = Integer.parseInt(f[1]);
            track = Integer.parseInt(f[2]);
            img = f[3];
            bpars[0][0] = Integer.parseInt(f[4]);
            for (int i = 0; i < 3; i++) bpars[1][i] = Integer.parseInt(f[5 + i]);
            if (!f[8].equals("-")) {
                String[] cs = f[8].split(",");
                colors = new int[cs.length];
                weights = new int[cs.length];
                for (int i = 0; i < cs.length; i++) {
                    String[] cw = cs[i].split("\\*");
                    colors[i] = colour(cw[0]);
                    weights[i] = Integer.parseInt(cw[1]);
                }
            }
        }

        int frames() {
            return bpars[0][0];
        }

        /** One of the piece's colours, drawn by weight; 0 (no tint) for a piece with none. */
        int roll() {
            return colors == null ? 0 : colors[rnd2(weights, weights.length)];
        }
    }

    static class Person {
        int idx;
        final BodyTail[] parts = new BodyTail[9];
        final int[] part_clrs = new int[9];
        Garb[] garbs;

        private Person() {
        }

        /**
         * Record: pers idx partIds colours [garb]. Each garb entry is slot:piece:colour with an
         * optional +extra; '1:12:ff0000+30' puts piece 12 in slot 1 in red, part 30 as its first
         * extra.
         */
        Person(String[] f) {
            idx = Integer.parseInt(f[1]);
            int[] ids = ints(f[2]);
            String[] cs = f[3].split(",");
            for (int t = 0; t < 9; t++) {
                parts[t] = ids[t] < 0 ? null : bt_s[ids[t]];
                part_clrs[t] = colour(cs[t]);
            }
            Garb g = new Garb();
            if (f.length > 4) {
                for (String piece : f[4].split(",")) {
                    String[] p = piece.split("[:+]");
                    int s = Integer.parseInt(p[0]);
                    g.pieces[s] = bt_s[Integer.parseInt(p[1])];
                    g.piece_clrs[s] = colour(p[2]);
                    if (p.length > 3) g.dops[s][0] = bt_s[Integer.parseInt(p[3])];
                }
            }
            // garbs holds exactly one garb, empty when the record has none.
            garbs = new Garb[]{g};
        }

        @Override
        public Person clone() {
            // Part and colour arrays are copied; garbs and the BodyTail objects are shared.
            Person p = new Person();
            p.idx = idx;
            System.arraycopy(parts, 0, p.parts, 0, 9);
            System.arraycopy(part_clrs, 0, p.part_clrs, 0, 9);
            p.garbs = garbs;
            return p;
        }

        /** The part goes on its track, in the colour clrs gives that track (none: its own). */
        public void set_body_tail(BodyTail bt, int[] clrs) {
            parts[bt.track] = bt;
            // A colour of 0 lets the PicMan constructor roll one.
            part_clrs[bt.track] = clrs == null ? 0 : clrs[bt.track];
        }

        /** Takes what the garb puts on the person: the piece in slot 6, over the eyes. */
        public void mix_to(Garb g, int[] clrs) {
            if (g.pieces[6] == null) return;
            set_body_tail(g.pieces[6], clrs);
            // Without clrs the eyes' colour takes the garb's slot 6 colour.
            if (clrs == null) part_clrs[7] = g.piece_clrs[6];
        }
    }

    /** Clothes in slots 0..6 (legs, body, front sleeve, hat, back sleeve, hair, eyes). */
    static class Garb {
        final BodyTail[] pieces = new BodyTail[7];
        final int[] piece_clrs = new int[7];
        final BodyTail[][] dops = new BodyTail[7][2];

        /** Puts the piece in the slot, in the colour clrs gives its track (none: its own). */
        public void set_body_tail(int slot, BodyTail bt, int[] clrs) {
            pieces[slot] = bt;
            // The colour comes from clrs at the slot's track via SLOT_TRACK; the slot's extras are
            // cleared.
            piece_clrs[slot] = clrs == null ? 0 : clrs[SLOT_TRACK[slot]];
            dops[slot][0] = null;
            dops[slot][1] = null;
        }

        @Override
        public Garb clone() {
            Garb g = new Garb();
            System.arraycopy(pieces, 0, g.pieces, 0, 7);
            System.arraycopy(piece_clrs, 0, g.piece_clrs, 0, 7);
            // Each slot's extras array is copied, so editing one garb's extras leaves the other's
            // alone.
            for (int s = 0; s < 7; s++) g.dops[s] = dops[s].clone();
            return g;
        }

        /** Puts on the pieces the other garb has in slots 0..5, with their extras. */
        public void mix_to(Garb g, int[] clrs) {
            // Slot 6 is left to Person.mix_to; each copied piece also takes the other garb's
            // extras, replacing those set_body_tail cleared.
            for (int s = 0; s < 6; s++) {
                if (g.pieces[s] == null) continue;
                set_body_tail(s, g.pieces[s], clrs);
                if (clrs == null) piece_clrs[s] = g.piece_clrs[s];
                dops[s] = g.dops[s].clone();
            }
        }
    }

    static class Thing {
        String img;
        int vid, x1, y;

        /**
         * Record: thing id img vid x1 y; frame 0 of img is the image used.
         */
        Thing(String[] f) {
            img = f[2];
            vid = Integer.parseInt(f[3]);
            x1 = Integer.parseInt(f[4]);
            y = Integer.parseInt(f[5]);
        }
    }

    /** A thing held in a hand; x1 and y place the hand's point from the bitmap's top-left. */
    static class ObjThing {
        public int vid, x1, y;
        private Bitmap bmp;
        private PicMan holder;

        public ObjThing(Thing t) {
            bmp = image(t.img + 0);
            vid = t.vid;
            x1 = t.x1;
            y = t.y;
        }

        public ObjThing(int width, int height) {
            // vid, x1 and y stay 0, so the bitmap is held by its top-left corner.
            bmp = Bitmap.createBitmap(width, height, MainActivity.BMP_CONFIG_FORMAT);
        }

        public Bitmap getBmp() {
            return bmp;
        }

        /** The figure holding the thing draws itself anew. */
        public void setBmp(Bitmap b) {
            bmp = b;
            if (holder != null) holder.need_rebuild = true;
        }
    }

    /** Named frames for some tracks, with the lift of each frame, shown delay ms each. */
    static class Animation {
        String name;
        int type, delay;
        int[] tracks;
        int[][] kadrs;
        int[] dy;

        Animation(String[] f) {
            name = f[1];
            type = Integer.parseInt(f[2]);
            delay = Integer.parseInt(f[3]);
            tracks = ints(f[4]);
            int n = f.length - 5;
            kadrs = new int[n][];
            dy = new int[n];
            for (int i = 0; i < n; i++) {
                String[] kd = f[5 + i].split("@");
                kadrs[i] = ints(kd[0]);
                if (kd.length > 1) dy[i] = Integer.parseInt(kd[1]);
            }
        }
    }

    /**
     * An animation playing on a figure, taken from a pool. repeat is how many times it plays, -1
     * until it is stopped. The script waits for it unless told otherwise.
     */
    static class ActiveAnimation extends MainActivity.Task {
        private Animation anim;
        private Game.GamePerson fig;
        private int repeat, frame, hook_frame;
        private Runnable hook;
        public boolean need_reset_kadrs = true;

        ActiveAnimation() {
            vid = 3;
            run = new Runnable() {
                @Override
                public void run() {
                    step();
                }
            };
        }

        /**
         * Clears everything a previous use of this pooled entry left, including onStop and
         * nextTask.
         */
        public void Set(Game.GamePerson gp, Animation a, int rep) {
            anim = a;
            fig = gp;
            obj = gp;
            repeat = rep;
            frame = 0;
            hook = null;
            hook_frame = -1;
            need_reset_kadrs = true;
            wait = true;
            onStop = null;
            nextTask = null;
            TaskDelay(a.delay);
        }

        /** run runs once, when the frame comes. */
        public void setHook(int k, Runnable run) {
            hook_frame = k;
            hook = run;
        }

        public boolean is_busy_tracks(int[] tracks) {
            for (int a : anim.tracks) for (int t : tracks) if (a == t) return true;
            return false;
        }

        private void step() {
            PicMan pm = fig == null ? null : fig.picman;
            // A figure without a picman ends the animation.
            if (pm == null) {
                Stop(false);
                return;
            }
            if (frame >= anim.kadrs.length) {
                // With 3 frames and repeat 2, frames 0..2 play, repeat drops to 1 and they replay,
                // then it drops to 0 and the task stops; repeat 0 or 1 plays once, -1 never stops
                // here.
                if (repeat != -1 && --repeat <= 0) {
                    Stop(false);
                    return;
                }
                frame = 0;
            }
            // Only a non-negative animations_sounds entry for the type is played.
            if (ip == 0 && animations_sounds[anim.type] >= 0) Game.playSound(animations_sounds[anim.type], 0, 1f);
            for (int i = 0; i < anim.tracks.length; i++) pm.kadrs[anim.tracks[i]] = anim.kadrs[frame][i];
            pm.anim_dy[0] = anim.dy[frame];
            pm.need_rebuild = true;
            // The hook is cleared before it runs, so it fires once even when the animation loops.
            if (frame == hook_frame && hook != null) {
                Runnable h = hook;
                hook = null;
                h.run();
            }
            frame++;
        }

        @Override
        public void Stop(boolean avar) {
            // fig is read before super.Stop; with avar true or need_reset_kadrs false the figure
            // keeps the last frame.
            Game.GamePerson f = fig;
            super.Stop(avar);
            if (!avar && need_reset_kadrs && f != null && f.picman != null) {
                PicMan pm = f.picman;
                // Only this animation's tracks return to defaults; other tracks keep what another
                // animation set.
                for (int t : anim.tracks) pm.kadrs[t] = pm.def_kadrs[t];
                pm.anim_dy[0] = 0;
                pm.need_rebuild = true;
            }
            fig = null;
            // Back in the pool, the entry may be handed out again by getFreeActiveAnimation.
            release(this);
        }
    }
}
