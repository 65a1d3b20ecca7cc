/*
 * Stand-in for an Android device's launcher, which these machines lack: the README's start. It runs
 * the relay stand-in on a free port, then launches AoEActivity through Robolectric (the Android
 * host) on the packaged manifest and resources with the relay's URL as the "relay_url" extra, lets
 * SDLThread run main(), prints what the game stand-in received and writes a screenshot of the
 * activity's window to target/start-screenshot.png. An optional argument names a folder of game
 * data that is copied into the app's external files/game first.
 */
package host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solvotix.AoEActivity;

import empiresx.NativeGame;
import relay.RelayServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {NativeGame.class, AssetListing.class},
        qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) throws Exception {
        int status;
        try (RelayServer relay = new RelayServer()) {
            System.setProperty("start.relayUrl", relay.url());
            if (args.length > 0) {
                System.setProperty("start.gameData", new File(args[0]).getAbsolutePath());
            }
            System.out.println("[start] relay stand-in at " + relay.url());
            Result result = new JUnitCore().run(Start.class);
            for (Failure failure : result.getFailures()) {
                System.err.println(failure.getTrace());
            }
            status = result.wasSuccessful() ? 0 : 1;
        }
        System.exit(status);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String gameData = System.getProperty("start.gameData");
        if (gameData != null) {
            File target = new File(app.getExternalFilesDir(null), "game");
            // A device launcher copies no files; here any file already at the same relative path
            // is overwritten.
            copyTree(new File(gameData).toPath(), target.toPath());
            System.out.println("[start] copied " + gameData + " to " + target);
        }
        Intent intent = new Intent(app, AoEActivity.class)
                .putExtra("relay_url", System.getProperty("start.relayUrl"));
        ActivityController<AoEActivity> controller =
                Robolectric.buildActivity(AoEActivity.class, intent).setup();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 120 seconds for each thread named SDLThread, which SDLActivity starts on
            // resume, to finish main(); a device launcher starts the activity and does not wait
            // for the game.
            if ("SDLThread".equals(thread.getName())) thread.join(120_000);
        }
        // Runs the tasks queued on the main looper so that work posted during setup is done before
        // the logs and state are read; on a device the main thread runs them by itself.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SolvoTix")) {
            System.out.println("[app] " + item.msg);
        }
        System.out.println("[start] storage paths pushed: " + NativeGame.storagePaths);
        System.out.println("[start] game arguments: " + String.join(" ", NativeGame.arguments));
        System.out.println("[start] mobile mode " + NativeGame.mobileMode
                + ", box-select mode " + NativeGame.boxSelectMode);

        View window = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + png.getAbsolutePath()
                + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        controller.pause().stop().destroy();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path dest = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
