/*
 * Stand-in for the native game libempiresx, an engine that is not rebuilt here. As a Robolectric
 * shadow of AoEActivity's native methods it keeps what the app hands the game (storage paths,
 * arguments, modes, injected keys and mouse events in order, deselects, WebSocket callbacks),
 * answers nativeIsBoxSelectMode from its own state, and prints each call on one line.
 */
package empiresx;

import com.solvotix.AoEActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(AoEActivity.class)
public class NativeGame extends ShadowActivity {
    public static final List<String> libraries = Collections.synchronizedList(new ArrayList<>());
    /** Each storage-path push, as "data|save|cache". */
    public static final List<String> storagePaths = Collections.synchronizedList(new ArrayList<>());
    /** Key and mouse events in order: "key 72 1", "mouse 10 20 1 1". */
    public static final List<String> input = Collections.synchronizedList(new ArrayList<>());
    /** WebSocket callbacks in order: "open 7", "text 7 hi", "binary 7 [1, 2]", "close 7 1000 bye", "error 7 why". */
    public static final List<String> wsEvents = Collections.synchronizedList(new ArrayList<>());
    public static volatile String[] arguments;
    public static volatile int mobileMode = -1;
    public static volatile int boxSelectMode = -1;
    public static volatile int touchRightMode = -1;
    public static volatile int deselects = 0;

    @Resetter
    public static void reset() {
        libraries.clear();
        storagePaths.clear();
        input.clear();
        wsEvents.clear();
        arguments = null;
        mobileMode = -1;
        boxSelectMode = -1;
        touchRightMode = -1;
        deselects = 0;
    }

    private static void log(String line) {
        System.out.println("[empiresx] " + line);
    }

    public static void loadLibrary(String name) {
        libraries.add(name);
        log("loadLibrary " + name);
    }

    /** The game's entry point: it only keeps its arguments. */
    public static void main(String[] args) {
        arguments = args;
        log("main " + String.join(" ", args));
    }

    @Implementation
    protected static void nativeSetStoragePaths(String gameDataDir, String persistDir, String cacheDir) {
        storagePaths.add(gameDataDir + "|" + persistDir + "|" + cacheDir);
        log("nativeSetStoragePaths " + gameDataDir + " " + persistDir + " " + cacheDir);
    }

    @Implementation
    protected static void nativeSetMobileMode(int enable) {
        mobileMode = enable;
        log("nativeSetMobileMode " + enable);
    }

    @Implementation
    protected static void nativeSetBoxSelectMode(int enable) {
        boxSelectMode = enable;
        log("nativeSetBoxSelectMode " + enable);
    }

    @Implementation
    protected static int nativeIsBoxSelectMode() {
        return boxSelectMode == 1 ? 1 : 0;
    }

    @Implementation
    protected static void nativeSetTouchRightMode(int enable) {
        touchRightMode = enable;
        log("nativeSetTouchRightMode " + enable);
    }

    @Implementation
    protected static void nativeInjectKey(int virtualKey, int isDown) {
        input.add("key " + virtualKey + " " + isDown);
        log("nativeInjectKey " + virtualKey + " " + isDown);
    }

    @Implementation
    protected static void nativeInjectMouse(int x, int y, int button, int isDown) {
        input.add("mouse " + x + " " + y + " " + button + " " + isDown);
        log("nativeInjectMouse " + x + " " + y + " " + button + " " + isDown);
    }

    @Implementation
    protected static void nativeDeselect() {
        deselects++;
        log("nativeDeselect");
    }

    private static void wsEvent(String event) {
        wsEvents.add(event);
        log("ws " + event);
    }

    @Implementation
    protected static void nativeOnWsOpen(long handle) {
        wsEvent("open " + handle);
    }

    @Implementation
    protected static void nativeOnWsTextMessage(long handle, String text) {
        wsEvent("text " + handle + " " + text);
    }

    @Implementation
    protected static void nativeOnWsBinaryMessage(long handle, byte[] data) {
        wsEvent("binary " + handle + " " + Arrays.toString(data));
    }

    @Implementation
    protected static void nativeOnWsClose(long handle, int code, String reason) {
        wsEvent("close " + handle + " " + code + " " + reason);
    }

    @Implementation
    protected static void nativeOnWsError(long handle, String message) {
        wsEvent("error " + handle + " " + message);
    }
}
