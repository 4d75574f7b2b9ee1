/*
 * A UI form that keeps a fixed-size list of child views, paints them onto a bitmap through its own
 * clipped canvas, and turns touches into timed, multi-step clicks. onTouch picks the topmost
 * visible, enabled view under the point, stores the point relative to that view and schedules
 * touch_task. Each run of touch_task then calls the view's OnClick with a step counter that goes
 * up by one per run. Every form and view shares one static Paint and one scratch Matrix, so each
 * draw sets the paint properties it needs first. Init sets line_width and the paint, and setBmp
 * binds the canvas; both come before Redraw.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

public class UIForm extends MainActivity.Task {
    /**
     * Bound to bmp in setBmp and clipped to the form's rectangle; every child view draws through
     * form.canvas.
     */
    private   final Canvas canvas = new Canvas();
    private            Bitmap bmp;
    /**
     * Shared by every form and view, so whatever style, colour or stroke one draw leaves behind is
     * what the next draw starts with.
     */
    private static final Paint paint = new Paint();
    /**
     * Scratch matrix for bitmap draws; each use starts with setScale, which overwrites whatever
     * was in it before.
     */
    private static final Matrix tmp_matrix = new Matrix();
    /**
     * Touch point relative to the active view's top-left corner, set in onTouch and passed to
     * OnClick.
     */
    private                int touch_x, touch_y;
             /**
              * Click step counter: onTouch sets it to 0 and touch_task adds one after each
              * OnClick, so a view sees steps 0, 1, 2 and so on.
              */
             private               int touch_ip = 0;
    public UIView active_view = null;
    protected static int line_width;
    private int draw_style;
    public int x, y, width, height;    //absolute position
    public Bitmap bmp_fon;
    public int color = 0xFFCCCCCC;  //background
    public boolean enabled;
    /**
     * Fixed capacity of 64; adding a 65th view makes addView throw ArrayIndexOutOfBoundsException.
     */
    protected UIView[] views = new UIView[64];
    /**
     * Number of slots in use; addView fills them from index 0, and deleteView keeps them
     * contiguous.
     */
    protected int col_views = 0;
    /**
     * While set, the next run of touch_task handles this floating button and does not dispatch to
     * active_view.
     */
    public FloatingButton pressed_fb;

    /**
     * Runs once per scheduled delay; the views decide the next delay through
     * form.touch_task.TaskDelay.
     */
    public MainActivity.Task touch_task = new MainActivity.Task(new Runnable() {
        @Override
        public void run() {
            if (pressed_fb != null) {    //если это floating button
                pressed_fb.set_act(2, 10, 0, true);
                pressed_fb = null;
                // The floating button is handled in one step: the reference is cleared and -1 goes
                // to TaskDelay before returning.
                touch_task.TaskDelay(-1);
                return;
            }

            // A touch that found no view, or a form reset since the touch, has nothing to
            // dispatch, so the task stops.
            if (active_view == null) {
                touch_task.Stop(false);
                return;
            }

            // Step example: onTouch sets touch_ip to 0, the first run calls OnClick(0), a button
            // reschedules itself after click_anim_delay, and the second run calls OnClick(1).
            active_view.OnClick(touch_ip, touch_x, touch_y);
            touch_ip++;
        }
    });

    /** returns width of text in pixels **/
    public static float getTextWidth(String str, Paint paint) {
        // Adds up the per-character widths that Paint.getTextWidths fills in, one per char, so the
        // result depends on the paint's current typeface and text size. For example, widths 10 and
        // 12 give 22 for a two-character string; a null or empty string gives 0.
        float res = 0;
        if (str == null || str.length() < 1) {
            return res;
        }
        float widths[] = new float[str.length()];
        paint.getTextWidths(str, widths);
        for (int i = 0; i < str.length(); i++) {
            res += widths[i];
        }
        return res;
    }

    /**
     * The mask always includes ID_VIEW_UI_FORM, and style 0 adds ID_VIEW_SCENE; touch_task gets
     * the same mask. The style also chooses the background in Redraw.
     */
    public void set_draw_style(int ds) {
        this.draw_style = ds;
        int id_v = MainActivity.ID_VIEW_UI_FORM;
        if (draw_style == 0) id_v |= MainActivity.ID_VIEW_SCENE;
        this.id_views = id_v;
        touch_task.id_views = id_v;
    }

    public void setBmp(Bitmap bmp_) {
        this.bmp = bmp_;
        canvas.setBitmap(bmp);
        // The clip uses the position and size at call time and replaces any earlier clip, so
        // setSize must come first; a later setSize leaves the clip as it was.
        canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
    }

    public void free() {
        this.active_view = null;
        // Frees each view and empties its slot; the views' form references are cleared by their
        // own free.
        for (int i = 0; i < this.col_views; i++) {
            if (views[i] != null) {
                views[i].free();
                views[i] = null;
            }
        }
    }

    /**
     * A text view drawn over a rounded rectangle, with an optional sprite on top. onClick0 runs on
     * click step 0 and onClick1 on step 1.
     */
    static class UIButton extends UIViewText {
        public UIForm.EventRunnable onClick0, onClick1;
        public boolean show_eye = false, show_splitter = false;
        public UIButton() {
        }

        public UIButton(int x, int y, int w, int h) {
            super(x, y, w, h);
        }

        public UIButton(String text, int x, int y, int w, int h) {
            super(text, x, y, w, h);
        }

        public Bitmap[] bmps;
        private Sprite sprite;
        /**
         * Inset of the sprite from the button's edges, recomputed from width in recalc_sprite.
         */
        private int sprite_margin;
        public boolean dont_free_sprite = false;
        /**
         * True stretches the sprite to fill the inset area; false scales it evenly to fit and
         * centres it.
         */
        public boolean sprite_stech = true;
        private RectF rect_draw = new RectF();
        private boolean pressed = false;
        public int color = 0xFFFFFFFF;
        public int border_color = 0xFF000000;
        private boolean need_recalc_sprite = true;
        /**
         * Delay handed to TaskDelay between click step 0 and step 1, which is how long the pressed
         * look lasts.
         */
        public int click_anim_delay = 200;
        public int sound_id = 1;

        public boolean only_bmp_draw = false;
        public boolean pressed() { return pressed; }

        /**
         * The sprite margin depends on the pressed state, so the sprite layout is marked stale.
         */
        @SuppressWarnings("SameParameterValue")
        public void set_pressed(boolean pr) {
            this.pressed = pr;
            need_recalc_sprite = true;
        }

        /**
         * With dont_free_sprite set, the sprite is only dropped, not freed.
         */
        @Override
        public void free() {
            super.free();
            rect_draw = null;
            if (sprite != null && !dont_free_sprite) {
                sprite.free();
            }
            sprite = null;
            onClick0 = null;
            onClick1 = null;
        }

        @Override
        public void reset() {
            pressed = false;
        }

        @Override
        public void setSize(int x, int y, int w, int h) {
            // Marks the sprite stale only when one exists, because recalc_sprite reads the
            // sprite's bitmap.
            super.setSize(x, y, w, h);
            if (sprite != null) {
                need_recalc_sprite = true;
            }
        }

        /**
         * When pressed, text is outlined only, or filled and outlined if a shadow is on, on top of
         * the base paint setup.
         */
        @Override
        public void setPaintForText() {
            super.setPaintForText();

            if (pressed) {
                if (!text_shodow) {
                    paint.setStyle(Paint.Style.STROKE);
                } else {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                }
            }
        }

        /**
         * Frees the old sprite only when del_old is set; a new Sprite is made on first use.
         * Example: a 100x50 button without obd gives an inset of 3 by 1.5, placing the sprite at
         * 3,1 with size 94x47. With obd there is no inset.
         */
        public void setBmp(Bitmap bmp_, boolean del_old, boolean obd) {
            if (sprite == null) {
                sprite = new Sprite();
            } else {
                if (del_old) {
                    sprite.free();
                }
            }
            sprite.bmp = bmp_;

            float dx = 0, dy = 0;
            this.only_bmp_draw = obd;
            if (!this.only_bmp_draw) {
                dx = width * 0.03f;
                dy = height * 0.03f;
            }
            sprite.x = (int) dx;
            sprite.y = (int) dy;
            sprite.setSize((int) (width - 2 * dx), (int) (height - 2 * dy));
        }

        /**
         * The margin is 2% of width when pressed and 3% otherwise, so a pressed button's sprite
         * grows slightly. Fit example: width 100, height 50 and margin 3 leave 94x44. A 200x100
         * bitmap gives kx 0.47 and ky 0.44, so the scale is 0.44, and it is centred using the
         * sprite's width and height after setScale.
         */
        private void recalc_sprite() {
            float k;
            if (pressed) {
                k = 0.02f;
            } else {
                k = 0.03f;
            }
            sprite_margin = (int) (width * k);

            if (sprite_stech) {
                sprite.setSize(width - sprite_margin * 2, height - sprite_margin * 2);
                sprite.x = sprite_margin;
                sprite.y = sprite_margin;
            } else {
                float kx = (width - sprite_margin * 2) * 1.f / sprite.bmp.getWidth();
                float ky = (height - sprite_margin * 2) * 1.f / sprite.bmp.getHeight();
                float scal = Math.min(kx, ky);
                sprite.setScale(scal, scal);
                sprite.x = (width - sprite.width) / 2;
                sprite.y = (height - sprite.height) / 2;
            }


        }

        /**
         * x and y here are absolute canvas positions. A pressed button grows by 3% of its size on
         * each side and fills yellow instead of color.
         */
        @Override
        public void Draw(int px, int py) {
            paint.setStrokeWidth(line_width);
            int cl;
            int x = px + this.x1;
            int y = py + this.y1;
            if (!only_bmp_draw) {
                int r = px + x2;
                int b = py + y2;
                if (pressed) {
                    float dx = width * 0.03f;
                    float dy = height * 0.03f;
                    rect_draw.set(x - dx, y - dy, r + dx, b + dy);
                    cl = 0xFFFFFF00;
                } else {
                    rect_draw.set(x, y, r, b);
                    cl = this.color;
                }
                // Leaves the shared paint in STROKE style with border_color; the text setup that
                // follows resets the style.
                UIForm.drawRoundRect(form.canvas, paint, rect_draw, border_color, cl);
            }

            // Text is drawn before the sprite, so a sprite covers any text under it.
            super.Draw(px, py);

            //draw sprite
            if (sprite == null) {
                return;
            }
            // Layout is done lazily here so that size, pressed state and bitmap changes can be
            // batched.
            if (need_recalc_sprite) {
                need_recalc_sprite = false;
                recalc_sprite();
            }

            tmp_matrix.setScale(sprite.scal_x, sprite.scal_y);
            // The sprite's x and y are offsets inside the button, added to its absolute origin.
            tmp_matrix.postTranslate(sprite.x + x, sprite.y + y);
            form.canvas.drawBitmap(sprite.bmp, tmp_matrix, paint);

            if (show_splitter) {
                // The overlay sprites' own x and y are likewise taken as offsets inside the
                // button.
                tmp_matrix.setScale(Game.spr_splitter.scal_x, Game.spr_splitter.scal_y);
                tmp_matrix.postTranslate(Game.spr_splitter.x + x, Game.spr_splitter.y + y);
                form.canvas.drawBitmap(Game.spr_splitter.bmp, tmp_matrix, paint);
            }
            if (show_eye) {
                tmp_matrix.setScale(Game.spr_eye.scal_x, Game.spr_eye.scal_y);
                tmp_matrix.postTranslate(Game.spr_eye.x + x, Game.spr_eye.y + y);
                form.canvas.drawBitmap(Game.spr_eye.bmp, tmp_matrix, paint);
            }

        }

        /**
         * Step 0 toggles pressed, schedules step 1 after click_anim_delay and runs onClick0. Step
         * 1 clears pressed, passes -1 to TaskDelay and runs onClick1. Later steps do nothing. Both
         * steps mark the sprite stale, because its margin follows pressed, and redraw the form.
         */
        @Override
        void OnClick(int ip, int touch_x, int touch_y) {
            if (ip == 0) {
                pressed = !pressed;
                form.touch_task.TaskDelay(click_anim_delay);

                if (onClick0 != null) {
                    onClick0.run(this, touch_x, touch_y);
                }

                need_recalc_sprite = true;
                form.Redraw();
            } else if (ip == 1) {
                pressed = false;
                form.touch_task.TaskDelay(-1);

                if (onClick1 != null) {
                    onClick1.run(this, touch_x, touch_y);
                }

                need_recalc_sprite = true;
                form.Redraw();
            }
        }
    }

    /**
     * A bitmap view that starts disabled, so onTouch never picks it unless enabled is set again.
     */
    public static class UIImage extends UIView {
        private Sprite sprite = null;
        private boolean need_recalc = true;

        public UIImage() {
            init_();
        }

        public UIImage(int x, int y, int w, int h) {
            init_();
            setSize(x, y, w, h);
        }

        public UIImage(Bitmap bmp, int x, int y, int w, int h) {
            init_();
            setBmp(bmp);
            setSize(x, y, w, h);
        }

        private void init_() {
            sprite = new Sprite();
            enabled = false;
        }

        @Override
        public void setSize(int x, int y, int w, int h) {
            super.setSize(x, y, w, h);
            need_recalc = true;
        }

        public void setBmp(Bitmap bmp) {
            // The previous sprite is freed before its bitmap is replaced.
            sprite.free();
            sprite.bmp = bmp;
            need_recalc = true;
        }

        @Override
        void OnClick(int ip, int touch_x, int touch_y) {
        }

        @Override
        void Draw(int px, int py) {
            // Layout and drawing wait until a bitmap is present.
            if (sprite.bmp == null) return;
            if (need_recalc) {
                // Stretches the bitmap to the view's size; the sprite's x and y offsets are left
                // as they are.
                sprite.setSize(width, height);
                need_recalc = false;
            }

            int x = px + this.x1;
            int y = py + this.y1;

            //draw sprite
            tmp_matrix.setScale(sprite.scal_x, sprite.scal_y);
            tmp_matrix.postTranslate(sprite.x + x, sprite.y + y);
            form.canvas.drawBitmap(sprite.bmp, tmp_matrix, paint);
        }
    }

    /**
     * Static text: disabled so touches pass over it, with the disabled text colour set to black.
     */
    static class UILabel extends UIViewText {
        public UILabel() {
            init_();
        }

        public UILabel(int x, int y, int w, int h) {
            super(x, y, w, h);
            init_();
        }

        public UILabel(String text, int x, int y, int w, int h) {
            super(text, x, y, w, h);
            init_();
        }

        private void init_() {
            this.enabled = false;
            this.disabl_text_color = 0xFF000000;
        }

        @Override
        void OnClick(int ip, int touch_x, int touch_y) {

        }
    }

    /**
     * A single-line text box with a fill, a border and a block cursor placed after the first line
     * of text.
     */
    static class UIEdit extends UIViewText {
        public int max_length = 10;
        public int color = 0xFFFFFFFF;
        public int border_color = 0xFF000000;
        private int cursor_x, cursor_w, cursor_h;
        private int cursor_color = 0xFF888888;
        public boolean cursor_visible = false;

        public UIEdit() {
            init_();
        }

        public UIEdit(int x, int y, int w, int h) {
            super(x, y, w, h);
            init_();
        }

        public UIEdit(String text, int x, int y, int w, int h) {
            super(text, x, y, w, h);
            init_();
        }

        private void init_() {
            this.setTextAlign(0);
        }

        /**
         * Uses the height at call time, so setSize must come first. Example: height 40 and size 20
         * give text_dx 2, cursor_h 36 and cursor_w 18.
         */
        @Override
        public void setTextSize(float ts) {
            super.setTextSize(ts);
            cursor_h = (int) (this.height - this.text_dx * 2);
            cursor_w = cursor_h / 2;
        }

        @Override
        public void recalcText() {
            super.recalcText();
            this.cursor_x = (int) (getTextWidth(getStr(0), paint) + this.text_dx);
        }

        /**
         * Fill, then border, then text, then cursor. After super.Draw the paint style is FILL or
         * FILL_AND_STROKE, so the cursor rectangle is drawn filled.
         */
        @Override
        public void Draw(int px, int py) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.color);
            form.canvas.drawRect(this.x1 + px, this.y1 + py, this.x2 + px, this.y2 + py, paint);
            paint.setStrokeWidth(line_width);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(this.border_color);
            form.canvas.drawRect(this.x1 + px, this.y1 + py, this.x2 + px, this.y2 + py, paint);

            super.Draw(px, py);
            if (cursor_visible) {
                paint.setColor(cursor_color);
                int x_ = (int) (this.x1 + px + this.cursor_x + this.text_dx);
                int y_ = (int) (this.y1 + py + this.text_dx);
                form.canvas.drawRect(x_, y_, cursor_w + x_, cursor_h + y_, paint);
            }
        }

        /**
         * An addition that would exceed max_length is rejected whole, not cut. With max_length 10,
         * adding 3 characters to 8 is refused.
         */
        public void add(String str) {
            String str_ = getStr(0);
            if (str_ == null) str_ = "";
            if (str_.length() + str.length() <= max_length) {
                setText(new String[]{str_ + str});
            }
        }

        /**
         * Removes the last character; an empty string is left as it is.
         */
        public void del() {
            String str = getStr(0);
            if (str.length() >= 1) {
                setText(new String[]{(String) str.subSequence(0, str.length() - 1)});
            }
        }

        @Override
        void OnClick(int ip, int touch_x, int touch_y) {
        }
    }

    /**
     * Lays out and draws an array of text lines. Positions are recomputed lazily whenever the
     * text, size, alignment or font size changes.
     */
    abstract static class UIViewText extends UIView {
        private String[] strs;                //параметры для рисования
        public Typeface typeface;
        private float[] strs_pos_x, strs_pos_y;
        public int enabl_text_color = 0xFF000000;
        public int disabl_text_color = 0xFFCCCCCC;
        public int shadow_color = 0xFF000000;
        private float text_size = 20.0f;
        public float text_dx = 2.0f;
        /**
         * 0 is left-aligned at text_dx, 1 is centred and 2 is flush right; other values leave the
         * x positions as they were.
         */
        private int text_align = 1;     //текст посередине
        private boolean need_recal_text = true;
        public boolean text_shodow = false;

        /**
         * No bounds or null check: strs must be set and nom must be in range.
         */
        public String getStr(int nom) {
            return strs[nom];
        }

        public UIViewText() {
            init_();
        }

        public UIViewText(int x, int y, int w, int h) {
            init_();
            setSize(x, y, w, h);
        }

        public UIViewText(String text, int x, int y, int w, int h) {
            init_();
            setText(new String[]{text});
            setSize(x, y, w, h);
        }

        @Override
        public void free() {
            super.free();
            strs = null;
            strs_pos_x = null;
            strs_pos_y = null;
        }

        private void init_() {
            this.typeface = Game.main_font;
        }

        @Override
        public void setSize(int x, int y, int w, int h) {
            super.setSize(x, y, w, h);
            need_recal_text = true;
        }

        public void setText(String[] strs_) {
            strs = strs_;
            need_recal_text = true;
        }

        public String[] getText() {
            return strs;
        }

        public void setTextSize(float ts) {
            text_size = ts;
            // Padding is a tenth of the font size; UIEdit's cursor and the left alignment both
            // depend on it.
            text_dx = text_size / 10;
            need_recal_text = true;
        }

        public void setTextAlign(int al) {
            this.text_align = al;
            need_recal_text = true;
        }

        /**
         * Needs form to be set, that is, the view added to a form. Forms narrower than 800 get
         * plain fill; wider ones use fill and stroke for heavier text.
         */
        public void setPaintForText() {
            paint.setTypeface(this.typeface);
            paint.setStrokeWidth(1.0f);
            if (form.width < 800) paint.setStyle(Paint.Style.FILL);
            else paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(text_size);
        }

        /**
         * Reallocates the position arrays only when the line count changes. The widths come from
         * the shared paint, so this must follow setPaintForText, as Draw ensures.
         */
        public void recalcText() {
            //рассчёт позици текста
            if (strs != null) {
                if (strs_pos_x == null || strs_pos_x.length != strs.length)
                    strs_pos_x = new float[strs.length];
                if (strs_pos_y == null || strs_pos_y.length != strs.length)
                    strs_pos_y = new float[strs.length];

                //рассчёт позиции
                float dh = 0.7f * text_size;
                // The height left after n lines of 0.7 times the font size is split into n+1 equal
                // gaps. Example: height 100, size 20 and 2 lines give dh 14, a gap of 24, and
                // baselines at 38 and 76.
                float strs_h = (height - strs.length * dh) / (strs.length + 1);
                float tw;
                for (int i = 0; i < strs.length; i++) {
                    if (text_align == 0) {
                        strs_pos_x[i] = text_dx;
                    } else {
                        tw = getTextWidth(strs[i], paint);
                        if (text_align == 1) {
                            strs_pos_x[i] = (width - tw) / 2.0f;
                        }
                        if (text_align == 2) {
                            strs_pos_x[i] = width - tw;
                        }
                    }
                    strs_pos_y[i] = (strs_h + dh) * (i + 1);
                }

            }
        }

        @Override
        public void Draw(int px, int py) {
            if (strs == null) return;
            this.setPaintForText();
            if (need_recal_text) {
                need_recal_text = false;
                this.recalcText();
            }

            // рисуем
            if (this.text_shodow) {
                // The shadow is offset down and right by 10% of the font size and drawn first, so
                // the main text lands on top.
                paint.setColor(shadow_color);
                int sh_dx = (int) (text_size * 0.1f);
                for (int i = 0; i < strs.length; i++) {
                    form.canvas.drawText(strs[i], x1 + px + strs_pos_x[i] + sh_dx, y1 + py + strs_pos_y[i] + sh_dx, paint);
                }
            }

            // enabled picks the colour only; touch handling reads the same flag in onTouch.
            if (enabled) {
                paint.setColor(this.enabl_text_color);
            } else {
                paint.setColor(this.disabl_text_color);
            }

            for (int i = 0; i < strs.length; i++) {
                if (strs[i] != null) {
                    form.canvas.drawText(strs[i], x1 + px + strs_pos_x[i], y1 + py + strs_pos_y[i], paint);
                }
            }

        }
    }

    /**
     * Base view: x1, y1, x2 and y2 are relative to the form's origin, and the form adds its own x
     * and y as px and py when drawing.
     */
    abstract static class UIView {
        protected UIForm form;
        public int tag;
        public int tab_index;

        protected int x1, y1, x2, y2, width, height;    //рассчитываются

        boolean visible = true;
        boolean enabled = true;

        abstract void OnClick(int ip, int tx, int ty);

        public void setSize(int x, int y, int w, int h) {
            x1 = x;
            y1 = y;
            width = w;
            height = h;
            // The right and bottom edges are derived here, so callers never set them directly.
            x2 = x1 + width;
            y2 = y1 + height;
        }

        @SuppressWarnings("unused")
        public void setPosition(int x, int y) {
            x1 = x;
            y1 = y;
            x2 = x1 + width;
            y2 = y1 + height;
        }

        /**
         * Edges are inclusive, and the point must be in form-relative coordinates, the same space
         * as x1 to y2.
         */
        public boolean contains(int x, int y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }

        public void reset() {
        }

        public void free() {
            this.form = null;
        }

        abstract void Draw(int px, int py);

    }

    public void addView(UIView view) {
        // A view can belong to only one form at a time. It is appended, so it is drawn last and
        // hit-tested first.
        if (view.form != null) throw new NullPointerException("ZOLTAN VIEW HAVE FORM");
        view.form = this;
        views[col_views] = view;
        this.col_views++;
    }

    public void deleteView(UIView view) {
        if (view.form != this) throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");
        int nom = -1;
        for (int i = 0; i < col_views; i++) {
            if (view == views[i]) {
                nom = i;
                break;
            }
        }
        if (nom == -1) throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");

        // Shifts later views down to keep draw and touch order, then clears the freed last slot.
        for (int i = nom; i < col_views - 1; i++) {
            views[i] = views[i + 1];
        }
        views[col_views - 1] = null;

        col_views--;
        view.form = null;
    }

    /**
     * Bubble sort by ascending tab_index, repeating passes until one makes no swap. Equal indices
     * never swap, so their order is kept. Draw order and touch priority then follow tab_index.
     */
    @SuppressWarnings("unused")
    public void sort_tab_index() {
        boolean sort;
        do {
            sort = true;
            for (int i = 0; i < col_views - 1; i++) {
                if (views[i].tab_index > views[i + 1].tab_index) {
                    UIView tmpv = views[i];
                    views[i] = views[i + 1];
                    views[i + 1] = tmpv;
                    sort = false;
                }
            }
        } while (!sort);
    }

    public UIForm(int ds) {
        init(ds);
    }

    public UIForm(int ds, int x_, int y_, int width_, int height_) {
        init(ds);
        setSize(x_, y_, width_, height_);
    }

    private void init(int ds) {
        this.vid = 5;
        // The draw style is set before any size, so id_views is ready as soon as the form exists.
        set_draw_style(ds);
    }

    public void setSize(int x_, int y_, int width_, int height_) {
        this.x = x_;
        this.y = y_;
        this.width = width_;
        this.height = height_;
    }

    /**
     * Edges are inclusive and the point is in absolute coordinates, unlike a view's contains.
     */
    public boolean contains(int x_, int y_) {
        return (x_ >= this.x && x_ <= x + width
                && y_ >= this.y && y_ <= y + height);
    }

    public static void Init() {
        // Line width is 1/200 of MainActivity.height, at least 1. For example, 1080 gives 5, and
        // 150 would give 0, raised to 1.
        UIForm.line_width = MainActivity.height / 200;
        if (line_width < 1) {
            line_width = 1;
        }

        // Takes Game.main_font as it is at the time of the call.
        paint.setTypeface(Game.main_font);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    public static void drawRoundRect(Canvas canvas, Paint paint,
                                     RectF rect, int cl1, int cl2) {
        // The corner radius is 10% of the rectangle's height. It fills with cl2 and then outlines
        // with cl1, so the paint ends in STROKE style with cl1. For example, a height of 50 gives
        // a radius of 5.
        float round_rad = (rect.bottom - rect.top) * 0.1f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(cl2);
        canvas.drawRoundRect(rect, round_rad, round_rad, paint);
        paint.setColor(cl1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, round_rad, round_rad, paint);
    }

    @Override
    public void Start() {
        // touch_task is started with -1 before the form is enabled, reset and redrawn, and all of
        // that happens before the Task base class starts.
        touch_task.setWait(false);
        touch_task.Start(-1);
        this.enabled = true;
        this.reset();
        this.Redraw();
        super.Start();
    }

    //скрывает форму
    public void hide(boolean snd) {
        // Both the form task and touch_task stop, so a pending click step does not run after
        // hiding.
        this.enabled = false;
        this.Stop(false);
        touch_task.Stop(false);
        UI.hideBmp(this, snd);
    }

    public void Redraw() {   //touch_ip не сбрасывается
        if (draw_style == 0) {
            // Style 0 clears the whole bitmap to transparent, not only the form's clipped area.
            bmp.eraseColor(0x00000000);
        }

        if (draw_style == 1) {
            canvas.drawColor(color);
            //линия
            int tmp = line_width / 2;

            paint.setStrokeWidth(line_width);
            paint.setColor(0xFF000000);
            canvas.drawLine(x, y + tmp, x + width, y + tmp, paint);
        }

        if (draw_style == 2) {
            // Style 2 paints bmp_fon at the bitmap origin, under the clip.
            canvas.drawBitmap(bmp_fon, 0, 0, null);
        }

        // Views are drawn in array order, so later views cover earlier ones.
        for (int i = 0; i < col_views; i++) {
            if (views[i].visible) {
                views[i].Draw(x, y);
            }
        }

    }

    public boolean onTouch(int x, int y) {
        // Scans from the last view so the topmost drawn view wins. A miss returns false and leaves
        // active_view unchanged.
        for (int i = col_views - 1; i > -1; i--) {
            if (views[i].visible && views[i].enabled && views[i].contains(x, y)) {
                active_view = views[i];
                this.touch_x = x - views[i].x1;
                this.touch_y = y - views[i].y1;
                // The first click step runs only after a 600 delay; touch_ip restarts at 0 for the
                // new view.
                this.touch_task.TaskDelay(600);
                this.touch_ip = 0;
                return true;
            }
        }
        return false;
    }

    public void reset() {
        // Clears a pending floating button and the active view, so a queued touch_task run stops
        // instead of dispatching.
        pressed_fb = null;
        active_view = null;

        for (int i = 0; i < col_views; i++) {
            views[i].reset();
        }
    }

    /**
     * Callback for button click steps; touch_x and touch_y are relative to the sender's top-left
     * corner.
     */
    public interface EventRunnable {
        @SuppressWarnings("unused")
        public void run(UIView sender, int touch_x, int touch_y);
    }

}
