package com.melvoza.goclaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric (README: the start command); not one of the tests.
 * With -Dgoclaw.relay=URL -Dgoclaw.token=TOKEN (the gateway stand-in prints both) it starts
 * paired, otherwise as a fresh install. It lets the app settle and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        String relay = System.getProperty("goclaw.relay", "");
        if (!relay.isEmpty()) AppHost.pair(relay, System.getProperty("goclaw.token", ""));
        MainActivity activity = AppHost.launch().get();
        long settle = System.currentTimeMillis() + 3000;
        AppHost.waitFor("the app to settle", () -> System.currentTimeMillis() > settle);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File out = new File("target/goclaw-start.png").getAbsoluteFile();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Screenshot: " + out);
    }
}
