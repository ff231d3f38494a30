/*
 * Drives the hex editor tab without showing it: key events go straight to the panel's listeners,
 * the cursor is moved by nibble column and line, and the panel is painted into an image so pixels
 * of a colour can be counted. The tests check typed nibbles, that the previewer shows the whole
 * instruction under the cursor, and that row ends and the ROM's last bytes are drawn.
 */
package rhombus.hexedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import rhombus.Rhombus;
import rhombus.TestROM;
import rhombus.data.ROMData;

class HexEditTest {
	@Test
	void typingAndPreview() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		TestROM.put(rom, 0x200, 0x7003, 0x4E75);	// moveq #3,d0 / rts
		TestROM.open(rom);
		HexEdit view = (HexEdit) Rhombus.tabs[4];
		view.dataUpdated();
		HexPanel panel = TestROM.find(view, HexPanel.class, 0);
		for (char key : new char[] { 'a', '7' }) {
			// A KEY_TYPED event with VK_UNDEFINED carries the typed character, and each hex digit
			// writes one nibble at the cursor.
			KeyEvent e = new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key);
			for (KeyListener l : panel.getKeyListeners()) l.keyTyped(e);
		}
		assertEquals((byte) 0xA7, ROMData.getByte(0));
		// Two nibbles were typed, so the cursor, counted in nibbles, is at 2.
		assertEquals(2, HexEdit.getCursorOffset());

		// 0x201 is the second byte of the moveq at 0x200, yet the previewer shows the instruction
		// from its start.
		int nibble = 2 * 0x201;
		HexEdit.moveCursor(nibble % HexPanel.charsPerLine, nibble / HexPanel.charsPerLine);
		DataPreviewer preview = TestROM.find(view, DataPreviewer.class, 0);
		assertTrue(preview.m68k_out.getText().contains(ROMData.getM68K(0x200)), preview.m68k_out.getText());
	}

	/** Pixels of the colour that the panel paints inside the clip, given in character cells. */
	static int pixels(HexPanel panel, int col, int row, int cols, Color colour) {
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics gfx = image.createGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, image.getWidth(), image.getHeight());
		Rectangle clip = new Rectangle(col * Rhombus.fontWidth, row * Rhombus.fontHeight, cols * Rhombus.fontWidth, Rhombus.fontHeight);
		gfx.setClip(clip);
		panel.paintComponent(gfx);
		int count = 0;
		// x stops at the image's width, so a clip past the panel's right edge counts nothing
		// outside it.
		for (int x = clip.x; x < Math.min(clip.x + clip.width, image.getWidth()); x++)
			for (int y = clip.y; y < clip.y + clip.height; y++)
				if (image.getRGB(x, y) == colour.getRGB()) count++;
		return count;
	}

	/** The last row and the last bytes of a row are drawn, and an opcode at the ROM's end is previewed whole. */
	@Test
	void paintingAndTheItemAtTheEnd() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		// The bra.w displacement counts from 0x202: 0x202 + 0x1FC = 0x3FE, so the rts there is
		// code.
		TestROM.put(rom, 0x200, 0x6000, 0x01FC);	// bra.w $3FE
		TestROM.put(rom, 0x3FE, 0x4E75);			// rts
		TestROM.open(rom);
		HexEdit view = (HexEdit) Rhombus.tabs[4];
		view.dataUpdated();
		HexPanel panel = TestROM.find(view, HexPanel.class, 0);
		// At three characters a byte, bytes 10 and 11 start at columns 30 and 33.
		assertTrue(pixels(panel, 30, 0, 6, HexPanel.FOREG) > 0);	// bytes 10 and 11 of row 0

		HexEdit.moveCursor(2 * 0x3FE % HexPanel.charsPerLine, 2 * 0x3FE / HexPanel.charsPerLine);
		DataPreviewer preview = TestROM.find(view, DataPreviewer.class, 0);
		assertTrue(preview.m68k_out.getText().contains("rts"), preview.m68k_out.getText());
		// At 12 bytes a row, 0x3FF is byte 3 of row 85, at column 3 × 3 = 9.
		int row = 0x3FF / 12, cell = 0x3FF % 12 * 3;
		assertTrue(pixels(panel, cell, row, 2, Color.YELLOW) > 0);	// the rts's second byte
	}
}
