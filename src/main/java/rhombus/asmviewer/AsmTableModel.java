/*
 * Supplies an AsmTable with one row per ROM byte, where the row index is the offset, and it
 * renders each column on demand from ROMData bytes and ROMMap type, label and comment arrays. Only
 * the Label and Comment cells can be edited; those writes go to ROMMap and fire a single-cell
 * change to the registered listeners. Multi-byte items such as tiles, palettes and opcodes show
 * all following supportive bytes in the Hex and Code text of their first row, and show "-" as the
 * Code of each continuation row.
 */
package rhombus.asmviewer;

import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import rhombus.Rhombus;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

public class AsmTableModel implements TableModel {
    /**
     * The data types offered by the Type column's combo box editor.
     */
    public static final ROMMap.DType[] DATA_TYPES = {
        ROMMap.DType.DATA_BYTE,
        ROMMap.DType.M68K_OPCODE,
        ROMMap.DType.GFX_TILE,
        ROMMap.DType.PALETTE,
        ROMMap.DType.Z80_OPCODE,
    };
    /**
     * These indexes must match the order of COL_NAMES and of AsmTable's width tables.
     */
    public static final int LABEL_COL = 0;
    public static final int ADDR_COL  = 1;
    public static final int TYPE_COL  = 2;
    public static final int HEX_COL   = 3;
    public static final int ASCII_COL = 4;
    public static final int CODE_COL  = 5;
    public static final int COMMENT_COL = 6;
    public static final String[] COL_NAMES = {
        "Label", "Offset", "Type", "Hex", "ASC", "Code", "Comment"
    };
    public static final DefaultCellEditor[] CELL_EDITORS = {
        null, null, new DefaultCellEditor(new JComboBox(DATA_TYPES)), null, null, null, null
    };
    private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
    public AsmTableModel() {
    }
    @Override
    public final Class<?> getColumnClass(int index) {
        return String.class;
    }
    @Override
    public final int getColumnCount() {
        return COL_NAMES.length;
    }
    @Override
    public final String getColumnName(int index) {
        return COL_NAMES[index];
    }
    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == LABEL_COL || columnIndex == COMMENT_COL;
    }
    @Override
    public final int getRowCount() {
        // Row count equals ROM length, so any change in length needs updateListeners to be seen.
        return ROMData.getLength();
    }
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        String result = "";
        switch(columnIndex) {
            // Formats the offset as six lowercase hex digits; AsmTable parses this text back, so
            // its format must not change.
            case ADDR_COL:      result = "0x" + String.format("%06x", rowIndex); break;
            case TYPE_COL:      result = ROMMap.type_data[rowIndex].toString(); break;
            case HEX_COL:
                result = hexString(rowIndex, " ", "\n");
                break;
            case CODE_COL:
                final ROMMap.DType type = ROMMap.type_data[rowIndex];
                if(type == ROMMap.DType.M68K_OPCODE) {
                    result = ROMData.getM68K(rowIndex);
                    if(Rhombus.replace_labels)
                        result = ROMMap.replaceLabel(rowIndex, result);
                } else if(type == ROMMap.DType.GFX_TILE || type == ROMMap.DType.PALETTE) {
                    // Prints the whole tile or palette as assembler bytes, eight per line, e.g.
                    // "dc.b $00,$11,...,$77," then a new "dc.b $" line.
                    result = "dc.b $" + hexString(rowIndex, ",$", ",\ndc.b $");
                } else {
                    // Continuation bytes of a multi-byte item show "-" because their values
                    // already appear in the first row.
                    if(ROMMap.DType.isSupportiveByte(type)) {
                        result = "-";
                    } else if(type == ROMMap.DType.VTABLE) {
                        // Shows a VTABLE entry as four bytes joined big-endian into one long.
                        result = String.format("dc.l $%02X%02X%02X%02X", ROMData.getByte(rowIndex), ROMData.getByte(rowIndex + 1), ROMData.getByte(rowIndex + 2), ROMData.getByte(rowIndex + 3));
                    } else
                        result = String.format("dc.b $%02X", ROMData.getByte(rowIndex));
                }
                break;
            case ASCII_COL:     result = ""+(char)ROMData.getByte(rowIndex); break;
            case LABEL_COL:     result = ROMMap.getLabel(rowIndex); break;
            // Rows without a comment read as an empty string instead of null.
            case COMMENT_COL:   result = ROMMap.comments[rowIndex]; if(result == null) result = ""; break;
        }
        return result;
    }
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // The event covers only the edited cell and is sent even if storing the value throws.
        final TableModelEvent e = new TableModelEvent(this, rowIndex, rowIndex, columnIndex);
        try {
            String text = aValue.toString();
            switch(columnIndex) {
                case ADDR_COL:
                    break;
                case TYPE_COL:
                    break;
                case HEX_COL:
                    break;
                case CODE_COL:
                    break;
                case ASCII_COL:
                    break;
                // Only Label and Comment are stored; edits to other columns are ignored.
                case LABEL_COL:
                    ROMMap.userLabel(rowIndex, text);
                    break;
                case COMMENT_COL:
                    ROMMap.comments[rowIndex] = text;
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace(System.err);
        }
        for(TableModelListener l : listeners)
            l.tableChanged(e);
    }
    @Override
    public final void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }
    @Override
    public final void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }
    public final void updateListeners() {
        // A source-only event tells listeners that all rows may have changed, including the row
        // count.
        final TableModelEvent e = new TableModelEvent(this);
        for(TableModelListener l : listeners)
            l.tableChanged(e);
    }
    /**
     * Turn the byte at rowIndex and all following supportive bytes into a hex string
     */
    public final String hexString(int rowIndex, String delim, String newline) {
        // Starts a new line every eighth byte after the first, e.g. a 32-byte tile gives four
        // lines of eight bytes.
        final String format_str = delim+"%02x";
        final String nl_fmt_str = newline+"%02x";
        String result = String.format("%02x", ROMData.getByte(rowIndex));
        // Stops at the first byte that is not supportive or at the end of type_data, so a plain
        // data byte yields just two hex digits.
        for(int addr = rowIndex + 1; addr < ROMMap.type_data.length && ROMMap.DType.isSupportiveByte(ROMMap.type_data[addr]); addr++) {
            if((addr - rowIndex) % 8 == 0)
                result += String.format(nl_fmt_str, ROMData.getByte(addr));
            else
                result += String.format(format_str, ROMData.getByte(addr));
        }
        return result;
    }
    /**
     * Maps a hex digit in either case to its value 0 to 15; any other character returns the byte
     * value of '0'.
     */
    public static final byte hexToByte(char ch) {
        if(ch >= '0' && ch <= '9') {
            return (byte) (ch - '0');
        } else if(ch >= 'A' && ch <= 'F') {
            return (byte) (ch - 'A' + 10);
        } else if(ch >= 'a' && ch <= 'f') {
            return (byte) (ch - 'a' + 10);
        }
        return (byte) '0';
    }
    /**
     * Takes an int so it can test values read from a character stream as well as chars.
     */
    public static final boolean isHex(int ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
    }
}
