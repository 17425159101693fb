/*
 * Builds the rows of a book shelf list, where each row shows one book, a pack of books, a
 * back-from-pack button, a spacer, or a loading cell. The row kind comes from sentinel book ids in
 * the list: -1 is loading, -5 a pack, -6 the back button, -7 a margin row, and a positive id a
 * real book. getView inflates or reuses a row, caches its widgets in a BookRowHolder kept as the
 * view's tag, and then binds titles, badges, download progress, cover art and click handlers. The
 * adapter reads mode flags (restoreMode, deleteMode, selectionMode) and the selectedItems list
 * from its base class, and forwards every user action to the hosting activity, which it casts to
 * MyCloudActivity, EinkActivity or ASKActivity.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyCloudActivity;
import com.belroto.meb.R;
import com.belroto.meb.eink.EinkActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * List adapter for the shelf rows; the host activity must be a MyCloudActivity when restoreMode is
 * on, and an EinkActivity and ASKActivity otherwise, or the casts in getView and the click
 * handlers throw ClassCastException.
 */
public final class BookListAdapter3 extends BookListAdapter {

	private final Activity activity;
	/**
	 * Rows shown by the list, indexed by the position passed to getView; click handlers read it
	 * again at click time, so they act on whatever entry is at that position then.
	 */
	private final ArrayList<Book2> items;
	/**
	 * Full set that selectAll copies into selectedItems; it can differ from items, for example
	 * when items holds only one pack's contents.
	 */
	private final ArrayList<Book2> sourceItems;

	/**
	 * Loads both fonts from the app assets and works out the scale factors that every size in
	 * getView is multiplied by, so it must run before any row is built.
	 */
	public BookListAdapter3(Activity activity, ArrayList<Book2> items,
			ArrayList<Book2> sourceItems) {
		super(activity, items);

		this.activity = activity;
		this.items = items;
		this.sourceItems = sourceItems;

		regularTypeface = Typeface.createFromAsset(activity.getAssets(),
				FontUtil.regularFontPath);
		titleTypeface = Typeface.createFromAsset(activity.getAssets(),
				FontUtil.boldFontPath);

		// Tablets shrink every row dimension to 80 percent. For example, a widthScale of 1 and a
		// one-dp pixel size of 2 give a layoutScale of 2.0 on a phone and 1.6 on a tablet.
		float resolutionRatio = 1F;
		if (GlobalVariables.isTablet(activity)) {
			resolutionRatio = 0.8F;
		} else {
			resolutionRatio = 1F;
		}

		scaleFactor = GlobalVariables.dpToPx(1, activity);
		layoutScale = resolutionRatio
				* (FontUtil.getWidthScale(1, activity) * scaleFactor);
		// Both text scales build on layoutScale, so a tablet's text shrinks by the same 0.8 ratio
		// as its layout.
		textScale = layoutScale * FontUtil.getSmallDensityScale(1, activity);
		smallTextScale = layoutScale * FontUtil.getDensityScale(1, activity);
	}

	/**
	 * Replaces the selection list, not the displayed rows; a null argument is ignored and leaves
	 * the current selection in place.
	 */
	public void replaceItems(ArrayList<Book2> newList) {
		if (newList != null) {
			this.selectedItems = newList;
		}
	}

	/**
	 * Selects every entry of sourceItems rather than only the visible items, reusing the existing
	 * selection list when there is one, then redraws so the check marks appear.
	 */
	@Override
	public void selectAll() {
		if (selectedItems == null) {
			selectedItems = new ArrayList<Book2>();
		} else {
			selectedItems.clear();
		}
		selectedItems.addAll(sourceItems);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		BookRowHolder holder;

		// 初始化视图
		if (convertView == null) {

			// A new view gets a new holder; the id sentinel decides whether to build the loading
			// cell or inflate the full row layout.
			holder = new BookRowHolder();

			if (items.get(position).getBookId() == -1) {
				convertView = createLoadingView();
				convertView.setContentDescription("BookCellLoadingLayout");
				// The loading cell only records its rowType; none of the widget fields are filled,
				// so later code must never touch them for this kind.
				holder.rowType = new String("BookCellLoadingLayout");

			} else {

				convertView = layoutInflater.inflate(
						R.layout.mybookrowlayout, parent, false);
				holder.firstLineLabel = (TextView) convertView
						.findViewById(R.id.firstLineLabel);
				holder.secondLineLabel = (TextView) convertView
						.findViewById(R.id.secondLineLabel);
				holder.coverIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.spinner = (ProgressBar) convertView
						.findViewById(R.id.spinner);
				// The per-row spinner starts hidden; nothing in getView shows it again.
				holder.spinner.setVisibility(View.INVISIBLE);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
				holder.deleteButton.setBackgroundColor(Color.TRANSPARENT);

				holder.badgeImage = (ImageView) convertView
						.findViewById(R.id.ImageViewBadge);
				holder.sampleImage = (ImageView) convertView
						.findViewById(R.id.ImageViewSample);
				holder.expireBadge = (ImageView) convertView
						.findViewById(R.id.ImageViewExpireBadge);
				holder.checkImage = (ImageView)convertView.findViewById(R.id.checkImageView);
				holder.deleteForeverButton = (ImageButton) convertView.findViewById(R.id.deleteForeverButton);
				holder.coverContainer = (RelativeLayout) convertView.findViewById(R.id.coverBookContainer);
				// contentTable is looked up only here and in the reinflate branch below, and those
				// are the only paths that can create the back-button and margin rows that hide it.
				holder.contentTable = (TableLayout) convertView.findViewById(R.id.contentTableLayout);
				
				holder.deleteForeverButton.setBackgroundColor(Color.TRANSPARENT);

				// borrowButton and openButton point to the same view, buttonOpen, and
				// altDownloadButton and downloadButton both point to buttonDownload, so text and
				// listener changes made through either name land on one button.
				holder.borrowButton = (Button) convertView.findViewById(R.id.buttonOpen);
				holder.altDownloadButton = (Button) convertView.findViewById(R.id.buttonDownload);

				holder.openButton = (Button) convertView
						.findViewById(R.id.buttonOpen);
				holder.downloadButton = (Button) convertView
						.findViewById(R.id.buttonDownload);

				holder.downloadProgress = (ProgressBar) convertView
						.findViewById(R.id.progressBarDownload);
				holder.downloadStatusLabel = (TextView) convertView
						.findViewById(R.id.TextViewDownloadStatus);

				holder.seriesIssueLabel = (TextView)convertView.findViewById(R.id.seriesIssueNumber);
				// Set Gui Layout
				holder.seriesIssueLabel.getLayoutParams().width = (int)(15*layoutScale);
				holder.seriesIssueLabel.getLayoutParams().height = (int)(15*layoutScale);
				holder.seriesIssueLabel.setTextSize(17*textScale);
				holder.seriesIssueLabel.setTextColor(Color.WHITE);
				holder.seriesIssueLabel.setGravity(Gravity.CENTER);

				holder.loadingLabel = (TextView) convertView
						.findViewById(R.id.loadingbook);
				holder.loadingLabel.getLayoutParams().height = (int) (90 * layoutScale);
				holder.loadingLabel.getLayoutParams().width = (int) (75 * layoutScale);
				holder.loadingLabel.setPadding((int) (5 * layoutScale), (int) (30 * layoutScale), (int) (5 * layoutScale), 0);
				holder.loadingLabel.setBackgroundColor(Color.LTGRAY);

				holder.firstLineLabel.setTypeface(titleTypeface);
				if("ASK".equals(AppConfig.vendorCode)){
					holder.firstLineLabel.setTextColor(Color.BLACK);
				}
				holder.secondLineLabel.setTypeface(regularTypeface);
				holder.openButton.setTypeface(regularTypeface);
				holder.downloadButton.setTypeface(regularTypeface);

				holder.coverIcon.getLayoutParams().width = (int) (75 * layoutScale);
				holder.coverIcon.getLayoutParams().height = (int) (90 * layoutScale);
				
				holder.badgeImage.getLayoutParams().width = (int) (25 * layoutScale);
				holder.badgeImage.getLayoutParams().height = (int) (25 * layoutScale);
				holder.sampleImage.getLayoutParams().width = (int) (25 * layoutScale);
				holder.sampleImage.getLayoutParams().height = (int) (25 * layoutScale);
				holder.expireBadge.getLayoutParams().height = (int) (25 * layoutScale);
				holder.expireBadge.getLayoutParams().width = (int) (25 * layoutScale);
				holder.checkImage.getLayoutParams().height = (int)(20*layoutScale);
				holder.checkImage.getLayoutParams().width = (int)(20*layoutScale);

				// Label text sizes come from the main tab activity's textScale and scale, not this
				// adapter's fields, so GlobalVariables.mainTabActivity must already be set when a
				// row is built.
				holder.firstLineLabel.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 18	* GlobalVariables.mainTabActivity.textScale);
				holder.firstLineLabel.getLayoutParams().height = (int) (18 * GlobalVariables.mainTabActivity.scale);
				holder.secondLineLabel.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 18 * GlobalVariables.mainTabActivity.textScale);
				holder.secondLineLabel.getLayoutParams().height = (int) (18 * GlobalVariables.mainTabActivity.scale);

				holder.openButton.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 25	* GlobalVariables.mainTabActivity.textScale);
				holder.openButton.getLayoutParams().width = (int) (55
						* layoutScale);
				holder.openButton.getLayoutParams().height = (int) (20
						* layoutScale);

				holder.downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						25 * GlobalVariables.mainTabActivity.textScale);
				holder.downloadButton.getLayoutParams().width = (int) (55
						* layoutScale);
				holder.downloadButton.getLayoutParams().height = (int) (20
						* layoutScale);

				holder.downloadStatusLabel.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 15 * GlobalVariables.mainTabActivity.textScale);
				holder.downloadStatusLabel.setTextColor(activity.getResources()
						.getColor(R.color.app_theme_shelf_text_color));
				holder.downloadStatusLabel.getLayoutParams().height = (int) (15
						* GlobalVariables.mainTabActivity.scale);
				// Casting to RelativeLayout.LayoutParams assumes the status label's parent in
				// mybookrowlayout is a RelativeLayout; any other parent throws here.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.downloadStatusLabel
						.getLayoutParams();
				layoutParams.setMargins(0, (int) (3 * layoutScale), 0, 0);
				holder.downloadStatusLabel.setTypeface(regularTypeface);

				holder.coverContainer.getLayoutParams().width = (int) (45 * layoutScale);

				holder.openButton.setTextColor(Color.WHITE);
				holder.downloadButton.setTextColor(Color.WHITE);

				LinearLayout layoutBg = (LinearLayout) convertView
						.findViewById(R.id.rowBgContainer);
				layoutBg.getLayoutParams().height = (int) (75 * layoutScale);
				layoutBg.setPadding(0, (int) (5 * layoutScale), 0, (int) (5 * layoutScale));

				// The content description doubles as the row-kind tag that the recycled-view
				// checks read, so it must always agree with holder.rowType.
				if (items.get(position).getBookId() == -5) {
					convertView.setContentDescription("BookCellBookPackLayout");
					holder.rowType = new String("BookCellBookPackLayout");
				} else if (items.get(position).getBookId() == -6) {
					convertView.setContentDescription("BookCellBackButtonLayout");
					holder.rowType = new String("BookCellBackButtonLayout");
				} else if (items.get(position).getBookId() == -7) {
					convertView.setContentDescription("BookCellRowMarginLayout");
					holder.rowType = new String("BookCellRowMarginLayout");
				} else {
					convertView.setContentDescription("BookCellRowLayout");
					holder.rowType = new String("BookCellRowLayout");
				}
			}

			// Storing the holder as the tag is what lets a later call reuse this view without
			// repeating the findViewById lookups.
			convertView.setTag(holder);

			new StringBuilder("getView desc ").append(convertView.getContentDescription());
			GlobalVariables.logDebug();
			new StringBuilder("getView type ").append(holder.rowType);
			GlobalVariables.logDebug();

		} else {
			// view already defined, retrieve view holder
			new StringBuilder("getView desc ").append(convertView.getContentDescription());
			GlobalVariables.logVerbose();

			// A new, empty holder is made for the recycled view. Only the reuse branch further
			// down replaces it with the one stored in the tag; every other branch fills it from a
			// freshly built view.
			holder = new BookRowHolder();

			// Asks the base-class predicates whether the recycled view's description fits the
			// current id as a plain, back-button or margin row. If any of them says yes, the else
			// branch below reinflates a full row anyway. Only when all three say no are the
			// loading, pack and plain-reuse cases tried.
			if (!(isPlainRow(convertView.getContentDescription(), items
					.get(position).getBookId()))
					&& !(isBackButtonRow(convertView.getContentDescription(), items
							.get(position).getBookId()))
					&& !(isMarginRow(convertView.getContentDescription(), items
							.get(position).getBookId()))) {
				// Switching to a loading cell throws the recycled view away and builds a new one.
				if (isLoadingRow(convertView.getContentDescription(), items
						.get(position).getBookId())) {
					convertView = createLoadingView();
					convertView.setContentDescription("BookCellLoadingLayout");
					holder.rowType = new String("BookCellLoadingLayout");
					convertView.setTag(holder);

				} else if (isBookPackRow(convertView.getContentDescription(),
						items.get(position).getBookId())) {
					// Pack rows inflated here use a 100-unit cover height instead of the 90 used
					// on the first-creation path, and start with the open button hidden until
					// binding shows it.
					convertView = layoutInflater.inflate(
							R.layout.mybookrowlayout, parent, false);
					holder.firstLineLabel = (TextView) convertView
							.findViewById(R.id.firstLineLabel);
					holder.secondLineLabel = (TextView) convertView
							.findViewById(R.id.secondLineLabel);
					holder.coverIcon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.spinner = (ProgressBar) convertView
							.findViewById(R.id.spinner);
					holder.spinner.setVisibility(View.INVISIBLE);
					holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
					holder.deleteButton.setBackgroundColor(Color.TRANSPARENT);

					holder.badgeImage = (ImageView) convertView
							.findViewById(R.id.ImageViewBadge);
					holder.sampleImage = (ImageView) convertView
							.findViewById(R.id.ImageViewSample);
					holder.expireBadge = (ImageView) convertView
							.findViewById(R.id.ImageViewExpireBadge);
					holder.checkImage = (ImageView)convertView.findViewById(R.id.checkImageView);
					holder.deleteForeverButton = (ImageButton) convertView.findViewById(R.id.deleteForeverButton);
					holder.coverContainer = (RelativeLayout) convertView.findViewById(R.id.coverBookContainer);
					holder.seriesIssueLabel = (TextView)convertView.findViewById(R.id.seriesIssueNumber);
					holder.deleteForeverButton.setBackgroundColor(Color.TRANSPARENT);
					
					holder.loadingLabel = (TextView) convertView.findViewById(R.id.loadingbook);
					holder.loadingLabel.getLayoutParams().height = (int) (90 * layoutScale);
					holder.loadingLabel.getLayoutParams().width = (int) (75 * layoutScale);
					holder.loadingLabel.setPadding((int) (5 * layoutScale), (int) (30 * layoutScale), (int) (5 * layoutScale), 0);
					holder.loadingLabel.setBackgroundColor(Color.LTGRAY);
					
					holder.borrowButton = (Button) convertView.findViewById(R.id.buttonOpen);
					holder.altDownloadButton = (Button) convertView.findViewById(R.id.buttonDownload);
					holder.openButton = (Button) convertView
							.findViewById(R.id.buttonOpen);
					holder.downloadButton = (Button) convertView
							.findViewById(R.id.buttonDownload);
					holder.downloadProgress = (ProgressBar) convertView
							.findViewById(R.id.progressBarDownload);
					holder.downloadStatusLabel = (TextView) convertView
							.findViewById(R.id.TextViewDownloadStatus);

					holder.firstLineLabel.setTypeface(titleTypeface);
					if("ASK".equals(AppConfig.vendorCode)){
						holder.firstLineLabel.setTextColor(Color.BLACK);
					}
					holder.secondLineLabel.setTypeface(regularTypeface);
					holder.openButton.setTypeface(regularTypeface);
					holder.downloadButton.setTypeface(regularTypeface);

					holder.coverIcon.getLayoutParams().width = (int) (75 * layoutScale);
					holder.coverIcon.getLayoutParams().height = (int) (100 * layoutScale);
					
					holder.badgeImage.getLayoutParams().width = (int) (25 * layoutScale);
					holder.badgeImage.getLayoutParams().height = (int) (25 * layoutScale);
					holder.sampleImage.getLayoutParams().width = (int) (25 * layoutScale);
					holder.sampleImage.getLayoutParams().height = (int) (25 * layoutScale);
					holder.expireBadge.getLayoutParams().height = (int) (25 * layoutScale);
					holder.expireBadge.getLayoutParams().width = (int) (25 * layoutScale);
					holder.checkImage.getLayoutParams().height = (int)(20*layoutScale);
					holder.checkImage.getLayoutParams().width = (int)(20*layoutScale);

					holder.firstLineLabel.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, 18
									* GlobalVariables.mainTabActivity.textScale);
					holder.firstLineLabel
							.getLayoutParams().height = (int) (18 * GlobalVariables.mainTabActivity.scale);
					holder.secondLineLabel.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, 18
									* GlobalVariables.mainTabActivity.textScale);
					holder.secondLineLabel
							.getLayoutParams().height = (int) (18 * GlobalVariables.mainTabActivity.scale);

					holder.openButton.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, 25
									* GlobalVariables.mainTabActivity.textScale);
					holder.openButton.getLayoutParams()
							.width = (int) (55 * layoutScale);
					holder.openButton.getLayoutParams().height = (int) (20 * layoutScale);
					holder.openButton.setVisibility(View.INVISIBLE);

					holder.downloadButton.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP,
							25 * GlobalVariables.mainTabActivity.textScale);
					holder.downloadButton.getLayoutParams().width = (int) (55 * layoutScale);
					holder.downloadButton.getLayoutParams().height = (int) (20 * layoutScale);

					holder.downloadStatusLabel.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, 15
									* GlobalVariables.mainTabActivity.textScale);
					holder.downloadStatusLabel
							.setTextColor(activity.getResources().getColor(
									R.color.app_theme_shelf_text_color));
					holder.downloadStatusLabel
							.getLayoutParams().height = (int) (15 * GlobalVariables.mainTabActivity.scale);
					holder.downloadStatusLabel.setTypeface(regularTypeface);

					holder.coverContainer.getLayoutParams().width = (int) (45 * layoutScale);

					holder.openButton.setTextColor(Color.WHITE);
					holder.downloadButton.setTextColor(Color.WHITE);

					LinearLayout layoutBg = (LinearLayout) convertView
							.findViewById(R.id.rowBgContainer);
					layoutBg.getLayoutParams().height = (int) (75 * layoutScale);
					layoutBg.setPadding(0, (int) (5 * layoutScale), 0,
							(int) (5 * layoutScale));

					convertView.setContentDescription("BookCellBookPackLayout");
					holder.rowType = new String("BookCellBookPackLayout");
					convertView.setTag(holder);
				} else {
					// This is the only path that keeps the recycled view and its stored holder as
					// they are; all the sizing done when that view was created stays in force.
					holder = (BookRowHolder) convertView.getTag();
					new StringBuilder("getView desc ").append(convertView.getContentDescription());
					GlobalVariables.logInfo();
					new StringBuilder("getView type ").append(holder.rowType);
					GlobalVariables.logInfo();
				}
			} else {

				// Builds a full row with every widget looked up, including contentTable, so the
				// back-button and margin binders below can hide it.
				convertView = layoutInflater.inflate(
						R.layout.mybookrowlayout, parent, false);
				holder.firstLineLabel = (TextView) convertView
						.findViewById(R.id.firstLineLabel);
				holder.secondLineLabel = (TextView) convertView
						.findViewById(R.id.secondLineLabel);
				holder.coverIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.spinner = (ProgressBar) convertView
						.findViewById(R.id.spinner);
				holder.spinner.setVisibility(View.INVISIBLE);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
				holder.deleteButton.setBackgroundColor(Color.TRANSPARENT);

				holder.badgeImage = (ImageView) convertView
						.findViewById(R.id.ImageViewBadge);
				holder.sampleImage = (ImageView) convertView
						.findViewById(R.id.ImageViewSample);
				holder.expireBadge = (ImageView) convertView
						.findViewById(R.id.ImageViewExpireBadge);
				holder.checkImage = (ImageView)convertView.findViewById(R.id.checkImageView);
				holder.deleteForeverButton = (ImageButton) convertView.findViewById(R.id.deleteForeverButton);
				holder.coverContainer = (RelativeLayout) convertView.findViewById(R.id.coverBookContainer);
				holder.contentTable = (TableLayout) convertView.findViewById(R.id.contentTableLayout);
				holder.seriesIssueLabel = (TextView)convertView.findViewById(R.id.seriesIssueNumber);
				holder.loadingLabel = (TextView) convertView.findViewById(R.id.loadingbook);
				
				holder.deleteForeverButton.setBackgroundColor(Color.TRANSPARENT);

				holder.borrowButton = (Button) convertView.findViewById(R.id.buttonOpen);
				holder.altDownloadButton = (Button) convertView.findViewById(R.id.buttonDownload);

				holder.openButton = (Button) convertView
						.findViewById(R.id.buttonOpen);
				holder.downloadButton = (Button) convertView
						.findViewById(R.id.buttonDownload);
				holder.downloadProgress = (ProgressBar) convertView
						.findViewById(R.id.progressBarDownload);
				holder.downloadStatusLabel = (TextView) convertView
						.findViewById(R.id.TextViewDownloadStatus);

				holder.firstLineLabel.setTypeface(titleTypeface);
				if("ASK".equals(AppConfig.vendorCode)){
					holder.firstLineLabel.setTextColor(Color.BLACK);
				}
				holder.secondLineLabel.setTypeface(regularTypeface);
				holder.openButton.setTypeface(regularTypeface);
				holder.downloadButton.setTypeface(regularTypeface);

				holder.coverIcon.getLayoutParams().width = (int) (75 * layoutScale);
				holder.coverIcon.getLayoutParams().height = (int) (100 * layoutScale);
				
				holder.badgeImage.getLayoutParams().width = (int) (25 * layoutScale);
				holder.badgeImage.getLayoutParams().height = (int) (25 * layoutScale);
				holder.sampleImage.getLayoutParams().width = (int) (25 * layoutScale);
				holder.sampleImage.getLayoutParams().height = (int) (25 * layoutScale);
				holder.expireBadge.getLayoutParams().height = (int) (25 * layoutScale);
				holder.expireBadge.getLayoutParams().width = (int) (25 * layoutScale);
				holder.checkImage.getLayoutParams().height = (int)(20*layoutScale);
				holder.checkImage.getLayoutParams().width = (int)(20*layoutScale);

				// Set Gui Layout
				holder.seriesIssueLabel.getLayoutParams().width = (int)(15*layoutScale);
				holder.seriesIssueLabel.getLayoutParams().height = (int)(15*layoutScale);
				holder.seriesIssueLabel.setTextSize(17*textScale);
				holder.seriesIssueLabel.setTextColor(Color.WHITE);
				holder.seriesIssueLabel.setGravity(Gravity.CENTER);

				holder.loadingLabel.getLayoutParams().height = (int) (90 * layoutScale);
				holder.loadingLabel.getLayoutParams().width = (int) (75 * layoutScale);
				holder.loadingLabel.setPadding((int) (5 * layoutScale), (int) (30 * layoutScale), (int) (5 * layoutScale), 0);
				holder.loadingLabel.setBackgroundColor(Color.LTGRAY);
				
				holder.firstLineLabel.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 18	* GlobalVariables.mainTabActivity.textScale);
				holder.firstLineLabel.getLayoutParams().height = (int) (18 * GlobalVariables.mainTabActivity.scale);
				holder.secondLineLabel.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 18 * GlobalVariables.mainTabActivity.textScale);
				holder.secondLineLabel.getLayoutParams().height = (int) (18 * GlobalVariables.mainTabActivity.scale);

				holder.openButton.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 25	* GlobalVariables.mainTabActivity.textScale);
				holder.openButton.getLayoutParams().width = (int) (55
						* layoutScale);
				holder.openButton.getLayoutParams().height = (int) (20
						* layoutScale);

				holder.downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						25 * GlobalVariables.mainTabActivity.textScale);
				holder.downloadButton.getLayoutParams().width = (int) (55
						* layoutScale);
				holder.downloadButton.getLayoutParams().height = (int) (20
						* layoutScale);

				holder.downloadStatusLabel.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 15 * GlobalVariables.mainTabActivity.textScale);
				holder.downloadStatusLabel.setTextColor(activity.getResources()
						.getColor(R.color.app_theme_shelf_text_color));
				holder.downloadStatusLabel.getLayoutParams().height = (int) (15
						* GlobalVariables.mainTabActivity.scale);

				holder.downloadStatusLabel.setTypeface(regularTypeface);

				holder.coverContainer.getLayoutParams().width = (int) (45 * layoutScale);

				holder.openButton.setTextColor(Color.WHITE);
				holder.downloadButton.setTextColor(Color.WHITE);

				LinearLayout layoutBg = (LinearLayout) convertView
						.findViewById(R.id.rowBgContainer);
				layoutBg.getLayoutParams().height = (int) (75 * layoutScale);
				layoutBg.setPadding(0, (int) (5 * layoutScale), 0, (int) (5 * layoutScale));

				// Only positive ids, -6 and -7 set a rowType here; any other id leaves
				// holder.rowType unset on this path.
				if (items.get(position).getBookId() > 0) {
					convertView.setContentDescription("BookCellRowLayout");
					holder.rowType = new String("BookCellRowLayout");
				} else if (items.get(position).getBookId() == -6) {
					convertView
							.setContentDescription("BookCellBackButtonLayout");
					holder.rowType = new String("BookCellBackButtonLayout");
				} else if (items.get(position).getBookId() == -7) {
					convertView.setContentDescription("BookCellRowMarginLayout");
					holder.rowType = new String("BookCellRowMarginLayout");
				}
				convertView.setTag(holder);
			}
		}

		// A pack holding exactly one book is shown as that single book, so noPack routes it into
		// the plain-book branch below.
		int noPack = 0;

		if (items.get(position).getBookId() == -5) {
			BookPack pack = (BookPack) items.get(position);

			if (pack.getBooks().size() == 1) {
				noPack = 1;
			}
		}

		// Plain-book binding runs for a real book row, or for a pack row whose pack has one book.
		// Checking the id as well as rowType keeps a recycled holder of a different kind from
		// being bound with the wrong data.
		if ((holder.rowType.equals("BookCellRowLayout") && (items.get(position)
				.getBookId() > 0))
				|| (holder.rowType.equals("BookCellBookPackLayout") && (noPack == 1))) {

			final Book2 book;

			// For a one-book pack the bound book is the pack's only member, so title, covers and
			// button actions all use that inner book.
			if (holder.rowType.equals("BookCellBookPackLayout")) {
				book = ((BookPack) items.get(position)).getBooks()
						.get(0);
			} else {
				book = items.get(position);
			}

			// The pin string is read as a borrow expiry date. An empty value, or the text NULL in
			// any case, counts as having no expiry, and the second line then shows author /
			// publisher. An expired date replaces that line with Expired !.
			if (book.getPin() != null) {
				String borrowed_exp_date = book.getPin().trim();
				new StringBuilder("borrow_exp_date: ").append(borrowed_exp_date);
				GlobalVariables.logBorrowState();

				if (!"".equals(borrowed_exp_date)
						&& borrowed_exp_date != null
						&& !"NULL".equalsIgnoreCase(borrowed_exp_date)) {
					if (EinkActivity.isExpired(GlobalVariables.cleanText(book.getPin()))) {
						holder.secondLineLabel.setText("Expired !");
					} else {
						holder.secondLineLabel.setText(GlobalVariables
								.cleanText(book.getAuthor())
								+ " / "
								+ GlobalVariables.cleanText(book
								.getPublisher()));
					}
				} else {
					holder.secondLineLabel.setText(GlobalVariables
							.cleanText(book.getAuthor())
							+ " / "
							+ GlobalVariables.cleanText(book.getPublisher()));
				}
			} else {
				holder.secondLineLabel.setText(GlobalVariables
						.cleanText(book.getAuthor())
						+ " / "
						+ GlobalVariables.cleanText(book.getPublisher()));
			}
			holder.firstLineLabel.setText(GlobalVariables.cleanText(book
					.getTitle()));
			// Colours are set on every bind because a recycled row may still hold colours from an
			// earlier row.
			holder.secondLineLabel.setTextColor(Color.BLACK);

			// The badge is hidden first and shown again further down only when the book is new or
			// has an update.
			holder.badgeImage.setVisibility(View.INVISIBLE);
			if(AppConfig.isOneLegacy){
				holder.firstLineLabel.setTextColor(activity
						.getResources().getColor(
								R.color.app_theme_main_text_color));
				holder.secondLineLabel.setTextColor(activity
						.getResources().getColor(
								R.color.app_theme_main_text_color));

			}
			// With the multi-category feature on, any non-empty pin shows the expiry badge,
			// whether or not the date has passed.
			if (AppConfig.hasMultiCatBuffet && book.getPin() != null && !"".equals(book.getPin())) {
				holder.expireBadge.setVisibility(View.VISIBLE);
			} else {
				holder.expireBadge.setVisibility(View.INVISIBLE);
			}

			// The sample overlay marks a book that has been opened.
			if (book.isOpened()) {
				holder.sampleImage.setVisibility(View.VISIBLE);
			} else {
				holder.sampleImage.setVisibility(View.INVISIBLE);
			}
			
			// The sort rank number is shown only in debug mode and only when positive; otherwise
			// the label is GONE so it takes no space.
			if(book.getSortRank()>0&&GlobalVariables.isDebugMode){
				holder.seriesIssueLabel.setVisibility(View.VISIBLE);
				holder.seriesIssueLabel.setText(""+book.getSortRank());
			} else {
				holder.seriesIssueLabel.setVisibility(View.GONE);
			}

			// Both buttons are reset to visible with default text because a recycled row may have
			// hidden them or relabelled them as Restore, Delete or Borrow.
			holder.openButton.setVisibility(View.VISIBLE);
			holder.openButton.setText("Open");
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setText("Download");

			holder.downloadButton.getLayoutParams().width = (int) (75 * layoutScale);

			// Restore mode turns the two buttons into Restore and Delete for deleted books, passes
			// book.bookId and book.priceBaht to the cloud activity, and hides all download
			// progress.
			if (restoreMode) {
				holder.openButton.setText("Restore");
				holder.openButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The listener captures the final book bound here, not the position, so it
						// acts on this book even if the list changes before the click.
						int bookId = book.bookId;

						MyCloudActivity activity = (MyCloudActivity) BookListAdapter3.this.activity;
						activity.userRestoreDeletedBook(bookId);
					}
				});
				holder.downloadButton.setText("Delete");
				holder.downloadButton.getLayoutParams().width = (int) (60 * layoutScale);
				holder.downloadButton
						.setBackgroundResource(R.drawable.editcollectionbutton);
				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int bookId = book.bookId;
						MyCloudActivity activity = (MyCloudActivity) BookListAdapter3.this.activity;
						activity.deleteBook(bookId, book.priceBaht);
					}
				});
				holder.downloadProgress.setVisibility(View.GONE);
				holder.downloadStatusLabel.setVisibility(View.GONE);
			} else if (!deleteMode) {
				// Thumbnail pages under storageDir/<userName>/<bookId>/thumb are counted and added
				// to the book's own file count to measure download progress.
				File thumbFile = new File(AppConfig.storageDir
						+ GlobalVariables.userProfile.getUserName()
						+ File.separator + book.getBookId() + File.separator + "thumb");

				// The thumbnail count uses the user-name folder, while the cleanup step below uses
				// the user-id folder.
				KingFileFilter fileFilter = new KingFileFilter();
				int thumbFileCount = listFiles(thumbFile, fileFilter, false)
						.size();

				// A negative file count triggers a cleanup and recount: files in the book's folder
				// that match start, the padded book id and the txt extension are passed to
				// deleteFilesInDirectory, and countFiles then refreshes the count used below.
				if (book.getFileCount() < 0) {
					File bookDir = new File(AppConfig.storageDir
							+ GlobalVariables.userProfile.getUserId()
							+ File.separator + book.getBookId());
					GlobalVariables.deleteFilesInDirectory(bookDir, "start",
							StringUtils.padLeft("" + book.getBookId(), 10, "0"), "txt", false);
					book.countFiles();
				}
				// A book that is updating but has no files yet gets the new badge; a downloaded
				// book gets the update badge; any other book has no badge.
				if (book.isUpdating() && book.getFileCount() <= 0) {

					new StringBuilder().append(book.getTitle()).append(" isnew ")
							.append(book.getFileCount());
					GlobalVariables.logInfo();

					holder.badgeImage.setImageResource(R.drawable.new_badge1);
					holder.badgeImage.setVisibility(View.VISIBLE);

				} else if (book.isDownloaded()) {

					holder.badgeImage
							.setImageResource(R.drawable.update_badge1);
					holder.badgeImage.setVisibility(View.VISIBLE);

				} else {
					holder.badgeImage.setVisibility(View.INVISIBLE);
				}

				// Progress compares downloadedCount, which is the book's file count plus the
				// thumbnail count, against totalFileCount. A book whose active file type is mpub
				// always has a total of 1.
				int totalFileCount = 0;
				int downloadedCount = 0;
				if ("mpub".contentEquals(book.getActiveFileType())) {
					totalFileCount = 1;
					downloadedCount = book.getFileCount() + thumbFileCount;
				} else {
					downloadedCount = book.getFileCount() + thumbFileCount;
					// The page total is activeReadCount divided by currentPageIndex, rounded up.
					// For example, 25 and 10 give 2 plus 1 for the remainder, so 3. A zero index
					// leaves the total at 0.
					int pageCount = 0;
					if (book.getCurrentPageIndex() != 0) {
						pageCount = book.getActiveReadCount()
								/ book.getCurrentPageIndex();
					}
					if (book.getCurrentPageIndex() != 0
							&& book.getActiveReadCount()
							% book.getCurrentPageIndex() > 0) {
						pageCount++;
					}
					totalFileCount = pageCount;
				}

				// From here on the host must be an EinkActivity, which holds the download queue
				// and the working book id.
				EinkActivity activity = (EinkActivity) this.activity;

				// Progress and status start hidden and are shown again only for a queued or active
				// download.
				holder.downloadProgress.setVisibility(View.INVISIBLE);
				holder.downloadStatusLabel.setVisibility(View.INVISIBLE);

				// A book with a valid pin turns the download button into Delete and skips all
				// download-state handling.
				if (book.isPinValid()) {
					holder.altDownloadButton.setText("Delete");

				} else if (holder.downloadButton != null) {
					holder.downloadButton.setText("Download");
					// A book found in the activity's download queue shows Stop, Waiting... and a
					// percentage bar; the loop checks every queued id.
					for (int i = 0; i < activity.getBookIds().size(); i++) {
						if (book.getBookId() == activity.getBookIds().get(i).intValue()) {
							holder.downloadButton.setText("Stop");
							holder.downloadProgress.setVisibility(View.VISIBLE);
							holder.downloadStatusLabel.setVisibility(View.VISIBLE);
							holder.downloadStatusLabel.setText("Waiting...");
							holder.downloadProgress.setMax(100);
							// a book without a page count has no known total yet
							int progress = totalFileCount != 0 ? downloadedCount * 100 / totalFileCount : 0;
							// For books with a struct, file progress counts for 80 percent and
							// book.discount for 20. For example, 2 of 3 files give 66, and with
							// discount 50 the result is 66*80/100 + 10 = 62.
							if (book.isHasStruct()) {

								progress = progress * 80 / 100 + (int) (book.discount * 20.0 / 100.0);
							}
							new StringBuilder("progressBarDownload setProgress ").append(progress)
									.append(" : ").append(book.discount);
							GlobalVariables.logDebug();
							holder.downloadProgress.setProgress(progress);
						}
					}

					// The book currently being processed shows Downloading... until every file is
					// present. Once all files are in and book.dirty is set, it shows Rendering....
					if (activity.getWorkingBookId() == book.getBookId()) {

						holder.downloadStatusLabel.setVisibility(View.VISIBLE);
						if (downloadedCount >= totalFileCount && book.dirty) {
							holder.downloadStatusLabel.setText("Rendering...");
						} else {
							holder.downloadStatusLabel.setText("Downloading...");
						}
						holder.downloadButton.setText("Stop");
					}


					boolean isAllMediaFileDownloaded = false;
					// Media files are checked against structmeb.structmeb only while dirty is
					// false; the result is written back into dirty, so a book whose media is
					// complete is not checked again on later binds. Books without a struct count
					// as complete.
					if (book.isHasStruct() && !book.dirty) {

						String structPath = AppConfig.storageDir + GlobalVariables.userProfile.getUserName()
								+ File.separator + book.getBookId() + File.separator + "structmeb.structmeb";


						isAllMediaFileDownloaded = StructMeb.isMediaDownloaded(structPath, activity, book.getActiveReadCount(), book.getBookId());
						book.dirty = isAllMediaFileDownloaded;

						new StringBuilder("book isHasStruct isAllMediaFileDownloaded ").append(isAllMediaFileDownloaded);
						GlobalVariables.logInfo();
					} else {
						isAllMediaFileDownloaded = true;
					}
					// When every file and all media are present, the download button is removed so
					// only Open remains.
					if (downloadedCount >= totalFileCount && isAllMediaFileDownloaded) {

						holder.downloadButton.setVisibility(View.GONE);
						holder.downloadStatusLabel.setVisibility(View.INVISIBLE);
						holder.downloadProgress.setVisibility(View.INVISIBLE);

					} else {

						holder.downloadButton.setVisibility(View.VISIBLE);
					}
				}

				// This test reads isPinValid from the list entry at this position, which for a
				// one-book pack is the pack itself rather than the inner book used above.
				if (items.get(position).isPinValid()) {
					holder.altDownloadButton.setVisibility(View.VISIBLE);
					holder.altDownloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int bookId = items.get(position).bookId;
							EinkActivity einkActivity = (EinkActivity) BookListAdapter3.this.activity;
							einkActivity.setActionBookId(bookId);
							einkActivity.confirmDelete(false);
						}
					});
					holder.borrowButton.setVisibility(View.VISIBLE);
					holder.borrowButton.setText("Borrow");
					holder.borrowButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int bookId = items.get(position).bookId;
							((EinkActivity) BookListAdapter3.this.activity).borrowBook(bookId);
						}
					});
				} else {
					// A download click on a pack row acts on the pack's first book. If that book
					// is the active download, the download is finished; if it is queued, it is
					// removed from the queue; otherwise a download is started.
					holder.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int bookId = items.get(position).bookId;
							if (bookId == -5) {
								bookId = ((BookPack) items.get(position)).getBooks().get(0).bookId;
							}
							EinkActivity einkActivity = (EinkActivity) BookListAdapter3.this.activity;
							if (einkActivity.activeBookId == bookId) {
								einkActivity.finishDownload(bookId);
							} else if (einkActivity.isSelected(bookId)) {
								einkActivity.removeSelected(bookId);
							} else {
								einkActivity.refreshBookAt(bookId);
							}
						}
					});
					// With the library store feature on, the open button becomes Return instead of
					// Open.
					if (AppConfig.storeFeatures.contains("library")) {
						holder.borrowButton.setVisibility(View.VISIBLE);
						holder.borrowButton.setText("Return");
						holder.borrowButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								int bookId = items.get(position).bookId;
								if (bookId == -5) {
									bookId = ((BookPack) items.get(position)).getBooks().get(0).bookId;
								}
								((EinkActivity) BookListAdapter3.this.activity).returnBook(bookId);
								new StringBuilder("try to return: ").append(bookId);
								GlobalVariables.logReturnAttempt();
							}
						});
					} else {
						// Open only acts when deleteMode is off at click time; an IOException from
						// opening is printed and the book is not marked opened.
						holder.openButton.setText("Open");
						holder.openButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								int bookId = items.get(position).bookId;
								int openBookId = bookId == -5
										? ((BookPack) items.get(position)).getBooks().get(0).bookId
										: bookId;
								EinkActivity einkActivity = (EinkActivity) BookListAdapter3.this.activity;
								if (!deleteMode) {
									try {
										einkActivity.openBookById(openBookId);
										einkActivity.setBookOpened(true);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}

			} else {
				// In delete mode, download and open controls are hidden, choosing which pair by
				// pin validity, because the delete buttons take over the row.
				if (book.isPinValid()) {
					holder.altDownloadButton.setVisibility(View.GONE);
					holder.borrowButton.setVisibility(View.GONE);
				} else {
					holder.downloadButton.setVisibility(View.GONE);
					holder.openButton.setVisibility(View.GONE);
				}
				holder.downloadProgress.setVisibility(View.GONE);
				holder.downloadStatusLabel.setVisibility(View.GONE);
			}

			// The cover is read from the app thumbnail folder as the book id plus .jpgmeb; restore
			// mode instead reads the store's small thumbnail by file name.
			String appThumbnailDir = "";

			appThumbnailDir = AppConfig.getThumbnailDir();

			appThumbnailDir += book.getBookId() + ".jpgmeb";
			if (restoreMode) {
				appThumbnailDir = AppConfig.storeThumbnailDir + "small/"
						+ book.getFileName();
			}

			File coverBmp2 = new File(appThumbnailDir);

			// When the cover file exists, it is decoded on the UI thread and the image size is
			// fitted into the slot. When it does not, the loading label is shown and the ASK
			// activity is asked to fetch the thumbnail.
			if (coverBmp2.exists()) {
				holder.loadingLabel.setVisibility(View.INVISIBLE);
				holder.coverIcon.setVisibility(View.VISIBLE);

				Bitmap coverBitmap = BitmapFactory.decodeFile(coverBmp2
						.getAbsolutePath());
				holder.coverIcon.setImageBitmap(coverBitmap);

				int iconHeight = holder.coverIcon.getDrawable()
						.getIntrinsicHeight();
				int iconWidth = holder.coverIcon.getDrawable()
						.getIntrinsicWidth();

				if (iconHeight < 100) {
					holder.coverIcon.getLayoutParams().height = (int) (60 * layoutScale);
				}

				// Fits the cover into a 90 by 100 box without distortion. With layoutScale 1, a
				// 400 by 300 image gives 400*100 > 90*300, so the height becomes 300*90/400 = 67
				// at width 90. A 300 by 400 image keeps height 100, and its width becomes
				// 300*100/400 = 75.
				int targetWidth = (int) (90 * layoutScale);
				int targetHeight = (int) (100 * layoutScale);

				// A zero image dimension would divide by zero in the fit, so the full box is used
				// instead.
				if (iconHeight == 0 || targetHeight == 0 || iconWidth == 0) {
					targetHeight = (int) (100 * layoutScale);
					targetWidth = (int) (90 * layoutScale);
				} else if (iconWidth * targetHeight > targetWidth * iconHeight) {
					targetHeight = iconHeight * targetWidth / iconWidth;
				} else {
					targetWidth = iconWidth * targetHeight / iconHeight;
				}

				// The NIP vendor code shrinks the cover by 2 pixels on each axis and lets the
				// sample overlay size itself.
				if ("NIP".equals(AppConfig.vendorCode)) {
					holder.coverIcon.getLayoutParams().height = targetHeight - 2;
					holder.coverIcon.getLayoutParams().width = targetWidth - 2;
					holder.sampleImage.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
				} else {
					holder.coverIcon.getLayoutParams().height = targetHeight;
					holder.coverIcon.getLayoutParams().width = targetWidth;
				}

			} else {
				holder.coverIcon.setVisibility(View.INVISIBLE);
				((ASKActivity) this.activity)
						.requestDownlaodMissingThumbnail(book);

				holder.loadingLabel.setVisibility(View.VISIBLE);

				((ASKActivity) this.activity).checkDownloadThumbnail();
			}
			
			// Selection mode shows a check mark on selected rows and removes every download
			// control, so taps select rather than download.
			if(selectionMode){
				if(selectedItems != null && selectedItems.contains(items.get(position))){
					holder.checkImage.setVisibility(View.VISIBLE);
				} else {
					holder.checkImage.setVisibility(View.GONE);
				}
				if (holder.downloadButton != null) {
					holder.downloadButton.setVisibility(View.GONE);
					holder.downloadProgress.setVisibility(View.GONE);
					holder.downloadStatusLabel.setVisibility(View.GONE);
				}
			} else {
				// Outside selection mode both delete buttons and the check mark are removed.
				holder.deleteButton.setVisibility(View.GONE);
				holder.deleteForeverButton.setVisibility(View.GONE);
				holder.checkImage.setVisibility(View.GONE);
			}
			holder.deleteButton.setAdjustViewBounds(true);
			// The delete button opens the delete confirmation in delete mode and the book dialog
			// otherwise, after recording the id as the activity's action book.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int bookId = items.get(position).getBookId();

					EinkActivity activity = (EinkActivity) BookListAdapter3.this.activity;
					activity.setActionBookId(bookId);

					if (deleteMode) {
						activity.confirmDelete(false);
					} else {
						activity.showBookDialog(items.get(position));
					}
				}
			});
			
			// The delete-forever handler does nothing unless deleteMode is on at click time.
			holder.deleteForeverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(BookListAdapter3.this.deleteMode){
						int bookId = items.get(position).getBookId();

						EinkActivity activity = (EinkActivity) BookListAdapter3.this.activity;
						activity.setActionBookId(bookId);
						activity.markShelfShown(true);
					}
				}
			});

			// The row background depends on the vendor code: ASK, CUB and BS7 use one fixed
			// translucent colour, others alternate two drawables by position parity, and the ONE
			// app code overrides both with a dark grey.
			if(convertView.findViewById(R.id.rowBgContainer)!=null){
				if("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)){
					convertView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#AAFFFFFF"));
				} else {
					if (position % 2 == 0) {
						convertView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);
					} else {
						convertView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
					}
				}
				if("ONE".equals(AppConfig.appCode)){
					convertView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#3e3e3e"));
				}
			} else {
				GlobalVariables.logMissingView();
			}
			// Any non-null pin passes its expiry state to styleRowBackground, which runs after the
			// vendor background so its styling is applied last.
			if (book.getPin() != null) {
				String borrowed_exp_date = book.getPin().trim();


				styleRowBackground(convertView, EinkActivity.isExpired(borrowed_exp_date), position);
			}

			// An expired book under the multi-category feature hides Open and turns the download
			// button into Move to cloud, which toggles the row's selection and marks the shelf as
			// shown.
			if (AppConfig.hasMultiCatBuffet && book.getPin() != null && !"".equals(book.getPin())) {

				String borrowed_exp_date = book.getPin().trim();

				if(EinkActivity.isExpired(borrowed_exp_date)) {
					holder.openButton.setVisibility(View.GONE);
					holder.downloadButton.setText("Move to cloud");
					holder.downloadButton.getLayoutParams().width = (int) (90 * layoutScale);
					holder.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							int bookId = items.get(position).getBookId();
							EinkActivity activity = (EinkActivity) BookListAdapter3.this.activity;
							activity.setActionBookId(bookId);

							toggleSelection(items.get(position));
							activity.markShelfShown(true);
						}
					});
				}
			}

		} else if (holder.rowType.equals("BookCellBookPackLayout")
				&& (items.get(position).getBookId() == -5)) {
			// Packs reaching here have zero or two or more books; a pack with no books binds
			// nothing and keeps whatever the view already showed.
			BookPack book = ((BookPack) items.get(position));

			if (book.getBooks().size() > 1) {
				holder.secondLineLabel.setText(GlobalVariables.cleanText(items
						.get(position).getAuthor())
						+ " / "
						+ GlobalVariables.cleanText(items.get(position)
						.getPublisher()));
				holder.firstLineLabel.setText(GlobalVariables.cleanText(items
						.get(position).getTitle()));
				holder.secondLineLabel.setTextColor(Color.BLACK);

				// The ONE app code uses the shelf text colour for both pack labels in place of
				// black.
				if("ONE".equals(AppConfig.appCode)){

					holder.secondLineLabel.setTextColor(activity
							.getResources().getColor(
									R.color.app_theme_shelf_text_color));
					holder.firstLineLabel.setTextColor(activity
							.getResources().getColor(
									R.color.app_theme_shelf_text_color));
				}

				// Pack rows show no per-book status, so badge, buttons, progress, expiry, sample
				// and rank are all hidden.
				holder.badgeImage.setVisibility(View.INVISIBLE);

				holder.downloadButton.setVisibility(View.INVISIBLE);
				holder.openButton.setVisibility(View.INVISIBLE);

				holder.downloadProgress.setVisibility(View.INVISIBLE);
				holder.downloadStatusLabel.setVisibility(View.INVISIBLE);
				holder.expireBadge.setVisibility(View.INVISIBLE);
				holder.sampleImage.setVisibility(View.INVISIBLE);
				holder.seriesIssueLabel.setVisibility(View.GONE);
				
				if(selectionMode){
					if(this.selectedItems != null && this.selectedItems.contains(items.get(position))){
						holder.checkImage.setVisibility(View.VISIBLE);
					} else {
						holder.checkImage.setVisibility(View.GONE);
					}
				} else {
					holder.deleteButton.setVisibility(View.GONE);
					holder.deleteForeverButton.setVisibility(View.GONE);
					holder.checkImage.setVisibility(View.GONE);
				}

				// The pack's books are copied before sorting, so the pack's own order is left
				// unchanged.
				ArrayList<Book2> packedBook = new ArrayList<Book2>(book.getBooks());
				
				// View modes 0 to 4 sort by latest date, title, author, publisher and search key;
				// any other mode keeps the pack order.
				if(GlobalVariables.getViewMode() == 0){
					Collections.sort(packedBook, new LatestDateComparator());
				} else if(GlobalVariables.getViewMode() == 1){
					Collections.sort(packedBook, new TitleComparator());
				} else if(GlobalVariables.getViewMode() == 2){
					Collections.sort(packedBook, new AuthorComparator());
				} else if(GlobalVariables.getViewMode() == 3){
					Collections.sort(packedBook, new PublisherComparator());
				} else if(GlobalVariables.getViewMode() == 4){
					Collections.sort(packedBook, new SearchKeyComparator());
				}
				// Only the first three sorted books count toward the cover, but a thumbnail is
				// requested for every book whose file is missing.
				int coverCount = 0;
				for (int i = 0; i < packedBook.size(); i++) {
					String thumbnailPath = (AppConfig.getThumbnailDir()
							+ packedBook.get(i).getBookId() + ".jpgmeb");

					File coverBmp3 = new File(thumbnailPath);

					if (i < 3) {
						if (coverBmp3.exists()) {
							coverCount++;
						} else {
							((EinkActivity) this.activity).requestMissingThumbnail(
									packedBook.get(i), false);
						}
					} else {
						if (!coverBmp3.exists()) {
							((EinkActivity) this.activity).requestMissingThumbnail(
									packedBook.get(i), false);
						}
					}
				}
				// The composite cover is drawn once all of the first three covers exist, or all
				// covers of a smaller pack. For example, a 2-book pack needs 2 and a 5-book pack
				// needs 3.
				boolean hasCover = false;
				if (coverCount == packedBook.size() || coverCount >= 3) {

					hasCover = true;
				}

				// The new badge follows the first book after sorting only.
				boolean isNew = packedBook.get(0).isUpdating();

				if (isNew) {

					holder.badgeImage.setVisibility(View.VISIBLE);
					holder.badgeImage.setImageResource(R.drawable.new_badge1);
				}
				
				String appThumbnailDir = "";

				if (restoreMode) {
					appThumbnailDir = AppConfig.storeThumbnailDir + "small/"
							+ packedBook.get(0).getFileName();
				}

				if (hasCover) {

					holder.loadingLabel.setVisibility(View.INVISIBLE);
					holder.coverIcon.setVisibility(View.VISIBLE);

					// The composite bitmap comes from composePackCover and is then fitted with the
					// same 90 by 100 rule as single covers.
					Bitmap coverBitmap = composePackCover((BookPack) items
							.get(position));

					holder.coverIcon.setImageBitmap(coverBitmap);

					int iconHeight = holder.coverIcon.getDrawable()
							.getIntrinsicHeight();
					int iconWidth = holder.coverIcon.getDrawable()
							.getIntrinsicWidth();

					if (iconHeight < 100) {
						holder.coverIcon.getLayoutParams().height = (int) (60 * layoutScale);
					}

					int targetWidth = (int) (90 * layoutScale);
					int targetHeight = (int) (100 * layoutScale);

					if (iconHeight == 0 || targetHeight == 0 || iconWidth == 0) {
						targetHeight = (int) (100 * layoutScale);
						targetWidth = (int) (90 * layoutScale);
					} else if (iconWidth * targetHeight > targetWidth
							* iconHeight) {
						targetHeight = iconHeight * targetWidth / iconWidth;
					} else {
						targetWidth = iconWidth * targetHeight / iconHeight;
					}

					// On this path the NIP vendor code sets the sample overlay to half the cover
					// height.
					if ("NIP".equals(AppConfig.vendorCode)) {
						holder.coverIcon.getLayoutParams().height = targetHeight - 2;
						holder.coverIcon.getLayoutParams().width = targetWidth - 2;
						holder.sampleImage.getLayoutParams().height = targetHeight / 2;
					} else {
						holder.coverIcon.getLayoutParams().height = targetHeight;
						holder.coverIcon.getLayoutParams().width = targetWidth;
					}

				} else {

					// Until enough covers exist, the loading label stands in for the composite and
					// the ASK activity is asked to check thumbnail downloads.
					holder.coverIcon.setVisibility(View.INVISIBLE);
					holder.loadingLabel.setVisibility(View.VISIBLE);
					((ASKActivity) activity).checkDownloadThumbnail();

				}
				
				if(convertView.findViewById(R.id.rowBgContainer) != null){
					if("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)){
						convertView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#AAFFFFFF"));
					} else {
						if (position % 2 == 0) {
							convertView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);
						} else {
							convertView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
						}
					}
					if("ONE".equals(AppConfig.appCode)){
						convertView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#3e3e3e"));
					}
				} else {
					GlobalVariables.logMissingView();
				}

			}
		} else if (holder.rowType.equals("BookCellBackButtonLayout")
				&& (items.get(position).getBookId() == -6)) {
			// The back row hides the text table and shows only a centred back icon.
			holder.contentTable.setVisibility(View.GONE);
			holder.badgeImage.setVisibility(View.INVISIBLE);
			holder.expireBadge.setVisibility(View.INVISIBLE);
			holder.sampleImage.setVisibility(View.INVISIBLE);
			holder.checkImage.setVisibility(View.GONE);
			holder.loadingLabel.setVisibility(View.INVISIBLE);
			holder.coverIcon.setVisibility(View.VISIBLE);
			holder.seriesIssueLabel.setVisibility(View.GONE);

			// The icon's layout params are replaced with centred WRAP_CONTENT params, so the
			// recycled cover sizing does not apply to it.
			Bitmap coverBitmap = BitmapFactory.decodeResource(activity
					.getResources(), R.drawable.ic_backfrompack_button);
			RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rel_btn.addRule(RelativeLayout.CENTER_IN_PARENT);

			holder.coverIcon.setLayoutParams(rel_btn);

			holder.coverIcon.setImageBitmap(coverBitmap);

			holder.coverIcon.setScaleType(ImageView.ScaleType.CENTER);
			int iconHeight = holder.coverIcon.getDrawable().getIntrinsicHeight();
			int iconWidth = holder.coverIcon.getDrawable().getIntrinsicWidth();
			if (iconHeight < 100) {
				holder.coverIcon.getLayoutParams().height = (int) (60 * layoutScale);
			}

			if(convertView.findViewById(R.id.rowBgContainer)!=null){
				// ASK, CUB and NIP vendor codes give the back row a transparent background; others
				// alternate drawables by position.
				if("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)){
					convertView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.TRANSPARENT);
				} else {
					if (position % 2 == 0) {
						convertView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);
					} else {
						convertView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
					}
				}
			} else {
				GlobalVariables.logMissingView();
			}

		} else if (holder.rowType.equals("BookCellRowMarginLayout") &&
				items.get(position).getBookId() == -7) {

			// The margin row is an empty spacer: the table and every image are hidden, and the
			// icon is set up like the back row's but left invisible.
			holder.contentTable.setVisibility(View.GONE);
			holder.badgeImage.setVisibility(View.INVISIBLE);
			holder.expireBadge.setVisibility(View.INVISIBLE);
			holder.sampleImage.setVisibility(View.INVISIBLE);
			holder.checkImage.setVisibility(View.GONE);
			holder.seriesIssueLabel.setVisibility(View.GONE);
			holder.loadingLabel.setVisibility(View.INVISIBLE);
			holder.coverIcon.setVisibility(View.INVISIBLE);
			
			Bitmap coverBitmap = BitmapFactory.decodeResource(activity
					.getResources(), R.drawable.ic_backfrompack_button);
			RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rel_btn.addRule(RelativeLayout.CENTER_IN_PARENT);

			holder.coverIcon.setLayoutParams(rel_btn);

			holder.coverIcon.setImageBitmap(coverBitmap);
			holder.coverIcon.setScaleType(ImageView.ScaleType.CENTER);
			
			int iconHeight = holder.coverIcon.getDrawable().getIntrinsicHeight();
			int iconWidth = holder.coverIcon.getDrawable().getIntrinsicWidth();
			if (iconHeight < 100) {
				holder.coverIcon.getLayoutParams().height = (int) (60 * layoutScale);
			}
			// Margin rows always get a transparent background.
			if(convertView.findViewById(R.id.rowBgContainer)!=null){
				convertView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.TRANSPARENT);
			} else {
				GlobalVariables.logMissingView();
			}
		}
		
		// The returned view may differ from convertView, because several branches replace it with
		// a newly built row.
		return convertView;
	}

	/**
	 * Caches one row's widgets so binding avoids repeated lookups. Which fields are filled depends
	 * on how the row was built; loading cells fill none of them.
	 */
	static final class BookRowHolder {
		public TextView firstLineLabel;
		public TextView secondLineLabel;
		public TextView downloadStatusLabel;
		public ImageView coverIcon;
		public ImageView badgeImage;
		public ImageView sampleImage;
		public ImageView expireBadge;
		public ImageView checkImage;
		/**
		 * openButton and borrowButton share one view, as do downloadButton and altDownloadButton,
		 * so the later assignment of text or listener wins.
		 */
		public Button openButton;
		public Button downloadButton;
		public Button borrowButton;
		public Button altDownloadButton;
		public RelativeLayout coverContainer;
		public TableLayout contentTable;
		public ProgressBar spinner;
		public ProgressBar downloadProgress;
		public ImageButton deleteButton;
		public ImageButton deleteForeverButton;
		public TextView seriesIssueLabel;
		public TextView loadingLabel;
		/**
		 * Holds the row-kind name, kept equal to the view's content description and compared in
		 * getView to choose the binding branch.
		 */
		public String rowType;
	}
}
