/*
 * Finds the app's launcher activity through the package manager and starts it under Robolectric at
 * a fixed 360x640dp xhdpi screen with native graphics. It prints the resulting view tree and saves
 * a PNG of the window. The steps run in order: resolve the activity, pause the choreographer, set
 * up the activity, idle for one frame, dump the views, then draw and compress the bitmap.
 */
package com.belnorex.privacyvault.dev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** Not a unit test (surefire skips the name): the body of {@link Launch}. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // the activity that the manifest's enabled launcher alias names
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is used; with no launcher activity for the package, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        ActivityInfo info = launcher.activityInfo;
        // For an activity-alias, name is the alias while targetActivity is the real class, and
        // Class.forName needs a loadable class, so the target wins when set.
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        System.out.println("launcher: " + info.name + " -> " + name);
        // the clock animates without end: run frames only when asked, then one frame
        ShadowChoreographer.setPaused(true);
        // setup() runs create, start, postCreate, resume and visible in order, and the launch
        // intent is passed so getIntent() matches a real launch; the choreographer was paused
        // first so setup runs no animation frames.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        // Idling by exactly one frame delay advances the clock far enough for a single frame to
        // lay out and draw.
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // The output path can be overridden with a system property; the relative default resolves
        // against the working directory.
        String png = System.getProperty("launch.screenshot", "target/screenshot.png");
        // createBitmap throws IllegalArgumentException if the decor view was never laid out and
        // has zero width or height.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    /**
     * Depth-first print of the view tree, adding two spaces of indent per level, with class name,
     * resource entry name and any TextView text.
     */
    private static void dump(View v, String indent) {
        // Views without an id skip the lookup, which needs a real resource id.
        String id = v.getId() == View.NO_ID ? "" : " id=" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
