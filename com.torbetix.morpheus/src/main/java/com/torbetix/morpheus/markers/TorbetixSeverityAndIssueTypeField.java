/*
 * Marker column that joins severity with the issue-type text. It reads severity from the severity
 * attribute, or, when that is absent, from a numeric prefix on the message. It sorts by descending
 * severity and shows the matching severity icon.
 */
package com.torbetix.morpheus.markers;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.ui.views.markers.MarkerItem;

public class TorbetixSeverityAndIssueTypeField extends IssueTypeField
{
    public TorbetixSeverityAndIssueTypeField()
    {
        super();
    }

    /**
     * When there is no severity attribute, the severity is parsed from a "N:text" message prefix.
     * Without a colon, or with a non-numeric prefix, the result stays -1.
     */
    public int getSeverityValueAsInt(MarkerItem marker)
    {
        int sev = TorbetixSeverityField.getSeverity(marker);
        if (sev < 0)
        {
            // The "-1:" default makes a missing message parse to −1. A message such as "3:Weak
            // hash" gives 3.
            String m = marker.getAttributeValue(IMarker.MESSAGE, "-1:");
            if (m.contains(":"))
            {
                try
                {
                    sev = Integer.parseInt(m.substring(0, m.indexOf(':')));
                }
                catch (NumberFormatException e)
                {
                    // words before the colon, not a severity
                }
            }
        }
        return sev;
    }

    @Override
    public int compare(MarkerItem i1, MarkerItem i2)
    {
        int i1SevVal = getSeverityValueAsInt(i1);
        int i2SevVal = getSeverityValueAsInt(i2);

        if (i1SevVal == i2SevVal)
        {
            return super.compare(i1, i2);
        }

        // Higher severity comes first; ties defer to the parent comparison.
        return i2SevVal - i1SevVal;
    }

    @Override
    public String getValue(MarkerItem marker)
    {
        int sev = TorbetixSeverityField.getSeverity(marker);
        if (sev < 0)
        {
            String m = marker.getAttributeValue(IMarker.MESSAGE, "");
            // With no colon, indexOf gives −1, so the whole message is returned. "3:Weak hash"
            // becomes "Weak hash".
            return m.substring(m.indexOf(':') + 1);
        }
        return super.getValue(marker);
    }

    @Override
    public void update(ViewerCell cell)
    {
        super.update(cell);

        MarkerItem item = (MarkerItem) cell.getElement();
        // The icon follows the derived severity, so a message-only marker still gets its level's
        // icon.
        cell.setImage(TorbetixSeverityField.getImageForSeverity(getSeverityValueAsInt(item)));
    }
}
