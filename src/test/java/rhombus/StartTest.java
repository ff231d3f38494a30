/*
 * Checks the program's startup state: the five tabs in the order other tests index them (3 is the
 * text finder, 4 the hex editor), and an icon that loaded fully and is 32 pixels wide.
 */
package rhombus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.MediaTracker;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void tabsAndIcon() {
		String[] names = new String[Rhombus.tabs.length];
		for (int q = 0; q < names.length; q++) names[q] = Rhombus.tabs[q].tabName();
		assertArrayEquals(new String[] { "Assembly", "Tile finder", "Palette finder", "Text finder", "Hex editor" }, names);
		assertEquals(MediaTracker.COMPLETE, Rhombus.PRG_ICON.getImageLoadStatus());
		assertEquals(32, Rhombus.PRG_ICON.getIconWidth());
	}
}
