package com.almevo.orangemewatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import com.almevo.almevo_android.almevo_rest_api_client.RestApiClientConfig;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * What the tests share: the stand-in servers, reseeded for each test, the app's process state
 * made new, and waits on the main looper.
 */
final class Stubs {
    static StubServer server;
    private static int port;
    /** The io tasks that the app has handed out and that have neither ended nor been dropped. */
    private static final AtomicInteger ioTasks = new AtomicInteger();

    /** Starts the stand-ins once and points the app's setting at them, before MainActivity loads. */
    static StubServer start() throws Exception {
        if (server == null) {
            server = new StubServer(port);
            port = Integer.parseInt(server.baseUrl.replaceAll(".*:", ""));
            System.setProperty("almevo.serverUri", server.apiUrl());
        }
        server.reset();
        RxJavaPlugins.setIoSchedulerHandler(Stubs::counted);
        Field user = User.class.getDeclaredField("mInstance");
        user.setAccessible(true);
        user.set(null, null);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.almevo.orangemewatch.firebaseinitprovider");
        return server;
    }

    /**
     * Schedulers.io() itself, counting each task that subscribeOn hands it from then until it has
     * run or was dropped before it started.
     */
    private static Scheduler counted(final Scheduler io) {
        return new Scheduler() {
            @Override
            public Worker createWorker() {
                return io.createWorker();
            }

            @Override
            public Disposable scheduleDirect(final Runnable run, final long delay, final TimeUnit unit) {
                final AtomicBoolean started = new AtomicBoolean();
                ioTasks.incrementAndGet();
                final Disposable task = io.scheduleDirect(() -> {
                    if (started.compareAndSet(false, true)) {
                        try {
                            run.run();
                        } finally {
                            ioTasks.decrementAndGet();
                        }
                    }
                }, delay, unit);
                return Disposables.fromAction(() -> {
                    task.dispose();
                    if (started.compareAndSet(false, true)) {
                        ioTasks.decrementAndGet();
                    }
                });
            }
        };
    }

    /**
     * Waits until the app has no answer left to deliver: no io task is waiting or running, the
     * main looper has nothing due, and no window waits for the layout that may ask for more. Each
     * test ends with it, so that none of its work reaches the next test's looper.
     */
    static void settle() throws InterruptedException {
        await(() -> true);
    }

    private static boolean quiet() {
        return ioTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()
                && WindowManagerGlobal.getInstance().getWindowViews().stream().noneMatch(View::isLayoutRequested);
    }

    /** Takes the stand-ins off the network until the next start(), on the same port. */
    static void stop() {
        server.stop();
        server = null;
    }

    /** Opens the screen that an activity asked for, as the system would, and waits until it has started. */
    static <T extends Activity> T open(final Intent intent) throws ClassNotFoundException, InterruptedException {
        final T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        settle();
        return activity;
    }

    /** Stores a user as a previous login would have. */
    static void storeUser(final String mail, final String password, final int id) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                .putString("email", mail).putString("password", password).putInt("userid", id).commit();
    }

    /** The state that a launch and a login of user 1 leave: the User, and the notification client's server. */
    static void loggedIn() throws URISyntaxException {
        storeUser("user@example.com", "Passw0rd!", 1);
        User.getInstance(RuntimeEnvironment.getApplication());
        MainActivity.notificationApiClient().updateConfiguration(RestApiClientConfig.builder()
                .basicToken(Constant.BASIC_TOKEN).serverUri(URI.create(server.baseUrl + "/notifs/api/")).build());
    }

    /**
     * Runs the main looper, while the io threads reach the stand-ins, until the condition holds
     * once all that the previous steps started has been delivered (settle).
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (quiet() && condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    static Intent awaitStarted(final Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for an alert to show, reads its message and closes it. */
    static String awaitAlert() throws InterruptedException {
        await(() -> alert() != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String message = alert();
        dialog.dismiss();
        return message;
    }

    private static String alert() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null || message.getText().length() == 0 ? null : message.getText().toString();
    }
}
