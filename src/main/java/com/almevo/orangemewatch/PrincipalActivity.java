/*
 * Hosts a bottom tab bar that swaps Lives, Replays and Notifications fragments into one container.
 * onCreate sizes and colors the tab icons, starts an FCM token lookup whose result goes to
 * sendRegistrationToServer, and, for a stored user, requests the video count that
 * qteMaxVideosResponse uses to pick the first tab. The justStarted flag separates that start-up
 * answer, which installs the tab bar, from later answers, which are forwarded to the current
 * fragment. The fragment field always holds the fragment last placed in the container, and
 * installTabbar, the item listener and the response handler all share it.
 */
package com.almevo.orangemewatch;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiException;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiException;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoService;
import com.almevo.utils.RxIoHelper;

import io.reactivex.internal.functions.Functions;

import retrofit2.HttpException;

public class PrincipalActivity extends AppCompatActivity {

    private static final String TAG = "PrincipalActivity";

    //Initialize Service
    private AlmevoApiClient almevoApiClient;
    /**
     * Taken from MainActivity in onCreate and used here only to register the FCM token.
     */
    private NotificationApiClient notificationApiClient;

    private BottomNavigationView bottomNavigation;
    private FragmentManager fragmentManager;
    /**
     * Fragment now shown in container_principal; qteMaxVideosResponse checks its exact class to
     * forward later counts, so every replace must assign it first.
     */
    private Fragment fragment;

    /**
     * True until start-up is settled; while true, a count decides the initial tab instead of being
     * forwarded to a fragment.
     */
    private Boolean justStarted = true;

    private RxIoHelper rxIoHelper = new RxIoHelper();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        almevoApiClient = MainActivity.almevoApiClient();
        notificationApiClient = MainActivity.notificationApiClient();

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.inflateMenu(R.menu.bottom_menu);
        final Menu menu = bottomNavigation.getMenu();
        // Icon size is given in dp and converted per screen: at a density of 2.0, 32 dp becomes 64
        // px for both height and width, and the int cast drops any fraction.
        int iconHeight = 32;

        // The cast requires the navigation view's first child to be its menu view; each item
        // view's icon then has its layout params overwritten in place.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View iconView = menuView.getChildAt(i).findViewById(
                    R.id.icon);

            final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, iconHeight, displayMetrics);
            // set this to whatever width you want
            layoutParams.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, iconHeight, displayMetrics);
            iconView.setLayoutParams(layoutParams);
        }

        final int colorPrimary = this.getResources().getColor(R.color.imagesColor);
        final int colorPrimaryDark = this.getResources().getColor(R.color.baseColor);

        int white = Color.parseColor("#FFFFFF");

        bottomNavigation.setBackgroundColor(colorPrimaryDark);

        // Unchecked items match the first state and are tinted white; the checked item matches the
        // second and takes imagesColor, while the bar itself is baseColor.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };

        int[] colors = new int[] {
                white,
                colorPrimary
        };
        ColorStateList iconTintList = new ColorStateList(states, colors);
        bottomNavigation.setItemIconTintList(iconTintList);

        // Clears the checked state of each item before the start-up count chooses a tab.
        menu.findItem(R.id.action_lives).setChecked(false);
        menu.findItem(R.id.action_replays).setChecked(false);
        menu.findItem(R.id.action_notifications).setChecked(false);

        // The listener is bound to this activity, so the Tasks API removes it when the activity
        // stops; an empty token is never sent.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( this,  new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Log.d(TAG, "FCM Device Token received");
                if (newToken.compareTo("") != 0) {
                    sendRegistrationToServer(newToken);
                }
            }
        });

        // dbID is 0 when no user id is stored; passing null works only if the User instance was
        // already created with a context.
        Integer userDbId = User.getInstance(null).dbID;

        if(userDbId != 0) {
            rxIoHelper.call(
                    almevoApiClient.qteMaxVideos(userDbId,1),
                    this::qteMaxVideosResponse,
                    this::qteMaxVideosError
            );
        } else {
            // With no stored user the count is never requested, so the flag is cleared here
            // instead.
            justStarted = false;
        }
    }

    /**
     * Registers the token only for a stored user and a non-empty token, and the empty action and
     * consumer ignore both success and failure. The token is always set on the User in memory, but
     * it reaches preferences only when savePreferences runs.
     */
    private void sendRegistrationToServer(final String token) {
        User user = User.getInstance(getApplicationContext());

        if(user.dbID != 0 && token != null && token.compareTo("") != 0) {
            rxIoHelper.call(
                    notificationApiClient.tokenRegister(user.dbID, token, 1, user.getLanguage()),
                    Functions.EMPTY_ACTION,
                    Functions.emptyConsumer()
            );
        }

        user.setTokenNotifications(token);
    }

    public void tokenRegisterResponse() {

    }

    public void tokenRegisterError(Throwable error) {
        if( error instanceof NotificationApiException)
        {
            NotificationApiException apiError = (NotificationApiException)error;
            int statusCode = apiError.getStatusCode();
        } else if(error instanceof HttpException) {
            HttpException apiError = (HttpException)error;
            int statusCode = apiError.code();
        }
    }

    /**
     * Attaches the item listener and, when isReplays is true, also shows a ReplaysFragment and
     * selects its item. It assigns fragmentManager, so callers must run it before using that
     * field, as qteMaxVideosResponse does.
     */
    private void installTabbar(Boolean isReplays) {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if(isReplays) {
            fragment = new ReplaysFragment();
            // commitAllowingStateLoss lets this run from an asynchronous response even after the
            // activity state was saved, where a plain commit would throw.
            fragmentTransaction.replace(R.id.container_principal, fragment).commitAllowingStateLoss();
            // On the first call this click comes before the listener below is attached, so it does
            // not go through the listener's replacement.
            bottomNavigation.findViewById(R.id.action_replays).performClick();
        }

        bottomNavigation.setOnNavigationItemSelectedListener(
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Each selection builds a new fragment rather than reusing one; an unknown id
                    // returns false, so that item is not shown as selected.
                    switch (item.getItemId()) {
                        case R.id.action_lives:
                            fragment = new LivesFragment();
                            break;
                        case R.id.action_replays:
                            fragment = new ReplaysFragment();
                            break;
                        case R.id.action_notifications:
                            fragment = new NotificationsFragment();
                            break;
                        default:
                            return false;
                    }
                    fragmentManager.beginTransaction()
                            .replace(R.id.container_principal, fragment)
                            .commitAllowingStateLoss();
                    return true;
                }
            });

        this.justStarted = false;
    }

    /**
     * At start-up a positive qteMax opens Lives and zero or less opens Replays; e.g. qteMax 3
     * calls installTabbar(false) and then shows a LivesFragment. Afterwards, data reaches the
     * current fragment only when its class is exactly ReplaysFragment or LivesFragment; otherwise
     * it is dropped.
     */
    public void qteMaxVideosResponse(AlmevoService.QteMaxVideosResponseData data) {
        if(justStarted) {
            if(data.qteMax > 0) {
                installTabbar(false);
                // fragmentManager is assigned inside installTabbar, which is why that call comes
                // first.
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new LivesFragment();
                fragmentTransaction.replace(R.id.container_principal, fragment).commitAllowingStateLoss();
                bottomNavigation.findViewById(R.id.action_lives).performClick();
            } else {
                installTabbar(true);
            }
            justStarted = false;
        } else {
            if(fragment.getClass() == ReplaysFragment.class) {
                ((ReplaysFragment) fragment).qteMaxVideosResponse(data);
            } else if(fragment.getClass() == LivesFragment.class) {
                ((LivesFragment) fragment).qteMaxVideosResponse(data);
            }
        }
    }

    /**
     * Whatever the error type, and whether or not start-up has passed, a failed count ends with
     * the tab bar installed on Replays.
     */
    public void qteMaxVideosError(Throwable error) {
        if( error instanceof AlmevoApiException)
        {
            AlmevoApiException apiError = (AlmevoApiException)error;
            int statusCode = apiError.getStatusCode();
        } else if(error instanceof HttpException) {
            HttpException apiError = (HttpException)error;
            int statusCode = apiError.code();
        }
        // Without a count, start-up opens Replays as it does for a count of zero.
        installTabbar(true);
    }
}
