package com.torbetix.greenlight.common.plugininfo;

/**
 * Describes the host plugin, IDE and platform; the OS checks are independent, so an unmatched OS
 * gives false from all three.
 */
public interface IPluginInfo {
    /**
     * @return name of the plugin
     */
    String getPluginName();

    /**
     * @return plugin version number
     */
    String getPluginVersion();

    /**
     * @return name of the IDE used
     */
    String getIDEName();

    /**
     * @return IDE version number
     */
    String getIDEVersion();

    /**
     * Override the toString method to return a detailed string describing the plugin info
     *
     * @return information about version of the plugin, IDE, platform, etc
     */
    @Override
    String toString();

    /**
     * @return name of the operating system
     */
    String getOSName();

    /**
     * @return SDK information
     */
    String getSdkVersion();

    /**
     * @return true if Windows, false otherwise
     */
    boolean isWindowsOS();

    /**
     * @return true if Mac OS, false otherwise
     */
    boolean isMacOS();

    /**
     * @return true if Linux, false otherwise
     */
    boolean isLinux();
}
