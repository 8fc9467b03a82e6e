/*
 * A single test, also runnable as a program, that drives AppDriver through the app's first two
 * screens and writes each one's drawn pixels to a PNG under target/screens.
 */
package com.example.meso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric (mvn test-compile exec:exec@start): the launcher activity, the
 * splash's 3 s in the looper's time, then the activity it opens. Each screen is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    public static void main(String[] args) {
        // Runs the class through JUnit directly and exits with 1 on any failure, so the Maven exec
        // goal fails with it.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Activity welcome = AppDriver.launch();
        save(welcome, "1-welcome");
        AppDriver.idle(3000);
        Activity map = AppDriver.follow(welcome);
        AppDriver.idle(2000);
        save(map, "2-level-map");
    }

    static void save(Activity activity, String name) throws IOException {
        android.view.View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, 720 px wide for 360 dp at xhdpi's
        // density of 2.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class is what makes this draw render real pixels.
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory; mkdirs creates target/screens if it is
        // absent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showed " + activity.getClass().getName() + " -> " + file);
    }
}
