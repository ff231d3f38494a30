/*
 * Turns mouse clicks and keys on the hex grid into cursor moves and nibble edits. Each handler
 * works out a nibble column and row and passes them to HexEdit.moveCursor, which clamps, wraps and
 * repaints. A typed hex digit first writes into the byte under the cursor through ROMData. Each
 * key event is consumed after it is handled.
 */
package rhombus.hexedit;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import rhombus.Rhombus;
import rhombus.data.ROMData;

class HexPanelInputHandle extends MouseAdapter implements KeyListener {
    public HexPanelInputHandle() {}
    
    @Override
    public void mouseClicked(MouseEvent event) {
        // Maps the x position to a nibble column through the three-cells-per-byte layout: x at 7
        // cells gives round(7*2/3) = 5, byte 2's low nibble. The row is y divided by the row
        // height, clamped to the last row.
        if (event.isPopupTrigger() == false) {
            int col = (int)Math.max(0,
                                    Math.min(HexPanel.charsPerLine - 1,
                                             Math.round(event.getX() * 2.0 / (3.0*Rhombus.fontWidth))
                                             )
                                    );
            
            int row = Math.max(0,
                               Math.min(2*ROMData.getLength() / HexPanel.charsPerLine,
                                        Math.round(event.getY() / Rhombus.fontHeight)
                                        )
                               );
            
            HexEdit.moveCursor(col, row);
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        // Maps the pointer to a cell the same way as mouseClicked.
        if (event.isPopupTrigger() == false) {
            int col = (int)Math.max(0,
                                    Math.min(HexPanel.charsPerLine - 1,
                                             Math.round(event.getX() * 2.0 / (3.0*Rhombus.fontWidth))
                                             )
                                );
            
            int row = Math.max(0,
                               Math.min(2 * ROMData.getLength() / HexPanel.charsPerLine,
                                             Math.round(event.getY() / Rhombus.fontHeight)
                                    )
                               );
            
            HexEdit.moveCursor(col, row);
        }
    }

    @Override
    public void keyTyped(KeyEvent event) {
        
        // Recovers the row and column from the nibble cursor, so the changes below work in grid
        // terms.
        int old_cursor = HexEdit.getCursorOffset();
        int row = old_cursor / HexPanel.charsPerLine;
        int col = old_cursor % HexPanel.charsPerLine;
        
        try {
            switch (event.getKeyChar()) {
                case KeyEvent.CHAR_UNDEFINED:
                    break;
                // Enter keeps the column and moves down one row. Past the last row, moveCursor
                // clamps to the last nibble.
                case '\n':
                    row++;
                    break;
                // Backspace and Delete change nothing; the cursor is simply set again.
                case '\b':
                case (char)0x7f:
                    break;
                default:
                    char key = event.getKeyChar();
                    // Folds lower-case digits to upper case before the range check.
                    if (key >= 'a' && key <= 'f') {
                        key = (char)('A' + (key - 'a'));
                    }
                    if ((key >= 'A' && key <= 'F') || (key >= '0' && key <= '9')) {
                        byte b = ROMData.getByte(old_cursor/2);
                        byte hex = HexEdit.hexToByte(key);
                        // even cursor edits the high nibble, odd the low nibble
                        if ((old_cursor % 2) == 0) {
                            // With b = 0x3A, typing '7' gives 0x0A | 0x70 = 0x7A. On an odd
                            // cursor, typing '7' gives 0x30 | 0x07 = 0x37.
                            ROMData.setByte(old_cursor / 2, (byte)((b&0xf) | (byte)(hex << 4)));
                        } else {
                            ROMData.setByte(old_cursor / 2, (byte)((b&0xf0) | hex));
                        }
                        // Advances one nibble; moveCursor wraps column 24 to column 0 of the next
                        // row.
                        col++;
                    }
            }
        } catch (Throwable e) {
            // Errors are printed, and the cursor is still set again below.
            e.printStackTrace(System.err);
        }
        
        HexEdit.moveCursor(col, row);
        
        event.consume();
    }

    @Override
    public void keyPressed(KeyEvent event) {
        int old_cursor = HexEdit.getCursorOffset();
        int row = old_cursor / HexPanel.charsPerLine;
        int col = old_cursor % HexPanel.charsPerLine;
        
        try {
            // process on key-code
            switch (event.getKeyChar()) {
                // Only keys without a char, such as the navigation keys, move the cursor here;
                // typed chars are handled in keyTyped.
                case KeyEvent.CHAR_UNDEFINED:
                    switch (event.getKeyCode()) {
                        case KeyEvent.VK_END:
                            col = HexPanel.charsPerLine-1;
                            break;
                        case KeyEvent.VK_HOME:
                            col = 0;
                            break;
                        case KeyEvent.VK_LEFT:
                            if (col > 0) {
                                col--;
                            } else if (row > 0) {
                                // move up a row
                                col = HexPanel.charsPerLine-1;
                                row--;
                            }
                            break;
                        case KeyEvent.VK_UP:
                            if (row > 0) { row--; }
                            break;
                        case KeyEvent.VK_RIGHT:
                            if (col < HexPanel.charsPerLine) {
                                // Column 24 is passed on as it is, and moveCursor wraps it to the
                                // next row.
                                col++;
                            } else if (old_cursor < ROMData.getLength() * 2) {
                                // move down a row
                                col = 0;
                                row++;
                            }
                            break;
                        case KeyEvent.VK_DOWN:
                            // Below the last row, moveCursor clamps to the last nibble.
                            row++;
                            break;
                    }
            }
        } catch (Throwable e) {
            e.printStackTrace(System.err);
        }
        
        HexEdit.moveCursor(col, row);
        
        event.consume();
    }

    @Override
    public void keyReleased(KeyEvent event) {
        // Release events are consumed with no other action.
        event.consume();
    }

    
}
