/*
 * Builds a ROM with ASCII, JIS and Shift_JIS strings at chosen offsets. It checks the strings the
 * text finder tab lists for each encoding, their Offset and Text columns, and a Comment column
 * that reads and writes ROMMap.comments. The scan runs from finder.dataUpdated() after ASCII is
 * selected. Selecting another encoding in the combo box is enough for the table to list that
 * encoding's strings, with no further call.
 */
package rhombus.textfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rhombus.Rhombus;
import rhombus.TestROM;
import rhombus.data.ROMMap;

class TextFinderTest {
	TextFinder finder;
	JTable table;
	JComboBox<?> encoding;

	@BeforeEach
	void openROM() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		byte[] ascii = "Hello world. Press start button.\0".getBytes("US-ASCII");
		System.arraycopy(ascii, 0, rom, 0x2aa, ascii.length);
		// These are JIS words that the JIS scan must read as あいうえ, followed by a zero byte.
		TestROM.put(rom, 0x240, 0x2422, 0x2424, 0x2426, 0x2428, 0x00FF);
		byte[] sjis = "あいうえ\0".getBytes(Charset.forName("Shift_JIS"));
		System.arraycopy(sjis, 0, rom, 0x260, sjis.length);
		// The 0xFF at 0x280 is not part of the string, which starts at the odd offset 0x281 with
		// four two-byte characters and ends in a zero.
		TestROM.put(rom, 0x280, 0xFF24, 0x2B24, 0x2D24, 0x2F24, 0x3100);
		byte[] more = "Hey, you!\0Next string\0".getBytes("US-ASCII");
		// 'Hey, you!' is nine bytes long, so its terminator is at 0x309 and the next string starts
		// at 0x30a.
		System.arraycopy(more, 0, rom, 0x300, more.length);
		// 15 bytes at 0x341 leave the next try at an even offset, and 0x361 is odd.
		sjis = "ゲームオーバー\0".getBytes(Charset.forName("Shift_JIS"));
		System.arraycopy(sjis, 0, rom, 0x341, sjis.length);
		sjis = "スコアー\0".getBytes(Charset.forName("Shift_JIS"));
		System.arraycopy(sjis, 0, rom, 0x361, sjis.length);
		TestROM.open(rom);
		finder = (TextFinder) Rhombus.tabs[3];
		table = TestROM.find(finder, JTable.class, 0);
		encoding = TestROM.find(finder, JComboBox.class, 0);
		encoding.setSelectedItem(TextTableModel.Encoding.ASCII);
		finder.dataUpdated();
	}

	/** The model row of the string found at offset, as the Offset column shows it. */
	int row(int offset) {
		// Six lowercase hex digits, so 0x2aa becomes "0x0002aa".
		String text = String.format("0x%06x", offset);
		for (int q = 0; q < table.getModel().getRowCount(); q++)
			if (text.equals(table.getModel().getValueAt(q, TextTableModel.ADDR_COL))) return q;
		// Returns -1 when no listed string starts at this offset.
		return -1;
	}

	@Test
	void asciiStringsAndTheirComments() {
		int row = row(0x2aa);
		assertEquals("dc.s 'Hello world. Press start button.'", table.getModel().getValueAt(row, TextTableModel.TEXT_COL));
		ROMMap.comments[0x2aa] = "title";
		assertEquals("title", table.getModel().getValueAt(row, TextTableModel.COMMENT_COL));
		// Editing the Comment cell writes back to ROMMap.comments.
		table.getModel().setValueAt("greeting", row, TextTableModel.COMMENT_COL);
		assertEquals("greeting", ROMMap.comments[0x2aa]);
	}

	/**
	 * Each run ends at one byte: the next string starts after it, a letters-only string keeps its
	 * last letter (the 32-byte one at 0x2aa, one line, is checked above), and every offset is tried.
	 */
	@Test
	void scanRules() {
		assertEquals("dc.s 'Hey, you!'", table.getModel().getValueAt(row(0x300), TextTableModel.TEXT_COL));
		assertEquals("dc.s 'Next string'", table.getModel().getValueAt(row(0x30a), TextTableModel.TEXT_COL));
		encoding.setSelectedItem(TextTableModel.Encoding.JIS);
		assertEquals("dc.s 'かきくけ'", table.getModel().getValueAt(row(0x281), TextTableModel.TEXT_COL));
		encoding.setSelectedItem(TextTableModel.Encoding.SHIFT_JIS);
		assertEquals("dc.s 'スコアー'", table.getModel().getValueAt(row(0x361), TextTableModel.TEXT_COL));
	}

	@Test
	void jisAndShiftJISStrings() {
		encoding.setSelectedItem(TextTableModel.Encoding.JIS);
		assertEquals("dc.s 'あいうえ'", table.getModel().getValueAt(row(0x240), TextTableModel.TEXT_COL));
		encoding.setSelectedItem(TextTableModel.Encoding.SHIFT_JIS);
		assertEquals("dc.s 'あいうえ'", table.getModel().getValueAt(row(0x260), TextTableModel.TEXT_COL));
	}
}
