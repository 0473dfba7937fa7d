/*
 * Marker column and shared helpers for severity. getSeverity reads the severity attribute and
 * returns −1 when it is absent. The column shows the number, or the message when there is none,
 * and sorts by descending severity. update paints the cell background from the severity. The
 * static helpers load marker icons by severity level, including a best-practice icon in two sizes.
 */
package com.torbetix.morpheus.markers;

import java.net.URL;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class TorbetixSeverityField extends MarkerField
{
    public static int getSeverity(MarkerItem marker)
    {
        // Absent attribute returns −1, which callers treat as "no severity".
        return marker.getAttributeValue("com.torbetix.morpheus.markers.attr.severity", -1);
    }

    @Override
    public String getValue(MarkerItem marker)
    {
        int sev = getSeverity(marker);
        if (sev < 0)
        {
            // Without a severity, the column falls back to the marker's message text.
            return marker.getAttributeValue(IMarker.MESSAGE, "");
        }

        return sev + "";
    }

    @Override
    public int compare(MarkerItem i1, MarkerItem i2)
    {
        // Sorts descending: severity 5 comes before 2. A missing severity (−1) sorts last.
        return getSeverity(i2) - getSeverity(i1);
    }

    @Override
    public void update(ViewerCell cell)
    {
        super.update(cell);

        // pick the cell's background color from the marker's severity
        MarkerItem item = (MarkerItem) cell.getElement();
        Color c;
        // Levels 1 to 5 get grey, yellow, orange and then red for both 4 and 5. Any other value,
        // including 0 and −1, gets RGB (136,165,0).
        switch (getSeverity(item))
        {
            case 1:
                c = new Color(Display.getDefault(), 204, 204, 204);
                break;
            case 2:
                c = new Color(Display.getDefault(), 255, 255, 0);
                break;
            case 3:
                c = new Color(Display.getDefault(), 255, 165, 0);
                break;
            case 4:
                c = new Color(Display.getDefault(), 255, 0, 0);
                break;
            case 5:
                c = new Color(Display.getDefault(), 255, 0, 0);
                break;
            default:
                c = new Color(Display.getDefault(), 136, 165, 0);
                break;
        }

        cell.setBackground(c);
    }

    public static Image getLargeImageForGreenlight()
    {
        // The 16x16 variant of the best-practice icon.
        final URL bgIconUrl = TorbetixSeverityField.class.getResource("/icons/flaw-marker-16x16-bestpractice.png");

        @SuppressWarnings("deprecation")
        Image image = JFaceResources.getResources().createImageWithDefault(ImageDescriptor.createFromURL(bgIconUrl));
        return image;
    }

    public static Image getImageForGreenlight()
    {
        // The 11x11 variant of the same icon.
        final URL bgIconUrl = TorbetixSeverityField.class.getResource("/icons/flaw-marker-11x11-bestpractice.gif");

        @SuppressWarnings("deprecation")
        Image image = JFaceResources.getResources().createImageWithDefault(ImageDescriptor.createFromURL(bgIconUrl));
        return image;
    }

    public static Image getImageForSeverity(int severity)
    {
        String img;
        // Levels 0 to 5 each have their own icon. Any other value, such as −1, falls back to the
        // very-low icon.
        switch (severity)
        {
            case 0:
                img = "flaw-marker-11x11-informational.gif";
                break;
            case 1:
                img = "flaw-marker-11x11-verylow.gif";
                break;
            case 2:
                img = "flaw-marker-11x11-low.gif";
                break;
            case 3:
                img = "flaw-marker-11x11-medium.gif";
                break;
            case 4:
                img = "flaw-marker-11x11-high.gif";
                break;
            case 5:
                img = "flaw-marker-11x11-veryhigh.gif";
                break;
            default:
                img = "flaw-marker-11x11-verylow.gif";
                break;
        }

        // Icons are loaded from the /icons folder on this class's classpath.
        final URL bgIconUrl = TorbetixSeverityField.class.getResource("/icons/" + img);

        @SuppressWarnings("deprecation")
        Image image = JFaceResources.getResources().createImageWithDefault(ImageDescriptor.createFromURL(bgIconUrl));
        return image;
    }

}
