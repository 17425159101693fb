/*
 * A TextView that truncates its text to maxLines itself and appends "...", notifying listeners
 * only when the truncated state flips. Each outside text change saves the full text and marks the
 * view stale. The next onDraw lays out the full text with a StaticLayout at the content width,
 * cuts it, and sets the result while programmaticChange is raised, so onTextChanged does not
 * overwrite fullText. Calls to setEllipsize are ignored.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

	  private static final String ELLIPSIS = "...";

	  public interface EllipsizeListener {
	    void ellipsizeStateChanged(boolean ellipsized);
	  }

	  private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	  private boolean isEllipsized;
	  /**
	   * Set by outside text changes and by setMaxLines; cleared at the end of resetText.
	   */
	  private boolean isStale;
	  /**
	   * Raised only while resetText calls setText, so the view's own truncated text is not taken
	   * as new full text.
	   */
	  private boolean programmaticChange;
	  private String fullText;
	  /**
	   * -1 means no limit and skips truncation; only the one-argument constructor leaves it at -1.
	   */
	  private int maxLines = -1;
	  /**
	   * Mirrors the view's spacing, through setLineSpacing, so that working layouts wrap exactly
	   * as the drawn text does.
	   */
	  private float lineSpacingMultiplier = 1.0f;
	  private float lineAdditionalVerticalPadding = 0.0f;

	  public EllipsizingTextView(Context context) {
	    super(context);
	  }

	  public EllipsizingTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    final TypedArray a =
	        context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
	    // Reads maxLines from XML, defaulting to 2 when it is absent.
	    setMaxLines(a.getInt(0, 2));
	    a.recycle();
	  }

	  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	   
	    final TypedArray a =
	        context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
	    setMaxLines(a.getInt(0, 2));
	    a.recycle();
	  }

	  public void addEllipsizeListener(EllipsizeListener listener) {
	    if (listener == null) {
	      throw new NullPointerException();
	    }
	    ellipsizeListeners.add(listener);
	  }

	  private Layout createWorkingLayout(String workingText) {
	    // The width excludes horizontal padding, matching the area the text is drawn in.
	    return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() -
	        getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
	        lineAdditionalVerticalPadding, false /* includepad */);
	  }

	  @Override
	  public int getMaxLines() {
	    return maxLines;
	  }

	  public boolean isEllipsized() {
	    return isEllipsized;
	  }

	  @Override
	  protected void onDraw(Canvas canvas) {
	 
	    // Truncation waits until draw time, when getWidth reflects the real layout.
	    if (isStale) {
	      // Calls the superclass directly, because the override below ignores setEllipsize,
	      // turning off the platform ellipsis.
	      super.setEllipsize(null);
	      resetText();
	    }
	    super.onDraw(canvas);
	  }

	  @Override
	  protected void onTextChanged(CharSequence text, int start, int before, int after) {
	    super.onTextChanged(text, start, before, after);
	    if (!programmaticChange) {
	      fullText = text.toString();
	      isStale = true;
	    }
	  }

	  private void resetText() {
		int maxLines = getMaxLines();
	    String workingText = fullText;
	    boolean ellipsized = false;
	    if (maxLines != -1) {
	      Layout layout = createWorkingLayout(workingText);
	      if (layout.getLineCount() > maxLines) {
	        try {
	          // Cuts at the end of line maxLines - 1 (zero-based); with maxLines 2 that is the end
	          // of the second line. If this throws, workingText stays the full text.
	          workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
	        } catch (Exception e) {
	        }
	        // shorten two characters at a time until the text with ellipsis fits
	        while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines
	            && workingText.length() - 2 >= 0) {
	          workingText = workingText.substring(0, workingText.length() - 2);
	        }
	        workingText = workingText + ELLIPSIS;
	        ellipsized = true;
	      }
	    }
	    
	    
	    // Calls setText only when the text differs from what is shown.
	    if (!workingText.equals(getText())) {
	      programmaticChange = true;
	      try {
	    	  setText(workingText);
	    	  
	      } finally {
	        // The finally block lowers the flag even if setText throws, so later outside edits are
	        // still recorded.
	        programmaticChange = false;
	      }
	    }
	    
	    isStale = false;
	    // Listeners hear only transitions, not every recalculation.
	    if (ellipsized != isEllipsized) {
	      isEllipsized = ellipsized;
	      for (EllipsizeListener listener : ellipsizeListeners) {
	        listener.ellipsizeStateChanged(ellipsized);
	      }
	    }
	    
	  }

	  public void removeEllipsizeListener(EllipsizeListener listener) {
	    ellipsizeListeners.remove(listener);
	  }

	  @Override
	  public void setEllipsize(TextUtils.TruncateAt where) {
	    // Ellipsize settings are not respected
	  }

	  @Override
	  public void setLineSpacing(float add, float mult) {
	    this.lineAdditionalVerticalPadding = add;
	    this.lineSpacingMultiplier = mult;
	    super.setLineSpacing(add, mult);
	  }

	  @Override
	  public void setMaxLines(int maxlines) {
	    super.setMaxLines(maxlines);
	    this.maxLines = maxlines;
	    // Marks the text stale so that it is cut again at the new limit on the next draw.
	    isStale = true;
	  }

}
