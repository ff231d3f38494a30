/*
 * Keeps the per-byte map of a ROM image in static state and reads and writes it as a binary MAP
 * file; the map records what each byte is, comments, labels, palette colours and address-jump
 * hints. The file is a sequence of records, each a one-byte code, a 24-bit big-endian address and
 * a code-specific payload. openMap clears the state, applies records in file order and then runs
 * the 68K flow parse, while saveMap rebuilds the records by scanning type_data and the tables.
 * Labels are kept unique through two name sets so user names and generated names can coexist, and
 * parseAJumps turns stored jump text into concrete addresses.
 */
package rhombus.data;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import rhombus.Rhombus;

public class ROMMap {
    /**
     * Byte roles: an opcode, GFX_TILE, PALETTE or VTABLE entry marks the first byte of an item,
     * and the matching *_MORE entries mark the bytes that belong to it; toString yields the short
     * text.
     */
    public static enum DType {

        DATA_BYTE(0x00, "Byte"),
        VTABLE(0x10, "Vector"), VTABLE_MORE(0x12, "-"),
        GFX_TILE(0x30, "3 bpp"), GFX_MORE(0xff, "-"),
        PALETTE(0x32, "PAL"), PALETTE_MORE(0xff, "-"),
        M68K_OPCODE(0x60, "68K"), M68K_MORE(0xff, "-"),
        Z80_OPCODE(0x80, "Z80"), Z80_MORE(0xff, "-")
        ;

        public final int code;
        public final String text;
        DType(final int code_val, String text_val) { code = code_val; text = text_val; }
        
        public String toString() {
            return text;
        }
        
        /**
         * True for the continuation roles, that is, bytes inside an item that is described from
         * its first byte.
         */
        public static boolean isSupportiveByte(final DType type) {
            return type == DType.PALETTE_MORE
                || type == DType.GFX_MORE
                || type == DType.M68K_MORE
                || type == DType.Z80_MORE
                || type == DType.VTABLE_MORE;
        }

        /**
         * Everything except the 68K and Z80 opcode roles and their continuations counts as data.
         */
        public static boolean isData(final DType t) {
            return t != DType.M68K_OPCODE
                && t != DType.M68K_MORE
                && t != DType.Z80_OPCODE
                && t != DType.Z80_MORE;
        }
    }
    
    /**
     * Names made by autoLabel; saveMap never writes these, and later automatic labelling may
     * replace them.
     */
    private static HashSet<String> auto_labels = new HashSet<String>();
    /**
     * Every label name currently in use, user or automatic, so that a new name can be rejected or
     * suffixed when it is taken.
     */
    private static HashSet<String> unique_labels = new HashSet<String>();
    /**
     * Holds only the default palette until toPalette adds the first real palette and displaces it.
     */
    public static ArrayList<Color[]> palettes = new ArrayList<Color[]>(Collections.singletonList(Rhombus.DEFAULT_PALETTE));
    /**
     * One role per ROM byte, indexed by offset; its length bounds every address read from a MAP
     * file.
     */
    public static DType[] type_data = new DType[0x00];
    /**
     * Optional comment per ROM byte, with the same indexing as type_data; null means no comment.
     */
    public static String[] comments = new String[0x00];
    /**
     * Maps an offset to its label name; each name here also appears in unique_labels.
     */
    private static Hashtable<Integer, String> labels = new Hashtable<Integer, String>();

    /**
     * Maps an instruction offset to the user's address-jump text, which parseAJumps later expands.
     */
    public static Hashtable<Integer, String> ajump_dest = new Hashtable<Integer, String>();
 
    // Load MAP file.
    public static final void openMap(File path) {
        // Records are read until end of stream, a short address or an unknown code; a read failure
        // only prints the stack trace and keeps whatever state was applied so far.
        try {
            if (path.exists()) {
                FileInputStream stream = new FileInputStream(path);
                
                int ADDR_LEN = 3;
                int rle_length = 0;
                int str_length = -1;
                int type_code = stream.read();
                byte[] addr_bytes = new byte[ADDR_LEN];
                byte[] string_bytes = new byte[512];
                
                // All state is reset before reading, so the records in the file are the only
                // source of the resulting map; palettes go back to just the default.
                Arrays.fill(type_data, DType.DATA_BYTE);
                Arrays.fill(comments, null);
                ajump_dest.clear();
                labels.clear();
                unique_labels.clear();
                auto_labels.clear();
                
                palettes.clear();
                palettes.add(Rhombus.DEFAULT_PALETTE);
                
                boolean break_loop = false;

                // stream.read returns -1 at end of file, which ends the loop before any address
                // read.
                while (! break_loop && type_code > -1
                       && stream.read(addr_bytes) == addr_bytes.length) {
                    int addr = byteArrayToAddr(addr_bytes);
                    
                    switch (type_code) {
                        // Palette rendering information.
                        case 0x20:
                            // toPalette writes at least addr and addr+1, hence the bound check.
                            if (addr + 2 < type_data.length)
                                toPalette(addr);
                        break;

                        // Palette run: the count byte n covers addr up to addr+(n+2)*0x20, and
                        // palettes are laid one after another. Example: n=1 from addr 0 gives an
                        // end of 0x60, so three full 16-colour palettes sit at 0, 0x20 and 0x40.
                        case 0x21:
                            // Don't allow a loop to exceed end of file
                            rle_length =
                                Math.min(type_data.length - 2, addr
                                    + (2 + (stream.read() & 0xff)) * 0x20);

                            // toPalette returns the colour count, so each step is twice that count
                            // in bytes.
                            for (int pal_idx = addr; pal_idx < rle_length; ) {
                                pal_idx += 2 * toPalette(pal_idx);
                            }
                        break;

                        // Pattern rendering information.
                        case 0x30:
                            // A tile is 0x20 bytes: one GFX_TILE start byte followed by 0x1f
                            // GFX_MORE bytes.
                            if (addr + 0x20 < type_data.length) {
                                type_data[addr] = DType.GFX_TILE;
                                for (int q = 0x1f; q > 0; q--)
                                    type_data[addr + q] = DType.GFX_MORE;
                            }
                        break;
    
                        // Tile run with a one-byte count n: the loop is inclusive, so n+2 tiles
                        // are marked. Example: n=1 at addr 0 gives an end of 0x40 and tiles at 0,
                        // 0x20 and 0x40.
                        case 0x31:
                            // Don't allow a loop to exceed end of file
                            rle_length =
                                Math.min(type_data.length - 0x20, addr
                                    + (1 + (stream.read() & 0xff)) * 0x20);
                            
                            // Clamping the end to length-0x20 keeps q+0x1f inside type_data.
                            for (int q = addr; q <= rle_length; q += 0x20) {
                                type_data[q] = DType.GFX_TILE;
                                for (int z = 0x1f; z > 0; z--)
                                    type_data[q + z] = DType.GFX_MORE;
                            }
                        break;
    
                        // Java evaluates operands left to right, so the first byte read is the
                        // high byte of the 16-bit count. Count 0 ends at addr + 0x2020 inclusive,
                        // which is 0x102 tiles.
                        case 0x32:
                            // Don't allow a loop to exceed end of file
                            rle_length =
                                Math.min(type_data.length - 0x20, addr
                                    + ((stream.read() << 8 | stream.read()) + 0x101)
                                    * 0x20);

                            for (int q = addr; q <= rle_length; q += 0x20) {
                                type_data[q] = DType.GFX_TILE;
                                for (int z = 0x1f; z > 0; z--)
                                    type_data[q + z] = DType.GFX_MORE;
                            }
                        break;
                    
                        case 0xe0:
                            // Short text: the length byte stores length-1, giving 1 to 256 bytes;
                            // the long codes add 0x101 instead for 257 to 512 bytes, which is why
                            // string_bytes holds 512.
                            str_length = (stream.read() & 0xff) + 1;
                            stream.read(string_bytes, 0, str_length);
                            
                            if (addr < comments.length)
                                comments[addr] =
                                    new String(string_bytes, 0, str_length,
                                            StandardCharsets.US_ASCII);
                        break;
                        
                        case 0xe1:
                            str_length = (stream.read() & 0xff) + 0x101;
                            stream.read(string_bytes, 0, str_length);

                            if (addr < comments.length)
                                comments[addr] =
                                    new String(string_bytes, 0, str_length,
                                        StandardCharsets.US_ASCII);
                        break;

                        case 0xe4:
                            str_length = (stream.read() & 0xff) + 1;
                            stream.read(string_bytes, 0, str_length);
                            
                            // userLabel validates the name, so invalid or duplicate labels in the
                            // file are dropped without notice.
                            userLabel(addr, new String(string_bytes, 0, str_length,
                                        StandardCharsets.US_ASCII));
                        break;

                        case 0xe6:
                            str_length = (stream.read() & 0xff) + 1;
                            stream.read(string_bytes, 0, str_length);
                            
                            // Jump hint text uses the same length scheme as comments, with 0xe6
                            // for short text and 0xe7 for long text.
                            if (addr < type_data.length)
                                ajump_dest.put(addr,
                                        new String(string_bytes, 0, str_length,
                                                StandardCharsets.US_ASCII));
                            System.out.println(String.format("A-Jump (0x%06x): %s", addr, new String(string_bytes, 0, str_length,
                                                StandardCharsets.US_ASCII)));
                        break;

                        case 0xe7:
                            str_length = (stream.read() & 0xff) + 0x101;
                            stream.read(string_bytes, 0, str_length);  

                            if (addr < type_data.length)
                                ajump_dest.put(addr,
                                        new String(string_bytes, 0, str_length,
                                                StandardCharsets.US_ASCII));
                            System.out.println(String.format("A-Jump (0x%06x): %s", addr, new String(string_bytes, 0, str_length,
                                                StandardCharsets.US_ASCII)));
                        break;
                        
                        default:
                            // After an unknown code the remaining bytes can't be framed, so
                            // reading stops here while earlier records stay applied.
                            break_loop = true;
                            System.err.println(String.format(
                                "Unknown map code - 0x%02x 0x%06x (0x%02x%02x%02x)",
                                type_code, addr, addr_bytes[0], addr_bytes[1], addr_bytes[2]));

                        break;
                    }
                    type_code = stream.read();
                }

                System.out.println("MAP read!");
                stream.close();
                // The flow parse runs only after every record has been applied and the file
                // closed.
                M68KAnalyzer.parseFlow();
            } else {
                System.err.println("ERROR: file '" + path + "' does not exist!");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    // Convert byte array into instruction address (24 bits).
    public static int byteArrayToAddr(final byte[] b) {
        // Builds a big-endian 24-bit address clamped to the last index of type_data; for example,
        // bytes 01 23 45 give 0x012345 when the map is at least that long.
        return Math.min(type_data.length - 1,
                Math.abs(((b[0] & 0xff) << 16) + ((b[1] & 0xff) << 8)
                        + (b[2] & 0xff)));
    }

    // Write 3-byte to indicate instruction address.
    public static final void writeAddress(FileOutputStream stream, final int addr)
                          throws IOException {
        // Written high byte first to match byteArrayToAddr, and bits above 23 are dropped; for
        // example, 0x012345 is written as 01 23 45.
        stream.write((byte) ((addr & 0xff0000) >>> 16));
        stream.write((byte) ((addr & 0x00ff00) >>> 8));
        stream.write((byte) ( addr & 0x0000ff));
    }
    
    // Save MAP file.
    public static final void saveMap(JFrame w, File path) {
        try {
            // A new file is written at once, and an existing one only after the user confirms.
            // Records are grouped by kind: palettes, then tiles, then comments and labels per
            // offset, then jump hints.
            if (! path.exists()
                || JOptionPane.showConfirmDialog(w,
                        "Are you sure you want to overwrite?",
                        "Rhombus Genesis ROM Disassembler - by Robin",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

                System.err.println("Wrote MAP file: " + path);
                FileOutputStream stream = new FileOutputStream(path);

                int rle_len = 0;
                
                // Write palette indexes to file.
                for (int offset = 0; offset < type_data.length; offset++) {
                    // Only palette start bytes are visited. rle_len counts the consecutive starts
                    // 0x20 apart that precede the current one, so at the last start of a run it
                    // equals the run length minus one.
                    if (type_data[offset] == DType.PALETTE) {
                        if (offset + 0x20 < type_data.length
                                && type_data[offset + 0x20] == DType.PALETTE) {
                            rle_len++;
                        } else {
                            // A run becomes one 0x21 record at its first start with rle_len-1 as
                            // the count, which openMap expands back to rle_len+1 palettes.
                            // Example: starts at 0, 0x20 and 0x40 give rle_len 2 at 0x40, so the
                            // record is for address 0 with count 1.
                            while (rle_len > 0) {
                                stream.write(0x21);
                                writeAddress(stream, offset - rle_len * 0x20);
                                stream.write((byte) ((rle_len - 1) & 0xff));
                                rle_len -= 0xff;
                            }

                            // A lone palette gets a plain 0x20 record; after a run rle_len is no
                            // longer zero, so no 0x20 record is written.
                            if (rle_len == 0) {
                                stream.write(0x20);
                                writeAddress(stream, offset);
                            }
                            rle_len = 0;
                        }
                    }
                }
                
                rle_len = 0;

                // Write pattern indexes to file.
                for (int offset = 0; offset < type_data.length; offset++) {
                    // Tiles use the same run counting as palettes, so at a run's last tile rle_len
                    // equals the number of tiles in the run minus one.
                    if (type_data[offset] == DType.GFX_TILE) {
                        if (offset + 0x20 < type_data.length
                                && type_data[offset + 0x20] == DType.GFX_TILE) {
                            rle_len++;
                        } else {
                            while (rle_len > 0) {
                                // Up to 257 tiles fit in a 0x31 record, whose count byte is the
                                // number of tiles minus two.
                                if (rle_len <= 256) {
                                    stream.write(0x31);
                                    writeAddress(stream, offset - rle_len * 0x20);
                                    stream.write((byte) ((rle_len - 1) & 0xff));
                                    rle_len -= 0xff;
                                } else {
                                    // Longer runs use 0x32 with a 16-bit count of tiles minus 258,
                                    // which matches the 0x102-tile base in openMap. For example,
                                    // 300 tiles give rle_len 299 and a count of 42.
                                    stream.write(0x32);
                                    writeAddress(stream, offset - rle_len * 0x20);
                                    rle_len -= 257;
                                    stream.write((byte) ((rle_len & 0x00ff00) >>> 8));
                                    stream.write((byte) ( rle_len & 0x0000ff));
                                    rle_len -= 0xffff;
                                }
                            }
                            // A lone tile gets a 0x30 record; after a run the counter is reset for
                            // the next one.
                            if (rle_len == 0) {
                                stream.write(0x30);
                                writeAddress(stream, offset);
                            }
                            else rle_len = 0;
                        }
                    }
                }

                // Write labels and comments to file.
                for (int offset = 0; offset < type_data.length; offset++) {
                    // Write ASCII comments associated with element.
                    if (offset < comments.length && comments[offset] != null
                        && comments[offset].trim().length() > 0) {
                        // Blank comments are skipped. Lengths below 257 go in a short 0xe0 record,
                        // and longer ones go in 0xe1, cut to 512 bytes so the length byte stays
                        // within its 257 to 512 range.
                        byte[] comment_bytes = comments[offset].getBytes(StandardCharsets.US_ASCII);
                        // Short block
                        if (comment_bytes.length < 257) {
                            stream.write(0xe0);
                            writeAddress(stream, offset);
                            stream.write((byte) ((comment_bytes.length - 1) & 0xff));
                            stream.write(comment_bytes, 0, comment_bytes.length);

                        } else {
                            // Long block
                            stream.write(0xe1);
                            writeAddress(stream, offset);
                            stream.write((byte) ((
                                    Math.min(512, comment_bytes.length) - 0x101) & 0xff));
                            stream.write(comment_bytes, 0,
                                         Math.min(512, comment_bytes.length));
                        }
                    }
                    // Only non-blank labels that are not in auto_labels are saved, so generated
                    // names never reach the file.
                    if (labels.containsKey(offset) && labels.get(offset).trim().length() > 0
                            && ! auto_labels.contains(labels.get(offset))) {
                        byte[] label_bytes = labels.get(offset).getBytes(StandardCharsets.US_ASCII);
                        
                        stream.write(0xe4);
                        writeAddress(stream, offset);
                        stream.write((byte) ((label_bytes.length - 1) & 0xff));
                        stream.write(label_bytes, 0, Math.min(256, label_bytes.length));
                    }
                }
                
                // Write addresses matching the address-jumps to the memory map.
                for (Map.Entry<Integer, String> e : ajump_dest.entrySet()) {
                    // Hints are written in table iteration order, not sorted by offset. Blank
                    // hints are skipped, and lengths follow the same short/long split as comments.
                    if (! "".equals(e.getValue().trim())) {
                        final int offset = e.getKey();
                        final byte[] jump_bytes = e.getValue().getBytes(StandardCharsets.US_ASCII);
    
                        // Short block
                        if (jump_bytes.length < 257) {
                            stream.write(0xe6);
                            writeAddress(stream, offset);
                            stream.write((byte) ((jump_bytes.length - 1) & 0xff));
                            stream.write(jump_bytes, 0, jump_bytes.length);
                        } else {
                        
                            // Long block
                            stream.write(0xe7);
                            writeAddress(stream, offset);
                            
                            stream.write((byte) ((
                                    Math.min(512, jump_bytes.length) - 0x101) & 0xff));
                            stream.write(jump_bytes, 0,
                                         Math.min(512, jump_bytes.length));
                        }
                    }
                }
                stream.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    // Convert to palette.
    public static int toPalette(final int addr) {
        // The colour at addr is always taken, so a palette has 1 to 16 colours of 2 bytes each;
        // the return value is that count.
        int pal_size = 1;
        
        type_data[addr] = DType.PALETTE;
        type_data[addr + 1] = DType.PALETTE_MORE;        
        int index = addr + 2;
        
        // More colours are added while the next word is a valid palette code, stopping after 15
        // more or at the end of the map.
        for (int count = 0; count < 15 && index < type_data.length && ROMData.isValidPaletteCode(index); index += 2, count++) {
            type_data[index] = DType.PALETTE_MORE;
            type_data[index + 1] = DType.PALETTE_MORE;
            pal_size++;
        }
        
        final Color[] pal = new Color[pal_size];
        int offset = addr;
        
        for (int q = 0; q < pal_size; q++, offset += 2)
            pal[q] = ROMData.paletteCodeToColour(offset);
            
        // The first real palette replaces the default and becomes the current palette; later ones
        // are appended. Example: [default] plus p becomes [p], with Rhombus.palette set to p.
        palettes.add(pal);
        if (palettes.size() > 1 && palettes.get(0) == Rhombus.DEFAULT_PALETTE) {
            palettes.remove(0);
            Rhombus.palette = palettes.get(0);
        }
        
        return pal_size;
    }
    
    // Replace label text if appropriate.
    public static final String replaceLabel(final int offset, String text) {
        // Only instructions with known flow targets and no user jump hint qualify, and the text
        // changes only when there is exactly one target and that target has a label.
        if (M68KAnalyzer.entry_points.containsSource(offset) && ! ajump_dest.containsKey(offset)) {
            TreeSet<Integer> jumps = M68KAnalyzer.entry_points.getDests(offset);
            if (jumps.size() == 1) {
                int j = jumps.first();
                // The operand is taken to start after the first comma-space if there is one,
                // otherwise after the first double space. Text without a double space past index
                // zero is returned unchanged. Example: "bra.s  $001234" with the label loop at its
                // target becomes "bra.s  loop".
                int ss_idx = text.indexOf("  ");
                int comma_idx = text.indexOf(", ");
                if (labels.containsKey(j) && ss_idx > 0) {
                    if (comma_idx > 0) text = text.substring(0, comma_idx) + ", " + labels.get(j);
                    else text = text.substring(0, ss_idx) + "  " + labels.get(j);
                }
            }
        }
        
        return text;
    }
    
    /**
     * Returns an empty string, never null, when the offset has no label.
     */
    public static final String getLabel(final int offset) {
        String result = "";
        
        if (labels.containsKey(offset)) result = labels.get(offset);

        return result;
    }

    // Support renaming of routine by user.
    public static final void userLabel(final int offset, final String label_txt) {
        // Names must be non-empty runs of letters, digits and underscores that no label uses,
        // including the one already at this offset; any other text except blank text is ignored.
        if (label_txt.matches("^[0-9A-Za-z_]+$") && ! unique_labels.contains(label_txt)) {
            // The replaced name is freed for reuse. The new name is not in auto_labels, so it
            // counts as a user label and is saved.
            if (labels.containsKey(offset)) {
                String old_lbl = labels.get(offset);
                auto_labels.remove(old_lbl);
                unique_labels.remove(old_lbl);
            }
            labels.put(offset, label_txt);
            unique_labels.add(label_txt);

        } else if (label_txt.trim().equals("")
                   && ! M68KAnalyzer.entry_points.containsDest(offset)) {

            // An empty name removes the label only when the offset is not a flow destination, and
            // frees the name for reuse.
            String old_lbl = labels.remove(offset);
            auto_labels.remove(old_lbl);
            unique_labels.remove(old_lbl);
        }
    }

    /**
     * Gives addr a generated name, so prefix "loc" at 0x1234 becomes "loc_0x001234", unless a user
     * label is already there.
     */
    static void autoLabel(final int addr,
                                         final String prefix, final String[] overwrite) {
        String lbl_test = null;
        String lbl_add = String.format("%s_0x%06X", prefix, addr);

        // Acts only where there is no label or where the current label is itself generated.
        if (! labels.containsKey(addr) || auto_labels.contains(labels.get(addr))) {
            // Underscores are appended while a user label holds the name; a name that is already a
            // generated label is reused as it is.
            while (! auto_labels.contains(lbl_add) && unique_labels.contains(lbl_add))
                lbl_add += "_";

            if (labels.containsKey(addr)) lbl_test = labels.get(addr);
            
            // An existing generated label is kept unless it starts with one of the overwrite
            // prefixes; in that case its name is released and replaced.
            if (lbl_test != null && overwrite != null) {
                boolean can_overwrite = false;
                
                for (String oprefix : overwrite)
                    can_overwrite = can_overwrite || lbl_test.startsWith(oprefix);
                
                if (can_overwrite) {
                    unique_labels.remove(lbl_test);
                    auto_labels.remove(lbl_test);
                    lbl_test = null;
                }
            }

            if (lbl_test == null) {
                labels.put(addr, lbl_add);
                unique_labels.add(lbl_add);
                auto_labels.add(lbl_add);
            }
        }
    }
    
    // Reset the map data to the default.
    public static void clearMap() {
        // Performs the same reset as openMap, except that palettes are left as they are.
        Arrays.fill(type_data, DType.DATA_BYTE);
        Arrays.fill(comments, null);
        ajump_dest.clear();
        labels.clear();
        unique_labels.clear();
        auto_labels.clear();
    }

    // Parse a list of addresses into a set of integer addresses.
    public static String parseAJumps(final int offset, final HashSet<Integer> ajump_addr) {
        // Looks up the stored hint text for offset, so offset is expected to have an entry in
        // ajump_dest.
        return parseAJumps(offset, ajump_dest.get(offset), ajump_addr);
    }
    
    // Parse a list of addresses into a set of integer addresses.
    public static String parseAJumps(final int offset, final String jump_text_lc,
                                     final HashSet<Integer> ajump_addr) {
        // Tokens are split on whitespace and commas after upper-casing. Each bad token adds one
        // error line and parsing moves on to the next token, and the result is all error lines, or
        // an empty string when every token parsed.
        Scanner jump_scan = new Scanner(jump_text_lc.toUpperCase());
        String errors = "";

        jump_scan.useDelimiter("[\\s,]+");
        while (jump_scan.hasNext()) {
            String value = jump_scan.next();
            
            try {
                if (value != null) {
                    value = value.trim().toUpperCase();
                    int start = -1;
                    int stop = -1;
                    int pointer_size = 4; // Assume long (32-bit) pointers if not specified.

                    // Support pointer value indicator.
                    boolean ptr = value.startsWith("$");
                    // A leading $ means the token's addresses are locations of pointers to read
                    // from the ROM rather than targets; #$ and 0x are only hex prefixes.
                    if (ptr) {
                        value = value.substring(1);
                    } else if (value.startsWith("#$")
                              || value.startsWith("0X")) {

                        value = value.substring(2).trim();
                    }
                    
                    // Deal with pointer size indicators (dc.b, dc.w, dc.l).
                    if (value.endsWith(".B")) {
                        // The .B, .W or .L suffix sets both the pointer width in bytes and the
                        // default step between range entries.
                        pointer_size = 1;
                        value = value.substring(0, value.length() - 2);
                              
                    } else if (value.endsWith(".W")) {
                        pointer_size = 2;
                        value = value.substring(0, value.length() - 2);

                    } else if (value.endsWith(".L")) {
                        pointer_size = 4;
                        value = value.substring(0, value.length() - 2);
                    }
                    
                    int step = pointer_size;
                    
                    String start_txt = value.trim();
                    String stop_txt = null;
                    
                    // Range form is start~stop, inclusive, with an optional step written as *
                    // followed by one skipped character and a hex value; for example, 100~11F*$8
                    // steps by 8.
                    if (value.contains("~")) {
                        final String[] range = value.split("~");
                        
                        start_txt = range[0].trim();
                        stop_txt = range[1].trim();
                        int skip_txtidx = stop_txt.lastIndexOf("*");
                        
                        start = Integer.parseInt(start_txt.substring(0), 16);

                        if (skip_txtidx >= 0) {
                            step = Integer.parseInt(stop_txt.substring(skip_txtidx + 2), 16);
                            stop_txt = stop_txt.substring(0, skip_txtidx);
                        }
                        
                        // Support PC based addressing (ala 68-K).
                        if (stop_txt.endsWith("(PC)")) {
                            // Both ends are made relative to offset+2 only when the stop value
                            // carries (PC).
                            stop_txt = stop_txt.substring(0, stop_txt.length() - 4);
                            // Add two to account for 68-K relative address instruction size.
                            stop = 2 + offset + Integer.parseInt(stop_txt, 16);
                            start = 2 + offset + start;
                        } else {
                            stop = Integer.parseInt(stop_txt, 16);
                        }
                        
                    } else {
                        // Support PC based addressing (ala 68-K).
                        if (start_txt.endsWith("(PC)")) {
                            // Single address; for example, at offset 0x1000, 10(PC) gives 0x1012.
                            start = 2 + offset + Integer.parseInt(start_txt.substring(0, start_txt.length() - 4), 16);
                        } else {
                            start = Integer.parseInt(start_txt, 16);
                        }
                        stop = start;
                    }

                    // Entries past the ROM length are skipped. In pointer mode each entry reads
                    // pointer_size bytes big-endian and keeps the low 24 bits; for example, bytes
                    // 00 01 23 45 with .L give 0x012345.
                    for (int idx = start; idx <= stop && idx < ROMData.getLength(); idx += step) {
                        int jaddr= idx;

                        if (ptr) {
                            jaddr = ROMData.getByte(idx) & 0xff;
                            
                            for (int z = 1; z < pointer_size; z++)
                                jaddr = ((jaddr << 8) | (ROMData.getByte(idx + z) & 0xff)) & 0xffffff;
                        }
                        ajump_addr.add(jaddr);
                    }
                }
            } catch (Exception e) {
                errors += "INVALID PARSE ADDRESS (Fix A-Jump) - " + value + "\n";
            }
        }
        return errors;
    }
}
