package com.belroto.meb;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.ActivityCompat21;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belroto.meb.view.ScrollViewListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.TreeMap;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.Promotion;
import unnamed.ServerRequestTask;
import unnamed.StoreBundle;
import unnamed.Theme;

public class StoreBookDetailActivity extends ASKActivity implements ScrollViewListener{

    /**
     * Same API path over https, used for borrow requests.
     */
    final static String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    /**
     * Same API path over plain http.
     */
    final static String httpApiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

    Promotion promotion;
    private Uri imageUri;
    private String bookTitle;
    private String description;
    private int bookFileCount;
    private ImageView secondaryImageView;
    private TextView secondaryTitleView;
    private TextView authorValue;
    private TextView publisherTextView;
    private TextView titleView;
    private ImageView coverImage;
    private ProgressBar loadingBar;
    private LinearLayout containerLayout;
    private TextView bookDetailText;
    private TextView pageCount2;
    private TextView coverPrice;
    private TextView priceBaht;
    private TextView priceBahtLabel;
    private TextView fileType;
    private TextView categoryTextView;
    private TextView fileSize;
    private TextView isbnValue;
    private TextView discountPercentView;
    private int bookFileSize;
    private double rating;
    private int ratingCount;
    private double coverPrice2;
    private Boolean haveSample;
    private String isbn;
    private int borrowAvailable;
    private int borrowCurrentAmount;
    private int borrowQueueCount;
    private Button borrowButton;
    private TextView availableBorrowView;
    private TextView borrowNowTextView;
    private TextView borrowQueueTextView;
    private TextView saveLabelView;
    private RelativeLayout discountLayout;
    private TextView discountPercentTextView;
    private RatingBar ratingBar;
    private ImageView ratingBarImage;
    private TextView ratingCountText;
    private Button sampleButton;
    private Button buyButton2;
    private Button borrowButton2;
    Boolean hasCart;
    private TreeMap<Integer, StoreBundle> bundleTypes;
    int bookId;
    String appVersion;
    String author;
    String publisherName;
    String categoryName;
    int bookId2;
    double bahtPrice;
    int bundleType;
    Boolean hasStruct;
    String fileType2;
    private String loginPassword = null;
    int currentPage;
    int currentPage2;
    String promoCode;
    int coverVersion;
    private boolean alterAvailable;
    int position;
    float densityScale;
    float density;
    float buttonTextScale;
    private float screenWidth;
    boolean detailLoaded;
    private boolean fromShelf;

    /**
     * Loads the user's theme into GlobalVariables.bookDetail. If no theme row is found or its JSON
     * fails to parse, the previous value is left in place.
     */
    private static void loadSelectedTheme() {
        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});
        int userSelectedThemeId = 0;
        int defaultThemeId = 0;
        if (cursor.moveToFirst()) {
            userSelectedThemeId = cursor.getInt(cursor.getColumnIndex("selected_theme_id"));
            defaultThemeId = cursor.getInt(cursor.getColumnIndex("default_theme_id"));
        }
        cursor.close();
        db.close();

        // A selected id of 0 means no choice, so the user's default theme is used.
        if (userSelectedThemeId == 0) {
            userSelectedThemeId = defaultThemeId;
        }

        (new StringBuilder("StoreTabSection user selected theme id = ")).append(userSelectedThemeId);

        GlobalVariables.ensureInitialized();
        db = GlobalVariables.dbHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT * FROM themes " +
                "WHERE user_name = ? " +
                "AND theme_id = ?", new String[]{GlobalVariables.userProfile.getUserName(), "" + userSelectedThemeId});
        if (cursor.moveToFirst()) {
            try {
                JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("theme_modify")));

                Theme theme = new Theme(json);
                // The raw JSON text is kept on the theme alongside the parsed object.
                theme.setJson(cursor.getString(cursor.getColumnIndexOrThrow("theme_modify")));
                GlobalVariables.bookDetail = theme;

            } catch (JSONException je) {
                je.printStackTrace();
            }

        }

        db.close();
        cursor.close();
    }

    /**
     * Fills every view from the fields loaded for this book. Button states are set in stages, and
     * the sample, shelf and library checks run after the price logic, so they can only further
     * disable or relabel what the price logic set. Keep that order when moving blocks.
     */
    private void bindBookDetails() {
        DecimalFormat df = new DecimalFormat("0");
        String authorCleaned = GlobalVariables.cleanText(author);
        String publisherCleaned = GlobalVariables.cleanText(publisherName);
        String categoryNameCleaned = GlobalVariables.cleanText(categoryName);
        String isbnCleaned = GlobalVariables.cleanText(isbn);
        String fileType2Cleaned = GlobalVariables.cleanText(fileType2);

        SpannableString authorText = new SpannableString(GlobalVariables.cleanText(authorCleaned));
        authorText.setSpan(new UnderlineSpan(), 0, authorText.length(), 0);
        this.authorValue.setText(authorText);

        SpannableString publisherText = new SpannableString(GlobalVariables.cleanText(publisherCleaned));
        publisherText.setSpan(new UnderlineSpan(), 0, publisherText.length(), 0);
        this.publisherTextView.setText(publisherText);

        // Trimmed so the underline does not extend over leading or trailing spaces.
        SpannableString categoryText = new SpannableString(categoryNameCleaned.trim());
        categoryText.setSpan(new UnderlineSpan(), 0, categoryText.length(), 0);
        this.categoryTextView.setText(categoryText);

        // Precedence: structured books are "interactive book", then an alternate format adds
        // "epub", then an "mpub" file shows as "epub". Anything else stays "pdf".
        String fileTypeText = "pdf";
        if(hasStruct){
            if (alterAvailable) {
                fileTypeText = "interactive book, epub";
            }
            else {
                fileTypeText = "interactive book";
            }
        }
        else {
            if (alterAvailable) {
                fileTypeText = "pdf, epub";
            } else {
                if("mpub".equals(fileType2Cleaned)) {
                    fileTypeText = "epub";
                    }
                }
            }

        // language mode 0 is Thai
        if(GlobalVariables.getEffectiveLanguageMode() == 0)
            fileType.setText("ชนิดไฟล์ : " + fileTypeText);
        else
            fileType.setText("File Type : " + fileTypeText);

        // This vendor labels a separate file-type view from a string resource. Here "meb" maps to
        // "pdf" and unknown types are shown as the raw value.
        if("NIP".equals(AppConfig.vendorCode)) {
            isbnValue.setText("ISBN : " + isbnCleaned);
            TextView ft = (TextView) findViewById(R.id.TextViewFileType);
            if (hasStruct) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "interactive book");
            } else if (alterAvailable) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "pdf, epub");
            } else if (fileType2Cleaned.equals("mpub")) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "epub");
            } else if (fileType2Cleaned.equals("meb")) {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + "pdf");
            } else {
                ft.setText(ActivityCompat21.a.b(R.string.file_type_text) + " : " + fileType2Cleaned);
            }
        }
        titleView.setText(GlobalVariables.cleanText(bookTitle));
        if (secondaryTitleView != null) {
            secondaryTitleView.setText(GlobalVariables.cleanText(bookTitle));
        }
        bookDetailText.setText(GlobalVariables.cleanText(description));
        // The description container is shown only when the cleaned description is non-empty.
        if (bookDetailText.getText() != null && !"".equals(bookDetailText.getText())) {
            containerLayout.setVisibility(View.VISIBLE);
        } else {
            containerLayout.setVisibility(View.GONE);
        }



        // The page count is hidden only for "mpub" files that have no alternate format.
        if("mpub".equals(fileType2Cleaned) && !alterAvailable){
            pageCount2.setVisibility(View.GONE);
        } else {
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                pageCount2.setText("จำนวนหน้า : " + bookFileCount + " หน้า");
            } else {
                pageCount2.setText("Page : " + bookFileCount + " pages");
            }
        }

            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                coverPrice.setText("ราคาปก : " + df.format(coverPrice2) + " บาท");
                priceBahtLabel.setText("ราคาขายจริง : ");
                if("nip".equals("nwe")) {
                    priceBaht.setText("ราคาขาย : " + df.format(bahtPrice) + " บาท");
                } else {
                    priceBaht.setText(df.format(bahtPrice) + " บาท");
                }
                DecimalFormat df2 = new DecimalFormat("0.00");
                // Bytes to megabytes using the 1024-based unit. The double literal forces floating
                // division, so 1048576 bytes shows "1.00 MB".
                fileSize.setText("ขนาดไฟล์ : " + df2.format(bookFileSize / (1024 * 1024.0)) + " MB");
            } else {
                coverPrice.setText("Cover price : " + df.format(coverPrice2) + " Bht");
                priceBahtLabel.setText("Sale price : ");
                if("nip".equals("nwe")) {
                    priceBaht.setText("Sale price : " + df.format(bahtPrice) + " Bht");
                } else {
                    priceBaht.setText(df.format(bahtPrice) + " Bht");
                }
                DecimalFormat df2 = new DecimalFormat("0.00");
                fileSize.setText("File Size : " + df2.format(bookFileSize / (1024 * 1024.0)) + " MB");
            }


        // Percent saved relative to the cover price. For example, cover 200 and sale 150 gives 25.
        // A zero cover price yields 100 here, but the check below hides the discount whenever the
        // cover price is zero, so that value is never shown.
        double discountPercentage = (coverPrice2 == 0) ? 100 : ((coverPrice2 - bahtPrice) * 100.00) / coverPrice2;
        // A sale price above the cover price would give a negative percentage, which is clamped to
        // 0 so no discount is displayed.
        if (discountPercentage < 0) discountPercentage = 0;
        // The discount is shown only when there is a positive saving against a non-zero cover
        // price. Otherwise the labels are blanked and the layout hidden.
        if ((discountPercentage != 0) && coverPrice2 != 0.00) {
            if("nip".equals("nwe")) {
                discountLayout.setVisibility(View.VISIBLE);
                saveLabelView.setVisibility(View.GONE);
                discountPercentView.setVisibility(View.GONE);
                discountPercentTextView.setText(df.format(discountPercentage) + "%");
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    saveLabelView.setText("ประหยัดถึง : ");
                } else {
                    saveLabelView.setText("You Save : ");
                }
                discountPercentView.setText(df.format(discountPercentage) + "%");
            }
        } else {
            saveLabelView.setText("");
            discountPercentView.setText("");
            discountLayout.setVisibility(View.GONE);
        }

        if (ratingBarImage != null) {


            // Set the empty image first so a rating outside the switch cases still leaves a
            // defined image.
            ratingBarImage.setImageResource(R.drawable.ratingbar_0);
            // Doubling and rounding up picks a half-star image. For example, 3.2 becomes 6.4,
            // rounds up to 7, and shows 3.5 stars. Anything below 0 or above 5 falls to the
            // default empty image.
            switch ((int) Math.ceil(rating * 2)) {
                case 0:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_0);
                    break;
                case 1:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_0_5);
                    break;
                case 2:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_1);
                    break;
                case 3:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_1_5);
                    break;
                case 4:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_2);
                    break;
                case 5:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_2_5);
                    break;
                case 6:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_3);
                    break;
                case 7:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_3_5);
                    break;
                case 8:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_4);
                    break;
                case 9:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_4_5);
                    break;
                case 10:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_5);
                    break;
                default:
                    ratingBarImage.setImageResource(R.drawable.ratingbar_0);
                    break;
            }

            // With no ratings, a text placeholder replaces the star summary.
            if (ratingCount > 0) {
                // Whole ratings print without a decimal ("4"). Fractional ones get one decimal
                // ("3.5").
                String stringStars = "" + (int)rating;
                if(rating != (int)rating){
                    DecimalFormat starsFormat = new DecimalFormat("0.0");
                    stringStars = starsFormat.format(rating);
                }

                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    ratingCountText.setText("- " + stringStars + " ดวง จาก " + ratingCount + " คน -");
                } else {
                    ratingCountText.setText("- " + stringStars + " Stars From " + ratingCount + " Rating -");
                }
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    ratingCountText.setText("ยังไม่มีการให้คะแนน");
                } else {
                    ratingCountText.setText("No Rating");
                }
            }
        }


        if (ratingBar != null) {
            ratingBar.setRating((float) rating);
        }

        if("NIP".equals(AppConfig.vendorCode)) {
            sampleButton.setText(ActivityCompat21.a.b(R.string.sample_text));
            buyButton2.setText(ActivityCompat21.a.b(R.string.buybook_text));
        }
        else {
            if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                sampleButton.setText("ทดลองอ่าน");
            } else {
                sampleButton.setText("Get Sample");
            }
        }


        DecimalFormat df_get = new DecimalFormat("0");

        // Owned books offer restore. Free books, or when the current book is available, show the
        // free label and disable the sample, since there is nothing to preview before getting it.
        if("NIP".equals(AppConfig.vendorCode)) {
            buyButton2.setText(ActivityCompat21.a.b(R.string.buybook_text));
            if (GlobalVariables.isBookInMyBooks(bookId2)) {
                buyButton2.setText(ActivityCompat21.a.b(R.string.restore_text));
                sampleButton.setEnabled(false);
            } else if (bahtPrice == 0 || GlobalVariables.isCurrentBookAvailable()) {
                buyButton2.setText(ActivityCompat21.a.b(R.string.free_tab_label));
                sampleButton.setEnabled(false);
            }
        } else {
            // Button text scales with buttonTextScale. The longer "Add to Cart" label below uses a
            // smaller 32 base instead of 36.
            buyButton2.setTextSize(buttonTextScale * 36f);
            if (GlobalVariables.isBookInMyBooks(bookId2)) {

                buyButton2.setText("Restore");
                sampleButton.setEnabled(false);
                if (borrowButton2 != null) {
                    borrowButton2.setEnabled(false);
                }

            } else if (bahtPrice != 0 && !(GlobalVariables.currentBook != null && bundleTypes != null && bundleTypes.containsKey(GlobalVariables.currentBook.id) && bundleTypes.get(GlobalVariables.currentBook.id) != null)) {
                if (GlobalVariables.currentBook != null) {
                    buyButton2.setText(df_get.format(bahtPrice) + " บาท");
                } else {
                    buyButton2.setTextSize(buttonTextScale * 32f);
                    if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                        buyButton2.setText("เพิ่มลงรถเข็น" + " " + df_get.format(bahtPrice) + " บาท");
                    } else {
                        buyButton2.setText("Add to Cart" + " " + df_get.format(bahtPrice) + " Bht");
                    }
                }
            } else {
                if (GlobalVariables.getEffectiveLanguageMode() == 0) {
                    // An asterisk marks a free offer that comes from a limited-time promotion.
                    if (promotion != null && promotion.hasLimitedTimeBenefit()) {
                        buyButton2.setText("อ่านฟรี*");
                    } else {
                        buyButton2.setText("อ่านฟรี");
                    }
                } else {
                    if (promotion != null && promotion.hasLimitedTimeBenefit()) {
                        buyButton2.setText("READ FREE*");
                    } else {
                        buyButton2.setText("Get Free Now");
                    }
                }
                sampleButton.setEnabled(false);
                if (borrowButton2 != null) {
                    borrowButton2.setEnabled(false);
                }
            }
        }


        // Runs after the price logic, so a book without a sample always ends with the sample
        // button disabled.
        if (!this.haveSample) {
            sampleButton.setEnabled(false);
        }

        // Cached cover file name combines id and cover version. For example, book 42 at version 3
        // is "42_3.jpgmeb".
        final String imageLocalPathTmp = AppConfig.storeThumbnailDir + "large/" + bookId + "_" + coverVersion + ".jpgmeb";
        // Called before the existence check on the current-version path below.
        Book2.removeFilesFromFolder(AppConfig.storeThumbnailDir + "large/", bookId, coverVersion);
        File tmpFile = new File(imageLocalPathTmp);
        if (tmpFile.exists()) {
            loadingBar.setVisibility(View.INVISIBLE);
            coverImage.setVisibility(View.VISIBLE);
            Bitmap bmpCover = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
            coverImage.setImageBitmap(bmpCover);
            // scale the cover to the screen width, keeping its aspect ratio
            final int intrinsicHeight = coverImage.getDrawable().getIntrinsicHeight();
            int intrinsicWidth = coverImage.getDrawable().getIntrinsicWidth();
            // A non-positive intrinsic width is replaced by 500 so the height division below never
            // divides by zero.
            intrinsicWidth = (intrinsicWidth > 0) ? intrinsicWidth : 500;
            // Full screen width minus a 10dp margin converted to pixels. For example, 1080px at
            // density 1.0 gives 1070.
            final int newLayoutWidth = (int) (screenWidth - (10 * density));
            coverImage.getLayoutParams().width = newLayoutWidth;
            // Multiply before dividing so integer division keeps the aspect ratio. For example, a
            // 500x750 cover at width 1070 gets a height of 1605.
            coverImage.getLayoutParams().height = intrinsicHeight * newLayoutWidth / intrinsicWidth;
            GlobalVariables.ensureInitialized();
        } else {
            // Without a cached cover, the loading bar is shown in place of the image.
            coverImage.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            GlobalVariables.ensureInitialized();
        }

        // Opened from the shelf or pending: every action is disabled and the buy button is
        // relabelled as already bought. Otherwise only a sample already on the shelf disables the
        // sample button.
        if("NIP".equals(AppConfig.vendorCode)) {
            if (!fromShelf && !GlobalVariables.isBookPending(bookId)) {
                if (GlobalVariables.isInShelfSample(bookId)) {
                    sampleButton.setEnabled(false);
                }
            } else {
                borrowButton2.setEnabled(false);
                sampleButton.setEnabled(false);
                buyButton2.setEnabled(false);
                buyButton2.setText(ActivityCompat21.a.b(R.string.bought_text));
            }
        } else if (!fromShelf && !GlobalVariables.isBookPending(bookId) && !GlobalVariables.isDummyBorrow(bookId)) {
            if (GlobalVariables.isInShelfSample(bookId)) {
                sampleButton.setEnabled(false);
            }
        } else {
            sampleButton.setEnabled(false);
            buyButton2.setEnabled(false);
            if (borrowButton2 != null) {
                borrowButton2.setVisibility(View.GONE);
            }
            buyButton2.setText("Owned");
        }

        // In library mode, prices and discounts are hidden after the earlier steps set them, and
        // borrow counts are shown instead.
        if(AppConfig.storeFeatures.contains("library")) {
            availableBorrowView.setText("Avaliable for Borrow: " + borrowAvailable);
            borrowNowTextView.setText("Now Borrow: " + borrowCurrentAmount);
            borrowQueueTextView.setText("Queue for Borrow: " + borrowQueueCount);
            priceBaht.setVisibility(View.GONE);
            discountPercentView.setVisibility(View.GONE);
            saveLabelView.setVisibility(View.GONE);
            discountLayout.setVisibility(View.GONE);
            // Pending or dummy-borrowed books cannot be borrowed again, so the button reads
            // "Owned" and is disabled.
            if (!GlobalVariables.isBookPending(bookId) && !GlobalVariables.isDummyBorrow(bookId)) {
                if (borrowAvailable > 0) {
                    borrowButton.setText("Borrow This");
                    final StoreBookDetailActivity activity = this;
                    borrowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Clicks are ignored until the detail load has set detailLoaded.
                            if (activity.detailLoaded) {
                                GlobalVariables.checkNetworkState();
                                // Checked right after refreshing the network state so the message
                                // reflects the current connection.
                                if (!activity.checkInternetConnection()) {
                                    if ("NIP".equals(AppConfig.vendorCode)) {
                                        activity.showAlertMessage("Internet connection appears to be offline \n" + "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
                                    } else {
                                        activity.showAlertMessage("No internet connection. Cannot get the book");
                                    }
                                } else {
                                    JSONObject requestBorrowBooks = new JSONObject();
                                    try {
                                        requestBorrowBooks.put("token", GlobalVariables.userProfile.token);
                                        requestBorrowBooks.put("book_id", activity.bookId);
                                        requestBorrowBooks.put("app_id", AppConfig.appCode);
                                        requestBorrowBooks.put("app_type_id", AppConfig.storeType);
                                        requestBorrowBooks.put("app_ver", "" + activity.appVersion);
                                        requestBorrowBooks.put("app_platform", "AND");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    activity.showLoadingDialog("Connect to Server", "Loading ... Please wait");
                                    // Borrow requests always go to the https endpoint, tagged with
                                    // the book id.
                                    new ServerRequestTask("userRequestBorrowBooks/" + activity.bookId, "Borrow", "userRequestBorrowBooks", requestBorrowBooks, activity, false).execute(secureApiUrl);
                                }
                            }
                        }
                    });
                } else {
                    borrowButton.setText("Queue for Borrow");
                    final StoreBookDetailActivity activity = this;
                    borrowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The queue action runs only after details have loaded and then calls
                            // loadBookDetails.
                            if (activity.detailLoaded) {
                                activity.loadBookDetails();
                            }
                        }
                    });
                }

                borrowButton.setEnabled(true);
            } else {
                borrowButton.setText("Owned");
                borrowButton.setEnabled(false);
            }
        }
    }
}
