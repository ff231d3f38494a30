/*
 * Paints the hex grid for the bytes in ROMData: twelve bytes (24 nibbles) per row, each byte shown
 * as two digits and a space. reload sizes the component from the data length so an enclosing
 * scroll pane can scroll it. paintComponent draws only the rows and columns inside the clip, then
 * highlights every byte of the mapped data item under the cursor, and finally draws the cursor
 * nibble. The cursor comes from HexEdit's static state, and a HexPanelInputHandle receives the
 * keys and mouse clicks.
 */
package rhombus.hexedit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

import rhombus.Rhombus;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

class HexPanel extends JComponent {
    /**
     * Row width in nibbles, giving 12 bytes per row. HexEdit, HexPanelInputHandle and
     * paintComponent all derive grid positions from it.
     */
    public static final int charsPerLine = 24;
    
    //-- COLOR SCHEME --------------------------------------------------------
    public static final Color FOREG     = Color.BLACK,
                              BACKG     = Color.WHITE,
                              SELECTFG  = Color.WHITE,
                              SELECTBG  = Color.BLUE;
    
    /**
     * Twelve bytes at three cells each.
     */
    public static final int paneWidth = 36 * Rhombus.fontWidth;
    
    public HexPanel() {
        HexPanelInputHandle handler = new HexPanelInputHandle();
        
        setFont(Rhombus.FONT);
        this.setForeground(FOREG);
        this.setBackground(BACKG);
        // Turns off the focus traversal keys, so Tab and Shift-Tab reach the key listener instead
        // of moving focus.
        this.setFocusTraversalKeysEnabled(false);
        this.addKeyListener(handler);
        this.addMouseListener(handler);
        
        reload();
    }
    
    public final void reload() {
        int paneHeight;
        
        // One row per 24 nibbles, plus one: 30 bytes give 60/24 = 2, so 3 rows. The enclosing
        // scroll pane reads the preferred size set below as its scrollable extent.
        paneHeight = Rhombus.fontHeight * ((2 * ROMData.getLength() / charsPerLine) + 1);
        this.setSize(paneWidth, paneHeight);
        this.setPreferredSize(getSize());
        this.revalidate();
        this.setDoubleBuffered(true);
        repaint();
    }
    
    @Override
    public final void paintComponent(Graphics gfx) {
        // VARIABLES
        Rectangle area;
        int startrow;
        int startcol;
        int stoprow;
        int stopcol;
        int xstart;
        int ystart;
        int index;
        int row;
        int curr_y;
        int line_length;
        int nextidx;
        int skip;
        char[] hex_data;
        int hex_data_len;
        int cursor;
        int cursorcol;
        int cursorrow;
        int start_data;
        int end_data;
        
        try {
            area = gfx.getClipBounds();

            // Rows come straight from the clip's y. Columns are nibble indexes, and the start
            // column always comes out even.
            startrow = area.y / Rhombus.fontHeight;
            // The clip is in character cells, three to a byte, and the columns count nibbles.
            // Starts at the byte two cells before the clip and stops two cells past it so partly
            // visible glyphs are drawn whole.
            startcol = Math.max(0, ((area.x / Rhombus.fontWidth) - 2)) / 3 * 2;
            
            // Goes two rows past the clip, so partly visible rows at both edges are covered.
            stoprow = startrow + (area.height / Rhombus.fontHeight) + 2;
            // Example with a clip over cells 10 to 20: startcol is (10-2)/3*2 = 4, and stopcol is
            // (20+2)/3*2+2 = 16, capped at 24.
            stopcol = Math.min(charsPerLine, (((area.x + area.width) / Rhombus.fontWidth) + 2) / 3 * 2 + 2);
            
            // Adds half a cell of left padding. The y is the text baseline, five pixels above the
            // row's bottom edge.
            xstart = ((startcol / 2 * 3) + (startcol % 2)) * Rhombus.fontWidth + (Rhombus.fontWidth / 2);
            ystart = (startrow * Rhombus.fontHeight) + (Rhombus.fontHeight - 5);

            
            
            // First nibble to draw. Rows are drawn until stoprow or until the data ends.
            index = (startrow * charsPerLine) + startcol;
            row = startrow;
            curr_y = ystart;
            
            // Nibbles drawn per row, the same for each row except the last, which is cut at the
            // end of the data.
            line_length = Math.min(charsPerLine , stopcol-startcol);
            
            nextidx = index + charsPerLine;
            
            skip = index % 2;
            
            hex_data = new char[charsPerLine];
            hex_data_len = ROMData.getLength() * 2;
            
            // Reads the cursor once per paint, then splits it into the grid row and column.
            cursor = HexEdit.getCursorOffset();
            cursorcol = cursor % charsPerLine;
            cursorrow = cursor / charsPerLine;
            // start_data and end_data are widened below into the byte range of the item under the
            // cursor.
            start_data = cursor/2;
            end_data = cursor/2;
        } catch (Throwable th) {
            System.err.println("---- Variable initialization failed! ----");
            th.printStackTrace(System.err);
            return;
        }
        
        // Continuation type used by the range search. It stays M68K_MORE when the cursor byte
        // matches no case; the search then finds nothing, the range stays empty and no highlight
        // is drawn.
        ROMMap.DType support_type = ROMMap.DType.M68K_MORE;
        
        /*
         * Draw hexadecimal text, adjust index to values for next row
         */
        try {
            
            gfx.setFont(this.getFont());
            gfx.setColor(this.getBackground());
            // Clears the visible byte cells to the background first, because the glyphs are drawn
            // without erasing what is under them.
            gfx.fillRect(startcol / 2 * 3 * Rhombus.fontWidth,
                        startrow * Rhombus.fontHeight,
                        ((stopcol - startcol) / 2 * 3 + 1) * Rhombus.fontWidth,
                        (stoprow - startrow + 1) * Rhombus.fontHeight);

            while (row < stoprow && index < hex_data_len && line_length > 0) {
                //finish request when line_length is <=0
                if (index + line_length > hex_data_len) {
                    line_length = hex_data_len - index;
                    if (line_length < 0) { line_length = 0; }
                }
                {
                    // Converts the row's bytes, starting at byte index/2, into two digit chars
                    // each.
                    int i = 0;
                    int j = index / 2;
                    while (i < line_length) {
                        hex_data[i] = HexEdit.byteToHex((ROMData.getByte(j) & 0xf0) >>> 4);
                        hex_data[i+1] = HexEdit.byteToHex((ROMData.getByte(j) & 0x0f));
                        i += 2;
                        j += 1;
                    }
                }

                gfx.setColor(FOREG);

                {
                    // Draws one byte per step, two chars (one if the step starts on a low nibble),
                    // then advances three cells.
                    int q = skip;
                    int curr_x = xstart;
                    while (q < line_length) {
                        gfx.drawChars(hex_data, q, 2-(q%2), curr_x, curr_y);
                        q += 2;
                        curr_x += Rhombus.fontWidth * 3;
                    }
                }

                // nextidx steps a whole row, so every later row starts at the same column as the
                // clip.
                index = nextidx;
                nextidx += charsPerLine;
                curr_y += Rhombus.fontHeight;
            }
        
            /*
             * Extend type, to match exactly amount of bytes
             */
            //                                                  GFX_MORE, PAL_MORE, CODE_MORE
            switch (ROMMap.type_data[start_data]) {
                // A leading byte (tile, palette or opcode) adds itself to the range by bumping
                // end_data, then falls through to pick its continuation type; a continuation byte
                // only picks the type. Example: an opcode at 0x10 with continuation bytes 0x11 to
                // 0x13 and the cursor on 0x12 backs up to 0x10 and extends to 0x14, so bytes 0x10
                // to 0x13 are highlighted.
                case GFX_TILE:
                    end_data++;
                case GFX_MORE:
                    support_type = ROMMap.DType.GFX_MORE;
                    break;
                case PALETTE:
                    end_data++;
                case PALETTE_MORE:
                    support_type = ROMMap.DType.PALETTE_MORE;
                    break;
                case M68K_OPCODE:
                    end_data++;
                case M68K_MORE:
                    support_type = ROMMap.DType.M68K_MORE;
                    break;
                default:
                    break;
            }
            
            // back up type_data
            while (start_data > 0 && ROMMap.type_data[start_data] == support_type) {
                // Stops at the first byte whose type is not the continuation type, which is the
                // item's leading byte, or at byte 0.
                start_data--;
            }
            // extend 
            while (end_data < ROMData.getLength() && ROMMap.type_data[end_data] == support_type) {
                // Stops at the next byte of another type or at the end of the data.
                end_data++;
            }
            
            
            // draw instruction-data
            // Highlights [start_data, end_data), the whole item under the cursor.
            for (int q = start_data; q < end_data && q < ROMData.getLength(); q++) {
                // Byte q's row and column follow the same three-cells-per-byte layout as the
                // cursor.
                int qcol = (q * 2) % charsPerLine;
                int qrow = (q * 2) / charsPerLine;

                int instX = ((qcol / 2 * 3) + (qcol % 2)) * Rhombus.fontWidth + (Rhombus.fontWidth / 2);
                int instY = qrow * Rhombus.fontHeight;
                
                gfx.setColor(Color.YELLOW);
                // The yellow fill starts five pixels down, so it covers the same band as the text.
                gfx.fillRect(instX, instY+5, Rhombus.fontWidth*2, Rhombus.fontHeight-5);

                hex_data[0] = HexEdit.byteToHex((ROMData.getByte(q) & 0xf0) >>> 4);
                hex_data[1] = HexEdit.byteToHex((ROMData.getByte(q) & 0x0f));

                // Palette items alternate colors by byte parity counted from the item start. Even
                // bytes draw the high digit in the foreground color and the low digit in blue; odd
                // bytes use green then red.
                if(support_type == ROMMap.DType.PALETTE_MORE) {
                    if ((q-start_data) % 2 == 0) {
                        gfx.setColor(FOREG); gfx.drawChars(hex_data, 0, 1, instX ,                instY+Rhombus.fontHeight-5);
                        gfx.setColor(Color.BLUE);  gfx.drawChars(hex_data, 1, 1, instX+Rhombus.fontWidth, instY+Rhombus.fontHeight-5);
                    } else {
                        gfx.setColor(Color.GREEN); gfx.drawChars(hex_data, 0, 1, instX ,                instY+Rhombus.fontHeight-5);
                        gfx.setColor(Color.RED);   gfx.drawChars(hex_data, 1, 1, instX+Rhombus.fontWidth, instY+Rhombus.fontHeight-5);
                    }
                } else {
                    gfx.setColor(FOREG); gfx.drawChars(hex_data, 0,         2, instX, instY+Rhombus.fontHeight-5);
                }

            }
            
            /*
             * Draw current selection
             */
            if ((cursorcol > startcol || cursorcol < stopcol)  &&
                (cursorrow > startrow    || cursorrow < stoprow) &&
                cursor >= 0 && cursor  < hex_data_len) {
                
                // Only one cell is filled, since the cursor marks a single nibble. An even cursor
                // draws the high digit and an odd cursor the low one.
                int cursorX = ((cursorcol / 2 * 3) + (cursorcol % 2)) * Rhombus.fontWidth + (Rhombus.fontWidth / 2);
                int cursorY = cursorrow * Rhombus.fontHeight;
                
                hex_data[0] = HexEdit.byteToHex((ROMData.getByte(cursor / 2) & 0xf0) >>> 4);
                hex_data[1] = HexEdit.byteToHex((ROMData.getByte(cursor / 2) & 0x0f));
                
                gfx.setColor(SELECTBG);
                gfx.fillRect(cursorX, cursorY+5, Rhombus.fontWidth, Rhombus.fontHeight-5);
                
                gfx.setColor(SELECTFG);
                gfx.drawChars(hex_data, (cursor%2), 1, cursorX, cursorY+Rhombus.fontHeight-5);
            }
        } catch (Throwable th) {
            // A drawing failure is logged with the clip-derived values and swallowed; whatever was
            // not yet drawn stays undrawn for this paint.
            System.err.println("---- Printing failed! ----");
            
            System.err.println("    index:          " + index);
            System.err.println("    nextidx:        " + index);
            System.err.println("    length:         " + index);
            
            System.err.println("    startcol:     " + startcol);
            System.err.println("    startrow:     " + startrow);
            
            System.err.println("    stopcol:    " + stopcol);
            System.err.println("    stoprow:      " + stoprow);
            
            System.err.println("    xstart:       " + xstart);
            System.err.println("    ystart:       " + ystart);
            
            th.printStackTrace(System.err);
        }
    }
}
