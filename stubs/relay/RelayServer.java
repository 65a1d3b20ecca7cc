/*
 * Stand-in for the game's online relay server, which these machines can't reach: a WebSocket relay
 * on 127.0.0.1, built on mockwebserver3, that hands each text and binary message on to every other
 * client connected to it, and does nothing else.
 */
package relay;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class RelayServer implements Closeable {
    private final MockWebServer mServer = new MockWebServer();
    private final Set<WebSocket> mClients = new CopyOnWriteArraySet<>();

    private final WebSocketListener mRelay = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            mClients.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            for (WebSocket other : mClients) {
                if (other != webSocket) other.send(text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            for (WebSocket other : mClients) {
                if (other != webSocket) other.send(bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            mClients.remove(webSocket);
            webSocket.close(code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            mClients.remove(webSocket);
        }
    };

    /** Starts the relay on a free port of 127.0.0.1. */
    public RelayServer() throws IOException {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse.Builder().webSocketUpgrade(mRelay).build();
            }
        });
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The ws:// URL that clients connect to. */
    public String url() {
        return "ws://127.0.0.1:" + mServer.getPort() + "/ws";
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
