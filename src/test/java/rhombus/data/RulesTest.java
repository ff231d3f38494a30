/*
 * Checks ROMMap and ROMData rules on a ROM reopened for each test: how indirect-jump lists are
 * parsed, which colour words count as palette codes, which user labels are accepted, and how a
 * jump list brings its destination into the analysed code.
 */
package rhombus.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rhombus.TestROM;

class RulesTest {
	/** bsr.s sub / jmp (a3) / sub: nop / rts, an rts at 0x20A, a pointer at 0x380, colour words at 0x390. */
	@BeforeEach
	void openROM() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		TestROM.put(rom, 0x200, 0x6104, 0x4ED3, 0xFFFF, 0x4E71, 0x4E75, 0x4E75);
		TestROM.putLong(rom, 0x380, 0x20A);
		TestROM.put(rom, 0x390, 0x0E4A, 0x0E5A, 0x0F4A);
		TestROM.open(rom);
	}

	@Test
	void aJumpLists() {
		HashSet<Integer> pointer = new HashSet<>();
		// A $ address is read as a pointer, and the long at 0x380 holds 0x20A. An empty return
		// means no errors.
		assertEquals("", ROMMap.parseAJumps(0x202, "$380", pointer));
		assertEquals(Set.of(0x20A), pointer);

		HashSet<Integer> range = new HashSet<>();
		ROMMap.parseAJumps(0x202, "300~30C*$4", range);
		// start~end*step, in hex: 0x300 to 0x30C by 4.
		assertEquals(Set.of(0x300, 0x304, 0x308, 0x30C), range);

		HashSet<Integer> relative = new HashSet<>();
		ROMMap.parseAJumps(0x202, "10(PC)", relative);
		// PC-relative counts from the word after the jmp: 0x202 + 2 + 0x10 = 0x214.
		assertEquals(Set.of(0x214), relative);

		HashSet<Integer> partly = new HashSet<>();
		// The bad entry gives one error line, and the valid entries around it are still added.
		assertEquals("INVALID PARSE ADDRESS (Fix A-Jump) - XYZ\n", ROMMap.parseAJumps(0x202, "0x300, XYZ #$304", partly));
		assertEquals(Set.of(0x300, 0x304), partly);
	}

	@Test
	void paletteCodes() {
		assertTrue(ROMData.isValidPaletteCode(0x390));
		// 0x0E5A and 0x0F4A differ from the valid 0x0E4A only by the bits 0x10 and 0x100.
		assertFalse(ROMData.isValidPaletteCode(0x392));
		assertFalse(ROMData.isValidPaletteCode(0x394));
		assertEquals(new Color(0xAC, 0x57, 0xFF), ROMData.paletteCodeToColour((byte) 0x0E, (byte) 0x4A));
	}

	@Test
	void labels() {
		ROMMap.userLabel(0x300, "my data");
		// A name containing a space is refused, and a name already used at 0x300 is refused at
		// 0x310.
		assertEquals("", ROMMap.getLabel(0x300));
		ROMMap.userLabel(0x300, "my_data");
		ROMMap.userLabel(0x310, "my_data");
		assertEquals("my_data", ROMMap.getLabel(0x300));
		assertEquals("", ROMMap.getLabel(0x310));
		ROMMap.userLabel(0x300, "");
		assertEquals("", ROMMap.getLabel(0x300));
		ROMMap.userLabel(0x206, "");
		// Clearing the user label at 0x206 brings back the generated label.
		assertEquals("sub_0x000206", ROMMap.getLabel(0x206));
	}

	@Test
	void indirectJumps() {
		assertTrue(M68KAnalyzer.broken.contains(0x202));
		assertEquals("", ROMMap.ajump_dest.get(0x202));
		assertEquals(ROMMap.DType.DATA_BYTE, ROMMap.type_data[0x20A]);
		ROMMap.ajump_dest.put(0x202, "20A");
		// The jump list takes effect only after parseFlow runs the analysis again.
		M68KAnalyzer.parseFlow();
		assertFalse(M68KAnalyzer.broken.contains(0x202));
		assertEquals(ROMMap.DType.M68K_OPCODE, ROMMap.type_data[0x20A]);
	}
}
