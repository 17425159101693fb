/*
 * Verifies a user as a student in one of two ways, chosen by two toggle buttons in a radio group:
 * a typed student ID and name sent as a verify code, or a photo of a student card uploaded as
 * multipart form data. The camera is launched through a chooser, and onActivityResult finds the
 * new picture in the media store by the time stamped just before launch, then decodes a
 * downsampled bitmap into the static capturedImage and imagePath. Those static fields outlive the
 * activity instance, so onCreate can show an earlier picture again, while reset, a new capture and
 * onDestroy delete the saved file. Upload results appear in a dialog whose OK button finishes the
 * activity.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.AppConfig;

public class StudentVerificationActivity extends ASKActivity {
	/**
	 * Shown by the submit handler before the upload starts and dismissed by the upload task,
	 * either on failure inside uploadImage or in onPostExecute.
	 */
	ProgressDialog progressDialog;
	private RadioGroup toggleGroup;
	private LinearLayout studentForm;
	private LinearLayout publicForm;
	protected EditText studentIdInput;
	protected EditText studentNameInput;
	/**
	 * Static, so the decoded picture survives this activity being destroyed and recreated; an old
	 * bitmap is recycled before the field is reassigned, and reset recycles and clears it.
	 */
	static Bitmap capturedImage;
	/**
	 * Path of the captured file found in the media store, also static; deleteSavedImage removes
	 * the file and sets this back to null.
	 */
	private static String imagePath;
	/** When the last capture began, in seconds as the media store's DATE_ADDED counts. */
	private static long captureTime;
	protected ToggleButton abacStudentToggle;
	protected ToggleButton publicStudentToggle;
	private Button resetButton;
	private Button submitButton;
	private ImageButton cameraButton;
	protected ImageView verificationImageView;
	protected TextView imagePromptView;

	/**
	 * Decodes the file in two passes: the first reads only the dimensions into options, the second
	 * decodes with a sample size so the bitmap comes out near the requested box instead of full
	 * size. The result is whatever the second decodeFile call returns.
	 */
	private static Bitmap decodeSampledBitmap(String imagePath, int widthRequest, int heightRequest) {
		// Decode bitmap with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options); // dummy decode.

		// Calculate inSampleSize
		int inSampleSize = 1;
		// The sample size stays 1 when the image already fits, so small images are never enlarged.
		// Example: a 1500x2000 image with a 540x960 request gives heightRatio round(2000/960)=2
		// and widthRatio round(1500/540)=3, and the smaller ratio, 2, is used.
		if (options.outHeight > heightRequest || options.outWidth > widthRequest) {
			// Calculate ratios of requested height and width to the raw
			// height and width
			final int heightRatio = Math.round((float) options.outHeight / (float) heightRequest);
			final int widthRatio = Math.round((float) options.outWidth / (float) widthRequest);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		options.inSampleSize = inSampleSize;
		new StringBuilder("\t\t\tinSampleSize: ").append(options.inSampleSize);
		GlobalVariables.logInfo();
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// A 24 KB scratch buffer the decoder uses while reading, allocated anew on each call.
		options.inTempStorage = new byte[24 * 1024];
		return BitmapFactory.decodeFile(imagePath, options);
	}

	/**
	 * Removes the current captured file, if any, and returns the delete result; it returns false
	 * when no path is set. imagePath is cleared even when the delete fails, so the file is then no
	 * longer tracked.
	 */
	public static boolean deleteSavedImage() {
		boolean b = false;
		if (null != imagePath) {
			b = GlobalVariables.deleteFileSafely(new File(imagePath));
			new StringBuilder("file: ").append(imagePath).append(" has been deleted.");
			GlobalVariables.logVerbose();
			imagePath = null;
		}
		return b;
	}

	/**
	 * Used by the typed-code path; the upload task posts to the identical VERIFICATION_URL with
	 * its api and method added in the query string.
	 */
	static final String verificationUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final String VERIFICATION_URL = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";

	/**
	 * Uploads capturedImage for the public-student path. It reads the static bitmap and the outer
	 * progressDialog, so the submit handler sets both before calling execute.
	 */
	final class StudentIdUploadTask extends AsyncTask {
		private StudentVerificationActivity activity = StudentVerificationActivity.this;

		/**
		 * Builds a multipart POST with an image part holding the bitmap as JPEG at quality 30,
		 * named after the user id, and a data part holding a one-field JSON object with the same
		 * id. Only the first line of the response body is returned; any exception yields null.
		 */
		private String uploadImage() {
			String sResponse = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				BasicHttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(VERIFICATION_URL + "?api=Bundle&method=SendUserDataToVerify");

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				capturedImage.compress(Bitmap.CompressFormat.JPEG, 30, bos);
				byte[] data = bos.toByteArray();
				InputStreamBody bab = new InputStreamBody(new java.io.ByteArrayInputStream(data), "image/jpeg", GlobalVariables.userProfile.userId + ".jpg");
				entity.addPart("image", bab);
				// Normal string data
				StringBody jsonBody = new StringBody("{\"user_id\":\"" + GlobalVariables.userProfile.userId + "\"}");
				entity.addPart("data", jsonBody);
				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				sResponse = reader.readLine();
				reader.close();
			} catch (Exception e) {
				Log.d("Check", "Exception: " + e);
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				Log.e(e.getClass().getName(), e.getMessage(), e);
			} finally {
				// Runs on success and failure alike, so each upload's client is shut down after
				// its one request.
				httpClient.getConnectionManager().shutdown();
			}

			return sResponse;

		}

		@Override
		protected Object doInBackground(Object[] params) {
			return uploadImage();
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
		}

		/**
		 * Runs on the UI thread with the string from doInBackground. The reply is read as
		 * status.message and status.success, and the flag picks which of the two fixed messages
		 * the Success dialog shows. Bad JSON, a missing key or a non-boolean success throws into
		 * the catch, which only logs, so no dialog appears.
		 */
		@Override
		protected void onPostExecute(Object param) {
			String sResponse = (String) param;
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				// A null response dismisses the dialog and shows a failure message.
				if (sResponse == null)
					showAlertMessage("Upload failed. Please try again.");
				if (sResponse != null) {
					Log.d("check", "sResponse: " + sResponse);
					JSONObject jObj = new JSONObject(sResponse);
					Boolean success = false;
					JSONObject jsonObjRecv = jObj.getJSONObject("status");
					String message = jsonObjRecv.getString("message");
					success = (Boolean) jsonObjRecv.get("success");
					if (message != null) {
						String msg = success
								? "\u0e2a\u0e48\u0e07\u0e23\u0e39\u0e1b\u0e1a\u0e31\u0e15\u0e23\u0e1b\u0e23\u0e30\u0e08\u0e33\u0e15\u0e31\u0e27\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08\u0e41\u0e25\u0e49\u0e27 \u0e17\u0e32\u0e07\u0e40\u0e08\u0e49\u0e32\u0e2b\u0e19\u0e49\u0e32\u0e17\u0e35\u0e48\u0e08\u0e30\u0e43\u0e0a\u0e49\u0e40\u0e27\u0e25\u0e32\u0e1e\u0e34\u0e08\u0e32\u0e23\u0e13\u0e32 3-4 \u0e27\u0e31\u0e19 \u0e2b\u0e32\u0e01\u0e01\u0e32\u0e23\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e34\u0e49\u0e19 \u0e08\u0e30\u0e21\u0e35\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e4c\u0e15\u0e2d\u0e1a\u0e23\u0e31\u0e1a\u0e44\u0e1b\u0e22\u0e31\u0e07\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e4c\u0e02\u0e2d\u0e07\u0e17\u0e48\u0e32\u0e19"
								: "\u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e01\u0e33\u0e25\u0e31\u0e07\u0e23\u0e2d\u0e1e\u0e34\u0e08\u0e32\u0e23\u0e13\u0e32\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e17\u0e35\u0e48\u0e40\u0e04\u0e22\u0e2a\u0e48\u0e07\u0e44\u0e1b\u0e2d\u0e22\u0e39\u0e48 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e08\u0e19\u0e01\u0e27\u0e48\u0e32\u0e01\u0e32\u0e23\u0e1e\u0e34\u0e08\u0e32\u0e23\u0e13\u0e32\u0e40\u0e14\u0e34\u0e21\u0e08\u0e30\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e34\u0e49\u0e19";
						showAlertDialog2("Success", msg);
					} else {
						showAlertDialog2("Fail",
								"\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e01\u0e32\u0e23\u0e2a\u0e48\u0e07 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
					}
				}
			} catch (Exception e) {
				Log.e(e.getClass().getName(), e.getMessage(), e);
			}
		}
	}

	/**
	 * Parses the request reply only to log status.success and status.message, reloading the user
	 * profile first if it is not loaded. A JSON error is printed and the reply still goes on to
	 * the superclass handler.
	 */
	@Override
	public void getASKAsyncTaskFinishedResponseString(String method, String responseString) {
		if (GlobalVariables.userProfile == null) {
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}
		Boolean success = false;
		try {
			JSONObject jsonObjRecv = new JSONObject(responseString);
			LogD("Check", "jsonObjRecv = " + jsonObjRecv.toString());
			jsonObjRecv = jsonObjRecv.getJSONObject("status");
			String message = jsonObjRecv.getString("message");
			success = (Boolean) jsonObjRecv.get("success");
			LogD("Check", "success = " + success);
			LogD("Check", "message = " + message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.getASKAsyncTaskFinishedResponseString(method, responseString);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		new StringBuilder().append(getClass().getName()).append(" ---- onCreate ");
		GlobalVariables.logInfo();
		super.onCreate(savedInstanceState);
		// Tablets get their own layout; both layouts need every view id looked up below.
		if (GlobalVariables.isTablet(this))
			setContentView(R.layout.studentrverificationlayouttablet);
		else
			setContentView(R.layout.studentrverificationlayout);

		toggleGroup = (RadioGroup) findViewById(R.id.toggleGroupStudent);
		toggleGroup.setOnCheckedChangeListener(toggleListener);

		studentForm = (LinearLayout) findViewById(R.id.studentForm);
		publicForm = (LinearLayout) findViewById(R.id.publicForm);
		abacStudentToggle = (ToggleButton) findViewById(R.id.buttonABACStudent);
		publicStudentToggle = (ToggleButton) findViewById(R.id.buttonPublicStudent);
		studentIdInput = (EditText) findViewById(R.id.studentIdEditText);
		studentNameInput = (EditText) findViewById(R.id.studentNameEditText);

		final StudentVerificationActivity self = this;
		// Shared by the prompt text and the camera button. It drops the previous file first, then
		// records the start time so onActivityResult finds only images added from this point on.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				deleteSavedImage();
				// Seconds match DATE_ADDED; e.g. 12,345,678 ms becomes 12,345, so an image added
				// later in that same second still passes the >= filter.
				captureTime = System.currentTimeMillis() / 1000;
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request code 1885 is the one onActivityResult checks for.
				self.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1885);
			}
		};

		verificationImageView = (ImageView) findViewById(R.id.studentVerificationImageView);
		imagePromptView = (TextView) findViewById(R.id.studentVerificationTextView);

		imagePromptView.setOnClickListener(listener);

		// Restores a picture from the static fields: the bitmap if it is still in memory,
		// otherwise a new decode of the saved file at half the screen size, the same target used
		// after a fresh capture.
		if (verificationImageView != null && imagePromptView != null) {
			if (capturedImage != null) {
				GlobalVariables.logVerbose();
				verificationImageView.setImageBitmap(capturedImage);
				imagePromptView.setVisibility(View.GONE);
			} else if (imagePath != null) {
				GlobalVariables.logVerbose();
				capturedImage = decodeSampledBitmap(imagePath, getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
				verificationImageView.setImageBitmap(capturedImage);
				imagePromptView.setVisibility(View.GONE);
			}
		}

		cameraButton = (ImageButton) this.findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(listener);

		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// for abac student verification scheme
				if (self.abacStudentToggle.isChecked()) {
					// Both text fields must be non-empty; either empty field shows the same alert
					// and nothing is sent.
					if (self.studentIdInput.getText() != null && !"".equals(self.studentIdInput.getText().toString())) {
						if (self.studentNameInput.getText() != null && !"".equals(self.studentNameInput.getText().toString())) {
							// The verify code is the ID followed directly by the name, with no
							// separator; e.g. 12345 and AB give 12345AB.
							String verifyCode = "" + self.studentIdInput.getText() + self.studentNameInput.getText();
							JSONObject jsonObj = new JSONObject();
							try {
								// The token sent is the profile's filePath value.
								jsonObj.put("token", GlobalVariables.userProfile.filePath);
								jsonObj.put("verify_code", verifyCode);
								self.LogD(self.getClass().getName(), "verify_code = " + verifyCode);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							new HttpRequestTask("userAssignBundleTypebyCode", "Bundle", "userAssignBundleTypebyCode", jsonObj, self,
									false).execute(new String[] { verificationUrl });
						} else
							showAlertMessage("Required field is empty.");
					} else
						showAlertMessage("Required field is empty.");
				}
				// for public student verification scheme
				else if (self.publicStudentToggle.isChecked()) {
					// The public path needs a captured bitmap, from either the media store file or
					// the camera thumbnail.
					if (capturedImage == null)
						showAlertMessage("Please take snapshot your Student ID card before submit");
					else {
						// The dialog is assigned before the task starts because the task dismisses
						// it.
						progressDialog = ProgressDialog.show(StudentVerificationActivity.this, "Uploading", "Please wait...", true);
						new StudentIdUploadTask().execute();
					}
				}
			}
		});
		resetButton = (Button) findViewById(R.id.resetButton);
		// Clears both fields and the picture, recycling the bitmap before nulling it, then shows
		// the prompt again and deletes the saved file.
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				studentIdInput.setText("");
				studentNameInput.setText("");
				verificationImageView.setImageResource(android.R.color.transparent);
				if (capturedImage != null) {
					capturedImage.recycle();
					capturedImage = null;
				}
				imagePromptView.setVisibility(View.VISIBLE);
				deleteSavedImage();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		new StringBuilder("onActivityResult requestCode: ").append(requestCode);
		GlobalVariables.logDebug();
		// Only the camera request with an OK result is handled; a cancelled capture leaves the
		// previous state in place.
		if (requestCode == 1885 && resultCode == RESULT_OK) {
			String path = null;
			Uri newuri;

			// the camera result is taken as the most recently taken image the media store gained
			// since the capture began
			ContentResolver cr = this.getContentResolver();
			String[] projection = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATE_TAKEN };
			// The capture intent gets no output URI, so the newest image by DATE_TAKEN added since
			// the capture began is taken as the capture. If there is none, the camera's thumbnail
			// is shown and no file is kept.
			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection,
					MediaStore.Images.Media.DATE_ADDED + " >= ?",
					new String[] { String.valueOf(captureTime) },
					projection[1]+" DESC");
			if (cursor.moveToFirst()) {
				// Builds the image's content URI by appending the row _ID, e.g. id 42 gives
				// EXTERNAL_CONTENT_URI/42.
				newuri =Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI+"/"+cursor.getInt(0));
				new StringBuilder("newuri   ").append(newuri);
				GlobalVariables.logInfo();
				if (newuri!=null) {
					int columnIndex =0;
					// A second query resolves that URI to the file path in the DATA column.
					Cursor cursor2 = this.managedQuery(newuri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					columnIndex = cursor2.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor2.moveToFirst();
					path = cursor2.getString(columnIndex);
					new StringBuilder("---- image path ").append(path).append(" old path is ").append(imagePath);
					GlobalVariables.logDebug();

					// A different path means a new file, so the old one is deleted before the path
					// is replaced; the same path keeps its file.
					if (null == imagePath || !imagePath.equals(path)) {
						boolean b = deleteSavedImage();
						new StringBuilder("old image file is removed ").append(b);
						GlobalVariables.logVerbose();
						imagePath = path;
					}

					// The old bitmap is recycled before the new one is decoded into the field.
					if (null != capturedImage)
						capturedImage.recycle();
					capturedImage = decodeSampledBitmap(imagePath, getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
					verificationImageView.setImageBitmap(capturedImage);
					imagePromptView.setVisibility(View.GONE);
				} else {
					GlobalVariables.logError();
				}
			} else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
				if (null != capturedImage)
					capturedImage.recycle();
				// The thumbnail from the intent extras is used as it is, with no file behind it.
				capturedImage = (Bitmap) data.getExtras().get("data");
				verificationImageView.setImageBitmap(capturedImage);
				imagePromptView.setVisibility(View.GONE);
			}
			// Closed after either branch; the second cursor comes from managedQuery, whose
			// lifetime the activity manages.
			cursor.close();
		}
	}

	/**
	 * Makes the toggles act as one exclusive choice: each child is checked only when its id is the
	 * checked one. Every child of the group must be a ToggleButton for the cast to hold.
	 */
	private static RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for (int i = 0; i < group.getChildCount(); i++) {
				final ToggleButton view = (ToggleButton) group.getChildAt(i);
				view.setChecked(view.getId() == checkedId);
			}
		}
	};

	@Override
	protected void onStart() {
		new StringBuilder().append(getClass().getName()).append(" ---- onStart ");
		GlobalVariables.logInfo();
		super.onStart();
	}

	@Override
	protected void onRestart() {
		new StringBuilder().append(getClass().getName()).append(" ---- onRestart ");
		GlobalVariables.logInfo();
		super.onRestart();
	}

	@Override
	public void onResume() {
		// Cleared first so showAlertDialog2 may show dialogs again once the activity is visible.
		isPaused = false;
		new StringBuilder().append(getClass().getName()).append(" ---- onResume ");
		GlobalVariables.logInfo();
		// Re-applies the form for the selected toggle when the screen returns; with neither toggle
		// checked the layout's own visibility stays.
		if (abacStudentToggle.isChecked()) {
			studentForm.setVisibility(View.VISIBLE);
			publicForm.setVisibility(View.GONE);
		} else if (publicStudentToggle.isChecked()) {
			// hide the keyboard when check public radion button
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(studentIdInput.getWindowToken(), 0);
			// Besides closing the keyboard now, this window mode keeps it from opening on its own
			// later.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			publicForm.setVisibility(View.VISIBLE);
			studentForm.setVisibility(View.GONE);
		}
		GlobalVariables.logInfo();
		super.onResume();
	}

	@Override
	public final void onPause() {
		// While set, showAlertDialog2 skips its dialog, until onResume clears it.
		isPaused = true;
		new StringBuilder().append(getClass().getName()).append(" ---- onPause ");
		GlobalVariables.logInfo();
		super.onPause();
	}

	@Override
	protected final void onStop() {
		new StringBuilder().append(getClass().getName()).append(" ---- onStop ");
		GlobalVariables.logInfo();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		new StringBuilder().append(getClass().getName()).append(" ---- onDestroy ");
		GlobalVariables.logInfo();
		// The saved file is deleted, but capturedImage stays in its static field, so a recreated
		// activity still shows the picture from memory.
		deleteSavedImage();
		super.onDestroy();
	}

	/**
	 * Click handler for the two toggles. Tapping the already selected toggle has just flipped it
	 * off, so it is checked again; tapping the other selects it in the group, which lets
	 * toggleListener uncheck the rest, and shows its form.
	 */
	public void onToggleStudent(View view) {
		if (toggleGroup.getCheckedRadioButtonId() == view.getId()) {
			((ToggleButton) view).setChecked(true);
		} else {
			toggleGroup.check(view.getId());
			switch (view.getId()) {
				case R.id.buttonABACStudent:
					studentForm.setVisibility(View.VISIBLE);
					publicForm.setVisibility(View.GONE);
					break;
				case R.id.buttonPublicStudent:
					// hide the keyboard when check public radion button
					InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(studentIdInput.getWindowToken(), 0);
					this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

					publicForm.setVisibility(View.VISIBLE);
					studentForm.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * Does nothing while paused. The OK button closes this activity, so a result shown here ends
	 * the screen.
	 */
	public final void showAlertDialog2(String title, String message) {
		if (isPaused) {
			new StringBuilder().append(getClass().getName()).append(" showAlertDialog when activity is paused");
			GlobalVariables.logWarning();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_meb);
		builder.setMessage(message);
		final StudentVerificationActivity activity = this;
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}

}
