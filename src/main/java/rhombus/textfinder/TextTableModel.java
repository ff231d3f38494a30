/*
 * Supplies the text finder table with runs of bytes that decode as text in the chosen encoding,
 * found by scanning the whole ROM. dataUpdated rebuilds the rows and notifies registered
 * listeners. Each row is a byte array holding its ROM offset followed by the run's bytes, and
 * getValueAt turns it into label, address, type, dc.s text and comment through the shared ROMMap
 * tables. Only the comment column is editable, and edits go straight into ROMMap.comments. filter
 * builds a case-folded byte match over the same arrays, and two static sets of two-byte codes
 * loaded from resources back the JIS and Shift-JIS scans.
 */
package rhombus.textfinder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.RowFilter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import rhombus.data.ROMData;
import rhombus.data.ROMMap;

public class TextTableModel implements TableModel
{

    /**
     * Each choice pairs the name shown in the encoding box, through toString, with the charset
     * that decodes the string column.
     */
    public static enum Encoding
    {
        ASCII("ASCII", StandardCharsets.US_ASCII),
        JIS("JIS X 0208", Charset.forName("x-JIS0208")),
        SHIFT_JIS("Shift-JIS", Charset.forName("SHIFT-JIS"));
        private final String name;
        private final Charset enc;
        Encoding(String name, Charset enc)
        {
            this.name = name;
            this.enc = enc;
        }
        @Override
        public String toString()
        {
            return name;
        }
        public Charset getCharset()
        {
            return enc;
        }
    };
    /**
     * Selects both the scan rules in dataUpdated and the charset in getValueAt.
     */
    Encoding encoder = Encoding.ASCII;
    /**
     * Holds one entry per table row: four big-endian bytes of ROM offset, then the run's bytes. It
     * starts empty, so the table has no rows before the first scan.
     */
    byte[][] ascii = new byte[0][0];
    public static final int LABEL_COL = 0,
            ADDR_COL = 1,
            TYPE_COL = 2,
            TEXT_COL = 3,
            COMMENT_COL = 4;
    public static final String[] COL_NAMES =
    {
        "Label", "Offset", "Type", "String", "Comment"
    };
    final static int[] MIN_COL_WIDTHS = new int[]
    {
        8, 10, 7, 40, 16
    };
    /**
     * Widths are in characters, indexed by the column constants. The label column may widen to 16,
     * while offset, type and string have equal minimum and maximum.
     */
    final static int[] MAX_COL_WIDTHS = new int[]
    {
        16, 10, 7, 40, 0
    };
    private ArrayList<TableModelListener> listeners = new ArrayList<>();

    @Override
    public Class<?> getColumnClass(int index)
    {
        return String.class;
    }

    @Override
    public int getColumnCount()
    {
        return COL_NAMES.length;
    }

    @Override
    public String getColumnName(int index)
    {
        return COL_NAMES[index];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return columnIndex == COMMENT_COL;
    }

    @Override
    public int getRowCount()
    {
        return ascii.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        String result = "";
        byte[] row = ascii[rowIndex];
        // Reassembles the offset written by dataUpdated, high byte first.
        int offset = ((row[0] & 0xff) << 24)
                   | ((row[1] & 0xff) << 16)
                   | ((row[2] & 0xff) <<  8)
                   | ((row[3] & 0xff) <<  0);

        switch (columnIndex) {
            case LABEL_COL:
                result = ROMMap.getLabel(offset);
                break;
            case ADDR_COL:
                // Six hex digits with a 0x prefix, as in 0x001234; other code strips the first two
                // characters to parse it back.
                result = "0x" + String.format("%06x", offset);
                break;
            case TYPE_COL:
                result = ROMMap.type_data[offset].toString();
                break;
            case TEXT_COL:
                int len = row.length-5;
                // The string's bytes, without the byte that ended its run, are split into dc.s
                // lines of up to 32 bytes joined by ",\n"; the renderer counts those newlines for
                // row height. For 40 bytes this gives one line of 32 bytes, then one of 8.
                result = String.format("dc.s '%s'", new String(row, 4, Math.min(32, len), encoder.getCharset()));
                for(int z = 1; z < (len + 31) / 32; z++)
                {
                    result += String.format(",\ndc.s '%s'", new String(row, 4+z*32, Math.min(32, len-32*z), encoder.getCharset()));
                }
                break;
            case COMMENT_COL:
                result = ROMMap.comments[offset];
                // With no stored comment the cell is empty.
                if (result == null)
                {
                    result = "";
                }
                break;
        }

        return result;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        if (columnIndex == COMMENT_COL)
        {
            // The address column gives back the ROM offset, which is the index into the comment
            // array.
            ROMMap.comments[Integer.parseInt(getValueAt(rowIndex, ADDR_COL).toString().substring(2), 16)] = aValue.toString();
        }
    }

    @Override
    public final void addTableModelListener(TableModelListener l)
    {
        listeners.add(l);
    }

    @Override
    public final void removeTableModelListener(TableModelListener l)
    {
        listeners.remove(l);
    }

    public final void updateListeners()
    {
        // An event with only a source marks every row changed, so the table and sorter re-read all
        // data.
        TableModelEvent e = new TableModelEvent(this);
        for (TableModelListener l : listeners)
        {
            l.tableChanged(e);
        }
    }

    public void changeEncoder(Encoding e)
    {
        encoder = e;
        // Which runs are found depends on the encoding, so the whole ROM is rescanned.
        dataUpdated();
    }

    public final void dataUpdated()
    {
        int rom_length = ROMData.getLength();

        ArrayList<byte[]> asciiList = new ArrayList<>();
        // Each run counts the byte that ends it. The scan goes on right after a kept run, and one
        // byte after a failed start, so every offset is tried.
        boolean pass;
        for (int z_idx = 0, z_len; rom_length > z_idx; z_idx += pass ? z_len : 1)
        {
            z_len = 0;
            int test = ROMData.getByte(z_idx) & 0xFF;
            pass = false;

            // ASCII runs start on a letter and continue over letters, spaces and periods while
            // ROMMap.DType.isData accepts each byte's type.
            if (encoder == Encoding.ASCII
            && ((test >= 'A' && test <= 'Z')
            ||  (test >= 'a' && test <= 'z')))
            {
                while (z_idx + z_len < rom_length
                    && ROMMap.DType.isData(ROMMap.type_data[z_idx + z_len])
                    && ((test >= 'A' && test <= 'Z')
                    ||  (test >= 'a' && test <= 'z')
                    ||  (test == ' ')
                    ||  (test == '.')))
                {
                    z_len++;
                    test = ROMData.getByte(z_idx + z_len);
                }
                // Three accepted characters are needed, and the ++ then adds the byte that stopped
                // the loop. For "Abc!" the three letters pass and z_len becomes 4.
                pass = z_len++ >= 3;
            }
            else if(encoder == Encoding.JIS)
            {
                pass = true;
                // JIS accepts a two-byte code found in valid_jis anywhere, which counts as one
                // character and advances two bytes, and a space after the second byte. At least
                // four bytes are needed.
                while (pass && z_idx + z_len + 1 < rom_length
                    && ROMMap.DType.isData(ROMMap.type_data[z_idx + z_len]))
                {
                    test = ROMData.getByte(z_idx + z_len);
                    pass = z_len > 1 && test == ' ';

                    if(!pass)
                    {
                        /* first byte of kanji */
                        int kanji_code = ((test & 0xFF) << 8)
                                       | (ROMData.getByte(z_idx+z_len+1) & 0xFF);
                        pass = valid_jis.contains(kanji_code);

                        /* if kanji, then next byte is second byte not first */
                        if (pass)
                        {
                            z_len++;
                        }
                    }
                    // This runs for the failing byte too, so that byte is counted as part of the
                    // run.
                    z_len++;
                }
                pass = z_len >= 4;
            }
            else if(encoder == Encoding.SHIFT_JIS)
            {
                pass = true;
                while (pass
                    && z_idx + z_len < rom_length
                    && ROMMap.DType.isData(ROMMap.type_data[z_idx + z_len]))
                {
                    test = ROMData.getByte(z_idx + z_len) & 0xFF;
                    // A single byte from 0xA1 to 0xDF passes, and so does a space once past the
                    // first two bytes.
                    pass = ((test >= 0xA1 && test <= 0xDF))
                        || (z_len > 1 && test == ' ');

                    // A byte in 0x81-0x9F or 0xE0-0xFC starts a two-byte code, which passes only
                    // if valid_shift_jis lists it. That result overrides the single-byte test.
                    if(z_idx + z_len + 1 < rom_length
                    && ((test >= 0x81 && test <= 0x9f)
                     || (test >= 0xe0 && test <= 0xfc)))
                    {
                        /* first byte of kanji */
                        int kanji_code = ((test & 0xFF) << 8)
                                       | (ROMData.getByte(z_idx+z_len+1) & 0xFF);
                        pass = valid_shift_jis.contains(kanji_code);

                        /* if kanji, then next byte is second byte not first */
                        if (pass)
                        {
                            z_len++;
                        }
                    }
                    z_len++;
                }
                // At least four bytes are needed, counting the byte that ended the run.
                pass = z_len >= 4;
            }

            if (pass)
            {
                /* If ASCII, include extra letters */
                if((encoder == Encoding.ASCII || encoder == Encoding.SHIFT_JIS))
                {
                    // test still holds the last byte read, so this first rechecks the byte that
                    // ended the run and then reads onward. It takes bytes from space to z, plus
                    // 0xA1-0xDF for Shift-JIS, and the first byte outside these is counted and
                    // ends the run. For "Abc!12" followed by a zero byte, z_len grows from 4 to 7.
                    while (z_idx + z_len < rom_length
                        && ROMMap.DType.isData(ROMMap.type_data[z_idx + z_len])
                        && ((encoder==Encoding.SHIFT_JIS && (test >= 0xa1 && test <= 0xdf))
                        || (test >= ' ' && test <= 'z')))
                    {
                        test = ROMData.getByte(z_idx + z_len) & 0xFF;
                        z_len++;
                    }
                }

                // Packs the offset big-endian into the first four bytes, matching getValueAt, and
                // copies the run after it.
                byte[] add = new byte[z_len + 4];
                add[0] = (byte) ((z_idx & 0xFF000000) >>> 24);
                add[1] = (byte) ((z_idx & 0xFF0000) >>> 16);
                add[2] = (byte) ((z_idx & 0xFF00) >>> 8);
                add[3] = (byte) (z_idx & 0xFF);
                ROMData.byteCopy(z_idx, add, 4, z_len);
                asciiList.add(add);
            }
        }
        // The new rows replace the old ones in one step, before listeners are told.
        ascii = asciiList.toArray(new byte[0][]);
        updateListeners();
    }

    /**
     * Filled once when the class initialises: the resource is read as pairs of bytes, high byte
     * first, and each pair becomes one 16-bit code. If the resource is missing the set stays
     * empty, so no two-byte JIS code passes.
     */
    public final static HashSet<Integer> valid_jis = new HashSet<Integer>()
    {{
        try {
            InputStream stream = getClass().getResourceAsStream("/rhombus/resources/jis0208.dat");
            if (stream != null) {
                byte[] code = new byte[13758];
                int length = stream.readNBytes(code, 0, code.length);
                for (int z = 0; z < length; z += 2)
                {
                    add(((code[z]<<8) & 0xFF00) | (code[z+1] & 0xFF));
                }
                stream.close();
            }
            else
            {
                System.err.println("ERROR - missing jis0208.dat!");
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }};
    /**
     * Built the same way from the Shift-JIS resource, and the scan looks up only pairs whose first
     * byte is a lead byte.
     */
    public final static HashSet<Integer> valid_shift_jis = new HashSet<Integer>()
    {{
        try {
            InputStream stream = getClass().getResourceAsStream("/rhombus/resources/shift_jis.dat");
            if (stream != null) {
                byte[] code = new byte[14884];
                int length = stream.readNBytes(code, 0, code.length);
                for (int z = 0; z < length; z += 2)
                {
                    add(((code[z]<<8) & 0xFF00) | (code[z+1] & 0xFF));
                }
                stream.close();
            }
            else
            {
                System.err.println("ERROR - missing shift_jis.dat!");
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }};


    /**
     * Matches the upper-cased search bytes against a row's string bytes, folding a-z to upper
     * case, so "BC" finds "Abc!".
     */
    public RowFilter<TextTableModel, Integer> filter(byte[] search)
    {
        return new RowFilter<TextTableModel, Integer>()
        {
            @Override
            public boolean include(RowFilter.Entry<? extends TextTableModel, ? extends Integer> row)
            {
                boolean result = false;
                try {
                    // The identifier is the model row index, so the filter reads ascii directly,
                    // whatever the view order.
                    int index = row.getIdentifier();
                    // Starts past the four offset bytes. The strict bound keeps a match from
                    // ending on the final byte, the one that closed the run.
                    for(int z = 4; !result && z + search.length < ascii[index].length; z++)
                    {
                        result = true;
                        for(int q = 0; result && q < search.length; q++)
                        {
                            byte test = ascii[index][z + q];
                            if(test >= 'a' && test <= 'z')
                            {
                                result = 'A' + (test - 'a') == search[q];
                            }
                            else
                            {
                                result = test == search[q];
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }

                return result;
            }

        };

    }
}
