package com.belroto.meb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CenteredRadioImageButton extends RadioButton {
    private Drawable buttonDrawable = null;
    
    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        buttonDrawable = attributes.getDrawable(1);
        attributes.recycle();
        
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null){

             //Set the state of the Drawable
             //Drawable.setState() can take an empty state set to select the default "background" state.
             buttonDrawable.setState(getDrawableState());

             //Get the drawable image size
             int dw = buttonDrawable.getIntrinsicWidth();
             int dh = buttonDrawable.getIntrinsicHeight();

             //Get the image view's size
             int width = getWidth();
             int height = getHeight();

             float scale, redundant_dx, redundant_dy;

             if (dw <= width && dh <= height) {
                  /* The drawable fits inside the View, so keep its size. */
                  scale = 1.0f;
             } 
             else {
                  /* The drawable is bigger than the View in some direction, so scale it down.  */
                  scale = Math.min((float) width / (float) dw, (float) height / (float) dh);
             }

             float dx = 0, dy = 0;
             //Get the remaining space
             redundant_dx = width - (dw * scale);
             redundant_dy = height - (dh * scale);
             //Reduce to the half the unused space of the x/y axis
             //so that the image will appear in the center
             dx = (redundant_dx * 0.5f) + 0.5f;
             dy = (redundant_dy * 0.5f) + 0.5f;

             int l = (int) ((0 * scale) + dx);
             int t = (int) ((0 * scale) + dy);
             int r = (int) (l + (dw * scale));
             int b = (int) ((dh * scale) + t);

             buttonDrawable.setBounds(l, t, r, b);

             buttonDrawable.draw(canvas);
        }
   }
    
}
