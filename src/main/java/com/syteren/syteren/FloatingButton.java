/*
 * Draws a rounded button with lines of text into its own bitmap and animates it through a
 * repeating task. The task runs one of two actions and then stops itself. ACT_MOVE eases x1/y1
 * toward need_x1/need_y1 and calls onStopMove when it arrives. ACT_TOUCH shows the pressed look
 * and fires onClick0, then after click_anim_delay releases and fires onClick1. Text positions are
 * recalculated lazily on the next Redraw after the text, size or alignment changes.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;

public class FloatingButton {

	/**
	 * Smallest step, 1% of screen width and at least 1. A remaining distance below it is closed in
	 * one jump.
	 */
	private static int min_speed;
	public Bitmap bmp;
	
	public static final int ACT_NONE=0,ACT_MOVE=1,ACT_TOUCH=2;
	private String[] strs;
	private int line_width;
	private float[] strs_pos_x,strs_pos_y;
	private Typeface typeface;
	private int tek_act=ACT_NONE;
	private MainActivity.Task tsk=new MainActivity.Task(new Runnable(){
		@Override
		public void run() {
			if (tek_act==ACT_MOVE){
				// Each tick halves the remaining distance. From 0 to 50 with min_speed 5, x1 goes
				// 25, 37, 43, 46, then snaps to 50 and stops on the next tick.
				int dy=need_y1-y1,dx=need_x1-x1;
				if (dx==0&&dy==0){
					tek_act=ACT_NONE;
					if (onStopMove!=null){
						onStopMove.run();
					}
				} else
				{
					if (Math.abs(dx)<min_speed) x1=need_x1; else x1+=dx/2;
					if (Math.abs(dy)<min_speed) y1=need_y1; else y1+=dy/2;
				}
			}
			// The first tick presses and reschedules after click_anim_delay; the second tick
			// releases.
			if (tek_act==ACT_TOUCH){
				if (!pressed){
					pressed=true;
					if (onClick0!=null){
						onClick0.run();
					}
					tsk.TaskDelay(click_anim_delay);
				} else
				{
					tek_act=ACT_NONE;
					pressed=false;
					if (onClick1!=null){
						onClick1.run();
					}
				}
				Redraw();
			}
			// Stops the task once no action is left, so idle buttons do not keep ticking.
			if (tek_act==ACT_NONE){
				tsk.Stop(false);
			}
		}});
	private int width,height;	
	private final Paint paint=new Paint();
	private final Canvas canvas=new Canvas();
	public boolean visible=true,enabled=true;
	public int x1,y1,need_x1,need_y1,tag;
	public int enabl_text_color=Color.BLACK,disabl_text_color=Color.LTGRAY;
	private float text_size=20f,text_dx=2;
	// 0 - left, 1 - center, 2 - right
	private int text_align=1;
	private boolean need_recal_text=true;
	public boolean text_shodow=false;
	private boolean pressed=false;
	public int color=Color.WHITE;
	public int border_color=Color.BLACK;
	public Runnable onClick0,onClick1,onStopMove;
	public int click_anim_delay=200;
	private RectF rect_draw=new RectF();

	static {
		min_speed=(int)(0.01f*MainActivity.width);
		if (min_speed<1) min_speed=1;
	}

	public int get_tek_act(){
		return tek_act;
	}
	/**
	 * If the task is already running, only the new action and a 10-unit delay are set; start_delay
	 * and dly apply only when starting.
	 */
	public void set_act(int act,int dly,int start_delay,boolean wait_for){
		tek_act=act;
		tsk.setWait(wait_for);
		if (tsk.runing()){
			tsk.TaskDelay(10);
		} else
		{
			tsk.StartDelay(start_delay);
			tsk.Start(dly);
		}
	}
	public String getStr(int nom){
		return strs[nom];
	}
	public FloatingButton(int width_,int height_)
	{
		width=width_;
		height=height_;
		init_();
	}
	private void init_()
	{
		bmp=Bitmap.createBitmap(width,height,MainActivity.BMP_CONFIG_FORMAT);
		canvas.setBitmap(bmp);
		typeface=Game.main_font;
		paint.setTypeface(typeface);
		paint.setTextSize(text_size);
		line_width=MainActivity.height/200;
		tsk.id_views=MainActivity.ID_VIEW_SCENE;
	}
	/**
	 * The button can no longer be drawn after this, since bmp is null.
	 */
	public void free(){
		bmp.recycle();
		bmp=null;
		strs=null;
		strs_pos_x=strs_pos_y=null;
	}
	public void setText(String[] strs_)
	{
		strs=strs_;
		need_recal_text=true;
	}
	public String[] getText()
	{
		return strs;
	}
	public void setTextSize(float ts)
	{
		text_size=ts;
		// text_dx is the left margin used for left alignment, a tenth of the size.
		text_dx=ts/10f;
		paint.setTextSize(text_size);
		need_recal_text=true;
	}
	public void setTextAlign(int al)
	{
		text_align=al;
		need_recal_text=true;
	}
	private void recalcText()
	{
		if (strs!=null){
			//recalc arrays
			if (strs_pos_x==null||strs_pos_x.length!=strs.length){
				strs_pos_x=new float[strs.length];
			}
			if (strs_pos_y==null||strs_pos_y.length!=strs.length){
				strs_pos_y=new float[strs.length];
			}
			//recalc text positions
			float th=0.7f*text_size;
			// Spreads the lines evenly with equal gaps, taking 0.7×size as the line height. With
			// height 100, two lines and size 20: th=14, dh=24, baselines at 38 and 76.
			float dh=(height-(strs.length*th))/(strs.length+1);
			for (int i=0;i<strs.length;i++){
				if (text_align==0) strs_pos_x[i]=text_dx; else
				{
					float tw=UIForm.getTextWidth(strs[i],paint);
					if (text_align==1) strs_pos_x[i]=(width-tw)/2f;
					if (text_align==2) strs_pos_x[i]=width-tw;
				}
				strs_pos_y[i]=(dh+th)*(i+1);
			}
		}
	}
	public void reset(){
		pressed=false;
	}
	public void Redraw()
	{
		bmp.eraseColor(0x00000000);
		paint.setStrokeWidth(line_width);
		int cl=color;
		if (pressed) {
			// When pressed, the face shrinks by 3% and 5% of the size and turns yellow.
			float dx=width*0.03f,dy=height*0.05f;
			rect_draw.set(dx,dy,width-dx,height-dy);
			cl=Color.YELLOW;
		} else {
			rect_draw.set(line_width, line_width, width - line_width, height - line_width);
		}
		UIForm.drawRoundRect(canvas,paint,rect_draw,border_color,cl);
		if (strs!=null){
			paint.setStrokeWidth(1f);
			if (pressed){
				if (!text_shodow){
					paint.setStyle(Style.STROKE);
				} else
				{
					paint.setStyle(Style.FILL_AND_STROKE);
				}
			} else {
				if (MainActivity.width<800) {
					paint.setStyle(Style.FILL);
				} else {
					paint.setStyle(Style.FILL_AND_STROKE);
				}
			}
			if (need_recal_text){
				need_recal_text=false;
				recalcText();
			}
			if (text_shodow) {
				paint.setColor(0xff000000);
				// The shadow is drawn first in black, offset by a tenth of the text size, so the
				// coloured text lands on top.
				int sh_dx=(int)(text_size*0.1f);
				for (int i = 0; i < strs.length; i++) {
					if (strs[i]!=null)
						canvas.drawText(strs[i], strs_pos_x[i]+sh_dx, strs_pos_y[i]+sh_dx, paint);
				}
			}

			if (enabled) {
				paint.setColor(enabl_text_color);
			} else
			{
				paint.setColor(disabl_text_color);
			}
			for (int i=0;i<strs.length;i++){
				if (strs[i]!=null)
					canvas.drawText(strs[i],strs_pos_x[i],strs_pos_y[i],paint);
			}
		}
	}		
}
