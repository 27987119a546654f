import javax.microedition.lcdui.Graphics;

// An animation of equal frames side by side in one image; its position is its top-left corner
public final class Sprite {

	public int			x, y;
	public int			flags;		// tile flags collected by TileMap.applyFlagsTo
	public boolean		active;		// only an active sprite animates
	private final int	image, frames;
	private int			frame;

	// animation cut from GMIDlet.images[image] into the given number of frames
	public Sprite (int image, int frames) {
		this.image	= image;
		this.frames	= frames;
	}

	// byte read as 0..255
	public static final int toUnsigned (byte b) {
		return b & 0xFF;
	}

	// extents from the position to the outermost pixels
	public final int getLeft () {
		return 0;
	}

	public final int getTop () {
		return 0;
	}

	public final int getRight () {
		return GMIDlet.frameWidth(image) / frames - 1;
	}

	public final int getBottom () {
		return GMIDlet.frameHeight(image) - 1;
	}

	// back to the first frame
	public final void reset () {
		frame = 0;
	}

	// next animation frame
	public final void update () {
		if (active) frame = (frame + 1) % frames;
	}

	// draw the current frame on GMIDlet.screen with its top-left corner at x, y
	public final void draw (int x, int y) {
		GMIDlet.drawFrame(image, x, y, frames, 1, frame, Graphics.TOP|Graphics.LEFT);
	}
}
