/*
 * Scans a barcode through the external ZXing scanner app and acts on the result. onResume starts a
 * scan by itself unless a result has just come back, in which case it shows a button for scanning
 * again; resultReceived carries that fact from onActivityResult to the next onResume, and onPause
 * clears it. Results shorter than 16 characters open the store search as an ISBN, longer ones are
 * only logged.
 */
package com.belroto.meb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public class ZXingScannerActivity extends ASKActivity {

	private Button scanButton;
	private ProgressBar progressBar;

    private boolean resultReceived = false;

    public final void startScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Setting the package sends the intent to that one app, so no chooser appears.
        intent.setPackage("com.google.zxing.client.android");
        startActivityForResult(intent, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
        	// Set for any result code, so a cancelled scan shows the button instead of relaunching
        	// the scanner in onResume.
        	resultReceived = true;
            if (resultCode == RESULT_OK) {
            	String contents = intent.getStringExtra("SCAN_RESULT");
            	String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            	new StringBuilder("result: ").append(contents).append(" format: ").append(format);
            	GlobalVariables.logDebug();

                // short results are treated as an ISBN and searched in the store
                if (contents.length() < 16) {
                	Intent i = new Intent(ZXingScannerActivity.this, StoreSearchMainActivity.class);
                	i.putExtra("ISBN", contents);
                	startActivity(i);
                } else {
                	new StringBuilder("PromoCode: ").append(contents);
                	GlobalVariables.logDebug();
                }
            }
        }
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
 		if (GlobalVariables.userProfile == null) {
             LogD("Check", "GlobalVariables.loadUserProfile");
 			GlobalVariables.loadUserProfile((Context) this);
         }
        
        setContentView(R.layout.scannerloaddinglayout);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBarScanner);
        scanButton = (Button)findViewById(R.id.buttonScanner);
        // Starts in the waiting state; the button appears only after a scan has returned.
        scanButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        
        final ZXingScannerActivity activity = this;

        scanButton.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View v) {
        		activity.scanButton.setVisibility(View.INVISIBLE);
        		activity.progressBar.setVisibility(View.VISIBLE);
        		activity.startScan();
            }
         });
    }

    public void onPause() {
    	isPaused = true;
    	// Cleared on every pause, so returning from the store search or anywhere else starts a
    	// fresh scan.
    	resultReceived = false;
    	super.onPause();
    }
    
    public void onResume() {
    	isPaused = false;
        new StringBuilder("Resume to scanner").append(resultReceived);
        GlobalVariables.logDebug();

        super.onResume();
    	// onActivityResult runs before onResume, so the flag is already set when a scan has just
    	// returned.
    	if (!resultReceived)
    		startScan();
    	else {
            scanButton.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.INVISIBLE);
        }
    }

}
