package com.torbetix.greenlight.common.logging;

/**
 * Log levels from debug to error; the Exception forms also record the stack trace.
 */
public interface ILogger {

    /**
     * True only when the level is exactly debug in the shown implementation.
     */
    public boolean isDebug();

    public void setDebug(boolean debug);

    /**
     * Write a message to the log at debug level
     * @param message The message text
     */
    public void debug(String message);

    /**
     * Logs the exception with its stack trace at debug level.
     */
    public void debug(Exception e, String message);

    /**
     * Write a message at info level
     * @param message The message text
     */
    public void info(String message);

    /**
     * Write a message at warning level
     * @param message The message text
     */
    public void warning(String message);

    /**
     * Write a message at error level
     * @param message The message text
     */
    public void error(String message);

    /**
     * Logs at error level together with the exception's stack trace.
     */
    public void exception(Exception e, String message);
}
