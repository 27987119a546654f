import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a repeating map of 12 px tiles through a wrapped off-screen buffer, so a one-tile scroll
 * redraws only the exposed row or column.
 */
public final class TileMap {

	public int			tileX, tileY;
	private int			viewTileX, viewTileY;
	public int			mapPixelX, mapPixelY;
	public int			viewWidth, viewOffsetX;
	private final int	viewHeight;
	// --------------------------------
	private int[]	animFrames;
	private byte[]	tileIds, tileAttributes, tileCorners, tileExtra;
	private int		mapWidth, mapHeight;
	private int		minTileX, minTileY, maxTileX, maxTileY;
	private int		emptyTileFrame;	
	private int		visibleTilesX, visibleTilesY, wrapX, wrapY;
	
	public static int			tilesPerRow;	
	public static Image		tileImage;	// tile image
	static private Image			bufferImage;	
	static private Graphics			bufferGraphics;
		
	// wrap index into range [0, max)
	public static final int wrapIndex (int i, int max) { 		
	    while (i < 0)   i += max;
	    // Negative values are lifted first, e.g. wrapIndex(-1, 10) = 9 and wrapIndex(23, 10) = 3.
	    // max must be positive, or the loop never ends or the modulo throws.
	    if (i >= max)	i %= max;
	    return i;
	}

	// constructor
	public TileMap (int viewWidth, int viewHeight) {
		this.viewWidth	= viewWidth;
		this.viewHeight	= viewHeight;
	}

	// scroll to pos, returns false if the view tile did not change
	public final boolean scrollTo (int viewX, int viewY) {
		int prevViewTileX 	= viewTileX;
		int prevViewTileY 	= viewTileY;
		viewTileX			= (viewX + viewOffsetX) / 12;
		viewTileY			= viewY / 12;

		// Clamp to the range set by setBounds.
		if (viewTileX < minTileX) viewTileX = minTileX;
		if (viewTileY < minTileY) viewTileY = minTileY;
		if (viewTileX > maxTileX) viewTileX = maxTileX;
		if (viewTileY > maxTileY) viewTileY = maxTileY;

		final int scrollX				= viewTileX - prevViewTileX;
		final int scrollY				= viewTileY - prevViewTileY;
		
		if (scrollX == 0 && scrollY == 0) return false;
		
		final int maxTileIndexX			= viewTileX + visibleTilesX;
		final int maxTileIndexY			= viewTileY + visibleTilesY;

		// scrolling by one tile: shift the wrapped buffer and draw only the new row/column
		if (Math.abs(scrollX) < 2 && Math.abs(scrollY) < 2)
		{
			// wrapX/wrapY is the buffer slot holding the top-left visible tile. It must move
			// before drawTile, which places tiles relative to it.
			wrapX = wrapIndex(wrapX + scrollX, visibleTilesX);
			wrapY = wrapIndex(wrapY + scrollY, visibleTilesY);

			// fill new row/col
			if (scrollY > 0) {
				// Scrolling down exposes the bottom row, which reuses the slot the old top row
				// just left.
				for (int i = viewTileX; i < maxTileIndexX; i++) 
					drawTile(i, maxTileIndexY - 1);
			}
			if (scrollY < 0) {
				for (int i = viewTileX; i < maxTileIndexX; i++) 
					drawTile(i, viewTileY);
			}

			if (scrollX > 0) {
				for (int i = viewTileY; i < maxTileIndexY; i++) {
					drawTile(maxTileIndexX - 1, i);
				}
			}
			if (scrollX < 0) {
				for (int i = viewTileY; i < maxTileIndexY; i++) {
					drawTile(viewTileX, i);
				}
			}

			return true;
		}

		// After a jump, tile viewTileX/viewTileY is redrawn into slot 0.
		wrapX = 0; // reset wrap in X and y
		wrapY = 0;
		
		// it's a long scroll -- rebuild the whole buffer
		for (int i = viewTileX; i < maxTileIndexX; i++) 
			for (int j = viewTileY; j < maxTileIndexY; j++) 
				drawTile(i, j);

		return true;
	}

	// draw the wrapped map buffer to the screen in up to four parts
	public final void draw (int screenX, int screenY) {
		final int x		= screenX + viewOffsetX - viewTileX * 12;
		final int y		= screenY - viewTileY * 12;
		
		// right is how far the buffer reaches before wrapping. For example, 12 visible tiles,
		// wrapX 3 and x 6 give 9*12-6 = 102 px; the rest comes from the buffer's start.
		final int right = Math.min(viewWidth, (visibleTilesX - wrapX) * 12 - x);
		final int bottom = Math.min(viewHeight, (visibleTilesY - wrapY) * 12 - y);
		final int restRight = viewWidth - right;
		final int restBottom = viewHeight - bottom;

		// top-left
		if (right > 0 && bottom > 0) {
			GMIDlet.screen.setClip(0, 0, right, bottom);
			GMIDlet.screen.drawImage(bufferImage, -(x + wrapX * 12), -(y + wrapY * 12), Graphics.TOP|Graphics.LEFT);
		}

		// top-right
		if (restRight > 0 && bottom > 0) {
			GMIDlet.screen.setClip(right, 0, restRight, bottom);
			GMIDlet.screen.drawImage(bufferImage, right, -(y + wrapY * 12), Graphics.TOP|Graphics.LEFT);
		}

		// bottom-left
		if (right > 0 && restBottom > 0) {
			GMIDlet.screen.setClip(0, bottom, right, restBottom);
			GMIDlet.screen.drawImage(bufferImage, -(x + wrapX * 12), bottom, Graphics.TOP|Graphics.LEFT);
		}

		// bottom-right
		if (restRight > 0 && restBottom > 0) {
			GMIDlet.screen.setClip(right, bottom, restRight, restBottom);
			GMIDlet.screen.drawImage(bufferImage, right, bottom, Graphics.TOP|Graphics.LEFT);
		}
		
	}
	
	// draw tile to buffer
	private void drawTile (int tx, int ty) {
		
		// Map coordinates wrap, so the map repeats in both axes.
		final int id		= Sprite.toUnsigned(tileIds[wrapIndex(tx, mapWidth) + wrapIndex(ty, mapHeight) * mapWidth]);
		
		final int		bx	= wrapIndex(tx - viewTileX + wrapX, visibleTilesX) * 12;
		final int		by	= wrapIndex(ty - viewTileY + wrapY, visibleTilesY) * 12;		
		
		// Id 1 uses frame 0, id 2 frame 1, and id 5 frame animFrames[2]+2.
		int frame = id - 1;
		if (id == 0) frame = emptyTileFrame; // 0 is empty
		else if (id > 2) frame = animFrames[id-3] + 2; // 3 is first animated tile
		
		bufferGraphics.setClip(bx, by, 12, 12);
		// With 8 tiles per row, frame 19 sits at column 3, row 2, so the image is shifted by (36,
		// 24) under the 12x12 clip.
		bufferGraphics.drawImage(tileImage, bx - (frame % tilesPerRow) * 12, by - (frame / tilesPerRow) * 12, Graphics.TOP|Graphics.LEFT);
	}

	// collision
	
	// return flags for given pixel position on map
	public final int getTileFlags (int px, int py) {
		int flags = 0;		

		final int tileX = (px + viewOffsetX) / 12;
		final int tileY = py / 12;

		if (!isInBounds(tileX, tileY)) return 0;
		
		final int wrappedTileX	= wrapIndex(tileX, mapWidth);
		final int wrappedTileY	= wrapIndex(tileY, mapHeight);
		final int tileIndex		= Sprite.toUnsigned(tileIds[wrappedTileX + wrappedTileY * mapWidth]);
		
		// if there's corner attribute for this tile: 2 bits per quarter
		byte corner = tileCorners[tileIndex];
		if (corner != 0) {
			// Pixel inside the tile (0..11); quarters split at 6.
			final int inTileX = wrapIndex(px + viewOffsetX - wrappedTileX * 12, 12); 
			final int inTileY = wrapIndex(py - wrappedTileY * 12, 12);
			// check 4 corners
			if (inTileX < 6 && inTileY < 6) 
				flags |= corner & 3; 
			corner = (byte) (corner >> 2);
			if (inTileX >= 6 && inTileY < 6) 
				flags |= (corner & 3);
			corner = (byte) (corner >> 2);
			if (inTileX < 6 && inTileY >= 6) 
				flags |= (corner & 3);
			corner = (byte) (corner >> 2);
			if (inTileX >= 6 && inTileY >= 6) 
				flags |= (corner & 3);
		} else { // if there isn't corner, just consider attribute
			flags = (tileAttributes[tileIndex] & (127));
		}

		return flags;
	}
	
	// collect flags of the tiles under the sprite's bounding box and add them to the sprite
	public final int applyFlagsTo (Sprite sprite, boolean dirH) {
		int flags = 0;

		int sx =  sprite.x + viewOffsetX;
		final int sy = sprite.y;
		
		// bounding box in tiles
		final int lx = (sx - sprite.getLeft()) / 12;
		final int rx = (sx + sprite.getRight()) / 12;
		final int ty = (sy - sprite.getTop()) / 12;
		final int by = (sy + sprite.getBottom()) / 12;
		// bounding box in half tiles
		final int lx6 = (sx - sprite.getLeft()) / 6;
		final int rx6 = (sx + sprite.getRight()) / 6;
		final int ty6 = (sy - sprite.getTop()) / 6;
		final int by6 = (sy + sprite.getBottom()) / 6;
		
		// iterate all tiles within bounding box		
		for (int i = lx; i <= rx; i++) { // i : x
			for (int j = ty; j <= by; j++) { // j : y
				if (!isInBounds(i, j)) continue;
				
				// Leaves the public tileX/tileY at the last tile visited.
				tileX = wrapIndex(i, mapWidth);
	            tileY = wrapIndex(j, mapHeight);
	            final int tileIndex = Sprite.toUnsigned(tileIds[tileX + tileY * mapWidth]);
	            
	            byte corner = tileCorners[tileIndex];
	            if (corner != 0) {
	            	// Half-tile coordinates of this tile's top-left quarter; each quarter counts
	            	// if it lies inside the sprite's half-tile box.
	            	final int halfX = i * 2;
	            	final int halfY = j * 2;
	            			
					// check 4 corners
					if (halfY >= ty6 && halfY <= by6 && halfX >= lx6 && halfX <= rx6) flags |= (corner & 3);
					corner = (byte) (corner >> 2);
					if (halfY >= ty6 && halfY <= by6 && halfX+1 >= lx6 && halfX+1 <= rx6) flags |= (corner & 3);
					corner = (byte) (corner >> 2);
					if (halfY+1 >= ty6 && halfY+1 <= by6 && halfX >= lx6 && halfX <= rx6) flags |= (corner & 3);
					corner = (byte) (corner >> 2);
					if (halfY+1 >= ty6 && halfY+1 <= by6 && halfX+1 >= lx6 && halfX+1 <= rx6) flags |= (corner & 3);
	            } else {
	            	flags |= (tileAttributes[tileIndex]);
	            }
			}
		}
				
		// Existing sprite flags are kept; clearing them is up to the caller.
		sprite.flags |= flags; // set flags to sprite
		
		return flags;
	}

	// load map from stream
	public final void load (DataInputStream ds) throws IOException {		
			
		// map size in tiles
		mapWidth = ds.readShort();
		mapHeight = ds.readShort();
		tileIds = new byte[mapWidth * mapHeight];						
		ds.readFully(tileIds);
		
		int animTiles = Sprite.toUnsigned(ds.readByte());
		final int animFramesNum = Sprite.toUnsigned(ds.readByte()) + 1;
		
		// 144 = 12*12, so this is the image's last frame, which is kept blank for empty tiles; e.g.
		// 96x48 px gives 31.
		emptyTileFrame = (tileImage.getWidth() * tileImage.getHeight()) / 144 - 1;
		
		animFrames = new int[animFramesNum];
				
		for (; animTiles > 0; animTiles--) {
			// Both the frame and the tile id are stored with an offset of 3.
			int startFrame = ds.readShort() - 3;
			int tileID = Sprite.toUnsigned(ds.readByte()) - 3;
			animFrames[tileID] = startFrame;
		}
		
		byte defaultAttributeValue = ds.readByte();
		
		// Attribute tables cover ids 0 up to animFramesNum + 2.
		tileAttributes	= new byte[animFramesNum + 3];
		tileCorners 	= new byte[animFramesNum + 3];
		tileExtra		= new byte[animFramesNum + 3];

		// set default attribute value for all frames
        for (int i = tileAttributes.length-1; i >= 0; i--) {
            tileAttributes[i] = defaultAttributeValue;
        }
        
        // tiles 0, 1 and 2 have no attributes
        tileAttributes[0] = 0;
        tileAttributes[1] = 0;
        tileAttributes[2] = 0;

        // set custom attributes for some tiles
        int numAttribs = ds.readShort();
        while (numAttribs-- > 0) {
            int tileID 	= Sprite.toUnsigned(ds.readByte());
            byte attr	= ds.readByte();
            // Ids must be below the table length, or the array store throws.
            tileAttributes[tileID] = attr;
        }

        // set custom corner attributes for some tiles
        numAttribs = ds.readShort();
        while (numAttribs-- > 0) {
            int tileID = Sprite.toUnsigned(ds.readByte());
            byte attr = ds.readByte();
            tileCorners[tileID] = attr;
        }

        // set custom extra attributes
        numAttribs = ds.readShort();
        while (numAttribs-- > 0) {
            int tileID = Sprite.toUnsigned(ds.readByte());
            byte attr = ds.readByte();
            tileExtra[tileID] = attr;
        }		
		
	} // load map

	// set position bounds for this tile map
	public final void setBounds (int minX, int minY, int maxX, int maxY) {

		// These are tile counts: with minX 0, maxX 2 and mapWidth 40, width is 80 tiles and
		// mapPixelX 960.
		int widthTiles			= (maxX - minX) * mapWidth;
		int heightTiles			= (maxY - minY) * mapHeight;
		
		mapPixelX 			= widthTiles * 12;
		mapPixelY 			= heightTiles * 12;
		
		// Covers the view plus a partial tile; a 176 px view gives 183/12+1 = 16. Must match the
		// size in createBuffer.
		visibleTilesX			= (viewWidth + 6 + 1) / 12 + 1;
		visibleTilesY			= (viewHeight + 6 + 1) / 12 + 1;
		
		// Smaller maps show no more tiles than they have.
		if (visibleTilesX > widthTiles) visibleTilesX = widthTiles;
		if (visibleTilesY > heightTiles) visibleTilesY = heightTiles;
				
		minTileX					= minX * mapWidth;
		minTileY					= minY * mapHeight;
		maxTileX					= maxX * mapWidth - visibleTilesX;
		maxTileY					= maxY * mapHeight - visibleTilesY;

		// Any real position is then more than one tile away, so the next scrollTo rebuilds the
		// whole buffer.
		viewTileX	= -1073741824; // forces a full redraw on the next scroll
		
	}
	
	private boolean isInBounds(int x, int y) {
		// Valid tiles run from the minimum up to, but excluding, the last view start plus the
		// visible count.
		if (x < minTileX || x >= maxTileX + visibleTilesX) return false;
		if (y < minTileY || y >= maxTileY + visibleTilesY) return false;
		return true;
	}
	
	// x of the nearest blocking tile (attribute 0x20) around the given point, Integer.MAX_VALUE if none
	public final int findBlockingX (int px, int py) {
		int blocking = Integer.MAX_VALUE;

		int tileX = (px + viewOffsetX) / 12;
			
		// pixel specified is outside the map bounds - return number MAX
		if (!isInBounds(tileX, py / 12)) return blocking;

		// check adjoining tiles
		int tileY = py / 12;
		tileY = wrapIndex(tileY, mapHeight);
		final int pTileY = tileY * mapWidth;
		// Checks the tiles left, centre and right in that order; the first with bit 0x20 gives its
		// centre x (+6) in view pixels.
		for (int i = tileX - 1; i <= tileX + 1; i++) {
			if ((tileAttributes[Sprite.toUnsigned(tileIds[wrapIndex(i, mapWidth) + pTileY])] & 32) != 0) {
				blocking = i * 12 - viewOffsetX + 6;
				break;
			}
		}

		return blocking;
	}

	// create graphics buffer for tile map
	public static final void createBuffer (int viewWidth, int viewHeight) {
		// Uses the same tile-count formula as setBounds. Must run before load, which reads
		// tileImage.
		bufferImage	= Image.createImage(((viewWidth + 6 + 1) / 12 + 1) * 12, ((viewHeight + 6 + 1) / 12 + 1) * 12);
		bufferGraphics 	= bufferImage.getGraphics();
		tileImage 		= GMIDlet.images[6]; 
		tilesPerRow 	= tileImage.getWidth() / 12;
	}
}
