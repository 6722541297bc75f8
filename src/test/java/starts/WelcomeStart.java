/*
 * Starts the app through the launcher intent that the package manager builds from the manifest,
 * then resolves the activity class by name and runs it through setup. It idles the main looper so
 * posted UI work lands, prints the launcher activity's name and every shown, non-empty TextView in
 * the decor view tree, and tries to draw that tree into a PNG. Any failure while taking the
 * screenshot is caught and printed, so the test passes wherever the texts print.
 */
package starts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does (its MAIN/LAUNCHER activity), prints the welcome screen's
 * visible texts and, where Robolectric's native graphics run, writes target/welcome-start.png.
 * Run: mvn -B -q test -Dtest=WelcomeStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the intent's component, and asSubclass fails fast if it is not
        // an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("launcher activity: " + launcher.getName());
        printTexts(root);

        try {
            // createBitmap rejects a zero width or height, so a decor view that was never laid out
            // also ends in the catch below.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/welcome-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getPath());
        } catch (Throwable e) {
            System.out.println("no screenshot (no native graphics here): " + e);
        }
    }

    /**
     * Walks the tree depth-first in child order. Subclasses of TextView, such as buttons, are
     * printed as well.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
