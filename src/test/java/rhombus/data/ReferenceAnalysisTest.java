package rhombus.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import rhombus.TestROM;
import rhombus.asmviewer.AsmTable;
import rhombus.asmviewer.AsmView;

class ReferenceAnalysisTest {
	@Test
	void openROMFindsReferences() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		TestROM.put(rom, 0x200,
				0x49F9, 0x00C0, 0x0004,	// lea $00C00004,A4
				0x1039, 0x00A1, 0x0003,	// move.b $00A10003,D0
				0x41FA, 0x0032,			// lea $240(PC),A0
				0x3218,					// move.w (A0)+,D1
				0x4E75);				// rts
		TestROM.put(rom, 0x240, 0x1234);
		TestROM.open(rom);
		assertTrue(M68KAnalyzer.gfx_code.contains(0x200));
		assertTrue(M68KAnalyzer.controller_code.contains(0x206));
		assertTrue(M68KAnalyzer.data_refs.getDests(0x20C).contains(0x240));

		AsmTable table = AsmView.asm_table;
		table.dataUpdated();
		table.clearSelection();
		int row = table.convertRowIndexToView(0x20C);
		Color back = table.render.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1).getBackground();
		assertEquals(Color.GREEN, back);
	}

	@Test
	void ordinaryCodeDoesNotEndTheProgram() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		TestROM.putLong(rom, 0x80, 0xFFFF00);	// trap #0 vector into RAM
		TestROM.put(rom, 0x200,
				0x7005,					// moveq #5,D0
				0x0800, 0x0000,			// btst #0,D0
				0x44FC, 0x0000,			// move.w #0,CCR
				0xE258, 0xE258, 0xE258, 0xE258,	// ror.w #1,D0 (4 times)
				0x4E40,					// trap #0
				0x49F9, 0x00C0, 0x0004,	// lea $00C00004,A4
				0x4E75);				// rts
		TestROM.open(rom);
		assertTrue(M68KAnalyzer.gfx_code.contains(0x214));
	}

	@Test
	void movepAndTrapHandler() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		TestROM.putLong(rom, 0x80, 0x280);		// trap #0 handler
		TestROM.put(rom, 0x200,
				0x243C, 0x0012, 0x0000,	// move.l #$00120000,D2
				0x43F9, 0x0000, 0x0300,	// lea $300,A1
				0x0509, 0x0000,			// movep.w 0(A1),D2
				0x2442,					// movea.l D2,A2
				0x4A12,					// tst.b (A2)
				0x4BF9, 0x00C0, 0x0004,	// lea $00C00004,A5
				0x4E40,					// trap #0
				0x6102,					// bsr.s $224 (makes the registers unknown again)
				0x4E75,					// rts
				0x4E75);				// $224: rts
		TestROM.put(rom, 0x280,
				0x4E71,					// nop
				0x4A55,					// tst.w (A5)
				0x4E73);				// rte
		TestROM.put(rom, 0x300, 0x3434, 0x5656);
		TestROM.open(rom);
		assertTrue(M68KAnalyzer.data_refs.getDests(0x212).contains(0x123456));
		assertFalse(M68KAnalyzer.memory_refs.containsSource(0x212));
		assertTrue(M68KAnalyzer.gfx_code.contains(0x282));
	}
}
