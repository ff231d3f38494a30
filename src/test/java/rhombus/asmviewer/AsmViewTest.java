/*
 * Drives the assembly tab on a 1 KB ROM. Its table model has one row per ROM offset, so view rows
 * map to offsets through convertRowIndexToModel and convertRowIndexToView, and filters hide the
 * rows that are not shown. The tests cover the filters and text search, label editing, the row
 * actions offered for a selection, the indirect-jump dialog, and the icons and row height of
 * rendered cells. Before each test, openROM reopens the ROM and resets the filter, label mode and
 * selection, because the table, map and flags are static and shared between tests.
 */
package rhombus.asmviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rhombus.Rhombus;
import rhombus.TestROM;
import rhombus.data.M68KAnalyzer;
import rhombus.data.ROMMap;
import rhombus.data.ROMMap.DType;

class AsmViewTest {
	AsmTable table;

	/** bsr.s sub / jmp (a3) / sub: nop / rts, an rts at 0x20A, 16 colour words at 0x300. */
	@BeforeEach
	void openROM() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		// The bsr.s displacement counts from 0x202: 0x202 + 4 = 0x206. Nothing flows into the
		// 0xFFFF at 0x204.
		TestROM.put(rom, 0x200, 0x6104, 0x4ED3, 0xFFFF, 0x4E71, 0x4E75, 0x4E75);
		for (int q = 0x300; q < 0x320; q += 2) TestROM.put(rom, q, 0x0246);
		TestROM.open(rom);
		table = AsmView.asm_table;
		// Labels replace branch targets in the Code column; listing switches this off to see the
		// raw form.
		Rhombus.replace_labels = true;
		Rhombus.asm_view.dataUpdated();
		Rhombus.asm_view.filter(AsmView.M68K_FILTER);
		table.clearSelection();
	}

	/**
	 * The visible rows in view order, given as ROM offsets because a model row index is the same
	 * as its offset.
	 */
	List<Integer> viewOffsets() {
		List<Integer> offsets = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++)
			offsets.add(table.convertRowIndexToModel(row));
		return offsets;
	}

	/**
	 * The offset must be visible under the current filter, otherwise convertRowIndexToView returns
	 * -1.
	 */
	void select(int offset) {
		int row = table.convertRowIndexToView(offset);
		table.setRowSelectionInterval(row, row);
	}

	/**
	 * Returns null when the current selection does not offer the action, and some asserts check
	 * exactly that.
	 */
	Action action(String name) {
		for (Action a : table.getRowActions())
			if (name.equals(a.getValue(Action.NAME))) return a;
		return null;
	}

	@Test
	void listing() throws Exception {
		// Only code reached from the vectors is shown: the rte at 0x1FE and the flow from 0x200.
		// 0x20A stays hidden while jmp (a3) has no destination.
		assertEquals(List.of(0x1FE, 0x200, 0x202, 0x206, 0x208), viewOffsets());
		Rhombus.asm_view.filter(AsmView.BROKEN_FILTER);
		// BROKEN_FILTER keeps only the unresolved jmp (a3).
		assertEquals(List.of(0x202), viewOffsets());

		Rhombus.asm_view.filter(AsmView.M68K_FILTER);
		int nop = table.convertRowIndexToView(0x206);
		// From the nop row, the search finds the rts at 0x208 in one direction and, with true, the
		// rte at 0x1FE in the other. "RT" and "rt" both match, so case is ignored.
		assertEquals(table.convertRowIndexToView(0x208), Rhombus.asm_view.search(nop, "RT", false));
		assertEquals(table.convertRowIndexToView(0x1FE), Rhombus.asm_view.search(nop, "rt", true));
		// filterSearch leaves only the rows whose code contains the text.
		Rhombus.asm_view.filterSearch("nop");
		assertEquals(List.of(0x206), viewOffsets());

		table.model.setValueAt("first_sub", 0x206, AsmTableModel.LABEL_COL);
		assertEquals("first_sub", table.model.getValueAt(0x206, AsmTableModel.LABEL_COL));
		// Setting the Label cell through the model stores a user label, and the bsr.s row now
		// names it.
		assertEquals("bsr.s  first_sub", table.model.getValueAt(0x200, AsmTableModel.CODE_COL));
		Rhombus.replace_labels = false;
		// Without label replacement, the target shows as its distance from the instruction: 0x206
		// - 0x200 = 6.
		assertEquals("bsr.s  *$6", table.model.getValueAt(0x200, AsmTableModel.CODE_COL));
	}

	@Test
	void rowActions() throws Exception {
		select(0x200);
		action("Copy Asm to clipboard").actionPerformed(null);
		// With no user label, the copied line uses the generated name.
		assertEquals("bsr.s  sub_0x000206", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		table.setRowSelectionInterval(table.convertRowIndexToView(0x200), table.convertRowIndexToView(0x202));
		action("Copy Asm to clipboard").actionPerformed(null);
		// A range selection copies each row's Code text joined by newlines, with no trailing
		// newline.
		assertEquals(table.model.getValueAt(0x200, AsmTableModel.CODE_COL) + "\n" + table.model.getValueAt(0x202, AsmTableModel.CODE_COL),
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// Edit Indirect Jump is not offered on the bsr.s row but is offered on the jmp (a3) row.
		assertNull(action("Edit Indirect Jump"));
		select(0x202);
		assertNotNull(action("Edit Indirect Jump"));

		// DEFAULT_FILTER also shows data rows, so 0x300 and 0x340 can be selected.
		Rhombus.asm_view.filter(AsmView.DEFAULT_FILTER);
		select(0x300);
		assertNotNull(action("Convert row(s) to 4bpp tile(s)"));
		action("Convert row(s) to palette").actionPerformed(null);
		// The 16 colour words become one palette: the first byte is PALETTE and the other 31
		// bytes, up to 0x31F, are PALETTE_MORE.
		assertEquals(DType.PALETTE, ROMMap.type_data[0x300]);
		assertEquals(DType.PALETTE_MORE, ROMMap.type_data[0x31F]);
		select(0x340);
		// The 0xFF filler at 0x340 gets no palette action but still gets the tile action. A 4bpp
		// tile takes 32 bytes, 0x340 to 0x35F.
		assertNull(action("Convert row(s) to palette"));
		action("Convert row(s) to 4bpp tile(s)").actionPerformed(null);
		assertEquals(DType.GFX_TILE, ROMMap.type_data[0x340]);
		assertEquals(DType.GFX_MORE, ROMMap.type_data[0x35F]);
	}

	@Test
	void indirectJumpDialog() throws Exception {
		// The dialog is for the jmp (a3) at 0x202. Its first text area holds the destination list
		// and its first button is OK.
		AJumpWindow dialog = new AJumpWindow(0x202);
		JTextArea list = TestROM.find(dialog.getContentPane(), JTextArea.class, 0);
		JButton ok = TestROM.find(dialog.getContentPane(), JButton.class, 0);
		assertEquals("OK", ok.getText());

		list.setText("XYZ");
		// doClick returns only once the Errors! dialog is closed. It therefore runs on its own
		// thread while this thread polls every 50 ms for that dialog, disposes it and then joins.
		Thread click = new Thread(ok::doClick);
		click.start();
		JDialog error = null;
		while (error == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && "Errors!".equals(((JDialog) w).getTitle())) error = (JDialog) w;
		}
		error.dispose();
		click.join();
		// The rejected list leaves the destination empty.
		assertEquals("", ROMMap.ajump_dest.get(0x202));

		list.setText("20A");
		ok.doClick();
		// A valid list is stored as typed, marks 0x20A as code and removes 0x202 from the broken
		// set.
		assertEquals("20A", ROMMap.ajump_dest.get(0x202));
		assertEquals(DType.M68K_OPCODE, ROMMap.type_data[0x20A]);
		assertFalse(M68KAnalyzer.broken.contains(0x202));
	}

	@Test
	void showTiles() {
		Rhombus.asm_view.filter(AsmView.DEFAULT_FILTER);
		// 0x3E0 lies in the 0xFF filler, and its icon is drawn in column 5.
		int row = table.convertRowIndexToView(0x3E0);
		Rhombus.asm_view.showTile(true);
		// The cell is rendered directly, without selection or focus; it carries an icon only while
		// tile preview is on.
		JLabel cell = (JLabel) table.render.getTableCellRendererComponent(table, table.getValueAt(row, 5), false, false, row, 5);
		assertNotNull(cell.getIcon());
		Rhombus.asm_view.showTile(false);
		cell = (JLabel) table.render.getTableCellRendererComponent(table, table.getValueAt(row, 5), false, false, row, 5);
		assertNull(cell.getIcon());
	}

	/** A palette guessed near the end of a ROM that ends in 0x0000 words counts only the words there. */
	@Test
	void paletteAtEnd() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		// Eight zero words fill 0x3F0 to 0x3FF, the last 16 bytes of the ROM.
		TestROM.put(rom, 0x3F0, new int[8]);
		TestROM.open(rom);
		Rhombus.asm_view.filter(AsmView.DEFAULT_FILTER);
		Rhombus.asm_view.showPalette(true);
		int row = table.convertRowIndexToView(0x3F0);
		JLabel cell = (JLabel) table.render.getTableCellRendererComponent(table, table.getValueAt(row, 5), false, false, row, 5);
		// Eight words at 16 pixels each give 128.
		assertEquals(8 * 16, cell.getIcon().getIconWidth());
	}

	/** The Code column sets the row's height to fit its tile; painting the row again repaints nothing. */
	@Test
	void rowHeight() {
		Rhombus.asm_view.filter(AsmView.DEFAULT_FILTER);
		int row = table.convertRowIndexToView(0x3E0);
		int[] repaints = { 0 };
		try {
			// The first pass sets the row height. The second pass runs under a RepaintManager that
			// counts the table's dirty regions, and shows that rendering the same row again marks
			// nothing for painting.
			for (int pass = 0; pass < 2; pass++) {
				for (int col = 0; col < table.getColumnCount(); col++)
					table.render.getTableCellRendererComponent(table, table.getValueAt(row, col), false, false, row, col);
				// The expected height is the tile's 16 pixels or the font height, whichever is
				// larger.
				assertEquals(Math.max(16, Rhombus.fontHeight), table.getRowHeight(row));
				RepaintManager.setCurrentManager(new RepaintManager() {
					@Override
					public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
						if (c == table) repaints[0]++;
					}
				});
			}
		} finally {
			// Passing null removes the counting manager, so later code gets a default one.
			RepaintManager.setCurrentManager(null);
		}
		assertEquals(0, repaints[0]);
	}
}
