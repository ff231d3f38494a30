/*
 * Shows the ROM as a Swing table with one row per byte offset, backed by AsmTableModel, whose row
 * index is the offset itself. The row sorter never sorts and only applies filters, so view rows
 * stay in ascending offset order. A right-click builds a popup from getRowActions. That method
 * reads the selected offsets back from the Offset column text and checks ROMMap.type_data around
 * them. It then offers copy actions plus palette or 4bpp tile conversions, which rewrite type_data
 * and then notify listeners. binSearch depends on the ascending view order to map an offset to a
 * view row.
 */
package rhombus.asmviewer;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import rhombus.Rhombus;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

public final class AsmTable extends JTable {
    public final AsmCellRenderer render = new AsmCellRenderer();
    public final AsmTableModel model = new AsmTableModel();
    /**
     * Every column reports itself as unsortable, so clicking a header never reorders rows; the
     * sorter is kept only so filter() can hide rows.
     */
    public final TableRowSorter sorter = new TableRowSorter(model) {
        @Override public boolean isSortable(int column) {
            return false;
        }
    };
    public final JPopupMenu popup = new JPopupMenu();

    public static boolean show_palette = true;
    public static boolean show_tile = true;

    /**
     * Minimum widths of the columns.
     */
    static final int MIN_COL_WIDTHS[]
            = {  8, 10,  7,  7,  3, 18, 16};
    /**
     * Maximum widths of the columns. 0 means no maximum value.
     */
    static final int MAX_COL_WIDTHS[]
            = { 16, 10,  7, 24,  3, 40,  0};

    public AsmTable() {
        this.setModel(model);
        this.setFont(Rhombus.FONT);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        this.setAutoCreateRowSorter(false);
        this.setDefaultRenderer(String.class, render);
        for(int col = 0; col < MIN_COL_WIDTHS.length; col++) {
            // The width tables are in characters and are scaled by the font's character width,
            // e.g. column 0 gets 8 to 16 character widths.
            int min_cw = MIN_COL_WIDTHS[col] * Rhombus.fontWidth;
            int max_cw = MAX_COL_WIDTHS[col] * Rhombus.fontWidth;
            TableColumn c = this.getColumnModel().getColumn(col);
            c.setMinWidth(min_cw);
            c.setPreferredWidth(min_cw);
            // A zero in MAX_COL_WIDTHS leaves the column unbounded; only the last (Comment) column
            // has no maximum, and it absorbs resizing under AUTO_RESIZE_LAST_COLUMN.
            if(max_cw > 0)
                c.setMaxWidth(max_cw);
        }
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Some platforms report the popup trigger on press and others on release, so both
                // handlers route to the same code.
                if(e.isPopupTrigger()) {
                    System.out.println("MOUSE RELEASED POPUP");
                    mouseReleased(e);
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    JTable source = (JTable) e.getSource();
                    int row = source.rowAtPoint(e.getPoint());
                    // Right-clicking an unselected row selects just that row, while right-clicking
                    // inside an existing selection keeps the multi-row selection for the actions.
                    if (row > -1 && ! source.isRowSelected(row)) {
                        source.setRowSelectionInterval(row, row);
                    }
                    if(row > -1) {
                        // The menu is rebuilt on every trigger because the offered actions depend
                        // on the current selection and the types at those offsets.
                        popup.removeAll();
                        for(Action action : getRowActions()) {
                            if(action != null)
                                popup.add(action);
                        }
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });
        this.setCellSelectionEnabled(false);
        this.setRowSelectionAllowed(true);
        this.getTableHeader().setReorderingAllowed(false);
        // An UNSORTED key and no resorting on updates keep view rows in model order, so view row
        // order matches offset order even when a filter hides rows.
        this.sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(AsmTableModel.TYPE_COL, SortOrder.UNSORTED)));
        this.sorter.setSortsOnUpdates(false);
        this.setRowSorter(sorter);
    }
    /**
     * Replaces any previous filter; passing null shows all rows again.
     */
    public final void filter(RowFilter<AsmTableModel, Integer> filter) {
        sorter.setRowFilter(filter);
    }
    /**
     * Fires a whole-table change so every row is re-read from ROMMap and ROMData after type data
     * changes.
     */
    public final void dataUpdated() {
        model.updateListeners();
    }
    public final void editAJump(int offset) {
        AJumpWindow window = new AJumpWindow(offset);
        window.setVisible(true); // Opens the frame
        window.setLocationRelativeTo(this);
    }
    /**
     * Returns an empty array when nothing is selected; otherwise the three copy actions are always
     * present and the jump and conversion actions depend on the selection.
     */
    public Action[] getRowActions() {
        ArrayList<Action> actions = new ArrayList<>();
        int[] selected_rows = this.getSelectedRows();
        if(selected_rows.length > 0) {
            // The Offset column text is "0x" plus six hex digits, so stripping two characters and
            // parsing base 16 gives the offset, e.g. "0x00012a" gives 298.
            int offset = Integer.parseInt(this.getValueAt(selected_rows[0], AsmTableModel.ADDR_COL).toString().substring(2), 16);
            // Indirect jump editing is offered only for a single selected row that starts an M68K
            // opcode and has an entry in ajump_dest.
            if(selected_rows.length == 1 && 
               ROMMap.type_data[offset] == ROMMap.DType.M68K_OPCODE && 
               ROMMap.ajump_dest.containsKey(offset)
            ) {
                actions.add(new AbstractAction("Edit Indirect Jump") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        editAJump(offset);
                    }
                });
            } 
            {
                // can_pal and can_tile become true if any selected row qualifies, while can_edit
                // stays true only if no selected row is part of an M68K opcode.
                boolean can_pal = false;
                boolean can_tile = false;
                boolean can_edit = true;
                int[] selected = new int[selected_rows.length];
                // Sorting in place also changes selected_rows[0] to the lowest view row, which the
                // convert actions use to scroll. selected is filled with offsets from the first
                // view row to the last.
                Arrays.sort(selected_rows);
                for(int srow = 0; srow < selected_rows.length; srow++) {
                    int addr = Integer.parseInt(this.getValueAt(selected_rows[srow], AsmTableModel.ADDR_COL).toString().substring(2), 16);
                    ROMMap.DType type = ROMMap.type_data[addr];
                    // Requires more than 32 bytes past the row so the palette and tile scans below
                    // stay inside type_data.
                    if(addr + 32 < ROMMap.type_data.length) {
                        boolean can_tile_addr = addr % 32 == 0;
                        boolean can_pal_addr = addr % 2 == 0;
                        // A palette needs an even offset and 16 words that are each valid palette
                        // codes and still untyped DATA_BYTE, e.g. offset 0x42 qualifies for a
                        // palette check but not a tile check.
                        if(can_pal_addr) {
                            for(int i = 0; can_pal_addr && i < 16; i++) {
                                can_pal_addr = 
                                    ROMData.isValidPaletteCode(addr + (i * 2)) &&
                                    ROMMap.type_data[addr + (i * 2)    ] == ROMMap.DType.DATA_BYTE &&
                                    ROMMap.type_data[addr + (i * 2) + 1] == ROMMap.DType.DATA_BYTE
                                ;
                            }
                        }
                        // A tile needs a 32-byte aligned offset (0x40 qualifies, 0x42 does not)
                        // and 32 consecutive DATA_BYTE entries.
                        if(can_tile_addr) {
                            for(int i = 0; can_tile_addr && i < 32; i++) {
                                can_tile_addr = ROMMap.type_data[addr + i] == ROMMap.DType.DATA_BYTE;
                            }
                        }
                        can_pal = can_pal || can_pal_addr;
                        can_tile = can_tile || can_tile_addr;
                    }
                    can_edit = can_edit 
                        && type != ROMMap.DType.M68K_OPCODE
                        && type != ROMMap.DType.M68K_MORE
                    ;
                    // These are ROM offsets, which are also model row indexes, so the copy actions
                    // below read the model directly, unaffected by filtering.
                    selected[srow] = addr;
                }
                actions.add(new AbstractAction("Copy Offsets to clipboard") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        String hex = "";
                        // Produces text like "0x000010,0x000020,"; trim removes only whitespace,
                        // so the final comma is kept.
                        for(int addr : selected)
                            hex = hex + model.getValueAt(addr, AsmTableModel.ADDR_COL) + ",";
                        try {
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(hex.trim()), null);
                        } catch(Exception ex) {
                            ex.printStackTrace(System.err);
                        }
                    }
                });
                actions.add(new AbstractAction("Copy Asm to clipboard") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        String hex = "";
                        for(int addr : selected)
                            hex = hex + model.getValueAt(addr, AsmTableModel.CODE_COL) + "\n";
                        try {
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(hex.trim()), null);
                        } catch(Exception ex) {
                            ex.printStackTrace(System.err);
                        }
                    }
                });
                actions.add(new AbstractAction("Copy Hex to clipboard") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        String hex = "";
                        for(int addr : selected)
                            hex = hex + model.getValueAt(addr, AsmTableModel.HEX_COL) + "  ";
                        try {
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(hex.trim()), null);
                        } catch(Exception ex) {
                            ex.printStackTrace(System.err);
                        }
                    }
                });
                // Conversions are offered only when no selected row is M68K code, and each
                // conversion is offered only if at least one row qualified above.
                if(can_edit) {
                    if(can_pal) {
                        actions.add(new AbstractAction("Convert row(s) to palette") {
                            @Override
                            public void actionPerformed(ActionEvent evt) {
                                // selected_rows was sorted when the menu was built, so this is the
                                // topmost selected view row; the selection is reset to it after
                                // conversion.
                                int scroll_row = selected_rows[0];
                                for(int addr : selected) {
                                    // Each row is checked again at click time, because converting
                                    // one row can retype bytes that a later selected row covers.
                                    if(ROMMap.type_data[addr] != ROMMap.DType.PALETTE_MORE) {
                                        boolean can_set = true;
                                        for(int i = 0; can_set && i < 16; i++) {
                                            can_set = 
                                                ROMData.isValidPaletteCode(addr + (i * 2)) &&
                                                ROMMap.type_data[addr + (i * 2)    ] == ROMMap.DType.DATA_BYTE &&
                                                ROMMap.type_data[addr + (i * 2) + 1] == ROMMap.DType.DATA_BYTE
                                            ;
                                        }
                                        if(can_set) {
                                            ROMMap.toPalette(addr);
                                        }
                                    }
                                }
                                Rhombus.dataUpdated();
                                setRowSelectionInterval(scroll_row, scroll_row);
                                scrollRectToVisible(new Rectangle(getCellRect(scroll_row, 0, true)));
                            }
                        });
                    }
                    if(can_tile) {
                        actions.add(new AbstractAction("Convert row(s) to 4bpp tile(s)") {
                            @Override
                            public void actionPerformed(ActionEvent evt) {
                                int scroll_row = selected_rows[0];
                                for(int addr : selected) {
                                    // Unaligned or no longer untyped rows are skipped silently, so
                                    // a mixed selection converts only the rows that qualify.
                                    if(addr % 32 == 0) {
                                        boolean can_set = true;
                                        for(int i = 0; can_set && i < 32; i++) {
                                            can_set = ROMMap.type_data[addr + i] == ROMMap.DType.DATA_BYTE;
                                        }
                                        if(can_set) {
                                            // The first byte becomes GFX_TILE and the remaining 31
                                            // become GFX_MORE, so the model shows the tile as one
                                            // row with 32 bytes of hex.
                                            ROMMap.type_data[addr] = ROMMap.DType.GFX_TILE;
                                            for(int count = 31; count > 0; count--) {
                                                ROMMap.type_data[addr + count] = ROMMap.DType.GFX_MORE;
                                            }
                                        }
                                    }
                                }
                                dataUpdated();
                                setRowSelectionInterval(scroll_row, scroll_row);
                                scrollRectToVisible(new Rectangle(getCellRect(scroll_row, 0, true)));
                            }
                        });
                    }
                }
            }
        }
        return actions.toArray(new Action[] { });
    }
    /**
     * Binary search for an offset. Returns row.
     */
    public final int binSearch(int search) {
        // Searches view rows, which are in ascending offset order, by parsing each probed row's
        // Offset text.
        int left = 0, right = this.getRowCount() - 1;
        int row = (left+right) / 2;
        for(
            int offset = Integer.parseInt(this.getValueAt(row, AsmTableModel.ADDR_COL).toString().substring(2), 16);
            offset != search && left <= right;
            offset = Integer.parseInt(this.getValueAt(row, AsmTableModel.ADDR_COL).toString().substring(2), 16)
        ) {
            if(offset < search)
                left = row + 1;
            else if(offset > search)
                right = row - 1;
            // When the offset is absent, the loop ends with left past right and this midpoint
            // lands on a nearby row rather than on an exact match.
            row = (left+right) / 2;
        }
        return row;
    }
}
