/*
 * Hosts four store tabs, all running StoreMainActivity, under a header whose text follows the
 * selected tab. A tab-change listener keeps the header label and the back button's visibility in
 * step, reading whether WebViewClientActivity.web can go back. The back button is held in a public
 * static field, which onDestroy clears. The shelf button closes the screen.
 */
package com.belroto.meb;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

public class WebViewActivity extends TabActivity {

    private TextView headerTextView;
    private Button shelfButton;
    public static Button backButton;
    private TabHost tabHost;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reloads the shared user profile if it is not loaded before the tabs are built.
        if (GlobalVariables.userProfile == null) {
            GlobalVariables.logDebug();
            GlobalVariables.loadUserProfile((Context) this);
        }

        setContentView(R.layout.webviewlayout);

        headerTextView = (TextView) findViewById(R.id.headerMarketTextView);
        shelfButton = (Button) findViewById(R.id.myShelfButton);
        backButton = (Button) findViewById(R.id.webBackButton);

        TabHost.TabSpec spec; // Resusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab

        final Resources resources = getResources();
        tabHost = getTabHost();

// ------------------------------------------ Tab_store webview------------------------------------
        intent = new Intent().setClass(this, WebViewActivity.class);

// ------------------------------------- Tab_Feature webview ---------------------------------------
        intent = new Intent().setClass(this, StoreMainActivity.class);
        // Each tab gets its own Intent. The tag passed to newTabSpec is the id the change listener
        // compares below, and tabs are indexed in the order they are added, so feature is index 0.
        spec = tabHost
                .newTabSpec("feature")
                .setIndicator("Feature",
                        resources.getDrawable(R.drawable.ic_tab_feature))
                .setContent(intent);
        tabHost.addTab(spec);
// -------------------------------------------------------------------------------------------------

// ------------------------------------ Tab_cate webview -----------------------------------------
        intent = new Intent().setClass(this, StoreMainActivity.class);
        spec = tabHost
                .newTabSpec("category")
                .setIndicator("Category",
                        resources.getDrawable(R.drawable.ic_tab_category))
                .setContent(intent);
        tabHost.addTab(spec);
// ---------------------------------------------------------------------------------------------------



// ----------------------------------------- Tab_bestseller webview ----------------------------------
        intent = new Intent().setClass(this, StoreMainActivity.class);
        spec = tabHost
                .newTabSpec("bestseller")
                .setIndicator("Best Sellers",
                        resources.getDrawable(R.drawable.ic_tab_bestseller))
                .setContent(intent);
        tabHost.addTab(spec);
// ---------------------------------------------------------------------------------------------------

// ---------------------------------------- Tab_PUB webview -------------------------------------------
        intent = new Intent().setClass(this, StoreMainActivity.class);
        spec = tabHost
                .newTabSpec("publisher")
                .setIndicator("Publishers",
                        resources.getDrawable(R.drawable.ic_tab_publisher))
                .setContent(intent);
        tabHost.addTab(spec);
// ---------------------------------------------------------------------------------------------------


        int curTab = 0;
        // Set the feature tab as the default tab
        tabHost.setCurrentTab(curTab);

        headerTextView.setText("Feature");

        // At start the button is only ever shown, never hidden; without history it keeps the
        // visibility the layout gives it.
        if (WebViewClientActivity.web.canGoBack()){
            backButton.setVisibility(View.VISIBLE);
        }

        final WebViewActivity activity = this;

        // Tab handling
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                new StringBuilder("tabId = ").append(tabId);
                GlobalVariables.logDebug();

                // Rechecked on each tab change, so the button is visible only while the web view
                // has a page to go back to.
                if(WebViewClientActivity.web.canGoBack())
                    backButton.setVisibility(View.VISIBLE);
                else
                    backButton.setVisibility(View.INVISIBLE);

                // Tab ids map to header labels; an unknown id leaves the previous label in place.
                if(tabId.equals("feature")){
                    activity.headerTextView.setText("Feature");
                }
                else if (tabId.equals("category")){
                    activity.headerTextView.setText("Category");
                }
                else if(tabId.equals("bestseller")){
                    activity.headerTextView.setText("Best Sellers");
                }
                else if(tabId.equals("publisher")){
                    activity.headerTextView.setText("Publishers");
                }

            }
        });

        // Finishing returns to whatever screen started this tab host.
        shelfButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Drop the shared reference only if it still points at this screen's button.
        if (backButton != null && backButton.getContext() == this) {
            backButton = null;
        }
        super.onDestroy();
    }

}
