import javax.microedition.lcdui.Graphics;

// The game's own glyph font: item glyphs of equal size side by side in one image
public final class Font {

	public static final Font	defaultFont	= new Font(1, 4);	// item glyphs of GMIDlet.images[1]
	private final int	image, glyphs;
	private int			left, right;	// extents of the last layout

	// font cut from GMIDlet.images[image] into the given number of glyphs
	private Font (int image, int glyphs) {
		this.image	= image;
		this.glyphs	= glyphs;
	}

	// lay out item with its left edge at pen x; extents are measured from the pen's origin
	public final void layout (byte item, int x) {
		left	= -x;
		right	= x + GMIDlet.frameWidth(image) / glyphs;
	}

	public final int getLeft () {
		return left;
	}

	public final int getRight () {
		return right;
	}

	// glyphs hang down from the line's top
	public final int getTop () {
		return 0;
	}

	public final int getBottom () {
		return GMIDlet.frameHeight(image);
	}

	// draw item of the default font with its top-left corner at x, y
	public static final void drawItem (int x, int y, byte item) {
		GMIDlet.drawFrame(defaultFont.image, x, y, defaultFont.glyphs, 1, Sprite.toUnsigned(item), Graphics.TOP|Graphics.LEFT);
	}
}
