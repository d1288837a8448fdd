/*
 * Lets a caller send text, start a close with a code and reason, or cancel.
 */
package net.jalvovia;

public interface WebSocket {

    public boolean send(String text);

    public boolean close(int code, String reason);

    public void cancel();
}
