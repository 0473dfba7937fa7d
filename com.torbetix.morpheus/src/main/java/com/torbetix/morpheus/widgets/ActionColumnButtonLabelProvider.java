/*
 * Draws each table cell as a coloured rounded "button" with centred text. Subclasses supply the
 * text and colours for each element. measure widens the column to fit the text, and paint fills a
 * rounded shape inset from the cell and centres the text on it. Both methods size the text with
 * Capsule.computeTextSize, including descenders.
 */
package com.torbetix.morpheus.widgets;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;

/**
 * Label provider base class that draws buttons in an {@link org.eclipse.jface.viewers.OwnerDrawLabelProvider}.
 */
public abstract class ActionColumnButtonLabelProvider extends OwnerDrawLabelProvider {

	protected abstract String getText(Object element);

	protected abstract Color getForeground(Object element);

	protected abstract Color getBackground(Object element);

	protected void measure(Event event, Object element) {
		String text = getText(element);
		Point textSize = Capsule.computeTextSize(event.gc, text, true);
		// For text 40 px wide and 15 px high this asks for 40 + 30 + 2 = 72 px, and it never
		// lowers a width already set.
		event.width = Math.max(event.width, textSize.x + 2 * textSize.y + 2);
	}

	protected void paint(Event event, Object element) {
		String text = getText(element);
		Color fg = getForeground(element);
		Color bg = getBackground(element);
		// Paint with the full column width from the TableItem, so the text centres across the
		// whole cell; the cast assumes the viewer is a Table.
		event.width = ((TableItem) event.item).getBounds(event.index).width;
		Point textSize = Capsule.computeTextSize(event.gc, text, true);
		Point textPoint = new Point((event.width - textSize.x) / 2,
				(event.height - textSize.y) / 2);
		event.gc.setAdvanced(true);
		event.gc.setForeground(fg);
		event.gc.setBackground(bg);
		// The shape is inset 10 px on each side and 2 px top and bottom, with fixed 10 px corner
		// arcs.
		event.gc.fillRoundRectangle(event.x + 10, event.y + 2, event.width - 20,
				event.height - 4, 10, 10);
		// The text sits 2 px above centre and is drawn transparent, so the filled shape shows
		// through.
		event.gc.drawText(text, event.x + textPoint.x, event.y + textPoint.y
				- 2, true);
	}
}
