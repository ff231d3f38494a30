/*
 * Paints every cell of the text table as a label, keyed by the ROM offset read back from the row's
 * address column. It colours each cell by selection and by the ROMMap data type at that offset. In
 * the string column it shows graphics tiles and palette strips as icons. It grows each row to fit
 * its tallest multi-line cell, and only the string cell sets the row height, after measuring both
 * text columns through getLineCount.
 */
package rhombus.textfinder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import rhombus.Rhombus;
import rhombus.data.M68KAnalyzer;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

public class TextCellRenderer extends DefaultTableCellRenderer
{

    public static final int TILE_ZOOM = 2;
    public static final Color LIGHT_RED = new Color(255, 80, 80);
    public static final Integer[] EMPTY_INT_ARR = new Integer[]
    {
    };
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col)
    {
        int max_lines = 1;
        JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, col);
        String text = lbl.getText();
        Color backg = Color.WHITE;
        Color foreg = Color.BLACK;
        if (table.isRowSelected(row))
        {
            backg = Color.YELLOW;
        }
        try {
            // The address cell reads like 0x001234, so dropping the two-character prefix and
            // parsing base 16 gives 0x1234, the index into ROMMap.type_data. A malformed value
            // throws into the catch below, so only the colours get applied.
            int offset = Integer.parseInt(table.getValueAt(row, TextTableModel.ADDR_COL).toString().substring(2), 16);

            Image img = null;

            String tooltip = text;
            ROMMap.DType type = ROMMap.type_data[offset];
            // The label is reused across cells, so any icon left from a previous cell is cleared
            // first.
            lbl.setIcon(null);

            if (text != null && text.indexOf("\n") >= 0)
            {
                // A JLabel shows newlines only inside HTML, and pre keeps them as line breaks.
                lbl.setText("<html><pre>" + text + "</pre></html>");
            }

            max_lines = Math.max(max_lines, getLineCount(table, row, TextTableModel.TEXT_COL));
            max_lines = Math.max(max_lines, getLineCount(table, row, TextTableModel.COMMENT_COL));
            // Example: a 40-byte string spans two lines, so with a one-line comment the row is 2 *
            // fontHeight high.
            int row_height = max_lines * Rhombus.fontHeight;
            // Gray and green replace the selection yellow, so these cells stay marked even in a
            // selected row. Green applies only to the label column of a byte that is not
            // supportive.
            if (ROMMap.DType.isSupportiveByte(type))
            {
                backg = Color.GRAY;
            }
            else if (col == TextTableModel.LABEL_COL && M68KAnalyzer.data_refs.containsDest(offset))
            {
                backg = Color.GREEN;
            }
            if (col == TextTableModel.TEXT_COL)
            {
                if(type == ROMMap.DType.GFX_TILE)
                {
                    // The icon needs at least 16 pixels, which can be more than a one-line row
                    // gives.
                    row_height = Math.max(16, row_height);
                    BufferedImage tile_image = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
                    Graphics gfx = tile_image.createGraphics();
                    ROMData.getTile(gfx, 0, 0, offset, Rhombus.palette, TILE_ZOOM);
                    img = tile_image;
                }
                else if (type == ROMMap.DType.PALETTE)
                {
                    row_height = Math.max(16, row_height);
                    int pal_size = 1;

                    // Counts the colour entries that follow, one every two bytes, capped at 16. If
                    // offset+2 through offset+12 are PALETTE_MORE and offset+14 is not, pal_size
                    // ends at 7.
                    while(pal_size < 0x10 && ROMMap.type_data[offset+(2*pal_size)] == ROMMap.DType.PALETTE_MORE)
                    {
                        pal_size++;
                    }

                    // Shorter runs get no strip. Each entry is drawn 16 pixels further right, in
                    // an image 16 * pal_size wide.
                    if(pal_size >= 6)
                    {
                        BufferedImage palimg = new BufferedImage(16*pal_size, 16, BufferedImage.TYPE_3BYTE_BGR);
                        Graphics gfx = palimg.createGraphics();
                        for(int q = 0; q < pal_size; q++)
                        {
                            ROMData.getPalette(gfx, q * 2 * 8, 0, offset+(q*2), TILE_ZOOM);
                        }

                        BufferedImage newImg = null;
                        if(img != null)
                        {
                            newImg = new BufferedImage(palimg.getWidth(null) + img.getWidth(null), Math.max(img.getHeight(null), palimg.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
                            Graphics gfx2 = newImg.createGraphics();
                            gfx2.drawImage(img, 0, 0, null);
                            gfx2.drawImage(palimg, img.getWidth(null), 0, null);
                        }
                        else
                        {
                            newImg = palimg;
                        }
                        img = newImg;
                    }
                }
                
            }
            if(img != null)
            {
                lbl.setIcon(new ImageIcon(img));
            }
            lbl.setToolTipText("<html>"+tooltip + "</html>");
            // The text cell measures both columns and its own image, so it alone sets the row
            // height, and only when that changes, since setting it repaints the table.
            if (col == TextTableModel.TEXT_COL && table.getRowHeight(row) != row_height)
            {
                table.setRowHeight(row, row_height);
            }
        } catch(Exception ex) {
                ex.printStackTrace();
        }
        // These are set after the try, so a failed lookup still leaves the cell in its row colour.
        lbl.setForeground(foreg);
        lbl.setBackground(backg);
        return lbl;
    }

    /* Counts the lines of text inside a cell */
    public final int getLineCount(JTable table, int row, int col)
    {
        // Starts at one, so an empty cell counts as one line and "a\nb" counts as two.
        int line_count = 1;
        char[] text_test = table.getValueAt(row, col).toString().toCharArray();
        for(char c: text_test)
        {
            if (c == '\n')
            {
                line_count++;
            }
        }
        return line_count;
    }
}
