/*
 * Shows the launchable apps as a four-column grid, 16 to a page, with next and previous buttons,
 * horizontal flings and two key codes that all turn pages. Each page turn runs loadAppPage to
 * rebuild the apps list for the new page and recompute pageCount, then setupGridView to attach a
 * fresh adapter over that list. The adapter and the click listener read the activity's
 * package-private apps and packageManager fields, so those must be filled before the grid is set
 * up or clicked. turnPage keeps currentPage within 1..pageCount and sets the buttons and indicator
 * text to match.
 */
package com.belroto.meb.eink;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.RowInfo;

public class EinkGetApplication extends ASKActivity implements
		GestureDetector.OnGestureListener, View.OnKeyListener {

	private GridView gridView;

	ImageView appIcon;
	TextView appName;
	/**
	 * Holds only the entries of the current page, rebuilt by loadAppPage.
	 */
	List<RowInfo> apps;
	PackageManager packageManager;

	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;

	private ImageButton nextButton;
	private ImageButton prevButton;
	private TextView pageIndicator;

	/**
	 * 1-based page number, kept between 1 and pageCount by turnPage.
	 */
	private int currentPage = 1;
	private int pageCount = 1;

	/**
	 * Must run after loadAppPage, because the new adapter wraps the apps list as it stands.
	 */
	private void setupGridView() {

		gridView = (GridView) findViewById(R.id.apps_grid_view);
		gridView.setNumColumns(4);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gridView
				.getLayoutParams();

		// Horizontal margins of 30 dp each, converted to pixels; top and bottom stay 0.
		layoutParams.setMargins(
				(int) (30.0f * GlobalVariables.dpToPx(1.0f, this)),
				0,
				(int) (30.0f * GlobalVariables.dpToPx(1.0f, this)), 0);

		final AppListAdapter adapter = new AppListAdapter(
				EinkGetApplication.this, EinkGetApplication.this,
				R.layout.eink_list_application, apps);

		gridView.setAdapter(adapter);

	}

	/**
	 * Queries every launcher activity each time and keeps only those whose running index falls in
	 * the page's window, so all apps are counted to set pageCount.
	 */
	private void loadAppPage(int page) {

		packageManager = getPackageManager();
		apps = new ArrayList<RowInfo>();

		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> availableActivities = packageManager
				.queryIntentActivities(i, 0);

		int j = 0;
		for (ResolveInfo ri : availableActivities) {

			RowInfo app = new RowInfo();
			app.title = ri.loadLabel(packageManager);
			app.subtitle = ri.activityInfo.packageName;
			app.icon = ri.activityInfo.loadIcon(packageManager);

			// keep only the 16 apps belonging to the requested page
			if (j >= ((page - 1) * 16)
					&& j <= (((page) * 16) - 1)) {
				apps.add(app);
			}

			j++;
		}

		// Rounds up: 37 apps give 37 / 16 = 2 with remainder 5, so pageCount becomes 3; with no
		// apps, pageCount is 0.
		pageCount = j / 16;
		if (j % 16 != 0) {
			pageCount++;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The no-title feature has to be requested before the content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_apps_list);

		@SuppressWarnings("unused")
		View rootView = findViewById(R.id.einkGetApplication);

		nextButton = (ImageButton) findViewById(R.id.nextApplicationPage);
		prevButton = (ImageButton) findViewById(R.id.prevApplicationPage);

		pageIndicator = (TextView) findViewById(R.id.currentPageTextView);

		// Page 1 is loaded before the grid is set up so the adapter has its list; only page 1
		// exists at start, so the previous button is hidden.
		loadAppPage(currentPage);
		setupGridView();

		if (pageCount != 1) {
			pageIndicator.setText("  1/" + pageCount + " >");
		} else {
			nextButton.setVisibility(View.INVISIBLE);
		}

		prevButton.setVisibility(View.INVISIBLE);

		// Initializing the gesture detector
		gestureDetector = new GestureDetector(this);

		// Declaring and initializing scale gesture detector as needed
		ScaleGestureDetector scaleGestureDetector;
		scaleGestureDetector = new ScaleGestureDetector(getBaseContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener());

		// Declaring and initializing scroller as needed
		Scroller scroller;
		scroller = new Scroller(getBaseContext());

		// Assigning the gesture detector to the grid view; the grid view will
		// now respond to gestures captured by detector
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		gridView.setOnTouchListener(touchListener);

		// Item click listener
		gridView.setOnItemClickListener(new AppItemClickListener(this));
		gridView.setOnKeyListener(this);

		nextButton.setOnClickListener(new NextPageClickListener(this));
		prevButton.setOnClickListener(new PrevPageClickListener(this));

	}

	/**
	 * Steps the page only when not already at the end in that direction, reloading and rebinding
	 * the grid only on a real change.
	 */
	void turnPage(boolean next) {

		boolean change = false;

		if (next) {
			if (currentPage != pageCount) {
				currentPage++;
				change = true;
			}
		} else {
			if (currentPage != 1) {
				currentPage--;
				change = true;
			}
		}

		if (change) {
			loadAppPage(currentPage);
			setupGridView();
		}

		// Button visibility and indicator arrows follow the position: with 3 pages, page 1 shows "
		// 1/3 >", page 2 "< 2/3 >", page 3 "< 3/3  ".
		if ((currentPage == 1) && (pageCount == 1)) {
			nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			pageIndicator.setText("  1/1  ");
		} else if (currentPage == 1) {
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			pageIndicator.setText("  " + currentPage + "/" + pageCount + " >");
		} else {
			if (currentPage == pageCount) {
				nextButton.setVisibility(View.INVISIBLE);
				prevButton.setVisibility(View.VISIBLE);
				pageIndicator.setText("< " + currentPage + "/" + pageCount
						+ "  ");
			} else {
				nextButton.setVisibility(View.VISIBLE);
				prevButton.setVisibility(View.VISIBLE);
				pageIndicator.setText("< " + currentPage + "/" + pageCount
						+ " >");
			}
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		float startY = e1.getY();
		float endY = e2.getY();
		float startX = e1.getX();
		float endX = e2.getX();

		// A fling to the right (end X greater than start X) goes back a page; any other fling,
		// including a purely vertical one, goes forward.
		if (endX - startX > 0) {
			turnPage(false);
		} else {
			turnPage(true);
		}

		gridView.setFocusableInTouchMode(true);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Key code 92 turns back and 93 forward, only on key down; both return true on key up too,
		// so the grid never handles them itself.
		switch (keyCode) {
		case 92:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				turnPage(false);
			return true;
		case 93:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				turnPage(true);
			return true;
		}
		return false;

	}
}
