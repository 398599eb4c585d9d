package py.com.emprendimientoscieloazul.deliveryapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apistub.ApiStubServer;

/**
 * The start: runs the app under Robolectric as a device would (README: mvn test -Dtest=AppLauncher).
 * It starts the stub API server, does the host's part, launches the manifest's launcher activity,
 * follows the activities it starts, then prints the texts on screen and saves a screenshot under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ApiStubServer stub = AppHost.startStub();
        AppHost.giveValidatedNetwork();
        String pkg = AppHost.app().getPackageName();
        // Initializers registered with androidx.startup run only once this provider is created.
        // Its authority is the package name plus ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider.class, pkg + ".androidx-startup");

        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Follows every activity started in turn, so the screen captured is the last one reached,
        // not the launcher itself.
        while (shadowOf(AppHost.app()).peekNextStartedActivity() != null) {
            activity = AppHost.followStarted();
        }
        // Drains posted work so that asynchronous loads are on screen before the texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        AppHost.collectTexts(decor, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + texts);

        // Sized from the laid-out decor view. Bitmap.createBitmap throws if the width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file name comes from the final activity. FileOutputStream fails if the target
        // directory does not exist.
        File png = new File("target", "screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        stub.stop();
    }
}
