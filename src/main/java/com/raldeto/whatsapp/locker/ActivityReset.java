/*
 * Menu screen with two choices: resetting the PIN or replacing the stored security answer. Tapping
 * the PIN row opens ActivitySetPassword with resetPassword set to true and finishes this screen,
 * so going back skips it. Tapping the security row opens a dialog whose text is saved through
 * SessionManager only when it is not empty.
 */
package com.raldeto.whatsapp.locker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.raldeto.whatsapp.locker.SessionManager.SessionManager;

/**
 * Serves as the click listener for both rows and dispatches on the view id.
 */
public class ActivityReset extends AppCompatActivity implements View.OnClickListener {


    RelativeLayout rl_reset_pin_code,rl_reset_sequrity_que;
    SessionManager sessionManager;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);


        rl_reset_pin_code = findViewById(R.id.rl_reset_pin_code);
        rl_reset_sequrity_que = findViewById(R.id.rl_reset_sequrity_que);



        rl_reset_pin_code.setOnClickListener(this);
        rl_reset_sequrity_que.setOnClickListener(this);


        sessionManager = new SessionManager(ActivityReset.this);

        context = ActivityReset.this;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_reset_pin_code:
                Intent i=new Intent(ActivityReset.this, ActivitySetPassword.class);
                // The true flag makes ActivitySetPassword save the new PIN and go straight to
                // ActivityHOme without the security dialog.
                i.putExtra("resetPassword",true);
                startActivity(i);
                finish();
                break;
            case R.id.rl_reset_sequrity_que:
                final Dialog dialog = new Dialog(ActivityReset.this,R.style.Theme_Dialog);
                dialog.setContentView(R.layout.dialog_layout_security_ques);
                Button btn_dialog_ok = dialog.findViewById(R.id.btn_dialog_ok);
                Button btn_dialog_cancel = dialog.findViewById(R.id.btn_dialog_cancel);
                final EditText et_dialog_email = dialog.findViewById(R.id.et_dialog_email);
                btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty entry leaves the dialog open and the stored value unchanged;
                        // any other text is saved, including text made only of spaces.
                        if (!(et_dialog_email.getText().toString().equals(""))) {
                            sessionManager.setSecurityQuestion(et_dialog_email.getText().toString());
                            dialog.hide();
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Security Question Updated", Toast.LENGTH_LONG).show();

                        }
                    }
                });
                btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide();
                        dialog.dismiss();
                    }
                });

                // A back press or a tap outside closes the dialog without saving.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            default:
                break;
        }
    }
}
