/*
 * Shows a screen offering three choices (register, log in, or skip) and passes each button press
 * to the host activity through ChooseActionListener. onAttach stores the activity as the listener
 * and computes the scale factors. onCreateView later uses those factors to size text, padding and
 * buttons, so attach must run before the view is built. onCreateView picks labels by language mode
 * and by an intent extra, then applies the font, sizes and click handlers. onDetach clears the
 * listener so that presses after detaching are ignored.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

public final class ChooseActionFragment extends BaseFragment {
    /**
     * Holds the host activity, cast at attach time. It is null before attach, after detach, or
     * when the host does not implement the interface, so every click handler checks it for null
     * before use.
     */
    private ChooseActionListener listener;

    /**
     * The scale factors start at 1.0. They keep those values when the host does not implement the
     * listener, because onAttach recomputes them only in that branch.
     */
    private float baseScale = 1.0f, layoutScale = 1.0f, buttonTextScale = 1.0f, textScale = 1.0f;

    private TextView descriptionText;
    private TextView registerText;
    private Button registerButton;
    private TextView loginText;
    private Button loginButton;
    private Button skipButton;
    private Typeface typeface;

    public final static ChooseActionFragment newInstance() {
        ChooseActionFragment fragment = new ChooseActionFragment();
        return fragment;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ChooseActionListener) {
            listener = ((ChooseActionListener) activity);
            // Tablets get 0.8 of the width-based scale, which shrinks every size later derived
            // from layoutScale.
            final float widthScale = GlobalVariables.isTablet(getActivity()) ? 0.8f : 1.0f;
            baseScale = GlobalVariables.dpToPx(1f, getActivity());
            // Example: on a tablet with baseScale 2.0 and a width scale of 1.0, layoutScale = 0.8
            // × 1.0 × 2.0 = 1.6. The register and login buttons then become 320 by 64 pixels, and
            // text padding becomes 16.
            layoutScale = widthScale * (FontUtil.getWidthScale(1.0f, getActivity()) * baseScale);
            // Button text and body text each multiply a density factor into layoutScale, so both
            // grow with screen width and pixel density. Buttons use the small-density variant.
            buttonTextScale = FontUtil.getSmallDensityScale(1, getActivity()) * layoutScale;
            textScale = FontUtil.getDensityScale(1, getActivity()) * layoutScale;
        } else {
            new StringBuilder("The activity - ").append(activity.toString())
                    .append(" does not implement TheOneCardChooseActionFragmentListener");
            // When the host lacks the interface, only an error trace is made. The fragment still
            // attaches, with a null listener and the default scales.
            GlobalVariables.traceError();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_the_one_card_choose_action, container, false);

        // The typeface is loaded from the app's assets each time the view is built, and it is
        // applied to all six labels and buttons below.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), FontUtil.regularFontPath);

        //Get TextView
        descriptionText = (TextView) view.findViewById(R.id.theOneCardDescriptionText);
        registerText = (TextView) view.findViewById(R.id.registerTextView);

        // get button for registration
        registerButton = (Button) view.findViewById(R.id.registerButton);

        loginText = (TextView) view.findViewById(R.id.loginTextView);

        //get button for login
        loginButton = (Button) view.findViewById(R.id.loginButton);

        // skip
        skipButton = (Button) view.findViewById(R.id.skipButton);


        // Each handler reads the listener through getListener at click time rather than capturing
        // it. A press after onDetach therefore finds null and does nothing.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener(ChooseActionFragment.this) != null) {
                    getListener(ChooseActionFragment.this).onRegisterClicked();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener(ChooseActionFragment.this) != null) {
                    getListener(ChooseActionFragment.this).onLoginClicked();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener(ChooseActionFragment.this) != null) {
                    getListener(ChooseActionFragment.this).onSkipClicked();
                }
            }
        });


        // set other texts
        if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            // Language mode 0 selects one set of labels; any other mode falls through to the
            // English branch.
            descriptionText.setText("    \u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e43\u0e0a\u0e49\u0e1a\u0e31\u0e15\u0e23 The 1 Card \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e21\u0e32\u0e25\u0e07\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19 \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e23\u0e31\u0e1a\u0e04\u0e30\u0e41\u0e19\u0e19\u0e2a\u0e30\u0e2a\u0e21 The 1 point \u0e40\u0e21\u0e37\u0e48\u0e2d\u0e0b\u0e37\u0e49\u0e2d\u0e2d\u0e35\u0e1a\u0e38\u0e4a\u0e01 \u0e2b\u0e23\u0e37\u0e2d\u0e43\u0e0a\u0e49\u0e04\u0e30\u0e41\u0e19\u0e19 " +
                    "\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e41\u0e25\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e2d\u0e35\u0e1a\u0e38\u0e4a\u0e01\u0e44\u0e14\u0e49");
            registerText.setText("กรณีมีบัตร The 1 Card แต่ไม่เคยสมัครยูเซอร์เนมของเว็บ The 1 Card");
            registerButton.setText("\u0e2a\u0e23\u0e49\u0e32\u0e07\u0e41\u0e2d\u0e04\u0e40\u0e04\u0e32\u0e17\u0e4c\u0e43\u0e2b\u0e21\u0e48");
            loginText.setText("กรณีเคยสร้างยูเซอร์เนมของ The 1 Card ไว้แล้ว");
            loginButton.setText("ล็อกอิน");

            // The skip button's label depends on the host intent's isFromLogin extra, which counts
            // as false when absent. Only the text changes; the button always calls onSkipClicked.
            if (getActivity().getIntent().getBooleanExtra("isFromLogin", false)) {
                skipButton.setText("ข้ามขั้นตอนนี้");
            } else {
                skipButton.setText("ยกเลิก");
            }
        } else {
            descriptionText.setText("\tYou can register your The 1 Card in order to earn The 1 Point " +
                    "when buying an eBook. You can also redeem an eBook with your The 1 Point.");
            registerText.setText("If you have The1Card but you don't have the username of The 1 Card website.");
            registerButton.setText("Register The 1 Card");
            loginText.setText("If you already have The 1 Card username and password.");
            loginButton.setText("Login");

            if (getActivity().getIntent().getBooleanExtra("isFromLogin", false)) {
                skipButton.setText("Skip this stage");
            } else {
                skipButton.setText("Cancel");
            }
        }


        // set some attribute
        descriptionText.setTextSize(textScale * 28);
        // The float overload of setTextSize treats the value as scaled pixels. Body text uses a
        // base of 28 and buttons a base of 32, each multiplied by its own scale.
        registerText.setTextSize(textScale * 28);
        registerButton.setTextSize(buttonTextScale * 32);
        loginText.setTextSize(textScale * 28);
        loginButton.setTextSize(buttonTextScale * 32);
        skipButton.setTextSize(buttonTextScale * 32);

        // set padding of textview.
        descriptionText.setPadding((int) (10 * layoutScale), 0, (int) (10 * layoutScale), 0);
        // Only horizontal padding is set, 10 × layoutScale truncated to an int on each side, and
        // vertical padding is forced to 0.
        registerText.setPadding((int) (10 * layoutScale), 0, (int) (10 * layoutScale), 0);
        loginText.setPadding((int) (10 * layoutScale), 0, (int) (10 * layoutScale), 0);

        // set font
        descriptionText.setTypeface(typeface);
        loginText.setTypeface(typeface);
        loginButton.setTypeface(typeface);
        registerText.setTypeface(typeface);
        registerButton.setTypeface(typeface);
        skipButton.setTypeface(typeface);

        // set the size of buttons
        registerButton.getLayoutParams().width = (int) (200.0f * layoutScale);
        // Only the register and login buttons get fixed sizes, 200 × 40 times layoutScale, and
        // each value is truncated to an int. The skip button keeps its size from the layout.
        registerButton.getLayoutParams().height = (int) (40.0f * layoutScale);

        loginButton.getLayoutParams().width = (int) (200.0f * layoutScale);
        loginButton.getLayoutParams().height = (int) (40.0f * layoutScale);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing the reference lets the click handlers detect the detached state and stops the
        // fragment from holding the activity.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface ChooseActionListener {
        void onRegisterClicked();
        void onLoginClicked();
        void onSkipClicked();
    }

    /**
     * @return the listener
     */
    public static ChooseActionListener getListener(ChooseActionFragment fragment) {
        // Static accessor used by the anonymous click handlers. It returns null whenever the
        // listener is unset.
        return fragment.listener;
    }
}
