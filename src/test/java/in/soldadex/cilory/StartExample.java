package in.soldadex.cilory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches the launcher screen, or delivers a VIEW intent for the link in
 * {@code start.link}, follows the screens the app opens, prints the visible texts of the last one
 * and saves a picture of it as target/start.png. Not run by {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost.boot();
        String link = System.getProperty("start.link", "");
        Intent intent = TextUtils.isEmpty(link)
                ? new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), HomePagerActivity.class)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity screen = AppHost.launch(intent);
        for (Activity next = AppHost.next(screen); next != null; next = AppHost.next(screen)) {
            screen = next;
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
