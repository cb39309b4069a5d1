/*
 * Shows a four-digit PIN pad and checks the entered digits against the password stored through
 * SessionManager. Each digit press goes from onClick to click, which appends the digit, fills the
 * next of four circle views and compares on the fourth digit. A wrong PIN shakes the pin row and
 * clears the circles after half a second. A right PIN either opens ActivityHOme, when the screen
 * was opened directly, or sets the session flag and finishes so the locked app shows again.
 * Interstitial ads appear on some failures and unlocks, and for unlocks the finish waits for the
 * ad's close callback through the action field.
 */
package com.raldeto.whatsapp.locker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

public class EnterPassword extends GenericActivity implements View.OnClickListener {
    public static final String TAG = "EnterPassword";
    ImageView iv_circle1, iv_circle2, iv_circle3, iv_circle4, btn_delete;
    Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    ImageView[] buttonsArray;
    Context context;
    /**
     * counter is the number of digits entered so far and indexes buttonsArray; passwordCounter
     * counts wrong PINs for this activity instance only, since onCreate resets it to 0.
     */
    int counter = 0, passwordCounter;
    /**
     * True unless the launching intent carried fromService=true; it decides whether a correct PIN
     * opens ActivityHOme or just finishes.
     */
    boolean openHomeActivity = false;
    TextView tv_forgot_password;
    AdView adView;
    Animation shake;
    LinearLayout ll_pin;
    /**
     * Pushed into SessionManager on unlock; SaveMyAppsService reads it to stop relaunching this
     * screen over the locked app.
     */
    private boolean flag = false;
    String password = "";
    private SessionManager sessionManager;
    private AdRequest adrequest;
    private InterstitialAd interstitialAd;
    /**
     * Records why the interstitial was shown: 1 after a failure, 2 after an unlock; onAdClosed
     * finishes the activity only for 2.
     */
    int action = 0;
    /**
     * Loaded from SessionManager in onCreate and written back in onPause, so the every-twentieth
     * count carries across launches.
     */
    private int passwordSuccessTries;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        passwordCounter = 0;

        // Typefaces must exist before init, which applies typefaceRobotoLight to the digit
        // buttons.
        typefaceRobotoLight = Typeface.createFromAsset(getAssets(), ROBOTO_LIGHT);
        typefaceRobotoMedium = Typeface.createFromAsset(getAssets(), ROBOTO_MEDIUM);

        init();

        Log.e("onCreate: ", "EnterPassword");
        // Created after init, which is fine because init's listeners only use sessionManager
        // later, on a click or an ad close.
        sessionManager = new SessionManager(this);
        String saved_password = sessionManager.getPassword();
        passwordSuccessTries = sessionManager.getPasswordSuccessTries();
        Log.e("onCreate: ", "EnterPassword");
        // A missing or false fromService extra means the user opened the locker directly, so a
        // correct PIN leads into the app; a service launch only unlocks and finishes.
        if (getIntent() != null) {
            boolean fromService = getIntent().getBooleanExtra("fromService", false);
            if (fromService) {
                if (fromService)
                    openHomeActivity = false;
            } else
                openHomeActivity = true;
        }

        // When the stored password is empty the user is sent to set one and this screen closes.
        if (saved_password.equals("")) {
            Intent intent = new Intent(this, ActivitySetPassword.class);
            startActivity(intent);
            finish();
        }

        shake = AnimationUtils.loadAnimation(this, R.anim.pin_shake_animation);

    }

    @Override
    public void onClick(View v) {
        // Digit buttons pass their value to click; delete and the forgot-password link are handled
        // inline.
        switch (v.getId()) {
            case R.id.button0:
                click(0);
                break;
            case R.id.button1:
                click(1);
                break;
            case R.id.button2:
                click(2);
                break;
            case R.id.button3:
                click(3);
                break;
            case R.id.button4:
                click(4);
                break;
            case R.id.button5:
                click(5);
                break;
            case R.id.button6:
                click(6);
                break;
            case R.id.button7:
                click(7);
                break;
            case R.id.button8:
                click(8);
                break;
            case R.id.button9:
                click(9);
                break;
            case R.id.btn_delete:


                Log.e("counter=", "" + counter);
                // The range check keeps the index into buttonsArray within 0..3 and does nothing
                // at counter 0. Example: after digits 1 and 2, counter is 2, circle index 1 is
                // emptied, password becomes "1" and counter drops to 1.
                if (counter > 0 && counter <= 4) {
                    buttonsArray[counter - 1].setImageResource(R.drawable.emptycircle);
                    password = removeStringLastCaracter(password);
                    counter--;
                    Log.e("removeLastCaracter", " " + password.length());
                }

                break;
            case R.id.tv_forgot_password:
                // A case-insensitive match of the typed answer against the stored security answer
                // opens ActivityReset and closes this screen; a mismatch shows a toast and closes
                // the dialog, so the user must tap the link again to retry.
                final Dialog dialog = new Dialog(EnterPassword.this, R.style.Theme_Dialog);
                dialog.setContentView(R.layout.dialog_layout);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                Button btn_dialog_ok = dialog.findViewById(R.id.btn_dialog_ok);
                final EditText et_dialog_email = dialog.findViewById(R.id.et_dialog_email);
                btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sessionManager.getSecurityQuestion().equalsIgnoreCase(et_dialog_email.getText().toString())) {
                            Intent i = new Intent(context, ActivityReset.class);
                            startActivity(i);
                            dialog.hide();
                            dialog.dismiss();
                            finish();

                        } else {
                            Toast.makeText(getApplicationContext(), "Security question is wrong", Toast.LENGTH_LONG).show();
                            et_dialog_email.setText("");
                            dialog.hide();
                            dialog.dismiss();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Example: a third press makes counter 3, appends the digit (for instance password "105") and
     * fills circle index 2.
     */
    private void click(int num) {
        counter++;
        password += num;
        if (counter <= 4 && counter > 0) {
            buttonsArray[counter - 1].setImageResource(R.drawable.filledcircle);
        }

        // Only the fourth digit triggers the comparison against the stored password.
        if (counter == 4) {
            String saved_password = sessionManager.getPassword();
            if (!saved_password.equals(password)) {
                passwordCounter++;
                password = "";
                // counter and password are cleared at once, while the filled circles stay for 500
                // ms during the shake; the runnable then empties all four and resets counter and
                // password again.
                counter = 0;


                ll_pin.startAnimation(shake);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        counter = 0;
                        password = "";
                        for (int i = 0; i <= 3; i++) {
                            buttonsArray[i].setImageResource(R.drawable.emptycircle);
                        }
                    }
                };
                handler.postDelayed(runnable, 500);

                // every sixth failed attempt shows an interstitial
                if (passwordCounter % 6 == 0) {
                    if (interstitialAd.isLoaded()) {
                        action = 1;
                        interstitialAd.show();
                    }
                }

            } else if (saved_password.equals(password)) {

                // Opened directly rather than by the service, so a correct PIN goes to the app's
                // home screen.
                if (saved_password.equals(password) && openHomeActivity) {
                    Intent intent = new Intent(this, ActivityHOme.class);
                    startActivity(intent);
                    finish();
                } else if (saved_password.equals(password)) {
                    // Setting the flag tells SaveMyAppsService the locked app is unlocked, so its
                    // poll stops relaunching this screen.
                    passwordSuccessTries++;
                    flag = true;
                    sessionManager.setFlag(flag);

                    // every twentieth unlock shows an interstitial; finishing then waits for it to close
                    if (passwordSuccessTries % 20 == 0 && interstitialAd.isLoaded()) {
                        // action 2 makes onAdClosed set the flag again and call finish once the ad
                        // is dismissed.
                        action = 2;
                        interstitialAd.show();
                    } else finish();

                }
            }
        }
    }


    /**
     * Returns s without its last character; null or empty input comes back unchanged.
     */
    public String removeStringLastCaracter(String s) {
        if (s != null && s.length() > 0) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }


    /**
     * Looks up views, registers this activity as click listener for digits, delete and the forgot
     * link, and starts both ads. buttonsArray is built last from the circles in order, so index i
     * is circle i+1.
     */
    private void init() {
        iv_circle1 = findViewById(R.id.iv_circle1);
        iv_circle2 = findViewById(R.id.iv_circle2);
        iv_circle3 = findViewById(R.id.iv_circle3);
        iv_circle4 = findViewById(R.id.iv_circle4);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);
        button8 = findViewById(R.id.button8);
        button9 = findViewById(R.id.button9);
        button0 = findViewById(R.id.button0);
        btn_delete = findViewById(R.id.btn_delete);


        button0.setOnClickListener(this);
        button0.setTypeface(typefaceRobotoLight);
        button1.setOnClickListener(this);
        button1.setTypeface(typefaceRobotoLight);
        button2.setOnClickListener(this);
        button2.setTypeface(typefaceRobotoLight);
        button3.setOnClickListener(this);
        button3.setTypeface(typefaceRobotoLight);
        button4.setOnClickListener(this);
        button4.setTypeface(typefaceRobotoLight);
        button5.setOnClickListener(this);
        button5.setTypeface(typefaceRobotoLight);
        button6.setOnClickListener(this);
        button6.setTypeface(typefaceRobotoLight);
        button7.setOnClickListener(this);
        button7.setTypeface(typefaceRobotoLight);
        button8.setOnClickListener(this);
        button8.setTypeface(typefaceRobotoLight);
        button9.setOnClickListener(this);
        button9.setTypeface(typefaceRobotoLight);
        btn_delete.setOnClickListener(this);

        tv_forgot_password = findViewById(R.id.tv_forgot_password);
        tv_forgot_password.setOnClickListener(this);

        ll_pin = findViewById(R.id.ll_pin);


        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice("7AD06162143BE4003F6510A542CA077C")
                .addTestDevice("B233CD3C7FC03AC6024F509B2E21116D")
                .build());
        // The banner is shown once it loads and removed from layout if it fails.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });


        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_id));
        // Each close requests the next interstitial so one can be ready for the next sixth failure
        // or twentieth unlock.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                // Only an unlock finishes here; after a failure-triggered ad the user stays on the
                // PIN pad.
                if (action == 2) {
                    flag = true;
                    sessionManager.setFlag(flag);
                    finish();
                }
            }
        });
        // First interstitial request; isLoaded stays false until it completes.
        requestNewInterstitial();
        buttonsArray = new ImageView[]{iv_circle1, iv_circle2, iv_circle3, iv_circle4};
    }


    /**
     * Builds a fresh request with the registered test devices and loads it into the same
     * interstitial instance.
     */
    public void requestNewInterstitial() {
        adrequest = new AdRequest.Builder()
                .addTestDevice("7AD06162143BE4003F6510A542CA077C")
                .addTestDevice("B233CD3C7FC03AC6024F509B2E21116D")
                .build();
        interstitialAd.loadAd(adrequest);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Saves the unlock count each time the screen leaves the foreground; passwordCounter is
        // not saved.
        sessionManager.setPasswordSuccessTries(passwordSuccessTries);
        Log.e("passwordSuccessTries", "  " + sessionManager.getPasswordSuccessTries());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.sessionManager = null;
    }
}
