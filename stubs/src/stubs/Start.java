package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the stand-ins (StubServer) and the app under Robolectric, which is
 * the Android host here. It does the host's part only: points the app's almevo.serverUri setting
 * at the stand-ins, creates the manifest's content provider (Robolectric does not), launches the
 * manifest's launcher activity, follows the screens it opens, and saves the one it lands on as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final StubServer stubs = new StubServer(Integer.getInteger("stubs.port", 8080));
        stubs.reset();
        System.setProperty("almevo.serverUri", stubs.apiUrl());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.almevo.orangemewatch.firebaseinitprovider");

        final Context context = RuntimeEnvironment.getApplication();
        Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }

        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: landed on " + activity.getClass().getSimpleName() + ", saved as target/start.png");
        stubs.stop();
    }
}
