/*
 * Shows a book card with a title, a thumbnail button and a go-to button, inflated from a layout
 * resource. Each constructor inflates the layout into this frame before looking up the three child
 * views, so those lookups find them. The view carries a book ID and a target type for a click
 * listener to read. setOnClickListener routes clicks on both buttons to one listener, with this
 * view as the source.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belroto.meb.R;

public class GoToBookView extends FrameLayout {
	/**
	 * Value stored by setTargetType and returned by getTargetType for click handlers to branch on.
	 */
	public enum GoToTargetType
	{
		BOOK_IN_SHELF,
		BOOK_IN_STORE
	};
	
	private TextView     titleTextView;
	private ImageButton  thumbnailButton;
	private Button       gotoButton;
	private GoToTargetType targetType;

	private String bookIDStr;
	
	private View.OnClickListener onClickListener;
	
	public GoToBookView(Context context) {
		super(context);

		// Inflation must come first; initInstances looks up children that exist only after it.
		initInflate();
		initInstances();
	}

	public GoToBookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initInflate();
		initInstances();
		initWithAttrs(attrs);
	}

	public GoToBookView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initInflate();
		initInstances();
		initWithAttrs(attrs);
	}

	private void initWithAttrs(AttributeSet attrs){
	}
	
	private void initInflate() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated children directly to this FrameLayout as their root.
		layoutInflater.inflate(R.layout.go_to_book_view, this);
	}
	
	private void initInstances() {
		titleTextView      = (TextView)     findViewById(R.id.title);
		thumbnailButton    = (ImageButton)  findViewById(R.id.bookThumbnailButton);
		gotoButton   	   = (Button)		findViewById(R.id.goToButton);	
	}
	
	public String getBookID() {
		return bookIDStr;
	}

	public GoToTargetType getTargetType() {
		return targetType;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Multiplies fixed base sizes by the given factors. With scale 1.5, the thumbnail becomes
	 * 135x180 px with a left margin of 48, and the go-to button becomes 112x36. Text sizes are 24
	 * dip times height_scale for the title and 24 dip times width_scale for the button.
	 */
	public void scaleUIElements(float scale, float width_scale, float height_scale )
	{
		// title 
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24*height_scale);
		((ViewGroup.MarginLayoutParams)titleTextView.getLayoutParams()).setMargins( (int)(8*scale), 0, (int)(8*scale), (int)(5*scale));
		
		// thumbnailButton
		thumbnailButton.getLayoutParams().width = (int)(90*scale);
		thumbnailButton.getLayoutParams().height = (int)(120*scale);

		// gotoButton
		gotoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24*width_scale);
		gotoButton.getLayoutParams().width = (int)(75*scale);
		gotoButton.getLayoutParams().height = (int)(24*scale);
		
		((ViewGroup.MarginLayoutParams)thumbnailButton.getLayoutParams()).setMargins( (int)(32*scale), 0,0,0);
	}
	
	
	public void setBookID(String bookIDStr) {
		this.bookIDStr = bookIDStr;
	}

	public void setGotoButtonText(String text) {
		gotoButton.setText(text);
	}
	
	@Override
	public void setOnClickListener (View.OnClickListener listener) {
		
		this.onClickListener = listener;
		// Clicks on either button go to the stored listener with this GoToBookView as the view, so
		// it can read getBookID and getTargetType. The field is read at click time, so a later
		// call replaces the target. super is not called, so the frame itself gets no listener.
		this.thumbnailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickListener.onClick(GoToBookView.this);
			}
		});
		this.gotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickListener.onClick(GoToBookView.this);
			}
		});
	}

	public void setTargetType(GoToTargetType targetType) {		
		this.targetType = targetType;
	}

	public void setThumbnailImage(Bitmap btp) {
		thumbnailButton.setImageBitmap(btp);
	}

	public void setTitle(String name) {
		titleTextView.setText(name);
	}

	/**
	 * Applies one typeface to the title and the go-to button; the thumbnail shows no text.
	 */
	public void setTypeface(Typeface typeFace) {			
		titleTextView.setTypeface(typeFace);
		gotoButton.setTypeface(typeFace);
	}	
}
