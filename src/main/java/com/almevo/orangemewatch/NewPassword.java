/*
 * Lets the user type a new password twice and hands it back to the screen that started this one.
 * The email and current password arrive as intent extras and go back untouched in the result
 * intent, alongside the new password. The caller can ask for the screen to open with an
 * invalid-password warning. Each field has an eye button that shows its text only while pressed,
 * and startButtonClicked runs its checks in order before finishing with RESULT_OK.
 */
package com.almevo.orangemewatch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NewPassword extends AppCompatActivity {
	private EditText password1;
	private EditText password2;

    private TextView version;
    /**
     * Both stay null if the starting intent lacks the extra, and are returned as given in the
     * result.
     */
    private String mail;
    private String oldPassword;

    private Button eyeButton1;
    private Button eyeButton2;
    private Button connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false; when the caller sets it, the invalid-password warning appears as soon
        // as the screen opens, in its own dialog window over the layout set below.
        boolean drawError = getIntent().getBooleanExtra("drawError", false);
        if (drawError) {
            customAlert(getResources().getString(R.string.password_must_be_valid));
        }
        mail = getIntent().getStringExtra("email");
        oldPassword = getIntent().getStringExtra("password");

        setContentView(R.layout.activity_newpassword);
        password1 = findViewById(R.id.password1);
        password2 = findViewById(R.id.password2);
        connection = findViewById(R.id.start);
        
        version = findViewById(R.id.version);
        try {
            // Shows this app's versionName; the exception is only printed, leaving the version
            // text as the layout set it.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(info.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.eyeButton1 = findViewById(R.id.eyeButton1);
        this.eyeButton1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN switches to plain text so the characters show while the finger is
                // down; ACTION_UP restores the masked password variation. Returning false leaves
                // the event to the button's own touch handling.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    password1.setInputType(InputType.TYPE_CLASS_TEXT);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    password1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                return false;
            }
        });

        this.eyeButton2 = findViewById(R.id.eyeButton2);
        this.eyeButton2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    password2.setInputType(InputType.TYPE_CLASS_TEXT);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                return false;
            }
        });
    }
    
	/**
	 * Names the empty required field; the name is wrapped in double quotes and appended straight
	 * after the prefix text.
	 */
	private void messageBadField(String fieldName) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.bad_entry));
        alertDialog.setMessage(getResources().getString(R.string.you_must_enter_the_field) + "\"" + fieldName + "\"");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows a Warning dialog with the given text and a single Ok button that only dismisses it.
     */
    private void customAlert(String alertText) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.Warning));
        alertDialog.setMessage(alertText);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty new password, empty
     * confirmation, mismatch, then User.isValidPassword. For example "abc" and "abd" are both
     * non-empty but differ, so the not-same warning appears; compareTo == 0 means an exact,
     * case-sensitive match.
     */
    public void startButtonClicked(View v) {
        EditText p1 = findViewById(R.id.password1);
        EditText p2 = findViewById(R.id.password2);

        String pass1 = p1.getText().toString();
        String pass2 = p2.getText().toString();

        User user = User.getInstance(this);
        if (pass1.length() > 0) {
            if (pass2.length() > 0) {
                if (pass1.compareTo(pass2) == 0) {
                    boolean goodPassword = user.isValidPassword(pass1);
                    if (goodPassword) {
                        // Reached only when every check passes: the result carries email, old
                        // password and new password, and finish() returns control to the caller
                        // with RESULT_OK.
                        Intent intent = new Intent();
                        intent.putExtra("email", mail);
                        intent.putExtra("password", oldPassword);
                        intent.putExtra("newpassword", pass1);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        customAlert(getResources().getString(R.string.password_must_be_valid));
                    }
                } else {
                    customAlert(getResources().getString(R.string.passwords_not_same));
                }
            } else {
                messageBadField(getResources().getString(R.string.password_confirmation));
            }
        } else {
            messageBadField(getResources().getString(R.string.new_password));
        }
    }
}
