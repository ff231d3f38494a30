package rhombus.asmviewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import rhombus.Rhombus;
import rhombus.data.M68KAnalyzer;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

public class AsmCellRenderer extends DefaultTableCellRenderer {

    public static final int TILE_ZOOM = 2;
    public static final Color LIGHT_RED = new Color(255, 120, 120);
    public static final Integer[] EMPTY_INT_ARR = new Integer[0];

    @Override // Table method
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

        // start with defaults, and change for special cases, comments, etc
        int max_lines = 1;
        // DefaultTableCellRenderer returns itself, so one label is reused for every cell. Anything
        // set on it must be reset on each call.
        JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        String text = lbl.getText();
        Color backg = Color.WHITE;
        Color foreg = Color.BLACK;

        // If this row is currently selected, set a selected color, anyway
        if (table.isRowSelected(row)) {
            backg = Color.YELLOW;
        }

        // for ROM listing, we add extra attributes for a few types of cells
        try {
            // Column 1 holds the address with a two-character prefix, so "0x0001f4" parses to 500.
            // Text that does not parse jumps to the catch, leaving default colours.
            int offset = Integer.parseInt(table.getValueAt(row, AsmTableModel.ADDR_COL).toString().substring(2), 16);

            // used for displaying in tile view
            Image img = null;
            String tooltip = text;

            // grab the type of the byte at this offset
            ROMMap.DType type = ROMMap.type_data[offset];

            // Remove the icon from the label at first, since we may not put one back
            lbl.setIcon(null);

            // Wrap multi-line text in a pre block so the line breaks are kept
            if (text != null && text.indexOf("\n") >= 0) {
                // A pre block keeps the line breaks and spacing that a plain label would collapse.
                lbl.setText("<html><pre>" + text + "</pre></html>");
            }

            // if any of the three longest columns has a line break, then we should expand the row to show it
            max_lines = Math.max(max_lines, getLineCount(table, row, AsmTableModel.HEX_COL));
            max_lines = Math.max(max_lines, getLineCount(table, row, AsmTableModel.CODE_COL));
            max_lines = Math.max(max_lines, getLineCount(table, row, AsmTableModel.COMMENT_COL));

            // find the correct number of lines to fit this text
            int row_height = max_lines * Rhombus.fontHeight;

            // Supportive bytes are greyed out
            if (ROMMap.DType.isSupportiveByte(type)) {
                backg = Color.GRAY;

            } else if (type == ROMMap.DType.M68K_OPCODE) { // can't predict types unless opcode
                // Check the type of code in the Address column and update for special address
                if (col == AsmTableModel.LABEL_COL) {
                    // The checks run in order and the first match wins, so a subroutine start is
                    // never shown as a vector, loop or entry point.
                    if (M68KAnalyzer.subroutines.containsKey(offset)) {
                        backg = Color.BLUE;
                        foreg = Color.WHITE;

                    } else if (M68KAnalyzer.vector_table.containsKey(offset)) {
                        backg = Color.GRAY;
                        foreg = Color.YELLOW;

                    } else if (M68KAnalyzer.loop_code.contains(offset)) {
                        backg = Color.PINK;
                        foreg = Color.BLACK;

                    } else if (M68KAnalyzer.entry_points.containsDest(offset)) {
                        backg = Color.CYAN;
                        foreg = Color.BLACK;

                    } // end of non-dest code checking
                } // end of column '0' check

                // Mark broken code, a-jump dispatches and references in column 1
                else if (col == AsmTableModel.ADDR_COL) {
                    if (M68KAnalyzer.broken.contains(offset)) {
                        backg = Color.RED;
                        foreg = Color.WHITE;
                    } else if (ROMMap.ajump_dest.containsKey(offset)) {    // Mark a-jump dispatch instructions
                        backg = Color.CYAN;
                        foreg = Color.BLACK;
                    } else if (M68KAnalyzer.data_refs.containsSource(offset)) { // We should tell the user here is a ROM reference
                        backg = Color.GREEN;
                    } else if (M68KAnalyzer.memory_refs.containsSource(offset)) { // We should tell the user here is a memory reference
                        backg = Color.ORANGE;
                    }
                }

                // Last chance to setup column 5 if it's an opcode
                if (col == AsmTableModel.CODE_COL) {
                    if (M68KAnalyzer.entry_points.containsSource(offset) || ROMMap.ajump_dest.containsKey(offset)) {
                        // Since a jmp/jsr/bra/etc. calls an address, set it to blue
                        if ((text.startsWith("j")) || (text.startsWith("bra")) || (text.startsWith("bsr"))) {
                            backg = Color.BLUE;
                            foreg = Color.WHITE;
                        } //Otherwise make it cyan
                        else {
                            backg = Color.CYAN;
                        }

                    } else if (M68KAnalyzer.rts_code.contains(offset)) {
                        backg = LIGHT_RED;
                    } else if (M68KAnalyzer.sound_code.contains(offset)) {
                        backg = Color.GRAY;
                        foreg = Color.YELLOW;
                    } else if (M68KAnalyzer.gfx_code.contains(offset)) {
                        backg = Color.GREEN.brighter();
                    } else if (M68KAnalyzer.controller_code.contains(offset)) {
                        backg = Color.MAGENTA.brighter();
                        foreg = Color.WHITE;
                    } else if (M68KAnalyzer.unsupported_addr.contains(offset)) {
                        backg = Color.PINK;
                    } else if (M68KAnalyzer.data_refs.containsSource(offset)) {
                        backg = Color.ORANGE;
                    } // end if no colors matched .. maybe there are no colors to match
                } // end of 5 column check

                // Update the tooltip for the Address column for destinations
                if (M68KAnalyzer.entry_points.containsDest(offset)) {
                    // A new line starts every 7 entries, so 15 sorted addresses wrap as 7, 7 and
                    // 1.
                    Integer[] entries = M68KAnalyzer.entry_points.getSources(offset).toArray(EMPTY_INT_ARR);
                    Arrays.sort(entries);
                    tooltip += "<br />\nEntry points:";
                    for (int z = 0; z < entries.length; z++) {
                        if ((z % 7) == 0) {
                            tooltip += "\n<br> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";
                        } // end wrapping check
                        tooltip += String.format(" &nbsp;&nbsp;&nbsp;&nbsp; 0x%06x", entries[z]);
                    } // end of loop to write each destination
                    if(col == AsmTableModel.ADDR_COL){
                        lbl.setToolTipText(tooltip);
                        // The trailing asterisk marks, in the offset column, an address that other
                        // code enters.
                        lbl.setText(lbl.getText() + "*");
                    }
                } // end of containsDest if statement

                // If it's a source and we have a source index, let's list some functions
                if (M68KAnalyzer.entry_points.containsSource(offset)) {
                    Integer[] dests = M68KAnalyzer.entry_points.getDests(offset).toArray(EMPTY_INT_ARR);
                    Arrays.sort(dests);
                    tooltip += "<br />\nDestinations:";
                    for (int z = 0; z < dests.length; z++) {
                        if ((z % 7) == 0) {
                            tooltip += "\n<br> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";
                        } // end wrapping check
                        tooltip += String.format(" &nbsp;&nbsp;&nbsp;&nbsp; 0x%06x", dests[z]);
                    } // end of loop to write each destination
                    lbl.setToolTipText(tooltip);
                } // end of containsSource check for tool setup

                // Check both the Rom and memory access sources.
                if (M68KAnalyzer.data_refs.containsSource(offset) || M68KAnalyzer.memory_refs.containsSource(offset)) {
                    // Either list may be empty. ROM references are listed before memory
                    // references, each sorted separately, and the wrap count restarts for each
                    // list.
                    Integer[] rom_dests = M68KAnalyzer.data_refs.containsSource(offset) ? M68KAnalyzer.data_refs.getDests(offset).toArray(EMPTY_INT_ARR) : EMPTY_INT_ARR;
                    Integer[] mem_dests = M68KAnalyzer.memory_refs.containsSource(offset) ? M68KAnalyzer.memory_refs.getDests(offset).toArray(EMPTY_INT_ARR) : EMPTY_INT_ARR;

                    Arrays.sort(rom_dests);
                    Arrays.sort(mem_dests);

                    tooltip += "<br />\nReferences:";

                    for (int z = 0; z < rom_dests.length; z++) {
                        if ((z % 7) == 0) {
                            tooltip += "\n<br> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";
                        } // end wrapping check
                        tooltip += String.format(" &nbsp;&nbsp;&nbsp;&nbsp; 0x%06x", rom_dests[z]);

                    } // end of loop to write each destination

                    for (int z = 0; z < mem_dests.length; z++) {
                        if ((z % 7) == 0) {
                            tooltip += "\n<br> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";
                        } // end wrapping check
                        tooltip += String.format(" &nbsp;&nbsp;&nbsp;&nbsp; 0x%06x", mem_dests[z]);

                    } // end of loop to write each destination

                    lbl.setToolTipText(tooltip);
                } // end of memory references check
            } // end of opcode column 0, 1 or 5 fixes
            // Still looking at column 0 for non-opcode rows, which means we're looking at addresses.
            // If entries in the data_refs, their destinations, then we should highlight then just like opcodes.
            else if (col == AsmTableModel.LABEL_COL) {
                // Non-opcode bytes can still be targets of data references, so their address cell
                // is marked green like opcodes.
                if (M68KAnalyzer.data_refs.containsDest(offset)) {
                    backg = Color.GREEN;
                }
            } // end of column 0, 1 opcode rows
            // If this is a destination for data_refs, list the sources in the tooltip
            if (M68KAnalyzer.data_refs.containsDest(offset)) {

                Integer[] sources = M68KAnalyzer.data_refs.getSources(offset).toArray(EMPTY_INT_ARR);
                Arrays.sort(sources);
                tooltip += "<br />\nReferenced by:";
                for (int z = 0; z < sources.length; z++) {
                    if ((z % 7) == 0) {
                        tooltip += "\n<br> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";
                    } // end wrapping check
                    tooltip += String.format(" &nbsp;&nbsp;&nbsp;&nbsp; 0x%06x", sources[z]);
                } // end of loop to write each ROM source

                if (col == AsmTableModel.ADDR_COL) {
                    lbl.setToolTipText(tooltip);
                    lbl.setText(lbl.getText() + "*");
                } // end of column 1 check
            }

            // Expand row size for large image cells.
            // Give graphics tile a minimum of 16 pixels
            if (col == AsmTableModel.CODE_COL) { // Only draw the graphics on column 5

                // A tile is drawn for bytes typed as tiles. With show_tile on, one is also drawn
                // at every 32-byte boundary outside code.
                if ((type == ROMMap.DType.GFX_TILE)
                        || ((AsmTable.show_tile) && ((offset % 32) == 0) && (type != ROMMap.DType.M68K_OPCODE) && (type != ROMMap.DType.M68K_MORE))) {
                    row_height = Math.max(16, row_height);

                    // create our own graphics context to draw on
                    BufferedImage tile_image = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
                    Graphics gfx = tile_image.createGraphics();
                    ROMData.getTile(gfx, 0, 0, offset, Rhombus.palette, AsmCellRenderer.TILE_ZOOM);

                    img = tile_image;
                } // end if must make room for one tile

                // Palette entries are two bytes wide, so guessing while show_palette is on
                // considers even offsets only.
                if ((type == ROMMap.DType.PALETTE)
                        || ((AsmTable.show_palette) && ((offset & 1) == 0) && (type != ROMMap.DType.M68K_OPCODE) && (type != ROMMap.DType.M68K_MORE) && (type != ROMMap.DType.GFX_TILE)) && ROMData.isValidPaletteCode(offset)) {
                    row_height = Math.max(16, row_height);

                    // The palette wraps into as many 16-pixel lines as the row height allows. A
                    // 40-pixel row gives 2 lines.
                    int pal_size = 1, pal_lines = row_height / 16, line_size;

                    // first check how many palette entries in a row and how many lines tall
                    // this is because TILE_ZOOM is always 2, and each color is 16 pixels wide now
                    while ((pal_size < 16) && (offset + (pal_size * 2) + 1 < ROMData.getLength()) && ((ROMMap.type_data[offset + (pal_size * 2)] == ROMMap.DType.PALETTE_MORE)
                            || ((AsmTable.show_palette) && (ROMData.isValidPaletteCode(offset + (pal_size * 2)))))) {
                        ++pal_size;
                    }

                    // For anything less than 6-wide, we shouldn't show this palette
                    if (pal_size >= 6) {
                        // Ten entries on 2 lines give 5 per line and an 80 by 32 image.
                        line_size = (int) Math.ceil(((float) pal_size) / pal_lines);

                        // Create new image, fill it with the palette data and combine with previous content (may need to expand size to fit)
                        BufferedImage palimg = new BufferedImage(16 * line_size, pal_lines * 16, BufferedImage.TYPE_3BYTE_BGR);
                        Graphics gfx = palimg.createGraphics();

                        if (pal_size > 16) {
                            System.out.println("pal_size: " + pal_size);
                        }

                        for (int q = pal_size - 1; q >= 0; --q) {
                            // With 5 per line, entry 7 lands at x = 32, y = 16.
                            int x = (q % line_size) * 16;
                            int y = (q / line_size) * 16;
                            ROMData.getPalette(gfx, x, y, offset + (q * 2), AsmCellRenderer.TILE_ZOOM);
                        } // end of loop for each palette entry

                        if (img != null) {
                            // combine with previous tile
                            BufferedImage newImg = new BufferedImage(palimg.getWidth(null) + img.getWidth(null), Math.max(img.getHeight(null), palimg.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
                            Graphics gfx2 = newImg.createGraphics();

                            gfx2.drawImage(img, 0, 0, null);
                            gfx2.drawImage(palimg, img.getWidth(null), 0, null);
                            img = newImg;

                        } else {
                            img = palimg;
                        }
                    } // end if this is minimum 6-wide palette
                } // end if the palette lines are long enough
            } // end of image type checks for column 5

            // If we have an image of palettes, tiles, or something else, then write it in the cell.
            // Assign the image to a ImageIcon and set that to the CellLabel for drawing.
            if (img != null) {
                lbl.setIcon(new ImageIcon(img));
            } // end if image not null

            // Set the collected tooltip text as HTML
            lbl.setToolTipText("<html>" + tooltip + "</html>");

            // Column 5 measures the lines of every column and its own images, so it alone sets
            // the row height, and only when that changes, since setting it repaints the table.
            if (col == AsmTableModel.CODE_COL && table.getRowHeight(row) != row_height) {
                table.setRowHeight(row, row_height);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Colours are applied outside the try, so they still take effect when parsing or lookup
        // failed.
        lbl.setForeground(foreg);
        lbl.setBackground(backg);

        return lbl;

    } // end of getTableCellRendererComponent()

    /**
     * Helper function that deals with the possibility of multi-line table
     * cells. This counts line feeds to know how many lines are actually drawn
     * out by the renderer. Unfortunately they are not displayed the same way as
     * they are stored. For example, the render will remove leading/trailing
     * spaces at the end of lines, mess up aligning multiple spaces, etc.
     *
     * @param table is table to get line count from
     * @param row is the row to scan
     * @param col is the column to scan
     * @return return the number of lines in the cell. Minimum returned is (1),
     * because it is actually a one-liner, which is a minimum.
     */
    public final int getLineCount(JTable table, int row, int col) {

        // Starts at 1, because text without any line feed still takes one line.
        int line_count = 1;

        try {
            // A null cell value throws here; the error is logged and 1 is returned.
            char[] text_test = table.getValueAt(row, col).toString().toCharArray();
            // look for all new lines and count them
            for (char c : text_test) {
                if (c == '\n') {
                    ++line_count;
                }
            } // end of for loop for each text character
        } // end text not null
        catch (Exception e) {
            System.err.println("getLineCount " + row + ", " + col);
            e.printStackTrace(System.err);
        }

        return line_count;

    } // end of getLineCount()

} // end of AsmCellRenderer class
