/*
 * Marker column that shows and sorts by the CWE ID attribute.
 */
package com.torbetix.morpheus.markers;

import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class CWEIDField extends MarkerField
{
    public static int getCWEID(MarkerItem marker)
    {
        return marker.getAttributeValue("com.torbetix.morpheus.markers.attr.cweid", -1);
    }

    @Override
    public String getValue(MarkerItem marker)
    {
        int cweid = getCWEID(marker);
        // A missing ID (−1) shows as blank.
        return cweid < 0 ? "" : cweid + "";
    }

    @Override
    public int compare(MarkerItem i1, MarkerItem i2)
    {
        // Sorts ascending, so markers without an ID come first.
        return getCWEID(i1) - getCWEID(i2);
    }
}
