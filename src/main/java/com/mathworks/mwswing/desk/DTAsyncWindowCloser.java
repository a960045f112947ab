package com.mathworks.mwswing.desk;

/**
 * A closer that may give its answer later.
 */
public interface DTAsyncWindowCloser extends DTWindowCloser {
    /**
     * @return 1 to approve, 0 to veto, or 2 to defer: the answer then comes through
     * listener.closeReply
     */
    int canClose(DTCloseReplyListener listener);
}
