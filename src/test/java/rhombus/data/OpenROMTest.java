/*
 * Opens a ROM with a loop, a subroutine call and a branch to itself, and checks that code is
 * followed only along the flow from the reset vector, with a generated label for each kind of
 * target.
 */
package rhombus.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rhombus.TestROM;
import rhombus.asmviewer.AsmTableModel;
import rhombus.asmviewer.AsmView;

class OpenROMTest {
	@Test
	void walksCodeFromTheVectorTable() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		// moveq #3,d0 / loop: nop / dbf d0,loop / bsr.s sub / bra.s * / rts / sub: nop / rts
		TestROM.put(rom, 0x200, 0x7003, 0x4E71, 0x51C8, 0xFFFC, 0x6106, 0x60FE, 0x4E75, 0xFFFF, 0x4E71, 0x4E75);
		TestROM.open(rom);
		AsmTableModel model = AsmView.asm_table.model;
		// Targets: the dbf at 0x204 goes -4 from 0x206 to 0x202; the bsr.s at 0x208 goes 6 from
		// 0x20A to 0x210; the bra.s at 0x20A goes -2 from 0x20C to itself.
		String[][] rows = {
			{ "200", "vec_0x000200", "moveq  #$3, D0" },
			{ "202", "loop_0x000202", "nop" },
			{ "204", "", "dbra  D0, loop_0x000202" },
			{ "208", "", "bsr.s  sub_0x000210" },
			{ "20a", "jump_0x00020A", "bra.s  jump_0x00020A" },
			{ "210", "sub_0x000210", "nop" },
			{ "212", "", "rts" },
		};
		for (String[] row : rows) {
			int offset = Integer.parseInt(row[0], 16);
			assertEquals("68K", model.getValueAt(offset, AsmTableModel.TYPE_COL), row[0]);
			assertEquals(row[1], model.getValueAt(offset, AsmTableModel.LABEL_COL), row[0]);
			assertEquals(row[2], model.getValueAt(offset, AsmTableModel.CODE_COL), row[0]);
		}
		// 0x206 is the dbf's displacement word, shown as a continuation.
		assertEquals("-", model.getValueAt(0x206, AsmTableModel.TYPE_COL));
		assertEquals("Byte", model.getValueAt(0x20c, AsmTableModel.TYPE_COL));	// after bra.s *
		assertEquals("Byte", model.getValueAt(0x20e, AsmTableModel.TYPE_COL));
	}
}
