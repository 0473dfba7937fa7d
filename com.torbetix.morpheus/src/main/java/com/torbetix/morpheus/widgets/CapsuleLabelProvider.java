/*
 * Draws each table cell as a capsule that fills the cell, with centred text. Subclasses supply the
 * text and colours for each element. measure widens the column to fit the text plus room for the
 * rounded ends, and paint draws the shape. Text size comes from Capsule.computeTextSize, including
 * descenders.
 */
package com.torbetix.morpheus.widgets;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;

/**
 * Label provider base class that draws tags in an
 * {@link org.eclipse.jface.viewers.OwnerDrawLabelProvider}.
 */
public abstract class CapsuleLabelProvider extends OwnerDrawLabelProvider {

	protected abstract String getText(Object element);

	protected abstract Color getForeground(Object element);

	protected abstract Color getBackground(Object element);

	protected void measure(Event event, Object element) {
		String text = getText(element);
		Point textSize = Capsule.computeTextSize(event.gc, text, true);
		// For text 40 px wide and 15 px high this gives 72 px: one text height per rounded end,
		// plus 2.
		event.width = Math.max(event.width, textSize.x + 2 * textSize.y + 2);
	}

	protected void paint(Event event, Object element) {
		String text = getText(element);
		Color fg = getForeground(element);
		Color bg = getBackground(element);
		// Use the full column width so the capsule and its text span the whole cell.
		event.width = ((TableItem) event.item).getBounds(event.index).width;
		Point textSize = Capsule.computeTextSize(event.gc, text, true);
		Point textPoint = new Point((event.width - textSize.x) / 2,
				(event.height - textSize.y) / 2);
		event.gc.setAdvanced(true);
		event.gc.setForeground(fg);
		event.gc.setBackground(bg);
		// With both arcs equal to the shape's height the ends become full semicircles. A 20 px row
		// gives an 18 px shape with 18 px arcs.
		event.gc.fillRoundRectangle(event.x + 1, event.y + 1, event.width - 2,
				event.height - 2, event.height - 2, event.height - 2);
		// This drawText fills behind the text with the background colour set above, which matches
		// the capsule fill.
		event.gc.drawText(text, event.x + textPoint.x, event.y + textPoint.y);
	}
}
