/*
 * Launches AoEActivity on Robolectric as the start does, with the game stand-in (empiresx.NativeGame)
 * and the relay stand-in; the test assets bundle game/data2/empires.dat of demo size.
 */
package com.solvotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import empiresx.NativeGame;
import relay.RelayServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AoEActivityTest {
    /**
     * The colour the test expects on the box-select button while the game reports box select off.
     */
    private static final int LIGHT_TEXT = 0xFFF4E6C8;
    /**
     * The colour the test expects on that button while box select is on.
     */
    private static final int DARK_TEXT = 0xFF10141C;

    /**
     * Every controller launched in the test, so tearDown can destroy the ones the test left
     * running.
     */
    private final List<ActivityController<AoEActivity>> mLaunched = new ArrayList<>();
    /** What the second relay client receives: Strings and ByteStrings. */
    private final BlockingQueue<Object> mReceived = new LinkedBlockingQueue<>();
    private RelayServer mRelay;
    private WebSocket mOther;

    /**
     * NativeGame.reset clears what the previous test recorded. A new relay per test gives each
     * test its own URL and clients.
     */
    @Before
    public void setUp() throws IOException {
        NativeGame.reset();
        mRelay = new RelayServer();
    }

    @After
    public void tearDown() throws IOException {
        for (ActivityController<AoEActivity> controller : mLaunched) {
            // Skips activities the test already destroyed, such as through finishLast or the
            // lifecycle test.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // The second client is cancelled before the relay closes, so the relay has no open peer.
        if (mOther != null) mOther.cancel();
        mRelay.close();
    }

    // ---- helpers ----

    private Intent intent() {
        // Without this extra, the activity uses BuildConfig.DEFAULT_RELAY_URL, as the data-lookup
        // test checks.
        return new Intent(RuntimeEnvironment.getApplication(), AoEActivity.class)
                .putExtra("relay_url", mRelay.url());
    }

    private AoEActivity launch() throws InterruptedException {
        return launch(intent());
    }

    /** Launches as the start does and lets SDLThread's main() finish. */
    private AoEActivity launch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // game thread starts during this.
        ActivityController<AoEActivity> controller =
                Robolectric.buildActivity(AoEActivity.class, intent).setup();
        mLaunched.add(controller);
        // Waits up to 10 s for each thread named SDLThread, so the game's recorded arguments and
        // paths are complete before the asserts; join returns at once for a thread that has
        // already ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("SDLThread".equals(thread.getName())) thread.join(10_000);
        }
        // Runs main-looper tasks posted while the game thread ran.
        idle(0);
        return controller.get();
    }

    private void finishLast() {
        mLaunched.get(mLaunched.size() - 1).pause().stop().destroy();
    }

    private static void idle(long ms) {
        // Moves Robolectric's paused main-looper clock forward by ms and runs what falls due, so
        // time-based rules such as the double-tap window are tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls in real time every 10 ms for up to 10 s, idling the main looper each round so work
     * that OkHttp threads post through runOnUiThread actually runs; it fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle(0);
        }
    }

    /**
     * Depth-first, parent before children; returns the first match, or null when nothing matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Exact match on the whole text, so "🌐" does not find "🌐 Trực tuyến".
     */
    private static View find(AoEActivity activity, String text) {
        return find(activity.getWindow().getDecorView(),
                view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    private static TextView view(AoEActivity activity, String text) {
        View found = find(activity, text);
        assertNotNull("no view " + text, found);
        return (TextView) found;
    }

    private static void click(AoEActivity activity, String... labels) {
        for (String label : labels) {
            view(activity, label).performClick();
            // 200 ms after each click lets delayed work and HUD refreshes run before the next
            // label is looked up.
            idle(200);
        }
    }

    /**
     * x and y are in the view's own coordinates, and the event is dispatched straight to that
     * view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * DOWN and UP at the same instant: no looper time passes between them.
     */
    private static void tap(View pill) {
        touch(pill, MotionEvent.ACTION_DOWN, 0, 0);
        touch(pill, MotionEvent.ACTION_UP, 0, 0);
    }

    /**
     * One MOVE by (dx, dy) from (10, 10), then UP at the end point.
     */
    private static void drag(View group, float dx, float dy) {
        touch(group, MotionEvent.ACTION_DOWN, 10, 10);
        touch(group, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(group, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    private static List<String> keys(String... expected) {
        return Arrays.asList(expected);
    }

    private static List<String> input() {
        // A copy, so events recorded later do not change the list being asserted.
        return new ArrayList<>(NativeGame.input);
    }

    /**
     * The argument order the game is expected to get: 8 entries, or 9 with "--demo" added last.
     * The data-lookup test relies on the length 8 meaning no demo.
     */
    private static String[] arguments(String dataDir, String persist, String cache, String relay, boolean demo) {
        String[] args = {"--data-dir", dataDir, "--save-dir", persist, "--cache-dir", cache, "--relay-url", relay};
        if (!demo) return args;
        String[] withDemo = Arrays.copyOf(args, args.length + 1);
        withDemo[args.length] = "--demo";
        return withDemo;
    }

    /**
     * Writes a zero-filled file of the given size; the demo check looks only at size, so 100_000
     * bytes counts as demo and 100_001 does not.
     */
    private static File writeFile(File dir, String path, int bytes) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /** A second client on the relay, open once this returns. */
    private void connectOther() throws InterruptedException {
        CountDownLatch open = new CountDownLatch(1);
        // No onFailure is overridden, so a failed connection shows only as the 10 s latch timing
        // out.
        mOther = new OkHttpClient().newWebSocket(new Request.Builder().url(mRelay.url()).build(),
                new WebSocketListener() {
                    @Override public void onOpen(WebSocket webSocket, Response response) {
                        open.countDown();
                    }
                    @Override public void onMessage(WebSocket webSocket, String text) {
                        mReceived.add(text);
                    }
                    @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                        mReceived.add(bytes);
                    }
                });
        assertTrue(open.await(10, TimeUnit.SECONDS));
    }

    private static void send(AoEActivity activity, String text) {
        ((EditText) find(activity.getWindow().getDecorView(), view -> view instanceof EditText)).setText(text);
        click(activity, "Gửi");
    }

    private static void awaitWsEvent(String event) throws InterruptedException {
        await(() -> NativeGame.wsEvents.contains(event));
    }

    /**
     * Events read "kind handle ...", so the second space-separated field is the handle. The list
     * is copied first, because socket threads may still be adding to it.
     */
    private static List<String> wsEventsOf(long handle) {
        List<String> events = new ArrayList<>();
        for (String event : new ArrayList<>(NativeGame.wsEvents)) {
            if (event.split(" ")[1].equals(String.valueOf(handle))) events.add(event);
        }
        return events;
    }

    private static boolean back(AoEActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Returns whether the activity consumed the key; false means it fell through to the
        // default back action.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // ---- one test a job ----

    @Test
    public void startHandsTheGameItsPathsArgumentsAndModes() throws Exception {
        // The test assets hold a demo-size empires.dat, so the internal copy is used and "--demo"
        // is expected.
        AoEActivity activity = launch();

        String data = new File(activity.getFilesDir(), "game").getAbsolutePath();
        String persist = new File(activity.getExternalFilesDir(null), "persist").getAbsolutePath();
        String cache = activity.getCacheDir().getAbsolutePath();
        assertEquals(keys("SDL3", "empiresx"), NativeGame.libraries);
        assertArrayEquals(arguments(data, persist, cache, mRelay.url(), true), NativeGame.arguments);
        // Only the last entry is checked, because a first launch records the paths twice.
        assertEquals(data + "|" + persist + "|" + cache,
                NativeGame.storagePaths.get(NativeGame.storagePaths.size() - 1));
        assertEquals(1, NativeGame.mobileMode);
        assertEquals(0, NativeGame.boxSelectMode);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (String label : keys("1", "5", "📦 Quét", "👤 Đẻ Dân", "🏠 Xây", "👁 Ẩn", "🌐", "\u2699\ufe0f")) {
            assertTrue(label, view(activity, label).isShown());
        }
    }

    @Test
    public void retailDataInExternalGameFolderWins() throws Exception {
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        writeFile(external, "game/data2/empires.dat", 100_001);

        AoEActivity activity = launch();

        File gameDir = new File(external, "game");
        assertEquals(gameDir.getAbsolutePath(), NativeGame.arguments[1]);
        assertFalse(Arrays.asList(NativeGame.arguments).contains("--demo"));
        assertFalse(new File(activity.getFilesDir(), "game").exists());
        assertNull(find(activity, "⏳ Đang giải nén dữ liệu AoE1..."));
    }

    @Test
    public void firstLaunchCopiesBundledAssetsOnce() throws Exception {
        // The first launch copies assets, writes the marker and records the same paths twice. The
        // second launch, with a fresh record, records them once and builds no extraction label.
        AoEActivity activity = launch();

        File internal = new File(activity.getFilesDir(), "game");
        assertEquals("demo data\n", new String(Files.readAllBytes(new File(internal, "data2/empires.dat").toPath())));
        assertEquals("ok\n", new String(Files.readAllBytes(new File(internal, ".assets_v1_ok").toPath())));
        assertEquals(View.GONE, view(activity, "⏳ Đang giải nén dữ liệu AoE1...").getVisibility());
        assertEquals(2, NativeGame.storagePaths.size());
        assertEquals(NativeGame.storagePaths.get(0), NativeGame.storagePaths.get(1));

        finishLast();
        NativeGame.reset();
        activity = launch();

        assertEquals(1, NativeGame.storagePaths.size());
        assertTrue(NativeGame.storagePaths.get(0).startsWith(internal.getAbsolutePath() + "|"));
        assertNull(find(activity, "⏳ Đang giải nén dữ liệu AoE1..."));
    }

    @Test
    public void pillsTapDoubleTapAndLongPress() throws Exception {
        AoEActivity activity = launch();
        View two = view(activity, "2");
        TextView three = view(activity, "3");

        // A single tap sends one down/up pair right away.
        tap(two);
        idle(100);
        assertEquals(keys("key 50 1", "key 50 0"), input());
        // The second tap comes 100 ms after the first, so it counts as a double tap: the key
        // repeats and a 32 down/up pair follows.
        tap(two);
        idle(200);
        assertEquals(keys("key 50 1", "key 50 0", "key 50 1", "key 50 0", "key 32 1", "key 32 0"), input());

        NativeGame.input.clear();
        // Held for 400 ms, which counts as a long press: key 17 is held around a press of 51, a
        // confirmation label appears and the pill changes colour.
        touch(three, MotionEvent.ACTION_DOWN, 0, 0);
        idle(400);
        touch(three, MotionEvent.ACTION_UP, 0, 0);
        idle(200);
        assertEquals(keys("key 17 1", "key 51 1", "key 51 0", "key 17 0"), input());
        assertTrue(view(activity, "Đã gán đạo 3").isShown());
        assertEquals(0xFFFFEAB5, three.getCurrentTextColor());
    }

    @Test
    public void leftDockSelectsAndTrains() throws Exception {
        AoEActivity activity = launch();

        // Box select turns on in the game and gives the button the dark text colour.
        click(activity, "📦 Quét");
        assertEquals(1, NativeGame.boxSelectMode);
        assertEquals(DARK_TEXT, view(activity, "📦 Quét").getCurrentTextColor());
        click(activity, "✕ Bỏ");
        assertEquals(1, NativeGame.deselects);
        // Pressing "🏛 TC" twice before training sends the 72 pair twice, then the 67 pair.
        click(activity, "🏛 TC", "👤 Đẻ Dân");
        assertEquals(keys("key 72 1", "key 72 0", "key 72 1", "key 72 0", "key 67 1", "key 67 0"), input());
    }

    @Test
    public void rightDockKeysAndHidingTheHud() throws Exception {
        AoEActivity activity = launch();

        click(activity, "🏠 Xây", "📊 Điểm", "💬 Chat", "☰ Menu");
        assertEquals(keys("key 66 1", "key 66 0", "key 115 1", "key 115 0",
                "key 13 1", "key 13 0", "key 121 1", "key 121 0"), input());

        // Hiding the HUD hides both docks and the gear but leaves the globe, so the online panel
        // stays reachable; "🎮" brings the HUD back and then hides itself.
        click(activity, "👁 Ẩn");
        for (String label : keys("1", "📦 Quét", "🏠 Xây", "\u2699\ufe0f")) {
            assertFalse(label, view(activity, label).isShown());
        }
        assertTrue(view(activity, "🌐").isShown());
        click(activity, "🎮");
        assertFalse(view(activity, "🎮").isShown());
        assertTrue(view(activity, "1").isShown());
        assertTrue(view(activity, "🏠 Xây").isShown());
    }

    @Test
    public void editModeDragsAndSavesAGroup() throws Exception {
        AoEActivity activity = launch();
        View bar = (View) view(activity, "1").getParent();

        click(activity, "\u2699\ufe0f");
        assertTrue(view(activity, "Kéo thả để chỉnh vị trí nút").isShown());
        // In edit mode the whole group moves by exactly the drag offset and sends no keys, even
        // though the drag starts on a pill.
        drag(bar, 40, 20); // starts on pill 1, which the group keeps from tapping
        idle(400);
        assertEquals(40f, bar.getTranslationX(), 0f);
        assertEquals(20f, bar.getTranslationY(), 0f);
        assertTrue(input().isEmpty());

        // The offset is saved under cg_tx and cg_ty in aoe1_hud_prefs only when edit mode ends.
        click(activity, "✓ Xong");
        assertFalse(view(activity, "Kéo thả để chỉnh vị trí nút").isShown());
        SharedPreferences prefs = activity.getSharedPreferences("aoe1_hud_prefs", 0);
        assertEquals(40f, prefs.getFloat("cg_tx", 0f), 0f);
        assertEquals(20f, prefs.getFloat("cg_ty", 0f), 0f);
    }

    @Test
    public void onlinePanelChatsOverTheRelay() throws Exception {
        connectOther();
        AoEActivity activity = launch();
        OnlineOverlay overlay = ReflectionHelpers.getField(activity, "mOnlineOverlay");
        // The globe's sibling, which serves as the unread dot: visible while messages are unread,
        // gone once the panel opens.
        View dot = ((ViewGroup) view(activity, "🌐").getParent()).getChildAt(1);

        click(activity, "🌐");
        assertTrue(view(activity, "🌐 Trực tuyến").isShown());
        await(() -> find(activity, "Đã kết nối") != null);
        send(activity, "xin chào");
        assertEquals("xin chào", mReceived.poll(10, TimeUnit.SECONDS));
        assertNotNull(find(activity, "Bạn: xin chào"));
        mOther.send("chào bạn");
        await(() -> find(activity, "» chào bạn") != null);

        // While hidden, the socket stays open, so "tin mới" raises the unread count to 1, and
        // showing the panel again resets it.
        click(activity, "🌐");
        assertFalse(view(activity, "🌐 Trực tuyến").isShown());
        mOther.send("tin mới");
        await(() -> overlay.getUnreadCount() == 1);
        assertEquals(View.VISIBLE, dot.getVisibility());
        click(activity, "🌐");
        assertEquals(0, overlay.getUnreadCount());
        assertEquals(View.GONE, dot.getVisibility());
        assertNotNull(find(activity, "» tin mới"));
    }

    @Test
    public void webSocketBridgeCarriesMessagesBothWays() throws Exception {
        // The static bridge is used without launching an activity; each event is recorded with its
        // handle, here 7, in arrival order.
        connectOther();

        assertTrue(AoEActivity.wsConnect(7, mRelay.url()));
        awaitWsEvent("open 7");
        assertTrue(AoEActivity.wsSendText(7, "hi"));
        assertEquals("hi", mReceived.poll(10, TimeUnit.SECONDS));
        assertTrue(AoEActivity.wsSendBinary(7, new byte[]{1, 2}));
        assertEquals(ByteString.of((byte) 1, (byte) 2), mReceived.poll(10, TimeUnit.SECONDS));
        mOther.send("yo");
        mOther.send(ByteString.of((byte) 3, (byte) 4));
        awaitWsEvent("binary 7 [3, 4]");
        AoEActivity.wsDisconnect(7, 1000, "bye");
        awaitWsEvent("close 7 1000 bye");

        assertEquals(keys("open 7", "text 7 yo", "binary 7 [3, 4]", "close 7 1000 bye"), wsEventsOf(7));
        // After the close, the handle is no longer known, so sending on it fails.
        assertFalse(AoEActivity.wsSendText(7, "late"));
    }

    @Test
    public void lifecyclePausesResumesAndClosesEverything() throws Exception {
        connectOther();
        AoEActivity activity = launch();
        ActivityController<AoEActivity> controller = mLaunched.get(0);
        click(activity, "🌐");
        await(() -> find(activity, "Đã kết nối") != null);
        assertTrue(AoEActivity.wsConnect(5, mRelay.url()));
        awaitWsEvent("open 5");

        // A press still held when the activity pauses sends no key, even 500 ms later, and while
        // paused the button stops following the game's box-select state.
        touch(view(activity, "1"), MotionEvent.ACTION_DOWN, 0, 0);
        controller.pause();
        NativeGame.boxSelectMode = 1;
        idle(500);
        assertTrue(input().isEmpty());
        assertEquals(LIGHT_TEXT, view(activity, "📦 Quét").getCurrentTextColor());

        controller.resume();
        idle(200);
        assertEquals(DARK_TEXT, view(activity, "📦 Quét").getCurrentTextColor());

        // Destroying the activity closes bridge sockets with 1001 and takes the online panel off
        // the window.
        controller.pause().stop().destroy();
        awaitWsEvent("close 5 1001 Activity destroyed");
        assertNull(find(activity, "🌐 Trực tuyến"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void empiresDatIsFoundUnderData2ThenDataInAnyCaseAndSmallMeansDemo() throws Exception {
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The lookup ignores case and falls back to Data when there is no data2; 8 arguments means
        // no "--demo".
        writeFile(external, "game/Data/EMPIRES.DAT", 100_001);
        launch();
        assertEquals(new File(external, "game").getAbsolutePath(), NativeGame.arguments[1]);
        assertEquals(8, NativeGame.arguments.length);
        finishLast();

        // data2 is looked at first; 100,000 bytes is demo, so the bundled data is used instead.
        writeFile(external, "game/DATA2/Empires.dat", 100_000);
        Intent noRelay = intent();
        noRelay.removeExtra("relay_url");
        AoEActivity activity = launch(noRelay);
        assertArrayEquals(arguments(new File(activity.getFilesDir(), "game").getAbsolutePath(),
                new File(external, "persist").getAbsolutePath(), activity.getCacheDir().getAbsolutePath(),
                BuildConfig.DEFAULT_RELAY_URL, true), NativeGame.arguments);
    }

    @Test
    public void aMarkerWithoutEmpiresDatLeadsToAFreshCopy() throws Exception {
        File internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");
        // A marker with no empires.dat does not skip the copy; the assets are copied again and the
        // paths recorded twice.
        writeFile(internal, ".assets_v1_ok", 3);

        AoEActivity activity = launch();

        assertTrue(new File(internal, "data2/empires.dat").isFile());
        assertEquals(View.GONE, view(activity, "⏳ Đang giải nén dữ liệu AoE1...").getVisibility());
        assertEquals(2, NativeGame.storagePaths.size());
    }

    @Test
    public void tapsOutsideTheWindowOrOnOtherPillsAndLongPressesAreNotDoubleTaps() throws Exception {
        AoEActivity activity = launch();
        View one = view(activity, "1");

        // A 400 ms gap is too long for a double tap, and a tap on another pill does not pair with
        // the one before.
        tap(one);
        idle(400);
        tap(one);
        idle(100);
        tap(view(activity, "2"));
        idle(100);
        assertEquals(keys("key 49 1", "key 49 0", "key 49 1", "key 49 0", "key 50 1", "key 50 0"), input());

        NativeGame.input.clear();
        // A cancelled press sends nothing, not even after the long-press delay.
        touch(one, MotionEvent.ACTION_DOWN, 0, 0);
        idle(100);
        touch(one, MotionEvent.ACTION_CANCEL, 0, 0);
        idle(400);
        assertTrue(input().isEmpty());
    }

    @Test
    public void boxSelectFollowsTheGamesOwnState() throws Exception {
        AoEActivity activity = launch();
        TextView box = view(activity, "📦 Quét");

        // Within 200 ms the button takes on the state the game reports; the click then turns it
        // off from that state.
        NativeGame.boxSelectMode = 1;
        idle(200);
        assertEquals(DARK_TEXT, box.getCurrentTextColor());
        click(activity, "📦 Quét");
        assertEquals(0, NativeGame.boxSelectMode);
        assertEquals(LIGHT_TEXT, box.getCurrentTextColor());
    }

    @Test
    public void dragsStayOnScreenAndPositionsOutliveARelaunchUntilReset() throws Exception {
        AoEActivity activity = launch();
        View bar = (View) view(activity, "1").getParent();
        View root = (View) bar.getParent();
        // The drag is clamped so the bar's right and bottom edges stay 4 dp inside the root; at
        // density 1.0 that margin is 4 px.
        int margin = Math.round(4 * activity.getResources().getDisplayMetrics().density);

        click(activity, "\u2699\ufe0f");
        // An offset of 5000 px in each direction is far past the edge, so only the clamp decides
        // where the bar ends up.
        drag(bar, 5000, 5000);
        assertEquals(root.getWidth() - margin, bar.getRight() + bar.getTranslationX(), 0f);
        assertEquals(root.getHeight() - margin, bar.getBottom() + bar.getTranslationY(), 0f);
        float tx = bar.getTranslationX();
        float ty = bar.getTranslationY();
        finishLast();

        AoEActivity again = launch();
        View restored = (View) view(again, "1").getParent();
        assertEquals(tx, restored.getTranslationX(), 0f);
        assertEquals(ty, restored.getTranslationY(), 0f);

        // Reset puts the translation back to 0 and empties the prefs file.
        click(again, "\u2699\ufe0f", "↺ Đặt lại");
        assertEquals(0f, restored.getTranslationX(), 0f);
        assertEquals(0f, restored.getTranslationY(), 0f);
        assertTrue(again.getSharedPreferences("aoe1_hud_prefs", 0).getAll().isEmpty());
    }

    @Test
    public void wsConnectRefusesBadInputAndAFailedSocketClosesOnce() throws Exception {
        // Handle 0, an empty URL and a null URL are refused with no event at all; a malformed URL
        // is refused and reported as exactly one error event.
        assertFalse(AoEActivity.wsConnect(0, mRelay.url()));
        assertFalse(AoEActivity.wsConnect(1, ""));
        assertFalse(AoEActivity.wsConnect(1, null));
        assertTrue(NativeGame.wsEvents.isEmpty());
        assertFalse(AoEActivity.wsConnect(2, "not a url"));
        assertEquals(1, wsEventsOf(2).size());
        assertTrue(wsEventsOf(2).get(0).startsWith("error 2 Invalid WebSocket URL: "));

        int port;
        // The server socket is closed at once, so nothing listens on that port. The connect itself
        // succeeds, but the connection then fails: one error and one close with 1006, and no more
        // after a further 200 ms.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertTrue(AoEActivity.wsConnect(3, "ws://127.0.0.1:" + port + "/ws"));
        await(() -> wsEventsOf(3).size() >= 2);
        Thread.sleep(200);
        List<String> events = wsEventsOf(3);
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("error 3 "));
        assertTrue(events.get(1).startsWith("close 3 1006 "));
    }

    @Test
    public void closeCodesAreNormalizedAndCloseAllUses1001() throws Exception {
        // Codes 1000 and 3000 to 4999 are sent unchanged; 1001 and 5000 become 1000. Only
        // wsCloseAll sends 1001.
        int[] codes = {1000, 3000, 4999, 1001, 5000};
        int[] sent = {1000, 3000, 4999, 1000, 1000};
        for (int i = 0; i < codes.length; i++) {
            assertTrue(AoEActivity.wsConnect(10 + i, mRelay.url()));
            awaitWsEvent("open " + (10 + i));
            AoEActivity.wsDisconnect(10 + i, codes[i], "r");
            awaitWsEvent("close " + (10 + i) + " " + sent[i] + " r");
        }

        assertTrue(AoEActivity.wsConnect(20, mRelay.url()));
        assertTrue(AoEActivity.wsConnect(21, mRelay.url()));
        awaitWsEvent("open 20");
        awaitWsEvent("open 21");
        AoEActivity.wsCloseAll();
        awaitWsEvent("close 20 1001 Activity destroyed");
        awaitWsEvent("close 21 1001 Activity destroyed");
        assertFalse(AoEActivity.wsSendText(20, "late"));
    }

    @Test
    public void panelSendsNoBlankAndBackClosesItBeforeLeavingEditMode() throws Exception {
        connectOther();
        AoEActivity activity = launch();

        // Opening the panel in edit mode leaves edit mode.
        click(activity, "\u2699\ufe0f", "🌐");
        assertFalse(view(activity, "Kéo thả để chỉnh vị trí nút").isShown());
        assertTrue(view(activity, "🌐 Trực tuyến").isShown());
        await(() -> find(activity, "Đã kết nối") != null);
        // The blank message is not sent, so the first thing the other client receives is "thật".
        send(activity, "   ");
        send(activity, "thật");
        assertEquals("thật", mReceived.poll(10, TimeUnit.SECONDS));

        // Back closes the panel first, then edit mode, and only the third back finishes the
        // activity.
        assertTrue(back(activity));
        assertFalse(view(activity, "🌐 Trực tuyến").isShown());
        click(activity, "\u2699\ufe0f");
        assertTrue(back(activity));
        assertFalse(view(activity, "Kéo thả để chỉnh vị trí nút").isShown());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
