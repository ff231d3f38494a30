/*
 * Checks that the palette tab lists a run of repeated colour words at 0x300 as a palette. It also
 * checks that changing a red level in the editor writes the new word back into ROM data.
 */
package rhombus.tileview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import rhombus.Rhombus;
import rhombus.TestROM;
import rhombus.data.ROMData;

class PaletteViewTest {
	@Test
	void paletteFinderAndEditor() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		// Eight identical words from 0x300 to 0x30E give the finder a block to list.
		for (int q = 0x300; q < 0x310; q += 2) TestROM.put(rom, q, 0x0246);
		TestROM.open(rom);
		PaletteView view = (PaletteView) Rhombus.tabs[2];
		view.dataUpdated();
		TilePanel grid = TestROM.find(view, TilePanel.class, 0);
		int cell = 0;
		while (grid.toOffset(cell, 0) != 0x300 && cell < grid.tilesPerLine()) cell++;
		assertTrue(cell < grid.tilesPerLine(), "0x300 is listed");
		// Moving the cursor to the found cell selects the palette that the editor then shows.
		grid.moveCursor(cell, 0, false);

		PaletteView.PaletteEditor editor = TestROM.find(view, PaletteView.PaletteEditor.class, 0);
		JComboBox<?> red = TestROM.find(editor, JComboBox.class, 0);
		red.setSelectedIndex(7);
		assertEquals(0x02, ROMData.getByte(0x300));
		assertEquals(0x4E, ROMData.getByte(0x301));
	}
}
