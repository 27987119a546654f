import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game's MIDlet: loads the images, the string table and the map, and shows one canvas with
 * two screens, the menu scene and the scrolling map.
 */
public final class GMIDlet extends MIDlet {

	public static Graphics		screen;		// what the map, the sprites and the texts paint on
	public static Image[]		images;		// 0 sprite, 1 item glyphs, 6 tile set
	private static final Font[]	fonts	= {	// text fonts 0 and 1
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
	};
	// --------------------------------
	private final View	view	= new View();
	private final Timer	timer	= new Timer();

	public final void startApp () throws MIDletStateChangeException {
		final int w = view.getWidth(), h = view.getHeight();
		try {
			images		= new Image[7];
			images[0]	= Image.createImage("/sprite.png");
			images[1]	= Image.createImage("/items.png");
			images[6]	= Image.createImage("/tiles.png");
			Resources.load();
			TileMap.createBuffer(w, h);
			view.map	= new TileMap(w, h);
			view.map.load(new DataInputStream(getClass().getResourceAsStream("/map.bin")));
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.toString());
		}
		view.map.setBounds(0, 0, 2, 2); // the map repeats twice each way

		final UiElement play	= new UiElement(0, 1);
		play.iconIndex			= 7;
		final UiElement sound	= new UiElement(0, new int[] {2, 3}, null);
		sound.index				= 1;
		view.menu = new Scene(new UiElement[] {
			new UiElement(1, 0),
			play,
			sound,
			new UiElement(8, -1, new String[] {Resources.strings[4], Resources.strings[5]}),
			new UiElement(7, Resources.strings[6], "1200", w - 8),
			new UiElement(9, -1, new UiElement[] {
				new UiElement(4, -1, new byte[] {0, 4, 1, 1, Graphics.TOP|Graphics.LEFT}),
				new UiElement(10, -1, new byte[] {2})
			}),
			new UiElement(6, -1, new Sprite(0, 4))
		});
		Display.getDisplay(this).setCurrent(view);

		// about ten frames a second for the menu's animation
		timer.schedule(new TimerTask() {
			public final void run () {
				view.menu.dirty = true;
				view.repaint();
			}
		}, 100, 100);
	}

	public final void pauseApp () {
	}

	public final void destroyApp (boolean unconditional) {
		timer.cancel();
	}

	// text fonts
	public static final int fontHeight (int font) {
		return fonts[font].getHeight();
	}

	public static final int stringWidth (int font, String s) {
		return fonts[font].stringWidth(s);
	}

	// draw s on screen at x, y by a Graphics anchor
	public static final void drawString (int font, String s, int x, int y, int anchor) {
		screen.setFont(fonts[font]);
		screen.drawString(s, x, y, anchor);
	}

	// images as frames: the whole image, or one of cols x rows equal frames counted row by row
	public static final int frameWidth (int image) {
		return images[image].getWidth();
	}

	public static final int frameHeight (int image) {
		return images[image].getHeight();
	}

	public static final void drawFrame (int image, int x, int y, int anchor) {
		screen.drawImage(images[image], x, y, anchor);
	}

	public static final void drawFrame (int image, int x, int y, int cols, int rows, int frame, int anchor) {
		final int w = frameWidth(image) / cols, h = frameHeight(image) / rows;
		screen.drawRegion(images[image], frame % cols * w, frame / cols * h, w, h, 0, x, y, anchor);
	}

	// the one canvas: the menu scene, or the map while onMap
	static final class View extends Canvas {

		Scene		menu;
		TileMap		map;
		boolean		onMap;
		int			viewX, viewY;	// map pixel at the view's top-left corner

		protected final void paint (Graphics g) {
			screen = g;
			g.setClip(0, 0, getWidth(), getHeight());
			if (onMap) {
				map.scrollTo(viewX, viewY);
				map.draw(viewX, viewY);
			} else {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				menu.paint(g, getWidth());
			}
		}

		// FIRE switches screens; the arrows move the selection, or the view by half a tile
		protected final void keyPressed (int keyCode) {
			final int action = getGameAction(keyCode);
			if (action == FIRE) onMap = !onMap;
			else if (!onMap && action == UP)	menu.moveSelection(-1);
			else if (!onMap && action == DOWN)	menu.moveSelection(1);
			else if (onMap) {
				if (action == LEFT)		viewX -= 6;
				if (action == RIGHT)	viewX += 6;
				if (action == UP)		viewY -= 6;
				if (action == DOWN)		viewY += 6;
				viewX = Math.max(0, Math.min(viewX, map.mapPixelX - getWidth()));
				viewY = Math.max(0, Math.min(viewY, map.mapPixelY - getHeight()));
			}
			repaint();
		}
	}
}
