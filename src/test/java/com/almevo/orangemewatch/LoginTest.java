/*
 * Drives the login screens through the real activities against a stub server started anew in
 * setUp. The launcher screen finishes and hands over to Login, whose start button either opens the
 * main screen, raises an alert, or opens NewPassword; NewPassword returns its result to Login,
 * which then sends the change. The forgotten-password and first-connection buttons open a dialog
 * with a mail field and report each server outcome as an alert. Helpers fill fields, read texts
 * and send touches, and the Stubs waits keep each assertion from running before its reply has
 * arrived.
 */
package com.almevo.orangemewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Reassigned when a test restarts the server, so assertions read the instance that is running.
     */
    private StubServer stubs;
    private Context context;

    @Before
    public void setUp() throws Exception {
        stubs = Stubs.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws InterruptedException {
        Stubs.settle();
    }

    /**
     * The launcher activity is expected to finish at once and start Login, which is then opened
     * from that started intent.
     */
    private Login launch() throws Exception {
        final Activity main = Stubs.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertTrue(main instanceof MainActivity);
        assertTrue(main.isFinishing());
        return Stubs.open(shadowOf(main).getNextStartedActivity());
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(final Activity activity, final String mail, final String password) {
        ((EditText) activity.findViewById(R.id.emailTextField)).setText(mail);
        ((EditText) activity.findViewById(R.id.passwordTextField)).setText(password);
    }

    /**
     * Sends one touch event at (1, 1) with the given action; down and up go separately so the
     * state between them can be checked.
     */
    private static void touch(final View view, final int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void launcherOpensLoginWithStoredUser() throws Exception {
        Stubs.storeUser("user@example.com", "Passw0rd!", 1);
        final Login login = launch();
        // The stored user id is expected to be loaded into the shared User instance during launch.
        assertEquals(Integer.valueOf(1), User.getInstance(null).dbID);
        assertEquals("user@example.com", text(login, R.id.emailTextField));
    }

    @Test
    public void loginScreenShowsStoredUserVersionAndPasswordWhileHeld() throws Exception {
        Stubs.storeUser("user@example.com", "Passw0rd!", 1);
        final Login login = launch();
        assertEquals("Passw0rd!", text(login, R.id.passwordTextField));
        assertEquals("1.0", text(login, R.id.version));

        final EditText password = login.findViewById(R.id.passwordTextField);
        // Holding the eye button shows the password as plain text, and releasing it restores the
        // password variation.
        touch(login.findViewById(R.id.eyeButton), MotionEvent.ACTION_DOWN);
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        touch(login.findViewById(R.id.eyeButton), MotionEvent.ACTION_UP);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void startLogsInStoresUserAndOpensMainScreen() throws Exception {
        final Login login = launch();
        type(login, "user@example.com", "Passw0rd!");
        login.findViewById(R.id.start).performClick();

        // A successful login is expected to open the main screen and to store mail, password and
        // id under UserPreferences.
        final Intent main = Stubs.awaitStarted(login);
        assertEquals(PrincipalActivity.class.getName(), main.getComponent().getClassName());
        final SharedPreferences stored = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        assertEquals("user@example.com", stored.getString("email", ""));
        assertEquals("Passw0rd!", stored.getString("password", ""));
        assertEquals(1, stored.getInt("userid", 0));
        // the notification client now reaches the notifs_url of the reply
        assertEquals(4, MainActivity.notificationApiClient().notificationGetAll(1, "en").blockingGet().notifications.size());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        final Login login = launch();
        // An empty password must leave the start button shown and the progress hidden, and must
        // start nothing.
        type(login, "user@example.com", "");
        login.findViewById(R.id.start).performClick();
        Stubs.settle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.start).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.connection_progress).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eachLoginFailureGetsItsOutcome() throws Exception {
        final Login login = launch();
        type(login, "user@example.com", "wrong");
        login.findViewById(R.id.start).performClick();
        // Each attempt reuses the same Login screen, retyping both fields before pressing start.
        assertEquals(login.getString(R.string.Incorrect_email_and_or_password), Stubs.awaitAlert());

        type(login, "locked@example.com", "Locked0ut!");
        login.findViewById(R.id.start).performClick();
        // The locked account is expected to get the no-connection message rather than a login
        // error.
        assertEquals(login.getString(R.string.no_internet_connection), Stubs.awaitAlert());

        type(login, "newbie@example.com", "Welcome1!");
        login.findViewById(R.id.start).performClick();
        Intent newPassword = Stubs.awaitStarted(login);
        assertEquals(NewPassword.class.getName(), newPassword.getComponent().getClassName());
        // A first login with a valid password opens NewPassword without the error flag.
        assertFalse(newPassword.getBooleanExtra("drawError", true));

        type(login, "weak@example.com", "weakpass");
        login.findViewById(R.id.start).performClick();
        newPassword = Stubs.awaitStarted(login);
        // A weak password sets the error flag and passes the typed password along, and opening
        // that screen shows the invalid-password alert at once.
        assertTrue(newPassword.getBooleanExtra("drawError", false));
        assertEquals("weakpass", newPassword.getStringExtra("password"));
        Stubs.open(newPassword);
        assertEquals(login.getString(R.string.password_must_be_valid), Stubs.awaitAlert());
    }

    @Test
    public void newerServerVersionAsksForAnUpdate() throws Exception {
        // A server major version of 2 is taken as newer than the app's 1.0, so the login is
        // expected to stop at an update dialog whose neutral button opens the store page for the
        // app's package.
        stubs.api.versionMajor = 2;
        final Login login = launch();
        type(login, "user@example.com", "Passw0rd!");
        login.findViewById(R.id.start).performClick();
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null);

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.update_app), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("market://details?id=com.almevo.orangemewatch", Stubs.awaitStarted(login).getDataString());
    }

    /** Opens the dialog of a button, enters the mail and confirms. */
    private void dialog(final Login login, final int button, final String mail) {
        // Reads the latest dialog, so it relies on this click having just shown it.
        login.findViewById(button).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(mail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forgottenPasswordSendsRecoverCall() throws Exception {
        Stubs.storeUser("user@example.com", "Passw0rd!", 1);
        final Login login = launch();
        login.findViewById(R.id.passwdForgottenButton).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog comes prefilled with the stored mail, and a recovery is expected to set the
        // account's mustChange flag in the stub.
        assertEquals("user@example.com", ((EditText) dialog.findViewById(R.id.et_input)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(login.getString(R.string.please_check_your_mailbox), Stubs.awaitAlert());
        assertTrue(stubs.api.user("user@example.com").mustChange);

        dialog(login, R.id.passwdForgottenButton, "nobody@example.com");
        assertEquals(login.getString(R.string.there_is_no_account_with_this_mail), Stubs.awaitAlert());
    }

    @Test
    public void firstConnectionSendsCreateCall() throws Exception {
        final Login login = launch();
        login.findViewById(R.id.firstconnection).performClick();
        // The first-connection dialog shows its own prompt in the custom comment field; it is
        // dismissed so that the helper below reads a fresh dialog each time.
        assertEquals(login.getString(R.string.please_enter_your_mail_for_firstconnection),
                text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.custom_comment));
        ShadowDialog.getLatestDialog().dismiss();

        // Each mail gets its own message: a new one, a malformed one, one from another domain, an
        // existing account, and, once the server is stopped, the fallback.
        dialog(login, R.id.firstconnection, "someone@example.com");
        assertEquals(login.getString(R.string.createlogin_200_201), Stubs.awaitAlert());
        assertTrue(stubs.api.user("someone@example.com").mustChange);
        dialog(login, R.id.firstconnection, "not a mail");
        assertEquals(login.getString(R.string.createlogin_400), Stubs.awaitAlert());
        dialog(login, R.id.firstconnection, "someone@elsewhere.org");
        assertEquals(login.getString(R.string.createlogin_403), Stubs.awaitAlert());
        dialog(login, R.id.firstconnection, "user@example.com");
        assertEquals(login.getString(R.string.createlogin_409), Stubs.awaitAlert());

        Stubs.stop();
        dialog(login, R.id.firstconnection, "other@example.com");
        assertEquals(login.getString(R.string.createlogin_default), Stubs.awaitAlert());
    }

    private static String text(final AlertDialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newPasswordChecksItsFieldsInOrder() throws Exception {
        final NewPassword screen = Stubs.open(new Intent(context, NewPassword.class)
                .putExtra("email", "newbie@example.com").putExtra("password", "Welcome1!"));
        final EditText first = screen.findViewById(R.id.password1);
        final EditText second = screen.findViewById(R.id.password2);
        // Cases run in the order the screen checks them: empty first field, empty confirmation, a
        // mismatch, then a password that fails the strength rule; each must raise its alert and
        // keep the screen open.
        final String[][] cases = {
                {"", "", screen.getString(R.string.you_must_enter_the_field) + "\"" + screen.getString(R.string.new_password) + "\""},
                {"Passw0rd!", "", screen.getString(R.string.you_must_enter_the_field) + "\"" + screen.getString(R.string.password_confirmation) + "\""},
                {"Passw0rd!", "passw0rd!", screen.getString(R.string.passwords_not_same)},
                {"password", "password", screen.getString(R.string.password_must_be_valid)},
        };
        for (String[] c : cases) {
            first.setText(c[0]);
            second.setText(c[1]);
            screen.findViewById(R.id.start).performClick();
            assertEquals(c[2], Stubs.awaitAlert());
            assertFalse(screen.isFinishing());
        }
        first.setText("N3wPassword!");
        second.setText("N3wPassword!");
        screen.findViewById(R.id.start).performClick();
        // A valid pair finishes with RESULT_OK and returns the mail, the old password and the new
        // one for Login to send.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        final Intent result = shadowOf(screen).getResultIntent();
        assertEquals("newbie@example.com", result.getStringExtra("email"));
        assertEquals("Welcome1!", result.getStringExtra("password"));
        assertEquals("N3wPassword!", result.getStringExtra("newpassword"));
    }

    @Test
    public void newPasswordIsSentAndThenLogsIn() throws Exception {
        final Login login = launch();
        type(login, "newbie@example.com", "Welcome1!");
        login.findViewById(R.id.start).performClick();
        final Intent ask = Stubs.awaitStarted(login);

        final NewPassword screen = Stubs.open(ask);
        ((EditText) screen.findViewById(R.id.password1)).setText("N3wPassword!");
        ((EditText) screen.findViewById(R.id.password2)).setText("N3wPassword!");
        screen.findViewById(R.id.start).performClick();
        // With the server stopped, delivering the result leaves the old password in the field and
        // shows the no-connection alert.
        Stubs.stop();
        shadowOf(login).receiveResult(ask, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Stubs.settle();
        assertEquals("Welcome1!", text(login, R.id.passwordTextField));
        assertEquals(login.getString(R.string.no_internet_connection), Stubs.awaitAlert());

        // After a restart the same result fills in the new password, the test waits until the stub
        // has stored it, and the start button then logs in.
        stubs = Stubs.start();
        shadowOf(login).receiveResult(ask, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("N3wPassword!", text(login, R.id.passwordTextField));
        Stubs.await(() -> stubs.api.user("newbie@example.com").password.equals("N3wPassword!"));
        login.findViewById(R.id.start).performClick();
        assertEquals(PrincipalActivity.class.getName(), Stubs.awaitStarted(login).getComponent().getClassName());
    }
}
