/*
 * Builds small ROM images word by word in big-endian order, saves them to a temporary file and
 * opens them through ROMData.openROM, so every test starts from the same loaded state. It also
 * searches a Swing component tree breadth-first for the widgets that tests drive directly.
 */
package rhombus;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import rhombus.data.ROMData;

/**
 * Small ROMs for the tests: the reset vector points at an RTS at 0x200, every other vector at an
 * RTE at 0x1FE, and every other byte is 0xFF as on a cartridge.
 */
public class TestROM {
	public static final int CODE = 0x200;

	public static byte[] blank(int size) {
		byte[] rom = new byte[size];
		java.util.Arrays.fill(rom, (byte) 0xFF);
		// Offset 0 holds the 68000's initial stack pointer and offset 4 its reset vector, each a
		// 32-bit big-endian long.
		putLong(rom, 0, 0x00FFFE00);
		putLong(rom, 4, CODE);
		// Vectors 2 to 63, at offsets 8 to 0xFC, all point at CODE - 2 = 0x1FE.
		for (int v = 8; v < 0x100; v += 4) putLong(rom, v, CODE - 2);
		put(rom, CODE - 2, 0x4E73, 0x4E75);
		return rom;
	}

	/** Writes 16-bit words from offset on. */
	public static void put(byte[] rom, int offset, int... words) {
		for (int w : words) {
			rom[offset++] = (byte) (w >>> 8);
			rom[offset++] = (byte) w;
		}
	}

	public static void putLong(byte[] rom, int offset, int value) {
		put(rom, offset, value >>> 16, value);
	}

	/** Writes the ROM and opens it as File > Open ROM does, with Rhombus's tabs built first. */
	public static File open(byte[] rom) throws IOException {
		// Reading Rhombus.tabs initializes the Rhombus class before openROM runs, and throws if
		// the field is still null.
		java.util.Objects.requireNonNull(Rhombus.tabs);
		File file = Files.createTempFile("rom", ".bin").toFile();
		file.deleteOnExit();
		Files.write(file.toPath(), rom);
		ROMData.openROM(file);
		return file;
	}

	/** The nth component of the given type in a component tree, level by level, or null. */
	public static <T> T find(Container parent, Class<T> type, int nth) {
		java.util.ArrayList<Container> todo = new java.util.ArrayList<>(java.util.List.of(parent));
		while (!todo.isEmpty()) {
			Container c = todo.remove(0);
			for (Component child : c.getComponents()) {
				// nth counts down only on matches, so nth 0 is the first match in breadth-first
				// order; the children of a matching container are still queued.
				if (type.isInstance(child) && nth-- == 0) return type.cast(child);
				if (child instanceof Container) todo.add((Container) child);
			}
		}
		return null;
	}
}
