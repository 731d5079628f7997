/*
 * Starts the app: it creates the shared REST clients once in static initializers, initializes the
 * User singleton, then hands over to the Login screen and closes itself. The main client's server
 * URI comes from the almevo.serverUri system property, with a built-in default, while the
 * notification client gets its server only after a login.
 */
package com.almevo.orangemewatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.RestApiClientConfig;

import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "MainActivity";

    /**
     * Stays null if building the configuration throws URISyntaxException, and almevoApiClient()
     * then returns null.
     */
    private static AlmevoApiClient almevoApiClient;
    static {
        try {
            almevoApiClient = new AlmevoApiClient(RestApiClientConfig.builder()
                    .basicToken(Constant.BASIC_TOKEN)
                    .serverUri(URI.create(System.getProperty("almevo.serverUri", "https://service.example/api/v1/"))).build());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static AlmevoApiClient almevoApiClient() {
        return almevoApiClient;
    }

    private static NotificationApiClient notificationApiClient;
    public static synchronized NotificationApiClient notificationApiClient() {
        return notificationApiClient;
    }
    static {
        // no default server uri
        notificationApiClient = new NotificationApiClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the user singleton
        User.getInstance(this);

        Intent intent = new Intent(MainActivity.this, Login.class);
        startActivityForResult(intent, 0);
        // finish() right after starting Login removes this activity, so the result for request
        // code 0 is never received here.
        finish();
    }
}
