/*
 * Grid adapter that turns a list of Book2 items, some of them entries marked by a negative bookId,
 * into cell views sized by a density-based scale fixed in the constructor. getView inflates or
 * recycles a cell, caches its children in ViewHolder and tags the cell by kind. It then fills the
 * cell as an ordinary book (cover, badges, download progress and action buttons), a pack of books
 * (stacked covers from createPackThumbnail), a back button or an empty row margin. Cover files are
 * looked up in the thumbnail directory by book id; missing ones are handed to the host activity,
 * and the cell shows the title on a gray panel until a later bind finds the file. Download state
 * comes from the host's book-id list and active id, the click listeners call back into the host,
 * and currentBook and selectedItems are adapter-wide state shared with the superclass.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.eink.EinkActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class BookGridAdapter2 extends BookGridAdapter {
    private final Activity activity;
    private final ArrayList<Book2> books;
    /**
     * Books the caller passes apart from the displayed list; only selectAll reads it, so
     * select-all picks these rather than the grid's own cells.
     */
    private final ArrayList<Book2> packBooks;

    public BookGridAdapter2(Activity activity, ArrayList<Book2> books, ArrayList<Book2> packBooks) {
        super(activity, books);
        this.activity = activity;
        this.books = books;
        this.packBooks = packBooks;

        // Loaded once per adapter and applied in getView to the series-number and download-status
        // text.
        typeface = Typeface.createFromAsset(activity.getAssets(),
                FontUtil.regularFontPath);

        // Scale chain: cellScale multiplies a 0.8 tablet shrink, what GlobalVariables.dpToPx
        // returns for 1 and FontUtil's width factor, and every cell dimension in getView is a base
        // value times cellScale. For example, a tablet where dpToPx gives 2 and the width factor
        // is 1 yields cellScale 1.6, so the 75-unit cover becomes 120px wide.
        float orientationScale = 1.0f;
        if (GlobalVariables.isTablet(activity))
            orientationScale = 0.8f;
        screenScale = GlobalVariables.dpToPx(1f, activity);
        cellScale = orientationScale * (screenScale
                * FontUtil.getWidthScale(1.0f, activity));

        // Text sizes use textScale, which layers FontUtil's small-density factor on top of
        // cellScale, so text grows with the cells but can be tuned apart from them.
        textScale = cellScale * FontUtil
                .getSmallDensityScale(1, activity);
    }

    /**
     * These static accessors let the anonymous click listeners in getView reach private fields
     * through the captured adapter reference. getBooks hands back the field itself, so a listener
     * reads whatever sits at its position at click time.
     */
    public static ArrayList getBooks(BookGridAdapter2 adapter) {
        return adapter.books;
    }

    public static Activity getActivity(BookGridAdapter2 adapter) {
        return adapter.activity;
    }

    /**
     * Returns currentBook, which getView overwrites on every ordinary-book bind, so it is the book
     * of the most recently bound cell rather than one the user picked.
     */
    public static Book2 getSelectedBook(BookGridAdapter2 adapter) {
        return adapter.currentBook;
    }

    /**
     * Builds a stacked-cover image for a pack: the pack's books are sorted in the current view
     * mode's order, and the first three (or first two) thumbnails are layered with the front cover
     * lowest and leftmost. Both branches read indexes 0 and 1, so the pack must hold at least two
     * books.
     */
    @Override
    public final Bitmap createPackThumbnail(BookPack pack) {
        Bitmap thumbnail = null;
        // Sorting a copy leaves the pack's own order untouched. getView's pack branch repeats the
        // same view-mode sort, so the books it checks for files are the same ones drawn here. A
        // view mode outside 0 to 4 keeps the pack's original order.
        ArrayList<Book2> packBooks = new ArrayList<Book2>(pack.books);
        if (GlobalVariables.getViewMode() == 0) {
            Collections.sort(packBooks, new LatestDateComparator());
        } else if (GlobalVariables.getViewMode() == 1) {
            Collections.sort(packBooks, new TitleComparator());
        } else if (GlobalVariables.getViewMode() == 2) {
            Collections.sort(packBooks, new AuthorComparator());
        } else if (GlobalVariables.getViewMode() == 3) {
            Collections.sort(packBooks, new PublisherComparator());
        } else if (GlobalVariables.getViewMode() == 4) {
            Collections.sort(packBooks, new SearchKeyComparator());
        }

        // Three or more books give a three-layer stack; any smaller pack takes the two-layer
        // branch.
        if (packBooks.size() >= 3) {

            // Each thumbnail is decoded with a requested 80 by 80 bound. The front cover keeps
            // default gravity and fills its inset bounds, while the covers behind are anchored
            // top-right so their edges show above and to the right of the front.
            String thumbnailPath = AppConfig.getThumbnailDir() + packBooks.get(0).bookId + ".jpgmeb";
            Drawable frontImage;
            frontImage = new BitmapDrawable(activity.getResources(),
                    decodeSampledBitmap(new File(thumbnailPath), 80, 80));

            thumbnailPath = AppConfig.getThumbnailDir() + packBooks.get(1).bookId + ".jpgmeb";
            Drawable middleImage;
            middleImage = new BitmapDrawable(activity.getResources(),
                    decodeSampledBitmap(new File(thumbnailPath), 80, 80));
            ((BitmapDrawable) middleImage).setGravity(Gravity.TOP | Gravity.RIGHT);

            thumbnailPath = AppConfig.getThumbnailDir() + packBooks.get(2).bookId + ".jpgmeb";
            Drawable backImage;
            backImage = new BitmapDrawable(activity.getResources(),
                    decodeSampledBitmap(new File(thumbnailPath), 80, 80));
            ((BitmapDrawable) backImage).setGravity(Gravity.TOP | Gravity.RIGHT);

            // Layer order is drawing order: index 0 is painted first and ends up at the back.
            Drawable[] layers = new Drawable[3];
            layers[0] = backImage;
            layers[1] = middleImage;
            layers[2] = frontImage;

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // setLayerInset takes index, left, top, right, bottom. The middle layer is pushed 10px
            // down and in from the right, and the front layer 20px, which produces the diagonal
            // stack.
            layerDrawable.setLayerInset(1, 0, 10, 10, 0);
            layerDrawable.setLayerInset(2, 0, 20, 20, 0);
            // The LayerDrawable's size is the largest layer size plus that layer's insets. Equal
            // covers of w by h therefore render at w + 20 by h + 20 with three layers, or w + 10
            // by h + 10 with two.
            thumbnail = drawableToBitmap(layerDrawable, layerDrawable.getMinimumWidth(),
                    layerDrawable.getMinimumHeight());
        } else {
            String thumbnailPath = AppConfig.getThumbnailDir() + packBooks.get(0).bookId + ".jpgmeb";
            Drawable frontImage;
            frontImage = new BitmapDrawable(activity.getResources(),
                    decodeSampledBitmap(new File(thumbnailPath), 80, 80));

            thumbnailPath = AppConfig.getThumbnailDir() + packBooks.get(1).bookId + ".jpgmeb";
            Drawable middleImage;
            middleImage = new BitmapDrawable(activity.getResources(),
                    decodeSampledBitmap(new File(thumbnailPath), 80, 80));
            ((BitmapDrawable) middleImage).setGravity(Gravity.TOP | Gravity.RIGHT);

            Drawable[] layers = new Drawable[2];
            layers[0] = middleImage;
            layers[1] = frontImage;

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInset(1, 0, 10, 10, 0);
            thumbnail = drawableToBitmap(layerDrawable, layerDrawable.getMinimumWidth(),
                    layerDrawable.getMinimumHeight());
        }
        return thumbnail;
    }

    /**
     * Replaces the selection with every book in packBooks and redraws. The existing list is
     * cleared and refilled rather than swapped, so a list handed in through setSelectedItems is
     * changed in place.
     */
    @Override
    public final void selectAll() {
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        } else {
            selectedItems.clear();
        }
        selectedItems.addAll(this.packBooks);
        notifyDataSetChanged();
    }

    /**
     * Keeps a reference to the caller's list, not a copy; null leaves the current selection as it
     * is.
     */
    public final void setSelectedItems(ArrayList<Book2> books) {
        if (books != null) {
            selectedItems = books;
        }
    }

    /**
     * Binding runs in two phases: first the cell is inflated or recycled and its cellTag set from
     * the bookId, then one of four branches fills it based on that tag and the id. Each branch
     * sets the visibility of the overlays it handles, because a recycled view still carries
     * whatever the previous position showed.
     */
    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View theView = convertView;
        // Child sizes are set only here, at inflation. The recycled path below only retags and
        // retitles, relying on the sizes already stored in the view.
        if (theView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            theView = inflater.inflate(R.layout.einkmybookgridcelllayout, parent, false);

            holder = new ViewHolder();
            holder.coverView = theView.findViewById(R.id.icon);
            // The layout's own scale type is saved before any bind changes it, so book and pack
            // cells can restore it after the back-button branch has switched the view to CENTER.
            holder.coverScaleType = holder.coverView.getScaleType();

            holder.coverView.getLayoutParams().width =
                    (int) (75 * cellScale);
            holder.coverView.getLayoutParams().height =
                    (int) (80 * cellScale);

            holder.spinner = theView.findViewById(R.id.spinner);

            holder.spinner.getLayoutParams().height = (int) (32 * cellScale);
            holder.spinner.getLayoutParams().width = (int) (32 * cellScale);
            holder.spinner.setVisibility(View.INVISIBLE);

            holder.loadingView = theView.findViewById(R.id.loadingText);
            holder.loadingView.getLayoutParams().width =
                    (int) (75 * cellScale);
            holder.loadingView.getLayoutParams().height = (int) (90 * cellScale);
            holder.loadingView.setBackgroundColor(Color.LTGRAY);
            holder.loadingView.setTextSize(22 * textScale);
            // The title also fills the loading panel, which stands in for the cover while its
            // thumbnail file is missing.
            holder.loadingView.setText(books.get(position).getTitle());

            holder.bookNameView = theView.findViewById(R.id.bookName);
            holder.bookNameView.getLayoutParams().width = (int) (100 * cellScale);
            holder.bookNameView.setTextSize(22 * textScale);
            holder.bookNameView.setText(books.get(position).getTitle());
            holder.bookNameView.setVisibility(View.VISIBLE);
            holder.deleteButton = theView.findViewById(R.id.deleteButton);
            // Background colour 0 is fully transparent, leaving only the button's image.
            holder.deleteButton.setBackgroundColor(0);
            holder.checkView = theView.findViewById(R.id.checkImageView);
            holder.checkView.getLayoutParams().height = (int) (28 * cellScale);
            holder.checkView.getLayoutParams().width = (int) (28 * cellScale);
            holder.badgeView = theView.findViewById(R.id.ImageViewBadge);
            holder.badgeView.getLayoutParams().width = (int) (40 * cellScale);
            holder.badgeView.getLayoutParams().height = (int) (40 * cellScale);
            holder.redownloadView = theView.findViewById(R.id.ImageViewRedownload);
            holder.redownloadView.getLayoutParams().height = (int) (30 * cellScale);
            holder.redownloadView.getLayoutParams().width = (int) (30 * cellScale);
            holder.seriesIssueView = theView.findViewById(R.id.seriesIssueNumber);
            holder.seriesIssueView.getLayoutParams().width =
                    (int) (20 * cellScale);
            holder.seriesIssueView.getLayoutParams().height =
                    (int) (20 * cellScale);
            holder.seriesIssueView.setTextSize(22 * textScale);
            holder.seriesIssueView.setTypeface(typeface, Typeface.BOLD);
            holder.seriesIssueView.setTextColor(Color.BLACK);
            holder.seriesIssueView.setGravity(android.view.Gravity.CENTER);
            holder.sampleView = theView.findViewById(R.id.ImageViewSample);
            holder.sampleView.getLayoutParams().width = (int) (40 * cellScale);
            holder.sampleView.getLayoutParams().height = (int) (40 * cellScale);

            holder.expireBadgeView = theView.findViewById(R.id.ImageViewExpireBadge);
            holder.expireBadgeView.getLayoutParams().width = (int) (40 * cellScale);
            holder.expireBadgeView.getLayoutParams().height = (int) (40 * cellScale);

            holder.expiredIconView = theView.findViewById(R.id.iconExpired);
            // The expired overlay starts at match-parent and is resized to the fitted cover size
            // once a thumbnail has been measured.
            holder.expiredIconView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.expiredIconView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            holder.deleteForeverButton = theView.findViewById(R.id.deleteForeverButton);
            holder.deleteForeverButton.setBackgroundColor(0);

            // progress view
            holder.downloadStatusView = theView.findViewById(R.id.TextViewDownloadStatus);
            // Status text is scaled by the main tab activity's textScale with a base of 15, not by
            // this adapter's textScale.
            holder.downloadStatusView
                    .setTextSize(15 * GlobalVariables.mainTabActivity.textScale);
            holder.downloadStatusView.setTypeface(typeface);
            holder.downloadStatusView.setTextColor(Color.BLACK);

            holder.downloadStatusView
                    .getLayoutParams().height = (int) (15 * cellScale);
            holder.downloadProgress = theView.findViewById(R.id.progressBarDownload);

            // negative ids mark special cells: -5 pack, -6 back button, -7 row margin
            if (books.get(position).bookId == -5) {
                theView.setContentDescription("BookCellBookPackLayout");
                holder.cellTag = new String("BookCellBookPackLayout");
            } else if (books.get(position).bookId == -6) {
                theView.setContentDescription("BookCellBackButtonLayout");
                holder.cellTag = new String("BookCellBackButtonLayout");
            } else if (books.get(position).bookId == -7) {
                theView.setContentDescription("BookCellRowMarginLayout");
                holder.cellTag = new String("BookCellRowMarginLayout");
            } else {
                theView.setContentDescription("BookCellRowLayout");
                holder.cellTag = new String("BookCellRowLayout");
            }
            theView.setTag(holder);
        } else {
            // A recycled view keeps the tag of its last bind, so the kind is recomputed for the
            // new position. The titles are refreshed here because the inflation path is the only
            // other place that sets them.
            holder = (ViewHolder) theView.getTag();

            if (books.get(position).bookId == -5
                    && holder.cellTag != "BookCellBookPackLayout") {
                theView.setContentDescription("BookCellBookPackLayout");
                holder.cellTag = new String("BookCellBookPackLayout");
            } else if (books.get(position).bookId == -6
                    && holder.cellTag != "BookCellBackButtonLayout") {
                theView.setContentDescription("BookCellBackButtonLayout");
                holder.cellTag = new String("BookCellBackButtonLayout");
            } else if (books.get(position).bookId == -7
                    && holder.cellTag != "BookCellRowMarginLayout") {
                theView.setContentDescription("BookCellRowMarginLayout");
                holder.cellTag = new String("BookCellRowMarginLayout");
            } else {
                theView.setContentDescription("BookCellRowLayout");
                holder.cellTag = new String("BookCellRowLayout");
            }

            theView.setTag(holder);
            holder.loadingView.setText(books.get(position).getTitle());
            holder.bookNameView.setText(books.get(position).getTitle());
        }

        // check if a cell with id of one book, or book pack is bookpack with 1 book

        boolean bookPackIsOneBook = false;
        // A pack holding a single book is shown like that book: its first entry becomes
        // currentBook and gets the full book treatment below.
        if (books.get(position).bookId == -5) {
            if (((BookPack) books.get(position)).books.size() == 1) {
                bookPackIsOneBook = true;
            }
        }

        // The ordinary-book branch takes positive ids on a row cell, single-book packs and the -1
        // id. Every other negative id falls to the branches further down.
        if ((holder.cellTag.equals("BookCellRowLayout") && books.get(position).bookId > 0)
                || (holder.cellTag.equals("BookCellBookPackLayout") && bookPackIsOneBook)
                || books.get(position).bookId == -1) {
            if (holder.cellTag.equals("BookCellBookPackLayout")) {
                currentBook = ((BookPack) books.get(position)).books.get(0);
            } else {
                currentBook = books.get(position);
            }
            // A negative fileCount2 is treated as not yet counted, so countFiles runs lazily the
            // first time the book is bound.
            if (currentBook.fileCount2 < 0) {
                currentBook.countFiles();
            }

            // Badge choice: a book still updating with no counted files gets the new badge;
            // otherwise a downloaded book gets the update badge; otherwise there is no badge. A
            // book that is updating and has files but is not downloaded shows nothing.
            if (currentBook.updating && (currentBook.fileCount2 <= 0)) {
                holder.badgeView.setImageResource(R.drawable.new_badge1);
                holder.badgeView.setVisibility(View.VISIBLE);
            } else if (currentBook.downloaded) {
                holder.badgeView.setImageResource(R.drawable.update_badge1);
                holder.badgeView.setVisibility(View.VISIBLE);
            } else {
                holder.badgeView.setVisibility(View.INVISIBLE);
            }

            if (holder.expireBadgeView != null) {
                // Only a non-empty pin shows the expire badge; null and empty are treated alike.
                if (currentBook.pin != null && !"".equals(currentBook.pin)) {
                    holder.expireBadgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.expireBadgeView.setVisibility(View.INVISIBLE);
                }
            }


            if (currentBook.opened) {
                holder.sampleView.setVisibility(View.VISIBLE);
            } else {
                holder.sampleView.setVisibility(View.INVISIBLE);
            }

            // debug mode
            if (currentBook.sortRank > 0 && GlobalVariables.isDebugMode) {
                holder.seriesIssueView.setVisibility(View.VISIBLE);
                holder.seriesIssueView.setText("" + currentBook.sortRank);
            } else {
                holder.seriesIssueView.setVisibility(View.GONE);
            }
            // Progress overlays start hidden; the download block below turns them back on only for
            // books in the host's download list.
            holder.expiredIconView.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatusView.setVisibility(View.GONE);

            String thumbnailPath = AppConfig.getThumbnailDir() + currentBook.bookId + ".jpgmeb";

            // Store mode reads small covers from the store thumbnail directory, keyed by file name
            // instead of book id.
            if (storeMode) {
                thumbnailPath = AppConfig.storeThumbnailDir + "small/" + currentBook.getFileName();
            }

            File thumbnailFile = new File(thumbnailPath);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.coverView
                    .getLayoutParams();
            // The bottom margin and scale type are reset on every bind because the back-button
            // branch sets a 25-unit margin and CENTER scaling on the same recycled views.
            lp.setMargins(0, 0, 0, (int) (18 * cellScale));
            holder.coverView.setScaleType(holder.coverScaleType);

            if (thumbnailFile.exists()) {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.coverView.setVisibility(View.VISIBLE);
                holder.bookNameView.setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                if (bitmap != null) {
                    // Decoded bitmaps can be immutable and a Canvas needs a mutable one, so the
                    // border is drawn on an ARGB_8888 copy.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    Paint borderPaint = new Paint();
                    borderPaint.setColor(Color.BLACK);
                    borderPaint.setStrokeWidth(6);
                    // Four 6px lines trace the edges. A stroke is centred on its line, so only
                    // part of each falls inside the bitmap, and the right and bottom lines sit at
                    // width and height, one past the last pixel.
                    canvas.drawLine(0, 0, bitmap.getWidth(), 0, borderPaint);
                    canvas.drawLine(0, 0, 0, bitmap.getHeight(), borderPaint);
                    canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(),
                            borderPaint);
                    canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(),
                            borderPaint);
                    holder.coverView
                            .setImageBitmap(bitmap);
                } else {
                    // When decoding fails, the cover is cleared so a recycled cell does not keep
                    // another book's image.
                    holder.coverView.setImageBitmap(bitmap);
                }


                int drawableWidth = 0;
                int drawableHeight = 0;

                int drawable_h = holder.coverView.getDrawable().getIntrinsicHeight();
                int drawable_w = holder.coverView.getDrawable().getIntrinsicWidth();

                // The cover is fitted into a box of 112 by 80 units: the side that overflows the
                // box's aspect ratio is clamped, the other is scaled to keep proportions, and
                // integer division truncates. With cellScale 1 the box ratio is 1.4, so a 200x300
                // image gets height 80 and width 200*80/300 = 53, while a 300x100 image gets width
                // 112 and height 100*112/300 = 37.
                int coverWidth = (int) (112 * cellScale);
                int coverHeight = (int) (80 * cellScale);
                if (drawable_h < 100) {
                    holder.coverView.getLayoutParams().height = (int) (60 * cellScale);
                }
                // Zero sizes, such as a drawable with no intrinsic dimensions or a cellScale below
                // 1/80 that makes the box height 0, fall back to the full box and avoid dividing
                // by zero.
                if ((drawable_h == 0) || (coverHeight == 0) || (drawable_w == 0)) {
                    drawableHeight = (int) (80
                            * cellScale);
                    drawableWidth = (int) (112 * cellScale);
                } else if ((float) drawable_w / drawable_h > (float) coverWidth / coverHeight) {
                    drawableHeight = drawable_h * coverWidth / drawable_w;
                    drawableWidth = coverWidth;
                } else {
                    drawableHeight = coverHeight;
                    drawableWidth = drawable_w * coverHeight / drawable_h;
                }


                // The expired overlay takes the fitted cover size. The progress bar later copies
                // this width, so this step must stay ahead of the download block.
                holder.expiredIconView.getLayoutParams().width = drawableWidth;
                holder.expiredIconView.getLayoutParams().height = drawableHeight;

                // For vendor code NIP, the cover and the expired badge are 2px smaller in each
                // direction than the fitted size, and the sample marker's height goes back to
                // wrap-content.
                if ("NIP".equals(AppConfig.vendorCode)) {
                    holder.coverView.getLayoutParams().height = drawableHeight - 2;
                    holder.coverView.getLayoutParams().width = drawableWidth - 2;

                    if (AppConfig.isFlagOn) {

                    }
                    if (currentBook.pin != null) {
                        // Expiry is judged from the trimmed pin; applyExpiredBadge receives the
                        // cell view, that result and the badge size.
                        boolean bookExpired = EinkActivity.isExpired(
                                currentBook.pin.trim());
                        int width = drawableWidth - 2;
                        int height = drawableHeight - 2;
                        this.applyExpiredBadge(theView, bookExpired, width,
                                height);
                    }

                    holder.sampleView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;


                } else {
                    holder.coverView.getLayoutParams().height = drawableHeight;
                    holder.coverView.getLayoutParams().width = drawableWidth;

                    if (AppConfig.isFlagOn) {

                    }
                    if (currentBook.pin != null) {
                        boolean bookExpired = EinkActivity.isExpired(
                                currentBook.pin.trim());
                        this.applyExpiredBadge(theView, bookExpired, drawableWidth,
                                drawableHeight);
                    }
                }

            } else {
                // Without a cover file, the title panel replaces the cover, the missing thumbnail
                // is queued with the host activity and a download check is triggered. The cover
                // appears only when a later bind finds the file.
                holder.coverView.setVisibility(View.INVISIBLE);
                holder.bookNameView.setVisibility(View.INVISIBLE);
                ((ASKActivity) activity).requestDownlaodMissingThumbnail(currentBook);
                holder.loadingView.setVisibility(View.VISIBLE);
                ((ASKActivity) activity).checkDownloadThumbnail();
            }

            // Trash and store cells skip all download-state display.
            if (trashMode || storeMode) {
                // do nothing
            } else {
                // Counts files already under storageDir/user/bookId/thumb that pass
                // KingFileFilter. Together with fileCount2, this is the downloaded figure compared
                // against pageReadCount.
                File thumbDir = new File(
                        AppConfig.storageDir + GlobalVariables.userProfile.getUserName()
                                + File.separator + currentBook.bookId + File.separator + "thumb");
                int thumbnailFiles = listFilesFiltered(thumbDir, new KingFileFilter(), false).size();
                int pageReadCount = 0;

                // If the file count is still unknown here, the book folder is first passed to
                // deleteFilesInDirectory with the start prefix, the id padded to 10 with zeros and
                // the txt extension, and only then are the files counted.
                if (currentBook.fileCount2 < 0) {
                    File bookDir = new File(
                            AppConfig.storageDir + GlobalVariables.userProfile.getUserName()
                                    + File.separator + currentBook.bookId);

                    GlobalVariables.deleteFilesInDirectory(bookDir, "start",
                            StringUtils.padLeft(currentBook.bookId + "", 10, "0"), "txt", false);

                    currentBook.countFiles();

                }

                // The badge is chosen again because countFiles may just have changed fileCount2.
                if (currentBook.updating && (currentBook.fileCount2 <= 0)) {
                    holder.badgeView.setImageResource(R.drawable.new_badge1);
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else if (currentBook.downloaded) {
                    holder.badgeView.setImageResource(R.drawable.update_badge1);
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.INVISIBLE);
                }
                // pageReadCount is the total that thumbnailFiles is measured against: 1 for mpub
                // files, otherwise activeReadCount divided by the current page index, rounded up.
                // For 25 and 10 that is 2, plus 1 for the remainder, giving 3; a zero index leaves
                // it at 0.
                if ("mpub".contentEquals(currentBook.getActiveFileType())) {
                    pageReadCount = 1;
                    thumbnailFiles = thumbnailFiles + currentBook.fileCount2;
                } else {
                    thumbnailFiles = thumbnailFiles + currentBook.fileCount2;
                    pageReadCount = 0;
                    if (currentBook.getCurrentPageIndex() != 0) {
                        pageReadCount = currentBook.getActiveReadCount()
                                / currentBook.getCurrentPageIndex();
                    }
                    if (currentBook.getCurrentPageIndex() != 0
                            && currentBook.getActiveReadCount() % currentBook.getCurrentPageIndex() > 0) {
                        ++pageReadCount;
                    }
                }

                // From here on the host must be an EinkActivity; otherwise the cast throws
                // ClassCastException.
                EinkActivity mainActivity = (EinkActivity) this.activity;

                // ad-hoc solution to detect the current downloading item
                for (int ii = 0; ii < mainActivity.getBookIds().size(); ii++) {
                    if (currentBook.bookId == mainActivity.getBookIds().get(ii)) {
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.expiredIconView.setVisibility(View.VISIBLE);
                        holder.downloadStatusView.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams params = holder.downloadProgress
                                .getLayoutParams();
                        params.width = holder.expiredIconView.getLayoutParams().width;
                        holder.downloadProgress.setMax(100);
                        // Progress is thumbnailFiles as a percent of pageReadCount, or 0 when that
                        // is 0; for books with struct data it is weighted at 80% with discount
                        // scaled to 20% added. With 2 of 3 files that gives 66, and with hasStruct
                        // and discount 50 it becomes 52 + 10 = 62. setProgress clamps anything
                        // above the max of 100.
                        int progressBarProgress = pageReadCount != 0
                                ? (thumbnailFiles * 100) / pageReadCount : 0;
                        if (currentBook.hasStruct) {
                            progressBarProgress =
                                    (progressBarProgress * 80) / 100 + (int) (currentBook.discount
                                            * 20.0 / 100.0);
                        }
                        new StringBuilder("progressBarDownload setProgress ").append(progressBarProgress)
                                .append(" : ").append(currentBook.discount);
                        GlobalVariables.logDebug();

                        holder.downloadProgress
                                .setProgress(progressBarProgress);
                    }
                }
                // detect waiting book

                for (int ii = 0; ii < mainActivity.getBookIds().size(); ii++) {
                    // Every listed book first reads Waiting... with the stop icon; the active-book
                    // check right after overrides the text for the book being fetched.
                    if (currentBook.bookId == mainActivity.getBookIds().get(ii)) {
                        holder.downloadStatusView.setText("Waiting...");
                        holder.redownloadView.setImageResource(R.drawable.icon_stopdownload);
                    }
                }

                // detect downloading book
                if (mainActivity.activeBookId == currentBook.bookId) {
                    // For the active download, Downloading... shows while pages are short of
                    // pageReadCount or dirty is false, and Rendering... once both conditions are
                    // met.
                    holder.downloadStatusView.setVisibility(View.VISIBLE);
                    if (thumbnailFiles < pageReadCount || !currentBook.dirty) {
                        holder.downloadStatusView.setText("Downloading...");
                        holder.redownloadView.setImageBitmap(null);
                        holder.redownloadView.setImageResource(R.drawable.icon_stopdownload);
                        holder.redownloadView.setVisibility(View.VISIBLE);
                    } else {
                        holder.downloadStatusView.setText("Rendering...");
                    }
                }

                // isHasStruct stays true for books without struct data, so for them only the page
                // count decides the redownload control.
                boolean isHasStruct = true;
                // check struct
                if (currentBook.hasStruct && !currentBook.dirty) {
                    String metaFilePath = AppConfig.storageDir
                            + GlobalVariables.userProfile.getUserName() + File.separator + currentBook.bookId
                            + File.separator + "structmeb.structmeb";

                    // The media check runs only while dirty is false. Storing its result in dirty
                    // means that once all media are found, later binds skip the check.
                    boolean isAllMediaFileDownloaded = StructMeb.isMediaDownloaded(metaFilePath,
                            mainActivity, currentBook.getActiveReadCount(), currentBook.bookId);
                    currentBook.dirty = isAllMediaFileDownloaded;

                    new StringBuilder("book isHasStruct isAllMediaFileDownloaded ")
                            .append(isAllMediaFileDownloaded);
                    GlobalVariables.logInfo();
                    isHasStruct = isAllMediaFileDownloaded;
                }

                // The redownload control shows when pages or struct media are incomplete. When
                // complete it hides, and its image is reset to the redownload icon for the next
                // time it appears.
                if (thumbnailFiles < pageReadCount || !isHasStruct) {
                    holder.redownloadView.setVisibility(View.VISIBLE);
                } else {
                    holder.redownloadView.setVisibility(View.GONE);
                    holder.redownloadView.setImageResource(R.drawable.icon_redownload);
                }
            }
            // Store mode and any vendor code other than ASK hide the redownload control whatever
            // the download state.
            if (storeMode || !"ASK".equals(AppConfig.vendorCode)) {
                holder.redownloadView
                        .setVisibility(View.GONE);
            }

            // In selection mode the check mark follows whether the displayed item is in
            // selectedItems; for a single-book pack that item is the pack object, not its inner
            // book. Both delete buttons end up hidden in every case here.
            if (selectionMode) {
                if (selectedItems != null && selectedItems.contains(books.get(position))) {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkView.setVisibility(View.GONE);
                }
                holder.redownloadView.setVisibility(View.GONE);

            } else {
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteForeverButton.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
            }
            holder.deleteButton.setAdjustViewBounds(true);
            // Locals are captured for the listeners. The listeners outlive this call and
            // currentBook is overwritten by every later bind, so boundBook holds the book this
            // cell was bound to.
            final BookGridAdapter2 adapter = this;
            final ViewHolder capturedHolder = holder;
            final Book2 boundBook = currentBook;
            // The redownload control toggles. On the active download it finishes that download and
            // restores the redownload icon; otherwise it dequeues a book already selected in the
            // host, or asks the host to refresh it. The id is read from the list at click time,
            // and a pack resolves to its getFirstBook(0) entry.
            holder.redownloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int bookId = ((Book2) BookGridAdapter2
                            .getBooks(adapter).get(position)).bookId;
                    if (bookId == -5) {
                        bookId = ((BookPack) BookGridAdapter2.getBooks(adapter)
                                .get(position)).getFirstBook(0).bookId;
                    }
                    final EinkActivity mainActivity = (EinkActivity) BookGridAdapter2
                            .getActivity(
                                    adapter);
                    if (mainActivity.activeBookId == bookId) {
                        capturedHolder.redownloadView
                                .setImageBitmap(null);
                        capturedHolder.redownloadView
                                .setImageResource(R.drawable.icon_redownload);

                        mainActivity.finishDownload(bookId);
                    } else {
                        // The stop icon is shown only when the host reports a connection, before
                        // the queue check decides what to do with the book.
                        if (mainActivity.checkInternetConnection()) {
                            capturedHolder.redownloadView
                                    .setImageBitmap(null);
                            capturedHolder.redownloadView
                                    .setImageResource(R.drawable.icon_stopdownload);
                        }
                        // Dequeuing hides the progress overlays this cell showed; the expired
                        // overlay comes back when the bound book has a pin.
                        if (mainActivity.isSelected(bookId)) {
                            mainActivity.removeSelected(bookId);
                            capturedHolder.redownloadView
                                    .setImageResource(R.drawable.icon_redownload);

                            // show no expired icon, no download status, no download progress
                            capturedHolder.downloadStatusView
                                    .setVisibility(View.GONE);
                            capturedHolder.downloadProgress
                                    .setVisibility(View.GONE);
                            capturedHolder.expiredIconView
                                    .setVisibility(View.GONE);

                            if (AppConfig.isFlagOn) {

                            }
                            if (boundBook.pin != null) {
                                capturedHolder.expiredIconView
                                        .setVisibility(View.VISIBLE);
                            }
                        } else {
                            mainActivity.refreshBookAt(bookId);
                        }
                    }
                }
            });

            // Delete records the clicked id with the host first, so the confirmation that follows
            // acts on it. Trash mode goes to confirmDeleteBook, and other modes to
            // confirmDelete(false).
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int bookId = ((Book2) BookGridAdapter2.getBooks(adapter).get(position)).bookId;
                    final EinkActivity mainActivity = (EinkActivity) BookGridAdapter2
                            .getActivity(adapter);
                    mainActivity.setActionBookId(bookId);

                    if (adapter.trashMode) {
                        mainActivity.confirmDeleteBook();
                    } else {
                        mainActivity.confirmDelete(false);
                    }
                }
            });
            // Delete-forever acts only in trash mode and calls confirmDelete(true) for the
            // recorded id.
            holder.deleteForeverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.trashMode) {
                        int bookId = ((Book2) BookGridAdapter2.getBooks(adapter).get(position)).bookId;
                        final EinkActivity mainActivity = (EinkActivity) BookGridAdapter2
                                .getActivity(adapter);
                        mainActivity.setActionBookId(bookId);
                        mainActivity.confirmDelete(true);
                    }
                }
            });

        } else if (holder.cellTag.equals("BookCellBookPackLayout")
                && books.get(position).bookId == -5) {
            // Pack cells carry no per-book overlays, so all of them are hidden before the stack is
            // built.
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.expireBadgeView.setVisibility(View.INVISIBLE);
            holder.sampleView.setVisibility(View.INVISIBLE);
            holder.seriesIssueView.setVisibility(View.GONE);
            holder.expiredIconView.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatusView.setVisibility(View.GONE);
            holder.redownloadView.setVisibility(View.GONE);

            // need to get books[] thumbnails to draw in the book pack
            Bitmap packThumbnailBitmap = null;

            boolean readyToDraw = true;
            boolean hasNew = false;
            // Sorted the same way as in createPackThumbnail, so the books checked for files here
            // are the ones it will draw.
            ArrayList<Book2> packBooks = new ArrayList<Book2>(
                    ((BookPack) books.get(position)).books);

            if (GlobalVariables.getViewMode() == 0) {
                Collections.sort(packBooks, new LatestDateComparator());
            } else if (GlobalVariables.getViewMode() == 1) {
                Collections.sort(packBooks, new TitleComparator());
            } else if (GlobalVariables.getViewMode() == 2) {
                Collections.sort(packBooks, new AuthorComparator());
            } else if (GlobalVariables.getViewMode() == 3) {
                Collections.sort(packBooks, new PublisherComparator());
            } else if (GlobalVariables.getViewMode() == 4) {
                Collections.sort(packBooks, new SearchKeyComparator());
            }

            String thumbnailPath;
            // With three or more books, the stack is drawn only when the first three covers exist,
            // but a download is requested for every missing cover in the pack. Smaller packs need
            // both of their first two covers.
            if (packBooks.size() >= 3) {
                int count = 0;
                for (int a = 0; a < packBooks.size(); a++) {
                    thumbnailPath = AppConfig.getThumbnailDir() + packBooks.get(a).bookId + ".jpgmeb";
                    File thumbnailFile = new File(thumbnailPath);
                    if (a < 3) {
                        if (thumbnailFile.exists()) {
                            count++;
                        } else {
                            ((ASKActivity) activity).requestDownlaodMissingThumbnail(packBooks.get(a));
                        }
                    } else {
                        if (!thumbnailFile.exists()) {
                            ((ASKActivity) activity).requestDownlaodMissingThumbnail(packBooks.get(a));
                        }
                    }
                    // hasNew follows the first sorted book's updating flag.
                    if (packBooks.get(0).updating) {
                        hasNew = true;
                    }
                }
                if (count >= 3) {
                    readyToDraw = true;
                } else {
                    readyToDraw = false;
                }
            } else {
                int count = 0;
                for (int a = 0; a < 2; a++) {
                    thumbnailPath = AppConfig.getThumbnailDir() + packBooks.get(a).bookId + ".jpgmeb";
                    File thumbnailFile = new File(thumbnailPath);
                    if (thumbnailFile.exists()) {
                        count++;
                    } else {
                        ((ASKActivity) activity).requestDownlaodMissingThumbnail(packBooks.get(a));
                    }

                    if (packBooks.get(0).updating) {
                        hasNew = true;
                    }
                }
                if (count == 2) {
                    readyToDraw = true;
                } else {
                    readyToDraw = false;
                }
            }

            if (hasNew) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setImageResource(R.drawable.new_badge1);
            }

            if (storeMode) {
                thumbnailPath = AppConfig.storeThumbnailDir + "small/" + packBooks.get(0).getFileName();
            }

            // When ready, the composite replaces the cover and is fitted into the same 112 by 80
            // box as a single cover. Otherwise the loading panel shows and the host is asked to
            // check thumbnail downloads again.
            if (readyToDraw) {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.coverView.setVisibility(View.VISIBLE);
                holder.bookNameView.setVisibility(View.VISIBLE);

                packThumbnailBitmap = createPackThumbnail((BookPack) books.get(position));
                holder.coverView.setScaleType(holder.coverScaleType);
                holder.coverView.setImageBitmap(packThumbnailBitmap);

                int drawableWidth = 0;
                int drawableHeight = 0;

                int drawable_h = holder.coverView
                        .getDrawable().getIntrinsicHeight();
                int drawable_w = holder.coverView
                        .getDrawable().getIntrinsicWidth();

                int coverWidth = (int) (112 * cellScale);
                int coverHeight = (int) (80 * cellScale);
                if (drawable_h < 100) {
                    holder.coverView.getLayoutParams().height = (int) (60 * cellScale);
                }
                if ((drawable_h == 0) || (coverHeight == 0) || (drawable_w == 0)) {
                    drawableHeight = (int) (80
                            * cellScale);
                    drawableWidth = (int) (112 * cellScale);
                } else if ((float) drawable_w / drawable_h > (float) coverWidth / coverHeight) {
                    drawableHeight = drawable_h * coverWidth / drawable_w;
                    drawableWidth = coverWidth;
                } else {
                    drawableHeight = coverHeight;
                    drawableWidth = drawable_w * coverHeight / drawable_h;
                }

                // For NIP the same 2px reduction applies as for single books, and the sample
                // marker is set to half the fitted height; the pin checked is the pack's own.
                if ("NIP".equals(AppConfig.vendorCode)) {

                    holder.coverView.getLayoutParams().height = drawableHeight - 2;
                    holder.coverView.getLayoutParams().width = drawableWidth - 2;
                    if (AppConfig.isFlagOn) {

                    }
                    if (books.get(position).pin != null) {
                        boolean bookExpired = EinkActivity.isExpired(
                                books.get(position).pin.trim());
                        int width = drawableWidth - 2;
                        int height = drawableHeight - 2;
                        this.applyExpiredBadge(theView, bookExpired, width,
                                height);
                    }

                    holder.sampleView.getLayoutParams().height = drawableHeight / 2;
                } else {
                    holder.coverView.getLayoutParams().height = drawableHeight;
                    holder.coverView.getLayoutParams().width = drawableWidth;
                    if (AppConfig.isFlagOn) {

                    }
                    if (books.get(position).pin != null) {
                        boolean bookExpired = EinkActivity.isExpired(
                                books.get(position).pin.trim());
                        this.applyExpiredBadge(theView, bookExpired, drawableWidth,
                                drawableHeight);
                    }
                }
            } else {
                holder.coverView.setVisibility(View.INVISIBLE);
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.bookNameView.setVisibility(View.INVISIBLE);
                ((ASKActivity) activity).checkDownloadThumbnail();
            }

            // Same selection rule as for books, keyed on the pack object; the redownload control
            // was already hidden above.
            if (selectionMode) {
                if (selectedItems != null && selectedItems.contains(books.get(position))) {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkView.setVisibility(View.GONE);
                }

            } else {
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteForeverButton.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
            }
        } else if (holder.cellTag.equals("BookCellBackButtonLayout")
                && books.get(position).bookId == -6) {
            // The back-button cell shows only a fixed drawable, centred and unscaled, with a
            // larger bottom margin than book cells; book binds restore both when the view is
            // reused.
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.expireBadgeView.setVisibility(View.INVISIBLE);
            holder.sampleView.setVisibility(View.INVISIBLE);
            holder.checkView.setVisibility(View.GONE);
            holder.seriesIssueView.setVisibility(View.GONE);
            holder.expiredIconView.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatusView.setVisibility(View.GONE);
            holder.redownloadView.setVisibility(View.GONE);
            holder.bookNameView.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.INVISIBLE);
            holder.bookNameView.setVisibility(View.INVISIBLE);
            holder.coverView.setVisibility(View.VISIBLE);
            Bitmap packThumbnailBitmap = BitmapFactory
                    .decodeResource(activity.getResources(), R.drawable.ic_backfrompack_button);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.coverView
                    .getLayoutParams();
            lp.setMargins(0, 0, 0, (int) (25 * cellScale));

            holder.coverView.setImageBitmap(packThumbnailBitmap);
            holder.coverView.setScaleType(ImageView.ScaleType.CENTER);

            int drawable_h = holder.coverView
                    .getDrawable().getIntrinsicHeight();
            int drawable_w = holder.coverView
                    .getDrawable().getIntrinsicWidth();

            // A back-button image shorter than 100 shrinks the cover area to 60 units high.
            if (drawable_h < 100) {
                holder.coverView.getLayoutParams().height = (int) (60 * cellScale);
            }

        } else if (holder.cellTag.equals("BookCellRowMarginLayout")
                && books.get(position).bookId == -7) {
            // A row-margin cell hides every child and keeps only the cover-height adjustment,
            // leaving the cell empty.
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.expireBadgeView.setVisibility(View.INVISIBLE);
            holder.sampleView.setVisibility(View.INVISIBLE);
            holder.checkView.setVisibility(View.GONE);
            holder.seriesIssueView.setVisibility(View.GONE);
            holder.expiredIconView.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatusView.setVisibility(View.GONE);
            holder.redownloadView.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.INVISIBLE);
            holder.coverView.setVisibility(View.INVISIBLE);
            holder.bookNameView.setVisibility(View.INVISIBLE);

            int drawable_h = holder.coverView
                    .getDrawable().getIntrinsicHeight();
            int drawable_w = holder.coverView
                    .getDrawable().getIntrinsicWidth();

            if (drawable_h < 100) {
                holder.coverView.getLayoutParams().height = (int) (60 * cellScale);

            }
        }
        // Only row-margin cells are focusable. Every other cell is set non-focusable on each bind,
        // because recycled views keep the flag.
        if (holder.cellTag.equals("BookCellRowMarginLayout")) {
            theView.setFocusable(true);
        } else {
            theView.setFocusable(false);
        }
        return theView;
    }

    /**
     * Cached information including references to the various view components for a row in a row layout.
     */
    public final static class ViewHolder {
        public ImageView badgeView;
        public ImageView expireBadgeView;
        /**
         * Kind of cell this view was last bound as; getView compares it with the bookId to pick a
         * branch.
         */
        public String cellTag;
        public ImageView coverView;
        /**
         * Scale type from the inflated layout, used to undo the back-button branch's CENTER.
         */
        public ImageView.ScaleType coverScaleType;
        public ImageView checkView;
        /**
         * Redownload or stop-download control; its icon and click handler change with the book's
         * download state.
         */
        public ImageView redownloadView;
        public ProgressBar spinner;
        public ProgressBar downloadProgress;
        public ImageButton deleteButton;
        public ImageButton deleteForeverButton;
        public TextView downloadStatusView;
        /**
         * Gray title panel shown in place of the cover while the cover file is missing.
         */
        public TextView loadingView;
        public TextView bookNameView;
        public ImageView sampleView;
        public TextView seriesIssueView;
        /**
         * Overlay sized to the fitted cover; it becomes visible during a download, or for a book
         * with a pin when that book is dequeued.
         */
        public ImageView expiredIconView;

        ViewHolder() {}
    }
}
