/*
 * Checks what M68KAnalyzer records while a ROM is opened. It files instructions under gfx_code and
 * controller_code, and records data references whose targets it works out by tracking register
 * values and condition flags along the flow. Each test lays out code at 0x200, opens the ROM and
 * asserts on sets keyed by instruction offset. A read whose address depends on an unknown value
 * must give no reference.
 */
package rhombus.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Set;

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
		// The lea at 0x200 is filed under gfx_code and the move.b at 0x206 under controller_code.
		assertTrue(M68KAnalyzer.gfx_code.contains(0x200));
		assertTrue(M68KAnalyzer.controller_code.contains(0x206));
		// The PC-relative base is the extension word's address: 0x20E + 0x32 = 0x240.
		assertTrue(M68KAnalyzer.data_refs.getDests(0x20C).contains(0x240));

		AsmTable table = AsmView.asm_table;
		table.dataUpdated();
		table.clearSelection();
		int row = table.convertRowIndexToView(0x20C);
		Color back = table.render.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1).getBackground();
		// The row at 0x20C, which holds a data reference, renders with a green background in
		// column 1.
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
		// Offsets: moveq 0x200, btst 0x202, move to CCR 0x206, four rors from 0x20A, trap 0x212.
		// The lea at 0x214 is still reached although the trap handler lies in RAM.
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
		// movep.w reads every other byte, 0x300 and 0x302, into D2's low word. Writing 0x34 and
		// 0x56 over 0x00120000 gives 0x00123456.
		assertTrue(M68KAnalyzer.data_refs.getDests(0x212).contains(0x123456));
		assertFalse(M68KAnalyzer.memory_refs.containsSource(0x212));
		// A5 holds the gfx address when trap #0 runs, so the handler's tst.w (A5) at 0x282 is
		// filed too; register values carry into the handler.
		assertTrue(M68KAnalyzer.gfx_code.contains(0x282));
	}

	/** Each check ends in a read from an address that the flags or registers before it decide. */
	@Test
	void flagsAndRegisters() throws Exception {
		byte[] rom = TestROM.blank(0x400);
		TestROM.put(rom, 0x200,
				0x7A10, 0x3C3C, 0x0300,			// moveq #$10,D5 / move.w #$300,D6
				0xDD85, 0x2646, 0x4A13,			// addx.l D5,D6 (X unknown) / movea.l D6,A3 / $20A: tst.b (A3)
				0x3E3C, 0x0300, 0x7001,			// move.w #$300,D7 / moveq #1,D0
				0x0800, 0x0000, 0x57C7,			// btst #0,D0 / seq D7
				0x2047, 0x4A10,					// movea.l D7,A0 / $21A: tst.b (A0)
				0x3E3C, 0x0300, 0x7201, 0x7402,	// move.w #$300,D7 / moveq #1,D1 / moveq #2,D2
				0x9202, 0x55C7,					// sub.b D2,D1 / scs D7
				0x2047, 0x4A10,					// movea.l D7,A0 / $22A: tst.b (A0)
				0x3E3C, 0x0300, 0x003C, 0x001F,	// move.w #$300,D7 / ori #$1F,CCR
				0x023C, 0x0000, 0x55C7,			// andi #0,CCR / scs D7
				0x2047, 0x4A10,					// movea.l D7,A0 / $23C: tst.b (A0)
				0x3E3C, 0x0300, 0x43F8, 0x0310,	// move.w #$300,D7 / lea $310.w,A1
				0x0211, 0x00FF, 0x57C7,			// andi.b #$FF,(A1) / seq D7
				0x2047, 0x4A10,					// movea.l D7,A0 / $24E: tst.b (A0)
				0x263C, 0x0001, 0x0305,			// move.l #$10305,D3
				0x48C3, 0x2443, 0x4A12,			// ext.l D3 / movea.l D3,A2 / $25A: tst.b (A2)
				0x7A10, 0x3C3C, 0x0300,			// moveq #$10,D5 / move.w #$300,D6
				0x023C, 0x0000, 0xDD85,			// andi #0,CCR / addx.l D5,D6
				0x2646, 0x4A13,					// movea.l D6,A3 / $26A: tst.b (A3)
				0x7010, 0xC0FC, 0x0030,			// moveq #$10,D0 / mulu.w #$30,D0
				0x2A40, 0x4A15,					// movea.l D0,A5 / $274: tst.b (A5)
				0x323C, 0x0600, 0x82FC, 0x0002,	// move.w #$600,D1 / divu.w #2,D1
				0x2C41, 0x4A16,					// movea.l D1,A6 / $280: tst.b (A6)
				0x43F8, 0x0320, 0x12C0,			// lea $320.w,A1 / move.b D0,(A1)+
				0x4A11,							// $288: tst.b (A1)
				0x45F8, 0x0340, 0x47F8, 0x0010,	// lea $340.w,A2 / lea $10.w,A3
				0x4A32, 0xB0FE,					// $292: tst.b -2(A2,A3.W)
				0x1E3B, 0xB0FE,					// $296: move.b -2(PC,A3.W),D7
				0x227C, 0x0001, 0x0000,			// movea.l #$10000,A1
				0xD2FC, 0x0300, 0x4A11,			// adda.w #$300,A1 / $2A4: tst.b (A1)
				0x4BF8, 0x03A0, 0x4E5D,			// lea $3A0.w,A5 / unlk A5
				0x4A15,							// $2AC: tst.b (A5)
				0x303C, 0x0380, 0xE808,			// move.w #$380,D0 / lsr.b #4,D0
				0x2040, 0x4A10,					// movea.l D0,A0 / $2B6: tst.b (A0)
				0x323C, 0x03F0, 0xE801,			// move.w #$3F0,D1 / asr.b #4,D1
				0x2041, 0x4A10,					// movea.l D1,A0 / $2C0: tst.b (A0)
				0x4E75);						// rts
		// The zero byte at 0x310 makes andi.b #$FF,(A1) give zero, so Z is set and seq writes
		// 0xFF.
		TestROM.put(rom, 0x310, 0x0000);
		// unlk A5 reloads A5 from the long at 0x3A0, which is 0x3B0.
		TestROM.putLong(rom, 0x3A0, 0x3B0);
		TestROM.open(rom);
		// With X unknown, the addx result is unknown, so the read at 0x20A has no reference.
		assertFalse(M68KAnalyzer.data_refs.containsSource(0x20A));
		// Traces: btst of the set bit 0 clears Z, so seq writes 0x00, giving 0x300. 1 - 2 borrows,
		// so scs writes 0xFF, giving 0x3FF. ori then andi #0 clears C, giving 0x300. ext.l keeps
		// only 0x0305. addx with X cleared gives 0x300 + 0x10. 0x10 × 0x30 = 0x300. 0x600 / 2 =
		// 0x300 with a zero remainder. (A1)+ adds 1, giving 0x321. 0x340 + 0x10 - 2 = 0x34E.
		int[][] reads = { { 0x21A, 0x300 }, { 0x22A, 0x3FF }, { 0x23C, 0x300 }, { 0x24E, 0x3FF }, { 0x25A, 0x305 },
				{ 0x26A, 0x310 }, { 0x274, 0x300 }, { 0x280, 0x300 }, { 0x288, 0x321 }, { 0x292, 0x34E },
				{ 0x296, 0x2A6 }, { 0x2A4, 0x10300 }, { 0x2AC, 0x3B0 }, { 0x2B6, 0x308 }, { 0x2C0, 0x3FF } };
		// More traces: PC-relative from the extension word gives 0x298 + 0x10 - 2 = 0x2A6. adda.w
		// adds 0x300 to 0x10000. lsr.b #4 turns the low byte 0x80 into 0x08 and asr.b #4 turns
		// 0xF0 into 0xFF, keeping the upper byte. Set.of demands exactly one destination.
		for (int[] read : reads)
			assertEquals(Set.of(read[1]), M68KAnalyzer.data_refs.getDests(read[0]), Integer.toHexString(read[0]));
	}
}
