package com.mathworks.mwswing.desk;

/**
 * Receives the deferred answer of a DTAsyncWindowCloser.
 */
public interface DTCloseReplyListener {
    void closeReply(DTAsyncWindowCloser closer, boolean approve);
}
