/*
 * Puts a log4j logger behind ILogger as a lazily created single instance. Before obtaining the
 * logger, the constructor sets the log file name and appender prefix as system properties, where
 * log4j configuration lookups can read them; Config values take precedence over the arguments.
 * Whichever getLog overload runs first fixes these settings, and later calls return that instance
 * and ignore their arguments. info, warning and debug(String) escape their text with escapeJava,
 * so a newline is logged as \n; error, exception and debug(Exception, String) log text unchanged.
 */
package com.torbetix.greenlight.common.logging;

import com.torbetix.greenlight.common.Config;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class GreenlightLogger implements ILogger {

    private static final String LOG_NAME = "greenlight";

    private static final String APPENDER_PREFIX = "appender.prefix";

    private static final String LOG_FILE_NAME = "greenlight.log.file.name";

    private static final String DEFAULT_APPENDER_PREFIX = "GREENLIGHT";

    /**
     * Set once by the first getLog call and never replaced.
     */
    private static ILogger instance;

    private final Logger baseLog;

    public static ILogger getLog() {
        return getLog("");
    }

    /**
     * For example, getLog("-agent") gives the file name "greenlight-agent" unless Config defines
     * greenlight.log.file.name.
     */
    public static ILogger getLog(String logFilenameSuffix) {
        if (instance == null) {
            instance = new GreenlightLogger(logFilenameSuffix);
        }
        return instance;
    }
    public static ILogger getLog(String appenderPrefix, String logFilenameSuffix) {
        if (instance == null) {
            instance = new GreenlightLogger(appenderPrefix, logFilenameSuffix);
        }
        return instance;
    }

    private GreenlightLogger(String logFilenameSuffix) {
        this(DEFAULT_APPENDER_PREFIX, logFilenameSuffix);
    }

    private GreenlightLogger(String appenderPrefix,String logFilenameSuffix) {
        // These properties are set before LogManager.getLogger, so they are already present if
        // log4j initialises its configuration on that call.
        System.setProperty(LOG_FILE_NAME, Config.getProperty(LOG_FILE_NAME, LOG_NAME + logFilenameSuffix));
        System.setProperty(APPENDER_PREFIX, Config.getProperty(APPENDER_PREFIX, appenderPrefix));
        baseLog = LogManager.getLogger(GreenlightLogger.class);
    }

    @Override
    public void setDebug(boolean debug) {
        Level level;
        if (debug) {
            level = Level.DEBUG;
        } else {
            level = Level.INFO;
        }
        // Changes the level for the whole com.torbetix logger tree, not just this class.
        Configurator.setLevel("com.torbetix", level);
    }

    @Override
    public boolean isDebug() {
        // Compares against exactly DEBUG, so a TRACE level also reads as false; setDebug changes
        // the com.torbetix tree, which covers this class's logger.
        return (baseLog.getLevel() == Level.DEBUG);
    }

    @Override
    public void debug(String message) {
        // Escape message to avoid log injection
        baseLog.debug(StringEscapeUtils.escapeJava(message));
    }

    @Override
    public void debug(Exception e, String message) {
        baseLog.debug(message, e);
    }

    @Override
    public void info(String message) {
        // Escape message to avoid log injection
        baseLog.info(StringEscapeUtils.escapeJava(message));
    }

    @Override
    public void warning(String message) {
        // Escape message to avoid log injection
        baseLog.warn(StringEscapeUtils.escapeJava(message));
    }

    @Override
    public void error(String message) {
        // Unlike info and warning, the message is logged without escaping.
        baseLog.error(message);
    }

    @Override
    public void exception(Exception e,String message) {
        baseLog.error(message,e);

    }

}
