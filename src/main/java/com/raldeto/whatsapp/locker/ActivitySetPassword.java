/*
 * PIN entry screen that asks for a four-digit PIN twice and saves it through SessionManager when
 * both entries match. Each digit button calls click, which appends the digit to password and fills
 * one of four circle images. On the fourth digit, click compares the entry with firstPassword:
 * when firstPassword is empty the entry is stored there and the user is asked again, a match is
 * saved, and a mismatch clears both entries and starts over. When resetPassword is false a
 * matching PIN is followed by a security-question dialog, and each successful path ends by opening
 * ActivityHOme and finishing this screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

public class ActivitySetPassword extends GenericActivity implements View.OnClickListener {

    private static final String TAG = "ActivitySetPassword";
    ImageView iv_circle1, iv_circle2, iv_circle3, iv_circle4,btn_delete;
    Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    /**
     * Number of digits in the current entry, equal to the number of filled circles while it is at
     * most 4.
     */
    int counter = 0;
    ImageView[] buttonsArray;
    String password = "";
    TextView tv_forgot_password;
    /**
     * Read from the resetPassword extra; ActivityReset sets it to true.
     */
    boolean resetPassword;
    Context context;
    /**
     * Empty until the first full entry; while it is empty, the next full entry is taken as the
     * first one.
     */
    String firstPassword = "";
    private SessionManager sessionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = ActivitySetPassword.this;
        // These typefaces must be loaded before init applies typefaceRobotoLight to the digit
        // buttons.
        typefaceRobotoLight = Typeface.createFromAsset(getAssets(), ROBOTO_LIGHT);
        typefaceRobotoMedium = Typeface.createFromAsset(getAssets(), ROBOTO_MEDIUM);
        sessionManager = new SessionManager(ActivitySetPassword.this);
        sessionManager.setFlag(false);
        sessionManager.getPassword();
        Log.e("onCreate: ", "ActivitySetPassword" );
        // Defaults to false, which selects the first-time path that includes the security dialog.
        resetPassword = getIntent().getBooleanExtra("resetPassword",false);
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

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
            case R.id.button0:
                click(0);
                break;

            case R.id.btn_delete:
                Log.e("counter=", "" + counter);
                // Only a filled circle can be cleared: counter - 1 indexes the last filled one, so
                // after three digits index 2 is emptied and counter drops to 2.
                if (counter > 0 && counter <= 4) {
                    buttonsArray[counter - 1].setImageResource(R.drawable.emptycircle);
                    password = removeStringLastCaracter(password);
                    counter--;
                    Log.e("removeLastCaracter", " " + password);

                }
                break;

            // The cancel button is in this layout as well; init makes it visible, and tapping it
            // goes to ActivityHOme without saving a PIN.
            case R.id.btn_dialog_cancel:
                Intent intent = new Intent(ActivitySetPassword.this, ActivityHOme.class);
                startActivity(intent);
                finish();
                break;

        }

    }


    /**
     * Handles one digit tap. Example: tapping 1, 2, 3, 4 fills circles 0 to 3, and at counter 4
     * with firstPassword empty, "1234" is stored and the prompt changes. Tapping 1, 2, 3, 4 again
     * matches, and the PIN is saved. Tapping 1, 2, 3, 5 instead empties firstPassword and returns
     * to the first prompt.
     */
    private void click(int i) {
        counter++;
        password = password + i;

        if (counter <= 4) {

            // Only the circle at index counter - 1 is filled; earlier circles stay filled from
            // previous taps.
            for (int j = 0; j < 4; j++) {

                if (j == counter - 1) {
                    buttonsArray[j].setImageResource(R.drawable.filledcircle);
                }
            }

            if (counter == 4) {

                // Checked before the empty test, and a four-digit entry can never equal an empty
                // firstPassword, so a first entry always falls through to the next branch.
                if (password.equals(firstPassword)) {

                    if (!resetPassword){
                        // The PIN is saved before the dialog opens, so cancelling the dialog still
                        // keeps the new PIN.
                        sessionManager.setPassword(password);
                        final Dialog dialog = new Dialog(ActivitySetPassword.this,R.style.Theme_Dialog);
                        dialog.setContentView(R.layout.dialog_layout_security_ques);
                        Button btn_dialog_ok = dialog.findViewById(R.id.btn_dialog_ok);
                        Button btn_dialog_cancel = dialog.findViewById(R.id.btn_dialog_cancel);
                        final EditText et_dialog_email = dialog.findViewById(R.id.et_dialog_email);
                        btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty answer keeps the dialog open; cancel moves on without
                                // saving an answer.
                                if (!(et_dialog_email.getText().toString().equals(""))) {
                                    sessionManager.setSecurityQuestion(et_dialog_email.getText().toString());
                                    Intent inte = new Intent(context, ActivityHOme.class);
                                    startActivity(inte);
                                    finish();
                                }
                            }
                        });
                        btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent inte = new Intent(context, ActivityHOme.class);
                                startActivity(inte);
                                finish();
                            }
                        });

                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                    }
                    else {
                        sessionManager.setPassword(password);
                        Intent inte = new Intent(context, ActivityHOme.class);
                        startActivity(inte);
                        finish();
                    }

                }
                else if (firstPassword.equals("")) {
                    firstPassword = password;
                    // Cleared right away so the second entry builds from an empty string.
                    password = "";
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Digits tapped within those 500 ms are dropped with the entry.
                            counter = 0;
                            password = "";
                            for (int i = 0; i <= 3; i++) {
                                buttonsArray[i].setImageResource(R.drawable.emptycircle);
                            }

                        }
                    }, 500);
                    // The prompt changes at once, while the circles stay filled for 500 ms so the
                    // fourth digit stays visible.
                    tv_forgot_password.setText("Enter your pin again");
                } else {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            counter = 0;
                            password = "";
                            for (int i = 0; i <= 3; i++) {
                                buttonsArray[i].setImageResource(R.drawable.emptycircle);
                            }

                        }
                    }, 500);
                    // A mismatch returns to the first-entry state: emptying firstPassword makes
                    // the next full entry count as a new first PIN.
                    tv_forgot_password.setText("Enter Your Pin");
                    firstPassword = "";
                    password = "";
                }

            }

        }

    }


    /**
     * Returns null or an empty string unchanged and otherwise drops the last character, so "123"
     * becomes "12".
     */
    public String removeStringLastCaracter(final String str) {
        if (str != null && str.length() > 0) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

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
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);

        button0.setTypeface(typefaceRobotoLight);
        button1.setTypeface(typefaceRobotoLight);
        button2.setTypeface(typefaceRobotoLight);
        button3.setTypeface(typefaceRobotoLight);
        button4.setTypeface(typefaceRobotoLight);
        button5.setTypeface(typefaceRobotoLight);
        button6.setTypeface(typefaceRobotoLight);
        button7.setTypeface(typefaceRobotoLight);
        button8.setTypeface(typefaceRobotoLight);
        button9.setTypeface(typefaceRobotoLight);

        btn_delete.setOnClickListener(this);

        Button btn_dialog_cancel = findViewById(R.id.btn_dialog_cancel);
        btn_dialog_cancel.setVisibility(View.VISIBLE);
        btn_dialog_cancel.setOnClickListener(this);

        tv_forgot_password = findViewById(R.id.tv_forgot_password);
        tv_forgot_password.setText("Enter Your Pin");
        tv_forgot_password.setCompoundDrawables(null, null, null, null);


        // Index order matches digit position, which click and the delete case rely on through
        // counter - 1.
        buttonsArray = new ImageView[]{iv_circle1, iv_circle2, iv_circle3, iv_circle4};



    }
}
