package com.torbetix.morpheus.listeners;

/**
 * Class that allows other plugins to register for scan events.
 */
public class ScanEventListener
{
    /**
     * All members are static; an instance carries no state.
     */
    public ScanEventListener()
    {
        // No functionality.
    }

    /**
     * Method to add an {@link IScanEventListener} to the list of listeners for scan events.
     *
     * @param listener
     *            the listener implementation that will be called back when the specified event occurs.
     */
    public static void addScanEventListener(IScanEventListener listener)
    {
        // Delegates to ScanEvent's shared list, so the same listener added twice is called twice.
        ScanEvent.addScanEventListener(listener);
    }

    /**
     * Method for an external plugin to remove an {@link IScanEventListener} from the list of listeners for scan
     * events.
     *
     * @param listener
     *            the listener implementation that was previously registered to receive these events.
     */
    public static void removeScanEventListener(IScanEventListener listener)
    {
        ScanEvent.removeScanEventListener(listener);
    }
}
