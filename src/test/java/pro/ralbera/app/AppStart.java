/*
 * Runs the two main screens against a simulated device and records what they show. The test seeds
 * three apps, cache files for two of them and one running process. For each screen it starts the
 * service, opens the activity, waits until the service's work ends, and hands the activity to
 * show, which prints the rows and writes a PNG. The after hook stops the processes the test
 * started.
 */
package pro.ralbera.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pro.ralbera.app.service.ProcessService;
import pro.ralbera.app.service.StorageService;
import pro.ralbera.app.ui.ProcessActivity;
import pro.ralbera.app.ui.StorageActivity;

/**
 * Starts the app as a user would, with the host's part played here: it launches each launcher
 * screen, prints the rows it shows and saves a screenshot under target/. Run it with
 * {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowMemory.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @After
    public void stopProcesses() {
        Host.stopProcesses();
    }

    private static void show(Activity activity, String name) throws Exception {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        final View decor = activity.getWindow().getDecorView();
        final int width = activity.getResources().getDisplayMetrics().widthPixels;
        final int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Lays out the whole window at the screen size set by the qualifiers, so the rows exist as
        // children of the recycler before they are read and drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            final TextView text = recycler.getChildAt(i).findViewById(R.id.text);
            // Rows without a second text view print only their label.
            final TextView size = recycler.getChildAt(i).findViewById(R.id.text2);
            System.out.println("  " + text.getText() + (size != null ? "  " + size.getText() : ""));
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist, the stream
        // throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: target/" + name + ".png");
    }

    @Test
    public void start() throws Exception {
        Host.install("com.example.mail", "Mail");
        Host.install("com.example.maps", "Maps");
        Host.install("com.example.notes", "Notes");
        Host.writeCache("com.example.mail", 2000, 300000);
        Host.writeCache("com.example.maps", 1200000);
        Host.startProcess("com.example.maps");

        final ProcessService processService = Host.startService(ProcessService.class);
        // setup drives the activity through create, start and resume, which binds it to the
        // service already started above.
        final Activity process = Robolectric.buildActivity(ProcessActivity.class).setup().get();
        Host.deliverStarts(processService);
        // The screenshot is taken only after the service reports it is no longer working, so the
        // list shows a finished scan rather than a partial one.
        Host.waitFor(() -> !processService.isWorking());
        show(process, "process");

        final StorageService storageService = Host.startService(StorageService.class);
        final Activity storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
        Host.deliverStarts(storageService);
        Host.waitFor(() -> !storageService.isLoading());
        show(storage, "storage");
    }
}
