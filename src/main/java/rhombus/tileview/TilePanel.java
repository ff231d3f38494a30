/*
 * Draws a ROM as a grid of tiles, eight per row and 32 bytes each, colouring each cell's
 * background from the byte types in ROMMap.type_data and drawing the tile image over it. A
 * TilePanelInputHandle sends mouse and key input to moveCursor. moveCursor keeps an anchor cell
 * (cur_col, cur_row) and a moving end (sel_col, sel_row) that together give the selection
 * rectangle. It also updates cursorStatus and reports the anchor's byte offset to the optional
 * EditWindow. canSet, canUnSet and setCellType read and rewrite the type marks of one tile's
 * bytes. Tile type, byte count, row width and sizes come from overridable methods.
 */
package rhombus.tileview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;

import rhombus.Rhombus;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;
import rhombus.data.ROMMap.DType;

/**
 * This panel shows a block of tiles.
 */
class TilePanel extends JComponent {
    
   /** Scale factor of a tile. */
   int zoom = 4;
    
   /**
    * Anchor cell of the selection; it is set only when the cursor moves without extending, and its
    * offset is what the editor and right click receive.
    */
   int cur_col = 0;
   int cur_row = 0;
   /**
    * Moving end of the selection; it equals the anchor when nothing is extended, and keyboard
    * moves start from it.
    */
   int sel_col = 0;
   int sel_row = 0;

   /**
    * Gets changeOffset after each cursor move and rightClick on a popup trigger; while null,
    * neither is reported.
    */
   EditWindow editor = null;
   
   /** Indicates current cursor location */
   public final JLabel cursorStatus = new JLabel("0, 0");
   
   /**
    * This interface is used for classes that edit rhombus.tileview.TilePanel
    */
   public interface EditWindow {
      /**
       * Called after the offset at which the cursor is located changes.
       */
      void changeOffset(int offs);
      /**
       * Called when the user right-clicked on the cursor.
       * @param offs the offset of the current cursor selection.
       */
      public void rightClick(int offs);
   }
   
   /**
    * Border width before zoom; each tile image is drawn border*zoom pixels in from its cell's
    * corner.
    */
   public static final int border = 1;
   
   /**
    * paintComponent uses green or cyan for bytes already marked as tiles, red or magenta for tiles
    * that cannot be marked, yellow for other selected tiles, and black otherwise; the second
    * colour of each pair is for a selected cell.
    */
   public static final Color BACKG = Color.BLACK;
   public static final Color SELECTBG = Color.YELLOW;
   public static final Color GFXBG = Color.GREEN;
   public static final Color GFXSELBG = Color.CYAN;
   public static final Color NO_GFXBG = Color.RED;
   public static final Color SEL_NO_GFXBG = Color.MAGENTA;
   
   @SuppressWarnings("LeakingThisInConstructor")
   public TilePanel() {
      TilePanelInputHandle handler = new TilePanelInputHandle(this);
      setFont(Rhombus.FONT);
      setBackground(BACKG);
      // Keeps Tab and the other focus traversal keys from being taken by focus handling, so they
      // reach the key listener.
      setFocusTraversalKeysEnabled(false);
      addKeyListener(handler);
      addMouseListener(handler);
      addMouseMotionListener(handler);
      refresh();
   }
   
   public TilePanel(EditWindow editor) {
      this();
      // Set after this() has run, so the refresh inside it runs with no editor.
      this.editor = editor;
   }
    
   /**
    * Sizes the panel to the whole grid: width tilesPerLine times tile size, height rowCount times
    * tile size. An enclosing scroll pane takes its range from the preferred size, so call this
    * after the zoom or the ROM length changes.
    */
   public final void refresh() {
      int hs = getPanelHeight();
      int ws = tilesPerLine() * getTileSize();
      
      setSize(ws, hs);
      setPreferredSize(getSize());
      revalidate();
      setDoubleBuffered(true);
      repaint();
   }
   
   /**
    * Repaints only the cell holding the given byte offset. For example, at tile size 40, offset
    * 608 is tile 19, which is column 3, row 2, so the 40-pixel square at 120, 80 is repainted.
    */
   public final void refresh(int offset) {
      /* convert offset coordinates to pixel coordinates */
      int tile_wh = getTileSize();
      int tile_b = getTileBytes();
      int X = (((offset/tile_b) % tilesPerLine()) * tile_wh);
      int Y = (((offset/tile_b) / tilesPerLine()) * tile_wh);
      repaint(X, Y, tile_wh, tile_wh);
      revalidate();
   }
   
   /**
    * Paints the tiles within the clip area.
    *
    * @param			gfx				The GFX object to draw with.
    */
   @Override
   public final void paintComponent(Graphics gfx) {
      // The outer handler reports failures while the bounds are computed; the inner one reports
      // failures while drawing, with the loop state at that point.
      try {
         Rectangle area = gfx.getClipBounds();
         int tile_wh = getTileSize();
         DType tileType = getTileType();
         DType supportType = getTileSupportType();

         int startrow = area.y/tile_wh;
         // Starts one column left of the clip and ends two past its width, clamped to the grid, so
         // partly covered tiles at both edges are drawn; for example, clip x 100 and width 50 at
         // tile size 40 give columns 1 to 3.
         int startcol = Math.min(tilesPerLine(), Math.max(0, (area.x/tile_wh) - 1));
         // Rows get the same two-tile margin without a clamp; rows past the data are skipped by
         // the offset check below.
         int stoprow = startrow + (area.height/tile_wh) + 2;
         int stopcol = Math.min(tilesPerLine(), startcol + (area.width/tile_wh) + 2);
               
         int xstart = startcol*tile_wh;
         int ystart = startrow*tile_wh;

         int border_pix = border*zoom;

         int r = startrow;
         int c = startcol;
         int x = xstart;
         int y = ystart;

         try {
            for (r = startrow, y = ystart+border_pix; r < stoprow; r++, y += tile_wh) {
               for (c = startcol, x = xstart+border_pix; c < stopcol; c++, x += tile_wh) {
                  int offset = toOffset(c, r);
                  // Cells past the end of the ROM in the last row are left unpainted.
                  if (offset >= ROMData.getLength()) {
                     continue;
                  }

                  gfx.setColor(BACKG);
                  if (ROMMap.type_data[offset] == tileType || ROMMap.type_data[offset] == supportType) {
                     if (isSelected(c, r)) {
                        gfx.setColor(GFXSELBG);
                     } else {
                        gfx.setColor(GFXBG);
                     }
                  } else if (canSet(c,r) == false) {
                     if (isSelected(c, r)) {
                        gfx.setColor(SEL_NO_GFXBG);
                     } else {
                        gfx.setColor(NO_GFXBG);
                     }
                  } else if (isSelected(c, r)) {
                        gfx.setColor(SELECTBG);
                  }
                  // Fills the whole cell from its corner, then draws the tile border_pix further
                  // in, so the background shows as a frame.
                  gfx.fillRect(x-border_pix, y-border_pix, tile_wh, tile_wh);
                  drawCell(gfx, x, y, offset);
               }
            }	      

         } catch (Throwable th) {
            System.err.println("---- Printing failed! ----");
            System.err.println("    xstart:       "+xstart);
            System.err.println("    ystart:       "+ystart);
            System.err.println("    startcol:     "+startcol);
            System.err.println("    startrow:     "+startrow);
            System.err.println("    stopcol:    "+stopcol);
            System.err.println("    stoprow:      "+stoprow);
            System.err.println("    col:          "+c);
            System.err.println("    row:          "+r);
            System.err.println("    offset:       "+((r*tilesPerLine())+c) * getTileBytes());
            th.printStackTrace(System.err);
         }

      } catch (Throwable th) {
         System.err.println("---- Variable initialization failed! ----");
         th.printStackTrace(System.err);
      }
   }
   
   /**
    * Moves the cursor to a cell only if that cell's first byte lies inside the ROM; otherwise the
    * call does nothing. With sel false, both ends of the selection move there. With sel true, only
    * the moving end moves and the anchor stays, so the selection grows from it. It then scrolls
    * the cell into view, takes focus and sends the anchor's offset to the editor.
    */
   public final void moveCursor(int col, int row, boolean sel) {
      int tile_size = getTileSize();
      int curX = cur_col*tile_size;
      int curY = cur_row*tile_size;
      int newX = col*tile_size;
      int newY = row*tile_size;
      if (toOffset(col, row) < ROMData.getLength()) {
         if (sel == false) {
            cur_col = Math.min(col, tilesPerLine());
            cur_row = row;
            sel_col = cur_col;
            sel_row = cur_row;
            // The status shows column, row and byte offset, for example 3, 2 (0x000260) for offset
            // 608.
            cursorStatus.setText(String.format("%d, %d (0x%06x)", col, row, toOffset(col, row)));
            repaint(curX, curY, tile_size, tile_size);
            repaint(newX, newY, tile_size, tile_size);
         } else {
            int selX = cur_col*tile_size;
            int selY = cur_row*tile_size;
            int oldLowX = Math.min(curX, selX);
            int oldLowY = Math.min(curY, selY);
            int oldHighX = Math.max(curX, selX);
            int oldHighY = Math.max(curY, selY);
            int newLowX = Math.min(curX, newX);
            int newLowY = Math.min(curY, newY);
            int newHighX = Math.max(curX, newX);
            int newHighY = Math.max(curY, newY);
            
            sel_col = Math.min(col, tilesPerLine() - 1);
            sel_row = row;
            
            cursorStatus.setText(String.format("%d, %d (0x%06x) to %d, %d (0x%06x)",
               cur_col, cur_row, toOffset(cur_col, cur_row), col, row,
               toOffset(col, row)));
            repaint(oldLowX, oldLowY, oldHighX - oldLowX + tile_size, oldHighY - oldLowY + tile_size);
            repaint(newLowX, newLowY, newHighX - newLowX + tile_size, newHighY - newLowY + tile_size);
         }
         // Repaints the whole panel as well, so every cell's selection colour is redrawn.
         repaint();
         revalidate();
         scrollRectToVisible(new Rectangle(newX, newY, tile_size, tile_size));
         requestFocus();
         requestFocusInWindow();

         if (editor != null) {
            // The anchor's offset is sent, not the moving end's.
            editor.changeOffset(toOffset(cur_col, cur_row));
         }
      }
   }
   
   public final int getTileSize() {
      // Equals 10*zoom pixels: 40 at the default zoom of 4.
      return (2 * (border + 4)*zoom);
   }
   
   public final boolean isSelected(int col, int row) {
      boolean selected = false;
      // The corner that comes first in row-major order gives the top row of the rectangle, and
      // the columns run from the lower column of the two corners to the higher. The else branch
      // covers a selection whose moving end lies above, or left on the same row, of the anchor.
      if (cur_row <= sel_row && !(cur_row == sel_row && cur_col > sel_col)) {
         selected = col >= Math.min(cur_col, sel_col) && row >= cur_row && col <= Math.max(cur_col, sel_col) && row <= sel_row;
      } else {
         selected = col <= Math.max(cur_col, sel_col) && row <= cur_row && col >= Math.min(cur_col, sel_col) && row >= sel_row;
      }
      return selected;
   }

   public boolean canSet(int col, int row) {
      return canSet(toOffset(col, row));
   }

   /**
    * Requires the whole tile to fit in the data (0x1f is the last byte of a 32-byte tile) and each
    * of its bytes to still be DATA_BYTE; the scan runs from the last byte down and stops at the
    * first byte that fails.
    */
   public boolean canSet(int addr) {
      boolean canset = (addr + 0x1f) < ROMMap.type_data.length;
      if (canset == true) {
         int count = getTileBytes() - 1;
         while (canset && count >= 0) {
            canset = ROMMap.type_data[addr + count] == DType.DATA_BYTE;
            count--;
         }
      }
      return canset;
   }

   public boolean canUnSet(int col, int row) {
      return canUnSet(toOffset(col, row));
   }

   /**
    * Only a tile whose first byte carries the tile type can be unmarked; the bound check is
    * strict, so a tile ending exactly at the end of the data fails it.
    */
   public boolean canUnSet(int addr) {
      return (addr + getTileBytes()) < ROMMap.type_data.length &&
              ROMMap.type_data[addr] == getTileType();
   }

   /**
    * With set true, the first byte gets the tile type and the rest get the support type; with set
    * false, every byte goes back to DATA_BYTE. There is no bounds check here, so callers check
    * canSet or canUnSet first.
    */
   public void setCellType(int addr, boolean set) {
      DType type = DType.DATA_BYTE;
      DType support = type;
      if (set == true) {
         type = getTileType();
         support = getTileSupportType();
      }
      ROMMap.type_data[addr] = type;
      // Stops above zero because index 0 was written just above.
      for (int count = getTileBytes() - 1; count > 0; count--) {
         ROMMap.type_data[addr + count] = support;
      }
   }

   public void drawCell(Graphics gfx, int x, int y, int offset) {
      ROMData.getTile(gfx, x, y, offset, Rhombus.palette, zoom);
   }


   public DType getTileType() {
      return DType.GFX_TILE;
   }

   public DType getTileSupportType() {
      return DType.GFX_MORE;
   }

   public int getTileBytes() {
      return 32;
   }
   
   public int toOffset(int col, int row) {
      // Offset of a cell's first byte, (row*8 + col)*32; for example, column 3, row 2 gives 608.
      return ((row*tilesPerLine()) + col)*getTileBytes();
   }
   
   /* Be sure to change these methods in other tilesets, not here. */
   
   public int getPanelHeight() {
      return rowCount()*getTileSize();
   }

   public int tilesPerLine() {
      return 8;
   }
   
   public int rowCount() {
      // Rows needed for every tile, with a partial row rounded up: a 65536-byte ROM gives 2048
      // tiles in 256 rows, and 100 bytes still gives one row.
      return (int)Math.ceil((double)ROMData.getLength()/getTileBytes()/tilesPerLine());
   }

   /**
    * Invoked when the user has right clicked on this tile panel.
    * Passes the offset of the cursor to the editor, if there is one.
    *
    * @param     col The column that the user right-clicked on.
    * @param   row The row that the user right-clicked on.
    */
   public void rightClick(int col, int row) {
      if (editor != null) {
         // The column and row passed in are not used; the anchor's offset is reported instead.
         editor.rightClick(toOffset(cur_col, cur_row));
      }
   }
}
