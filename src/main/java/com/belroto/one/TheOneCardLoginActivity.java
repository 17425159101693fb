/*
 * Runs the The1Card sign-in flow in a single container, swapping between an action chooser, a
 * login form and a register form as the fragments call back through the listener interfaces. On a
 * fresh start it opens the login form directly when the profile has an email, and the chooser
 * otherwise. hasPrefilledEmail records which path was taken and is saved across recreation, so the
 * login form's back button knows whether to leave or return to the chooser. Login, registration
 * and skip each finish the activity, while the password-request results only show alerts.
 */
package com.belroto.one;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import unnamed.ChooseActionFragment;
import unnamed.FontUtil;
import unnamed.ForgotPasswordDialog;
import unnamed.TheOneCardLoginFragment;
import unnamed.TheOneRegisterFragment;

public class TheOneCardLoginActivity extends ASKActivity implements ChooseActionFragment.ChooseActionListener,
	ForgotPasswordDialog.ForgotPasswordListener, TheOneCardLoginFragment.TheOneCardLoginListener,
	TheOneRegisterFragment.OnTheOneRegisterFragmentListener{

	private ImageButton closeButton;
	private float uiScale = 1;
	private float contentScale = 1;
	
	private boolean hasPrefilledEmail = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theonecardloginlayout);

		// Resizing the window when the soft keyboard opens keeps the form fields visible while
		// typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Typeface tf = Typeface.createFromAsset(getAssets(), FontUtil.regularFontPath);
		float sizeScale = GlobalVariables.isTablet(this) ? 0.8f : 1.0f;
		uiScale = GlobalVariables.dpToPx(1.0f, this);
		contentScale = sizeScale * (FontUtil.getWidthScale(1.0f, this) * uiScale);
		float smallFontScale = FontUtil.getSmallDensityScale(1, this);
		float normalFontScale = FontUtil.getDensityScale(1, this);
		
		closeButton = (ImageButton)findViewById(R.id.formCloseButton);
		// The anonymous click listener needs the outer activity, so it is captured in a final
		// local.
		final TheOneCardLoginActivity activity = this;
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		if (savedInstanceState != null) {
			hasPrefilledEmail = savedInstanceState.getBoolean("hasPrefilledEmail", false);
		}
		
		// Fragments are added only on a fresh start. After recreation the fragment manager
		// restores the existing one, and adding another here would stack a duplicate.
		if (savedInstanceState == null) {
			
			String email = GlobalVariables.userProfile.author;
			// An email that is null, empty or the text "null" in any case counts as absent, so
			// "NULL" leads to the chooser.
			if (email == null || "".equals(email) || "null".equalsIgnoreCase(email))
			{
				getSupportFragmentManager()
	            .beginTransaction()
	            .add(R.id.contentContainer, ChooseActionFragment.newInstance(), "fragment_chooseaction")
	            .commit();
			}
			else
			{
				hasPrefilledEmail = true;
				getSupportFragmentManager()
	            .beginTransaction()
	            .add(R.id.contentContainer, TheOneCardLoginFragment.newInstance(email, false), "fragment_login")
	            .commit();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("hasPrefilledEmail", hasPrefilledEmail);
	}

	/**
	 * Reached from the chooser, so the form gets an empty email and true as its second argument,
	 * unlike the prefilled path in onCreate, which passes false.
	 */
	@Override
	public void onLoginClicked() {
		// None of these transactions go on the back stack, so returning to the chooser always goes
		// through showChooseAction.
		getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.contentContainer, TheOneCardLoginFragment.newInstance("",true), "fragment_login")
        .commit();
	}

	@Override
	public void onRegisterClicked() {
		getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.contentContainer, TheOneRegisterFragment.newInstance(), "fragment_register")
        .commit();
	}

	private void showChooseAction() {
		getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.contentContainer, ChooseActionFragment.newInstance(), "fragment_chooseaction")
        .commit();
	}

	@Override
	public void onLoginSuccess() {
		finish();
	}

	@Override
	public void onForgotPassword() {
		new ForgotPasswordDialog().show(getSupportFragmentManager(), "dialog_forgotPassword");
	}

	@Override
	public void onBackRequested() {
		showChooseAction();
	}

	// Leaves the screen when the login form was opened with a stored email, otherwise returns to the action choice.
	@Override
	public void onBackButtonClicked() {
		if (hasPrefilledEmail){
			finish();
		}
		else
		{
			showChooseAction();
		}
	}

	@Override
	public void onRegisterSucceeded() {
		finish();
	}

	@Override
	public void onSuccess() {
		showAlertMessage("The1Card password sent to your email.");
		
	}

	@Override
	public void onError(final String error) {
		showAlertDialog("Request The1Card Password Failed", error);
	}

	/**
	 * Skipping closes the screen, just as a successful login or registration does.
	 */
	@Override
	public void onSkipClicked() {
		finish();
	}
	
}
