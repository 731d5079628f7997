/*
 * Runs the sign-in screen: a start press first asks the server for its API version, and the login
 * request is sent only when the server's major version is not newer than the client's. A
 * successful login saves the credentials and server user id into the User singleton, points the
 * notification client at the URL from the response, and opens PrincipalActivity. Login errors
 * become alerts, or for statuses 409 and 412 a NewPassword screen whose result comes back through
 * onActivityResult and is sent as a password change. Two dialogs handle password recovery and
 * first-time account creation, and switchBtnStatus swaps the start button and spinner around
 * requests.
 */
package com.almevo.orangemewatch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiException;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoService;
import com.almevo.almevo_android.almevo_rest_api_client.RestApiClientConfig;
import com.almevo.utils.RxIoHelper;

import io.reactivex.internal.functions.Functions;

import java.net.URI;
import java.net.URISyntaxException;

import retrofit2.HttpException;

public class Login extends AppCompatActivity {

    private RelativeLayout layout;
    private EditText email, password;
    private AlmevoApiClient almevoApiClient;
    private NotificationApiClient notificationApiClient;
    /**
     * One helper instance sends every request of this screen; each call takes the request plus a
     * success and an error callback.
     */
    private RxIoHelper rxIoHelper = new RxIoHelper();
    private Button connection, firstConnectionButton, passwdForgottenButton, eyeButton;
    private ProgressBar connectionProgress;
    private TextView version;

    /**
     * Tints the background and buttons, shows the app version, wires the eye button and pre-fills
     * the fields, so a returning user can press start directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        int mainColor = getResources().getColor(R.color.baseColor);
        layout = findViewById(R.id.relative_connection);
        final Drawable background = layout.getBackground();
        // SRC_IN replaces the drawable's colors with imagesColor while keeping its shape.
        background.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.imagesColor), PorterDuff.Mode.SRC_IN));
        layout.setBackground(background);

        almevoApiClient = MainActivity.almevoApiClient();
        notificationApiClient = MainActivity.notificationApiClient();

        email = findViewById(R.id.emailTextField);
        password = findViewById(R.id.passwordTextField);
        passwdForgottenButton = findViewById(R.id.passwdForgottenButton);
        passwdForgottenButton.setTextColor(mainColor);
        firstConnectionButton = findViewById(R.id.firstconnection);
        firstConnectionButton.setTextColor(mainColor);
        connectionProgress = findViewById(R.id.connection_progress);
        version = findViewById(R.id.version);
        version.setTextColor(mainColor);
        connection = findViewById(R.id.start);
        final Drawable connectionBackground = connection.getBackground();
        connectionBackground.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.imagesColor), PorterDuff.Mode.SRC_IN));
        connection.setBackground(connectionBackground);

        // If the package lookup fails the version label keeps its layout text and the exception is
        // only printed.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        eyeButton = findViewById(R.id.eyeButton);
        eyeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The password is shown as plain text only while the finger is down; lifting it
                // restores the masked type, and other actions such as a cancel leave the type as
                // it is.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //show password
                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //hide password
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });

        layout = findViewById(R.id.activity_login);
        // Pre-fills the fields with the email and password held by the User singleton, which
        // loginResponse saves after a successful login.
        User u = User.getInstance(this);
        email.setText(u.getEmail());
        password.setText(u.getPassword());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 belongs to the NewPassword screen started by askNewPassword; only an OK
        // result triggers the password change, so cancelling leaves the fields as they were.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loginByRemote(data);
            }
        }
    }

    // update the password with the values returned by the NewPassword activity
    public void loginByRemote(Intent data) {
        // Reads the email, password and newpassword extras that NewPassword returns; a missing
        // extra comes back as null.
        String email = data.getStringExtra("email");
        String oldPassword = data.getStringExtra("password");
        String newPassword = data.getStringExtra("newpassword");
        EditText email_ = findViewById(R.id.emailTextField);
        EditText password_ = findViewById(R.id.passwordTextField);
        email_.setText(email);
        // The new password is shown before the request finishes; if the change fails, the error
        // callback puts the old one back.
        password_.setText(newPassword);
        // Success runs nothing further: the fields now hold the new password and the user presses
        // start again to log in. Errors go through loginError, so a 409 or 412 reopens
        // NewPassword.
        rxIoHelper.call(almevoApiClient.newPassword(email, oldPassword, newPassword, User.applicationType), Functions.EMPTY_ACTION, e -> {
            password_.setText(oldPassword);
            loginError(e);
        });
    }

    /**
     * Does nothing if either field is empty. Otherwise the spinner replaces the button and the
     * version check runs first; the login itself is sent only from versionResponse.
     */
    public void startButtonClicked(View view) {
        EditText email = findViewById(R.id.emailTextField);
        EditText password = findViewById(R.id.passwordTextField);
        String emailTxt = email.getText().toString();
        String passwordTxt = password.getText().toString();
        if (emailTxt.length() > 0 && passwordTxt.length() > 0) {
            switchBtnStatus(1);
            // Any version failure, whatever its cause, only restores the button, with no alert
            // shown.
            rxIoHelper.call(almevoApiClient.version(), this::versionResponse, e -> versionError());
        }
    }

    /**
     * Status 0 shows an enabled start button and hides the spinner, 1 hides and disables the
     * button and shows the spinner, and any other value changes nothing. Posting through
     * runOnUiThread lets request callbacks call it from any thread.
     */
    private void switchBtnStatus(final int status) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (status) {
                    case 0: // ready
                        connection.setVisibility(View.VISIBLE);
                        connection.setEnabled(true);
                        connectionProgress.setVisibility(View.INVISIBLE);
                        break;
                    case 1: // wait
                        connection.setVisibility(View.INVISIBLE);
                        connection.setEnabled(false);
                        connectionProgress.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opens a dialog pre-filled with the current email; OK sends a recovery request for whatever
     * the dialog holds, even empty text, and the outcome is shown by recoverLoginResponse or
     * recoverLoginError.
     */
    public void passwdForgottenButtonClicked(View view) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_dialog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.recover_password));
        builder.setView(promptsView);
        final EditText userInput = promptsView.findViewById(R.id.et_input);
        userInput.setText(email.getText());

        // With setCancelable(false), back presses and outside taps do not close the dialog; only
        // its two buttons do.
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String entered = userInput.getText().toString();
                                rxIoHelper.call(almevoApiClient.recoverLogin(entered, 1),
                                        Login.this::recoverLoginResponse, Login.this::recoverLoginError);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void updateApp() {
        final String appPackageName = this.getPackageName();
        try {
            // The market: scheme opens the Play Store app; if no activity handles it, the
            // ActivityNotFoundException makes it fall back to the web page for the same package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Uses the same dialog layout as password recovery, plus an explanatory message; OK asks the
     * server to create a login for the entered email, and createLoginError maps a failing status
     * to a message.
     */
    public void firstConnectionButtonClicked(View view) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_dialog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.firstconnection));
        builder.setView(promptsView);

        TextView mess = promptsView.findViewById(R.id.custom_comment);
        mess.setText(getResources().getString(R.string.please_enter_your_mail_for_firstconnection));

        final EditText userInput = promptsView.findViewById(R.id.et_input);
        userInput.setText(email.getText());

        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String entered = userInput.getText().toString();
                                rxIoHelper.call(almevoApiClient.createLogin(entered, User.applicationType),
                                        Login.this::createLoginResponse, Login.this::createLoginError);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void versionError() {
        switchBtnStatus(0);
    }

    public void versionResponse(AlmevoService.VersionResponseData versionResponseData) {
        // Login goes ahead only when the server's major version is less than or equal to the
        // client's: a server at 3 with a client at 3 logs in, while a server at 4 with a client at
        // 3 stops here and asks for an update.
        if (versionResponseData.major <= almevoApiClient.versionMajor()) {
            // Get user identication
            EditText email = findViewById(R.id.emailTextField);
            EditText password = findViewById(R.id.passwordTextField);
            String emailTxt = email.getText().toString();
            String passwordTxt = password.getText().toString();
            //request login by AlmevoApi
            rxIoHelper.call(almevoApiClient.login(emailTxt, passwordTxt, User.applicationType), Login.this::loginResponse, Login.this::loginError);
        } else {
            switchBtnStatus(0);
            AlertDialog alertDialog = new AlertDialog.Builder(Login.this).create();
            alertDialog.setTitle(getResources().getString(R.string.Warning));
            alertDialog.setMessage(getResources().getString(R.string.update_app));
            // The OK button opens the store page for this app, then closes the alert.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Ok), (dialog, which) -> {
                updateApp();
                dialog.dismiss();
            });
            alertDialog.show();
        }
    }

    public void versionError(Integer errorCode) {
        switchBtnStatus(0);
    }

    public void loginResponse(AlmevoService.LoginResponseData loginResponseData) {
        // The button is restored first, so it is usable again when the user comes back from
        // PrincipalActivity.
        switchBtnStatus(0);
        EditText email = findViewById(R.id.emailTextField);
        EditText password = findViewById(R.id.passwordTextField);
        String emailTxt = email.getText().toString();
        String passwordTxt = password.getText().toString();
        // Get sharePreference and update it
        User u = User.getInstance(this);
        // Credentials and the server id are saved only when both fields hold text; otherwise the
        // previously saved values stay.
        if (emailTxt.length() > 0 && passwordTxt.length() > 0) {
            u.setEmail(emailTxt);
            u.setPassword(passwordTxt);
            u.dbID = loginResponseData.idUser;
            u.savePreferences(Login.this);
        }
        // point the notification client at the server given in the login response
        String notifUrl = loginResponseData.notifUrl;
        if (notifUrl != null) {
            if (notifUrl.endsWith("/"))
                notifUrl = notifUrl + "api/";
            else
                notifUrl = notifUrl + "/api/";
            try {
                notificationApiClient.updateConfiguration(RestApiClientConfig.builder()
                        .basicToken(Constant.BASIC_TOKEN)
                        .serverUri(URI.create(notifUrl)).build());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Login.this, PrincipalActivity.class);
        // Request code 0 is not handled in onActivityResult, so returning from PrincipalActivity
        // changes nothing on this screen.
        startActivityForResult(intent, 0);
    }

    public void recoverLoginResponse() {
        customAlert(getResources().getString(R.string.please_check_your_mailbox));
    }

    public void recoverLoginError(Throwable e) {
        customAlert(getResources().getString(R.string.there_is_no_account_with_this_mail));
    }

    public void createLoginResponse() {
        customAlert(getResources().getString(R.string.createlogin_200_201));
    }

    public void createLoginError(Throwable e) {
        // The status comes from the client's own exception or from a Retrofit HttpException; any
        // other failure becomes -1 and falls to the default message.
        int errorCode;
        if (e instanceof AlmevoApiException) {
            errorCode = ((AlmevoApiException) e).getStatusCode();
        } else if (e instanceof HttpException) {
            errorCode = ((HttpException) e).code();
        } else {
            errorCode = -1;
        }
        switchBtnStatus(0);
        switch (errorCode) {
            case 400:
                customAlert(getResources().getString(R.string.createlogin_400));
                break;
            case 403:
                customAlert(getResources().getString(R.string.createlogin_403));
                break;
            case 409:
                customAlert(getResources().getString(R.string.createlogin_409));
                break;
            default:
                customAlert(getResources().getString(R.string.createlogin_default));
                break;
        }
    }

    /**
     * Shows a one-button warning with the given text; the button only dismisses it.
     */
    private void customAlert(String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(Login.this).create();
        alertDialog.setTitle(getResources().getString(R.string.Warning));
        alertDialog.setMessage(text);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Opens NewPassword only when both fields hold text, passing the current credentials and
     * drawError as extras; request code 1 routes its result back to loginByRemote.
     */
    private void askNewPassword(Boolean drawError) {
        EditText email = findViewById(R.id.emailTextField);
        EditText password = findViewById(R.id.passwordTextField);
        String emailTxt = email.getText().toString();
        String passwordTxt = password.getText().toString();
        if (emailTxt.length() > 0 && passwordTxt.length() > 0) {
            Intent intent = new Intent(Login.this, NewPassword.class);
            intent.putExtra("drawError", drawError);
            intent.putExtra("email", emailTxt);
            intent.putExtra("password", passwordTxt);
            startActivityForResult(intent, 1);
        }
    }

    public void loginError(Throwable e) {
        int errorCode;
        if (e instanceof AlmevoApiException) {
            errorCode = ((AlmevoApiException) e).getStatusCode();
        } else if (e instanceof HttpException) {
            errorCode = ((HttpException) e).code();
        } else {
            errorCode = -1;
        }
        switchBtnStatus(0);
        // 400 means wrong credentials; 409 opens NewPassword without the drawError flag and 412
        // with it; every other status, including -1 for failures that carry no HTTP code, is
        // reported as no internet connection.
        switch (errorCode) {
            case 400:
                customAlert(getResources().getString(R.string.Incorrect_email_and_or_password));
                break;
            case 409:
                askNewPassword(false);
                break;
            case 412:
                askNewPassword(true);
                break;
            default:
                customAlert(getResources().getString(R.string.no_internet_connection));
                break;
        }
    }

}
