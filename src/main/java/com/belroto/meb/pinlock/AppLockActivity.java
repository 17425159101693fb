package com.belroto.meb.pinlock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.Controller;

/**
 * The pass-code lock screen (Controller.getInstance().state keeps the code). Extra "type":
 * 0 = set a new code, 1 = a code is set: typing it right clears it, 2 = unlock the app (the
 * right code closes this screen; back leaves the app). The result is RESULT_OK when the code was
 * set, cleared or unlocked. Views are made in code: a title, a code field and an OK button.
 */
public class AppLockActivity extends BaseActivity {
    public static final String EXTRA_TYPE = "type";
    private int type;
    private EditText codeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(type == 0 ? "Set pass code" : type == 1 ? "Enter pass code to turn the lock off" : "Enter pass code");
        codeEditText = new EditText(this);
        codeEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(codeEditText.getText().toString());
            }
        });
        layout.addView(title);
        layout.addView(codeEditText);
        layout.addView(okButton);
        setContentView(layout);
    }

    final void submit(String code) {
        if (code.length() < 4) {
            Toast.makeText(this, "The pass code has at least 4 digits", Toast.LENGTH_SHORT).show();
            return;
        }
        if (type == 0) {
            Controller.getInstance().state.add(code);
        } else if (!Controller.getInstance().state.contains(code)) {
            codeEditText.setText("");
            Toast.makeText(this, "Wrong pass code", Toast.LENGTH_SHORT).show();
            return;
        } else if (type == 1) {
            Controller.getInstance().state.reset();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (type == 2) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
