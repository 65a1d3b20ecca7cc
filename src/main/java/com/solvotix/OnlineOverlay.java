/*
 * The online panel that the HUD's globe button opens over the game. It is built hidden on SDL's
 * root layout, above the game surface and the HUD. Showing it connects one WebSocket to the relay
 * (unless one is already open or opening) and clears the unread count; the panel shows the
 * connection state in words, the messages sent and received, a text field and a send button.
 * Messages that arrive while it is hidden raise the unread count reported to the listener.
 */
package com.solvotix;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class OnlineOverlay {
    private static final String TAG = "OnlineOverlay";

    /**
     * Told on the UI thread when the unread count or the panel's visibility changes.
     */
    public interface Listener {
        void onUnreadCountChanged(int count);
        void onOverlayVisibilityChanged(boolean nowShowing);
    }

    /**
     * Final, because the panel is added to this root in the constructor and destroy must remove it
     * from the same one.
     */
    private final Activity mActivity;
    private final ViewGroup mRoot;
    private final String mRelayUrl;
    /**
     * Not final: destroy sets it to null so no callback can reach the listener afterwards.
     */
    private Listener mListener;

    private final LinearLayout mPanel;
    private final TextView mStatusText;
    private final LinearLayout mMessageList;
    private final ScrollView mMessageScroll;
    private final EditText mInput;

    /**
     * Built on the first connect and then reused for every later reconnect.
     */
    private OkHttpClient mClient;
    /**
     * The open or opening socket; null before the first show and after a close or failure.
     */
    private WebSocket mSocket;
    /**
     * Only show and hide change this, so it matches the panel's visibility until destroy clears
     * it.
     */
    private boolean mShowing = false;
    /**
     * Once set, show and hide do nothing and onUi drops every socket event still queued.
     */
    private boolean mDestroyed = false;
    /**
     * Counts messages that arrive while hidden; show resets it to 0 and reports that to the
     * listener.
     */
    private int mUnreadCount = 0;

    public OnlineOverlay(Activity activity, ViewGroup root, String relayUrl, Listener listener) {
        mActivity = activity;
        mRoot = root;
        mRelayUrl = relayUrl;
        mListener = listener;

        mPanel = new LinearLayout(activity);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(10));
        bg.setColor(0xF0101624);
        // The border is dp(1) wide but never under 2 px; at density 1.0, dp(1) is 1, so 2 px is
        // used.
        bg.setStroke(Math.max(2, dp(1)), 0xFFE8BA4A);
        mPanel.setBackground(bg);
        // Clickable so touches on the panel never reach the game surface below.
        mPanel.setClickable(true);

        TextView title = new TextView(activity);
        title.setText("🌐 Trực tuyến");
        title.setTextColor(0xFFF7D78C);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mPanel.addView(title);

        mStatusText = new TextView(activity);
        mStatusText.setTextColor(0xFFB8C4D6);
        mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mStatusText.setText("Chưa kết nối");
        mPanel.addView(mStatusText);

        mMessageScroll = new ScrollView(activity);
        mMessageList = new LinearLayout(activity);
        mMessageList.setOrientation(LinearLayout.VERTICAL);
        mMessageScroll.addView(mMessageList);
        // Height 0 with weight 1 gives the message list whatever height is left in the 260 dp
        // panel after the title, status and input row.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.topMargin = dp(6);
        scrollParams.bottomMargin = dp(6);
        mPanel.addView(mMessageScroll, scrollParams);

        LinearLayout inputRow = new LinearLayout(activity);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        mInput = new EditText(activity);
        mInput.setSingleLine(true);
        mInput.setHint("Nhập tin nhắn...");
        mInput.setTextColor(0xFFF5E6C8);
        mInput.setHintTextColor(0xFF7F8A9C);
        mInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Width 0 with weight 1 lets the field fill the row, less the 56 dp send button and its 6
        // dp margin.
        inputRow.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView send = new TextView(activity);
        send.setText("Gửi");
        send.setGravity(Gravity.CENTER);
        send.setTextColor(0xFF101624);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable sendBg = new GradientDrawable();
        sendBg.setCornerRadius(dp(8));
        sendBg.setColor(0xFFE8BA4A);
        send.setBackground(sendBg);
        send.setOnClickListener(v -> sendInput());
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(56), dp(34));
        sendParams.leftMargin = dp(6);
        inputRow.addView(send, sendParams);
        mPanel.addView(inputRow);

        // Centred and narrower than the screen, so the top-right globe button stays reachable.
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(dp(340), dp(260));
        panelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Starts hidden; toggle is the only public way to show it.
        mPanel.setVisibility(View.GONE);
        mRoot.addView(mPanel, panelParams);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    /**
     * show is private, so this is the only way to open the panel; hide can also be called on its
     * own.
     */
    public void toggle() {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    /**
     * The socket stays open while hidden, so messages keep arriving and raise the unread count;
     * the listener hears only a real change from shown to hidden.
     */
    public void hide() {
        if (!mShowing || mDestroyed) return;
        mShowing = false;
        mPanel.setVisibility(View.GONE);
        if (mListener != null) mListener.onOverlayVisibilityChanged(false);
    }

    /**
     * No guard against showing twice, because toggle calls this only while hidden.
     */
    private void show() {
        if (mDestroyed) return;
        mShowing = true;
        mPanel.setVisibility(View.VISIBLE);
        // Lifts the panel above any views added to the root after it was built.
        mPanel.bringToFront();
        // The close and failure callbacks set mSocket to null, so the next show after a dropped
        // connection connects again. An invalid URL also leaves it null, so each show retries and
        // shows the error again.
        if (mSocket == null) connect();
        // The count is reset and reported before the visibility change, so a listener reacting to
        // visibility already sees 0.
        mUnreadCount = 0;
        if (mListener != null) mListener.onUnreadCountChanged(0);
        if (mListener != null) mListener.onOverlayVisibilityChanged(true);
    }

    /**
     * Closes the socket and takes the panel off the root; nothing reaches the listener after this.
     */
    public void destroy() {
        // Set first, so socket events already posted to the UI thread find it set and are dropped.
        mDestroyed = true;
        mListener = null;
        mShowing = false;
        if (mSocket != null) {
            // 1001 is the standard WebSocket "going away" code. The onClosed that follows is
            // ignored, because mDestroyed is set and mSocket is null.
            mSocket.close(1001, "Activity destroyed");
            mSocket = null;
        }
        mRoot.removeView(mPanel);
    }

    private void connect() {
        if (mClient == null) {
            // A read timeout of 0 turns the timeout off, so a socket that sits idle waiting for
            // messages is not dropped; only the connect step is limited, to 15 s.
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }
        final Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL; the status
            // shows the error and mSocket stays null.
            request = new Request.Builder().url(mRelayUrl).build();
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Invalid relay URL: " + mRelayUrl, ex);
            mStatusText.setText("Lỗi kết nối: " + ex.getMessage());
            return;
        }
        mStatusText.setText("Đang kết nối...");
        // newWebSocket returns at once and reports events later on OkHttp's own threads, which is
        // why every callback that touches views goes through onUi.
        mSocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                onUi(webSocket, () -> mStatusText.setText("Đã kết nối"));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onUi(webSocket, () -> onTextMessage(text));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoes the peer's close code and reason to finish the close handshake, after
                // which onClosed arrives.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                onUi(webSocket, () -> {
                    // Runs only if this is still the current socket, so an old socket closing
                    // cannot set a newer one to null.
                    mSocket = null;
                    mStatusText.setText("Đã đóng kết nối (" + code + ")");
                });
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.w(TAG, "Relay connection failed: " + t);
                onUi(webSocket, () -> {
                    mSocket = null;
                    mStatusText.setText("Lỗi kết nối: " + t.getMessage());
                });
            }
        });
    }

    /**
     * Runs a socket event on the UI thread, unless the panel is destroyed or the socket replaced.
     */
    private void onUi(WebSocket webSocket, Runnable action) {
        mActivity.runOnUiThread(() -> {
            // Checked on the UI thread, when the action runs, not when the event arrives. A socket
            // that was replaced, or set to null by destroy, fails the identity check.
            if (!mDestroyed && webSocket == mSocket) action.run();
        });
    }

    private void onTextMessage(String text) {
        addMessage("» " + text, 0xFFF5E6C8);
        // The message is added to the list either way, so it is there when the panel is next
        // shown; only the count depends on visibility.
        if (!mShowing) {
            mUnreadCount++;
            if (mListener != null) mListener.onUnreadCountChanged(mUnreadCount);
        }
    }

    private void sendInput() {
        // Trimmed first, so input that is only spaces counts as empty and is ignored without
        // touching the field.
        String text = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        // OkHttp's send returns false when the socket cannot take the message, for example while
        // it is closing. The text then stays in the field so it can be sent again.
        if (mSocket == null || !mSocket.send(text)) {
            mStatusText.setText("Chưa kết nối, tin nhắn chưa được gửi");
            return;
        }
        // The field is cleared and the line echoed only after send accepted the message for
        // sending.
        mInput.setText("");
        addMessage("Bạn: " + text, 0xFFF7D78C);
    }

    private void addMessage(String line, int color) {
        TextView message = new TextView(mActivity);
        message.setText(line);
        message.setTextColor(color);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mMessageList.addView(message);
        // Posted so the scroll runs after layout has measured the new row; scrolling at once could
        // stop short of it.
        mMessageScroll.post(() -> mMessageScroll.fullScroll(View.FOCUS_DOWN));
    }

    private int dp(int value) {
        // For example, at density 2.0, dp(340) is 680 px and dp(1) is 2 px.
        return Math.round(value * mActivity.getResources().getDisplayMetrics().density);
    }
}
