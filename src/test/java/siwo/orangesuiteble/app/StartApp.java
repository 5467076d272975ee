/*
 * Boots the app's launcher activity under Robolectric with native graphics and a local Backend,
 * then prints the screen's state: the title, the text of each shown TextView, the latest toast and
 * any activity it started, and it saves a PNG of the window. An inidata system property, when
 * given, is first written to inidata.txt; otherwise the file is left untouched.
 */
package siwo.orangesuiteble.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as the launcher does, with the backend stand-in serving, prints
 * what the main screen shows and writes its picture to target/main.png. Not a test; run it by
 * name: mvn -q test -Dtest=StartApp [-Dinidata="codigo;nombre;usuario;clave;telefono"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String inidata = System.getProperty("inidata");
        if (inidata != null) {
            try (OutputStream out = context.openFileOutput("inidata.txt", Context.MODE_PRIVATE)) {
                out.write((inidata + "\n").getBytes("UTF-8"));
            }
        }
        Backend backend = new Backend().start();
        try {
            // The launcher activity is looked up from the package, so the run starts whatever
            // activity the launcher would.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> main =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launch).setup().get();
            // Idling the main looper lets posted work such as toasts run before the screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getTitle());
            print(root);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // peek leaves the intent queued; it is non-null when the screen started another, such
            // as Config when the app is not configured.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + next.getComponent().getShortClassName());
            }
            // The decor view, already laid out by setup, is drawn into an ARGB_8888 bitmap of its
            // size.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory of the run.
            try (OutputStream out = new FileOutputStream("target/main.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/main.png");
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the tree depth first and prints only TextViews that are shown, which includes their
     * subclasses such as Button and EditText.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
