/*
 * Runs one screen of the app against a local check server and reports what it shows. The server
 * starts first and is stopped in finally, even when the screen fails to start. The client key and
 * secret extras equal the pair the server was started with, which its token endpoint requires. The
 * main looper is then driven by hand before the view tree is read and drawn.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import checkserver.CheckServer;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import keys.ModelCipherSecret;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import security.ModelCipherKey;

/**
 * Starts the app as a host app would, under Robolectric: the check server stand-in on a loopback
 * port, the screen named by -Dscreen (default: the launcher activity) with the host's extras and
 * any -Dextras=key=value,..., the camera permission granted; runs it for -Dseconds (default 5),
 * then prints the texts it shows and saves a PNG of it. Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        CheckServer server = CheckServer.start("demo-key", "demo-secret", ModelCipherKey.value, ModelCipherSecret.value);
        try {
            String screen = System.getProperty("screen", "app.EntryActivity");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen))
                    .putExtra("BaseUrl", server.baseUrl())
                    .putExtra("clientKeyId", "demo-key")
                    .putExtra("clientKeySecret", "demo-secret")
                    .putExtra("clientCode", "demo")
                    .putExtra("getService_region", "US")
                    .putExtra("langInfo", "en")
                    .putExtra("petType", "DOG");
            // Pairs split on commas and then on the first '=', so "a=b=c" sets a to "b=c". An
            // empty property or a pair without '=' is skipped. Exactly "true" or "false" becomes a
            // boolean extra and anything else a String. A key already set above is replaced.
            for (String pair : System.getProperty("extras", "").split(",")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length != 2) continue;
                if (keyValue[1].matches("true|false")) intent.putExtra(keyValue[0], Boolean.parseBoolean(keyValue[1]));
                else intent.putExtra(keyValue[0], keyValue[1]);
            }
            // Granted before the activity is built, so permission checks made while it starts
            // already see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvizo.pet.com.squareup.picasso");

            // setup() takes the activity through create, start, post-create, resume and visible.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(screen), intent).setup().get();
            long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "5"));
            // Each round sleeps 50 ms of real time, letting background threads run, then advances
            // the main looper's clock by 100 ms and runs what falls due. With -Dseconds=5 that is
            // about 100 rounds, roughly 10 s of looper time.
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + screen + (activity.isFinishing() ? " (finished)" : "") + " shows:");
            printTexts(root);
            // This is the earliest activity the screen started, or null if it started none; later
            // ones are not printed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) System.out.println("It started " + next.getComponent().getClassName() + " " + next.getExtras());
            // A view with no size is skipped, because Bitmap.createBitmap rejects a width or
            // height of 0.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                // The file is named after the simple class name, so app.EntryActivity gives
                // target/launch/EntryActivity.png, relative to the working directory.
                File png = new File("target/launch/" + screen.substring(screen.lastIndexOf('.') + 1) + ".png").getAbsoluteFile();
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture of the screen: " + png);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. Each TextView with non-empty text is printed, including subclasses such as
     * buttons.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
