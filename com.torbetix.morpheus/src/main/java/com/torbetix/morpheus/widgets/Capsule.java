package com.torbetix.morpheus.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A control that displays some text surrounded by a capsule-shaped background.
 */
public class Capsule extends Canvas {

	private String text = ""; //$NON-NLS-1$
	protected int margin = 0;
	protected boolean includeDescenders = true;
	private Color textColor;
	private Color backgroundColor;
	private Color borderColor;

	private final boolean hasBorder;

	/**
	 * Create a new {@link Capsule}.
	 * 
	 * @param parent
	 *            The parent {@link Composite}.
	 * @param style
	 *            One of:
	 *            <dl>
	 *            <dt>SWT.BORDER (0x00000800)</dt>
	 *            <dd>If set, a dark gray border is shown</dd>
	 *            </dl>
	 */
	public Capsule(Composite parent, int style) {
		// The caller's style is not passed on; only SWT.BORDER is read, and subclasses see the
		// full value in configure.
		super(parent, SWT.NONE);
		hasBorder = (style & SWT.BORDER) != 0;

		textColor = getDisplay().getSystemColor(SWT.COLOR_BLACK);
		backgroundColor = getDisplay().getSystemColor(SWT.COLOR_YELLOW);
		borderColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);

		// Runs after the default colours are set and before the paint listener exists, so
		// overrides may replace colours or margin.
		configure(style);

		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Capsule.this.paintControl(e);
			}
		});
	}

	/**
	 * Subclass hook called from the constructor, before subclass field initialisers have run.
	 */
	protected void configure(int style) {
		// pass
	}

	/**
	 * 
	 * @return The text in the capsule.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text in the capsule.
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
		// Layout goes through the parent so a new text or margin resizes the capsule, not just
		// repaints it.
		relayout();
	}

	/**
	 * Returns the include descenders setting for this capsule (default true).
	 * 
	 * @return If set, the text is given extra vertical room for the parts of
	 *         characters below the baseline like the bottom of the <b>j</b> and
	 *         <b>y</b> letters.
	 */
	public boolean includeDescenders() {
		return includeDescenders;
	}

	/**
	 * Sets or unsets the include-descenders option.
	 * 
	 * @param includeDescenders
	 */
	public void setIncludeDescenders(boolean includeDescenders) {
		// Only read at the next paint or size computation; no relayout is triggered here.
		this.includeDescenders = includeDescenders;
	}

	/**
	 * Gets the margin around the text (default: 0).
	 * 
	 * @return Margin in pixels.
	 */
	public int getMargin() {
		return margin;
	}

	/**
	 * Sets the margin around the text.
	 * 
	 * @param pixels
	 *            Margin in pixels.
	 */
	public void setMargin(int pixels) {
		margin = pixels;
		relayout();
	}

	/**
	 * The border color for the capsule (if-bordered); defaults to dark gray.
	 * 
	 * @return The border color.
	 */
	public Color getBorder() {
		return borderColor;
	}

	/**
	 * Sets the border color for the capsule (if-bordered).
	 * 
	 * @param borderColor
	 */
	public void setBorder(Color borderColor) {
		this.borderColor = borderColor;
		redraw();
	}

	/**
	 * Returns the color of the text in the capsule.
	 * 
	 * @return A {@link Color}.
	 */
	public Color getForeground() {
		return textColor;
	}

	/**
	 * Sets the color used when displaying the text in the capsule.
	 * 
	 * @param textColor
	 */
	@Override
	public void setForeground(Color textColor) {
		this.textColor = textColor;
		redraw();
	}

	/**
	 * Returns the color of the background behind the text and in the capsule.
	 * 
	 * @return A {@link Color}.
	 */
	public Color getBackground() {
		return backgroundColor;
	}

	/**
	 * Sets the color used behind the text and in the capsule.
	 * 
	 * @param backgroundColor
	 */
	@Override
	public void setBackground(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		redraw();
	}

	private void paintControl(PaintEvent e) {
		GC gc = e.gc;
		// The same font as computeSize must be set, or the painted shape and the reserved size
		// disagree.
		gc.setFont(getFont());

		Point textSize = computeTextSize(gc, text, includeDescenders);
		Point rectSize = computeArea(gc, textSize, includeDescenders, margin);
		// The arc equals the full height, so both ends are half circles and the shape is a
		// capsule.
		Point arcSize = computeArcSize(gc, rectSize, textSize);
		Point textPoint = new Point((rectSize.x - textSize.x) / 2,
				(rectSize.y - textSize.y) / 2);

		gc.setAdvanced(true);
		gc.setBackground(getBackground());
		gc.fillRoundRectangle(0, 0, rectSize.x, rectSize.y, arcSize.x,
				arcSize.y);
		gc.setForeground(getForeground());
		gc.drawString(text, textPoint.x, textPoint.y, true);
		if (hasBorder) {
			gc.setForeground(getBorder());
			// One pixel smaller than the fill so the right and bottom border lines stay inside the
			// painted area.
			gc.drawRoundRectangle(0, 0, rectSize.x - 1, rectSize.y - 1,
					arcSize.x, arcSize.y);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// A temporary GC is needed to measure text outside a paint; it must be disposed on every
		// call.
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point textSize = computeTextSize(gc, text, includeDescenders);
		Point rectSize = computeArea(gc, textSize, includeDescenders, margin);
		gc.dispose();
		// Hints can only enlarge the capsule, never shrink it below the text area.
		return new Point(wHint == SWT.DEFAULT ? rectSize.x : Math.max(
				rectSize.x, wHint),
				hHint == SWT.DEFAULT ? rectSize.y : Math.max(rectSize.y, hHint));
	}

	/**
	 * Computes the required extent of the given text.
	 * 
	 * <p>
	 * Note that the {@link GC#textExtent(String)} calculation tries to allow
	 * for future whitespace between characters, but this code computes the
	 * tight text extent that ends exactly at the last pixel of the last
	 * character.
	 * 
	 * @param gc
	 *            A {@link GC}.
	 * @param string
	 *            A string.
	 * @param includeDescenders
	 *            Whether or not to give extra vertical space for descenders
	 *            (the part of letters that goes below the baseline, the bottom
	 *            of <b>y</b> for example).
	 * @return A {@link Point} with the size.
	 */
	public static Point computeTextSize(GC gc, final String string,
			boolean includeDescenders) {
		Point extent = gc.textExtent(string);
		// An empty string has no last character, so only the plain extent applies.
		if (!string.isEmpty()) {
			char ch = string.charAt(string.length() - 1);
			// Trims the trailing side bearing of the last character, e.g. advance 8 and glyph
			// width 6 removes 2 pixels.
			extent.x -= gc.getAdvanceWidth(ch) - gc.getCharWidth(ch);
		}
		if (includeDescenders) {
			return extent;
		}
		// Without descenders the height is only the ascent, so text sits on the bottom edge.
		return new Point(extent.x, gc.getFontMetrics().getAscent());
	}

	/**
	 * Computes the area needed to contain some text, taking into account
	 * margins and the setting to include vertical space for descenders.
	 * 
	 * @param gc
	 *            A {@link GC}.
	 * @param textSize
	 *            The size of the text as computed by
	 *            {@link #computeTextSize(GC, String, boolean)}.
	 * @param includeDescenders
	 *            Whether or not to give extra vertical space for descenders
	 *            (the part of letters that goes below the baseline, the bottom
	 *            of <b>y</b> for example).
	 * @param margin
	 *            The margin.
	 * @return The total area needed.
	 */
	public static Point computeArea(GC gc, Point textSize,
			boolean includeDescenders, int margin) {
		if (!includeDescenders) {
			FontMetrics fm = gc.getFontMetrics();
			// Grows back to the full font height so the capsule does not get shorter than a line
			// of text.
			textSize = new Point(textSize.x, Math.max(textSize.y,
					fm.getHeight()));
		}
		// Adding the height to the width leaves half a height per side for the round ends; text
		// 40x14 with margin 2 gives 58x19.
		return new Point(textSize.x + textSize.y + 2 * margin, textSize.y + 1
				+ 2 * margin);
	}

	/**
	 * Computes the arc size of the capsule ellipse.
	 * 
	 * @param gc
	 * @param rectSize
	 *            The size of the total surrounding rectangle as computed by
	 *            {@link #computeArea(GC, Point, boolean, int)}).
	 * @param textSize
	 *            The total text size as computed by
	 *            {@link #computeTextSize(GC, String, boolean)}.
	 * @return The arc size to be used by
	 *         {@link GC#drawRoundRectangle(int, int, int, int, int, int)}.
	 */
	protected Point computeArcSize(GC gc, Point rectSize, Point textSize) {
		return new Point(rectSize.y, rectSize.y);
	}

	private void relayout() {
		getParent().layout();
	}

	// for testing
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.open();
		shell.setLayout(new GridLayout());

		Composite parent = new Composite(shell, SWT.NONE);
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final List<Capsule> tags = new ArrayList<Capsule>();
		for (String text : new String[] { "foo", "bar", "supercallifragelistic", "100", "99" }) { //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			Capsule tag = new Capsule(parent, SWT.BORDER);
			tag.setText(text);
			tags.add(tag);
		}
		shell.layout();
		shell.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				for (Capsule tag : tags) {
					switch (e.keyCode) {
					case SWT.ARROW_UP:
						tag.setMargin(tag.getMargin() + 1);
						break;
					case SWT.ARROW_DOWN:
						tag.setMargin(Math.max(0, tag.getMargin() - 1));
						break;
					}
				}
			}
		});

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
