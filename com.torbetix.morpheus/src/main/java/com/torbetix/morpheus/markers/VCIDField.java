/*
 * Marker column that shows the vcid attribute as text and sorts it numerically.
 */
package com.torbetix.morpheus.markers;

import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class VCIDField extends MarkerField
{
    @Override
    public String getValue(MarkerItem marker)
    {
        // A missing attribute shows as blank.
        return marker.getAttributeValue("com.torbetix.morpheus.markers.attr.vcid", "");
    }

    @Override
    public int compare(MarkerItem i1, MarkerItem i2)
    {
        String vc1 = i1.getAttributeValue("com.torbetix.morpheus.markers.attr.vcid", "0");
        String vc2 = i2.getAttributeValue("com.torbetix.morpheus.markers.attr.vcid", "0");
        float f1 = Float.parseFloat(vc1);
        float f2 = Float.parseFloat(vc2);
        // Sorts ascending by parsed value: "1.25" against "1.2" gives about 50. Values closer than
        // 0.001 compare as equal.
        return (int) ((f1 - f2) * 1000);
    }
}
