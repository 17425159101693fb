package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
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
import com.belroto.meb.MyBookActivity;
import com.belroto.meb.MyCloudActivity;
import com.belroto.meb.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for the shelf list. Items with bookId -1, -5, -6 and -7 are special rows (loading, book
 * pack, back button, spacer), and other ids are books. Each row view carries its layout name both
 * as content description and in ViewHolder.cellType, and getView uses that name to decide whether
 * a recycled view fits the item.
 */
public class BookListAdapter extends ArrayAdapter<Book2> {

// Accepts files ending in .king
public static final class KingFileFilter implements FileFilter {

    @Override
    public final boolean accept(final File pathname) {
        // Compares the lower-cased name, so "NAME.KING" is accepted as well.
        if (pathname.getName().toLowerCase().endsWith(".king")) {
            return true;
        }

        return false;
    }
}

// Accepts everything that is not a directory
public static final class FilesOnlyFilter implements FileFilter {

    @Override
    public final boolean accept(final File pathname) {
        if (pathname.isDirectory()) {
            return false;
        }
        return true;
    }
}

// Accepts files ending in .meb
public static final class MebFileFilter implements FileFilter {

    @Override
    public final boolean accept(final File pathname) {
        // Compares the lower-cased name, so "NAME.MEB" is accepted as well.
        if (pathname.getName().toLowerCase().endsWith(".meb")) {
            return true;
        }

        return false;
    }
}

// Holds the views of a book row
static final class ViewHolder {
    public ImageView coverImage;
    public ImageView badgeImage;
    public ImageView sampleImage;
    public ImageView expireBadgeImage;
    public ImageView checkImage;
    public ImageButton deleteButton;
    public ImageButton deleteForeverButton;
    public TextView titleLabel;
    public TextView subtitleLabel;
    public TextView statusLabel;
    public TextView seriesLabel;
    public ProgressBar spinner;
    public Button openButton;
    public Button downloadButton;
    public ProgressBar downloadProgress;
    public RelativeLayout coverContainer;
    public TableLayout contentTable;
    /**
     * One of the BookCell... layout names, always equal to the row's content description. In a
     * loading row's holder this is the only field set; every view field stays null.
     */
    public String cellType; // Cell item type
    public Button deleteBorrowedButton;
    public Button borrowButton;
}

/**
 * Null until clearSelection, selectAll or toggleSelection runs, so getSelectedItems can return
 * null before then.
 */
public ArrayList<Book2> selectedItems; // Track selected items
private final Activity activity;
/**
 * The same list handed to the superclass. Click listeners resolve positions against it when
 * clicked, not when bound.
 */
private final ArrayList<Book2> items;

/**
 * Static accessors used by the anonymous listeners in getView.
 */
public static Activity getActivity(final BookListAdapter adapter) {

    return adapter.activity;
}
public static ArrayList getItems(final BookListAdapter adapter) {

    return adapter.items;
}
/**
 * Any id of 0 or above counts as a plain book here, including 0. getView matches no binding branch
 * for an id of 0.
 */
public static boolean isPlainRow(final CharSequence cellType, final int bookId) {                              // Check if the view is not a plain row while the item is one
    boolean validRow = !cellType.equals("BookCellRowLayout");
    validRow = validRow && (bookId >= 0);
    return validRow;
}
/**
 * True only for id -1 on a view that is not already a loading view; getView then builds a fresh
 * loading view.
 */
public static boolean isLoadingRow(final CharSequence cellType, final int bookId) {                            // Check if the view is not a loading row while the item is one
    boolean validRow = (bookId == -1);
    validRow = validRow && !cellType.equals("BookCellLoadingLayout");
    return validRow;
}
public static boolean isBookPackRow(final CharSequence cellType, final int bookId) {                           // Check if the view is not a book pack row while the item is one
    boolean validRow = (bookId == -5);
    validRow = validRow && !cellType.equals("BookCellBookPackLayout");
    return validRow;
}

public static boolean isBackButtonRow(final CharSequence cellType, final int bookId) {                         // Check if the view is not a back button row while the item is one

    boolean validRow = (bookId == -6);
    validRow = validRow && !cellType.equals("BookCellBackButtonLayout");
    return validRow;
}
public static boolean isMarginRow(final CharSequence cellType, final int bookId) {                             // Check if the view is not a margin row while the item is one

    boolean validRow = (bookId == -7);
    validRow = validRow && !cellType.equals("BookCellRowMarginLayout");
    return validRow;
}

public Typeface regularTypeface;                                                                       // Regular font
public Typeface titleTypeface;                                                                         // Bold font

public float scaleFactor = 1.0f;                                                                       // Pixels per dp
public float layoutScale = 1.0f;                                                                       // To scale layouts and images
public float textScale = 1.0f;                                                                         // To scale button texts
public float smallTextScale = 1.0f;                                                                    // To scale TextViews

public boolean selectionMode = false;                                                                  //Selection mode
public boolean deleteMode = false;                                                                     //Delete mode
public boolean restoreMode = false;                                                                    //Restore mode

/**
 * Both typefaces are loaded from assets and every scale factor is fixed from the activity once,
 * here. The scales do not follow later changes to the activity.
 */
public BookListAdapter(final Activity activity, final ArrayList<Book2> items) { 

    super(activity, R.layout.mybookrowlayout, items);           // Constructor

    this.activity = activity;                                   // Store reference to parent activity
    this.items = items;                                         // Store reference to items
    this.regularTypeface = Typeface.createFromAsset(activity.getAssets(), FontUtil.regularFontPath);
    this.titleTypeface = Typeface.createFromAsset(activity.getAssets(), FontUtil.boldFontPath);

    final float scale = GlobalVariables.isTablet(activity) ? 0.8f : 1.0f;             // Smaller default size on tablets
    this.scaleFactor = GlobalVariables.dpToPx(1.0f, activity);
    // Example: on a phone with 2 px per dp and a width scale of 1.0, layoutScale is 1.0 * 1.0 * 2
    // = 2.0. The same device reported as a tablet gives 0.8 * 1.0 * 2 = 1.6.
    this.layoutScale = scale * (FontUtil.getWidthScale(1.0f, activity) * this.scaleFactor);   // Compute final rescaling factor for drawable items
    // textScale and smallTextScale already contain the px-per-dp factor, because they are built on
    // layoutScale.
    this.textScale = FontUtil.getSmallDensityScale(1, activity) * this.layoutScale;   // Combine the shared layout scale with a specific scale factor for text size
    this.smallTextScale = FontUtil.getDensityScale(1, activity) * this.layoutScale;   // Combine the layout scale with specific smaller scale factor for text size
}
/**
 * Renders the drawable into a new ARGB_8888 bitmap of w by h. Bitmap.createBitmap throws
 * IllegalArgumentException unless both are positive. The drawable's bounds are left at w by h
 * afterwards.
 */
private static Bitmap drawableToBitmap(final Drawable drawable, final int w, final int h) {

    final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, w, h);
    drawable.draw(canvas);

    return bitmap;
}

/**
 * Decodes a downsampled cover toward the fixed 90 by 100 target below. Returns null when the file
 * does not exist or cannot be decoded.
 */
private static Bitmap decodeThumbnail(final File file, final int w, final int h) {

    Bitmap bitmap = null;

    try {

        // Decode the cover image with a facility that saves memory
        int scale = 1;
        final int thumbW = 90;
        final int thumbH = 100;

        // Do this only to read the dimensions of the cover image
        final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        // Bounds-only pass. It fills outWidth and outHeight without allocating pixels, and it
        // consumes the stream, so the real decode opens the file again.
        boundsOptions.inJustDecodeBounds = true;
        final FileInputStream boundsStream = new FileInputStream(file);
        BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
        boundsStream.close();

        // Find the correct scale value. It should be the nearest power of 2.
        while ((((boundsOptions.outWidth / scale) / 2) >= thumbW) && (((boundsOptions.outHeight / scale) / 2) >= thumbH)) {
            scale *= 2;
        }

        //Decode with inSampleSize
        new StringBuilder("decodeFileToBitmap scale ").append(scale)
                .append("image w/h: ").append(boundsOptions.outWidth).append("/").append(boundsOptions.outHeight)
                .append("required w/h: 90").append("/100");
        GlobalVariables.logVerbose();
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = scale;
        final FileInputStream decodeStream = new FileInputStream(file);
        bitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
        decodeStream.close();

    } catch (final FileNotFoundException e) {
        // Ignore exception
    } catch (final IOException e) {
        // Ignore exception
    }

    return bitmap;

}

/**
 * Inflates the book row, stores a ViewHolder with every view as the row's tag, and sizes the views
 * from layoutScale. The layout must contain every id looked up here, because each view is used
 * right after lookup.
 */
private View createRowView(final ViewGroup parent) {

    final ViewHolder holder = new ViewHolder();
    
    final LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // attachToRoot is false, so the layout params come from the parent but the list attaches the
    // row itself.
    final View rowView = inflater.inflate(R.layout.mybookrowlayout, parent, false);

    holder.titleLabel = (TextView) rowView.findViewById(R.id.firstLineLabel);
    holder.subtitleLabel = (TextView) rowView.findViewById(R.id.secondLineLabel);
    holder.coverImage = (ImageView) rowView.findViewById(R.id.icon);
    holder.spinner = (ProgressBar) rowView.findViewById(R.id.spinner);
    holder.deleteButton = (ImageButton) rowView.findViewById(R.id.deleteButton);
    holder.deleteButton.setBackgroundColor(Color.TRANSPARENT);
    holder.badgeImage = (ImageView) rowView.findViewById(R.id.ImageViewBadge);
    holder.sampleImage = (ImageView) rowView.findViewById(R.id.ImageViewSample);
    holder.expireBadgeImage = (ImageView) rowView.findViewById(R.id.ImageViewExpireBadge);
                
    holder.checkImage = (ImageView) rowView.findViewById(R.id.checkImageView);
    holder.deleteForeverButton = (ImageButton) rowView.findViewById(R.id.deleteForeverButton);
    holder.coverContainer = (RelativeLayout) rowView.findViewById(R.id.coverBookContainer);
    holder.contentTable = (TableLayout) rowView.findViewById(R.id.contentTableLayout);
    holder.deleteForeverButton.setBackgroundColor(Color.TRANSPARENT);

    // borrowButton and openButton are the same view (R.id.buttonOpen), as are deleteBorrowedButton
    // and downloadButton (R.id.buttonDownload). Whichever is written last decides the text,
    // visibility and click listener.
    holder.borrowButton = (Button) rowView.findViewById(R.id.buttonOpen);
    holder.deleteBorrowedButton = (Button) rowView.findViewById(R.id.buttonDownload);
    
    holder.openButton = (Button) rowView.findViewById(R.id.buttonOpen);
    holder.downloadButton = (Button) rowView.findViewById(R.id.buttonDownload);
    holder.downloadProgress = (ProgressBar) rowView.findViewById(R.id.progressBarDownload);
    holder.statusLabel = (TextView) rowView.findViewById(R.id.TextViewDownloadStatus);
    holder.seriesLabel = (TextView) rowView.findViewById(R.id.seriesIssueNumber);
    // These are raw pixels. Example: 20 * layoutScale is 40 px at a layoutScale of 2.0.
    holder.seriesLabel.getLayoutParams().width = (int) (20 * this.layoutScale);
    holder.seriesLabel.getLayoutParams().height = (int) (20 * this.layoutScale);
    // Plain setTextSize takes sp, unlike the COMPLEX_UNIT_DIP calls below.
    holder.seriesLabel.setTextSize(22 * this.textScale);
    holder.seriesLabel.setTextColor(Color.WHITE);
    holder.seriesLabel.setGravity(Gravity.CENTER);

    // Set key fonts
    holder.titleLabel.setTypeface(this.titleTypeface);
    if ("ASK".equals(AppConfig.vendorCode)) {
        holder.titleLabel.setTextColor(Color.BLACK);                                            // Apply opaque black color
    }
    holder.subtitleLabel.setTypeface(this.regularTypeface);
    holder.openButton.setTypeface(this.regularTypeface);
    holder.downloadButton.setTypeface(this.regularTypeface);

    // Size ImageViews
    holder.coverImage.getLayoutParams().width = (int) (75 * this.layoutScale);
    holder.coverImage.getLayoutParams().height = (int) (100 * this.layoutScale);
    holder.badgeImage.getLayoutParams().width = (int) (40 * this.layoutScale);
    holder.badgeImage.getLayoutParams().height = (int) (40 * this.layoutScale);
    holder.sampleImage.getLayoutParams().width = (int) (40 * this.layoutScale);
    holder.sampleImage.getLayoutParams().height = (int) (40 * this.layoutScale);
    holder.expireBadgeImage.getLayoutParams().width = (int) (40 * this.layoutScale);
    holder.expireBadgeImage.getLayoutParams().height = (int) (40 * this.layoutScale);
    holder.checkImage.getLayoutParams().height = (int) (20 * this.layoutScale);
    holder.checkImage.getLayoutParams().width = (int) (20 * this.layoutScale);
    

    // Resize textviews

    holder.titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0f * this.smallTextScale);
    holder.titleLabel.getLayoutParams().height = (int) (42 * this .layoutScale);

    holder.subtitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * this.smallTextScale);
    holder.subtitleLabel.getLayoutParams().height = (int) (20 * this.layoutScale);

    holder.openButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f * this.textScale);
    holder.openButton.getLayoutParams().width = (int) (75 * this.layoutScale);
    holder.openButton.getLayoutParams().height =(int) (24 * this.layoutScale);
    holder.downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f * this.textScale);
    holder.downloadButton.getLayoutParams().width = (int) (75 * this.layoutScale);
    holder.downloadButton.getLayoutParams().height =(int) (24 * this.layoutScale);
    holder.downloadProgress.getLayoutParams().height = (int) (5 * this.layoutScale);

    holder.statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * this.smallTextScale);
    holder.statusLabel.setTextColor(this.activity.getResources().getColor(R.color.app_theme_shelf_text_color));
    holder.statusLabel.getLayoutParams().height = (int) (18 * this.layoutScale);
    // The cast requires the status label's parent in the layout to be a RelativeLayout.
    final RelativeLayout.LayoutParams txtLayoutParams = (RelativeLayout.LayoutParams) holder.statusLabel.getLayoutParams();
    txtLayoutParams.setMargins(0, (int) (10 * this.layoutScale), 0, 0);
        
    holder.statusLabel.setTypeface(this.regularTypeface);
    holder.coverContainer.getLayoutParams().width = (int) (65 * this.layoutScale);

    // Set button text color
    holder.openButton.setTextColor(Color.WHITE);
    holder.downloadButton.setTextColor(Color.WHITE);

    LinearLayout backgroundLinearLayout = ((LinearLayout) rowView.findViewById(R.id.rowBgContainer));
    backgroundLinearLayout.getLayoutParams().height = (int) (95 * this.layoutScale);
    backgroundLinearLayout.setPadding(0, (int) (3*this.layoutScale), 0, (int) (3*this.layoutScale));

    // The cast requires the content table's parent in the layout to be a LinearLayout.
    final LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) holder.contentTable.getLayoutParams();
    contentLayoutParams.setMargins((int) (10 * this.layoutScale), 0, 0, 0);
    // getView reads this tag back as the holder whenever the row is recycled.
    rowView.setTag(holder);
    return rowView;
}

/**
 * Builds the loading row in code: a spinner and an empty text view of at most two lines on a
 * translucent white background. The row is 160 dp high on tablets and 110 dp on phones. It gets no
 * ViewHolder of its own; getView tags it with one that holds only cellType.
 */
public final View createLoadingView() {                                             // Create cell

    AbsListView.LayoutParams linearLayoutParams;
    AbsListView.LayoutParams progressLayoutParams;
    AbsListView.LayoutParams textLayoutParams;

    final LinearLayout row = new LinearLayout(this.activity);                       // Create a new row

    if (GlobalVariables.isTablet(this.activity)) {                                  // Check device type for row size

        linearLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) GlobalVariables.dpToPx(160.0f, this.activity));// Set row size for tablet

        progressLayoutParams = new AbsListView.LayoutParams((int) GlobalVariables.dpToPx(48.0f, this.activity), (int)
                GlobalVariables.dpToPx(48.0f, this.activity));

        textLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) GlobalVariables.dpToPx(52.0f, this.activity));
    } else {
        linearLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) GlobalVariables.dpToPx(110.0f, this.activity));// Otherwise set row size for phone

        progressLayoutParams = new AbsListView.LayoutParams((int) GlobalVariables.dpToPx(32.0f, this.activity), (int)
                GlobalVariables.dpToPx(32.0f, this.activity));

        textLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) GlobalVariables.dpToPx(36.0f, this.activity));
    }
    row.setLayoutParams(linearLayoutParams);
    row.setGravity(Gravity.CENTER);                                                     // Set gravity to center
    row.setBaselineAligned(false);

    row.setBackgroundColor(Color.parseColor("#AAFFFFFF"));                                  // Set the background color

    final ProgressBar p = new ProgressBar(this.activity);                                // Create progress bar

    p.setLayoutParams(progressLayoutParams);                                            // Set layout parameters for progress bar

    final TextView t = new TextView(this.activity);                                      // Create textview

    t.setMaxLines(2);                                                                   // Set maximum line

    // Set padding for textview

    t.setPadding(5, 0, 0, 0);

    t.setTextColor(Color.BLACK);                                                     // Set text to black

    t.setLayoutParams(textLayoutParams);                                                // Set layout parameters for textview

    row.addView(p);                                                                     // Add progress bar to row

    row.addView(t);                                                                     // Add textview to row

    return row;
}

/**
 * Stacks the thumbnails of the first two or three books of the pack, sorted by the current view
 * mode, into one bitmap. The pack must hold at least two books, since get(1) is read
 * unconditionally. getView calls this only for packs of more than one book.
 */
public final Bitmap composePackCover(final BookPack pack) {

    final ArrayList<Book2> packBooks = new ArrayList(pack.books);                 // Get all the books and store

    // Sort the book list depending on the browse type
    if (GlobalVariables.getViewMode() == 0) {
        Collections.sort(packBooks, new LatestDateComparator());
    }
    else if (GlobalVariables.getViewMode() == 1) {
        Collections.sort(packBooks, new TitleComparator());
    }
    else if (GlobalVariables.getViewMode() == 2) {
        Collections.sort(packBooks, new AuthorComparator());
    }
    else if (GlobalVariables.getViewMode() == 3) {
        Collections.sort(packBooks, new PublisherComparator());
    }
    else if (GlobalVariables.getViewMode() == 4) {
        Collections.sort(packBooks, new SearchKeyComparator());
    }

    Bitmap packCover = null;

    // With three or more books only the first three appear on the cover.
    if (packBooks.size() >= 3) {

        // Compose the composite bitmap for covers
        final String f1 = AppConfig.getThumbnailDir() + packBooks.get(0).bookId + ".jpgmeb";
        final BitmapDrawable d1 = new BitmapDrawable(this.activity.getResources(), decodeThumbnail(new File(f1), 90, 100));

        final String f2 = AppConfig.getThumbnailDir() + packBooks.get(1).bookId + ".jpgmeb";
        final BitmapDrawable d2 = new BitmapDrawable(this.activity.getResources(), decodeThumbnail(new File(f2), 90, 100));
        d2.setGravity(53);

        final String f3 = AppConfig.getThumbnailDir() + packBooks.get(2).bookId + ".jpgmeb";
        final BitmapDrawable d3 = new BitmapDrawable(this.activity.getResources(), decodeThumbnail(new File(f3), 90, 100));
        d3.setGravity(53);

        // LayerDrawable draws index 0 first, so d3 sits at the back and the first book's cover d1
        // is on top.
        final Drawable[] layers = {d3, d2, d1};                                // Draw 3 active covers

        final LayerDrawable layerDrawable = new LayerDrawable(layers);

        // Shift the layers below up,
        // to expose parts of their covers.
        layerDrawable.setLayerInset(1, 0, 10, 10, 0);
        layerDrawable.setLayerInset(2, 0, 20, 20, 0);

        // The minimum size includes the insets. Example: three 100 by 125 thumbnails give a 120 by
        // 145 bitmap.
        packCover = drawableToBitmap(layerDrawable, layerDrawable.getMinimumWidth(), layerDrawable.getMinimumHeight());
    } else {

        // Compose the composite bitmap for covers
        final String f1 = AppConfig.getThumbnailDir() + packBooks.get(0).bookId + ".jpgmeb";
        final BitmapDrawable d1 = new BitmapDrawable(this.activity.getResources(), decodeThumbnail(new File(f1), 90, 100));

        final String f2 = AppConfig.getThumbnailDir() + packBooks.get(1).bookId + ".jpgmeb";
        final BitmapDrawable d2 = new BitmapDrawable(this.activity.getResources(), decodeThumbnail(new File(f2), 90, 100));
        d2.setGravity(53);

        final Drawable[] layers = {d2, d1};                                // Draw 2 active covers

        final LayerDrawable layerDrawable = new LayerDrawable(layers);

        // Shift the layers below up,
        // to expose parts of their covers.
        layerDrawable.setLayerInset(1, 0, 10, 10, 0);
        // With two covers the bitmap is 10 px larger than the cover in each direction, e.g. 110 by
        // 135 for 100 by 125 thumbnails.
        packCover = drawableToBitmap(layerDrawable, layerDrawable.getMinimumWidth(), layerDrawable.getMinimumHeight());
    }

    return packCover;
}

/**
 * Always leaves selectedItems non-null and empty, then redraws.
 */
public final void clearSelection() {

    // Deselect all items
    if (this.selectedItems == null) {
        this.selectedItems = new ArrayList<Book2>();
    }
    else {
        this.selectedItems.clear();
    }

    // Redraw the list
    this.notifyDataSetChanged();
}

/**
 * Selects every entry of items, including the loading, pack, back-button and spacer rows.
 */
public void selectAll() {

    // Deselect all items
    if (this.selectedItems == null) {
        this.selectedItems = new ArrayList<Book2>();
    }
    else {
        this.selectedItems.clear();
    }

    // Select all items
    this.selectedItems.addAll(this.items);

    // Redraw the list
    this.notifyDataSetChanged();
}

/**
 * Dims or restores a row and resets its background. From API 11, selected gives half alpha. Below that,
 * a selected row is marked by a grey background instead, and the alternating row drawables are
 * only applied when it is not selected. position decides the even/odd drawable.
 */
public static void styleRowBackground(final View row, final boolean selected, final int position) {                   // Manage the view background color

    if (Build.VERSION.SDK_INT >= 11) {                                                          // API level 11 and above support view alpha
        if (selected) {
            row.setAlpha(0.5f);                                                                   // Set transparency level
        } else {

            row.setAlpha(1.0f);                                                                   // Set alpha to opaque
        }


        if (row.findViewById(R.id.rowBgContainer) != null) {
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)) {
                row.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#AAFFFFFF"));
            } else {
                if (position % 2 == 0) {
                    row.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);          // Alternate colors by row
                } else {
                    row.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
                }
            }

            if ("one".equals("nwe")) {
                row.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#3e3e3e")); //Set background color to translucent gray
            }

        } else {
            GlobalVariables.logWarning();
        }
    } else {                                                                                    // Below API level 11 change the background instead

        // Falls back to the row itself when it has no rowBgContainer.
        View background = row.findViewById(R.id.rowBgContainer);
        if (background == null) {
            background = row;
        }

        if (selected) {
            background.setBackgroundColor(0x88C0C0C0);                                                  // Set selected background color
        } else {
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode)) {
                background.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
            } else {
                if (position % 2 == 0) {
                    background.setBackgroundResource(R.drawable.row_button);                            // Otherwise alternate colors by row
                } else {
                    background.setBackgroundResource(R.drawable.row_button_odd);
                }
            }

            if ("one".equals("nwe")) {
                background.setBackgroundColor(Color.parseColor("#3e3e3e")); //Set background color to translucent gray
            }

        }
    }
}

/**
 * Picks a row layout from the item's bookId and reuses convertView only when its content
 * description names that layout, then binds the row. A reused row keeps the visibility, text and
 * listeners of its previous item, so whatever one item sets has to be set again for the next.
 */
@Override
public View getView(final int position, final View convertView, final ViewGroup parent) {

    View rowView = convertView;

    ViewHolder holder = null;

    // Configure the view holder
    if(rowView == null){
        holder = new ViewHolder();
        // Id -1 gets the loading view, whose holder carries only cellType.
        if(this.items.get(position).bookId == -1)
        {
            rowView = this.createLoadingView();
            rowView.setContentDescription("BookCellLoadingLayout");
            holder.cellType = new String ("BookCellLoadingLayout");
            rowView.setTag(holder);
        }
        else{
            // createRowView has already attached a full ViewHolder; only cellType is added to it
            // here.
            rowView = this.createRowView(parent);
            holder = (ViewHolder) rowView.getTag();
            if(this.items.get(position).bookId == -5){
                rowView.setContentDescription("BookCellBookPackLayout");
                holder.cellType = new String("BookCellBookPackLayout");
            }
            else if(this.items.get(position).bookId == -6){
                rowView.setContentDescription("BookCellBackButtonLayout");
                holder.cellType = new String("BookCellBackButtonLayout");
            }
            else if(this.items.get(position).bookId == -7){
                rowView.setContentDescription("BookCellRowMarginLayout");
                holder.cellType = new String("BookCellRowMarginLayout");
            }
            else{
                rowView.setContentDescription("BookCellRowLayout");
                holder.cellType = new String("BookCellRowLayout");
            }
            new StringBuilder("getView desc ").append((Object) rowView.getContentDescription());
            GlobalVariables.logDebug();
            new StringBuilder("getView type ").append(holder.cellType);
            GlobalVariables.logDebug();
        }
    }else{
        new StringBuilder("getView desc ").append((Object) rowView.getContentDescription());
        GlobalVariables.logTrace();
        holder = new ViewHolder();
        // Replaces the recycled view when the item needs a row-layout type other than the one the
        // view was built for. A loading view cannot serve these items because its holder has no
        // views.
        if(isPlainRow(rowView.getContentDescription(),this.items.get(position).bookId) || isBackButtonRow(rowView.getContentDescription(),this.items.get(position).bookId) || isMarginRow(rowView.getContentDescription(),this.items.get(position).bookId) || isBookPackRow(rowView.getContentDescription(),this.items.get(position).bookId)){
            rowView = this.createRowView(parent);
            holder = (ViewHolder) rowView.getTag();
            if(this.items.get(position).bookId == -6){
                rowView.setContentDescription("BookCellBackButtonLayout");
                holder.cellType = new String("BookCellBackButtonLayout");
            }
            else if(this.items.get(position).bookId == -5){
                rowView.setContentDescription("BookCellBookPackLayout");
                holder.cellType = new String("BookCellBookPackLayout");
            }
            else if(this.items.get(position).bookId == -7){
                rowView.setContentDescription("BookCellRowMarginLayout");
                holder.cellType = new String("BookCellRowMarginLayout");
            }
            else{
                rowView.setContentDescription("BookCellRowLayout");
                holder.cellType = new String("BookCellRowLayout");
            }
        }else if(isLoadingRow(rowView.getContentDescription(),this.items.get(position).bookId)){
            rowView = this.createLoadingView();
            rowView.setContentDescription("BookCellLoadingLayout");
            holder.cellType = new String ("BookCellLoadingLayout");
            rowView.setTag(holder);
        }else{
            holder = (ViewHolder) rowView.getTag();
            new StringBuilder("getView desc ").append((Object) rowView.getContentDescription());
            GlobalVariables.logInfo();
            new StringBuilder("getView type ").append(holder.cellType);
            GlobalVariables.logInfo();
        } 
    }

    boolean isbookpack = false;                                                    // Set when the item is a book pack holding a single book
                  
    if (this.items.get(position).bookId == -5) {                                   // Passed in item is a bookpack
        if (((BookPack) this.items.get(position)).books.size() == 1) {             // BP has ONLY one book inside
            isbookpack = true;
        }
    }

    // Book branch. It covers plain rows with a positive id, and packs holding exactly one book,
    // which are shown as that book. A loading row, or a plain row with id 0, matches no branch and
    // is returned as it is.
    if (((holder.cellType.equals("BookCellRowLayout")) && (this.items.get(position).bookId > 0)) || (holder.cellType.equals("BookCellBookPackLayout") && isbookpack)) {

        Book2 bb;                                                                  // The book shown in this row
        if (holder.cellType.equals("BookCellBookPackLayout")) {                    // Get the book from the bookpack
            bb = ((BookPack) this.items.get(position)).books.get(0);               // The only book of the pack
        } else {
            bb = this.items.get(position);
        }      

        if (bb.pin != null) {                                                    // Show borrow expiry state
            final String borrow_exp_date = bb.pin.trim();
            new StringBuilder("borrow_exp_date: ").append(borrow_exp_date);
            GlobalVariables.logVerbose();
            // pin is read as the borrow expiry. Blank or the text NULL means no expiry, and author
            // / publisher are shown instead.
            if ("".equals(borrow_exp_date) || borrow_exp_date == null || "NULL".equalsIgnoreCase(borrow_exp_date)) {
                holder.subtitleLabel.setText(GlobalVariables.cleanText(bb.getAuthor()) + " / " + GlobalVariables.cleanText(bb.getPublisher()));
            } else {
                if (MyBookActivity.isExpired(GlobalVariables.cleanText(bb.pin))) {                // Show exp date
                    holder.subtitleLabel.setText("Expired !");
                } else {
                    holder.subtitleLabel.setText(GlobalVariables.cleanText(bb.getAuthor()) + " / " + GlobalVariables.cleanText(bb.getPublisher()));
                }
            }
        } else {
            holder.subtitleLabel.setText(GlobalVariables.cleanText(bb.getAuthor()) + " / " + GlobalVariables.cleanText(bb.getPublisher()));           // Show author and publisher name
        }
        holder.titleLabel.setText(GlobalVariables.cleanText(bb.getTitle()));   
        holder.subtitleLabel.setTextColor(Color.BLACK);                                          // Set secondary text color
        holder.badgeImage.setVisibility(View.INVISIBLE);                                           // Remove badge
        if (AppConfig.isOneLegacy) {
            holder.titleLabel.setTextColor(this.activity.getResources().getColor(R.color.app_theme_main_text_color));  
            holder.subtitleLabel.setTextColor(this.activity.getResources().getColor(R.color.app_theme_main_text_color));  
        }

        // The expiry badge appears for any non-empty pin when hasMultiCatBuffet is on. A promotion
        // description shows it regardless, with the limited-time image.
        if(AppConfig.hasMultiCatBuffet && bb.pin != null && !"".equals(bb.pin)){
            holder.expireBadgeImage.setVisibility(View.VISIBLE);
        }else{
            holder.expireBadgeImage.setVisibility(View.INVISIBLE);
        }
        if("promotion".equals(bb.description)) {
            holder.expireBadgeImage.setVisibility(View.VISIBLE);
            holder.expireBadgeImage.setImageResource(R.drawable.limited_time_badge);

        }


        // Set opened icon visibility
        if (bb.opened) {
            holder.sampleImage.setVisibility(View.VISIBLE);                                         // Show opened icon if it has been read
        } else {
            holder.sampleImage.setVisibility(View.INVISIBLE);                                       // Hide opened icon if not yet read
        }

        // The series number is shown only in debug mode with a positive sortRank.
        if (bb.sortRank > 0 && GlobalVariables.isDebugMode) {
            holder.seriesLabel.setVisibility(View.VISIBLE);                                         // Show seriesview
            holder.seriesLabel.setText("" + bb.sortRank);                                           // Set series issue number
        }

        // Set button object visibility parameters
        holder.openButton.setVisibility(View.VISIBLE);
        holder.openButton.setText("Open");

        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.downloadButton.setText("Download");
        holder.downloadButton.getLayoutParams().width = (int) (75 * this.layoutScale);
        // Restore mode requires the activity to be a MyCloudActivity; the cast happens at click
        // time. These listeners capture the book itself, whereas the listeners further down look
        // the item up by position when clicked.
        if (this.restoreMode) {                                                           // Restore mode
            holder.openButton.setText("Restore");

            final BookListAdapter adapter = BookListAdapter.this;
            final Book2 theBook = bb;

            holder.openButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final int bookID2 = theBook.bookId;
                    ((MyCloudActivity) BookListAdapter.getActivity(adapter)).userRestoreDeletedBook(bookID2);
                }
            });

            holder.downloadButton.setText("Delete");
            holder.downloadButton.getLayoutParams().width = (int) (60 * this.layoutScale);
            holder.downloadButton.setBackgroundResource(R.drawable.editcollectionbutton);

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final int bookID2 = theBook.bookId;
                    ((MyCloudActivity) BookListAdapter.getActivity(adapter)).deleteBook(bookID2, theBook.priceBaht);
                }
            });

            holder.downloadProgress.setVisibility(View.GONE);
            holder.statusLabel.setVisibility(View.GONE);

        } else if (!this.deleteMode) {

            // Count the thumbnail files already in the book folder
            final File chapterfolder = new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bb.bookId + File.separator + "thumb");
            int files_in_thumb = listFiles(chapterfolder, new KingFileFilter(), false).size();

            // A negative fileCount clears the matching files in the book folder and recounts
            // before current_page is used below.
            if (bb.fileCount2 < 0) {
                GlobalVariables.deleteFilesInDirectory(new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bb.bookId), "start", StringUtils.padLeft("" + bb.bookId, 10, "0"), "txt", false);
                bb.countFiles(); 
            }

            // The new badge needs updating with nothing counted yet. Otherwise a downloaded book
            // gets the update badge.
            if (bb.updating && bb.fileCount2 <= 0) {
                new StringBuilder().append(bb.getTitle()).append(" isnew ").append(bb.fileCount2);
                GlobalVariables.logInfo();
                holder.badgeImage.setImageResource(R.drawable.new_badge1);                 // Set the new badge to show
                holder.badgeImage.setVisibility(View.VISIBLE);                                  // Show new badge
            } else if (bb.downloaded) {
                holder.badgeImage.setImageResource(R.drawable.update_badge1);              // Set the update badge to show
                holder.badgeImage.setVisibility(View.VISIBLE);                              // Show update badge
            } else {
                holder.badgeImage.setVisibility(View.INVISIBLE);                               // Hide new badge
            }

            // Example: a fileCount of 3 plus 2 .king files gives current_page 5.
            final int current_page = bb.fileCount2 + files_in_thumb;                    // Parts already downloaded
            int total_page;                                                            // Parts the book consists of
            if ("mpub".contentEquals(bb.getActiveFileType())) {
                total_page = 1;
            } else {
                // Ceiling of activeReadCount / currentPageIndex, or 0 when the index is 0.
                // Example: 25 and 10 give 2 + 1 = 3.
                total_page = (bb.getCurrentPageIndex() != 0 ? bb.getActiveReadCount() / bb.getCurrentPageIndex() : 0) + (((bb.getCurrentPageIndex() != 0) && (bb.getActiveReadCount() % bb.getCurrentPageIndex() > 0)) ? 1 : 0); // Rounded up number of parts
            }
            // Outside restore and delete mode the activity must be a MyBookActivity.
            final MyBookActivity p = (MyBookActivity) this.activity;

            holder.downloadProgress.setVisibility(View.INVISIBLE);
            holder.statusLabel.setVisibility(View.INVISIBLE);

            // A valid pin relabels the shared download button as Delete, and the download-state
            // handling below is skipped.
            if (bb.isPinValid()) {
                holder.deleteBorrowedButton.setText("Delete");
            } else {
                if (holder.downloadButton != null) {
                    holder.downloadButton.setText("Download");
                    
                    // Each match in the queue rewrites the same widgets, so a duplicate id shows
                    // the same result.
                    for (int ii = 0; ii < p.getBookIds().size(); ii++) {    // Loop through the download queue to find this book

                        if (bb.bookId == p.getBookIds().get(ii).intValue()) {
                            holder.downloadButton.setText("Stop");
                            holder.downloadProgress.setVisibility(View.VISIBLE);
                            holder.statusLabel.setVisibility(View.VISIBLE);
                            holder.statusLabel.setText("Waiting...");
                            // Set the progress to the completion status
                            holder.downloadProgress.setMax(100);
                            // Example: 3 of 4 parts gives 75. With a struct, 75 * 80 / 100 = 60
                            // plus a discount of 50 * 20 / 100 = 10 gives 70.
                            int pro = total_page > 0 ? (current_page * 100) / total_page : 0;
                            if (bb.hasStruct) {
                                // With a struct-meb, the last 20% of the progress come from the discount field
                                pro = ((pro * 80) / 100) + ((int) ((bb.discount * 20.0) / 100.0));
                            }
                            new StringBuilder("progressBarDownload setProgress ").append(pro).append(" : ").append(bb.discount);
                            GlobalVariables.logDebug();
                            holder.downloadProgress.setProgress(pro);
                        }
                    }
                    // The active download shows Rendering once all parts are in and the book is
                    // dirty, and Downloading otherwise. This overrides the Waiting text set by the
                    // queue loop.
                    if (p.activeBookId == bb.bookId) {// Check if this book is downloading now
                        holder.statusLabel.setVisibility(View.VISIBLE);
                        if (current_page >= total_page && bb.dirty) {
                            holder.statusLabel.setText("Rendering...");
                        } else {
                            holder.statusLabel.setText("Downloading...");
                        }
                        holder.downloadButton.setText("Stop");
                    }

                    // Check if the book has struct-meb
                    boolean isCompleteretrieve;
                    // The media check runs only while dirty is false. A complete result sets
                    // dirty, so later bindings skip the check and treat the media as complete.
                    if (bb.hasStruct && !bb.dirty) {
                        // Check if all media files are downloaded
                        final String pathStruct = AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + bb.bookId + File.separator + "structmeb.structmeb";
                        isCompleteretrieve = StructMeb.isMediaDownloaded(pathStruct, p, bb.getActiveReadCount(), bb.bookId);
                        bb.dirty = isCompleteretrieve;
                        new StringBuilder("book isHasStruct isAllMediaFileDownloaded ").append(isCompleteretrieve);
                        GlobalVariables.logInfo();
                    } else {
                        isCompleteretrieve = true;
                    }

                    // The download button goes away only when all parts are counted and, for
                    // struct books, all media are present.
                    if (current_page >= total_page && isCompleteretrieve) {                 // If all parts retrieved, hide the download status and button
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.statusLabel.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                    } else {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // This checks the list item, which for a one-book pack is the pack rather than bb.
            if (this.items.get(position).isPinValid()) {
                holder.deleteBorrowedButton.setVisibility(View.VISIBLE);
                final BookListAdapter adapter = BookListAdapter.this;
                // Looks the item up by position at click time, so it acts on whatever occupies
                // that position then.
                holder.deleteBorrowedButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        final int bookID = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId;

                        final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                        p.setActionBookId(bookID);
                        p.confirmDeleteBook();
                    }
                });

                holder.borrowButton.setVisibility(View.VISIBLE);
                holder.borrowButton.setText("Borrow");
                holder.borrowButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        final int bookID = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId;

                        final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                        p.borrowBook(bookID);
                    }
                });
                // Promotions keep Delete but lose the borrow action on the shared open button.
                if("promotion".equals(bb.description)) {
                    holder.borrowButton.setVisibility(Button.GONE);
                }
            } else {

                // Set the button to download
                final BookListAdapter adapter = BookListAdapter.this;

                // Stops the active download; otherwise toggles the book's place in the queue.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() { 

                    @Override
                    public void onClick(final View v) {

                        int bookID2 = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId;

                        // A book pack stands for its first book
                        if(bookID2 == -5){
                            bookID2 = ((BookPack)BookListAdapter.getItems(adapter).get(position)).getFirstBook(0).bookId;
                        }

                        final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                        if (p.activeBookId == bookID2) {     
                            p.finishDownload(bookID2);
                        } else {
                            if (p.isSelected(bookID2)) {
                                p.removeSelected(bookID2);
                            } else {
                                p.refreshBookAt(bookID2);
                            }
                        }
                    }
                });


                // Stores with a library show a return button instead of the open button
                if (AppConfig.storeFeatures.contains("library")){
                    // The library label goes on the shared open button.
                    holder.borrowButton.setVisibility(View.VISIBLE);
                    holder.borrowButton.setText("Return");

                    holder.borrowButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            final int bookID = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId;

                            final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                            p.returnBook(bookID);
                            new StringBuilder("try to return: ").append(bookID);
                            GlobalVariables.logAction();
                        }
                    });
                }
                else { //Button is labeled "Open"
                    holder.openButton.setText("Open");
                    holder.openButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            int bookID = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId;
                            if(bookID == -5){
                                bookID = ((BookPack)BookListAdapter.getItems(adapter).get(position)).getFirstBook(0).bookId;
                            }
                            final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                            // deleteMode is read at click time, not at bind time.
                            if (!adapter.deleteMode){
                                try {
                                    if (false) {
                                        throw new IOException();
                                    }
                                    p.openBookById(bookID);
                                    p.setBookOpened(true);
                                }catch(final IOException ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
             
            }
        } else {

            // Delete mode hides the buttons that apply to the book: the borrow actions for a valid
            // pin, and download and open otherwise.
            if (bb.isPinValid()) {
                holder.deleteBorrowedButton.setVisibility(View.GONE);
                holder.borrowButton.setVisibility(View.GONE);
            } else {
                holder.downloadButton.setVisibility(View.GONE);
                holder.openButton.setVisibility(View.GONE);
            }
            holder.downloadProgress.setVisibility(View.GONE);
            holder.statusLabel.setVisibility(View.GONE);
        }

        // Local thumbnails are named by book id. Restore mode reads the store thumbnail by file
        // name instead.
        String imgPath = AppConfig.getThumbnailDir() + bb.bookId + ".jpgmeb"; // Declare image path variable with default value

        // Restore mode uses the store thumbnails
        if (this.restoreMode) {
            imgPath = AppConfig.storeThumbnailDir + "small/" + bb.getFileName();
        }

        final File imgFile = new File(imgPath);                                // Declare and create file based on its  path
        if (imgFile.exists()) {                                                // If the file path exists as a physical file

            holder.spinner.setVisibility(View.INVISIBLE);                                // Hide progress bar
            holder.coverImage.setVisibility(View.VISIBLE);                                 // Show cover image
            // Full-size decode, unlike the sampled thumbnails of the pack covers.
            final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath()); // Create bitmap from path of cover

            holder.coverImage.setImageBitmap(myBitmap);
            final int height = holder.coverImage.getDrawable().getIntrinsicHeight();
            final int width = holder.coverImage.getDrawable().getIntrinsicWidth();
            if (height < 100) {
                holder.coverImage.getLayoutParams().height = (int)(60 * this.layoutScale);
            }
            int imgViewW = (int) (BookListAdapter.this.layoutScale * 90); // Set longest width for large ImageView
            int imgViewH = (int) (BookListAdapter.this.layoutScale * 100); // Set longest height for large ImageView

            // Keep the thumbnail's aspect ratio inside the ImageView bounds

            if (height != 0 && imgViewH != 0 && width != 0){                                            // Check if the height and width are not zero to determine if it is possible to divide
                // The ratios are compared by cross-multiplying. Example at layoutScale 1: for 180
                // by 240, 180 * 100 is not above 90 * 240, so the width becomes 180 * 100 / 240 = 75
                // and the height stays 100.
                if ((width * imgViewH) > (imgViewW * height)){                                             // Compare the aspect ratio of the thumbnail with that of the ImageView
                    imgViewH = (height * imgViewW) / width;                                                    // Scale new height value
                } else {
                    imgViewW = (width * imgViewH) / height;                                                     // Scale new width value 
                }
            } else {
                imgViewH = (int) (BookListAdapter.this.layoutScale * 100); // Set longest height for large ImageView
                imgViewW = (int) (BookListAdapter.this.layoutScale * 90); // Set longest width for large ImageView
            }

            // NIP covers are 2 px smaller in each direction.
            if ("NIP".equals(AppConfig.vendorCode)) {
                holder.coverImage.getLayoutParams().height = imgViewH - 2;
                holder.coverImage.getLayoutParams().width = imgViewW - 2;
                holder.sampleImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                holder.coverImage.getLayoutParams().height = imgViewH;
                holder.coverImage.getLayoutParams().width = imgViewW;
            }       
        } else {    

            holder.coverImage.setVisibility(View.INVISIBLE);                                         // Hide the cover image
            ((ASKActivity) BookListAdapter.this.activity).requestDownlaodMissingThumbnail(bb); // Request the missing thumbnail of this book

            holder.spinner.setVisibility(View.VISIBLE);                                           // Show the progress bar
            //Call activity to check download thumbnail
            ((ASKActivity) BookListAdapter.this.activity).checkDownloadThumbnail();
        }

        // Selection mode shows the check mark for selected books and hides all download widgets.
        // Outside it, the delete buttons and the check mark are hidden.
        if (this.selectionMode) {                                            // If selection mode is enabled
            if (this.selectedItems != null && this.selectedItems.contains(this.items.get(position)))  // Check if book object is selected
            {
                holder.checkImage.setVisibility(View.VISIBLE);                        // Show checkbox icon as selected
            } else {
                holder.checkImage.setVisibility(View.GONE);                           // Hide check box
            }

            if (holder.downloadButton != null ) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.GONE);
                holder.statusLabel.setVisibility(View.GONE);
            }
        } else {
            holder.deleteButton.setVisibility(View.GONE);                             // Hide the delete widgets outside selection mode
            holder.deleteForeverButton.setVisibility(View.GONE);
            holder.checkImage.setVisibility(View.GONE);                               // Hide the cell checkbox
        }

        holder.deleteButton.setAdjustViewBounds(true);
        final BookListAdapter adapter = BookListAdapter.this;
        // Opens the delete dialog in delete mode and the remove dialog otherwise, reading
        // deleteMode at click time.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {      
                final int bookID = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId; // Get the book ID of the row

                final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                p.setActionBookId(bookID);                            // Make this row's book the current one

                if (deleteMode) {
                    p.confirmDelete(false);
                } else {
                    p.confirmDeleteBook();
                }
            }
        });

        // Does nothing unless deleteMode is on at click time.
        holder.deleteForeverButton.setOnClickListener(new View.OnClickListener() {    

            @Override
            public void onClick(final View v) {
                if (deleteMode) {
                    final int bookID = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId; // Get the book ID of the row

                    final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                    p.setActionBookId(bookID);                            // Make this row's book the current one

                    p.confirmDelete(true);
                }
            }
        });

        // BS7 shares the white background here, but not in styleRowBackground.
        if (rowView.findViewById(R.id.rowBgContainer) != null) {
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
                rowView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#AAFFFFFF"));
            } else {
                if (position % 2 == 0) {
                    rowView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);          // Alternate colors by row
                } else {
                    rowView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
                }
            }

            if ("one".equals("nwe")) {
                rowView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#3e3e3e")); //Set background color to translucent gray
            }
        
        } else {
            GlobalVariables.logWarning();
        }

        if (bb.pin == null && Build.VERSION.SDK_INT >= 11) {
            rowView.setAlpha(1.0f);
        }
        if(bb.pin != null) {

            // Runs after the background step, so for books with a pin its background and alpha are
            // what remains. An expired pin dims the row to half alpha.
            BookListAdapter.styleRowBackground(rowView, MyBookActivity.isExpired(bb.pin.trim()), position); // check for date expire
        
        }


        // Expired buffet books cannot be opened, and the download button becomes a wider remove
        // action.
        if(AppConfig.hasMultiCatBuffet && bb.pin != null && !"".equals(bb.pin) && MyBookActivity.isExpired(bb.pin.trim())){

            holder.openButton.setVisibility(Button.GONE);
            if("promotion".equals(bb.description)) {
                holder.downloadButton.setText("delete from account");
            } else {
                holder.downloadButton.setText("Move to cloud");
            }
            holder.downloadButton.getLayoutParams().width = (int) (90 * this.layoutScale);

            final Book2 theBook = bb;
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {    

                @Override
                public void onClick(final View v) {
                    final int bookID = ((Book2) BookListAdapter.getItems(adapter).get(position)).bookId; // Get the book ID of the row

                    final MyBookActivity p = (MyBookActivity) BookListAdapter.getActivity(adapter);
                    p.setActionBookId(bookID);                            // Make this row's book the current one
                    // toggleSelection removes the book if it was already selected, so what
                    // deleteSelectedBooks acts on depends on the earlier selection.
                    adapter.toggleSelection(((Book2) BookListAdapter.getItems(adapter).get(position)));
                    if("promotion".equals(theBook.description)) {
                        p.confirmDelete(false); // delete only promotional book remove from account
                    } else {
                        p.confirmDelete(true);
                    }
                }
            });                                
        }

    // Otherwise if the row is to show a book pack
    // A book pack with only one book is shown as that book above
    } else if ((holder.cellType.equals("BookCellBookPackLayout")) && this.items.get(position).bookId == -5 && ((BookPack) this.items.get(position)).books.size() > 1) {          

        // Pack of several books: the pack's own title, author and publisher, no action buttons,
        // and a stacked cover.
        holder.subtitleLabel.setText(GlobalVariables.cleanText(this.items.get(position).getAuthor()) + " / " + GlobalVariables.cleanText(this.items.get(position).getPublisher()));           // Show author and publisher name
        holder.titleLabel.setText(GlobalVariables.cleanText(this.items.get(position).getTitle()));                                                                                         // Show title

        holder.subtitleLabel.setTextColor(Color.BLACK);                                          // Set secondary text color
        if ("one".equals("nwe")) {                         // Set the colors for the package cell based on shelf theme type
            holder.subtitleLabel.setTextColor(this.activity.getResources().getColor(R.color.app_theme_shelf_text_color));  
            holder.titleLabel.setTextColor(this.activity.getResources().getColor(R.color.app_theme_shelf_text_color));  
        }

        // Clear the views
        holder.badgeImage.setVisibility(View.INVISIBLE);                                           // Remove badge
        holder.downloadButton.setVisibility(View.INVISIBLE);
        holder.openButton.setVisibility(View.INVISIBLE);

        //Hide download status
        holder.downloadProgress.setVisibility(View.INVISIBLE);
        holder.statusLabel.setVisibility(View.INVISIBLE);
        holder.expireBadgeImage.setVisibility(View.INVISIBLE);

        holder.sampleImage.setVisibility(View.INVISIBLE);

        holder.seriesLabel.setVisibility(View.GONE); // Hide series number

        if (this.selectionMode) {                                            // If selection mode is enabled
            if (this.selectedItems != null && this.selectedItems.contains(this.items.get(position)))  // Check if book object is selected
            {
                holder.checkImage.setVisibility(View.VISIBLE);                        // Show checkbox icon as selected
            } else {
                holder.checkImage.setVisibility(View.GONE);                           // Hide check box
            }
        } else {
            holder.deleteButton.setVisibility(View.GONE);                             // Hide the delete widgets outside selection mode
            holder.deleteForeverButton.setVisibility(View.GONE);
            holder.checkImage.setVisibility(View.GONE);                               // Hide the cell checkbox
        }

        int thumbCount = 0;
        boolean imgfileExist = false;

        // Create a local list of the books in the book pack as an array list
        final ArrayList<Book2> packbook = new ArrayList(((BookPack) this.items.get(position)).books);
        
        // Sort the book list depending on the browse type
        if (GlobalVariables.getViewMode() == 0) {
            Collections.sort(packbook, new LatestDateComparator());
        }
        else if (GlobalVariables.getViewMode() == 1) {
            Collections.sort(packbook, new TitleComparator());
        }
        else if (GlobalVariables.getViewMode() == 2) {
            Collections.sort(packbook, new AuthorComparator());
        }
        else if (GlobalVariables.getViewMode() == 3) {
            Collections.sort(packbook, new PublisherComparator());
        }
        else if (GlobalVariables.getViewMode() == 4) {
            Collections.sort(packbook, new SearchKeyComparator());
        }

        // Check if the thumbnails are available
        for (int ii = 0; ii < packbook.size(); ii++) {

            // Only the first three sorted books count toward the cover, but a missing thumbnail is
            // requested for every book in the pack.
            final String path2 = AppConfig.getThumbnailDir() + packbook.get(ii).bookId + ".jpgmeb"; // Declare image path variable with default value
            final File imgFdFile = new File(path2);                                        // Declare and create file based on its  path

            // Check if the file exists as a physical file
            if(ii < 3) {
                if (imgFdFile.exists()) {
                    thumbCount++;
                }else{
                    ((MyBookActivity) this.activity).requestMissingThumbnail(packbook.get(ii), false);
                }
            }else {
                if ( imgFdFile.exists() == false ){
                    ((MyBookActivity) this.activity).requestMissingThumbnail(packbook.get(ii), false);
                }
                
            }
        } 

        // The cover needs three thumbnails, or all of them for a smaller pack. Example: a two-book
        // pack qualifies only with both present; otherwise the spinner stays.
        if (thumbCount == packbook.size() || ( thumbCount >= 3 ) ) {
            imgfileExist = true; // all thumbnails needed for the cover are available
        }

        // The badge follows the first book after sorting.
        if (packbook.get(0).updating) {   // First book of the pack is marked as updating
            holder.badgeImage.setVisibility(View.VISIBLE);   // Show new badge
            holder.badgeImage.setImageResource(R.drawable.new_badge1);
        }


        // Cover file path of the first book in restore mode
        if (this.restoreMode) {
            final String coverH = AppConfig.storeThumbnailDir + "small/" + packbook.get(0).getFileName();
        }

        if (imgfileExist) {                                                        // If the thumbnails exist as physical files
            holder.spinner.setVisibility(View.INVISIBLE);                                       // Hide progress bar
            holder.coverImage.setVisibility(View.VISIBLE);                                 // Show cover image              
            // The cover is composed again on each binding, decoding up to three files.
            final Bitmap myBitmap = this.composePackCover((BookPack)this.items.get(position));

            holder.coverImage.setImageBitmap(myBitmap);
            final int height = holder.coverImage.getDrawable().getIntrinsicHeight();
            final int width = holder.coverImage.getDrawable().getIntrinsicWidth();

            if (height < 100) {
                holder.coverImage.getLayoutParams().height = (int) (60 * BookListAdapter.this.layoutScale);
            } 
            int imgViewW = (int) (BookListAdapter.this.layoutScale * 90); // Set longest width for large ImageView
            int imgViewH = (int) (BookListAdapter.this.layoutScale * 100); // Set longest height for large ImageView

            // Keep the cover's aspect ratio inside the ImageView bounds
            if (height != 0 && imgViewH != 0 && width != 0){                                              // Check if the height and width are not zero to determine if it is possible to divide
                if ((width * imgViewH) > (imgViewW * height)){     // Compare the aspect ratio of the cover with that of the ImageView
                    imgViewH = (height * imgViewW) / width;                                                    // Scale new height value
                } else {
                    imgViewW = (width * imgViewH) / height;                                                     // Scale new width value 
                }
            } else {
                imgViewH = (int) (BookListAdapter.this.layoutScale * 100); // Set longest height for large ImageView
                imgViewW = (int) (BookListAdapter.this.layoutScale * 90); // Set longest width for large ImageView
            }

            if ("NIP".equals(AppConfig.vendorCode)) {
                holder.coverImage.getLayoutParams().height = imgViewH - 2;
                holder.coverImage.getLayoutParams().width = imgViewW - 2;
                // NIP also sizes the opened icon to half the cover height.
                holder.sampleImage.getLayoutParams().height = imgViewH / 2;
            } else {
                holder.coverImage.getLayoutParams().height = imgViewH;
                holder.coverImage.getLayoutParams().width = imgViewW;
            }  

        } else {    

            holder.coverImage.setVisibility(View.INVISIBLE);                                               // Hide the cover image
            holder.spinner.setVisibility(View.VISIBLE);                                                    // Show the progress bar
            //Call activity to check download thumbnail
            ((ASKActivity) BookListAdapter.this.activity).checkDownloadThumbnail();
        }  

        if (rowView.findViewById(R.id.rowBgContainer) != null) {
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {
                rowView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#AAFFFFFF"));
            } else {
                if (position % 2 == 0) {
                    rowView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);          // Alternate colors by row
                } else {
                    rowView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
                }
            }

            if ("one".equals("nwe")) {
                rowView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.parseColor("#3e3e3e")); //Set background color to translucent gray
            }
        } else {
            GlobalVariables.logWarning();
        }

    } else if (holder.cellType.equals("BookCellBackButtonLayout") && this.items.get(position).bookId == -6) {

        holder.contentTable.setVisibility(View.GONE);
        holder.badgeImage.setVisibility(View.INVISIBLE);
        holder.expireBadgeImage.setVisibility(View.INVISIBLE);
        holder.sampleImage.setVisibility(View.INVISIBLE);
        holder.checkImage.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.INVISIBLE);
        holder.coverImage.setVisibility(View.VISIBLE);
        holder.seriesLabel.setVisibility(View.GONE);
        
        // Back-button row: the content is hidden and the back icon is centred at its natural size.
        // New LayoutParams replace the sized ones from createRowView on this view.
        final Bitmap image = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ic_backfrompack_button);
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);  // centers ImageView in the parent/RelativeLayout
        holder.coverImage.setLayoutParams(lp);           
        holder.coverImage.setImageBitmap(image);
        holder.coverImage.setScaleType(ImageView.ScaleType.CENTER);

        final int height = holder.coverImage.getDrawable().getIntrinsicHeight();
        final int width = holder.coverImage.getDrawable().getIntrinsicWidth();

        // Only the height in the new params changes, to 60 * layoutScale.
        if (height < 100) {
            holder.coverImage.getLayoutParams().height = (int) (60 * this.layoutScale);  // Lower the row for small images
        }

        if (rowView.findViewById(R.id.rowBgContainer) != null) {
            // NIP also gets a transparent background here, unlike the other row types.
            if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode)) {
                rowView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.TRANSPARENT);
            } else {
                if (position % 2 == 0) {
                    rowView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);          // Alternate colors by row
                } else {
                    rowView.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
                }
            }
        } else {
            GlobalVariables.logWarning();
        }

    }
    // Otherwise the row is an empty spacer between adjacent rows

    else if (holder.cellType.equals("BookCellRowMarginLayout") && this.items.get(position).bookId == -7) {

        // Spacer row: everything is hidden and only the row background remains.
        holder.contentTable.setVisibility(View.GONE);
        holder.badgeImage.setVisibility(View.INVISIBLE);
        holder.expireBadgeImage.setVisibility(View.INVISIBLE);
        holder.sampleImage.setVisibility(View.INVISIBLE);
        holder.checkImage.setVisibility(View.GONE);
        holder.seriesLabel.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.INVISIBLE);
        holder.coverImage.setVisibility(View.INVISIBLE);

        // The icon stays invisible and only feeds the height check below.
        final Bitmap image = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ic_backfrompack_button);
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);  // centers ImageView in the parent/RelativeLayout
        holder.coverImage.setLayoutParams(lp);           
        holder.coverImage.setImageBitmap(image);
        holder.coverImage.setScaleType(ImageView.ScaleType.CENTER);

        final int height = holder.coverImage.getDrawable().getIntrinsicHeight();
        final int width = holder.coverImage.getDrawable().getIntrinsicWidth();

        if (height < 100) {
            holder.coverImage.getLayoutParams().height = (int) (60 * this.layoutScale);  // Lower the row for small images
        }

        // Fill in the spacer with a transparent color
        if (rowView.findViewById(R.id.rowBgContainer) != null) {
            rowView.findViewById(R.id.rowBgContainer).setBackgroundColor(Color.TRANSPARENT);
        } else {
            GlobalVariables.logWarning();
        }
    }
    return rowView;
}

/**
 * Lists the entries of fileA accepted by fileFilter, without duplicates. A path that is missing or
 * not a directory gives an empty list.
 */
public static List<File> listFiles(final File fileA, final FileFilter fileFilter, final boolean recursive) {

    final List<File> files = new ArrayList<File>();

    // Only a directory has files to list
    if (fileA.exists() && fileA.isDirectory()) {

        for (final File a : fileA.listFiles(fileFilter)) {
            if (!files.contains(a)) {
                files.add(a);
            }
        }

        if (recursive) {

            // Descend into the subdirectories
            for (final File child : fileA.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    return pathname.isDirectory();
                }
            })) {
                // Only readable subdirectories are passed on to the recursive call.
                if (child.canRead()) {
                    files.addAll(listFiles(child, fileFilter, recursive));
                }
            }
        }
    }

    return files;
}

/**
 * Adds or removes by equals and redraws, creating the list on first use.
 */
public final void toggleSelection(final Book2 theItem) {

    // Create array list if it does not exist
    if (this.selectedItems == null) {
        this.selectedItems = new ArrayList<Book2>();
    }

    // Determine if to add or remove object from list
    if (this.selectedItems.contains(theItem)) {
        this.selectedItems.remove(theItem);                                             // If item exists, remove
    } else {
        this.selectedItems.add(theItem);                                                // If item does not yet exist, add
    }

    this.notifyDataSetChanged();
}

/**
 * Returns the live list, or null if no selection method has run yet.
 */
public final ArrayList<Book2> getSelectedItems() {

    return this.selectedItems;
}
}
