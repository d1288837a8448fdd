package callbacks;

/**
 * Receives the result of a finished background job, such as the Drive file of a completed upload.
 */
public interface CompletionListener {
    void onComplete(Object value);
}
