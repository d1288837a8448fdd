package net.jalvovia;

import u3.h_2;

/**
 * Listener for receiving events from a web socket.
 */
public abstract class WebSocketListener {

    public abstract void onOpen(WebSocket webSocket, HttpResponse response);

    public abstract void onClosed(WebSocket webSocket, int code, String reason);

    public abstract void onFailure(WebSocket webSocket, Throwable t, HttpResponse response);

    /** Invoked when a text message has been received. */
    public abstract void onMessageText(WebSocket webSocket, String s);

    /** Invoked when a binary message has been received. */
    public abstract void onMessageBytes(WebSocket webSocket, h_2 bytes);

    /**
     * Both onClosing and onClosed carry the code and reason. Every callback is abstract, so
     * subclasses must implement all six.
     */
    public abstract void onClosing(WebSocket webSocket, int code, String reason);
}
