/*
 * Supplies a marker-view column with each marker's issue-type attribute, empty when absent, and
 * orders rows by case-sensitive String.compareTo of those values.
 */
package com.torbetix.morpheus.markers;

import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

/**
 * Column for the issue type of a finding.
 */
public class IssueTypeField extends MarkerField
{
    @Override
    public String getValue(MarkerItem marker)
    {
        return marker.getAttributeValue("com.torbetix.morpheus.markers.attr.issuetype", "");
    }

    @Override
    public int compare(MarkerItem i1, MarkerItem i2)
    {
        return getValue(i1).compareTo(getValue(i2));
    }
}
