/*
 * Makes a Button whose background is a rounded-rectangle state list built from three colors and a
 * corner radius. Those values come from RoundRectButton styleable attributes, or from black with
 * radius 2 when no attributes are given. A StateListDrawable uses the first entry whose states
 * match, so pressed is checked before disabled, and the empty set at the end catches every other
 * state. setBackgroundColor can be called later to rebuild all three shapes with new colors,
 * reusing the radius read at construction.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.belroto.meb.R;

public class RoundRectButton extends Button {
	private int bgColor = Color.BLACK;
	private int pressed_bgColor = Color.BLACK;
	private int disable_bgColor = Color.BLACK;
	private float radius = 2.0f;
	
	public RoundRectButton(Context context) {
		super(context);
		init(null);
	}

	public RoundRectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RoundRectButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	/**
	 * Attributes are read by index 0 to 3, so their order must match the styleable declaration. A
	 * missing color falls back to red, the pressed and disabled colors fall back to that result,
	 * and a missing radius becomes 2.
	 */
	private void init(AttributeSet attrs) {
		setWillNotDraw(false);
		
		if (attrs != null) {
			TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RoundRectButton, 0, 0);
			try {
				bgColor = typedArray.getColor(0, Color.RED);
				pressed_bgColor = typedArray.getColor(1, bgColor);
				disable_bgColor = typedArray.getColor(2, bgColor);
				radius = typedArray.getDimension(3, 2.0f);
			} finally {
				// recycle sits in finally so the TypedArray is returned even if a read throws.
				typedArray.recycle();
			}
		}
		// Applies the background straight away, so a button built without attributes still shows
		// the black defaults.
		setBackgroundColor(bgColor, pressed_bgColor, disable_bgColor);
	}
	
	public void setBackgroundColor(int bgColor, int pressed_bgColor, int disable_bgColor) {
		this.bgColor = bgColor;
		this.pressed_bgColor = pressed_bgColor;
		this.disable_bgColor = disable_bgColor;

		float radius = this.radius;
		new RoundRectShape(new float[] {
			radius, radius, radius, radius, radius, radius, radius, radius
		}, null, null);
				
		/* 1. Create a normal shape */
			GradientDrawable normal = new GradientDrawable();
			normal.setShape(GradientDrawable.RECTANGLE);
			normal.setCornerRadius(radius);
			// Normal and pressed shapes are outlined in the pressed color, and the disabled shape
			// is outlined in bgColor, each with a 1-pixel stroke.
			normal.setStroke(1, pressed_bgColor);
			normal.setColor(bgColor);
		/* 1-end */
		/* 2. Create a pressed shape */
			GradientDrawable pressed = new GradientDrawable();
			pressed.setShape(GradientDrawable.RECTANGLE);
			pressed.setCornerRadius(radius);
			pressed.setStroke(1, pressed_bgColor);
			pressed.setColor(pressed_bgColor);
		/* 2-end */
		/* 3. Create a disabled shape */
			GradientDrawable disable = new GradientDrawable();
			disable.setShape(GradientDrawable.RECTANGLE);
			disable.setCornerRadius(radius);
			disable.setStroke(1, bgColor);
			disable.setColor(disable_bgColor);
		/* 3-end */
		/* 4. Create state drawable */
			StateListDrawable sld = new StateListDrawable();
			
			// Because pressed is matched first, a disabled view that still reports the pressed
			// state shows the pressed shape.
			sld.addState(new int[] { android.R.attr.state_pressed },pressed);
			sld.addState(new int[] { -android.R.attr.state_enabled },disable);
			sld.addState(new int[] { },normal);
		/* 4-end */
			if(Build.VERSION.SDK_INT >= 16) //android 4.1
				setBackground(sld);
			else setBackgroundDrawable(sld);
	}
	
	
}
