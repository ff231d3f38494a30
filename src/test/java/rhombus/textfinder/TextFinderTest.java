package rhombus.textfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		TestROM.put(rom, 0x240, 0x2422, 0x2424, 0x2426, 0x2428, 0x00FF);
		byte[] sjis = "あいうえ\0".getBytes(Charset.forName("Shift_JIS"));
		System.arraycopy(sjis, 0, rom, 0x260, sjis.length);
		TestROM.open(rom);
		finder = (TextFinder) Rhombus.tabs[3];
		table = TestROM.find(finder, JTable.class, 0);
		encoding = TestROM.find(finder, JComboBox.class, 0);
		encoding.setSelectedItem(TextTableModel.Encoding.ASCII);
		finder.dataUpdated();
	}

	/** The model row of the string found at offset, as the Offset column shows it. */
	int row(int offset) {
		String text = String.format("0x%06x", offset);
		for (int q = 0; q < table.getModel().getRowCount(); q++)
			if (text.equals(table.getModel().getValueAt(q, TextTableModel.ADDR_COL))) return q;
		return -1;
	}

	@Test
	void asciiStringsAndTheirComments() {
		int row = row(0x2aa);
		assertTrue(table.getModel().getValueAt(row, TextTableModel.TEXT_COL).toString().startsWith("dc.s 'Hello world. Press start"));
		ROMMap.comments[0x2aa] = "title";
		assertEquals("title", table.getModel().getValueAt(row, TextTableModel.COMMENT_COL));
		table.getModel().setValueAt("greeting", row, TextTableModel.COMMENT_COL);
		assertEquals("greeting", ROMMap.comments[0x2aa]);
	}

	@Test
	void jisAndShiftJISStrings() {
		encoding.setSelectedItem(TextTableModel.Encoding.JIS);
		assertEquals("dc.s 'あいうえ'", table.getModel().getValueAt(row(0x240), TextTableModel.TEXT_COL));
		encoding.setSelectedItem(TextTableModel.Encoding.SHIFT_JIS);
		assertEquals("dc.s 'あいうえ'", table.getModel().getValueAt(row(0x260), TextTableModel.TEXT_COL));
	}
}
