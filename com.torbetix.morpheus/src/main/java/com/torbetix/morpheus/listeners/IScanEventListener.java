package com.torbetix.morpheus.listeners;

/**
 * Callback contract used by ScanEvent to notify interested code when a scan ends.
 */
public interface IScanEventListener
{
    /**
     * Callback of the scan by the Eclipse plug-in is finished.
     *
     * @param unit
     *            The file that was scan by the Eclipse plug-in
     * @param startTime
     *            Time when the scan started in milliseconds
     */
    void scanFinished(String unit, long startTime);
}
