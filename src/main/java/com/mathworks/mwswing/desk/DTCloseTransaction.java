package com.mathworks.mwswing.desk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Closes a set of windows as a whole. start() asks each closer in turn whether it may close; any
 * closer may veto, which ends the transaction, or defer, which suspends it until the closer
 * replies. When all have approved, close() closes them all. Either way done(boolean) ends the
 * transaction and tells the DoneListener whether the windows closed.
 */
public class DTCloseTransaction {
    /**
     * The closers, asked in this order. Subclasses may fill the list in start() before calling
     * super.start().
     */
    protected List<DTWindowCloser> fClosers;

    private DoneListener fDoneListener;
    private int fIndex;
    private volatile boolean fDone;
    private volatile boolean fVetoed;

    private final DTCloseReplyListener fReplyListener = new DTCloseReplyListener() {
        public void closeReply(DTAsyncWindowCloser closer, boolean approve) {
            // Only the closer being waited for may answer, and only once.
            if (!fDone && fIndex < fClosers.size() && fClosers.get(fIndex) == closer) {
                if (approve) {
                    fIndex++;
                    askNext();
                } else {
                    veto();
                }
            }
        }
    };

    public interface DoneListener {
        void closeTransactionDone(boolean closed);
    }

    /**
     * @param closers the closers to ask, copied; null leaves fClosers null for a subclass to set
     */
    public DTCloseTransaction(Collection<? extends DTWindowCloser> closers) {
        if (closers != null) {
            fClosers = new ArrayList<DTWindowCloser>(closers);
        }
    }

    public void setDoneListener(DoneListener listener) {
        fDoneListener = listener;
    }

    public void start() {
        if (fClosers == null) {
            fClosers = new ArrayList<DTWindowCloser>();
        }
        fIndex = 0;
        fDone = false;
        fVetoed = false;
        askNext();
    }

    private void askNext() {
        while (fIndex < fClosers.size()) {
            int index = fIndex;
            DTWindowCloser closer = fClosers.get(index);
            int answer = closer instanceof DTAsyncWindowCloser
                    ? ((DTAsyncWindowCloser) closer).canClose(fReplyListener) : closer.canClose() ? 1 : 0;
            if (fDone || fIndex != index) {
                return; // a reply given during canClose has already moved on
            }
            if (answer == 0) {
                veto();
                return;
            }
            if (answer == 2) {
                return; // the closer answers through fReplyListener
            }
            fIndex++;
        }
        close();
        done(true);
    }

    private void veto() {
        fVetoed = true;
        done(false);
    }

    /**
     * Closes every closer without asking. start() calls it once all have approved.
     */
    protected void close() {
        if (fClosers != null) {
            for (DTWindowCloser closer : new ArrayList<DTWindowCloser>(fClosers)) {
                closer.close();
            }
        }
    }

    /**
     * Ends the transaction and tells the DoneListener.
     */
    protected void done(boolean closed) {
        fDone = true;
        if (fDoneListener != null) {
            fDoneListener.closeTransactionDone(closed);
        }
    }

    public boolean isDone() {
        return fDone;
    }

    public boolean wasVetoed() {
        return fVetoed;
    }
}
