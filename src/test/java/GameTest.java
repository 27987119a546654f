import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game's jobs, with the real MIDlet started by MicroEmulator's headless host
public class GameTest {

	static GMIDlet		midlet;
	static GMIDlet.View	view;

	@BeforeClass
	public static void start () throws Throwable {
		Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
		midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
		onEvents(() -> view = (GMIDlet.View) Display.getDisplay(midlet).getCurrent());
	}

	// run on the emulator's event thread, where no paint of the game's own comes in between
	static void onEvents (final ThrowingRunnable r) throws Throwable {
		final Throwable[]		thrown	= {null};
		final CountDownLatch	done	= new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		done.await();
		if (thrown[0] != null) throw thrown[0];
	}

	static void press (int gameAction) {
		view.keyPressed(view.getKeyCode(gameAction));
	}

	// a map in TileMap.load's format, w tiles wide, ids as digits row by row: ids 3 to 5 take
	// frames 7 to 9, 5 blocks (0x20), 4 has corners 1, 2, 0, 3 and the others above 2 flag 1
	static TileMap load (int w, String ids) throws IOException {
		final ByteArrayOutputStream	bytes	= new ByteArrayOutputStream();
		final DataOutputStream		out		= new DataOutputStream(bytes);
		out.writeShort(w);
		out.writeShort(ids.length() / w);
		for (int i = 0; i < ids.length(); i++) out.writeByte(ids.charAt(i) - '0');
		out.writeByte(3);
		out.writeByte(2);
		for (int id = 3; id <= 5; id++) {
			out.writeShort(id + 5);
			out.writeByte(id);
		}
		out.write(new byte[] {1, 0, 1, 5, 0x20, 0, 1, 4, (byte) (1 | 2 << 2 | 3 << 6), 0, 0});
		final TileMap map = new TileMap(view.getWidth(), view.getHeight());
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return map;
	}

	// colour of frame f in the tile set that the drawing tests put in place of the blank one
	static int colour (int f) {
		return 0x102030 + f * 0x050709;
	}

	// put the coloured tile set in place, and return a shot of the view size that screen paints on
	static Image colourTiles () {
		final int[] tiles = new int[96 * 48];
		for (int i = 0; i < tiles.length; i++) tiles[i] = 0xFF000000 | colour(i / 96 / 12 * 8 + i % 96 / 12);
		GMIDlet.images[6] = Image.createRGBImage(tiles, 96, 48, false);
		TileMap.createBuffer(view.getWidth(), view.getHeight());
		final Image shot = Image.createImage(view.getWidth(), view.getHeight());
		GMIDlet.screen = shot.getGraphics();
		return shot;
	}

	// check that shot shows the map of ids, w tiles wide, from map pixel x, y on
	static void assertShows (Image shot, int w, String ids, int x, int y) {
		final int	sw	= shot.getWidth();
		final int[]	px	= pixels(shot);
		for (int i = 0; i < px.length; i++) {
			final int id = ids.charAt((x + i % sw) / 12 % w + (y + i / sw) / 12 % (ids.length() / w) * w) - '0';
			assertEquals("pixel " + i, colour(id == 0 ? 31 : id < 3 ? id - 1 : id + 4), px[i] & 0xFFFFFF);
		}
	}

	static int[] pixels (Image shot) {
		final int[] px = new int[shot.getWidth() * shot.getHeight()];
		shot.getRGB(px, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		return px;
	}

	@Test
	public void startShowsTheMenuOverTheLoadedMap () {
		assertFalse(view.onMap);
		assertEquals("Tile Map", Resources.strings[0]);
		// the 20 x 15 tile map, repeated twice each way
		assertEquals(480, view.map.mapPixelX);
		assertEquals(360, view.map.mapPixelY);
	}

	@Test
	public void menuPaintsAndSelectsOnlySelectableElements () throws Throwable {
		onEvents(() -> {
			for (int i = 0; i < 3; i++) press(Canvas.UP);
			assertEquals(1, view.menu.selected);	// the title above is not selectable
			final int top = barTop();
			for (int i = 0; i < 3; i++) press(Canvas.DOWN);
			assertEquals(3, view.menu.selected);	// nothing below the multi-line text is
			assertTrue(barTop() > top);
			assertFalse(view.menu.dirty);
		});
	}

	// top of the selection bar in a paint of the view, at its right edge where no text reaches
	static int barTop () {
		final Image shot = Image.createImage(view.getWidth(), view.getHeight());
		view.menu.dirty = true;
		view.paint(shot.getGraphics());
		final int[] px = pixels(shot);
		for (int y = 0; y < shot.getHeight(); y++) if ((px[(y + 1) * shot.getWidth() - 1] & 0xFFFFFF) == 0xB0C8FF) return y;
		return -1;
	}

	@Test
	public void arrowsScrollTheMapByHalfTilesWithinItsBounds () throws Throwable {
		onEvents(() -> {
			press(Canvas.FIRE);
			assertTrue(view.onMap);
			press(Canvas.LEFT);
			press(Canvas.UP);
			for (int i = 0; i < 3; i++) press(Canvas.RIGHT);
			press(Canvas.DOWN);
			assertEquals(18, view.viewX);
			assertEquals(6, view.viewY);
			for (int i = 0; i < 100; i++) press(Canvas.RIGHT);
			assertEquals(480 - view.getWidth(), view.viewX);
			view.paint(Image.createImage(view.getWidth(), view.getHeight()).getGraphics());
			press(Canvas.FIRE);
			assertFalse(view.onMap);
		});
	}

	@Test
	public void scrollingByTilesDrawsWhatAFullRedrawDraws () throws Throwable {
		onEvents(() -> {
			final Image		shot	= colourTiles();
			final String	ids		= "1234" + "5143" + "2211";
			final TileMap	map		= load(4, ids);
			map.setBounds(0, 0, 6, 6);
			// half a tile at a time right and down, one step back, then a jump
			final int[] path = {0, 6, 12, 18, 24, 30, 36, 42, 48, 54, 60, 54, 0};
			for (int i = 0; i < path.length; i++) {
				final int x = path[i], y = path[i] / 2 + i % 2 * 6;
				map.scrollTo(x, y);
				map.draw(x, y);
				assertShows(shot, 4, ids, x, y);
			}
		});
	}

	@Test
	public void collisionQueriesReadTileFlagsAndCorners () throws Throwable {
		final TileMap map = load(4, "1234" + "5143" + "2211");
		map.setBounds(0, 0, 6, 6);
		assertEquals(1, map.getTileFlags(29, 5));		// id 3: the default flag
		assertEquals(2, map.getTileFlags(42, 5));		// id 4: its corners by quarter
		assertEquals(3, map.getTileFlags(42, 6));
		final Sprite sprite = new Sprite(0, 4);		// 12 x 12
		sprite.x		= 42;
		sprite.y		= 6;
		sprite.flags	= 0x40;
		// over the bottom right quarter of id 4, and ids 1, 3 and 5
		assertEquals(0x23, map.applyFlagsTo(sprite, true));
		assertEquals(0x63, sprite.flags);
		assertEquals(6, map.findBlockingX(18, 18));		// id 5 left of id 1
	}

	@Test
	public void tileMapQueriesHoldInEveryRepeatAndOffset () throws Throwable {
		onEvents(() -> {
			final TileMap map = load(4, "1234" + "5143" + "2211");
			map.setBounds(0, 0, 6, 6);
			// findBlockingX wraps the neighbours and gives x in view pixels in any repeat
			assertEquals(Integer.MAX_VALUE, map.findBlockingX(5, 5));
			assertEquals(54, map.findBlockingX(66, 18));
			// applyFlagsTo counts corner quarters in the second repeat too
			final Sprite sprite = new Sprite(0, 4);
			sprite.x	= 42 + 48;
			sprite.y	= 6;
			assertEquals(0x23, map.applyFlagsTo(sprite, true));
			// getTileFlags finds the quarter with viewOffsetX too
			map.viewOffsetX = 6;
			assertEquals(2, map.getTileFlags(36, 5));
			map.viewOffsetX = 0;
			// setBounds starts the rows at minY map heights
			map.setBounds(0, 1, 1, 3);
			assertEquals(1, map.getTileFlags(29, 41));
			// an empty tile draws the tile set's last frame, also after a one-tile scroll
			final Image		shot	= colourTiles();
			final String	ids		= "1034" + "5103" + "2210";
			final TileMap	empty	= load(4, ids);
			empty.setBounds(0, 0, 6, 6);
			for (int x = 0; x <= 12; x += 12) {
				empty.scrollTo(x, 0);
				empty.draw(x, 0);
				assertShows(shot, 4, ids, x, 0);
			}
		});
	}

	@Test
	public void uiElementsPaintAndMeasureEveryForm () throws Throwable {
		onEvents(() -> {
			// kind 8 from the string table paints and measures as from its strings
			final UiElement	rows		= new UiElement(8, -1, new String[] {Resources.strings[4], Resources.strings[5]});
			final UiElement	indexed		= new UiElement(8, new int[] {4, 5}, null);
			assertArrayEquals(paint(rows), paint(indexed));
			assertEquals(rows.getWidth(), indexed.getWidth());
			// kind 4 with a label paints and measures as a row of the label and the frame
			final byte[]	frame		= {0, 4, 1, 1, Graphics.TOP|Graphics.LEFT};
			final UiElement	labelled	= new UiElement(4, -1, new Object[] {"Score", frame});
			final UiElement	row			= new UiElement(9, -1, new UiElement[] {new UiElement(1, -1, "Score"), new UiElement(4, -1, frame)});
			assertArrayEquals(paint(row), paint(labelled));
			assertEquals(row.getHeight(), labelled.getHeight());
			// an icon line over a wrapped element counts in font 1, and the origin moves back
			final UiElement wrapper = new UiElement(0, -1, new UiElement(1, 0));
			wrapper.iconIndex = 7;
			paint(wrapper);
			assertEquals(0, GMIDlet.screen.getTranslateY());
			assertEquals(2 * GMIDlet.fontHeight(1) + 5, wrapper.getHeight());
		});
	}

	// the pixels of e painted on a blank image of the view's size
	static int[] paint (UiElement e) {
		final Image shot = Image.createImage(view.getWidth(), view.getHeight());
		GMIDlet.screen = shot.getGraphics();
		e.paint(GMIDlet.screen, Graphics.TOP|Graphics.LEFT);
		return pixels(shot);
	}
}
