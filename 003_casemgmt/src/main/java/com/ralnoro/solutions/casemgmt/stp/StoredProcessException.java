package com.ralnoro.solutions.casemgmt.stp;

/**
 * A stored process could not be found or run, or ended with a failure code. The message is the
 * reason's name, whose text is the message key <code>storedProcess.error.&lt;REASON&gt;.txt</code>.
 */
public class StoredProcessException extends Exception
{
    private static final long serialVersionUID = 1L;

    public enum StoredProcessExceptionReason
    {
        /**
         * The constant names are the message keys' middle part. Renaming one breaks the lookup of
         * its text.
         */
        STORED_PROCESS_NOT_FOUND, FAILURE_RETURN_CODE, FAILURE_CONDITION_CODE
    }

    private final StoredProcessExceptionReason reason;

    /**
     * transient: the stored process is not serialized and is null after deserialization.
     */
    private final transient StoredProcess storedProcess;

    /**
     * @param storedProcess the stored process that failed, or null when none was made
     */
    public StoredProcessException(final StoredProcessExceptionReason reason, final StoredProcess storedProcess)
    {
        super(reason.name());
        this.reason = reason;
        this.storedProcess = storedProcess;
    }

    /**
     * @param storedProcess the stored process that failed, or null when none was made
     */
    public StoredProcessException(final Exception cause, final StoredProcess storedProcess)
    {
        // The message becomes the cause's text, not a reason name. Because of this, getReason
        // returns null.
        super(cause);
        this.reason = null;
        this.storedProcess = storedProcess;
    }

    /**
     * @return the reason, or null when the failure is the cause
     */
    public StoredProcessExceptionReason getReason()
    {
        return reason;
    }
}
