/*
 * Builds the cells of a book grid from a list of Book2 entries. Each entry gets one of four cell
 * treatments, chosen from its bookId, and the adapter fills a recycled ViewHolder to match. Every
 * child view is sized by cellScale, which the constructor computes once. Cover images come from
 * the thumbnail directory, or for packs from a layered composite built by createPackThumbnail,
 * decodeSampledBitmap and drawableToBitmap. For ordinary books getView also derives download
 * progress and status from file counts on disk and from the hosting activity's queued book ids.
 * The click listeners and thumbnail requests cast the activity to MyBookActivity or ASKActivity,
 * so on those paths it has to be an instance of that type.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;
import com.belroto.meb.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookGridAdapter extends BaseAdapter {
    /**
     * Hosting activity. It supplies resources and the inflater, and it is cast to receive the
     * download, delete and thumbnail callbacks.
     */
    private final Activity activity;
    /**
     * The caller's list itself, not a copy. Positions passed to getView and the listeners index
     * into it, so the caller must call notifyDataSetChanged after changing it.
     */
    private final ArrayList<Book2> books;
    /**
     * When true, getView hides the redownload button and shows the check mark only on entries held
     * in selectedItems.
     */
    public boolean selectionMode = false;
    /**
     * Decides which delete confirmation DeleteClickListener asks for, and whether
     * DeleteForeverClickListener does anything. It also skips the progress block in getView.
     */
    public boolean trashMode = false;
    /**
     * Store mode reads covers from the store's small-thumbnail directory, skips the progress block
     * and hides the redownload button.
     */
    public boolean storeMode = false;
    /**
     * Pixels per dp, from dpToPx(1). It feeds into cellScale.
     */
    public float screenScale = 1.0f;
    /**
     * Every cell dimension in getView is a base size times this factor. At cellScale 1.6 the
     * 75x100 icon becomes 120x160.
     */
    public float cellScale = 1.0f;
    /**
     * Scale for the small series-number text: the small density scale times cellScale.
     */
    public float smallTextScale = 1.0f;
    /**
     * Scale for the download status text: the density scale times cellScale.
     */
    protected float textScale = 1.0f;
    /**
     * Book bound by the most recent regular-cell getView. For a one-book pack it is the pack's
     * only book, not the pack entry.
     */
    public Book2 currentBook = null;
    /**
     * Stays null until selectAll, toggleSelection or clearSelection creates it. Membership uses
     * equals.
     */
    public ArrayList<Book2> selectedItems;
    /**
     * Font loaded once in the constructor and applied to the download status text.
     */
    public Typeface typeface;

    /**
     * Accepts names ending in .king in any letter case. getView uses it to count a book's thumb
     * files.
     */
    public static final class KingFileFilter implements FileFilter {
        @Override
        public final boolean accept(File paramFile) {
            return paramFile.getName().toLowerCase().endsWith(".king");
        }
    }

    /**
     * Lets listFilesFiltered find the subdirectories to recurse into.
     */
    public static final class DirectoryFilter implements FileFilter {
        @Override
        public final boolean accept(File paramFile) {
            return paramFile.isDirectory();
        }
    }

    /**
     * Click handler for the redownload/stop button. It captures the position and holder at bind
     * time. Depending on the book's state, a click either shows an alert, stops the active
     * download, dequeues a queued book, or queues a refresh.
     */
    class RedownloadClickListener implements View.OnClickListener {
        private int position;
        private ViewHolder holder;

        RedownloadClickListener(int position, ViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View paramView) {
            // A pack entry (-5) carries no downloadable id of its own, so the click acts on the
            // pack's first book from getFirstBook(0).
            int bookId = ((Book2) getBooks(BookGridAdapter.this).get(this.position)).bookId;
            if (bookId == -5) {
                bookId = ((BookPack) getBooks(BookGridAdapter.this).get(this.position)).getFirstBook(0).bookId;
            }
            MyBookActivity localActivity = (MyBookActivity) getActivity(BookGridAdapter.this);
            // A promotion entry whose pin is expired only shows an alert message and does nothing
            // else.
            if ("promotion".equals(((Book2) getBooks(BookGridAdapter.this).get(this.position)).description) && MyBookActivity.isExpired(((Book2) getBooks(BookGridAdapter.this).get(this.position)).pin.trim())) {
                localActivity.showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
                return;
            } else if (localActivity.activeBookId == bookId) {
                this.holder.redownloadButton.setImageBitmap(null);
                this.holder.redownloadButton.setImageResource(R.drawable.icon_redownload);
                localActivity.finishDownload(bookId);
                return;
            } else {
                // The stop icon is shown only when the device is online. It is overwritten again
                // below if the book turns out to be already queued.
                if (localActivity.checkInternetConnection()) {
                    this.holder.redownloadButton.setImageBitmap(null);
                    this.holder.redownloadButton.setImageResource(R.drawable.icon_stopdownload);
                }
                // A book already queued is taken off the queue, and its status, progress bar and
                // overlay are hidden right away, without waiting for a rebind.
                if (localActivity.isSelected(bookId)) {
                    localActivity.removeSelected(bookId);
                    this.holder.redownloadButton.setImageResource(R.drawable.icon_redownload);
                    this.holder.downloadStatus.setVisibility(View.GONE);
                    this.holder.downloadProgress.setVisibility(View.GONE);
                    this.holder.expiredIcon.setVisibility(View.GONE);
                    return;
                }
                // Any other book is handed to the activity to be fetched again.
                localActivity.refreshBookAt(bookId);
                return;
            }
        }
    }

    /**
     * Records the entry's bookId as the activity's action target before asking for confirmation,
     * so the confirm dialog knows which book to act on.
     */
    class DeleteClickListener implements View.OnClickListener {
        private int position;

        DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            ((MyBookActivity) BookGridAdapter.this.activity).setActionBookId(BookGridAdapter.this.books.get(this.position).bookId);
            // In trash mode it asks confirmDeleteBook; otherwise it asks confirmDelete(false).
            if (trashMode) {
                ((MyBookActivity) BookGridAdapter.this.activity).confirmDeleteBook();
            } else {
                ((MyBookActivity) BookGridAdapter.this.activity).confirmDelete(false);
            }
        }
    }

    /**
     * Acts only in trash mode. It records the target and asks confirmDelete(true).
     */
    class DeleteForeverClickListener implements View.OnClickListener {
        private int position;

        DeleteForeverClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (trashMode) {
                ((MyBookActivity) BookGridAdapter.this.activity).setActionBookId(BookGridAdapter.this.books.get(this.position).bookId);
                ((MyBookActivity) BookGridAdapter.this.activity).confirmDelete(true);
            }
        }
    }

    /**
     * Caches a cell's child views so recycled cells skip findViewById. layoutType records which of
     * the four cell treatments the view was last labelled with.
     */
    public static final class ViewHolder {
        public ImageView icon;
        public ImageView badge;
        public ImageView sampleBadge;
        public ImageView expireBadge;
        public ImageView redownloadButton;
        public ImageView checkImage;
        public ImageButton deleteButton;
        public ImageButton deleteForeverButton;
        public TextView seriesIssueNumber;
        public TextView downloadStatus;
        public ProgressBar downloadProgress;
        public ImageView expiredIcon;
        public RelativeLayout cellBgContainer;
        public String layoutType;
        public ProgressBar spinner;

        ViewHolder() {
        }
    }

    /**
     * Static accessor that lets the inner RedownloadClickListener reach the activity.
     */
    public static Activity getActivity(BookGridAdapter paramBookGridAdapter) {
        return paramBookGridAdapter.activity;
    }

    /**
     * Returns the list as a raw ArrayList, so callers cast its elements to Book2 or BookPack
     * themselves.
     */
    public static ArrayList getBooks(BookGridAdapter paramBookGridAdapter) {
        return paramBookGridAdapter.books;
    }

    /**
     * Scale factors are computed once here from the orientation and screen at construction time. A
     * new adapter is needed for them to change.
     */
    public BookGridAdapter(Activity activity, ArrayList<Book2> books) {
        this.activity = activity;
        this.books = books;
        this.typeface = Typeface.createFromAsset(activity.getAssets(), FontUtil.regularFontPath);
        float tmpLandFont = 1.0f;
        // Landscape shrinks cells to 0.8. With a width scale of 1 and dpToPx(1) of 2, cellScale is
        // 0.8 * 1 * 2 = 1.6.
        if (GlobalVariables.isLandscape(activity)) {
            tmpLandFont = 0.8f;
        }
        this.screenScale = GlobalVariables.dpToPx(1.0f, activity);
        this.cellScale = tmpLandFont * (FontUtil.getWidthScale(1.0f, activity) * this.screenScale);
        this.smallTextScale = FontUtil.getSmallDensityScale(1, activity) * this.cellScale;
        this.textScale = FontUtil.getDensityScale(1, activity) * this.cellScale;
    }

    /**
     * Collects the files that pass the filter in a directory and, when subDir is set, in its
     * readable subdirectories, depth first. A path that is missing or is not a directory gives an
     * empty list. The contains check only removes duplicates among the top-level matches;
     * recursive results are appended as they are.
     */
    public static List<File> listFilesFiltered(File dirRootPath, FileFilter filter, boolean subDir) {
        List<File> localArrayList = new ArrayList();
        if (dirRootPath.exists() && dirRootPath.isDirectory()) {
            File[] arrayOfFile1 = dirRootPath.listFiles(filter);
            int i = arrayOfFile1.length;
            for (int i2 = 0; i2 < i; i2++) {
                File localFile2 = arrayOfFile1[i2];
                if (!localArrayList.contains(localFile2)) {
                    localArrayList.add(localFile2);
                }
            }
            if (subDir) {
                arrayOfFile1 = dirRootPath.listFiles(new DirectoryFilter());
                i = arrayOfFile1.length;
                for (int i2 = 0; i2 < i; i2++) {
                    File localFile3 = arrayOfFile1[i2];
                    if (localFile3.canRead()) {
                        localArrayList.addAll(listFilesFiltered(localFile3, filter, subDir));
                    }
                }
            }
        }
        return localArrayList;
    }

    /**
     * Resizes the iconExpired overlay to the given cover size. The overlay is shown only when flag
     * is true and hidden (GONE) otherwise.
     */
    public static void applyExpiredBadge(View view, boolean flag, int width, int height) {
        ImageView imageExpired = (ImageView) view.findViewById(R.id.iconExpired);
        imageExpired.getLayoutParams().height = height;
        imageExpired.getLayoutParams().width = width;
        if (flag) {
            imageExpired.setVisibility(View.VISIBLE);
        } else {
            imageExpired.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the drawable into a new ARGB_8888 bitmap by stretching its bounds over the whole
     * bitmap. createBitmap rejects a width or height of zero or less.
     */
    public static Bitmap drawableToBitmap (Drawable drawable, int sizeX, int sizeY) {
        Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, sizeX, sizeY);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes an image in two passes. The first pass reads only its dimensions; the second decodes
     * the pixels at a power-of-two reduction, so the result stays at least sizeX by sizeY whenever
     * the source is. An IOException, including a missing file, gives a null bitmap.
     */
    public static Bitmap decodeSampledBitmap(File path, int sizeX, int sizeY) {
        int scaleFactor = 1;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(path);
            // With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight are
            // filled in. If the file cannot be decoded they stay negative, the loop does not run
            // and the scale stays 1.
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            // largest power of two that keeps the image at least the requested size
            while (options.outWidth / scaleFactor / 2 >= sizeX && options.outHeight / scaleFactor / 2 >= sizeY) {
                scaleFactor *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // For an 800x1000 image at 90x100 the scale doubles to 2, 4 and then 8, because
            // 800/4/2 = 100 ≥ 90 and 1000/4/2 = 125 ≥ 100. At 8, 800/8/2 = 50 < 90 stops the loop,
            // and the decode yields 100x125.
            options2.inSampleSize = scaleFactor;
            FileInputStream pixelStream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(pixelStream, null, options2);
            pixelStream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Sorts a copy of the pack's books by the current view mode, the same way getView does, then
     * stacks the covers of the first three, or the first two for smaller packs. Each cover is
     * decoded at roughly 90x100.
     */
    public Bitmap createPackThumbnail(BookPack bookpack) {
        ArrayList<Book2> localBooks = new ArrayList(bookpack.books);
        if (GlobalVariables.getViewMode() == 0) {
            Collections.sort(localBooks, new LatestDateComparator());
        } else if (GlobalVariables.getViewMode() == 1) {
            Collections.sort(localBooks, new TitleComparator());
        } else if (GlobalVariables.getViewMode() == 2) {
            Collections.sort(localBooks, new AuthorComparator());
        } else if (GlobalVariables.getViewMode() == 3) {
            Collections.sort(localBooks, new PublisherComparator());
        } else if (GlobalVariables.getViewMode() == 4) {
            Collections.sort(localBooks, new SearchKeyComparator());
        }
        // The two-cover branch below reads indexes 0 and 1, so the pack must hold at least two
        // books.
        if (localBooks.size() >= 3) {
            String thumbFilePath1 = AppConfig.getThumbnailDir() + localBooks.get(0).bookId + ".jpgmeb";
            BitmapDrawable bmpDrawable1 = new BitmapDrawable(this.activity.getResources(), decodeSampledBitmap(new File(thumbFilePath1), 90, 100));
            String thumbFilePath2 = AppConfig.getThumbnailDir() + localBooks.get(1).bookId + ".jpgmeb";
            BitmapDrawable bmpDrawable2 = new BitmapDrawable(this.activity.getResources(), decodeSampledBitmap(new File(thumbFilePath2), 90, 100));
            // Gravity 53 is TOP|RIGHT, so the back covers sit in the upper right corner of their
            // layer.
            bmpDrawable2.setGravity(53);
            String thumbFilePath3 = AppConfig.getThumbnailDir() + localBooks.get(2).bookId + ".jpgmeb";
            BitmapDrawable bmpDrawable3 = new BitmapDrawable(this.activity.getResources(), decodeSampledBitmap(new File(thumbFilePath3), 90, 100));
            bmpDrawable3.setGravity(53);
            // Layers draw in array order, so the first sorted book, placed last, ends up on top.
            Drawable[] packLayeredthumb = new Drawable[]{bmpDrawable3, bmpDrawable2, bmpDrawable1};
            LayerDrawable layerDrawable2 = new LayerDrawable(packLayeredthumb);
            // setLayerInset takes index, left, top, right and bottom. The top layer is pushed 20
            // px down and in from the right, and the middle one 10 px, so the covers fan out
            // toward the upper right. Three 100x125 covers give a 120x145 composite.
            layerDrawable2.setLayerInset(1, 0, 10, 10, 0);
            layerDrawable2.setLayerInset(2, 0, 20, 20, 0);
            return drawableToBitmap(layerDrawable2, layerDrawable2.getMinimumWidth(), layerDrawable2.getMinimumHeight());
        }
        String thumbFilePath2 = AppConfig.getThumbnailDir() + localBooks.get(0).bookId + ".jpgmeb";
        BitmapDrawable bmpDrawable1 = new BitmapDrawable(this.activity.getResources(), decodeSampledBitmap(new File(thumbFilePath2), 90, 100));
        String thumbFilePath3 = AppConfig.getThumbnailDir() + localBooks.get(1).bookId + ".jpgmeb";
        BitmapDrawable bmpDrawable2 = new BitmapDrawable(this.activity.getResources(), decodeSampledBitmap(new File(thumbFilePath3), 90, 100));
        bmpDrawable2.setGravity(53);
        Drawable[] packLayeredthumb = new Drawable[]{bmpDrawable2, bmpDrawable1};
        LayerDrawable layerDrawable = new LayerDrawable(packLayeredthumb);
        layerDrawable.setLayerInset(1, 0, 10, 10, 0);
        return drawableToBitmap(layerDrawable, layerDrawable.getMinimumWidth(), layerDrawable.getMinimumHeight());
    }

    /**
     * Selects every entry in books, including pack, back-button and margin placeholders, then
     * redraws.
     */
    public void selectAll() {
        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList();
        } else {
            this.selectedItems.clear();
        }
        this.selectedItems.addAll(this.books);
        notifyDataSetChanged();
    }

    /**
     * Adds the book if it is absent and removes it if present, comparing with equals, then redraws
     * the grid.
     */
    public final void toggleSelection(Book2 book) {
        GlobalVariables.stubHookN();
        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList();
        }
        if (this.selectedItems.contains(book)) {
            this.selectedItems.remove(book);
            GlobalVariables.stubHookN();
        } else {
            GlobalVariables.stubHookN();
            this.selectedItems.add(book);
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves an empty, non-null selection and redraws.
     */
    public final void clearSelection() {
        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList();
        } else {
            this.selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null if none of the selection methods has run yet.
     */
    public final ArrayList<Book2> getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return this.books == null ? 0 : this.books.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing.
        if (this.books == null || position >= this.books.size()) {
            return null;
        }
        return this.books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the bookId, so placeholder entries report negative ids such as -5 or -7.
        if (this.books == null) {
            return 0;
        }
        return (long) this.books.get(position).bookId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // bookId -5 marks a book pack, -6 the back button, -7 a row margin cell
        if (convertView == null) {
            // New view: each child is sized once here from base dp values times cellScale.
            // Recycled views keep these sizes except where binding changes them below.
            convertView = ((LayoutInflater) this.activity.getSystemService("layout_inflater")).inflate(R.layout.mybookgridcelllayout, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.icon.getLayoutParams().width = (int) (75.0f * this.cellScale);
            holder.icon.getLayoutParams().height = (int) (100.0f * this.cellScale);
            holder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
            holder.spinner.getLayoutParams().height = (int) (32.0f * this.cellScale);
            holder.spinner.getLayoutParams().width = (int) (32.0f * this.cellScale);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
            // Colour 0 is fully transparent, which removes the button's default background.
            holder.deleteButton.setBackgroundColor(0);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.checkImageView);
            holder.checkImage.getLayoutParams().height = (int) (28.0f * this.cellScale);
            holder.checkImage.getLayoutParams().width = (int) (28.0f * this.cellScale);
            holder.badge = (ImageView) convertView.findViewById(R.id.ImageViewBadge);
            holder.badge.getLayoutParams().width = (int) (40.0f * this.cellScale);
            holder.badge.getLayoutParams().height = (int) (40.0f * this.cellScale);
            holder.redownloadButton = (ImageView) convertView.findViewById(R.id.ImageViewRedownload);
            holder.redownloadButton.getLayoutParams().height = (int) (25.0f * this.cellScale);
            holder.redownloadButton.getLayoutParams().width = (int) (25.0f * this.cellScale);
            holder.seriesIssueNumber = (TextView) convertView.findViewById(R.id.seriesIssueNumber);
            holder.seriesIssueNumber.getLayoutParams().width = (int) (20.0f * this.cellScale);
            holder.seriesIssueNumber.getLayoutParams().height = (int) (20.0f * this.cellScale);
            holder.seriesIssueNumber.setTextSize(22.0f * this.smallTextScale);
            // -1 is opaque white and gravity 17 is CENTER.
            holder.seriesIssueNumber.setTextColor(-1);
            holder.seriesIssueNumber.setGravity(17);
            holder.sampleBadge = (ImageView) convertView.findViewById(R.id.ImageViewSample);
            holder.sampleBadge.getLayoutParams().width = (int) (40.0f * this.cellScale);
            holder.sampleBadge.getLayoutParams().height = (int) (40.0f * this.cellScale);
            holder.expireBadge = (ImageView) convertView.findViewById(R.id.ImageViewExpireBadge);
            holder.expireBadge.getLayoutParams().width = (int) (40.0f * this.cellScale);
            holder.expireBadge.getLayoutParams().height = (int) (40.0f * this.cellScale);
            holder.expiredIcon = (ImageView) convertView.findViewById(R.id.iconExpired);
            // -1 is MATCH_PARENT. The cover-fitting step later resizes the overlay to the cover.
            holder.expiredIcon.getLayoutParams().height = -1;
            holder.expiredIcon.getLayoutParams().width = -1;
            holder.deleteForeverButton = (ImageButton) convertView.findViewById(R.id.deleteForeverButton);
            holder.deleteForeverButton.setBackgroundColor(0);
            holder.downloadStatus = (TextView) convertView.findViewById(R.id.TextViewDownloadStatus);
            holder.downloadStatus.setTextSize(15.0f * this.textScale);
            holder.downloadStatus.setTypeface(this.typeface);
            // -16777216 is opaque black.
            holder.downloadStatus.setTextColor(-16777216);
            holder.downloadStatus.getLayoutParams().height = (int) (15.0f * this.cellScale);
            holder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.progressBarDownload);
            // Below API 11 the bar gets an explicit scaled height. Newer versions use the spinner
            // drawable as its background instead.
            if (Build.VERSION.SDK_INT < 11) {
                holder.downloadProgress.getLayoutParams().height = (int) (8.0f * this.cellScale);
            } else {
                holder.downloadProgress.setBackgroundResource(R.drawable.spinner);
            }
            holder.cellBgContainer = (RelativeLayout) convertView.findViewById(R.id.cellBgContainer);
            holder.cellBgContainer.getLayoutParams().width = (int) (90.0f * this.cellScale);
            holder.cellBgContainer.getLayoutParams().height = (int) (115.0f * this.cellScale);
            // Labels the view with one of the four cell kinds. The content description mirrors
            // layoutType.
            if (this.books.get(position).bookId == -5) {
                convertView.setContentDescription("BookCellBookPackLayout");
                holder.layoutType = new String("BookCellBookPackLayout");
            } else if (this.books.get(position).bookId == -6) {
                convertView.setContentDescription("BookCellBackButtonLayout");
                holder.layoutType = new String("BookCellBackButtonLayout");
            } else if (this.books.get(position).bookId == -7) {
                convertView.setContentDescription("BookCellRowMarginLayout");
                holder.layoutType = new String("BookCellRowMarginLayout");
            } else {
                convertView.setContentDescription("BookCellRowLayout");
                holder.layoutType = new String("BookCellRowLayout");
            }
            convertView.setTag(holder);
        } else {
            // Recycled view: the chain re-derives layoutType from this entry's bookId, so a view
            // last used for another kind of entry is relabelled before binding.
            holder = (ViewHolder) convertView.getTag();
            if (this.books.get(position).bookId == -5 && holder.layoutType != "BookCellBookPackLayout") {
                convertView.setContentDescription("BookCellBookPackLayout");
                holder.layoutType = new String("BookCellBookPackLayout");
            } else if (this.books.get(position).bookId == -6 && holder.layoutType != "BookCellBackButtonLayout") {
                convertView.setContentDescription("BookCellBackButtonLayout");
                holder.layoutType = new String("BookCellBackButtonLayout");
            } else if (this.books.get(position).bookId == -7 && holder.layoutType != "BookCellRowMarginLayout") {
                convertView.setContentDescription("BookCellRowMarginLayout");
                holder.layoutType = new String("BookCellRowMarginLayout");
            } else {
                convertView.setContentDescription("BookCellRowLayout");
                holder.layoutType = new String("BookCellRowLayout");
            }
            convertView.setTag(holder);
        }
        // A pack holding a single book is drawn as that book instead of as a stacked pack.
        boolean tmpIsSingleBookPack = false;
        if (this.books.get(position).bookId == -5) {
            tmpIsSingleBookPack = ((BookPack) this.books.get(position)).books.size() == 1;
        }
        // The regular path covers positive-id books, one-book packs and bookId -1. Any other id in
        // a row layout matches no branch and keeps whatever the recycled view showed, apart from
        // focusability.
        if ((holder.layoutType.equals("BookCellRowLayout") && this.books.get(position).bookId > 0) || ((holder.layoutType.equals("BookCellBookPackLayout") && tmpIsSingleBookPack) || this.books.get(position).bookId == -1)) {
            if (holder.layoutType.equals("BookCellBookPackLayout")) {
                this.currentBook = ((BookPack) this.books.get(position)).books.get(0);
            } else {
                this.currentBook = this.books.get(position);
            }
            // A negative fileCount2 means the book's files have not been counted yet, so they are
            // counted once here.
            if (this.currentBook.fileCount2 < 0) {
                this.currentBook.countFiles();
            }
            // A book that is updating with no files yet gets the new badge. A downloaded book gets
            // the update badge, and any other book gets none.
            if (this.currentBook.updating && this.currentBook.fileCount2 <= 0) {
                holder.badge.setImageResource(R.drawable.new_badge1);
                holder.badge.setVisibility(View.VISIBLE);
            } else if (this.currentBook.downloaded) {
                holder.badge.setImageResource(R.drawable.update_badge1);
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.INVISIBLE);
            }
            if (holder.expireBadge != null) {
                // A null or empty pin shows no expiry badge. Otherwise promotion entries get the
                // limited-time badge and the rest get the buffet badge.
                if (this.currentBook.pin == null || "".equals(this.currentBook.pin)) {
                    holder.expireBadge.setVisibility(View.INVISIBLE);
                } else {
                    if ("promotion".equals(this.currentBook.description)) {
                        holder.expireBadge.setImageResource(R.drawable.limited_time_badge);
                    } else {
                        holder.expireBadge.setImageResource(R.drawable.buffet_badge);
                    }
                    holder.expireBadge.setVisibility(View.VISIBLE);
                }
            }
            if (this.currentBook.opened) {
                holder.sampleBadge.setVisibility(View.VISIBLE);
            } else {
                holder.sampleBadge.setVisibility(View.INVISIBLE);
            }
            // The sort rank appears only in debug mode and only when it is positive.
            if (this.currentBook.sortRank > 0 && GlobalVariables.isDebugMode) {
                holder.seriesIssueNumber.setVisibility(View.VISIBLE);
                holder.seriesIssueNumber.setText("" + this.currentBook.sortRank);
            } else {
                holder.seriesIssueNumber.setVisibility(View.GONE);
            }
            // Resets the state a recycled view might carry from another book. The progress block
            // below turns these back on only for queued books.
            holder.expiredIcon.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatus.setVisibility(View.GONE);
            holder.redownloadButton.setImageBitmap(null);
            holder.redownloadButton.setImageResource(R.drawable.icon_redownload);
            // The library cover is thumbnailDir + bookId + ".jpgmeb". In store mode it is the
            // store's small directory plus the book's file name.
            File file = new File(AppConfig.getThumbnailDir() + this.currentBook.bookId + ".jpgmeb");
            if (this.storeMode) {
                file = new File(AppConfig.storeThumbnailDir + "small/" + this.currentBook.getFileName());
            }
            ((RelativeLayout.LayoutParams) holder.icon.getLayoutParams()).setMargins(0, 0, 0, 0);
            if (file.exists()) {
                holder.spinner.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.VISIBLE);

                this.books.get(position);
                Bitmap localBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.icon.setImageBitmap(localBitmap);
                int intrinsicHeight = holder.icon.getDrawable().getIntrinsicHeight();
                int intrinsicWidth = holder.icon.getDrawable().getIntrinsicWidth();
                int targetWidth = (int) (90.0f * this.cellScale);
                int targetHeight = (int) (100.0f * this.cellScale);
                if (intrinsicHeight < 100) {
                    holder.icon.getLayoutParams().height = (int) (60.0f * this.cellScale);
                }
                // A zero-sized image falls back to the full 90x100 scaled box instead of dividing
                // by zero.
                if (intrinsicHeight == 0 || targetHeight == 0 || intrinsicWidth == 0) {
                    targetHeight = (int) (100.0f * this.cellScale);
                    targetWidth = (int) (90.0f * this.cellScale);
                } else {
                    // fit the cover into the cell keeping its aspect ratio
                    if ((float) intrinsicWidth / intrinsicHeight > (float) targetWidth / targetHeight) {
                        // With cellScale 1 the target is 90x100. A 300x400 cover gives 300/400 =
                        // 0.75, which is not greater than 90/100 = 0.9, so its width becomes
                        // 300*100/400 = 75, giving 75x100. A 600x400 cover gives 1.5 > 0.9, so its
                        // height becomes 400*90/600 = 60, giving 90x60.
                        targetHeight = intrinsicHeight * targetWidth / intrinsicWidth;
                    } else {
                        targetWidth = intrinsicWidth * targetHeight / intrinsicHeight;
                    }
                }
                // The overlay takes the fitted cover size, and the progress bar later copies its
                // width, so both line up with the cover.
                holder.expiredIcon.getLayoutParams().width = targetWidth;
                holder.expiredIcon.getLayoutParams().height = targetHeight;
                // For vendor code "NIP" the expired overlay is drawn 2 px smaller on each axis
                // than the cover.
                if ("NIP".equals(AppConfig.vendorCode)) {
                    holder.icon.getLayoutParams().height = targetHeight;
                    holder.icon.getLayoutParams().width = targetWidth;
                    if (this.currentBook.pin != null) {
                        applyExpiredBadge(convertView, MyBookActivity.isExpired(this.currentBook.pin.trim()), targetWidth - 2, targetHeight - 2);
                    }
                } else {
                    holder.icon.getLayoutParams().height = targetHeight;
                    holder.icon.getLayoutParams().width = targetWidth;
                    if (this.currentBook.pin != null) {
                        applyExpiredBadge(convertView, MyBookActivity.isExpired(this.currentBook.pin.trim()), targetWidth, targetHeight);
                    }
                }
            } else {
                // No cover yet: a spinner replaces the icon, and the activity is asked to queue
                // the thumbnail and check its downloads.
                holder.icon.setVisibility(View.INVISIBLE);
                ((ASKActivity) this.activity).requestDownlaodMissingThumbnail(this.currentBook);
                holder.spinner.setVisibility(View.VISIBLE);
                ((ASKActivity) this.activity).checkDownloadThumbnail();
            }
            // Progress and status appear only in the normal library view, not in trash or store
            // mode.
            if (!(this.trashMode || this.storeMode)) {
                // This counts the .king files in storageDir/userName/bookId/thumb, without
                // subdirectories.
                int fileCount = listFilesFiltered(new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.currentBook.bookId + File.separator + "thumb"), new KingFileFilter(), false).size();
                if (this.currentBook.fileCount2 < 0) {
                    // Before recounting an uncounted book, files in the book's directory are
                    // deleted by a pattern built from "start", the bookId padded to ten digits
                    // with zeros and "txt". Book 123 gives "0000000123".
                    GlobalVariables.deleteFilesInDirectory(new File(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.currentBook.bookId), "start", StringUtils.padLeft(this.currentBook.bookId + "", 10, "0"), "txt", false);
                    this.currentBook.countFiles();
                }
                // The badge is decided again here, because the recount above may have changed
                // fileCount2.
                if (this.currentBook.updating && this.currentBook.fileCount2 <= 0) {
                    new StringBuilder().append(this.currentBook.getTitle()).append(" isnew ").append(this.currentBook.fileCount2);
                    GlobalVariables.stubHookI();
                    holder.badge.setImageResource(R.drawable.new_badge1);
                    holder.badge.setVisibility(View.VISIBLE);
                } else if (this.currentBook.downloaded) {
                    holder.badge.setImageResource(R.drawable.update_badge1);
                    holder.badge.setVisibility(View.VISIBLE);
                } else {
                    holder.badge.setVisibility(View.INVISIBLE);
                }
                int downloadedFile;
                int readCount;
                // An mpub book expects exactly one file. Other books expect activeReadCount /
                // currentPageIndex, rounded up: 25 and 10 give 2 remainder 5, so 3. A page index
                // of 0 gives 0.
                if ("mpub".contentEquals(this.currentBook.getActiveFileType())) {
                    downloadedFile = fileCount + this.currentBook.fileCount2;
                    readCount = 1;
                } else {
                    readCount = this.currentBook.getCurrentPageIndex() != 0 ? this.currentBook.getActiveReadCount() / this.currentBook.getCurrentPageIndex() : 0;
                    if (this.currentBook.getCurrentPageIndex() != 0 && this.currentBook.getActiveReadCount() % this.currentBook.getCurrentPageIndex() > 0) {
                        readCount++;
                    }
                    downloadedFile = this.currentBook.fileCount2 + fileCount;
                }
                MyBookActivity activity = (MyBookActivity) this.activity;
                // Only books in the activity's queue show a progress bar. With 2 files of 3
                // expected, progress is 200/3 = 66. For a structured book with discount 50 it
                // becomes 66*80/100 + 50*20/100 = 52 + 10 = 62. setProgress clamps values above
                // the maximum of 100.
                for (int i = 0; i < activity.getBookIds().size(); i++) {
                    if (this.currentBook.bookId == activity.getBookIds().get(i).intValue()) {
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.expiredIcon.setVisibility(View.VISIBLE);
                        holder.downloadStatus.setVisibility(View.VISIBLE);
                        holder.downloadProgress.getLayoutParams().width = holder.expiredIcon.getLayoutParams().width;
                        holder.downloadProgress.setMax(100);
                        int progress = readCount != 0 ? (downloadedFile * 100) / readCount : 0;
                        if (this.currentBook.hasStruct) {
                            progress = ((progress * 80) / 100) + ((int) ((this.currentBook.discount * 20.0d) / 100.0d));
                        }
                        new StringBuilder("progressBarDownload setProgress ").append(progress).append(" : ").append(this.currentBook.discount);
                        GlobalVariables.stubHookJ();
                        holder.downloadProgress.setProgress(progress);
                    }
                }
                // Every queued book first reads "Waiting..." with a stop icon. The check below
                // then overrides this for the one book actively downloading.
                for (int i = 0; i < activity.getBookIds().size(); i++) {
                    if (this.currentBook.bookId == activity.getBookIds().get(i).intValue()) {
                        holder.downloadStatus.setText("Waiting...");
                        holder.redownloadButton.setImageResource(R.drawable.icon_stopdownload);
                    }
                }
                if (activity.activeBookId == this.currentBook.bookId) {
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    // The active book reads "Rendering..." once all its files are present and
                    // dirty is set, and "Downloading..." with a visible stop button until then.
                    if (downloadedFile >= readCount && this.currentBook.dirty) {
                        holder.downloadStatus.setText("Rendering...");
                    } else {
                        holder.downloadStatus.setText("Downloading...");
                        holder.redownloadButton.setVisibility(View.VISIBLE);
                        holder.redownloadButton.setImageBitmap(null);
                        holder.redownloadButton.setImageResource(R.drawable.icon_stopdownload);
                    }
                }
                boolean isAllMediaFileDownloaded;
                // The media check runs only while dirty is false. Its result is stored in dirty,
                // so after one success later binds skip the file check and treat media as present.
                if (this.currentBook.hasStruct && !this.currentBook.dirty) {
                    isAllMediaFileDownloaded = StructMeb.isMediaDownloaded(AppConfig.storageDir + GlobalVariables.userProfile.getUserName() + File.separator + this.currentBook.bookId + File.separator + "structmeb.structmeb", activity, this.currentBook.getActiveReadCount(), this.currentBook.bookId);
                    this.currentBook.dirty = isAllMediaFileDownloaded;
                    new StringBuilder("book isHasStruct isAllMediaFileDownloaded ").append(isAllMediaFileDownloaded);
                    GlobalVariables.stubHookI();
                } else {
                    isAllMediaFileDownloaded = true;
                }
                // The redownload button is hidden once every expected file and all media are
                // present. Otherwise it stays visible for retrying.
                if (downloadedFile >= readCount && isAllMediaFileDownloaded) {
                    holder.redownloadButton.setVisibility(View.GONE);
                    holder.redownloadButton.setImageResource(R.drawable.icon_redownload);
                } else {
                    holder.redownloadButton.setVisibility(View.VISIBLE);
                }
            }
            // Store mode and expired pins hide the redownload button whatever the download state.
            if (this.storeMode || (this.currentBook.pin != null && MyBookActivity.isExpired(this.currentBook.pin.trim()))) {
                holder.redownloadButton.setVisibility(View.GONE);
            }
            // In selection mode the delete buttons stay hidden, only the check mark marks selected
            // entries, and the redownload button is hidden.
            if (this.selectionMode) {
                if (this.selectedItems == null || !this.selectedItems.contains(this.books.get(position))) {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkImage.setVisibility(View.GONE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkImage.setVisibility(View.VISIBLE);
                }
                holder.redownloadButton.setVisibility(View.GONE);
            } else {
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteForeverButton.setVisibility(View.GONE);
                holder.checkImage.setVisibility(View.GONE);
            }
            holder.deleteButton.setAdjustViewBounds(true);
            // Listeners are rebuilt on every bind with the current position, so a recycled view
            // acts on the entry it now shows.
            holder.redownloadButton.setOnClickListener(new RedownloadClickListener(position, holder));
            holder.deleteButton.setOnClickListener(new DeleteClickListener(position));
            holder.deleteForeverButton.setOnClickListener(new DeleteForeverClickListener(position));
        } else if (holder.layoutType.equals("BookCellBookPackLayout") && this.books.get(position).bookId == -5) {
            holder.badge.setVisibility(View.INVISIBLE);
            holder.expireBadge.setVisibility(View.INVISIBLE);
            holder.sampleBadge.setVisibility(View.INVISIBLE);
            holder.seriesIssueNumber.setVisibility(View.GONE);
            holder.expiredIcon.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatus.setVisibility(View.GONE);
            holder.redownloadButton.setVisibility(View.GONE);
            int hasthumbcount = 0;
            // Sorted the same way as in createPackThumbnail, so the covers checked here are the
            // ones the composite draws.
            ArrayList<Book2> localBooks = new ArrayList(((BookPack) this.books.get(position)).books);
            if (GlobalVariables.getViewMode() == 0) {
                Collections.sort(localBooks, new LatestDateComparator());
            } else if (GlobalVariables.getViewMode() == 1) {
                Collections.sort(localBooks, new TitleComparator());
            } else if (GlobalVariables.getViewMode() == 2) {
                Collections.sort(localBooks, new AuthorComparator());
            } else if (GlobalVariables.getViewMode() == 3) {
                Collections.sort(localBooks, new PublisherComparator());
            } else if (GlobalVariables.getViewMode() == 4) {
                Collections.sort(localBooks, new SearchKeyComparator());
            }
            // Only the first three covers count toward hasthumbcount, since only they are drawn.
            // Any missing cover, including later ones, is requested from the activity.
            for (int i = 0; i < localBooks.size(); i++) {
                File thumb = new File(AppConfig.getThumbnailDir() + localBooks.get(i).bookId + ".jpgmeb");
                if (i < 3) {
                    if (thumb.exists()) {
                        hasthumbcount++;
                    } else {
                        ((MyBookActivity) this.activity).requestMissingThumbnail(localBooks.get(i), false);
                    }
                } else if (!thumb.exists()) {
                    ((MyBookActivity) this.activity).requestMissingThumbnail(localBooks.get(i), false);
                }
            }
            boolean allMediaDownloaded = false;
            // The composite is built once every drawn cover exists. A 2-book pack with both covers
            // gives 2 == size. A 5-book pack missing its third cover gives 2, which is neither 5
            // nor ≥ 3, so the spinner stays up.
            if (hasthumbcount == localBooks.size() || hasthumbcount >= 3) {
                allMediaDownloaded = true;
            }
            // The pack's new badge follows only the first sorted book's updating flag.
            boolean tmpBookPackIsUpdateTag = localBooks.get(0).updating;
            if (tmpBookPackIsUpdateTag) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setImageResource(R.drawable.new_badge1);
            }
            if (this.storeMode) {
                new StringBuilder().append(AppConfig.storeThumbnailDir).append("small/").append(localBooks.get(0).getFileName());
            }
            if (allMediaDownloaded) {
                holder.spinner.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                Bitmap localBitmap = createPackThumbnail((BookPack) this.books.get(position));
                holder.icon.setImageBitmap(localBitmap);
                int intrinsicHeight = holder.icon.getDrawable().getIntrinsicHeight();
                int intrinsicWidth = holder.icon.getDrawable().getIntrinsicWidth();
                int targetWidth = (int) (90.0f * this.cellScale);
                int targetHeight = (int) (100.0f * this.cellScale);
                if (intrinsicHeight < 100) {
                    holder.icon.getLayoutParams().height = (int) (60.0f * this.cellScale);
                }
                if (intrinsicHeight == 0 || targetHeight == 0 || intrinsicWidth == 0) {
                    targetHeight = (int) (100.0f * this.cellScale);
                    targetWidth = (int) (90.0f * this.cellScale);
                } else {
                    if ((float) intrinsicWidth / intrinsicHeight > (float) targetWidth / targetHeight) {
                        targetHeight = intrinsicHeight * targetWidth / intrinsicWidth;
                    } else {
                        targetWidth = intrinsicWidth * targetHeight / intrinsicHeight;
                    }
                }
                // Under "NIP" the pack icon itself, not just the overlay, is drawn 2 px smaller on
                // each axis. Elsewhere the overlay is applied for any pin or promotion entry, but
                // marked expired only when a pin exists and has expired.
                if ("NIP".equals(AppConfig.vendorCode)) {
                    holder.icon.getLayoutParams().height = targetHeight - 2;
                    holder.icon.getLayoutParams().width = targetWidth - 2;
                    if (((Book2) this.books.get(position)).pin != null) {
                        applyExpiredBadge(convertView, MyBookActivity.isExpired(((Book2) this.books.get(position)).pin.trim()), targetWidth - 2, targetHeight - 2);
                    }
                } else {
                    holder.icon.getLayoutParams().height = targetHeight;
                    holder.icon.getLayoutParams().width = targetWidth;
                    if (((Book2) this.books.get(position)).pin != null || "promotion".equals(((Book2) this.books.get(position)).description)) {
                        applyExpiredBadge(convertView, ((Book2) this.books.get(position)).pin != null && MyBookActivity.isExpired(((Book2) this.books.get(position)).pin.trim()), targetWidth, targetHeight);
                    }
                }
            } else {
                // The spinner stays up until the cover files appear, and the activity is asked to
                // check its thumbnail downloads.
                holder.icon.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                ((ASKActivity) this.activity).checkDownloadThumbnail();
            }
            // The redownload button was already hidden above, so only the check mark depends on
            // selection here.
            if (this.selectionMode) {
                if (this.selectedItems == null || !this.selectedItems.contains(this.books.get(position))) {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkImage.setVisibility(View.GONE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.deleteForeverButton.setVisibility(View.GONE);
                    holder.checkImage.setVisibility(View.VISIBLE);
                }
            } else {
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteForeverButton.setVisibility(View.GONE);
                holder.checkImage.setVisibility(View.GONE);
            }
        } else if (holder.layoutType.equals("BookCellBackButtonLayout") && this.books.get(position).bookId == -6) {
            holder.badge.setVisibility(View.INVISIBLE);
            holder.expireBadge.setVisibility(View.INVISIBLE);
            holder.sampleBadge.setVisibility(View.INVISIBLE);
            holder.checkImage.setVisibility(View.GONE);
            holder.seriesIssueNumber.setVisibility(View.GONE);
            holder.expiredIcon.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatus.setVisibility(View.GONE);
            holder.redownloadButton.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            Bitmap b = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ic_backfrompack_button);
            ((RelativeLayout.LayoutParams) holder.icon.getLayoutParams()).setMargins(0, (int) (25.0f * this.cellScale), 0, (int) (25.0f * this.cellScale));
            holder.icon.setImageBitmap(b);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER);
            int intrinsicHeight = holder.icon.getDrawable().getIntrinsicHeight();
            holder.icon.getDrawable().getIntrinsicWidth();
            // An image shorter than 100 px sets the icon height to 60 scaled dp.
            if (intrinsicHeight < 100) {
                holder.icon.getLayoutParams().height = (int) (60.0f * this.cellScale);
            }
        } else if (holder.layoutType.equals("BookCellRowMarginLayout") && this.books.get(position).bookId == -7) {
            holder.badge.setVisibility(View.INVISIBLE);
            holder.expireBadge.setVisibility(View.INVISIBLE);
            holder.sampleBadge.setVisibility(View.INVISIBLE);
            holder.checkImage.setVisibility(View.GONE);
            holder.seriesIssueNumber.setVisibility(View.GONE);
            holder.expiredIcon.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadStatus.setVisibility(View.GONE);
            holder.redownloadButton.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(View.INVISIBLE);
            int intrinsicHeight = holder.icon.getDrawable().getIntrinsicHeight();
            holder.icon.getDrawable().getIntrinsicWidth();
            if (intrinsicHeight < 100) {
                holder.icon.getLayoutParams().height = (int) (60.0f * this.cellScale);
            }
        }
        // Only margin cells are made focusable. Every other kind is set non-focusable on each
        // bind, so a recycled margin view does not keep its focusability.
        if (holder.layoutType.equals("BookCellRowMarginLayout")) {
            convertView.setFocusable(true);
        } else {
            convertView.setFocusable(false);
        }
        return convertView;
    }
}
