package com.torbetix.greenlight.common.plugininfo;

import com.torbetix.greenlight.common.logging.GreenlightLogger;

/**
 * This class provides common plugin information for all inheriting classes
 */
public abstract class AbstractPluginInfo implements IPluginInfo {

    private String osName;
    private String sdkVersion;

    /**
     * Constructor
     * populates the OS name and SDK version common to all implementations
     */
    public AbstractPluginInfo() {
        try {
            // The OS name is lower-cased so the startsWith checks below match regardless of case.
            this.osName = System.getProperty("os.name").toLowerCase();
            this.sdkVersion = "Java " + System.getProperty("java.version");
        } catch (SecurityException se) {
            // The message is logged as given; whether %n becomes a line break depends on the
            // logger.
            GreenlightLogger.getLog().warning("Security Policy disallows 'System.getProperty()'.%nUnable to determine OS Name or SDK version");
            this.osName = "unknown";
            this.sdkVersion = "unknown";
        }
    }

    @Override
    public abstract String getPluginName();

    @Override
    public abstract String getPluginVersion();

    @Override
    public abstract String getIDEName();

    @Override
    public abstract String getIDEVersion();

    /**
     * @return operating system's name
     */
    @Override
    public String getOSName() {
        return this.osName;
    }

    /**
     * @return sdk version
     */
    @Override
    public String getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * @return true if Windows, false otherwise
     */
    @Override
    public boolean isWindowsOS() {
        String os_name = getOSName();
        // The null guard covers a subclass overriding getOSName, since this class never stores
        // null on a normal run.
        return ((os_name != null) && os_name.startsWith("windows"));
    }

    /**
     * @return true if Mac OS, false otherwise
     */
    @Override
    public boolean isMacOS() {
        String os_name = getOSName();
        return ((os_name != null) && os_name.startsWith("mac"));
    }

    /**
     * @return true if Linux, false otherwise
     */
    @Override
    public boolean isLinux() {
        String os_name = getOSName();
        return ((os_name != null) && os_name.startsWith("linux"));
    }

    /**
     * The intended toString implementation.
     *
     * @return information about version of the plugin, IDE, platform, etc
     */
    @Override
    public String toString() {
        // Subclass getters are called here, so their values must be ready before toString is used;
        // the SDK version is not included.
        return "Plugin Info: " + "\n" +
                "Plugin Name: " + getPluginName() + '\n' +
                "Plugin Version: " + getPluginVersion() + '\n' +
                "IDE Name: " + getIDEName() + '\n' +
                "IDE Version: " + getIDEVersion() + '\n' +
                "OS Name: " + getOSName() + "\n";
    }
}
