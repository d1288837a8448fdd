package net.jalvovia;

import okhttp3.Response;
import okio.ByteString;

/**
 * Listener for receiving events from a web socket.
 */
public abstract class WebSocketListener {

    public abstract void onOpen(WebSocket webSocket, Response response);

    public abstract void onClosed(WebSocket webSocket, int code, String reason);

    public abstract void onFailure(WebSocket webSocket, Throwable t, Response response);

    /** Invoked when a text message has been received. */
    public abstract void onMessageText(WebSocket webSocket, String s);

    /** Invoked when a binary message has been received. */
    public abstract void onMessageBytes(WebSocket webSocket, ByteString bytes);

    /**
     * Both onClosing and onClosed carry the code and reason. Every callback is abstract, so
     * subclasses must implement all six.
     */
    public abstract void onClosing(WebSocket webSocket, int code, String reason);
}
