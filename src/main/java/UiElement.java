/*
 * Holds one menu or screen item whose integer kind decides how its payload is read, drawn and
 * measured. The payload is either data (a String, String[], Sprite, byte[] frame, child elements
 * or an Object[] label-and-frame pair) or indices into Resources.strings, and paint, getHeight and
 * getWidth each switch on kind over the same shapes. An optional icon string is drawn on its own
 * line above the content, and every size result includes it. paint may shift the Graphics origin
 * while drawing but returns it to where it started.
 */
import javax.microedition.lcdui.Graphics;

// Generic UI element (text, icon, menu item...)
public final class UiElement {

	// Data
public	int			posY = 3;			// Text Y offset
public	int			posX = 0;			// Text X offset
/**
 * Selects both the payload shape expected in data and the font chosen by initType, so data must
 * match the kind or the casts in paint and the size methods fail.
 */
public final	int	kind;
public	int			index;				// Index of the text to show
public final	Object	data;
/**
 * String ids into Resources.strings; null when a constructor gets a negative index, which turns
 * off the indices pass in paint and getHeight.
 */
public	int[]		indices;
public	int			iconIndex;			// Icon string index, -1 for none
public	boolean		enabled;
/**
 * Read only by kind 6, whose paint refreshes the sprite when this scene is dirty, so it must be
 * set before such an element is painted.
 */
public	Scene		host;
/**
 * Font 0 only for kind 0, font 1 for every other kind that goes through initType.
 */
public	int			fontIndex;
	
	public UiElement (int kind, int[] indices, Object val) {
		this.kind		= kind;
		this.indices	= indices;
		this.data		= val;
		this.iconIndex	= -1;
		
		initType(kind);
	}

	public UiElement (int kind, int index, Object val) {
		this.kind = kind;
		if (index >= 0) {
			this.indices = new int[1];
			this.indices[0] = index;
		}
		this.data = val;
		this.iconIndex = -1;
		
		initType(kind);
	}

	public UiElement (int kind, int index) {
		this.kind = kind;
		if (index >= 0) {
			this.indices = new int[1];
			this.indices[0] = index;
		}
		this.data = null;
		this.iconIndex = -1;
		
		initType(kind);
	}

	/**
	 * Two-column row (kind 7 in paint): s1 left-aligned at posX, s2 right-aligned at posX + pos.
	 * It skips initType, so fontIndex stays at its default of 0.
	 */
	public UiElement (int kind, String s1, String s2, int pos) {
		
		this.kind		= kind;
		String[] strs   = new String[2];
		strs[0]			= s1;
		strs[1]			= s2;
		this.data		= strs;
		this.indices	= null;
		this.index		= pos; // x offset of the second string
		
		this.iconIndex = -1;
	}
	
	private final void initType (int kind) {
		
		switch (kind) {
			case 0:
				fontIndex = 0;
				break;
			case 1:
				fontIndex = 1;
				break;
			// The payload here must be a Sprite; it is reset and made active as the element is
			// built, before any paint.
			case 6:
				((Sprite) this.data).reset();
				((Sprite) this.data).active = true;
				fontIndex = 1;
				break;
			case 10:
				fontIndex = 1;
				break;
			default:
				fontIndex = 1;
				break;
		}
	}
	
	// Paint the element
	public final void paint (Graphics g, int anchor) {
		
		// Icon line height; with fontHeight(1) = 10, the content is drawn 15 px lower and the
		// origin moves back up 15 px at the end.
		int h = 0;
		if (iconIndex != -1) {
			h = GMIDlet.fontHeight(1)+5;
			GMIDlet.drawString(1, Resources.strings[iconIndex], posX, posY, anchor);
			g.translate(0, h);
		}
		
		if (data != null) {
			switch (kind) {	
				case 9:
					// Children sit side by side, each moved right by the width of the one before;
					// the last translate puts X back to where the row began.
					UiElement[] row 	= (UiElement[]) data;
					int tx				= g.getTranslateX();
					for (int i=0; i<row.length; i++) {
						row[i].paint(g, anchor);
						g.translate(row[i].getWidth(), 0);
					}
					g.translate(tx - g.getTranslateX(), 0);
					break;
				case 8:
					String[] rows = (String[]) data;
					int y = posY;
					// Lines overlap by 3 px, so with a 12 px font each row sits 9 px below the
					// last.
					int incY = GMIDlet.fontHeight(fontIndex)-3;
					for (int i=0; i<rows.length; i++) {
						GMIDlet.drawString(fontIndex, rows[i], posX, y, anchor);
						y+=incY;
					}
					break;
				case 0:
					if (data instanceof String) GMIDlet.drawString(fontIndex, (String) data, posX, posY, anchor);
					else if (data instanceof String[]) GMIDlet.drawString(fontIndex, ((String[]) data)[index], posX, posY, anchor);
					else if (data instanceof UiElement) ((UiElement) data).paint(g, anchor);
					else ((UiElement[]) data)[index].paint(g, anchor);
					break;
				case 1:
					GMIDlet.drawString(fontIndex, (String) data, posX, posY, anchor);
					break;
				case 4:
					int fx = posX;
					byte[] frame;
					// A bare byte[] is just the frame; otherwise data is {label, frame} and the
					// frame starts right after the label's width.
					if (data instanceof byte[]) {
						frame = (byte[]) data;
					} else {
						// a label, then the frame after it
						GMIDlet.drawString(fontIndex, (String) ((Object[]) data)[0], posX, posY, anchor);
						fx += GMIDlet.stringWidth(fontIndex, (String) ((Object[]) data)[0]);
						frame = (byte[]) ((Object[]) data)[1];
					}
					// A two-byte frame uses the short drawFrame form; any other length passes
					// bytes 0 to 4 to the long form.
					if (frame.length == 2) {
						GMIDlet.drawFrame(frame[0], fx, posY, frame[1]);
					} else {
						GMIDlet.drawFrame(frame[0], fx, posY, frame[1], frame[2], frame[3], frame[4]);
					}
					break;
				case 7:
					String[] items = (String[]) data;
					GMIDlet.drawString(fontIndex, items[0], posX, posY, Graphics.TOP|Graphics.LEFT);
					GMIDlet.drawString(fontIndex, items[1], posX+index, posY, Graphics.TOP|Graphics.RIGHT);
					break;
				case 6:
					if (host.dirty) ((Sprite)data).update(); // update sprite if necessary
					// The sprite draws in absolute coordinates, so the origin is removed, the
					// current offset is added to the position, and the origin is then put back.
					final int bx = g.getTranslateX(), by = g.getTranslateY();
					g.translate(-bx, -by);
					((Sprite)data).draw(bx + posX, by + posY);
					g.translate(bx, by);
					break;
				case 10:
					Font.drawItem(posX, posY, ((byte[]) data)[0]);
					break;
			}
			// A kind 0 element wrapping other elements has already drawn its child, so the
			// string-index pass is skipped; the origin still moves back up past the icon line.
			if (kind == 0 && (data instanceof UiElement || data instanceof UiElement[])) { g.translate(0, -h); return; }
		}
		
		// For kind 0 with several indices, index picks the string; with indices {5, 7}, index 1
		// draws strings[7], and an index of 2 falls back to strings[5].
		if (indices != null) {
			switch (kind) {
				case 0: 
					if ((indices.length > 1) && index < indices.length)
						GMIDlet.drawString(fontIndex, Resources.strings[indices[index]], posX, posY, anchor);
					else
						GMIDlet.drawString(fontIndex, Resources.strings[indices[0]], posX, posY, anchor);
					break;
				case 1:
					GMIDlet.drawString(fontIndex, Resources.strings[indices[0]], posX, posY, anchor);
					break;
				case 8:
					int sy = 0;
					int incY = GMIDlet.fontHeight(fontIndex) - 3;
					for (int i = 0; i < indices.length; i++) {
						GMIDlet.drawString(fontIndex, Resources.strings[indices[i]], posX, posY+sy, anchor);
						sy+=incY;
					}
					break;
			}
		}
		
		// Undoes the icon shift; h is 0 when there is no icon, so the origin is unchanged.
		g.translate(0, -h);
	}
	
	/**
	 * Only kinds 3, 0 and 8 can take focus; all other kinds are display-only.
	 */
	public final boolean isSelectable () {
		return (kind == 3 || kind == 0 || kind == 8);
	}

	public final int getHeight () {
		int h = 0;
		
		if (iconIndex != -1) h = GMIDlet.fontHeight(1)+5;
		
		if (data != null) {
			switch (kind) {	
				// A two-column row is 2 px shorter than a plain text line of the same font.
				case 7:
					h -= 2;
					// falls through
				case 0:
				case 1:
					if (data instanceof UiElement)
						return h + ((UiElement) data).getHeight();
					else if (data instanceof UiElement[])
						return h + ((UiElement[]) data)[index].getHeight();
					return h + GMIDlet.fontHeight(fontIndex);
					
				case 8:
					// Space for each row is font height plus 5.
					return h + (((String[]) data).length * (GMIDlet.fontHeight(fontIndex)+5));
					
				case 9:
					int maxH	= 0;
					UiElement[] row = (UiElement[]) data;
					for (int i=0; i<row.length; i++) {
						int childH = row[i].getHeight();
						if (childH > maxH) maxH = childH;
					}
					return h + maxH;
					
				case 4:
					int labelH = 0;
					byte[] frame;
					if (data instanceof byte[]) {
						frame = (byte[]) data;
					} else {
						// with a label, as tall as the taller of the label and the frame
						labelH = GMIDlet.fontHeight(fontIndex);
						frame = (byte[]) ((Object[]) data)[1];
					}
					// For the long frame form, the frame height is divided by byte 2 of the frame;
					// the label, if there is one, sets the minimum.
					if (frame.length == 2)
						return h + Math.max(labelH, GMIDlet.frameHeight(frame[0]));
					else
						return h + Math.max(labelH, GMIDlet.frameHeight(frame[0]) / frame[2]);

				// Sprite height spans from its top extent to its bottom extent.
				case 6:
					return h - ((Sprite)data).getTop() + ((Sprite)data).getBottom();
					
				case 10:
					// layout must run first so that getTop and getBottom describe this item's
					// glyph.
					Font.defaultFont.layout(((byte[]) data)[0], 0);
					return h + (Font.defaultFont.getTop() + Font.defaultFont.getBottom());
			}
		}
		
		if (indices != null) {
			switch (kind) {
				case 0: 
				case 1:
					return h + GMIDlet.fontHeight(fontIndex);
					
				case 8:
					return h + (indices.length * (GMIDlet.fontHeight(fontIndex)+5));
					
				default:
					return h;
			}
		}
		
		return h;
	}

	/**
	 * Kinds not listed here, including 7 and 6, measure 0 apart from the icon line.
	 */
	public final int getWidth () {
		int w = 0;
		
		switch (kind) {	
			case 0:
			case 1:
				if (data != null) {
					if (data instanceof String)
						w = GMIDlet.stringWidth(fontIndex, (String) data);
					else if (data instanceof String[]) 
						w = GMIDlet.stringWidth(fontIndex, ((String[]) data)[index]);
					else if (data instanceof UiElement)
						w = ((UiElement) data).getWidth();
					else if (data instanceof UiElement[])
						w = ((UiElement[]) data)[index].getWidth();
				} else {
					if (indices != null) {
						if ((indices.length > 1) && index < indices.length)
							w = GMIDlet.stringWidth(fontIndex, Resources.strings[indices[index]]);
						else
							w = GMIDlet.stringWidth(fontIndex, Resources.strings[indices[0]]);
					}
				}
				break;
					
			case 8:
				if (data != null) {
					String[] rows = (String[]) data;
					for (int i = 0; i < rows.length; i++)
						w = Math.max(w, GMIDlet.stringWidth(fontIndex, rows[i]));
				} else if (indices != null) {
					for (int i = 0; i < indices.length; i++)
						w = Math.max(w, GMIDlet.stringWidth(fontIndex, Resources.strings[indices[i]]));
				}
				break;
				
			case 9:
				UiElement[] row = (UiElement[]) data;
				for (int i=0; i<row.length; i++)
					w += row[i].getWidth();
				break;
				
			case 4:
				if (data != null) {
					int offset = 0;
					byte[] frame;
					if (data instanceof byte[]) {
						frame = (byte[]) data;
					} else {
						offset = GMIDlet.stringWidth(fontIndex, (String) ((Object[]) data)[0]);
						frame = (byte[]) ((Object[]) data)[1];
					}
					
					// For the long frame form, the frame width is divided by byte 1 of the frame,
					// after the label width.
					if (frame.length == 2)
						w = offset + GMIDlet.frameWidth(frame[0]);
					else
						w = offset + GMIDlet.frameWidth(frame[0]) / frame[1];
				} 
				break;
				
			case 10:
				Font.defaultFont.layout(((byte[]) data)[0], 0);
				// Width from the laid-out glyph's left and right extents, plus 4 px of padding.
				w = Font.defaultFont.getLeft() + Font.defaultFont.getRight() + 4;
		}
		
		// The icon sits on its own line, so the element is as wide as the wider of the icon and
		// the content.
		if (iconIndex != -1) 
			return Math.max(w, GMIDlet.stringWidth(1, Resources.strings[iconIndex]));
		else 
			return w;
	}
}
