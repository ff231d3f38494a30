/*
 * Checks that the top bit of a brief extension word picks the index register's kind: 0x9004 has
 * bit 15 set and gives A1, while 0x1004 has it clear and gives D1. Both are word-sized with
 * displacement 4.
 */
package rhombus.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rhombus.TestROM;

class DisassemblyTest {
	@Test
	void indexRegisterOfBriefExtension() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		TestROM.put(rom, 0x300, 0x3030, 0x9004, 0x3030, 0x1004);
		TestROM.open(rom);
		assertEquals("move.w  $4(A0,A1.W), D0", ROMData.getM68K(0x300));
		assertEquals("move.w  $4(A0,D1.W), D0", ROMData.getM68K(0x304));
	}
}
