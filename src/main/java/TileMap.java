/*
 * Draws a tile map from /m/<mapId>.hy through a wrap-around offscreen buffer a little larger than
 * the 320 by 240 view. load reads the map size, two interleaved tile layers, a tile type grid and
 * both tilesets, creates the buffer once and marks it dirty. scrollTo then either rebuilds the
 * whole buffer or draws only the strips that scrolling exposes, and drawBackground copies the
 * buffer to the screen in up to four pieces to undo the wrap. On level 0 the buffer is skipped and
 * tileset1 is drawn directly at the camera. load has to run before scrollTo and drawBackground.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class TileMap {

    private static TileMap instance;

    /**
     * Static, and set to 16 in both the constructor and load.
     */
    public static byte tileWidth;

    private static byte tileHeight;

    private javax.microedition.lcdui.Image tileset2;

    private javax.microedition.lcdui.Image buffer;

    /**
     * viewX and viewY are the top-left corner of the view in map pixels.
     */
    private int viewY;

    /**
     * How far the view may move past offsetX or offsetY before scrollTo draws a new column or row;
     * two tiles.
     */
    private int scrollMarginX;

    private int scrollMarginY;

    private javax.microedition.lcdui.Graphics bufferGraphics;

    public String tileset1Name;

    public String tileset2Name;

    private int mapRows;

    public int pixelWidth;

    public int pixelHeight;

    private int tilesPerRowA;

    private int tilesPerRowB;

    /**
     * offsetX and offsetY are the tile-aligned map pixel where the buffer contents start; taken
     * modulo the buffer size they give its wrapped position inside the buffer.
     */
    private int offsetX;

    private int offsetY;

    private int viewW;

    private int viewH;

    /**
     * With 16-pixel tiles, tilesWide is (320 + 8) / 16 + 2 = 22 and tilesTall is (240 + 8) / 16 +
     * 2 = 17, so the buffer is 352 by 272.
     */
    private int bufW;

    private int bufH;

    private javax.microedition.lcdui.Image tileset1;

    private int mapCols;

    /**
     * Two bytes per cell in row-major order, layer 0 first and layer 1 second.
     */
    private byte[] tileData;

    /**
     * One byte per cell in row-major order, read back by getTileType.
     */
    private byte[] tileTypes;

    public byte mapId;

    private int tilesWide;

    private int tilesTall;

    private int viewX;

    /**
     * Forces scrollTo to rebuild the whole buffer on its next call.
     */
    private boolean dirty = true;

    private TileMap() {
        tileWidth = 16;
        tileHeight = 16;
    }

    private int bufferOffsetY() {
        return offsetY % bufH;
    }

    private int visibleCols() {
        // Example: offsetX 64 in a 352-wide buffer gives (352 - 64) / 16 = 18 tiles before the
        // wrap.
        return (bufW - offsetX % bufW) / tileWidth;
    }

    // The low six bits of a tile byte are the tileset index; 63 means no tile.
    private void drawTile(javax.microedition.lcdui.Graphics g, int layer, int row, int col, int dx, int dy) {
        // Cells off the map draw nothing, so the buffer keeps whatever it held there.
        if (row < 0 || row >= mapRows || col < 0 || col >= mapCols) {
            return;
        }
        byte tile;
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            switch (layer) {
                case 0:
                    // + binds tighter than <<, so this reads index (mapCols * row + col) * 2.
                    tile = tileData[(mapCols * row + col << 1)];
                    break;
                case 1:
                    tile = tileData[(mapCols * row + col << 1) + 1];
                    break;
                default:
                    tile = 0;
                    break;
            }
        } else {
            tile = 0;
        }
        byte index = (byte) (tile & 63);
        switch (layer) {
            case 0:
                // An empty ground cell is painted black, while an empty layer 1 cell draws nothing
                // so the ground shows through.
                if (index == 63) {
                    g.setColor(0);
                    UiRenderer.fillColorRect(g, 0, dx, dy, tileWidth, tileHeight);
                    return;
                }
                // Example: index 10 with 8 tiles per row takes the source tile at x 32, y 16.
                UiRenderer.drawClippedImage(g, tileset1,
                        index % tilesPerRowA * tileWidth, index / tilesPerRowA * tileHeight,
                        tileWidth, tileHeight, getFlipMode(tile), dx, dy);
                return;
            case 1:
                if (index != 63) {
                    UiRenderer.drawClippedImage(g, tileset2,
                            index % tilesPerRowB * tileWidth, index / tilesPerRowB * tileHeight,
                            tileWidth, tileHeight, getFlipMode(tile), dx, dy);
                    return;
                }
        }
    }

    private void drawClipped(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image src, int sx, int sy, int rawW, int rawH, int flip, int dx, int dy) {
        int sw;
        int sh;
        // A width or height of zero or less is passed when the view does not wrap on that axis, so
        // that piece is skipped.
        if (rawW <= 0 || rawH <= 0) {
            return;
        }
        sw = rawW > viewW ? viewW : rawW;
        sh = rawH > viewH ? viewH : rawH;
        UiRenderer.drawBackgroundClipped(g, src, sx, sy, sw, sh, 0, dx, dy);
    }

    // The buffer wraps around, so a column is drawn in two parts.
    private void drawColumn(int col, int startRow, int count, int dx, int dy) {
        for (int i = 0; i < count; i++) {
            int sy = dy + tileHeight * i;
            drawTile(bufferGraphics, 0, startRow + i, col, dx, sy);
            drawTile(bufferGraphics, 1, startRow + i, col, dx, sy);
        }
        for (int i = count; i < tilesTall; i++) {
            int sy = (i - count) * tileHeight;
            drawTile(bufferGraphics, 0, startRow + i, col, dx, sy);
            drawTile(bufferGraphics, 1, startRow + i, col, dx, sy);
        }
    }

    /**
     * The first count tiles run from dx to the buffer's right edge, and the rest continue from x
     * 0.
     */
    private void drawRow(int startCol, int row, int count, int dx, int dy) {
        for (int i = 0; i < count; i++) {
            int sx = dx + tileWidth * i;
            drawTile(bufferGraphics, 0, row, startCol + i, sx, dy);
            drawTile(bufferGraphics, 1, row, startCol + i, sx, dy);
        }
        for (int i = count; i < tilesWide; i++) {
            int sx = (i - count) * tileWidth;
            drawTile(bufferGraphics, 0, row, startCol + i, sx, dy);
            drawTile(bufferGraphics, 1, row, startCol + i, sx, dy);
        }
    }

    private int getTileX() {
        return offsetX / tileWidth;
    }

    // Bits 7 and 6 of a tile byte select the flip transform.
    private static int getFlipMode(int tile) {
        // Bit 7 alone gives 1, bit 6 alone gives 2, both give 3 and neither gives 0.
        return (tile & 128) != 0
                ? (tile & 64) != 0 ? 3 : 1
                : (tile & 64) != 0 ? 2 : 0;
    }

    private int getTileY() {
        return offsetY / tileHeight;
    }

    private int bufferOffsetX() {
        return offsetX % bufW;
    }

    private int visibleRows() {
        return (bufH - offsetY % bufH) / tileHeight;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    // Large jumps redraw the whole buffer; small moves only draw the newly exposed rows and columns.
    public final void scrollTo(int targetX, int targetY) {
        // Estimates the pixels to redraw from the horizontal move times the buffer height plus the
        // vertical move times its width; with a 352 by 272 buffer, any horizontal jump above 352
        // pixels forces a rebuild.
        int area = Math.abs(targetX - viewX) * bufH + Math.abs(targetY - viewY) * bufW;
        if (area > bufH * bufW) {
            dirty = true;
        }
        if (dirty) {
            rebuild(targetX, targetY);
            dirty = false;
            return;
        }
        viewX = targetX;
        viewY = targetY;
        // The column at offsetX + bufW lands in the buffer slot of the leftmost column, since
        // (offsetX + bufW) % bufW equals offsetX % bufW, and only then does offsetX advance.
        if (viewX > offsetX + scrollMarginX) {
            while (viewX > offsetX + scrollMarginX) {
                drawColumn((offsetX + bufW) / tileWidth, getTileY(), visibleRows(), bufferOffsetX(), bufferOffsetY());
                offsetX += tileWidth;
            }
        } else if (viewX < offsetX) {
            // Scrolling left steps offsetX back first, so the new leftmost column is drawn into
            // its own slot.
            do {
                offsetX -= tileWidth;
                drawColumn(getTileX(), getTileY(), visibleRows(), bufferOffsetX(), bufferOffsetY());
            } while (viewX < offsetX);
        }
        if (viewY > offsetY + scrollMarginY) {
            while (viewY > offsetY + scrollMarginY) {
                // The row just below the buffer's contents reuses the slot of the top row, the
                // same way as the column case.
                int row = (offsetY + bufH) / tileHeight;
                drawRow(getTileX(), row, visibleCols(), bufferOffsetX(), bufferOffsetY());
                offsetY += tileHeight;
            }
        } else if (viewY < offsetY) {
            do {
                offsetY -= tileHeight;
                drawRow(getTileX(), getTileY(), visibleCols(), bufferOffsetX(), bufferOffsetY());
            } while (offsetY > viewY);
        }
    }

    public final byte getTileType(int col, int row) {
        // Returns -2 for any cell outside the map.
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return -2;
        }
        return tileTypes[mapCols * row + col];
    }

    public final void drawBackground(javax.microedition.lcdui.Graphics g, int x, int y) {
        // sx and sy are where the view begins inside the wrapped buffer, e.g. viewX 100 gives sx
        // 100, w 252 and a right piece 68 pixels wide taken from buffer x 0 and drawn at screen x
        // 252.
        int sx = viewX % bufW;
        int sy = viewY % bufH;
        int w = bufW - sx;
        int h = bufH - sy;
        if (GameDataLoader.currentLevel == 0) {
            if (tileset1 != null) {
                g.setClip(0, 0, 320, 240);
                // Level 0 draws tileset1 whole at the camera offset and a second copy with
                // transform 1 immediately to its right.
                g.drawImage(tileset1, -BattleScene.cameraX, -BattleScene.cameraY, 0);
                UiRenderer.drawBackgroundClipped(g, tileset1, 0, 0,
                        tileset1.getWidth(), tileset1.getHeight(), 1,
                        tileset1.getWidth() - BattleScene.cameraX, -BattleScene.cameraY);
            }
            return;
        }
        drawClipped(g, buffer, sx, sy, w, h, 0, 0, 0);
        drawClipped(g, buffer, 0, sy, viewW - w, h, 0, w, 0);
        drawClipped(g, buffer, sx, 0, w, viewH - h, 0, 0, h);
        drawClipped(g, buffer, 0, 0, viewW - w, viewH - h, 0, w, h);
    }

    public final void release() {
        // Also nulls the buffer, so the next load creates it again.
        tileTypes = null;
        tileData = null;
        tileset1 = null;
        tileset2 = null;
        buffer = null;
        bufferGraphics = null;
    }

    public final void load() {
        tileset1 = ByteUtils.loadImage("/m/" + tileset1Name);
        tileset2 = ByteUtils.loadImage("/m/" + tileset2Name);
        // The buffer is created once, sized for a 320 by 240 view, and reused across maps.
        if (buffer == null) {
            viewW = 320;
            viewH = 240;
            tilesWide = (viewW + (tileWidth >> 1)) / tileWidth + 2;
            tilesTall = (viewH + (tileHeight >> 1)) / tileHeight + 2;
            bufW = tilesWide * tileWidth;
            bufH = tilesTall * tileHeight;
            scrollMarginX = tileWidth * 2;
            scrollMarginY = tileHeight * 2;
            buffer = javax.microedition.lcdui.Image.createImage(bufW, bufH);
            bufferGraphics = buffer.getGraphics();
        }
        // Makes the next scrollTo redraw everything for the new map.
        dirty = true;
        String path = "/m/" + mapId + ".hy";
        try {
            DataInputStream stream = new DataInputStream(
                    MIDPHelper.getResourceAsStream(getClass(), path));
            // Width and height are read as unsigned bytes, so each is at most 255 tiles.
            mapCols = stream.readByte() & 255;
            mapRows = stream.readByte() & 255;
            tileWidth = 16;
            tileHeight = 16;
            pixelWidth = tileWidth * mapCols;
            pixelHeight = tileHeight * mapRows;
            tileData = new byte[mapCols * mapRows << 1];
            tileTypes = new byte[mapCols * mapRows];
            stream.readFully(tileData);
            stream.readFully(tileTypes);
            stream.close();
        } catch (Exception ex) {
        }
        // Assumes 16-pixel tiles in both tileset images and counts tiles per row from the image
        // width.
        tilesPerRowA = tileset1.getWidth() / 16;
        tilesPerRowB = tileset2.getWidth() / 16;
    }

    /**
     * Draws tilesTall by tilesWide tiles from the tile containing the start point, each at its map
     * position modulo the buffer size, so the layout matches the wrapped slots that scrollTo later
     * fills.
     */
    public final void rebuild(int startX, int startY) {
        int row = startY / tileHeight;
        int col = startX / tileWidth;
        int rowEnd = row + tilesTall;
        int colEnd = col + tilesWide;
        while (row < rowEnd) {
            int dy = tileHeight * row % bufH;
            int cc = col;
            while (cc < colEnd) {
                int dx = tileWidth * cc % bufW;
                drawTile(bufferGraphics, 0, row, cc, dx, dy);
                drawTile(bufferGraphics, 1, row, cc, dx, dy);
                cc++;
            }
            row++;
        }
        // Snaps the offsets to the tile grid, e.g. startX 37 gives offsetX 32.
        offsetX = startX / tileWidth * tileWidth;
        offsetY = startY / tileHeight * tileHeight;
        viewX = startX;
        viewY = startY;
    }

    public final void clearBuffer() {
        UiRenderer.fillColorRect(bufferGraphics, 0, 0, 0, bufW, bufH);
    }

}
