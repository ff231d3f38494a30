/*
 * Drives the tile tab with synthetic mouse and key events. It selects two tiles, toggles their 4
 * bpp marking in the ROM map, places a tile into a sprite, paints a pixel and selects a block
 * backwards.
 */
package rhombus.tileview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import rhombus.Rhombus;
import rhombus.TestROM;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;
import rhombus.data.ROMMap.DType;

class TileViewTest {
	/**
	 * Calls each listener directly, so the event never passes through the Swing event queue and
	 * the test stays synchronous.
	 */
	static void click(JComponent c, int x, int y) {
		MouseEvent e = new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : c.getMouseListeners()) l.mouseClicked(e);
	}

	static void press(JComponent c, int key) {
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : c.getKeyListeners()) l.keyPressed(e);
	}

	@Test
	void tileFinderAndEditor() throws Exception {
		TestROM.open(TestROM.blank(0x2000));
		TileView view = (TileView) Rhombus.tabs[1];
		view.dataUpdated();
		TilePanel tiles = TestROM.find(view, TilePanel.class, 0);
		int size = tiles.getTileSize();
		click(tiles, 5, 16 * size + 5);	// row 16, column 0: offset 0x1000
		press(tiles, KeyEvent.VK_SHIFT);
		press(tiles, KeyEvent.VK_RIGHT);
		Action[] actions = view.getMenuActions();
		assertEquals("Selected code is 4 bpp", actions[0].getValue(Action.NAME));
		actions[0].actionPerformed(null);
		// The shift-right selection covers two 32-byte tiles, so 0x1000 and 0x1020 start tiles and
		// 0x1040 is left as data.
		assertEquals(DType.GFX_TILE, ROMMap.type_data[0x1000]);
		assertEquals(DType.GFX_MORE, ROMMap.type_data[0x101F]);
		assertEquals(DType.GFX_TILE, ROMMap.type_data[0x1020]);
		assertEquals(DType.DATA_BYTE, ROMMap.type_data[0x1040]);
		actions = view.getMenuActions();
		// Once the selection is marked the menu label flips, and the same action clears the
		// marking.
		assertEquals("Selected code is NOT 4 bpp", actions[0].getValue(Action.NAME));
		actions[0].actionPerformed(null);
		assertEquals(DType.DATA_BYTE, ROMMap.type_data[0x1000]);
		assertEquals(DType.DATA_BYTE, ROMMap.type_data[0x1020]);

		TileEditorPanel editor = TestROM.find(view, TileEditorPanel.class, 0);
		MouseEvent right = new MouseEvent(tiles, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 16 * size + 5, 1, true, MouseEvent.BUTTON3);
		for (MouseListener l : tiles.getMouseListeners()) l.mousePressed(right);
		// A right press on a tile stores its offset in the editor's current sprite cell.
		assertEquals(0x1000, TileEditorPanel.sprites.get(editor.sprite_idx)[editor.sprite_row][editor.sprite_col]);
		JButton prev = TestROM.find(editor, JButton.class, 0), add = TestROM.find(editor, JButton.class, 2);
		// Adding after stepping back still leaves the editor on the last sprite.
		add.doClick();
		prev.doClick();
		add.doClick();
		assertEquals(TileEditorPanel.sprites.size() - 1, editor.sprite_idx);

		click(editor.paletteSelector, 5 * 20 + 5, 5);	// colour 5
		click(editor.currentTile, 3 * TileEditorPanel.tile_size + 5, 2 * TileEditorPanel.tile_size + 5);
		// With 4 bytes per row, row 2 starts at 0x1008 and column 3 is in byte 1, giving 0x1009.
		assertEquals((byte) 0xF5, ROMData.getByte(0x1000 + 2 * 4 + 1));

		// Shift is released first so the next click starts a new selection rather than extending
		// the old one.
		KeyEvent up = new KeyEvent(tiles, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : tiles.getKeyListeners()) l.keyReleased(up);
		click(tiles, size + 5, 16 * size + 5);	// from column 1 down and left to column 0
		press(tiles, KeyEvent.VK_SHIFT);
		press(tiles, KeyEvent.VK_DOWN);
		press(tiles, KeyEvent.VK_LEFT);
		// Checking opposite corners of the block shows the selection is a rectangle even when it
		// is made down and to the left.
		assertTrue(tiles.isSelected(0, 16) && tiles.isSelected(1, 17));
	}
}
