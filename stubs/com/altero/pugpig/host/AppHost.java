// Stand-in for the Android device that runs the app: Robolectric plays the device. It launches
// the manifest's Application, then AppViewController, then each activity and service that the
// app starts, in turn, and finishes the activities that the app finishes; it prints the log and
// the texts on screen and writes a PNG of the last screen. Start: see README.md.
package com.altero.pugpig.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.stubs.FeedServer;
import com.altero.pugpig.ui.PPConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class AppHost
{
    private final ArrayList<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final HashSet<ActivityController<? extends Activity>> paused = new HashSet<>();
    private final HashSet<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private int serviceStartId = 0;

    /** Launches AppViewController, with the link as its data when one is given. */
    public Activity launch(String link)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(app, "com.altero.pugpig.products.AppViewController");
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        start(intent);
        run(0);
        return current();
    }

    /** Lets the app run for that long, starting and finishing what it asks for on the way. */
    @SuppressWarnings("unchecked")
    public void run(long milliseconds)
    {
        // Unlike a device, time passes in 50 ms looper steps with only a 5 ms real sleep per step,
        // and the do-while makes one pass even for zero milliseconds.
        long step = 50;
        long elapsed = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                start(next);
            }
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                startService(next);
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                // A finishing activity is only noticed at the next step, not at the moment it
                // calls finish.
                if (controller.get().isFinishing()) {
                    finish(controller);
                }
            }
            if (elapsed < milliseconds) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            elapsed += step;
        } while (elapsed <= milliseconds);
    }

    /** Starts the activity as Android does: the one on top pauses first and stops once it is covered. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent)
    {
        // An intent with no component is only printed here, whereas Android would resolve it to a
        // matching app or show a chooser.
        if (intent.getComponent() == null) {
            System.out.println("AppHost: handed outside the app: " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = running.isEmpty() ? null : running.get(running.size() - 1);
            if ((below != null) && !paused.contains(below)) {
                below.pause();
                paused.add(below);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            running.add(controller);
            controller.setup();
            if ((below != null) && !stopped.contains(below)) {
                below.stop();
                stopped.add(below);
            }
        } catch (ClassNotFoundException e) {
            System.out.println("AppHost: no activity for " + intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent)
    {
        if (intent.getComponent() == null) {
            System.out.println("AppHost: no service for " + intent);
            return;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new service instance, whereas on a device a started service that
            // is still running gets the next start command itself.
            Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceStartId);
        } catch (ClassNotFoundException e) {
            System.out.println("AppHost: no service for " + intent);
        }
    }

    /** Ends a finished activity; when it was on top, the one below comes back first. */
    private void finish(ActivityController<? extends Activity> controller)
    {
        boolean wasTop = (controller == running.get(running.size() - 1));
        running.remove(controller);
        Activity activity = controller.get();
        if (!paused.remove(controller)) {
            controller.pause();
        }
        ActivityController<? extends Activity> below = running.isEmpty() ? null : running.get(running.size() - 1);
        if (wasTop && (below != null)) {
            if (stopped.remove(below)) {
                below.restart();
            }
            paused.remove(below);
            below.resume();
            // Android delivers a result just before the caller resumes. Here it arrives after
            // resume, and only when a result code or a result intent was set.
            if (shadowOf(activity).getResultIntent() != null || shadowOf(activity).getResultCode() != 0) {
                shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
        if (!stopped.remove(controller)) {
            controller.stop();
        }
        controller.destroy();
    }

    /** The activity on top, or null. */
    public Activity current()
    {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** The texts of the visible text views (labels and buttons) on the top screen. */
    public List<String> screenTexts()
    {
        ArrayList<String> texts = new ArrayList<>();
        if (current() != null) {
            collectTexts(current().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the top screen, action bar included, into a PNG file. */
    public void writePng(File file) throws IOException
    {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The run that the start command makes, with the device's graphics drawn for real. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(sdk = 35)
    public static class Start
    {
        @Test
        public void run() throws Exception
        {
            ShadowLog.stream = System.out;
            String link = System.getProperty("pugpig.link");
            long seconds = Long.getLong("pugpig.seconds", 15);
            FeedServer feed = null;
            if (!Boolean.getBoolean("pugpig.offline")) {
                String endpoint = (String) PPConfig.sharedConfig().endpoints().get(0).objectForKey("URL");
                feed = FeedServer.start(new File("stubs/feed"), new URL(endpoint));
            }
            AppHost host = new AppHost();
            host.launch((link == null || link.isEmpty()) ? null : link);
            host.run(seconds * 1000);
            if (feed != null) {
                feed.stop();
            }
            System.out.println("AppHost: screen " + host.current().getClass().getName());
            for (String text : host.screenTexts()) {
                System.out.println("AppHost: text: " + text);
            }
            File png = new File(System.getProperty("pugpig.png", "target/screen.png"));
            host.writePng(png);
            System.out.println("AppHost: screenshot " + png.getAbsolutePath());
        }
    }

    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
