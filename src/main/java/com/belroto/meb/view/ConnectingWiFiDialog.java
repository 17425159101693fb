/*
 * Shows a non-cancelable dialog that drives WiFi back on and then confirms the app's server can be
 * reached, all within 30 seconds of show. show resets state, turns WiFi off, stamps
 * startConnectionTime and starts two loops on the one Handler: a 1.5 s enable-WiFi loop, and an
 * animated waiting message. Once the activity reports a connection, the enable loop hands over to
 * a server-check loop, which runs each blocking request on a worker thread and posts the result
 * back. Success posts connectedTask; cancel or timeout posts canceledTask. Every exit goes through
 * reset, which stops both loops and invalidates any late worker result.
 */
package com.belroto.meb.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat21;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.FontUtil;

public class ConnectingWiFiDialog extends Dialog{
	TextView titleTextView;
	TextView messageTextView;
	
	Button positiveButton,negativeButton;
	WifiManager wifiManager;
	ASKActivity mActivity;
	Context mContext;
	LinearLayout rootLayout;
	Runnable checkInternetRunnable,watingTextViewRunnable,connectintWiFiRunnable;
	Runnable connectedTask,canceledTask;
	
	float dpScaleFactor = 1;
	float sizeScaleFactor = 1;
	float buttonTextSizeScaleFactor = 1;
	float textSizeScaleFactor = 1;
	
	/**
	 * Handler() binds to the looper of the constructing thread, so every loop step, and every
	 * result a worker posts back, runs on that thread.
	 */
	final Handler mHandler = new Handler();

	boolean isConnected = false;
	/**
	 * One 30,000 ms budget covers both the WiFi phase and the server-check phase, measured from
	 * startConnectionTime.
	 */
	final long CONNECTION_TIMEOUT = 30 * 1000l;
	/**
	 * -1 marks no attempt in progress; worker results compare against this value to detect that
	 * they are stale.
	 */
	long startConnectionTime = -1;
	public ConnectingWiFiDialog(Context context,ASKActivity activity) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		
		mContext = context;
		mActivity = activity;
		wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

		if(activity!=null){
			
			// Starts from 0.8 on tablets or 1 otherwise, then multiplies by the width scale and
			// pixels per dp; the two text factors multiply that by the density scales. With a null
			// activity all four stay 1.
			if(GlobalVariables.isTablet(activity)) sizeScaleFactor = 0.8f;
			
			dpScaleFactor = GlobalVariables.dpToPx(1, activity);
			sizeScaleFactor = sizeScaleFactor * (FontUtil.getWidthScale(1f,activity)*dpScaleFactor);
			buttonTextSizeScaleFactor = sizeScaleFactor * FontUtil.getSmallDensityScale(1,activity);
			textSizeScaleFactor = sizeScaleFactor * FontUtil.getDensityScale(1,activity);
			
		}

		LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout)mInflater.inflate(R.layout.listvieweinkwifidialoglayout, null,false);
		
		titleTextView = (TextView) rootLayout.findViewById(R.id.listviewEinkDialogTextView);
		messageTextView = (TextView) rootLayout.findViewById(R.id.wifiConnectionTextView);
		positiveButton = (Button) rootLayout.findViewById(R.id.positiveButton);
		negativeButton = (Button) rootLayout.findViewById(R.id.negativeButton);
		
		
		//title
		rootLayout.setBackgroundResource(R.drawable.header_line_dialog_eink);
		titleTextView.setBackgroundResource(R.drawable.header_line_dialog_eink);
		titleTextView.setTextColor(Color.BLACK);
		// Title height is 60 scaled units; with a sizeScaleFactor of 2 it is 120 px.
		titleTextView.getLayoutParams().height = (int) (60* sizeScaleFactor);
		titleTextView.setTextSize(30 * textSizeScaleFactor);
		
		
		// When ActivityCompat21.a.d is 0 the Thai labels are used, otherwise the English ones; the
		// same test selects the language in show and in the waiting text.
		if(ActivityCompat21.a.d == 0){
			titleTextView.setText("เชื่อมต่อ WiFi");
			messageTextView.setText("โปรดรอ");
			positiveButton.setText("ตั้งค่า WiFi");
			negativeButton.setText("ยกเลิก");
		}else{
			titleTextView.setText("WiFi Connection");
			messageTextView.setText("please wait");
			positiveButton.setText("WiFi Setting");
			negativeButton.setText("Cancel");
		}
		
		
		//positive button is not used
		positiveButton.setVisibility(View.GONE);
		
		negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss runs first, so isShowing is false inside onCanceled and it does not
				// dismiss a second time.
				dismiss();
				onCanceled();
				
			}
		});
		
		setContentView(rootLayout);
	
	}
	
	private boolean isTimeout(){
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		new StringBuilder("isTimeout startConnectionTime:").append(startConnectionTime).append(" timeout time:")
				.append(startConnectionTime + CONNECTION_TIMEOUT).append(" currentTime:").append(currentTime);
		GlobalVariables.isDebugMode();
		
		// Example: started at 1000 ms, the deadline is 31000, so a currentTime of 31001 reports a
		// timeout.
		return currentTime > (startConnectionTime + CONNECTION_TIMEOUT); 
	}
	/**
	 * canceledTask is posted here; reset drops connectedTask, so only canceledTask runs on timeout.
	 */
	private void onTimeout(){
		
		// The alert is shown through the activity, because this dialog dismisses itself
		// immediately afterwards.
		mActivity.showAlertDialog("Connection timeout", "Unnable to connect internet.\n\nไม่สามารถเชื่อมต่ออินเตอร์เน็ทได้",
				"Open WiFi Setting",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));						
					}
				}, 
				null, 
				null, 
				"Cancel", 
				null);
		
		if(canceledTask!=null){
			mHandler.post(canceledTask);
		}
		
		// reset removes both pending loops, so neither phase can fire again after the timeout.
		reset();
		dismiss();
	}
	private void reset(){
		// Cleared before callbacks are removed, so a success that arrives late finds no
		// connectedTask to post; canceledTask is kept.
		connectedTask = null;
		
		mHandler.removeCallbacks(connectintWiFiRunnable);
		mHandler.removeCallbacks(checkInternetRunnable);
		// Resetting the start time makes any worker result still in flight fail its attemptStart
		// comparison.
		startConnectionTime = -1;
		isConnected = false;
	}
	private void startWaitingText(){
		// Created once and reused; the waiting text is stopped only in dismiss, not in reset.
		if(watingTextViewRunnable==null){
			watingTextViewRunnable =new Runnable() {
				/**
				* Maximum number of dot
				*/
				int MAX_DOT = 3;
				String dot = "";
				@Override
				public void run() {
					if(ActivityCompat21.a.d == 0){
						// Left-justifies to a fixed width of MAX_DOT plus the label length (14 or
						// 10), so the width stays steady while the dots change; "Connecting."
						// becomes 11 chars padded to 13.
						messageTextView.setText(String.format("%1$-"+(MAX_DOT+14)+"s", "กำลังเชื่อมต่อ"+dot));
					}else{
						messageTextView.setText(String.format("%1$-"+(MAX_DOT+10)+"s", "Connecting"+dot));
					}
					
					// The dots cycle through "", ".", "..", "..." and back, one frame every 500
					// ms, so a full cycle takes 2 s.
					if(dot.length()<MAX_DOT) dot += ".";
					else dot = "";
					
					mHandler.postDelayed(this, 500);
					
				}
			};
		}
		
		mHandler.post(watingTextViewRunnable);
	}
	/**
	 * Blocks for up to timeout ms; startCheckinkInternetTask calls it only from a worker thread.
	 * It returns true only when the response is non-null and ends with "mebok".
	 */
	public boolean checkIsMebValidSync(int timeout){
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mebtest", "input");
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		String host = "http://"+AppConfig.serverHost+"/private/meb/api/released/index.php";
		
		
		String text = mActivity.connectToServerSynchronousMethod(host, "Users", "isServerValid", jsonObject, timeout);
		if(text!=null){
			if(text.endsWith("mebok")){
				return true;
			}
		}
		
		

		return false;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Stops the waiting-text loop, which reset leaves running.
		if(mHandler!=null && watingTextViewRunnable!=null) mHandler.removeCallbacks(watingTextViewRunnable);
	}
	
	public void onCanceled(){
		
		// canceledTask is posted before reset, so it runs after this method returns.
		if(canceledTask!=null){
			mHandler.post(canceledTask);
		}
		
		reset();
		
		if(isShowing()){
			dismiss();
		}
		

		
	}
	public void onInternectConnected(){
		
		// Posted before reset clears connectedTask; reversing these two steps would drop the
		// callback.
		if(connectedTask!=null){
			mHandler.post(connectedTask);
		}
		
		reset();
		
		if(isShowing()){
			dismiss();
		}
		

		
	}
	@Override
	public void show(){
		show(null,null);
	}
	
	public void show(Runnable task){
		show(task,null);
	}

	public void show(Runnable connectedTask,Runnable canceledTask){
		// Clears any earlier attempt before the new tasks and start time are stored.
		reset();
		
		this.connectedTask = connectedTask;
		this.canceledTask = canceledTask;
		// WiFi is switched off here so that the enable loop turns it back on while the activity
		// still reports no internet.
		wifiManager.setWifiEnabled(false);
		startConnectionTime = Calendar.getInstance().getTimeInMillis();
		

		if(ActivityCompat21.a.d == 0){
			// The labels are restored because the waiting animation overwrote the message on the
			// previous show.
			titleTextView.setText("เชื่อมต่อ WiFi");
			messageTextView.setText("โปรดรอ");
			negativeButton.setText("ยกเลิก");
		}else{
			titleTextView.setText("WiFi Connection");
			messageTextView.setText("please wait");
			negativeButton.setText("Cancel");
		}


		super.show();
		
		
		startEnableWiFiTask();
		
		startWaitingText();
		
		
	}
	
	public void startCheckinkInternetTask(){
		// Built once; its captured attemptStart is read fresh on every run, so one instance serves
		// every show.
		if(checkInternetRunnable==null){
			checkInternetRunnable =new Runnable() {
				
				@Override
				public void run() {
	    			
					if(isTimeout()){
						onTimeout();
						return;
					}
					
					// Runs each attempt, up to 5 s, on a worker thread. A failed attempt
					// re-posts with no delay, so attempts repeat until success or timeout.
					final Runnable self = this;
					final long attemptStart = startConnectionTime;
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean ok = checkIsMebValidSync(5000);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Ignores a result that arrives after reset or a later show.
									if(startConnectionTime != attemptStart) return;
									isConnected = ok;
									if(isConnected){
										onInternectConnected();
									}else{
										mHandler.post(self);
									}
								}
							});
						}
					}).start();
					
				}
			};
		}
		
		// If a check has already succeeded, the connected path finishes immediately without
		// starting another network attempt.
		if(isConnected){
			onInternectConnected();
		}else{
			// Removing before posting keeps at most one pending copy of the loop in the queue.
			mHandler.removeCallbacks(checkInternetRunnable);
			mHandler.post(checkInternetRunnable);
		}
		
	}
	/**
	 * 
	 * this task will start automatically after dialog show
	 */
	public void startEnableWiFiTask(){
		if(connectintWiFiRunnable==null){
			connectintWiFiRunnable = new Runnable() {
				@Override
				public void run() {

					// Each pass first checks the shared deadline, so a WiFi that never connects
					// ends in onTimeout.
					if(isTimeout()){
						onTimeout();
						return;
					}
					
					// While the activity sees no connection, WiFi is re-enabled and checked again
					// 1.5 s later; once it connects, this loop stops and the server checks take
					// over.
					if(!mActivity.checkInternetConnection()){
						wifiManager.setWifiEnabled(true);
						mHandler.postDelayed(this, 1500);
						
					}else{
						stoptEnableWiFiTask();
						startCheckinkInternetTask();
					}
				}
			};
		}

		
		if(isConnected){
			onInternectConnected();
		}else{
			mHandler.removeCallbacks(connectintWiFiRunnable);
			// The first pass runs 1.5 s after show.
			mHandler.postDelayed(connectintWiFiRunnable,1500);			
		}
		
	}

	public void stoptEnableWiFiTask(){
		// Called from inside the loop's own run, and that run does not repost itself, so the WiFi
		// phase ends here.
		mHandler.removeCallbacks(connectintWiFiRunnable);
	}
}
