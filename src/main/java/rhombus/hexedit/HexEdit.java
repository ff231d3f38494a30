/*
 * Builds the hex editor view: a column of row offsets, the hex grid (HexPanel), a data preview and
 * a status line, laid out side by side with SpringLayout. All editor state is static, so the input
 * handler can call the static moveCursor. moveCursor clamps the nibble cursor, rewrites the status
 * text, scrolls and repaints the grid, and points the previewer at the byte under the cursor.
 * dataUpdated rebuilds the offset column after the data changes and resets the cursor, and
 * viewUpdate resizes the grid to the data length.
 */
package rhombus.hexedit;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;

import rhombus.Rhombus;
import rhombus.ViewPanel;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

public class HexEdit extends ViewPanel {
    /**
     * Holds one "0x"-prefixed, six-digit byte offset per grid row. dataUpdated fills it and the
     * offset list built in the constructor shows it.
     */
    private static DefaultListModel offset_list = new DefaultListModel();
    private static JLabel cursorStatus = new JLabel("0, 0");
    private static HexPanel hex_editor = new HexPanel();
    private static DataPreviewer data_viewer = new DataPreviewer();
    
    /**
     * Cursor position counted in nibbles, not bytes: the byte offset is cursor / 2, and an even
     * value selects the high nibble. moveCursor keeps it between 0 and 2*length-1.
     */
    private static int cursor = 0;
    
    public HexEdit() {
        int screen_height = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        SpringLayout layout = new SpringLayout();
        JSeparator hex_data_sep = new JSeparator(JSeparator.VERTICAL);
        JList hex_list = new JList(offset_list);

        hex_list.setFont(Rhombus.FONT);
        hex_list.setFixedCellHeight(Rhombus.fontHeight);
        // Nine cells fit the eight characters of an offset label plus one. The fixed cell height
        // equals one hex grid row, so each label sits beside its row.
        hex_list.setFixedCellWidth(9 * Rhombus.fontWidth);
        // offset list is display-only: suppress any selection
        hex_list.setSelectionModel(
            new DefaultListSelectionModel() {
                @Override
                public void setSelectionInterval(int index0, int index1) {
                    super.setSelectionInterval(-1, -1);
                }
            }
        );

        JScrollPane scroll_editor = new JScrollPane(
                    hex_editor,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll_editor.setPreferredSize(new Dimension(HexPanel.paneWidth + 2*Rhombus.fontWidth, 150));
        scroll_editor.setMinimumSize(new Dimension(HexPanel.paneWidth + 2*Rhombus.fontWidth, Rhombus.fontHeight));

        JScrollPane scroll_list = new JScrollPane(
            hex_list,
            JScrollPane.VERTICAL_SCROLLBAR_NEVER,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll_list.setMinimumSize(new Dimension((9)*Rhombus.fontWidth + 3, Rhombus.fontHeight));
        //fontWidth*9     +3   .. + scrollbar
        scroll_list.setMaximumSize(new Dimension((9)*Rhombus.fontWidth + 3, screen_height));

        // Moves the offset pane's vertical scroll bar into the editor pane, so one bar scrolls the
        // hex rows and their offset labels together; the offset pane shows no vertical bar of its
        // own.
        scroll_editor.setVerticalScrollBar(scroll_list.getVerticalScrollBar());

        JScrollPane scroll_preview = new JScrollPane(
            data_viewer, 
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll_preview.setPreferredSize(data_viewer.getSize());
        scroll_preview.setMinimumSize(new Dimension(100, 100));

        this.setLayout(layout);
        this.add(scroll_list);
        this.add(scroll_editor);
        this.add(hex_data_sep);
        this.add(scroll_preview);
        this.add(cursorStatus);

        // List, editor, separator and preview sit left to right and share the list's top and
        // bottom edges. The status label is pinned bottom-left, and the list ends just above it.
        layout.putConstraint(SpringLayout.NORTH, scroll_list, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.WEST, scroll_list, 0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.NORTH, scroll_editor, 0, SpringLayout.NORTH, scroll_list);
        layout.putConstraint(SpringLayout.NORTH, scroll_preview, 0, SpringLayout.NORTH, scroll_list);
        layout.putConstraint(SpringLayout.WEST, scroll_editor, 0, SpringLayout.EAST, scroll_list);
        layout.putConstraint(SpringLayout.EAST, scroll_editor, 0, SpringLayout.WEST, hex_data_sep);
        layout.putConstraint(SpringLayout.EAST, hex_data_sep, 0, SpringLayout.WEST, scroll_preview);
        layout.putConstraint(SpringLayout.EAST, scroll_preview, 0, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, scroll_editor, 0, SpringLayout.SOUTH, scroll_list);
        layout.putConstraint(SpringLayout.SOUTH, scroll_preview, 0, SpringLayout.SOUTH, scroll_list);
        layout.putConstraint(SpringLayout.SOUTH, cursorStatus, 0, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.SOUTH, scroll_list, 0, SpringLayout.NORTH, cursorStatus);
        layout.putConstraint(SpringLayout.WEST, cursorStatus, 0, SpringLayout.WEST, this);

        // Sets the initial cursor and status text before the view is first shown.
        moveCursor(0, 0);
        // The minimum width fits the offset column, the shared scroll bar and the whole hex grid;
        // the minimum height is four rows.
        int pref_width = (int)scroll_list.getVerticalScrollBar().getPreferredSize().getWidth() + 9*Rhombus.fontWidth + 3 + HexPanel.paneWidth + 2*Rhombus.fontWidth;
        this.setMinimumSize(new Dimension(pref_width, 4*Rhombus.fontHeight));
    }

    
    /**
     * Flattens the column and row into one nibble index before clamping, so an out-of-range column
     * wraps: col 30, row 0 gives index 30, which is row 1, col 6 at 24 nibbles per row. With no
     * data, maxidx is -1 and the cursor clamps to 0.
     */
    public static final void moveCursor(int col, int row) {
        int maxidx = ROMData.getLength() * 2 - 1;
        
        int newcursor = Math.max(0, Math.min(col + (row*HexPanel.charsPerLine), maxidx));
        int newrow  = newcursor / HexPanel.charsPerLine;
        int newcol  = newcursor % HexPanel.charsPerLine;
        
        // Each byte takes three cells, two digits and a space, so col 5 (byte 2's low nibble)
        // lands at cell 2*3+1 = 7.
        int newX = ((newcol / 2 * 3) + (newcol % 2)) * Rhombus.fontWidth;
        int newY = newrow * Rhombus.fontHeight;
        
        cursor = newcursor;
        
        int type_code = cursor / 2;
        
        // type_data holds one type per byte, so the lookup uses the byte offset. The item type is
        // shown only when that offset lies within the map.
        if (ROMMap.type_data != null && type_code >= 0 && type_code < ROMMap.type_data.length) {
            // walk back to the first byte of the current data item
            while (type_code > 0 && ROMMap.DType.isSupportiveByte(ROMMap.type_data[type_code])) {
                type_code--;
            }
            
            // The status reads col, row, then the byte offset and maxidx (the last nibble index),
            // both as six hex digits.
            cursorStatus.setText(
                    newcol + ", " + newrow +
                    ": 0x" + String.format("%06x", cursor / 2) +
                    " / " + String.format("%06x", maxidx) + 
                    " --> " + ROMMap.type_data[type_code]);
        } else {
            cursorStatus.setText(
                    newcol + ", " + newrow +
                    ": 0x" + String.format("%06x", cursor / 2) +
                    " / " + String.format("%06x", maxidx)
                    );
        }
        
        // Scrolls the two-cell-wide byte under the cursor into view, then repaints so the grid
        // redraws the cursor and its item highlight.
        hex_editor.scrollRectToVisible( 
        		new Rectangle(
    		        newX,
    		        newY,
    		        2 * Rhombus.fontWidth,
    		        Rhombus.fontHeight
        		)
        );
        hex_editor.repaint();
        hex_editor.revalidate();
        
        // The previewer gets the byte offset, not the nibble cursor.
        data_viewer.move(cursor/2);
        
        // Returns keyboard focus to the grid, so the grid's key listener receives the next keys
        // after any cursor move.
        hex_editor.requestFocus();
        hex_editor.requestFocusInWindow();
    }
    
    @Override
    public void dataUpdated() {
        // Adds one label per row of charsPerLine nibbles, a step of 12 bytes: 30 bytes give
        // 0x000000, 0x00000c and 0x000018. Afterwards the cursor returns to the start and the grid
        // is resized to the new length.
        offset_list.removeAllElements();
        for (int count = 0; count < ROMData.getLength(); count += (HexPanel.charsPerLine >> 1)) {
            offset_list.addElement(
                        "0x" + String.format("%06x", count)
                    );
        }
        moveCursor(0, 0);
        viewUpdate();
    }

    /**
     * Repaints the grid only; the grid size and the offset labels stay as they are.
     */
    public void dataUpdated(int offset) {
        hex_editor.repaint();
        hex_editor.revalidate();
    }
    
    @Override
    public void viewUpdate() {
        hex_editor.reload();
    }
    
    public final Action[] getRowActions() {
        return new Action[]{};
    }
    
    public static final int getCursorOffset() { return cursor; }
    
    /**
     * Turns one hex digit, in either case, into its value 0 to 15.
     */
    public static final byte hexToByte(char c) {
        if (c >= '0' && c <= '9') {
            return (byte)(c-'0');
        } else if (c >= 'A' && c <= 'F') {
            return (byte)((c-'A')+10);
        } else if (c >= 'a' && c <= 'f') {
            return (byte)((c-'a')+10);
        }

        return '0';
    }
    /**
     * Turns a value 0 to 15 into an upper-case hex digit. The callers mask a byte down to one
     * nibble before calling it.
     */
    public static final char byteToHex(int i) {
        if (i >= 0 && i <= 9) {
            return (char)(i+'0');
        } else if (i >= 10 && i <= 0x0f) {
            return (char)((i-10)+'A');
        }

        return '0';
    }

    @Override
    public final Action[] getMenuActions() {
        return new Action[] {
            
        };
    }

    @Override
    public String tabName() {
        return "Hex editor";
    }

    @Override
    public String fullName() {
        return "Hex editor";
    }
}
