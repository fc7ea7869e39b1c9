package com.elnoro.mds;

/**
 * The exception class for the MDS library.
 */
public final class MdsException extends RuntimeException {

    /**
     *
     * @param error Error message
     */
    public MdsException(String error) {
        super(error);
    }

    /**
     *
     * @param error Error message
     * @param cause Top exception
     */
    public MdsException(String error, Throwable cause) {
        super(error, cause);
    }

    /**
     *
     * @param cause Top exception
     */
    public MdsException(Throwable cause) {
        super(cause);
    }

    /**
     *
     * @param throwable Top exception
     * @return MdsException created from throwable
     */
    public static MdsException from(Throwable throwable) {
        // An MdsException is returned as is rather than wrapped again. Any other throwable becomes
        // the cause of a new MdsException.
        if (throwable instanceof MdsException) {
            return (MdsException) throwable;
        }
        return new MdsException(throwable);
    }
}
