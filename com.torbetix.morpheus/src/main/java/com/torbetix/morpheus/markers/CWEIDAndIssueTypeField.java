/*
 * Marker column that prefixes the parent field's value with the CWE ID and sorts by that ID first.
 */
package com.torbetix.morpheus.markers;

import org.eclipse.ui.views.markers.MarkerItem;

public class CWEIDAndIssueTypeField extends IssueTypeField
{
    public CWEIDAndIssueTypeField()
    {
        super();
    }

    public int getCWEIDValueAsInt(MarkerItem marker)
    {
        // A missing attribute reads as "0"; getValue then shows the parent value alone.
        String strVal = marker.getAttributeValue("com.torbetix.morpheus.markers.attr.cweid", "0");
        return Integer.parseInt(strVal);
    }

    @Override
    public int compare(MarkerItem i1, MarkerItem i2)
    {

        int i1CWEIDVal = getCWEIDValueAsInt(i1);
        int i2CWEIDVal = getCWEIDValueAsInt(i2);

        if (i1CWEIDVal == i2CWEIDVal)
        {
            return super.compare(i1, i2);
        }

        // Sorts in descending order: for i1 = 89 and i2 = 79, 79 − 89 = −10, so 89 comes first.
        // Equal IDs defer to the parent comparison.
        return i2CWEIDVal - i1CWEIDVal;
    }

    @Override
    public String getValue(MarkerItem marker)
    {
        int val = getCWEIDValueAsInt(marker);
        // A value of 79 gives "79:" followed by the parent value.
        return val > 0 ? val + ":" + super.getValue(marker) : super.getValue(marker);
    }

}
