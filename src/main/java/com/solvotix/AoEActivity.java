/*
 * Runs the native game inside an SDL activity and adds the Android-side pieces around it: storage
 * paths, first-launch copying of bundled APK assets, an on-screen touch HUD, immersive fullscreen
 * and a WebSocket bridge for the native layer. onCreate resolves the data, save and cache
 * directories before SDL starts, then builds the HUD over SDL's layout and switches native code
 * into mobile mode. main() finishes any pending asset copy, re-sends the paths and only then hands
 * control to the game. HUD buttons act by injecting key presses or calling native selection hooks,
 * and one main-thread Handler times key releases, pill pulses, toasts and the box-select poll. The
 * static ws* methods let native code open, use and close sockets by a numeric handle, with every
 * socket event sent back through native callbacks.
 */
package com.solvotix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.libsdl.app.SDLActivity;

/**
 * Activity that wraps SDL's activity; it holds the resolved storage paths, the HUD views and their
 * touch state, and the static registry of open WebSockets keyed by native handle.
 */
public class AoEActivity extends SDLActivity {
    /**
     * Log tag used for every message in this class, including the warnings logged when a native
     * entry point is not linked.
     */
    private static final String TAG = "SolvoTix";
    /**
     * Subdirectory name used under both the external and the internal files root for game data.
     */
    private static final String GAME_SUBDIR = "game";
    /**
     * Top-level folder inside the APK assets whose contents are copied on first launch.
     */
    private static final String BUNDLED_ASSETS_ROOT = "game";
    private static final String PERSIST_SUBDIR = "persist";
    /**
     * Marker written at the top of the extracted tree once a copy completes and empires.dat is
     * found; prepareStoragePaths only reuses the internal tree when this file exists.
     */
    private static final String EXTRACTION_MARKER_FILE = ".assets_v1_ok";
    /**
     * empires.dat must be strictly larger than this to count as retail data: a 100,000-byte file
     * counts as demo data, a 100,001-byte file as retail.
     */
    private static final long RETAIL_EMPIRES_DAT_MIN_BYTES = 100_000L;
    /**
     * These three paths start empty and are filled by prepareStoragePaths before super.onCreate
     * runs; they are then passed to native code both as command-line arguments and through
     * nativeSetStoragePaths.
     */
    private String mGameDataDir = "";
    private String mPersistDir = "";
    private String mCacheDir    = "";
    /**
     * Volatile because main() rewrites it after extraction while getArguments and the UI thread
     * may read it.
     */
    private volatile boolean mUsingDemoAssets = false;
    // Set in prepareStoragePaths() when the APK ships 'game/' assets but the
    // extraction marker is missing. The actual copy is deferred to main().
    private volatile boolean mNeedsAssetExtraction = false;

    /**
     * SharedPreferences file holding only the saved HUD translations; resetHudPositions clears the
     * whole file.
     */
    private static final String HUD_PREFS_NAME = "aoe1_hud_prefs";
    /**
     * Keys for the saved X and Y translations of the left dock, right dock and control-group bar,
     * in that order by pair.
     */
    private static final String PREF_LEFT_TX = "left_tx";
    private static final String PREF_LEFT_TY = "left_ty";
    private static final String PREF_RIGHT_TX = "right_tx";
    private static final String PREF_RIGHT_TY = "right_ty";
    private static final String PREF_CG_TX = "cg_tx";
    private static final String PREF_CG_TY = "cg_ty";

    /**
     * Edit-mode instruction banner; hidden until setHudEditMode(true) shows it and brings it to
     * the front.
     */
    private View mHudEditBanner;
    /**
     * Created only when extraction is pending at HUD build time; stays null otherwise, which
     * hideExtractionOverlay tolerates.
     */
    private TextView mExtractingBanner;
    private TextView mControlGroupToast;

    /**
     * The three draggable HUD groups; they can be repositioned in edit mode and their translations
     * are saved, restored, clamped and reset together.
     */
    private DraggableHudGroup mLeftDockContainer;
    private DraggableHudGroup mRightDockContainer;
    private DraggableHudGroup mControlGroupBar;

    /**
     * Runs all delayed HUD work on the main thread: key releases, macro steps, long-press
     * detection, pill pulse resets, toast hiding and the box-select poll.
     */
    private final Handler mHudHandler = new Handler(Looper.getMainLooper());
    /**
     * Last known box-select state, shown on the box-select button; also the fallback answer when
     * the native query is not linked.
     */
    private boolean mBoxSelectArmed = false;
    /**
     * True while the poll runnable should keep rescheduling itself; cleared in onPause and
     * onDestroy so the loop stops on its next run.
     */
    private boolean mBoxSelectPollActive = false;
    private boolean mHudVisible = true;
    private boolean mHudEditMode = false;
    
    /**
     * Per-slot state for the five control-group pills, indexed by group number minus one: the pill
     * view, whether a long press has assigned it, whether the current press already fired its long
     * press, and the pending long-press and pulse-reset runnables.
     */
    private final TextView[] mControlGroupBtns = new TextView[CONTROL_GROUP_COUNT];
    private final boolean[] mControlGroupAssigned = new boolean[CONTROL_GROUP_COUNT];
    private final boolean[] mControlGroupLongPressFired = new boolean[CONTROL_GROUP_COUNT];
    private final Runnable[] mControlGroupLongPressRunnables = new Runnable[CONTROL_GROUP_COUNT];
    private final Runnable[] mControlGroupPulseResetRunnables = new Runnable[CONTROL_GROUP_COUNT];
    
    /**
     * Group number and uptime of the last single tap, used to spot a double tap on the same pill;
     * 0 means no tap is pending.
     */
    private int mLastControlGroupTap = 0;
    private long mLastControlGroupTapMs = 0L;

    private TextView mBoxSelectBtn;
    private TextView mEditHudBtn;
    private TextView mShowHudBtn;
    private OnlineOverlay mOnlineOverlay;
    private View mOnlineUnreadDot;
    /** Relay for the game and the online panel: the launch intent's "relay_url", else the default. */
    private String mRelayUrl = BuildConfig.DEFAULT_RELAY_URL;

    /**
     * Resting and highlighted opacities shared by the HUD pills and buttons.
     */
    private static final float HUD_PILL_ALPHA = 0.82f;
    private static final float HUD_PILL_ACTIVE_ALPHA = 0.95f;
    /**
     * Key codes passed to nativeInjectKey; the letter keys use the uppercase ASCII value of the
     * letter, and digit keys for control groups are built the same way in
     * createControlGroupButton.
     */
    private static final int VK_SPACE = 32;
    private static final int VK_CONTROL = 17;
    private static final int VK_H = 72;
    private static final int VK_B = 66;
    private static final int VK_C = 67;
    private static final int VK_F4 = 115;
    private static final int VK_RETURN = 13;
    private static final int VK_F10 = 121;

    /**
     * Control-group timing: a hold of 350 ms assigns a group, two taps within 380 ms recall and
     * center, a pulse lasts 160 ms, the toast shows for 1 s, and a tapped digit is held 45 ms.
     */
    private static final int CONTROL_GROUP_COUNT = 5;
    private static final long CONTROL_GROUP_LONG_PRESS_MS = 350L;
    private static final long CONTROL_GROUP_DOUBLE_TAP_MS = 380L;
    private static final long CONTROL_GROUP_PULSE_MS = 160L;
    private static final long CONTROL_GROUP_TOAST_MS = 1000L;
    private static final long CONTROL_GROUP_TAP_RELEASE_MS = 45L;
    /**
     * How often the box-select button re-reads the native state while the activity is resumed.
     */
    private static final long BOX_SELECT_POLL_INTERVAL_MS = 150L;

    // Keeps the box-select button in sync with the native box-select state.
    private final Runnable mBoxSelectPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Bails out without rescheduling once polling is stopped, which ends the loop even if
            // a run was already queued.
            if (!mBoxSelectPollActive) return;
            boolean armed = safeNativeIsBoxSelectMode();
            // Only redraws the button when the native state actually changed, so a 150 ms poll
            // does not rebuild drawables every time.
            if (armed != mBoxSelectArmed) {
                mBoxSelectArmed = armed;
                updateBoxSelectButton();
            }
            mHudHandler.postDelayed(this, BOX_SELECT_POLL_INTERVAL_MS);
        }
    };

    @Override
    protected String[] getLibraries() {
        return new String[]{
                "SDL3",
                "empiresx"
        };
    }

    @Override
    protected String[] getArguments() {
        // Demo data gets the same arguments plus a trailing --demo flag.
        if (mUsingDemoAssets) {
            return new String[]{
                    "--data-dir", mGameDataDir,
                    "--save-dir", mPersistDir,
                    "--cache-dir", mCacheDir,
                    "--relay-url", mRelayUrl,
                    "--demo",
            };
        }
        return new String[]{
                "--data-dir", mGameDataDir,
                "--save-dir", mPersistDir,
                "--cache-dir", mCacheDir,
                "--relay-url", mRelayUrl,
        };
    }

    @Override
    protected void main() {
        // First-launch extraction of the bundled APK assets runs here, before the
        // native game starts.
        if (mNeedsAssetExtraction) {
            // Start time kept only so the log line can report how long the copy took.
            final long extractStartMs = System.currentTimeMillis();
            final File gameDir = new File(mGameDataDir);
            // The target directory was chosen in prepareStoragePaths, but it is created again here
            // in case it was removed or could not be made earlier.
            ensureDirectory(gameDir);
            // Write the marker only after extractBundledAssetsIfNeeded returns true
            // AND empires.dat exists, so a partial tree is never trusted.
            final boolean extracted = extractBundledAssetsIfNeeded(BUNDLED_ASSETS_ROOT, gameDir);
            // If this test fails no marker is written, so the next launch schedules extraction
            // again; files already copied with nonzero length are skipped by the copy, so the
            // retry mostly fills gaps.
            if (extracted && findEmpiresDat(gameDir) != null) {
                writeExtractionMarker(gameDir);
            }
            // The demo flag is decided from what actually landed on disk, by the empires.dat size
            // rule.
            mUsingDemoAssets = !hasRetailGameAssets(gameDir);
            // Cleared so a later pass through main() does not copy again.
            mNeedsAssetExtraction = false;
            Log.i(TAG, "Extracted bundled APK assets to " + mGameDataDir
                    + " in " + (System.currentTimeMillis() - extractStartMs) + "ms"
                    + " (retail=" + !mUsingDemoAssets + ")");
            // Re-push storage paths now that the data dir is populated.
            pushStoragePathsToNative();
            // Hide the extraction banner on the UI thread.
            runOnUiThread(this::hideExtractionOverlay);
        }
        // The game starts only after any copy has finished and the native side has the final
        // paths.
        super.main();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String relayUrl = getIntent() != null ? getIntent().getStringExtra("relay_url") : null;
        if (relayUrl != null) mRelayUrl = relayUrl;
        // Storage paths are resolved before super.onCreate(); the asset copy
        // itself is deferred to main().
        prepareStoragePaths();
        // super.onCreate must run before the HUD is attached, because attachMobileTouchHud needs
        // SDL's layout in mLayout.
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // Keeps the display on for the whole game session, since play may go long stretches
            // without touch input.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        enableImmersiveMode();
        // Sends the paths now, even when extraction is still pending; main() sends them again once
        // the copy is done.
        pushStoragePathsToNative();
        enableMobileModeInNative();
        attachMobileTouchHud();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is reapplied because the system bars can come back while the activity is
        // in the background.
        enableImmersiveMode();
        // Polling runs only while resumed; startBoxSelectPolling ignores the call if the loop is
        // already running.
        startBoxSelectPolling();
    }

    @Override
    protected void onPause() {
        // Stops the poll and drops pending long presses, pulses and the toast so nothing fires
        // while paused; pills are redrawn unpressed.
        stopBoxSelectPolling();
        cancelControlGroupPendingCallbacks();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus returns after dialogs, the shade or app switching, which can reveal the system
            // bars again.
            enableImmersiveMode();
        }
    }

    @Override
    protected void onDestroy() {
        stopBoxSelectPolling();
        // Removes every pending HUD runnable at once, including delayed key releases and macro
        // steps, so none runs against a destroyed activity.
        mHudHandler.removeCallbacksAndMessages(null);
        if (mOnlineOverlay != null) {
            // The overlay is destroyed and nulled so listener callbacks that check mOnlineOverlay
            // see no overlay afterwards.
            mOnlineOverlay.destroy();
            mOnlineOverlay = null;
        }
        // Drop any open WebSockets when the Activity goes away.
        wsCloseAll();
        super.onDestroy();
    }

    /**
     * Intercept hardware back-press so the user can dismiss the OnlineOverlay panel
     * or leave HUD edit mode instead of triggering the default back action.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on the key-up only; the matching key-down still passes through to SDL's handling.
        if (event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // The overlay is checked first, so one back press closes the overlay and a second one
            // leaves edit mode.
            if (mOnlineOverlay != null && mOnlineOverlay.isShowing()) {
                mOnlineOverlay.hide();
                return true;
            }
            // Also back-out of HUD edit mode if active
            if (mHudEditMode) {
                setHudEditMode(false);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Converts density-independent pixels to whole pixels with rounding; at density 2.75, dp(4) is
     * 11 and dp(1) is 3.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Switches the native side to mobile mode and starts with box-select off; each call is guarded
     * separately so a missing entry point only skips that step and logs a warning.
     */
    private void enableMobileModeInNative() {
        try {
            nativeSetMobileMode(1);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeSetMobileMode not linked in libempiresx.so");
        }
        try {
            nativeSetBoxSelectMode(0);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeSetBoxSelectMode not linked in libempiresx.so");
        }
    }

    /**
     * Reads the native box-select flag as a boolean; if the native function is missing, it answers
     * with the cached Java state so the UI still behaves consistently.
     */
    private boolean safeNativeIsBoxSelectMode() {
        try {
            return nativeIsBoxSelectMode() != 0;
        } catch (UnsatisfiedLinkError ex) {
            return mBoxSelectArmed;
        }
    }

    /**
     * Flips box-select relative to the native state rather than the cached flag, then updates the
     * button before telling native code, so the button shows the new state even when the setter is
     * not linked.
     */
    private void toggleBoxSelectMode() {
        boolean nextEnabled = !safeNativeIsBoxSelectMode();
        mBoxSelectArmed = nextEnabled;
        updateBoxSelectButton();
        try {
            nativeSetBoxSelectMode(nextEnabled ? 1 : 0);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeSetBoxSelectMode not linked in libempiresx.so");
        }
    }

    /**
     * Clears the current selection in the game through its native hook; a missing hook only logs a
     * warning.
     */
    private void safeNativeDeselect() {
        try {
            nativeDeselect();
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeDeselect not linked in libempiresx.so");
        }
    }

    /**
     * The guard plus removeCallbacks make sure only one copy of the poll runnable is ever queued,
     * even if onResume runs twice.
     */
    private void startBoxSelectPolling() {
        if (mBoxSelectPollActive) return;
        mBoxSelectPollActive = true;
        mHudHandler.removeCallbacks(mBoxSelectPollRunnable);
        // Posted rather than run inline, so the first poll happens on the next main-loop turn and
        // then repeats every 150 ms.
        mHudHandler.post(mBoxSelectPollRunnable);
    }

    /**
     * Clearing the flag as well as removing callbacks covers a run that is already executing when
     * stop is called.
     */
    private void stopBoxSelectPolling() {
        mBoxSelectPollActive = false;
        mHudHandler.removeCallbacks(mBoxSelectPollRunnable);
    }

    /**
     * A plain tap holds the key for 50 ms.
     */
    private void injectKeyTap(final int virtualKey) {
        injectKeyTapWithDuration(virtualKey, 50L);
    }

    /**
     * Presses the key now and posts its release after holdMs; if the native function is missing,
     * the first call throws and no release is posted.
     */
    private void injectKeyTapWithDuration(final int virtualKey, long holdMs) {
        try {
            // The release is delayed so the game, which reads input on its own frame loop, has
            // time to see the key as held.
            nativeInjectKey(virtualKey, 1);
            mHudHandler.postDelayed(() -> {
                try {
                    nativeInjectKey(virtualKey, 0);
                } catch (UnsatisfiedLinkError ignored) {
                }
            }, holdMs);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeInjectKey not linked in libempiresx.so");
        }
    }

    /**
     * Sends Control down, digit down, digit up, Control up back to back with no delay, so the game
     * sees the digit while Control is held; this is the assign gesture for a control group.
     */
    private void injectControlGroupAssign(int virtualKey) {
        try {
            nativeInjectKey(VK_CONTROL, 1);
            nativeInjectKey(virtualKey, 1);
            nativeInjectKey(virtualKey, 0);
            nativeInjectKey(VK_CONTROL, 0);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeInjectKey not linked in libempiresx.so");
        }
    }

    /**
     * Recalls the control group and then taps Space to center the camera on it.
     */
    private void injectControlGroupRecallAndCenter(final int virtualKey) {
        // The digit is held 45 ms and Space is pressed 10 ms after that release, at 55 ms, so the
        // two keys never overlap.
        injectKeyTapWithDuration(virtualKey, CONTROL_GROUP_TAP_RELEASE_MS);
        mHudHandler.postDelayed(() -> {
            injectKeyTapWithDuration(VK_SPACE, CONTROL_GROUP_TAP_RELEASE_MS);
        }, CONTROL_GROUP_TAP_RELEASE_MS + 10L);
    }

    /**
     * Taps H, then C 80 ms later; with H held for 50 ms, C goes down 30 ms after H is released.
     */
    private void injectTrainVillagerMacro() {
        injectKeyTap(VK_H);
        mHudHandler.postDelayed(() -> injectKeyTap(VK_C), 80L);
    }

    /**
     * Resets all five pills: pending long presses and pulse resets are dropped, the fired flags
     * cleared and each pill redrawn unpressed, and the toast is hidden along with its pending
     * hide.
     */
    private void cancelControlGroupPendingCallbacks() {
        for (int i = 0; i < CONTROL_GROUP_COUNT; i++) {
            Runnable longPress = mControlGroupLongPressRunnables[i];
            if (longPress != null) mHudHandler.removeCallbacks(longPress);
            Runnable pulseReset = mControlGroupPulseResetRunnables[i];
            if (pulseReset != null) mHudHandler.removeCallbacks(pulseReset);
            mControlGroupLongPressFired[i] = false;
            updateControlGroupPill(i, false);
        }
        mHudHandler.removeCallbacks(mHideControlGroupToastRunnable);
        if (mControlGroupToast != null) mControlGroupToast.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh rounded background for a pill in one of three looks; pressed wins over
     * assigned, so a held assigned pill shows the pressed look.
     */
    private Drawable createControlGroupPillBackground(boolean assigned, boolean pressed) {
        int radius = dp(8);
        // Strokes are at least 1 px (normal) or 2 px (active) so they stay visible on low-density
        // screens where dp(1) rounds to 1 or less.
        int strokeNormal = Math.max(1, dp(1));
        int strokeActive = Math.max(2, dp(1));

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(radius);
        if (pressed) {
            background.setColor(0xF2D49B35);
            background.setStroke(strokeActive, 0xFFFFE8A3);
        } else if (assigned) {
            background.setColor(0xCC4A3614);
            background.setStroke(strokeActive, 0xFFE8BA4A);
        } else {
            background.setColor(0xB810141C);
            background.setStroke(strokeNormal, 0x99D9A74A);
        }
        return background;
    }

    /**
     * Redraws one pill from its assigned flag and the given pressed state; out-of-range indexes
     * and pills not yet built are ignored.
     */
    private void updateControlGroupPill(final int index, boolean pressed) {
        if (index < 0 || index >= CONTROL_GROUP_COUNT) return;
        final TextView pill = mControlGroupBtns[index];
        if (pill == null) return;

        boolean assigned = mControlGroupAssigned[index];
        pill.setBackground(createControlGroupPillBackground(assigned, pressed));
        if (pressed) {
            pill.setTextColor(0xFF10141C);
            pill.setAlpha(HUD_PILL_ACTIVE_ALPHA);
        } else if (assigned) {
            pill.setTextColor(0xFFFFEAB5);
            pill.setAlpha(0.92f);
        } else {
            pill.setTextColor(0xFFF4E6C8);
            pill.setAlpha(HUD_PILL_ALPHA);
        }
    }

    /**
     * Shows the pressed look for 160 ms; a pending reset for the same pill is cancelled first, so
     * rapid taps keep it lit until 160 ms after the last one.
     */
    private void pulseControlGroupPill(final int index) {
        if (index < 0 || index >= CONTROL_GROUP_COUNT) return;
        Runnable existing = mControlGroupPulseResetRunnables[index];
        if (existing != null) mHudHandler.removeCallbacks(existing);
        updateControlGroupPill(index, true);

        final Runnable resetRunnable = () -> updateControlGroupPill(index, false);
        // The reset runnable is stored so cancelControlGroupPendingCallbacks and the next pulse
        // can remove it.
        mControlGroupPulseResetRunnables[index] = resetRunnable;
        mHudHandler.postDelayed(resetRunnable, CONTROL_GROUP_PULSE_MS);
    }

    /**
     * Hides the control-group toast; a single shared instance is used so each new message can
     * cancel the previous hide.
     */
    private final Runnable mHideControlGroupToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (mControlGroupToast != null) mControlGroupToast.setVisibility(View.GONE);
        }
    };

    /**
     * Each call restarts the 1 s timer, so a new message is never cut short by the hide scheduled
     * for an earlier one.
     */
    private void showControlGroupToast(String message) {
        if (mControlGroupToast == null) return;
        mHudHandler.removeCallbacks(mHideControlGroupToastRunnable);
        mControlGroupToast.setText(message);
        mControlGroupToast.setVisibility(View.VISIBLE);
        mHudHandler.postDelayed(mHideControlGroupToastRunnable, CONTROL_GROUP_TOAST_MS);
    }

    /**
     * Builds one pill for group numbers 1 to 5, stored at index groupNumber - 1, and wires its
     * touch handling for tap, double tap and long press.
     */
    private TextView createControlGroupButton(final int groupNumber) {
        final int index = groupNumber - 1;
        // ASCII digit key for the group number.
        final int keyCode = '0' + groupNumber;
        final TextView button = new TextView(this);
        button.setText(String.valueOf(groupNumber));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        button.setTextColor(0xFFF4E6C8);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(2), dp(2), dp(2), dp(2));
        button.setBackground(createControlGroupPillBackground(false, false));
        button.setAlpha(HUD_PILL_ALPHA);
        button.setClickable(true);
        // HUD controls are kept out of focus so they do not take key input away from the game
        // view.
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);

        // Long press assigns the current selection to this group.
        Runnable longPressRunnable = () -> {
            mControlGroupLongPressFired[index] = true;
            mControlGroupAssigned[index] = true;
            injectControlGroupAssign(keyCode);
            button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            pulseControlGroupPill(index);
            showControlGroupToast("Đã gán đạo " + groupNumber);
        };
        // Stored so cancelControlGroupPendingCallbacks can remove it on pause or when edit mode
        // begins.
        mControlGroupLongPressRunnables[index] = longPressRunnable;

        button.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Each press starts clean: the fired flag is cleared and any earlier
                    // long-press timer is removed before a new one is posted.
                    mControlGroupLongPressFired[index] = false;
                    mHudHandler.removeCallbacks(longPressRunnable);
                    updateControlGroupPill(index, true);
                    mHudHandler.postDelayed(longPressRunnable, CONTROL_GROUP_LONG_PRESS_MS);
                    return true;
                }
                // A cancelled gesture never taps or assigns; it only removes the timer and redraws
                // the pill unpressed.
                case MotionEvent.ACTION_CANCEL: {
                    mHudHandler.removeCallbacks(longPressRunnable);
                    mControlGroupLongPressFired[index] = false;
                    updateControlGroupPill(index, false);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // Releasing before 350 ms removes the timer, so the long press never runs.
                    mHudHandler.removeCallbacks(longPressRunnable);
                    // A press that already assigned the group ends here without sending a tap.
                    if (mControlGroupLongPressFired[index]) {
                        mControlGroupLongPressFired[index] = false;
                        return true;
                    }
                    // Uptime is used, so wall-clock changes cannot fake or break a double tap.
                    long now = SystemClock.uptimeMillis();
                    // Example: tapping group 2 at 1,000 ms and again at 1,300 ms gives 300 ≤ 380,
                    // so the second tap recalls and centers; the stored tap is cleared so a third
                    // tap at 1,500 ms counts as a new single tap.
                    if (mLastControlGroupTap == groupNumber
                            && now - mLastControlGroupTapMs <= CONTROL_GROUP_DOUBLE_TAP_MS) {
                        mLastControlGroupTap = 0;
                        mLastControlGroupTapMs = 0L;
                        injectControlGroupRecallAndCenter(keyCode);
                    } else {
                        // A tap on a different group, or one after the window, becomes the new
                        // first tap and just sends the digit.
                        mLastControlGroupTap = groupNumber;
                        mLastControlGroupTapMs = now;
                        injectKeyTapWithDuration(keyCode, CONTROL_GROUP_TAP_RELEASE_MS);
                    }
                    // The pill keeps its pressed look from key-down until this pulse resets it 160
                    // ms after release.
                    pulseControlGroupPill(index);
                    return true;
                }
                default:
                    // Other actions such as moves are not consumed.
                    return false;
            }
        });

        mControlGroupBtns[index] = button;
        return button;
    }

    /**
     * Two-state button background: the first added state that matches wins, so the pressed entry
     * must come before the empty state set, which matches anything.
     */
    private Drawable createHudButtonBackground(boolean active) {
        int radius = dp(9);
        int strokeNormal = Math.max(1, dp(1));

        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadius(radius);
        if (active) {
            normal.setColor(0xF2D49B35);
            normal.setStroke(Math.max(2, dp(1)), 0xFFFFE8A3);
        } else {
            normal.setColor(0xCC10141C);
            normal.setStroke(strokeNormal, 0x99D9A74A);
        }

        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setCornerRadius(radius);
        // The pressed color depends on whether the button is in its active state, so an armed
        // toggle still looks distinct while held.
        pressed.setColor(active ? 0xF8E3AE48 : 0xE62A2316);
        pressed.setStroke(Math.max(2, dp(1)), 0xFFE8C16A);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Builds a dock button; active buttons start with dark text on the highlighted background,
     * matching the armed look used by updateBoxSelectButton.
     */
    private TextView createHudButton(String label, boolean active, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(active ? 0xFF10141C : 0xFFF4E6C8);
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(1);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(2), dp(2), dp(2), dp(2));
        // Android 8.0 and later shrink the label uniformly between 7 and 10 dip in 1 dip steps to
        // fit; older versions use a fixed 9 dip single line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            button.setHorizontallyScrolling(false);
            button.setAutoSizeTextTypeUniformWithConfiguration(7, 10, 1, TypedValue.COMPLEX_UNIT_DIP);
        } else {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            button.setSingleLine(true);
        }
        button.setBackground(createHudButtonBackground(active));
        button.setAlpha(active ? HUD_PILL_ACTIVE_ALPHA : HUD_PILL_ALPHA);
        button.setClickable(true);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * The button that brings a hidden HUD back; it uses the normal HUD background with a larger
     * glyph and no active state.
     */
    private TextView createCollapsedHudToggle(View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText("🎮");
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTextColor(0xFFF4E6C8);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(2), dp(2), dp(2), dp(2));
        button.setBackground(createHudButtonBackground(false));
        button.setAlpha(HUD_PILL_ALPHA);
        button.setClickable(true);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Every dock button is 56 by 34 dp; all but the first get a 4 dp gap above.
     */
    private void addDockButton(LinearLayout container, TextView button, boolean addTopMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56), dp(34));
        if (addTopMargin) {
            params.topMargin = dp(4);
        }
        container.addView(button, params);
    }

    /**
     * Applies a translation but keeps the view at least 4 dp inside its parent; before the parent
     * and view have sizes, the values are applied unclamped so restored positions are kept until
     * layout.
     */
    private void applyClampedHudTranslation(View view, float tx, float ty) {
        View parent = (view.getParent() instanceof View) ? (View) view.getParent() : null;
        if (parent == null || parent.getWidth() <= 0 || parent.getHeight() <= 0
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            view.setTranslationX(tx);
            view.setTranslationY(ty);
            return;
        }
        int margin = dp(4);
        // Bounds are worked out from the laid-out edges: with margin 4, left 6, right 66 and
        // parent width 1,000, tx may range from -2 to 930, so a saved 1,200 is pulled back to 930.
        float minTx = margin - view.getLeft();
        float maxTx = parent.getWidth() - margin - view.getRight();
        float minTy = margin - view.getTop();
        float maxTy = parent.getHeight() - margin - view.getBottom();
        // If the view is wider than the parent minus both margins the range is empty, and the
        // offset is reset to 0 so the view returns to its rule-based position.
        if (minTx <= maxTx) {
            tx = Math.max(minTx, Math.min(maxTx, tx));
        } else {
            tx = 0f;
        }
        if (minTy <= maxTy) {
            ty = Math.max(minTy, Math.min(maxTy, ty));
        } else {
            ty = 0f;
        }
        view.setTranslationX(tx);
        view.setTranslationY(ty);
    }

    /**
     * Re-clamps the current offsets of all three groups, for example after a size change has moved
     * the edges they were saved against.
     */
    private void clampAllHudGroupsInBounds() {
        if (mLeftDockContainer != null) {
            applyClampedHudTranslation(mLeftDockContainer,
                    mLeftDockContainer.getTranslationX(),
                    mLeftDockContainer.getTranslationY());
        }
        if (mRightDockContainer != null) {
            applyClampedHudTranslation(mRightDockContainer,
                    mRightDockContainer.getTranslationX(),
                    mRightDockContainer.getTranslationY());
        }
        if (mControlGroupBar != null) {
            applyClampedHudTranslation(mControlGroupBar,
                    mControlGroupBar.getTranslationX(),
                    mControlGroupBar.getTranslationY());
        }
    }

    /**
     * Saves only the translation offsets, not the rule-based base positions; apply() writes in the
     * background.
     */
    private void saveHudPositions() {
        SharedPreferences.Editor editor = getSharedPreferences(HUD_PREFS_NAME, MODE_PRIVATE).edit();
        if (mLeftDockContainer != null) {
            editor.putFloat(PREF_LEFT_TX, mLeftDockContainer.getTranslationX());
            editor.putFloat(PREF_LEFT_TY, mLeftDockContainer.getTranslationY());
        }
        if (mRightDockContainer != null) {
            editor.putFloat(PREF_RIGHT_TX, mRightDockContainer.getTranslationX());
            editor.putFloat(PREF_RIGHT_TY, mRightDockContainer.getTranslationY());
        }
        if (mControlGroupBar != null) {
            editor.putFloat(PREF_CG_TX, mControlGroupBar.getTranslationX());
            editor.putFloat(PREF_CG_TY, mControlGroupBar.getTranslationY());
        }
        editor.apply();
    }

    /**
     * Missing keys default to 0, which leaves each group at its layout-rule position; the offsets
     * are clamped later by the posted clamp and the layout listener.
     */
    private void restoreHudPositions() {
        SharedPreferences prefs = getSharedPreferences(HUD_PREFS_NAME, MODE_PRIVATE);
        if (mLeftDockContainer != null) {
            mLeftDockContainer.setTranslationX(prefs.getFloat(PREF_LEFT_TX, 0f));
            mLeftDockContainer.setTranslationY(prefs.getFloat(PREF_LEFT_TY, 0f));
        }
        if (mRightDockContainer != null) {
            mRightDockContainer.setTranslationX(prefs.getFloat(PREF_RIGHT_TX, 0f));
            mRightDockContainer.setTranslationY(prefs.getFloat(PREF_RIGHT_TY, 0f));
        }
        if (mControlGroupBar != null) {
            mControlGroupBar.setTranslationX(prefs.getFloat(PREF_CG_TX, 0f));
            mControlGroupBar.setTranslationY(prefs.getFloat(PREF_CG_TY, 0f));
        }
    }

    /**
     * Moves all groups back to their layout-rule positions and clears the whole preferences file
     * so the reset survives a restart.
     */
    private void resetHudPositions() {
        if (mLeftDockContainer != null) {
            mLeftDockContainer.setTranslationX(0f);
            mLeftDockContainer.setTranslationY(0f);
        }
        if (mRightDockContainer != null) {
            mRightDockContainer.setTranslationX(0f);
            mRightDockContainer.setTranslationY(0f);
        }
        if (mControlGroupBar != null) {
            mControlGroupBar.setTranslationX(0f);
            mControlGroupBar.setTranslationY(0f);
        }
        getSharedPreferences(HUD_PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Translucent fill with a thick outline drawn behind each draggable group while edit mode is
     * on.
     */
    private Drawable createEditHighlightBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(10));
        drawable.setColor(0x40D9A74A);
        drawable.setStroke(Math.max(2, dp(2)), 0xFFFFE082);
        return drawable;
    }

    /**
     * Enters or leaves drag mode; entering first makes the HUD visible and closes the online
     * overlay, and leaving saves the positions.
     */
    private void setHudEditMode(boolean enabled) {
        // This only calls setHudVisible when the HUD is hidden, and setHudVisible only calls back
        // here to turn edit mode off, so the two never loop.
        if (enabled && !mHudVisible) {
            setHudVisible(true);
        }
        if (enabled && mOnlineOverlay != null && mOnlineOverlay.isShowing()) {
            mOnlineOverlay.hide();
        }
        mHudEditMode = enabled;
        if (enabled) {
            // Entering edit mode drops pending pill timers, since the groups will intercept
            // touches and a pill could otherwise be left in its pressed look.
            cancelControlGroupPendingCallbacks();
        } else {
            saveHudPositions();
        }
        if (mHudEditBanner != null) {
            mHudEditBanner.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (enabled) mHudEditBanner.bringToFront();
        }
        if (mEditHudBtn != null) {
            mEditHudBtn.setBackground(createHudButtonBackground(enabled));
            mEditHudBtn.setTextColor(enabled ? 0xFF10141C : 0xFFF4E6C8);
            mEditHudBtn.setAlpha(enabled ? HUD_PILL_ACTIVE_ALPHA : HUD_PILL_ALPHA);
        }
        if (mLeftDockContainer != null) mLeftDockContainer.setBackground(enabled ? createEditHighlightBackground() : null);
        if (mRightDockContainer != null) mRightDockContainer.setBackground(enabled ? createEditHighlightBackground() : null);
        if (mControlGroupBar != null) {
            mControlGroupBar.setBackground(enabled ? createEditHighlightBackground() : null);
        }
    }

    private void updateOnlineUnreadIndicator(int unreadCount) {
        if (mOnlineUnreadDot == null) return;
        // The dot appears only when there are unread messages and the overlay is closed; a count
        // of zero or an open overlay hides it.
        boolean havePending = unreadCount > 0;
        boolean overlayShowing = mOnlineOverlay != null && mOnlineOverlay.isShowing();
        boolean showDot = havePending && !overlayShowing;
        mOnlineUnreadDot.setVisibility(showDot ? View.VISIBLE : View.GONE);
    }

    /**
     * Square icon button for the top-right row; it uses the inactive HUD background and a fixed 14
     * dip glyph.
     */
    private TextView createCompactTopIconButton(String label, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTextColor(0xFFF4E6C8);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(2), dp(2), dp(2), dp(2));
        button.setBackground(createHudButtonBackground(false));
        button.setAlpha(HUD_PILL_ALPHA);
        button.setClickable(true);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Builds the edit-mode banner: a text label, a reset pill that snaps all groups back, and a
     * done pill that leaves edit mode and so saves positions.
     */
    private View createHudEditBanner() {
        LinearLayout banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(12), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(10));
        bg.setColor(0xEB101624);
        bg.setStroke(Math.max(2, dp(1)), 0xFFE8BA4A);
        banner.setBackground(bg);
        // The banner is clickable so touches on it are absorbed instead of reaching the game
        // surface below.
        banner.setClickable(true);
        banner.setFocusable(false);
        banner.setFocusableInTouchMode(false);

        TextView label = new TextView(this);
        label.setText("Kéo thả để chỉnh vị trí nút");
        label.setTextColor(0xFFF7D78C);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
        label.setSingleLine(true);
        banner.addView(label);

        TextView resetBtn = createBannerPill("↺ Đặt lại", false, v -> resetHudPositions());
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28));
        resetParams.leftMargin = dp(10);
        banner.addView(resetBtn, resetParams);

        TextView doneBtn = createBannerPill("✓ Xong", true, v -> setHudEditMode(false));
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28));
        doneParams.leftMargin = dp(6);
        banner.addView(doneBtn, doneParams);
        return banner;
    }

    /**
     * Small pill for the edit banner; unlike the HUD buttons it keeps full opacity.
     */
    private TextView createBannerPill(String label, boolean active, View.OnClickListener listener) {
        TextView pill = new TextView(this);
        pill.setText(label);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        pill.setTextColor(active ? 0xFF10141C : 0xFFF4E6C8);
        pill.setGravity(Gravity.CENTER);
        pill.setSingleLine(true);
        pill.setIncludeFontPadding(false);
        pill.setPadding(dp(10), dp(3), dp(10), dp(3));
        pill.setBackground(createHudButtonBackground(active));
        pill.setClickable(true);
        pill.setFocusable(false);
        pill.setFocusableInTouchMode(false);
        pill.setOnClickListener(listener);
        return pill;
    }

    /**
     * Redraws the box-select button from the cached flag; safe to call before the HUD exists since
     * a null button is skipped.
     */
    private void updateBoxSelectButton() {
        if (mBoxSelectBtn != null) {
            mBoxSelectBtn.setBackground(createHudButtonBackground(mBoxSelectArmed));
            mBoxSelectBtn.setTextColor(mBoxSelectArmed ? 0xFF10141C : 0xFFF4E6C8);
            mBoxSelectBtn.setAlpha(mBoxSelectArmed ? HUD_PILL_ACTIVE_ALPHA : HUD_PILL_ALPHA);
        }
    }

    /**
     * Shows or hides the control-group bar, both docks and the edit button, and shows the restore
     * toggle in their place; the online button is left untouched.
     */
    private void setHudVisible(boolean visible) {
        mHudVisible = visible;
        // The flag is set before this call, so the nested setHudEditMode(false) sees the HUD as
        // hidden and does not try to show it again.
        if (!visible && mHudEditMode) {
            setHudEditMode(false);
        }
        final int hudVis = visible ? View.VISIBLE : View.GONE;
        final int toggleVis = visible ? View.GONE : View.VISIBLE;
        if (mControlGroupBar != null) mControlGroupBar.setVisibility(hudVis);
        // A visible toast is hidden with its timer when the HUD goes away.
        if (!visible && mControlGroupToast != null) {
            mHudHandler.removeCallbacks(mHideControlGroupToastRunnable);
            mControlGroupToast.setVisibility(View.GONE);
        }
        if (mLeftDockContainer != null) mLeftDockContainer.setVisibility(hudVis);
        if (mRightDockContainer != null) mRightDockContainer.setVisibility(hudVis);
        if (mEditHudBtn != null) mEditHudBtn.setVisibility(hudVis);
        if (mShowHudBtn != null) mShowHudBtn.setVisibility(toggleVis);
    }

    /**
     * Builds the whole touch HUD over SDL's root layout; later additions draw on top of earlier
     * ones, so the extraction banner, added last, covers the rest.
     */
    private void attachMobileTouchHud() {
        // Without a RelativeLayout root the HUD is not built at all and every HUD field stays
        // null, which the other HUD methods tolerate.
        if (!(mLayout instanceof RelativeLayout)) {
            Log.w(TAG, "SDLActivity.mLayout is unavailable; skipping Mobile Touch HUD overlay");
            return;
        }
        RelativeLayout root = (RelativeLayout) mLayout;

        DraggableHudGroup topGroup = new DraggableHudGroup(this);
        topGroup.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 1; i <= CONTROL_GROUP_COUNT; i++) {
            TextView button = createControlGroupButton(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(36), dp(30));
            // Five 36 by 30 dp pills in one row, 4 dp apart.
            if (i > 1) params.leftMargin = dp(4);
            topGroup.addView(button, params);
        }

        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topParams.leftMargin = dp(6);
        topParams.topMargin = dp(24);
        root.addView(topGroup, topParams);
        mControlGroupBar = topGroup;

        TextView toast = new TextView(this);
        toast.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        toast.setTypeface(Typeface.DEFAULT_BOLD);
        toast.setTextColor(0xFFFFE8A3);
        toast.setGravity(Gravity.CENTER);
        toast.setSingleLine(true);
        toast.setIncludeFontPadding(false);
        toast.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable toastBg = new GradientDrawable();
        toastBg.setShape(GradientDrawable.RECTANGLE);
        toastBg.setCornerRadius(dp(8));
        toastBg.setColor(0xE010141C);
        toastBg.setStroke(Math.max(1, dp(1)), 0xFFD9A74A);
        toast.setBackground(toastBg);
        toast.setClickable(false);
        toast.setFocusable(false);
        toast.setFocusableInTouchMode(false);
        toast.setVisibility(View.GONE);

        RelativeLayout.LayoutParams toastParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        toastParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        toastParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toastParams.leftMargin = dp(8);
        // Placed just below the control-group row, which sits 24 dp from the top.
        toastParams.topMargin = dp(62);
        root.addView(toast, toastParams);
        mControlGroupToast = toast;

        DraggableHudGroup leftDock = new DraggableHudGroup(this);
        leftDock.setOrientation(LinearLayout.VERTICAL);

        // The box-select button starts in whatever state mBoxSelectArmed holds; the poll corrects
        // it once polling starts.
        mBoxSelectBtn = createHudButton("📦 Quét", mBoxSelectArmed, v -> toggleBoxSelectMode());
        TextView deselectBtn = createHudButton("✕ Bỏ", false, v -> safeNativeDeselect());
        TextView townCenterBtn = createHudButton("🏛 TC", false, v -> injectKeyTap(VK_H));
        TextView trainVillagerBtn = createHudButton("👤 Đẻ Dân", false,
                v -> injectTrainVillagerMacro());

        addDockButton(leftDock, mBoxSelectBtn, false);
        addDockButton(leftDock, deselectBtn, true);
        addDockButton(leftDock, townCenterBtn, true);
        // Left dock, top to bottom: box select, deselect, the H key, and the H-then-C macro.
        addDockButton(leftDock, trainVillagerBtn, true);

        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftParams.leftMargin = dp(4);
        root.addView(leftDock, leftParams);
        mLeftDockContainer = leftDock;

        DraggableHudGroup rightDock = new DraggableHudGroup(this);
        rightDock.setOrientation(LinearLayout.VERTICAL);

        TextView buildMenuBtn = createHudButton("🏠 Xây", false, v -> injectKeyTap(VK_B));
        TextView scoreBtn = createHudButton("📊 Điểm", false, v -> injectKeyTap(VK_F4));
        TextView chatBtn = createHudButton("💬 Chat", false, v -> injectKeyTap(VK_RETURN));
        TextView menuBtn = createHudButton("☰ Menu", false, v -> injectKeyTap(VK_F10));
        TextView hideHudBtn = createHudButton("👁 Ẩn", false, v -> setHudVisible(false));

        addDockButton(rightDock, buildMenuBtn, false);
        addDockButton(rightDock, scoreBtn, true);
        addDockButton(rightDock, chatBtn, true);
        addDockButton(rightDock, menuBtn, true);
        // Right dock, top to bottom: B, F4, Return, F10, and the button that hides the HUD.
        addDockButton(rightDock, hideHudBtn, true);

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightParams.rightMargin = dp(4);
        root.addView(rightDock, rightParams);
        mRightDockContainer = rightDock;

        // Compact online / edit / show-HUD buttons in a row at the top right.
        LinearLayout quickRow = new LinearLayout(this);
        quickRow.setOrientation(LinearLayout.HORIZONTAL);
        quickRow.setGravity(Gravity.CENTER_VERTICAL);
        quickRow.setFocusable(false);
        quickRow.setFocusableInTouchMode(false);

        FrameLayout onlineSlot = new FrameLayout(this);
        onlineSlot.setFocusable(false);
        onlineSlot.setFocusableInTouchMode(false);
        // Opening the online panel also leaves edit mode, which saves positions first.
        TextView onlineButton = createCompactTopIconButton("🌐", v -> {
            if (mHudEditMode) setHudEditMode(false);
            if (mOnlineOverlay != null) mOnlineOverlay.toggle();
        });
        onlineSlot.addView(onlineButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // A 9 dp dot pinned to the top-right corner of the online button, shown by
        // updateOnlineUnreadIndicator.
        View unreadDot = new View(this);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(0xFFEF4444);
        dotBg.setStroke(Math.max(1, dp(1)), 0xFF10141C);
        unreadDot.setBackground(dotBg);
        unreadDot.setVisibility(View.GONE);
        unreadDot.setClickable(false);
        unreadDot.setFocusable(false);
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(9), dp(9));
        dotParams.gravity = Gravity.END | Gravity.TOP;
        dotParams.topMargin = dp(2);
        dotParams.rightMargin = dp(2);
        onlineSlot.addView(unreadDot, dotParams);
        mOnlineUnreadDot = unreadDot;
        quickRow.addView(onlineSlot, new LinearLayout.LayoutParams(dp(38), dp(30)));

        mEditHudBtn = createCompactTopIconButton("\u2699\ufe0f", v -> setHudEditMode(!mHudEditMode));
        LinearLayout.LayoutParams editCompactParams = new LinearLayout.LayoutParams(dp(36), dp(30));
        editCompactParams.leftMargin = dp(4);
        quickRow.addView(mEditHudBtn, editCompactParams);

        // Hidden at first and swapped with the HUD by setHudVisible.
        mShowHudBtn = createCollapsedHudToggle(v -> setHudVisible(true));
        mShowHudBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams showHudParams = new LinearLayout.LayoutParams(dp(38), dp(30));
        showHudParams.leftMargin = dp(4);
        quickRow.addView(mShowHudBtn, showHudParams);

        RelativeLayout.LayoutParams quickParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        quickParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        quickParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        quickParams.rightMargin = dp(6);
        quickParams.topMargin = dp(26);
        root.addView(quickRow, quickParams);

        // Hidden edit mode instruction banner anchored center top.
        mHudEditBanner = createHudEditBanner();
        mHudEditBanner.setVisibility(View.GONE);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bannerParams.topMargin = dp(26);
        root.addView(mHudEditBanner, bannerParams);

        // Restored after all three groups exist so each one gets its saved offset.
        restoreHudPositions();

        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in size re-clamps; the first layout also counts because the old size
            // is zero.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                clampAllHudGroupsInBounds();
            }
        });
        // Runs once after the first layout so restored offsets are checked against real sizes.
        root.post(this::clampAllHudGroupsInBounds);

        mOnlineOverlay = new OnlineOverlay(
                this,
                root,
                mRelayUrl,
                new OnlineOverlay.Listener() {
                    @Override public void onUnreadCountChanged(int count) {
                        updateOnlineUnreadIndicator(count);
                    }
                    @Override public void onOverlayVisibilityChanged(boolean nowShowing) {
                        // An opening overlay ends edit mode; the dot is recomputed for the new
                        // visibility and immersive mode is reapplied.
                        if (nowShowing && mHudEditMode) setHudEditMode(false);
                        if (mOnlineOverlay != null) {
                            updateOnlineUnreadIndicator(mOnlineOverlay.getUnreadCount());
                        }
                        enableImmersiveMode();
                    }
                });

        // The banner is built only if prepareStoragePaths scheduled a copy; main() hides it when
        // the copy ends.
        if (mNeedsAssetExtraction) {
            final TextView banner = new TextView(this);
            banner.setText("⏳ Đang giải nén dữ liệu AoE1...");
            banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            banner.setTypeface(Typeface.DEFAULT_BOLD);
            banner.setTextColor(0xFFF5E6C8);
            banner.setGravity(Gravity.CENTER);
            banner.setPadding(dp(20), dp(14), dp(20), dp(14));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            bg.setColor(0xE610141C);
            bg.setStroke(Math.max(2, dp(1)), 0xFFD9A74A);
            banner.setBackground(bg);
            banner.setFocusable(false);
            banner.setFocusableInTouchMode(false);
            RelativeLayout.LayoutParams extractParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            extractParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            root.addView(banner, extractParams);
            mExtractingBanner = banner;
        }
    }

    /**
     * Called through runOnUiThread from main(); does nothing if no banner was built.
     */
    private void hideExtractionOverlay() {
        if (mExtractingBanner != null) {
            mExtractingBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the status and navigation bars and lets the game draw into a display cutout, using the
     * legacy flags on every version and the insets controller as well on Android 11 and later.
     */
    @SuppressWarnings("deprecation")
    private void enableImmersiveMode() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Window attributes are only rewritten when the cutout mode differs, since
            // setAttributes triggers a window update.
            if (params.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
            }
        }

        final View decorView = window.getDecorView();
        final int baseFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Sticky immersive flags let a swipe show the bars briefly without taking the game out of
        // fullscreen.
        decorView.setSystemUiVisibility(baseFlags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // On Android 11 and later the bars are hidden through the controller and come back
                // only briefly after a swipe.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Chooses the game data directory in three cases: retail files in the external game folder
     * win; otherwise bundled APK assets are used from the internal game folder, reused if a
     * completed copy is found or scheduled for copying; otherwise the external folder is used
     * empty.
     */
    private void prepareStoragePaths() {
        File internalRoot = getFilesDir();
        File externalRoot = getExternalFilesDir(null);
        File cacheRoot    = getCacheDir();
        // When external storage is unavailable, everything falls back to internal app storage.
        if (externalRoot == null) {
            externalRoot = internalRoot;
        }

        File gameDir     = new File(externalRoot, GAME_SUBDIR);
        File bundledRoot = new File(internalRoot, GAME_SUBDIR);
        File persistDir  = new File(externalRoot, PERSIST_SUBDIR);

        ensureDirectory(gameDir);
        ensureDirectory(persistDir);

        // Both flags are reset so every call decides them from the current files.
        mUsingDemoAssets = false;
        mNeedsAssetExtraction = false;

        File resolvedGameDir = gameDir;
        if (hasRetailGameAssets(gameDir)) {
            Log.i(TAG, "Detected retail AoE assets in " + gameDir.getAbsolutePath());
        } else if (hasBundledGameAssets()) {
            ensureDirectory(bundledRoot);
            // Reuse needs both the marker and an empires.dat; a marker without the data file leads
            // to a fresh copy.
            if (new File(bundledRoot, EXTRACTION_MARKER_FILE).isFile()
                    && findEmpiresDat(bundledRoot) != null) {
                resolvedGameDir = bundledRoot;
                mUsingDemoAssets = !hasRetailGameAssets(bundledRoot);
                Log.i(TAG, "Reusing extracted APK assets in " + bundledRoot.getAbsolutePath()
                        + " (retail=" + !mUsingDemoAssets + ")");
            } else {
                // Defer extraction to main().
                resolvedGameDir = bundledRoot;
                mNeedsAssetExtraction = true;
                Log.i(TAG, "Scheduling first-launch extraction of bundled APK assets to "
                        + bundledRoot.getAbsolutePath());
            }
        } else {
            // The game dir stays pointed at the empty external folder so files copied there are
            // found on the next launch.
            Log.i(TAG, "No retail assets found yet; copy AoE files into " + gameDir.getAbsolutePath());
        }

        mGameDataDir = resolvedGameDir.getAbsolutePath();
        mPersistDir  = persistDir.getAbsolutePath();
        mCacheDir    = cacheRoot.getAbsolutePath();
    }

    /**
     * Creates the directory and its parents if missing; a failure is only logged and the caller
     * carries on.
     */
    private static void ensureDirectory(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Failed to create directory: " + dir.getAbsolutePath());
        }
    }

    // Accept empires.dat under either `data2/` or `data/` (case-insensitive).
    private static File findEmpiresDat(File root) {
        // data2 is tried before data; findChildIgnoreCase returns null for a missing or
        // non-directory parent, so these chained lookups need no null checks.
        File data2Dir = findChildIgnoreCase(root, "data2");
        File candidate = findChildIgnoreCase(data2Dir, "empires.dat");
        if (candidate != null && candidate.isFile()) {
            return candidate;
        }
        File dataDir = findChildIgnoreCase(root, "data");
        candidate = findChildIgnoreCase(dataDir, "empires.dat");
        if (candidate != null && candidate.isFile()) {
            return candidate;
        }
        return null;
    }

    /**
     * Retail data needs an empires.dat over 100,000 bytes; anything smaller, or no file, counts as
     * demo or missing data.
     */
    private static boolean hasRetailGameAssets(File root) {
        File empiresDat = findEmpiresDat(root);
        return empiresDat != null && empiresDat.length() > RETAIL_EMPIRES_DAT_MIN_BYTES;
    }

    /**
     * Writes a top-level marker file under {@code root} to signal that a full
     * bundled-asset extraction has completed successfully.
     */
    private static void writeExtractionMarker(File root) {
        // Only the file's existence is checked later; failure to write it is logged, so the next
        // launch copies again.
        File marker = new File(root, EXTRACTION_MARKER_FILE);
        try (FileOutputStream out = new FileOutputStream(marker)) {
            out.write("ok\n".getBytes());
        } catch (IOException e) {
            Log.w(TAG, "Failed writing extraction marker " + marker.getAbsolutePath(), e);
        }
    }

    /**
     * Returns the first child whose name matches ignoring case, or null for a null or
     * non-directory parent, an unreadable listing, or no match.
     */
    private static File findChildIgnoreCase(File parent, String childName) {
        if (parent == null || !parent.isDirectory()) {
            return null;
        }
        File[] children = parent.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child.getName().equalsIgnoreCase(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * True only when the APK's game asset folder lists at least one entry; a listing error counts
     * as no bundled assets.
     */
    private boolean hasBundledGameAssets() {
        try {
            String[] entries = getAssets().list(BUNDLED_ASSETS_ROOT);
            return entries != null && entries.length > 0;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * One 64 KiB buffer is shared across the whole recursive copy instead of allocating one per
     * file.
     */
    private boolean extractBundledAssetsIfNeeded(String assetPath, File targetDir) {
        byte[] buffer = new byte[65536];
        return extractBundledAssetsRecursive(getAssets(), assetPath, targetDir, buffer);
    }

    /**
     * Copies one asset folder into targetDir, depth first; returns false if any listing or file
     * copy failed but still tries every sibling.
     */
    private boolean extractBundledAssetsRecursive(AssetManager assetManager,
                                                  String assetPath,
                                                  File targetDir,
                                                  byte[] buffer) {
        final String[] children;
        try {
            children = assetManager.list(assetPath);
        } catch (IOException ex) {
            Log.w(TAG, "Unable to list APK assets at " + assetPath, ex);
            return false;
        }

        // AssetManager returns an empty list for a plain file or an empty folder, so this ends the
        // recursion.
        if (children == null || children.length == 0) {
            return true;
        }

        ensureDirectory(targetDir);
        boolean success = true;
        for (String child : children) {
            final String childAssetPath = assetPath + "/" + child;
            final File childTarget = new File(targetDir, child);
            InputStream stream;
            try {
                // Opening succeeds only for files, so a failure here is how subfolders are
                // detected.
                stream = assetManager.open(childAssetPath);
            } catch (IOException ex) {
                // Not openable as a file: treat it as a directory.
                if (!extractBundledAssetsRecursive(assetManager, childAssetPath, childTarget, buffer)) {
                    success = false;
                }
                continue;
            }
            try (InputStream input = stream) {
                // Files already present with nonzero length are skipped, so a repeated copy only
                // writes missing or empty ones. Each copy is written under a temporary name and
                // renamed when whole, so a copy cut short never stands under the real name.
                if (!childTarget.exists() || childTarget.length() == 0L) {
                    final File partial = new File(targetDir, child + ".part");
                    try (FileOutputStream output = new FileOutputStream(partial)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                    }
                    if (!partial.renameTo(childTarget)) {
                        throw new IOException("Unable to rename " + partial + " to " + child);
                    }
                }
            } catch (IOException ex) {
                success = false;
                Log.w(TAG, "Failed extracting bundled asset " + childAssetPath, ex);
            }
        }
        return success;
    }

    /**
     * Gives the native side the three paths directly; if the entry point is missing, the game
     * relies on the command-line arguments.
     */
    private void pushStoragePathsToNative() {
        try {
            nativeSetStoragePaths(mGameDataDir, mPersistDir, mCacheDir);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeSetStoragePaths not linked in libempiresx.so; using CLI args only.");
        }
    }

    private static native void nativeSetStoragePaths(String gameDataDir,
                                                     String persistDir,
                                                     String cacheDir);

    protected static native void nativeSetMobileMode(int enable);

    protected static native void nativeSetBoxSelectMode(int enable);

    protected static native int nativeIsBoxSelectMode();

    protected static native void nativeSetTouchRightMode(int enable);

    /**
     * Sends one key change into the game; isDown is 1 for press and 0 for release, so a full tap
     * takes two calls.
     */
    protected static native void nativeInjectKey(int virtualKey, int isDown);

    protected static native void nativeInjectMouse(int x, int y, int button, int isDown);

    protected static native void nativeDeselect();

    // -----------------------------------------------------------------------
    // WebSocket bridge; events are forwarded to the native layer by handle.
    // -----------------------------------------------------------------------

    private static final Object sWsClientLock = new Object();
    /**
     * One client is shared by every socket and created on first use, guarded by sWsClientLock.
     */
    private static OkHttpClient sWsClient;
    /**
     * Open sockets keyed by native handle; concurrent because OkHttp callbacks, native calls and
     * onDestroy may touch it from different threads.
     */
    private static final ConcurrentHashMap<Long, WebSocket> sActiveSockets =
            new ConcurrentHashMap<>();

    /**
     * Accessors for the paths resolved in prepareStoragePaths; they may still be empty before
     * onCreate has run.
     */
    public String getGameDataDir()  { return mGameDataDir; }
    public String getPersistDir()   { return mPersistDir;  }
    public String getCacheDirPath() { return mCacheDir;    }

    /**
     * Double creation is prevented by doing the null check and build inside the lock.
     */
    private static OkHttpClient getOrCreateWsClient() {
        synchronized (sWsClientLock) {
            if (sWsClient == null) {
                sWsClient = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        // readTimeout=0 disables the read timeout so an idle
                        // connection is not torn down.
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .pingInterval(20, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build();
            }
            return sWsClient;
        }
    }

    /**
     * Starts a connection for a nonzero handle; returning true means the attempt was started, and
     * the open, messages, errors and close arrive later through native callbacks on OkHttp's
     * threads.
     */
    public static boolean wsConnect(long handle, String url) {
        if (handle == 0 || url == null || url.isEmpty()) {
            return false;
        }
        Request request;
        try {
            // OkHttp's URL parser throws IllegalArgumentException for a bad URL, which is reported
            // to native as an error with no close event.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Invalid WebSocket URL: " + url, ex);
            safeNativeOnWsError(handle, "Invalid WebSocket URL: " + ex.getMessage());
            return false;
        }

        // Replace any stale socket for this handle.
        WebSocket stale = sActiveSockets.remove(handle);
        if (stale != null) {
            stale.cancel();
        }

        // One flag per connection, shared by onClosed and onFailure so native code sees exactly
        // one close event for this socket.
        final AtomicBoolean closeNotified = new AtomicBoolean(false);

        WebSocket ws = getOrCreateWsClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                safeNativeOnWsOpen(handle);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                safeNativeOnWsTextMessage(handle, text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                safeNativeOnWsBinaryMessage(handle, bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answer a peer-initiated close with a close frame.
                webSocket.close(normalizeCloseCode(code), reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Report the close to native only once.
                if (closeNotified.compareAndSet(false, true)) {
                    safeNativeOnWsClose(handle, code, reason);
                }
                // Removes the entry only if it still holds this socket, so a newer socket opened
                // for the same handle is left in place. It runs after the flag is set, so a socket
                // stored after this call is removed by wsConnect.
                sActiveSockets.remove(handle, webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Some throwables carry no message, so the class name is used instead.
                String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                Log.w(TAG, "WebSocket failure (handle=" + handle + "): " + message);
                safeNativeOnWsError(handle, message);
                if (closeNotified.compareAndSet(false, true)) {
                    // 1006 is the "abnormal closure" code — no close frame was received.
                    safeNativeOnWsClose(handle, 1006, message);
                }
                sActiveSockets.remove(handle, webSocket);
            }
        });
        // Stored after creation; from here sends and disconnects for this handle reach the new
        // socket.
        sActiveSockets.put(handle, ws);
        // A socket that closed or failed before it was stored is dropped again.
        if (closeNotified.get()) {
            sActiveSockets.remove(handle, ws);
        }
        return true;
    }

    /**
     * Returns false when there is no open socket for the handle or OkHttp refuses the message, for
     * example after closing has begun.
     */
    public static boolean wsSendText(long handle, String text) {
        if (text == null) return false;
        WebSocket ws = sActiveSockets.get(handle);
        return ws != null && ws.send(text);
    }

    public static boolean wsSendBinary(long handle, byte[] data) {
        if (data == null) return false;
        WebSocket ws = sActiveSockets.get(handle);
        return ws != null && ws.send(ByteString.of(data));
    }

    public static void wsDisconnect(long handle, int code, String reason) {
        // Removed first so later sends for this handle fail at once; native code still gets its
        // close event when OkHttp's onClosed runs.
        WebSocket ws = sActiveSockets.remove(handle);
        if (ws != null) {
            ws.close(normalizeCloseCode(code), reason != null ? reason : "");
        }
    }

    // Closes every active WebSocket with code 1001.
    public static void wsCloseAll() {
        // ConcurrentHashMap allows removal while iterating; a null from remove means another
        // thread took that socket first.
        for (Map.Entry<Long, WebSocket> entry : sActiveSockets.entrySet()) {
            WebSocket ws = sActiveSockets.remove(entry.getKey());
            if (ws != null) {
                ws.close(1001, "Activity destroyed");
            }
        }
    }

    /**
     * Example: 1006 or 1001 become 1000, while 4001 and 1000 are sent unchanged.
     */
    private static int normalizeCloseCode(int code) {
        // Only 1000 and the application range 3000–4999 are sent as-is;
        // anything else becomes 1000 (normal closure).
        if (code == 1000 || (code >= 3000 && code <= 4999)) {
            return code;
        }
        return 1000;
    }

    /**
     * Each native callback wrapper catches only UnsatisfiedLinkError and logs it, so a missing
     * native symbol cannot crash OkHttp's callback thread.
     */
    private static void safeNativeOnWsOpen(long handle) {
        try {
            nativeOnWsOpen(handle);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeOnWsOpen not linked in libempiresx.so");
        }
    }

    private static void safeNativeOnWsTextMessage(long handle, String text) {
        try {
            nativeOnWsTextMessage(handle, text);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeOnWsTextMessage not linked in libempiresx.so");
        }
    }

    private static void safeNativeOnWsBinaryMessage(long handle, byte[] data) {
        try {
            nativeOnWsBinaryMessage(handle, data);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeOnWsBinaryMessage not linked in libempiresx.so");
        }
    }

    private static void safeNativeOnWsClose(long handle, int code, String reason) {
        try {
            nativeOnWsClose(handle, code, reason);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeOnWsClose not linked in libempiresx.so");
        }
    }

    private static void safeNativeOnWsError(long handle, String message) {
        try {
            nativeOnWsError(handle, message);
        } catch (UnsatisfiedLinkError ignored) {
            Log.w(TAG, "nativeOnWsError not linked in libempiresx.so");
        }
    }

    // Native callbacks for async WebSocket events.
    private static native void nativeOnWsOpen(long handle);
    private static native void nativeOnWsTextMessage(long handle, String text);
    private static native void nativeOnWsBinaryMessage(long handle, byte[] data);
    private static native void nativeOnWsClose(long handle, int code, String reason);
    private static native void nativeOnWsError(long handle, String message);

    /**
     * HUD group that intercepts touches and can be dragged while HUD edit mode is on.
     */
    private final class DraggableHudGroup extends LinearLayout {
        /**
         * Raw screen position at finger-down and the translation at that moment; each move adds
         * the finger's total travel to these starting values.
         */
        private float mDownRawX, mDownRawY, mStartTx, mStartTy;

        DraggableHudGroup(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            int p = dp(3);
            setPadding(p, p, p, p);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // In edit mode the group takes every touch away from its buttons, so dragging never
            // triggers a HUD action.
            return mHudEditMode;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Outside edit mode the group handles touches like any LinearLayout.
            if (!mHudEditMode) return super.onTouchEvent(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the view itself moves while dragging, which
                    // would shift view-local coordinates under the finger.
                    mDownRawX = ev.getRawX();
                    mDownRawY = ev.getRawY();
                    mStartTx = getTranslationX();
                    mStartTy = getTranslationY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - mDownRawX;
                    float dy = ev.getRawY() - mDownRawY;
                    // Example: start offset 10 and down at raw X 200; moving to raw X 260 gives 10
                    // + 60 = 70, which is then clamped inside the parent.
                    float nextTx = mStartTx + dx;
                    float nextTy = mStartTy + dy;
                    applyClampedHudTranslation(this, nextTx, nextTy);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Each drag is saved as soon as the finger lifts, and again when edit mode
                    // ends.
                    saveHudPositions();
                    return true;
            }
            return true;
        }
    }
}
