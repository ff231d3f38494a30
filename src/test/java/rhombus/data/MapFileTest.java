/*
 * Saves the analysis map (palettes, tile runs, comments, user labels and indirect-jump lists) with
 * ROMMap.saveMap. It then reads the map back with ROMMap.openMap over the same ROM after reopening
 * it. A hand-written map checks that a tile run reaching past the end is cut back to whole tiles.
 */
package rhombus.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rhombus.TestROM;
import rhombus.data.ROMMap.DType;

class MapFileTest {
	@TempDir
	Path dir;

	/** bsr.s sub / jmp (a3) / sub: nop / rts, and an rts at 0x20A for the jump list. */
	static byte[] rom() {
		byte[] rom = TestROM.blank(0x4000);
		TestROM.put(rom, 0x200, 0x6104, 0x4ED3, 0xFFFF, 0x4E71, 0x4E75, 0x4E75);
		// Three palettes' worth of colour words fill 0x3000 to 0x305F. 0x3100 holds only two
		// colour words, followed by 0xFF.
		for (int q = 0x3000; q < 0x3060; q += 2) TestROM.put(rom, q, 0x0246);
		TestROM.put(rom, 0x3100, 0x0EEE, 0x0EEE);
		return rom;
	}

	@Test
	void saveAndOpenGiveBackTheMap() throws Exception {
		File rom_file = TestROM.open(rom());
		for (int pal = 0x3000; pal < 0x3060; pal += 0x20) ROMMap.toPalette(pal);
		ROMMap.toPalette(0x3100);
		// Each run is a start offset and a tile count at 32 bytes a tile. The 300 tiles cover
		// 0x800 to 0x2D7F, and the run at 0x3401 starts on an odd offset.
		int[][] runs = { { 0x3200, 1 }, { 0x3300, 3 }, { 0x800, 300 }, { 0x3401, 2 } };
		for (int[] run : runs)
			for (int q = run[0]; q < run[0] + run[1] * 0x20; q++)
				ROMMap.type_data[q] = (q - run[0]) % 0x20 == 0 ? DType.GFX_TILE : DType.GFX_MORE;
		ROMMap.comments[0x3800] = "player sprite";
		ROMMap.userLabel(0x206, "first_sub");
		ROMMap.ajump_dest.put(0x202, "0x20A");
		File map = dir.resolve("rom.map").toFile();
		ROMMap.saveMap(null, map);

		ROMData.openROM(rom_file);
		ROMMap.openMap(map);
		for (int pal : new int[] { 0x3000, 0x3020, 0x3040, 0x3100 })
			assertEquals(DType.PALETTE, ROMMap.type_data[pal]);
		assertEquals(DType.DATA_BYTE, ROMMap.type_data[0x3060]);
		for (int[] run : runs) {
			// The last tile of each run comes back, and the byte after it is plain data.
			assertEquals(DType.GFX_TILE, ROMMap.type_data[run[0] + (run[1] - 1) * 0x20]);
			assertEquals(DType.DATA_BYTE, ROMMap.type_data[run[0] + run[1] * 0x20]);
		}
		assertEquals("player sprite", ROMMap.comments[0x3800]);
		assertEquals("first_sub", ROMMap.getLabel(0x206));
		assertEquals("0x20A", ROMMap.ajump_dest.get(0x202));
		// Reading back the jump list also makes its destination code.
		assertEquals(DType.M68K_OPCODE, ROMMap.type_data[0x20A]);
	}

	@Test
	void openingTheMapAgainKeepsItsLabel() throws Exception {
		TestROM.open(rom());
		ROMMap.userLabel(0x206, "first_sub");
		File map = dir.resolve("rom.map").toFile();
		ROMMap.saveMap(null, map);
		ROMMap.openMap(map);
		// The second open meets the same label already at 0x206 and must keep it.
		ROMMap.openMap(map);
		assertEquals("first_sub", ROMMap.getLabel(0x206));
	}

	@Test
	void aTileRunPastTheEndStopsAtTheLastWholeTile() throws Exception {
		TestROM.open(rom());
		File map = dir.resolve("long.map").toFile();
		Files.write(map.toPath(), new byte[] { 0x31, 0, 0x3F, 0x61, 5 });	// 7 tiles from 0x3F61
		ROMMap.openMap(map);
		// Whole tiles fit at 0x3F61, 0x3F81, 0x3FA1 and 0x3FC1. A tile at 0x3FE1 would end at
		// 0x4000, past the last byte 0x3FFF.
		assertEquals(DType.GFX_TILE, ROMMap.type_data[0x3FC1]);
		assertEquals(DType.DATA_BYTE, ROMMap.type_data[0x3FE1]);
	}
}
