package com.mathworks.mwswing.binding;

public class ReadWriteException extends Exception {

    /**
     * The kind of failure stays with the exception, so callers can tell read, write, parse and
     * resource errors apart.
     */
    public enum IOErrorType {
        /**Read IO error of undetermined kind*/
        READ_UNKNOWN,
        /**Error while reading file*/
        FILE_READ_ERROR,
        /**Sax related read error*/
        SAX_READ_ERROR,
        /**Read internationalization resource error*/
        READ_RESOURCE_ERROR,
        /**Write error while writing file */
        WRITE_FILE_ERROR,
        /**Sax related write error, creating xml document*/
        SAX_WRITE_ERROR,
    }

    private final IOErrorType iState;

    ReadWriteException(Throwable cause, IOErrorType iState) {
        super(cause);
        this.iState = iState;
    }

    ReadWriteException(String message, IOErrorType iState) {
        super(message);
        this.iState = iState;
    }

    ReadWriteException(String message, Throwable cause, IOErrorType iState) {
        super(message, cause);
        this.iState = iState;
    }

    public IOErrorType getState() {
        return iState;
    }
}
