package rhombus.hexedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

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
			KeyEvent e = new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key);
			for (KeyListener l : panel.getKeyListeners()) l.keyTyped(e);
		}
		assertEquals((byte) 0xA7, ROMData.getByte(0));
		assertEquals(2, HexEdit.getCursorOffset());

		int nibble = 2 * 0x201;
		HexEdit.moveCursor(nibble % HexPanel.charsPerLine, nibble / HexPanel.charsPerLine);
		DataPreviewer preview = TestROM.find(view, DataPreviewer.class, 0);
		assertTrue(preview.m68k_out.getText().contains(ROMData.getM68K(0x200)), preview.m68k_out.getText());
	}
}
