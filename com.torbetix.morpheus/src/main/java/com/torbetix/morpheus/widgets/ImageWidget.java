package com.torbetix.morpheus.widgets;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Widget that scales an image to fit the available space,
 * preserving the aspect ratio.
 */
public class ImageWidget extends Canvas {

private Image image;
private Rectangle imageBounds; // the original size of the image
private Rectangle widgetBounds; // the size of the widget - must be calculated after widget is created!

public ImageWidget (Composite header, int style, ImageDescriptor descriptor) {
	// NO_BACKGROUND leaves unpainted areas to the parent, so no background is erased before each
	// paint.
	super (header, style | SWT.NO_BACKGROUND);
	image = descriptor.createImage(true, getDisplay());
	imageBounds = image.getBounds();
	// The client area is often empty right after construction; it is refreshed on each resize or
	// move.
	widgetBounds = getClientArea();
	// Children of the header inherit its background, so space beside a scaled image shows through.
	header.setBackgroundMode(SWT.INHERIT_DEFAULT);
	addControlListener(new ControlListener() {
		
		@Override
		public void controlResized(ControlEvent e) {
			widgetBounds = getClientArea();
		}
		
		@Override
		public void controlMoved(ControlEvent e) {
			widgetBounds = getClientArea();			
		}
	});
	
	addPaintListener(new PaintListener() {
		public void paintControl (PaintEvent e) {
				Rectangle location = new Rectangle(0,0,0,0);
				// Images that fit are drawn at natural size in the top-left corner, never
				// enlarged.
				if (imageBounds.width <= widgetBounds.width && imageBounds.height <= widgetBounds.height) {
					// if the image is smaller than the widget in all dimensions, just draw the image 
					location.width = imageBounds.width;
					location.height = imageBounds.height;
				} else if (imageBounds.width > widgetBounds.width && imageBounds.height > widgetBounds.height){
					// if the image is larger than the widget in all dimensions..
					if (widgetBounds.width < ((widgetBounds.height*imageBounds.width)/imageBounds.height)) {
						// widget width is the limiting dimension, scale image's width and height to width of widget
						location.width = widgetBounds.width;
						// Integer scaling truncates, e.g. a 300x200 image in a 150 wide widget
						// gives height 100.
						location.height = (widgetBounds.width*imageBounds.height)/imageBounds.width;
					} else {
						// widget height is the limiting dimension, scale image's height and width to height of widget
						location.height = widgetBounds.height;
						location.width = (widgetBounds.height*imageBounds.width)/imageBounds.height;
					}
				} else if (imageBounds.width > widgetBounds.width) {
					// image is too wide, shrink width to available room then scale height accordingly
					location.width = widgetBounds.width;
					location.height = (widgetBounds.width*imageBounds.height)/imageBounds.width;
				} else { // imageBounds.height > widgetBounds.height
					// image is too tall, shrink height to available room then scale width accordingly
					location.height = widgetBounds.height;
					location.width = (widgetBounds.height*imageBounds.width)/imageBounds.height;
				}
				
				// The whole source image is always drawn into the computed destination rectangle
				// at the origin.
				e.gc.drawImage(image, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, 
						location.x, location.y, location.width, location.height);
		
		}
	});	
	addDisposeListener(new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			if(image != null) {
				// The image was created in this widget, so it is released when the widget is
				// disposed.
				image.dispose();
			}
		}
	});
}

@Override
public Point computeSize(int wHint, int hHint, boolean changed) {
	// Preferred size is always the natural image size; hints are ignored.
	Rectangle bounds = image.getBounds();
	return new Point(bounds.width, bounds.height);
}

}
