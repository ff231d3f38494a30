/*
 * Runs an abstract, partial execution of 68000 machine code read from the loaded ROM, so that
 * register-based jump targets can be found and recorded. Each data and address register holds
 * either a known value or the REG_INVALID marker, and each condition flag is SET, CLEAR or UNDEF.
 * analyze walks the code and calls parseACode, which decodes one instruction, updates the shared
 * regs, ccr and mem arrays in place, and returns the next pc or a negative stop code. branchsr and
 * exception run nested parseACode loops for subroutines and vector handlers. infloop records a
 * jump target together with the full register and flag state, so that a repeated state stops a
 * loop. Targets of register-based JSR/JMP are written into ROMMap.ajump_dest as text.
 */
package rhombus.data.dynamic68k;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import rhombus.data.M68KAnalyzer;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

/**
 * Holds only static members; the emulated machine state is not stored in the class but passed
 * around as arrays. regs has 17 slots: D0-D7 at 0-7, A0-A7 at 8-15, and a separate user stack
 * pointer at 16. ccr has 7 entries indexed by the CC_* constants rather than by status register
 * bit masks.
 */
public class M68KEmulator {
	// constants
	public static final boolean QUICK = true;
	/**
	 * When true, the instruction-by-instruction trace in debugPrint and the subtraction and
	 * loop-test messages are printed. parseACode briefly forces it on to dump the state when an
	 * instruction resolves to its own address.
	 */
	public static boolean DEBUG = false; 	
	
	// register/memory constants
	public static final long REG_INVALID = Long.MAX_VALUE;
	/**
	 * Byte written over the whole 64 KiB mem array when a RESET instruction executes in supervisor
	 * mode.
	 */
	public static final byte MEM_RESET = (byte)0x00;
	/**
	 * Register numbers for use with AN_MODE. 7 and 8 plus the A_IDX offset of 8 give 15 and 16,
	 * matching SP_IDX and USP_IDX, which index regs directly.
	 */
	public static final int SP_REG = 7, USP_REG = 8; // index is the same as address  register number
	public static final int A_IDX = 8, D_IDX = 0; // offset for address vs data register index
	/**
	 * Direct regs array slots for the active stack pointer (A7) and the saved user stack pointer.
	 */
	public static final int SP_IDX = 15, USP_IDX = 16;
	
	// IRL STATUS IRQS (anything below the current level will be ignored)
	// EXCEPTION IRQS
	private static final byte IRQ_ADDR = 5; // exception io handler value; if address io rturns invalid
	/**
	 * Priority of each exception source, compared with the current interrupt level in exception: a
	 * handler runs only when its value is at least irl. IRQ_DIVZ is 0, so a divide by zero reaches
	 * its handler only while irl is 0.
	 */
	private static final byte IRQ_INVOP = 2; // illegal instruction IRQ, given to unhandled instructions
	private static final byte IRQ_DIVZ = 0; // divide by zero IRQ, given to divide by zero errors
	private static final byte IRQ_CHK = 0; // CHK instruction IRQ
	private static final byte IRQ_TRAPV = 0; // TRAPV instruction vector; given when TRAPV is flag set and called
	private static final byte IRQ_PRIV = 1; // privlege violation
	private static final byte IRQ_TRACE = 4; // trace exception
	private static final byte IRQ_ALINE = 2; // 4-bit block = 1010
	private static final byte IRQ_FLINE = 2; // 4-bit block = 1111
	private static final byte IRQ_TRAP = 0; // valid IRQ for a softcode being used
	
	// CPU vector table location of each vector; total of 256 (0 to 255) - currently used 48 (0 to $2F inclusive)
	// (@ address 0)
	private static final int EXVEC_ADDR = 3;
	/**
	 * Vector numbers. exception reads the handler address as a long at ROM offset vector * 4, so
	 * EXVEC_DIVZ 5 reads offset 0x14.
	 */
	private static final int EXVEC_INVOP = 4;
	private static final int EXVEC_DIVZ = 5;
	private static final int EXVEC_CHK = 6;
	private static final int EXVEC_PRIV = 8;
	private static final int EXVEC_TRACE = 9;
	private static final int EXVEC_ALINE = 10;
	private static final int EXVEC_FLINE = 11;
	private static final int EXVEC_TRAPV = 7;
	
	// 16 vectors available through TRAP instructions for system/game code
	private static final int EXVEC_TRAP0 = 32, EXVEC_TRAP1 = 33, EXVEC_TRAP2 = 34, EXVEC_TRAP3 = 35, EXVEC_TRAP4 = 36;
	/**
	 * TRAP #0 to #15 map to vectors 32-47, whose handler addresses sit at ROM offsets 0x80 to
	 * 0xBC.
	 */
	private static final int EXVEC_TRAP5 = 37, EXVEC_TRAP6 = 38, EXVEC_TRAP7 = 39, EXVEC_TRAP8 = 40, EXVEC_TRAP9 = 41;
	private static final int EXVEC_TRAP10 = 42, EXVEC_TRAP11 = 43, EXVEC_TRAP12 = 44, EXVEC_TRAP13 = 45, EXVEC_TRAP14 = 46;
	private static final int EXVEC_TRAP15 = 47;
	
	// condition code bit offsets
	public static final int CC_T = 0x06, CC_S = 0x05, CC_X = 0x04, CC_N = 0x03, CC_Z = 0x02, CC_V = 0x01, CC_C = 0x00;
	
	// status register bits
	private static final int SR_TRACE = 0x8000;
	/**
	 * Bit masks used only to rebuild a status register word for MOVE from SR. They match the
	 * immediate-bit tests (0x8000, 0x2000, 0x10 and below) used by the CCR/SR instructions.
	 */
	private static final int SR_SUPER = 0x2000;
	private static final int SR_PRIOR = 0x0700;
	private static final int SR_XBIT = 0x0010;
	private static final int SR_NBIT = 0x0008;
	private static final int SR_ZBIT = 0x0004;
	private static final int SR_VBIT = 0x0002;
	private static final int SR_CBIT = 0x0001;
	
	// negative program counter values returned in place of the next instruction
	private static final int JUMP_FAIL = -1;
	/**
	 * Each value is below MIN_ROM, so returning one ends the while loops in analyze and branchsr,
	 * which run only while pc is at least MIN_ROM. RETURN_RTE and RETURN_RTR share the value -4.
	 */
	private static final int BRANCH_FAIL = -2;
	private static final int RETURN_RTS = -3;
	private static final int RETURN_RTR = -4;
	private static final int RETURN_RTE = -4;
	
	// effective address modes
	private static final int DN_MODE = 0;
	/**
	 * Values of the 3-bit effective-address mode field passed to the M68KIO helpers. Mode 7 with
	 * its register field selects absolute, PC-relative or immediate operands.
	 */
	private static final int AN_MODE = 1;
	private static final int AREF_MODE = 2;
	private static final int AINC_MODE = 3;
	private static final int ADEC_MODE = 4;
	private static final int ADISP_MODE = 5;
	
	/**
	 * The same bound also stops the walk when parseACode returns one of the negative codes.
	 */
	private static final long MIN_ROM = 0x100; // if PC < this value (any branch or interrupt change) then it is not code
	
	/**
	 * Three-state flag value. testCondition reuses it to report a branch condition as true (SET),
	 * false (CLEAR) or unknowable (UNDEF).
	 */
	public enum CC {
		SET, CLEAR, UNDEF;
	}
	
	/**
	 * Sets up a fresh state (64 KiB of zeroed mem, all registers unknown, only S and T known) and
	 * clears the M68KAnalyzer result collections before walking. With quick_parse false it follows
	 * execution from the address stored at ROM offset 4 until a stop code or an out-of-range pc.
	 * With quick_parse true it visits the instruction addresses in M68KAnalyzer.vector_table in
	 * order and does not follow control flow. One inftest table serves the whole pass.
	 */
	public static void analyze(boolean quick_parse) {
		byte[] mem = new byte[0x10000];
		long[] regs = {REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID, REG_INVALID};
		final long rom_length = ROMData.getLength();
		CC[] cond = {CC.UNDEF, CC.UNDEF, CC.UNDEF, CC.UNDEF, CC.UNDEF, CC.SET, CC.CLEAR};
		Hashtable<Long, HashSet<String>> inftest = new Hashtable<Long, HashSet<String>>();
		M68KAnalyzer.sound_code.clear();
		M68KAnalyzer.controller_code.clear();
		M68KAnalyzer.gfx_code.clear();
		M68KAnalyzer.data_refs.clear();
		if (!quick_parse) {
			long pc = ROMData.getLong(0x04);
			// parseACode returns the next address, a jump target, or a negative code, and the loop
			// stops on the last.
			while (pc >= MIN_ROM && pc < rom_length) {
				pc = M68KEmulator.parseACode(pc, regs, cond, mem, inftest,  null, 0, 0);
			}
		} else {
			// Entry keys are not used; each TreeSet yields its addresses in ascending order, and
			// register and flag state carries over from one address to the next.
			for(Map.Entry<Integer, TreeSet<Integer>> entry :  M68KAnalyzer.vector_table.entrySet()) {
				for(Integer pc : entry.getValue()) {
					short op = ROMData.getWord(pc);
					// Control-flow instructions are not executed in this mode. Instead, every
					// register becomes unknown and every flag except S becomes UNDEF with T CLEAR,
					// so that the code after them starts with no assumptions.
					if ((op & 0xFF80) == 0x4E80 || (op & 0xF000) == 0x6000 || 
							(op & 0xF0F8) == 0x50C8) {
						// jumps, branches and DBcc reset the tracked state
						if (DEBUG) System.out.println("BRANCH - " + ROMData.getM68K(pc));
						M68KIO.invalidate(regs);
						for(int q = 0; q < cond.length; q++) {
							// The loop also writes T as CLEAR on each pass, which replaces the
							// UNDEF given to T on its own pass; S is the only flag left untouched.
							if (q != CC_S) cond[q] = CC.UNDEF;
							cond[CC_T] = CC.CLEAR;
						}
					} else {
						// The returned next address is ignored, because the walk order comes from
						// the address set and not from execution.
						parseACode(pc, regs, cond, mem, inftest,  null, 0, 0);
					}
				}
			}
		}
	}
	
	/**
	 * Executes the single instruction at pc against regs, ccr and mem, which are mutated in place.
	 * It returns the address of the next instruction, a taken branch or jump target, or a negative
	 * stop code. inftest detects repeated states for jumps in the current loop. recursetest and
	 * depth are passed through to nested subroutine calls. irl is a local copy, so the
	 * ORI/ANDI/EORI, MOVE to SR and STOP updates to it affect only the later exception calls and
	 * the debug print within this call.
	 */
	public static final long parseACode(long pc, long[] regs, CC[] ccr, byte[] mem, Hashtable<Long, HashSet<String>> inftest, Hashtable<Long, HashSet<String>> recursetest, int depth, int irl) {
		final long rom_length = ROMData.getLength();
		final short op = ROMData.getWord(pc); // current instruction
		// For example, op 0x3001 splits into block 3, reg_hi 0, opmode 0, ea_mode 0 and reg_lo 1.
		// The masks remove the sign extension that shifting a short brings in.
		int block = (op >> 12) & 0xF, reg_hi = (op >> 9) & 0x7, opmode = (op >> 6) & 0x7, ea_mode = (op >> 3) & 0x7, reg_lo = op & 0x7; // indivudal blocks are broken out; they may or may not be important depending on the instruction
		// jump stays REG_INVALID unless a JSR, JMP, Bcc or DBcc computes a target. A computed
		// target exempts the instruction from the length check at the end.
		long ea = REG_INVALID, index, jump = REG_INVALID, wext = REG_INVALID; // most operations use this intermediate value as the target; ins and outs through here
		index = pc + 2; // next instruction is usually 2 bytes ahead; extension words advance it further
	
		switch (block) {
			case 0x0:
				// MOVEP transfers data between Dn and alternate bytes in memory; the address comes
				// from Ay plus the 16-bit displacement in the extension word.
				if (opmode >= 0x4 && ea_mode == 0x1) { // MOVEP
					final boolean direction = (opmode & 0x2) != 0, longword = (opmode & 0x1) != 0; // types and direction are packed into the opmode
					long movep = M68KIO.getEAddr(pc, index, ADISP_MODE, reg_lo, regs, 2, true); // inherent 16-bit displacement
					if (!direction) { // memory to register
						if (movep != REG_INVALID && movep < rom_length) {
							long pvalue = 0;
							// Builds the value one byte at a time from every other address,
							// reading movep+1 and movep+3 for a word and also movep+5 and movep+7
							// for a long. Each byte read becomes the new low byte.
							for(int z = 0; z < (longword ? 8 : 4); z += 2) {
								pvalue = (pvalue << 8) | ROMData.getByte(movep + z + 1);
							}
							// For example, with D2 = 0x12345678 and bytes giving 0xABCD, D2
							// becomes 0x1234ABCD.
							if (!longword && regs[reg_hi] != REG_INVALID) { // word transfer keeps the upper word of the register
								ea = (regs[reg_hi] & 0xFFFF0000L) | ((pvalue & 0xFFFF) & 0xFFFFL);
							} else {
								ea = pvalue;
							}
							// Self-check: recomputes the address from the address register plus
							// the sign-extended displacement word, and stops the whole program
							// when it disagrees with M68KIO's result.
							if (movep != regs[A_IDX + reg_lo] + ROMData.getWord(pc + 2)) {
								System.out.println("FAIL MOVEP");
								System.out.println(String.format("D%d  = %08X", reg_hi, regs[reg_hi] & 0xFFFFFFFFFFFFFFFFL));
								System.out.println(String.format("ea = %08X", ea & 0xFFFFFFFFFFFFFFFFL));
								System.exit(0);
							}
						}
						// When the address is unknown or beyond the ROM, ea is still REG_INVALID
						// here, so Dn becomes unknown.
						M68KIO.setEA(pc, index, DN_MODE, reg_hi, ea, regs, (longword ? 4 : 2));
					} else { // register to memory
						ea = M68KIO.getEA(pc, index, DN_MODE, reg_hi, regs, (longword ? 4 : 2));
						// Writes one byte per pass through M68KIO.setAddr into every other
						// address. An unknown register value writes REG_INVALID to each of those
						// bytes.
						if (movep != REG_INVALID && movep < rom_length) {
							for(int z = 0; z < (longword ? 8 : 4); z += 2) {
								if (ea != REG_INVALID) {
									ea >>>= 8;
									M68KIO.setAddr(pc, index, movep + z + 1, ea & 0xFFL, regs, 1);
								} else {
									M68KIO.setAddr(pc, index, movep + z + 1, REG_INVALID, regs, 1);
								}
							}
						}
					}					
					index += 2; // MOVEP is always 4 bytes long
				} else if (opmode < 0x4 && reg_hi != 0x4) { // immediate operations (ORI/ANDI/SUBI/ADDI/EORI/CMPI)
					int size = 2;
					// The size comes from the low two opmode bits. A byte immediate is the low
					// byte of its extension word sign-extended, so #$80 gives wext = -128; a long
					// immediate takes two extension words.
					switch (opmode & 0x3) {
						case 0x0: size = 1; wext = (byte)ROMData.getWord(index); index += 2; break;
						case 0x2: size = 4; wext = ROMData.getLong(index); index += 4; break;
						default: size = 2; wext = ROMData.getWord(index); index += 2;  break;
					}
					// Immediate mode (ea_mode 7, reg_lo 4) used as a destination selects CCR or SR
					// here. Bit 10 clear leaves only ORI, ANDI and EORI, because the reg_hi 4
					// forms were excluded above.
					if (ea_mode == 0x7 && reg_lo == 0x4 && (op & 0x400) == 0) { // immediate to CCR/SR
						// Word size addresses the whole SR, including S, T and the interrupt
						// level; byte size touches only the five CCR flags.
						boolean sr_mode = (opmode & 0x3) == 1;
						switch(reg_hi) {
							case 0x0: // ORI - CCR/SR; the SR form is only available in supervisor mode
								// An UNDEF S counts as user mode, so the SR form raises the
								// privilege exception unless S is known SET. Each flag becomes SET
								// when it was SET or its immediate bit is 1; otherwise it keeps
								// its state, so UNDEF survives a 0 bit.
								if (sr_mode && ccr[CC_S] != CC.SET) exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl); else {
									if (sr_mode) {
										ccr[CC_S] = (ccr[CC_S] == CC.SET || (wext & 0x2000) != 0 ? CC.SET : ccr[CC_S]);
										ccr[CC_T] = (ccr[CC_T] == CC.SET || (wext & 0x8000) != 0 ? CC.SET : ccr[CC_T]);										
										irl |= ((wext >> 8) & 0x7); // new level
									}
									ccr[CC_X] = (ccr[CC_X] == CC.SET || (wext & 0x10) != 0 ? CC.SET : ccr[CC_X]);
									ccr[CC_N] = (ccr[CC_N] == CC.SET || (wext & 0x08) != 0 ? CC.SET : ccr[CC_N]);
									ccr[CC_Z] = (ccr[CC_Z] == CC.SET || (wext & 0x04) != 0 ? CC.SET : ccr[CC_Z]);
									ccr[CC_V] = (ccr[CC_V] == CC.SET || (wext & 0x02) != 0 ? CC.SET : ccr[CC_V]);
									ccr[CC_C] = (ccr[CC_C] == CC.SET || (wext & 0x01) != 0 ? CC.SET : ccr[CC_C]);
								}
								break;
							case 0x1: // ANDI - CCR/SR; the SR form is only available in supervisor mode
								if (sr_mode && ccr[CC_S] != CC.SET) exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl); else {
									if (sr_mode) {
										ccr[CC_S] = (ccr[CC_S] == CC.SET && (wext & 0x2000) != 0 ? CC.SET : ccr[CC_S]);
										ccr[CC_T] = (ccr[CC_T] == CC.SET && (wext & 0x8000) != 0 ? CC.SET : ccr[CC_T]);										
										irl &= ((wext >> 8) & 0x7); // new level
									}
									ccr[CC_X] = (ccr[CC_X] == CC.SET && (wext & 0x10) != 0 ? CC.SET : ccr[CC_X]);
									ccr[CC_N] = (ccr[CC_N] == CC.SET && (wext & 0x08) != 0 ? CC.SET : ccr[CC_N]);
									ccr[CC_Z] = (ccr[CC_Z] == CC.SET && (wext & 0x04) != 0 ? CC.SET : ccr[CC_Z]);
									ccr[CC_V] = (ccr[CC_V] == CC.SET && (wext & 0x02) != 0 ? CC.SET : ccr[CC_V]);
									ccr[CC_C] = (ccr[CC_C] == CC.SET && (wext & 0x01) != 0 ? CC.SET : ccr[CC_C]);
								}
								break;
							case 0x5: // EORI - CCR/SR; the SR form is only available in supervisor mode
								if (sr_mode && ccr[CC_S] != CC.SET) exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl); else {
									if (sr_mode) {
										// A known flag toggles where the immediate bit is 1. An
										// UNDEF flag stays UNDEF, since either result is possible.
										ccr[CC_S] = (ccr[CC_S] == CC.CLEAR && (wext & 0x2000) != 0 ? CC.SET : (ccr[CC_S] == CC.SET && (wext & 0x2000) != 0 ? CC.CLEAR : ccr[CC_S]));
										ccr[CC_T] = (ccr[CC_T] == CC.CLEAR && (wext & 0x8000) != 0 ? CC.SET : (ccr[CC_T] == CC.SET && (wext & 0x8000) != 0 ? CC.CLEAR : ccr[CC_T]));										
										irl ^= ((wext >> 8) & 0x7); // new level
									}
									ccr[CC_X] = (ccr[CC_X] == CC.CLEAR && (wext & 0x10) != 0 ? CC.SET : (ccr[CC_X] == CC.SET && (wext & 0x10) != 0 ? CC.CLEAR : ccr[CC_X]));
									ccr[CC_N] = (ccr[CC_N] == CC.CLEAR && (wext & 0x08) != 0 ? CC.SET : (ccr[CC_N] == CC.SET && (wext & 0x08) != 0 ? CC.CLEAR : ccr[CC_N]));
									ccr[CC_Z] = (ccr[CC_Z] == CC.CLEAR && (wext & 0x04) != 0 ? CC.SET : (ccr[CC_Z] == CC.SET && (wext & 0x04) != 0 ? CC.CLEAR : ccr[CC_Z]));
									ccr[CC_V] = (ccr[CC_V] == CC.CLEAR && (wext & 0x02) != 0 ? CC.SET : (ccr[CC_V] == CC.SET && (wext & 0x02) != 0 ? CC.CLEAR : ccr[CC_V]));
									ccr[CC_C] = (ccr[CC_C] == CC.CLEAR && (wext & 0x01) != 0 ? CC.SET : (ccr[CC_C] == CC.SET && (wext & 0x01) != 0 ? CC.CLEAR : ccr[CC_C]));
								}
								break;
						}
					} else {
						// Reads the current destination value first; index then moves past the
						// destination's extension words, so that micromove can write back through
						// the same operand.
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size); // check to see if target is valid
						index += M68KIO.eaIdx(ea_mode, reg_lo, size);
						if (ea != REG_INVALID) {
							switch(reg_hi) {
								case 0x0: // ORI
									M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea | wext, ccr);
									ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
									break;
								case 0x1: // ANDI
									M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea & wext, ccr);
									ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
									break;
								case 0x2: // SUBI
									M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, microsub(opmode, wext, ea, ccr), ccr);
									// microsub does not touch X, so SUBI copies the computed
									// borrow from C into X.
									ccr[CC_X] = ccr[CC_C];
									break;
								case 0x3: // ADDI
									M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, microadd(opmode, wext, ea, ccr), ccr);
									break;
								case 0x5: // EORI
									M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea ^ wext, ccr);
									ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
									break;
								case 0x6: // CMPI
									M68KEmulator.microsub(opmode, wext, ea, ccr); // flags only, see SUBI
									break;
								case 0x7: // MOVES/68020+
									break;
							}
						} else {
							// still check to see if the EA is terribly invalid
							if (reg_hi != 0x6) M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, REG_INVALID, ccr);
							ccr[CC_Z] = CC.UNDEF;
							ccr[CC_N] = CC.UNDEF;
							if ((reg_hi & 0x2) != 0) {
								ccr[CC_X] = CC.UNDEF;
								ccr[CC_V] = CC.UNDEF;
								ccr[CC_C] = CC.UNDEF;
							}
						}
					}
				} else {
					// Dynamic bit instructions take the bit number from Dn; when that register is
					// unknown, the destination byte is marked unknown and Z becomes UNDEF.
					if (opmode >= 0x4 && regs[reg_hi] == REG_INVALID) { // bit operations with the register value invalid
						if (opmode > 0) M68KIO.setEA(pc, index, ea_mode, reg_lo, REG_INVALID, regs, 1);
						// Self-check: after the invalidating write, a register destination must
						// read back as unknown, or the program stops.
						if ((ea_mode == 0 && regs[reg_lo] != REG_INVALID) || (ea_mode == 1 && regs[A_IDX + reg_lo] != REG_INVALID)) {
							System.out.println("FAIL BTST/BCHG/...");
							if (ea_mode == 0) System.out.println(String.format("D%d  = %08X", reg_lo, regs[reg_lo] & 0xFFFFFFFFFFFFFFFFL)); else System.out.println(String.format("A%d = %08X", reg_lo, regs[A_IDX + reg_lo] & 0xFFFFFFFFFFFFFFFFL));
							System.exit(0);
						}
						ccr[CC_Z] = CC.UNDEF;
					} else { // BTST/BCHG/BCLR/BSET
						// The dynamic form uses Dn mod 32 as the bit number; the static form reads
						// it from the extension word. Bit number 3 gives test = 8.
						long test = (1 << (int)(opmode >= 4 ? regs[reg_hi] % 32 : (ROMData.getWord(index))));
						// Data register targets are tested at 32 bits and memory targets as a
						// single byte.
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, (ea_mode == 0 ? 4 : 1));
						if (ea != REG_INVALID) {
							ccr[CC_Z] = ((ea & test) == 0 ? CC.SET : CC.CLEAR);
							switch(opmode) {
								case 0x5: ea = ea ^ test; break; // BCHG
								// XOR with the mask clears the bit only when it was found set,
								// that is when Z is CLEAR.
								case 0x6: ea = (ccr[CC_Z] == CC.CLEAR ? ea ^ test : ea); break; // BCLR
								case 0x7: ea = ea | test; break; // BSET
							}
						} else {
							ccr[CC_Z] = CC.UNDEF;					
						}
						// Only dynamic BCHG, BCLR and BSET (opmode 5 to 7) write the changed value
						// back.
						if (opmode > 0x4) M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, ((ea_mode == 0 ? 4 : 1)));					
					}
					index += M68KIO.eaIdx(ea_mode, reg_lo, 1) + (opmode < 4 ? 2 : 0);  // static forms carry an extra bit number word
				}
				break;
			// For MOVE the size field is block 1 for byte, 3 for word and 2 for long, and the
			// destination mode and register sit in the opmode and reg_hi fields.
			case 0x1: case 0x2: case 0x3: // MOVE/MOVEA
				int size = 2;
				switch (block) {
					case 0x1: size = 1; break;
					case 0x2: size = 4; break;
					case 0x3: size = 2; break;
				}
				ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
				index += M68KIO.eaIdx(ea_mode, reg_lo, size);
				// A destination mode of 1 is MOVEA. The whole address register is set and the
				// flags are left alone.
				if (size != 1 && opmode == 1) { // MOVEA - no flags are affected
					M68KIO.setEA(pc, index, AN_MODE, reg_hi, ea, regs, 4);
				} else { // regular move with flag change
					switch (block) { // size and condition code equal
						// micromove expects the size as 0 for byte, 1 for word and 2 for long, so
						// block 1, 2 and 3 are mapped to 0, 2 and 1. index has already passed the
						// source extension words, so the destination's words are read at the right
						// place.
						case 0x1: M68KEmulator.micromove(pc, index, opmode, reg_hi, regs, 0, ea, ccr); break;
						case 0x2: M68KEmulator.micromove(pc, index, opmode, reg_hi, regs, 2, ea, ccr); break;
						case 0x3: M68KEmulator.micromove(pc, index, opmode, reg_hi, regs, 1, ea, ccr); break;
					}
					index += M68KIO.eaIdx(opmode, reg_hi, size);
					ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
				}
				break;
			case 0x4:
				// CHK compares Dn with the upper bound read from the operand and raises the CHK
				// exception when Dn is below 0 or above the bound.
				if (opmode == 6) { // CHK
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
					index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
					ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
					if (regs[reg_hi] == REG_INVALID) { // value to check is unknown
						// With Dn unknown, the handler may or may not have run, so every register
						// is dropped.
						M68KIO.invalidate(regs); ccr[CC_N] = CC.UNDEF; // register assumed invalid now
					} else if (!(regs[reg_hi] >= 0 && regs[reg_hi] <= ea)) { // CHK failed
						exception(pc, IRQ_CHK, EXVEC_CHK, regs, mem, ccr, irl);
						// For example, Dn = -1 leaves N SET, while Dn = 10 with bound 5 leaves N
						// CLEAR.
						ccr[CC_N] = (regs[reg_hi] < 0 ? CC.SET : (regs[reg_hi] > ea ? CC.CLEAR : CC.UNDEF));
					}
				} else if (opmode == 7) { // LEA - An
					// getEAddr yields the address an operand refers to, not the value stored
					// there; LEA loads that address into An, and a mismatch between the result and
					// An stops the program.
					ea = M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, 4, true);
					M68KIO.setEA(pc, index, AN_MODE, reg_hi, ea, regs, 4);
					if (regs[A_IDX + reg_hi] != ea) {
						System.out.println("FAIL LEA!");
						System.out.println(String.format("ea  = %08X", ea & 0xFFFFFFFFFFFFFFFFL));
						System.out.println(String.format("reg = %08X", regs[A_IDX + reg_hi] & 0xFFFFFFFFFFFFFFFFL));
						System.exit(0);
					}
					index += M68KIO.eaIdx(ea_mode, reg_lo, 4);
				} else if (opmode < 0x4) { // NEGX/CLR/NEG/NOT; PEA/EXT/MOVEM
					// Size values 0 to 2 select NEGX, CLR, NEG and NOT; each helper returns index
					// already advanced past its operand's extension words.
					if (reg_hi < 0x4) {
						if ((opmode & 0x3) != 0x3) {
							switch (reg_hi) {
								case 0x0: // NEGX
									index = M68KEmulator.negx(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem); 
									break;
								case 0x1: // CLR
									index = M68KEmulator.clear(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem); 
									break;
								case 0x2: // NEG
									index = M68KEmulator.neg(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem); 
									break;
								case 0x3: // NOT
									index = M68KEmulator.not(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem);
									break;
							}
						} else {
							switch (reg_hi) {
								case 0x0: // MOVE from SR to EA
									// Builds the SR word from the known flags; an UNDEF flag
									// contributes 0. With S SET, Z SET and irl 7, the word is
									// 0x2000 | 0x0700 | 0x0004 = 0x2704.
									ea = (irl >= 0 ? (irl << 8) & SR_PRIOR : 0) | (ccr[CC_T] == CC.SET ? SR_TRACE : 0) | (ccr[CC_S] == CC.SET ? SR_SUPER : 0) | (ccr[CC_X] == CC.SET ? SR_XBIT : 0) | (ccr[CC_N] == CC.SET ? SR_NBIT : 0) | (ccr[CC_Z] == CC.SET ? SR_ZBIT : 0) | (ccr[CC_V] == CC.SET ? SR_VBIT : 0) | (ccr[CC_C] == CC.SET ? SR_CBIT : 0);
									M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, 2);
									index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
									break;
								case 0x1: // treated as illegal
									exception(pc, IRQ_INVOP, EXVEC_INVOP, regs, mem, ccr, irl);
									break;
								case 0x3: // load SR from EA (supervisor only)
									if (ccr[CC_S] != CC.SET) {
										exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
									} else {
										long value = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2); // source is always a word
										if (value != REG_INVALID) {
											ccr[CC_S] = ((value & 0x2000) != 0 ? CC.SET : CC.CLEAR);
											ccr[CC_T] = ((value & 0x8000) != 0 ? CC.SET : CC.CLEAR);
											ccr[CC_X] = ((value & 0x10) != 0 ? CC.SET : CC.CLEAR);
											ccr[CC_N] = ((value & 0x08) != 0 ? CC.SET : CC.CLEAR);
											ccr[CC_Z] = ((value & 0x04) != 0 ? CC.SET : CC.CLEAR);
											ccr[CC_V] = ((value & 0x02) != 0 ? CC.SET : CC.CLEAR);
											ccr[CC_C] = ((value & 0x01) != 0 ? CC.SET : CC.CLEAR);
											// The interrupt level is taken from bits 8 to 10 of
											// the loaded word.
											irl = (int)((value >> 8) & 0x7L); // if its a valid value read
										} else {
											// An unknown SR value forces S and T to CLEAR and the
											// level to 0, and makes the five arithmetic flags
											// UNDEF.
											ccr[CC_S] = CC.CLEAR; ccr[CC_T] = CC.CLEAR;
											ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF; // no value loaded? invalidate
											irl = 0;
											if (DEBUG) System.out.println("Invalid MOVE to SR!");
										}
										index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
									}
									break;
								case 0x2: // load CCR from EA
									long value = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
									if (value != REG_INVALID) {
										// Only the low five bits are copied, so S, T and the
										// interrupt level keep their state.
										ccr[CC_X] = ((value & 0x10) != 0 ? CC.SET : CC.CLEAR);
										ccr[CC_N] = ((value & 0x08) != 0 ? CC.SET : CC.CLEAR);
										ccr[CC_Z] = ((value & 0x04) != 0 ? CC.SET : CC.CLEAR);
										ccr[CC_V] = ((value & 0x02) != 0 ? CC.SET : CC.CLEAR);
										ccr[CC_C] = ((value & 0x01) != 0 ? CC.SET : CC.CLEAR);
									} else {
										ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF; // no valid value copied? invalidate all codes
									}
									index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
									break;
							}
						}
					} else if (reg_hi == 0x4) {
						// The decimal result is not computed: a Dn target becomes unknown and all
						// five arithmetic flags become UNDEF.
						if (opmode == 0) { // NBCD
							ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 1);
							if (ea_mode == 0) M68KIO.invalidate(reg_lo, regs);
							index += M68KIO.eaIdx(ea_mode, reg_lo, 1);
							ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
						} else if (ea_mode == 0) { // SWAP/EXT
							if (regs[reg_lo] != REG_INVALID) {
								switch (opmode) {
									// SWAP exchanges the halves of the register: 0x12345678
									// becomes 0x56781234.
									case 1: M68KEmulator.micromove(pc, index, DN_MODE, reg_lo, regs, 2, (regs[reg_lo] << 16) & 0xFFFF0000L | ((regs[reg_lo] >> 16) & 0xFFFF), ccr); break;
									// EXT.W sign-extends the low byte and writes only the low
									// word: 0x000000F0 becomes 0x0000FFF0.
									case 2: if ((regs[reg_lo] & 0x80) != 0) { M68KEmulator.micromove(pc, index, DN_MODE, reg_lo, regs, 1, 0xFFFFFFFFFFFFFF00L | (regs[reg_lo] & 0xFF), ccr); } else M68KEmulator.micromove(pc, index, DN_MODE, reg_lo, regs, 1, regs[reg_lo] & 0xFF, ccr); break;
									case 3: if ((regs[reg_lo] & 0x8000) != 0) { M68KEmulator.micromove(pc, index, DN_MODE, reg_lo, regs, 2, 0xFFFFFFFFFFFF0000L | (regs[reg_lo] & 0xFFFF), ccr); } else M68KEmulator.micromove(pc, index, DN_MODE, reg_lo, regs, 2, regs[reg_lo] & 0xFFFF, ccr); break;
								}
							} 
							ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
						} else { // PEA/MOVEM
							if (opmode == 1) { // PEA - pushes the effective address onto the stack
									ea = M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, 4, true);
									M68KIO.setEA(pc, index, ADEC_MODE, SP_REG, ea, regs, 4); // processor's, not user, stack is used
									index += M68KIO.eaIdx(ea_mode, reg_lo, 4);
							} else { // MOVEM
								final boolean longword = (opmode & 1) != 0; // normal word test
								// Predecrement MOVEM moves An down by the operand size once per
								// set bit in the register mask. Mask 0x00FF with long transfers
								// gives 8 decrements of 4, that is 32 bytes.
								if (ea_mode == 4 && regs[A_IDX + reg_lo] != REG_INVALID) { // predecrement the address once per selected register
									int reg_mask = ROMData.getWord(index);
									boolean matched = false;
									for(int z = 15; z >= 0; z--) {
										if ((reg_mask & 0x1) != 0) {
											matched = true;
											regs[A_IDX + reg_lo] -= (longword ? 4 : 2);
										}
										reg_mask = reg_mask >>> 1;
									}
									if (!matched) regs[A_IDX + reg_lo] -= (longword ? 4 : 2); // at least one decrement always happens
									index += 2; // regardless of mask value, always advance 2
								} else {
									// Other modes only read the operand, which is located after
									// the mask word, to check it; index moves past the mask and
									// the operand's extension words.
									ea = M68KIO.getEA(pc, index + 2, ea_mode, reg_lo, regs, (longword ? 4 : 2)); // source goes after regmask
									index += M68KIO.eaIdx(ea_mode, reg_lo, (longword ? 4 : 2)) + 2;
								}
							}
						}
					} else if (reg_hi == 0x5) { // TAS/TST
						if (op != 0x4afc && op != 0x4afb && op != 0x4afa) { // ILLEGAL seperate operation
							// TAS always leaves its byte destination unknown, with N and Z UNDEF.
							if ((opmode & 0x3) == 0x3) { // TAS - atomic set on sign bit
								ea = REG_INVALID;
								M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, 1);
								index += M68KIO.eaIdx(ea_mode, reg_lo, 1);
								ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.CLEAR; ccr[CC_C] =  CC.CLEAR;
							} else { // TST
								// TST only sets flags. A word value of 0x8000 gives N SET and Z
								// CLEAR.
								size = 1;
								long mask = 0xFF, neg_bit = 0x80;
								switch (opmode) {
									case 0x0: size = 1; mask = 0xFF; neg_bit = 0x80; break;
									case 0x1: size = 2; mask = 0xFFFF; neg_bit = 0x8000; break;
									case 0x2: size = 4; mask = 0xFFFFFFFFL; neg_bit = 0x80000000L; break;
									default: break;
								}
								ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
								if (ea != REG_INVALID) {
									ccr[CC_N] = ((ea & neg_bit) != 0 ? CC.SET : CC.CLEAR);
									ccr[CC_Z] = ((ea & mask) == 0 ? CC.SET : CC.CLEAR);
								} else {
									ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF;
								}
								ccr[CC_V] = CC.CLEAR; ccr[CC_C] =  CC.CLEAR;
								index += M68KIO.eaIdx(ea_mode, reg_lo, size);
							}
						} // end of ILLEGAL test
					} else if (reg_hi == 0x6 && (opmode == 0x2 || opmode == 0x3)) { // MOVEM
						// MOVEM from memory to registers, run only when the base address register
						// is known. M68KIO.regAddress receives the start address, the mask and the
						// size, and in (An)+ mode its return value becomes the new An.
						boolean longword = (opmode & 1) != 0; // long or word transfers
						int reg_mask = ROMData.getWord(index);
						if (regs[A_IDX + reg_lo] != REG_INVALID) { // only tracked when the address register is known
							if (ea_mode == 3) { // (An)+ updates the address register
								regs[A_IDX + reg_lo] = M68KIO.regAddress(pc, regs[A_IDX + reg_lo], reg_mask, regs, longword);
							} else { // other modes only reference the effective address
								M68KIO.regAddress(pc, M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, (longword ? 4 : 2), true), reg_mask, regs, longword);
							}
						}
						index += M68KIO.eaIdx(ea_mode, reg_lo, (longword ? 4 : 2)) + 2;
					} else if (reg_hi == 0x7) { // miscellaneous control instructions, including JSR/JMP
						if (opmode == 1) { // TRAP/LINK/UNLK/MOVE USP and the $4E7x group
							if (ea_mode == 6) {
								switch(reg_lo) {
									case 0x0: // RESET
										if (ccr[CC_S] == CC.SET) {
											// Supervisor-mode RESET fills the 64 KiB mem array
											// with MEM_RESET; in any other state the privilege
											// exception runs instead.
											Arrays.fill(mem, MEM_RESET);
										} else exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
										break;
									case 0x2: // STOP - loads the immediate word into SR
										// STOP loads SR from its immediate word like MOVE to SR,
										// and execution continues at the following instruction
										// instead of halting.
										if (ccr[CC_S] == CC.SET) {
											wext = ROMData.getWord(index);
											ccr[CC_S] = (wext & 0x2000) != 0 ? CC.SET : CC.CLEAR;
											ccr[CC_T] = (wext & 0x8000) != 0 ? CC.SET : CC.CLEAR;
											ccr[CC_X] = (wext & 0x10) != 0 ? CC.SET : CC.CLEAR;
											ccr[CC_N] = (wext & 0x08) != 0 ? CC.SET : CC.CLEAR;
											ccr[CC_Z] = (wext & 0x04) != 0 ? CC.SET : CC.CLEAR;
											ccr[CC_V] = (wext & 0x02) != 0 ? CC.SET : CC.CLEAR;
											ccr[CC_C] = (wext & 0x01) != 0 ? CC.SET : CC.CLEAR;
											irl = (int)((wext >> 8) & 0x7L); // new level
										} else exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
										index += 2;
										break;
									case 0x3: // RTE (ignore stack reads)
										// The stack is not popped; RETURN_RTE ends the enclosing
										// branchsr loop.
										index = RETURN_RTE; if (ccr[CC_S] != CC.SET) exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
										break;
									case 0x5: // RTS
										index = RETURN_RTS;
										break;
									case 0x6: // TRAPV
										// TRAPV raises its exception only when V is known SET.
										if (ccr[CC_V] == CC.SET) exception(pc, IRQ_TRAPV, EXVEC_TRAPV, regs, mem, ccr, irl);										
										break;
									case 0x7: // RTR
										index = RETURN_RTR;
										break;
								}
							} else {
								switch (ea_mode) {
									case 0x0: // TRAP
										// The 4-bit trap number spans the low ea_mode bit and
										// reg_lo. TRAP #10 arrives as ea_mode 1 with reg_lo 2 and
										// maps to vector 42, whose handler address is at ROM
										// offset 0xA8.
										switch(reg_lo) {
											case 0x0: exception(pc, IRQ_TRAP, EXVEC_TRAP0, regs, mem, ccr, irl); break;
											case 0x1: exception(pc, IRQ_TRAP, EXVEC_TRAP1, regs, mem, ccr, irl); break;
											case 0x2: exception(pc, IRQ_TRAP, EXVEC_TRAP2, regs, mem, ccr, irl); break;
											case 0x3: exception(pc, IRQ_TRAP, EXVEC_TRAP3, regs, mem, ccr, irl); break;
											case 0x4: exception(pc, IRQ_TRAP, EXVEC_TRAP4, regs, mem, ccr, irl); break;
											case 0x5: exception(pc, IRQ_TRAP, EXVEC_TRAP5, regs, mem, ccr, irl); break;
											case 0x6: exception(pc, IRQ_TRAP, EXVEC_TRAP6, regs, mem, ccr, irl); break;
											case 0x7: exception(pc, IRQ_TRAP, EXVEC_TRAP7, regs, mem, ccr, irl); break;
										} break;
									case 0x1: // TRAP
										switch(reg_lo) {
											case 0x0: exception(pc, IRQ_TRAP, EXVEC_TRAP8, regs, mem, ccr, irl); break;
											case 0x1: exception(pc, IRQ_TRAP, EXVEC_TRAP9, regs, mem, ccr, irl); break;
											case 0x2: exception(pc, IRQ_TRAP, EXVEC_TRAP10, regs, mem, ccr, irl); break;
											case 0x3: exception(pc, IRQ_TRAP, EXVEC_TRAP11, regs, mem, ccr, irl); break;
											case 0x4: exception(pc, IRQ_TRAP, EXVEC_TRAP12, regs, mem, ccr, irl); break;
											case 0x5: exception(pc, IRQ_TRAP, EXVEC_TRAP13, regs, mem, ccr, irl); break;
											case 0x6: exception(pc, IRQ_TRAP, EXVEC_TRAP14, regs, mem, ccr, irl); break;
											case 0x7: exception(pc, IRQ_TRAP, EXVEC_TRAP15, regs, mem, ccr, irl); break;
										} break;
									case 0x2: // LINK
										// LINK pushes An, copies the new stack pointer into An,
										// and then adds the sign-extended displacement word to SP.
										// For example, LINK A6,#-8 with SP 0x1000 and a 4-byte
										// push gives A6 0xFFC and SP 0xFF4.
										ea = M68KIO.getEA(pc, index, AN_MODE, reg_lo, regs, 4);
										M68KIO.setEA(pc, index, ADEC_MODE, SP_REG, ea, regs, 4);
										ea = M68KIO.getEA(pc, index, AN_MODE, SP_REG, regs, 4);
										M68KIO.setEA(pc, index, AN_MODE, reg_lo, ea, regs, 4);
										ea += ROMData.getWord(index);
										M68KIO.setEA(pc, index, AN_MODE, SP_REG, ea, regs, 4);
										index += 2;
										break;
									case 0x3: // UNLK
										// A7 takes An first, and An is then popped from it.
										M68KIO.setEA(pc, index, AN_MODE, SP_REG, M68KIO.getEA(pc, index, AN_MODE, reg_lo, regs, 4), regs, 4);
										ea = M68KIO.getEA(pc, index, AINC_MODE, SP_REG, regs, 4);
										M68KIO.setEA(pc, index, AN_MODE, reg_lo, ea, regs, 4);
										break;
									case 0x4: // MOVE to user stack pointer
										// Only supervisor code may copy between An and the
										// separate user stack pointer slot.
										if (ccr[CC_S] == CC.SET) {
											ea = M68KIO.getEA(pc, index, AN_MODE, reg_lo, regs, 4);
											M68KIO.setEA(pc, index, AN_MODE, USP_REG, ea, regs, 4);										
										} else exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
										break;
									case 0x5: // MOVE from user stack pointer
										if (ccr[CC_S] == CC.SET) {
											ea = M68KIO.getEA(pc, index, AN_MODE, USP_REG, regs, 4);
											M68KIO.setEA(pc, index, AN_MODE, reg_lo, ea, regs, 4);										
										} else exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
										break;
								}
							}
						} else if (opmode == 0x2 || opmode == 0x3) { // JSR/JMP
							// opmode 2 is JSR and 3 is JMP; the target is the operand's address
							// and not the value stored there.
							jump = M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, 4, false);
							index += M68KIO.eaIdx(ea_mode, reg_lo, 4);
							// Excludes the mode 7 forms, apart from reg_lo 3 (PC with index),
							// whose targets are fixed in the code. The remaining
							// register-dependent targets are stored per pc as text: "#$" plus hex
							// for a known target, or an empty string when the first visit cannot
							// resolve one.
							if (ea_mode != 0x7 || reg_lo == 0x3) { // record the targets of register based jumps
								if (!ROMMap.ajump_dest.containsKey((int)pc)) {
									if (jump != REG_INVALID) ROMMap.ajump_dest.put((int)pc, "#$" + Long.toHexString(jump)); else ROMMap.ajump_dest.put((int)pc, "");
								} else if (jump != REG_INVALID && jump >= 0 && jump < rom_length) { // add a new target to the existing list
									HashSet<Integer> ajump_addr = new HashSet<Integer>();
									// The stored text is parsed back into addresses so that a
									// target already listed is not appended again; a new one is
									// added after a comma, turning "#$1a2b" into "#$1a2b,#$1c00".
									String errors =  ROMMap.parseAJumps((int)pc, ajump_addr);
									if (!"".equals(errors)) System.err.println(errors);
									if (!ajump_addr.contains((int)jump)) {
										String jumptxt = ROMMap.ajump_dest.get((int)pc);
										ROMMap.ajump_dest.put((int)pc, jumptxt + ",#$" + Long.toHexString(jump));
									} else System.out.println(ajump_addr);
								} 
							}	
							if (opmode == 0x2) {
								// JSR runs the subroutine to completion through branchsr and then
								// continues at the next instruction; an unknown or out-of-range
								// target goes to M68KErrorCorrect.invalid_branch.
								if (jump != REG_INVALID && jump >= MIN_ROM && jump <= rom_length) {
									branchsr(pc, jump, regs, mem, ccr, inftest, recursetest, depth, irl);
								} else M68KErrorCorrect.invalid_branch(pc, regs, ccr);
							} else {
								// A JMP to a state already seen at this pc, or to a bad target,
								// returns JUMP_FAIL, which ends the caller's loop.
								if (jump != REG_INVALID && jump >= MIN_ROM && jump <= rom_length && !infloop(pc, jump, regs, mem, ccr, inftest)) {
									index = jump;
								} else index = M68KEmulator.JUMP_FAIL;
							}
						}
					}
				} 
				break;
			case 0x5: // ADDQ/SUBQ/TRAPCC/SCC/DBCC
				// The condition code sits in bits 8 to 11 and is shared by DBcc and Scc.
				final int ccidx = (op >> 8) & 0xF;
				if ((opmode & 0x3) == 0x3) {
					if (ea_mode == 0x1) { // DBCC
						// The displacement is taken relative to pc + 2, so at 0x1000 the word
						// 0xFFFC gives 0x0FFE.
						jump = ROMData.getWord(index) + pc + 2; // displacement is relative to the extension word
						index += 2;
						CC cond_met = testCondition(ccidx, ccr);
						// The loop test is evaluated before the checks below, so this state is
						// recorded even when another check fails.
						boolean infloop_test = infloop(pc, jump, regs, mem, ccr, inftest);
						// The loop is emulated only when the counter register, the condition and
						// the target are all known and the state is new. A true condition falls
						// through without touching the counter.
						if (regs[reg_lo] != REG_INVALID && cond_met != CC.UNDEF && jump >= MIN_ROM && jump <= rom_length && !infloop_test) { // decrement
							if (DEBUG) System.out.println(String.format("    DBCC - " + cond_met + " D%d = %X", reg_lo, regs[reg_lo]));
							if (cond_met == CC.CLEAR) {
								short counter = (short)(regs[reg_lo] & 0xFFFF);
								counter--;
								// Only the low word counts down, and the branch is taken until it
								// reaches -1. A low word of 0 becomes 0xFFFF and falls through,
								// and the upper word is kept.
								regs[reg_lo] = (regs[reg_lo] & 0xFFFFFFFFFFFF0000L) | (counter & 0xFFFF);
								if (counter >= 0) index = jump;
							}
						} else {
							if (DEBUG) System.out.println("DBCC TEST FAILED - " + (regs[reg_lo] != REG_INVALID) + ", " + (cond_met != CC.UNDEF) + ", " + (jump >= MIN_ROM && jump <= rom_length) + ", " + (!infloop_test));
							// When the branch cannot be decided, the state is handed to
							// M68KErrorCorrect, first for the branch and then for the condition
							// code.
							M68KErrorCorrect.invalid_branch(pc, regs, ccr);
							M68KErrorCorrect.setCondition(ccidx, ccr);
						}
					} else { //SCC
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 1);
						// Scc sets the low byte to 0xFF when the condition is true, clears it when
						// false, and makes the destination unknown when the condition is UNDEF.
						switch(testCondition(ccidx, ccr)) {
							case CLEAR: ea &= 0xFFFFFFFFFFFFFF00L; break;
							case SET: ea |= 0xFFL; break;
							default: ea = REG_INVALID; break;
						}
						M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, 1);
						index += M68KIO.eaIdx(ea_mode, reg_lo, 1);
					}
				} else { // ADDQ/SUBQ
					// The 3-bit quick value encodes 1 to 8, with 0 standing for 8; opmode below 4
					// is ADDQ and 4 or above is SUBQ.
					int quick = (reg_hi == 0 ? 8 : reg_hi);
					size = 1;
					switch(opmode & 0x3) {
						case 0x0: size = 1; break;
						case 0x1: size = 2; break;
						case 0x2: size = 4; break;
						default: break;
					}
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
					if (ea != REG_INVALID) {
						if (opmode < 0x4) {					
							// An address register destination is adjusted directly without
							// touching the flags; other destinations go through microadd or
							// microsub for N, Z, V and C.
							if (ea_mode == 0x1) ea += quick; else ea = microadd(opmode, quick, ea, ccr);
						} else {
							if (ea_mode == 0x1) ea -= quick; else {
								ea = microsub(opmode, quick, ea, ccr);
								ccr[CC_X] = ccr[CC_C];
							}
						}
						M68KEmulator.micromove(pc, index, ea_mode,  reg_lo, regs, opmode, ea, ccr);
					} else { // target is invalid, so change all affected codes
						// An unknown operand leaves all five arithmetic flags undecided.
						ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
					}
					index += M68KIO.eaIdx(ea_mode, reg_lo, size);
				}
				break;
			case 0x6: // Bcc/BRA/BSR
				final int ccidx6 = (op >> 8) & 0xF;
				wext = (op & 0xFF); // 8-bit displacement; zero means a 16-bit extension word follows
				if (wext == 0) { // this is an extension word
					// A 16-bit displacement counts from pc + 2, the address of the extension word.
					jump = pc + ROMData.getWord(pc + 2) + 2;
					index += 2;
				} else { // the word itself is the short; sign extend
					// An 8-bit displacement is sign-extended and counts from pc + 2, so op 0x6604
					// at pc jumps to pc + 6.
					jump = pc + (byte)((int)wext) + 2;
				}
				if (ccidx6 == 0) { // BRA
					// A BRA to a repeated state or to a bad target returns BRANCH_FAIL, which ends
					// the caller's loop.
					if (jump >= MIN_ROM && jump <= rom_length && !infloop(pc, jump, regs, mem, ccr, inftest)) {
						index = jump;
					} else index = BRANCH_FAIL;
				} else if (ccidx6 == 1) { // BSR
					if (jump >= MIN_ROM && jump <= rom_length) {
						// BSR executes the subroutine immediately through branchsr, and then the
						// walk continues after the BSR.
						branchsr(pc, jump, regs, mem, ccr, inftest, recursetest, depth, irl);
					} else M68KErrorCorrect.invalid_branch(pc, regs, ccr);
				} else {
					CC cond_met = testCondition(ccidx6, ccr);
					// A true condition takes the branch. A false one falls through silently. An
					// UNDEF condition, or a true one whose target is bad or already seen, goes to
					// M68KErrorCorrect and also falls through.
					if (cond_met == CC.SET && jump >= MIN_ROM && jump <= rom_length && !infloop(pc, jump, regs, mem, ccr, inftest)) {
						index = jump;
					} else if (cond_met != CC.CLEAR) {
						M68KErrorCorrect.invalid_branch(pc, regs, ccr);
						M68KErrorCorrect.setCondition(ccidx6, ccr);
					}
				}
				break;
			case 0x7: // MOVEQ
				// opmode 2 makes micromove store a long, so op 0x70FF sets D0 to -1 (0xFFFFFFFF)
				// and N SET.
				M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, 2, (byte)(op & 0xFF), ccr); // Q-byte is sign extended to a long
				ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
				break;
			case 0x8: case 0xC: // OR/DIVU/DIVS/SBCD and AND/MULU/MULS/ABCD/EXG
				// A set opmode bit 2 means Dn op <ea> is written to the operand; a clear bit means
				// <ea> op Dn is written to Dn.
				final boolean dir = opmode >= 0x4;
				// The BCD result is not computed. The -(An) form still moves both address
				// registers down by one byte and reports each address to M68KIO.addOffset; the
				// register form makes the destination Dn unknown.
				if (opmode == 4 && ea_mode < 2) { // ABCD/SBCD
					if (ea_mode != 0) { // -(an) mode if ea_mode == 1
						if (regs[A_IDX + reg_lo] != REG_INVALID) {
							regs[A_IDX + reg_lo] -= 1; M68KIO.addOffset(pc, regs[A_IDX + reg_lo]);
						}
						if (regs[A_IDX + reg_hi] != REG_INVALID) {
							regs[A_IDX + reg_hi] -= 1; M68KIO.addOffset(pc, regs[A_IDX + reg_hi]);
						}
					} else M68KIO.invalidate(reg_hi, regs);
					ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
				} else if ((opmode & 0x3) == 0x3) { // DIV/MUL
					long source = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
					final long dest = regs[reg_hi];
					index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
					// Only an exact zero divisor raises the exception; the unknown marker is not
					// zero and is handled below.
					if (source == 0 && block != 0xC) {
						// divide by zero
						exception(pc, IRQ_DIVZ, EXVEC_DIVZ, regs, mem, ccr, irl);
					} else {
						if (source == REG_INVALID || dest == REG_INVALID) {
							M68KIO.setEA(pc, index, DN_MODE, reg_hi, REG_INVALID, regs, 4);
							ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF;
						} else if (block == 0xC) { // MUL
							if (!dir) { // unsigned
								// The 16 x 16 unsigned product always fits in 32 bits: 0xFFFF *
								// 0xFFFF is 0xFFFE0001.
								final long result = (source & 0xFFFF) * (dest & 0xFFFF);
								M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, 2, result & 0xFFFFFFFFL, ccr);
								ccr[CC_V] = (result > 0xFFFFFFFFL ? CC.SET : CC.CLEAR);
							} else { // signed
								final int result = (short)((int)source) * (short)((int)dest);
								M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, 2, result, ccr);
								ccr[CC_V] = (Math.abs(result) > Math.abs(result) ? CC.SET : CC.CLEAR);
							}
						} else { // DIV
							long div = REG_INVALID;
							long rem = REG_INVALID;
							if (!dir) { // unsigned
								// For example, 100 / 7 gives quotient 14 and remainder 2, stored
								// as 0x0002000E.
								div = (dest & 0xFFFFFFFFL) / (source & 0xFFFF) & 0xFFFF;
								rem = (dest & 0xFFFFFFFFL) % (source & 0xFFFF) & 0xFFFF;
							} else { // signed
								div = (int)dest / (short)((int)source);
								rem = (int)dest % (short)((int)source);
							}
							// A signed quotient beyond 16 bits, such as 0x7FFFFFFF / 1, sets V and
							// leaves Dn untouched.
							if (div <= 0xFFFF) {
								// The remainder goes in the upper word and the quotient in the lower.
								ea = (((rem & 0xFFFF) << 16) | (div & 0xFFFF));
								M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, 2, ea, ccr);
								ccr[CC_V] = CC.CLEAR;
							} else { // overflow, the register is left unchanged
								ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.SET;
							}
						}
					}
					ccr[CC_C] = CC.CLEAR;
				} else if (block == 0xC && opmode > 0x4 && ea_mode < 2) { // EXG
					// Bits 3 to 7 choose the register kinds, and adding A_IDX turns a register
					// number into its address register slot. For EXG D1,A2 (0x88), reg_lo 2
					// becomes slot 10.
					switch (op & 0xF8) {
						case 0x40: /* two data registers */ break;
						case 0x88: reg_lo += 8; break; // data and address register
						case 0x48: reg_hi += 8; reg_lo += 8; break; // two address registers
					}
					final long temp = regs[reg_hi];
					regs[reg_hi] = regs[reg_lo]; regs[reg_lo] = temp;
				} else { // OR/AND
					size = 1;
					switch(opmode & 0x3) {
						case 0x0: size = 1; break;
						case 0x1: size = 2; break;
						case 0x2: size = 4; break;
						default: break;
					}
					if (!dir) {
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
						index += M68KIO.eaIdx(ea_mode, reg_lo, size);
						// With an unknown input the destination Dn becomes unknown and N and Z
						// become UNDEF.
						if (regs[reg_hi] != REG_INVALID && ea != REG_INVALID) {
							if (block == 0xC) M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, opmode, regs[reg_hi] & ea, ccr); else M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, opmode, regs[reg_hi] | ea, ccr);
						} else {
							M68KIO.invalidate(reg_hi, regs);
							ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF;
						}
					} else {
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
						index += M68KIO.eaIdx(ea_mode, reg_lo, size);
						if (regs[reg_hi] != REG_INVALID && ea != REG_INVALID) {
							long result;
							if (block == 0xC) result = regs[reg_hi] & ea; else result = regs[reg_hi] | ea;
							// The result is stored back into the operand at the size given by
							// opmode.
							M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, result, ccr);
						} else {
							ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF;
						}
					}
					ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
				}
				break;
			case 0x9: case 0xD: // SUBX -> SUB -> ADDX -> ADD
				size = 2;
				switch(opmode & 0x3) {
					case 0x0: size = 1; break;
					case 0x1: size = 2; break;
					case 0x2: size = 4; break;
					// For ADDA and SUBA, opmode 3 is word and 7 is long.
					case 0x3: size = (opmode > 0x3 ? 4 : 2); break;
					default: break;
				}
				// opmode 4 to 6 covers ADDX/SUBX (ea_mode 0 or 1) and also ADD or SUB Dn,<ea> for
				// the other modes, which are handled by the last branch.
				if ((opmode & 0x3) != 0x3 && opmode >= 0x4) { // ADDX/SUBX
					if (ea_mode == 0) { // Dy, Dx
						if (regs[reg_lo] != REG_INVALID && regs[reg_hi] != REG_INVALID && ccr[CC_X] != CC.UNDEF) {
							// The extend bit is added to the source before the add or subtract, so
							// it requires X to be known. With D1 = 0x01, X SET and D0 = 0x10, ADDX
							// gives 0x12.
							if (block == 0xD) ea = microadd(opmode, regs[reg_lo] + (ccr[CC_X] == CC.SET ? 1 : 0), regs[reg_hi], ccr); else ea = microsub(opmode, regs[reg_lo] + (ccr[CC_X] == CC.SET ? 1 : 0), regs[reg_hi], ccr);
						} else {
							ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
						}
						M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, opmode, ea, ccr);
					} else if (ea_mode == 1) { // -(Ay), -(Ax)
						ea = REG_INVALID; long ea2 = REG_INVALID;
						if (regs[A_IDX + reg_lo] != REG_INVALID) {
							// The source is read through -(Ay), which moves Ay. The destination
							// pointer comes from M68KIO.referenceEAddrPointer, and the result is
							// written back through (Ax) at Ax's current value.
							ea = M68KIO.getEA(pc, index, ADEC_MODE, reg_lo, regs, size);
						}
						if (regs[A_IDX + reg_hi] != REG_INVALID) {
							ea2 = M68KIO.referenceEAddrPointer(pc, index, ADEC_MODE, reg_hi, regs, size, false);
						}
						if (ea != REG_INVALID && ea2 != REG_INVALID && ccr[CC_X] != CC.UNDEF) {
							if (block == 0xD) ea = microadd(opmode, ea + (ccr[CC_X] == CC.SET ? 1 : 0), ea2, ccr); else ea = microsub(opmode, ea + (ccr[CC_X] == CC.SET ? 1 : 0), ea2, ccr);
						} else {
							ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
						}
						M68KEmulator.micromove(pc, index, AREF_MODE, reg_hi, regs, opmode, ea, ccr);
					} else { // Dx, EA
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
						if (ea != REG_INVALID && regs[reg_hi] != REG_INVALID) {
							if (block == 0xD) ea = microadd(opmode, regs[reg_hi], ea, ccr); else ea = microsub(opmode, regs[reg_hi], ea, ccr);
						} else {
							ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;						
						}
						M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea, ccr);
						index += M68KIO.eaIdx(ea_mode, reg_lo, size);
					}
				} else { // SUBA/SUB/ADDA/ADD
					// ADDA and SUBA write the whole address register and never change flags. The
					// word form sign-extends its source, so ADDA.W #$FFFF with A0 = 0x1000 gives
					// 0x0FFF. The int cast keeps the sum wrapped to 32 bits.
					final int reg_idx = (opmode & 0x3) == 0x3 ? reg_hi + A_IDX : reg_hi; // ADDA/SUBA target an address register
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
					if (ea != REG_INVALID && regs[reg_idx] != REG_INVALID) {
						if (reg_idx >= A_IDX) { // never flag changes when address register is the target
							if (opmode > 0x3) regs[reg_idx] = (int)(regs[reg_idx] + (block == 0xD ? ea : -ea));
							else regs[reg_idx] = (int)(regs[reg_idx] + (block == 0xD ? (short) ea : -(short) ea));
						} else if (block == 0xD) M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, opmode, microadd(opmode, ea, regs[reg_idx], ccr), ccr); else M68KEmulator.micromove(pc, index, DN_MODE, reg_hi, regs, opmode, microsub(opmode, ea, regs[reg_idx], ccr), ccr); 
					} else {
						// An unknown input makes the target register unknown, and only a data
						// register target also loses its flags.
						M68KIO.invalidate(reg_idx, regs);
						if (reg_idx < A_IDX) {
							ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
						}
					}
					index += M68KIO.eaIdx(ea_mode, reg_lo, size);
				}
				break;
			case 0xA: // Line A - instructions not supported
				exception(pc, IRQ_ALINE, EXVEC_ALINE, regs, mem, ccr, irl);
				break;
			case 0xB: // CMP/EOR
				size = 1;
				switch(opmode & 0x3) {
					case 0x0: size = 1; break;
					case 0x1: size = 2; break;
					case 0x2: size = 4; break;
					case 0x3: size = (opmode > 0x3 ? 4 : 2); break;
					default: break;
				}
				// CMPM and EOR share opmode 4 to 6; ea_mode 1 selects CMPM, which only sets flags
				// from the difference of the two post-incremented operands.
				if ((opmode & 0x3) != 0x3 && opmode >= 0x4) { // CMPM/EOR
					if (ea_mode == 1) { // CMPM (Ay)+, (Ax)+
						ea = REG_INVALID; long ea2 = REG_INVALID;
						if (regs[reg_lo] != REG_INVALID) {
							ea = M68KIO.getEA(pc, index, AINC_MODE, reg_lo, regs, size);
						}
						if (regs[reg_hi] != REG_INVALID) {
							ea2 = M68KIO.getEA(pc, index, AINC_MODE, reg_hi, regs, size);
						}
						if (ea != REG_INVALID && ea2 != REG_INVALID) {
							microsub(opmode, ea, ea2, ccr); // ea2 - ea
						} else {
							ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
						}
					} else { // EOR
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
						if (regs[reg_hi] != REG_INVALID && ea != REG_INVALID) {
							// EOR writes Dn ^ <ea> back to the operand and clears V and C.
							M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, opmode, regs[reg_hi] ^ ea, ccr);
						} else {
							ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF;
						}
						ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
						index += M68KIO.eaIdx(ea_mode, reg_lo, size);
					}
				} else { // CMPA // CMP
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
					// When the low opmode bits are 3 the comparison is CMPA against An, otherwise
					// CMP against Dn. Only N, Z, V and C change: CMP.W with D0 = 5 and an operand
					// of 5 leaves Z SET.
					if (ea != REG_INVALID && regs[reg_hi + ((opmode & 0x3) == 0x3 ? A_IDX : 0)] != REG_INVALID) {						
						microsub(opmode, ea, regs[reg_hi + ((opmode & 0x3) == 0x3 ? A_IDX : 0)], ccr);
					} else {
						ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
					}
					index += M68KIO.eaIdx(ea_mode, reg_lo, size);
				}
				break;
			case 0xE: // ASL/ASR, LSR/LSL, ROX/ROL - register shifts through the carry and extend bits
				long shift = 1;
				// Left shifts give 0 to 3 and right shifts 4 to 7, in the order arithmetic,
				// logical, rotate-with-extend, rotate. For example, op 0xE248 (LSR.W #1,D0) gives
				// 4 + 1 = 5.
				int action_idx = (((op & 0x100) != 0 ? 0 : 0x4)) + ((opmode & 0x3) == 0x3 ? reg_hi : ea_mode & 0x3); // bit 8 selects left/right; the type comes from reg_hi (memory) or ea_mode (register)
				// The memory form always shifts a word by one place.
				if ((opmode & 0x3) == 0x3) { // memory shift by one
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
					index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
				} else {
					if (ea_mode < 4) {
						// When ea_mode is below 4 the count is the immediate 1 to 8, with 0
						// standing for 8; otherwise it is Dn mod 64, or unknown when Dn is.
						shift = (reg_hi == 0 ? 8 : reg_hi);
					} else {
						if (regs[reg_hi] != REG_INVALID) {
							shift = Math.abs(regs[reg_hi]) % 64;
						} else shift = REG_INVALID;
					}
					ea = regs[reg_lo];
				}
				if (shift != REG_INVALID && ea != REG_INVALID) {
					// x_bit is the bit just above the operand, where the last bit shifted out of a
					// left shift ends up. LSL.B #1 of 0x80 gives 0x100, so X and C are SET.
					long mask = 0xFFFF, x_bit = 0x8000;
					switch (opmode & 0x3) {
						case 0x0: mask = 0xFF; x_bit = 0x100; break;
						case 0x1: mask = 0xFFFF; x_bit = 0x10000; break;
						case 0x2: mask = 0xFFFFFFFFL; x_bit = 0x100000000L; break;
					}
					switch (action_idx) {
						case 0: // ASL
							if (shift != 0) {
								long mask2 = 0xFFFFFFFFFFFFFFFFL;
								switch (opmode & 0x3) {
									case 0x0: mask = (0xFFFFFFFFFFFFFF00L >>  (int)shift); break;
									case 0x1: mask = (0xFFFFFFFFFFFF0000L >>  (int)shift); break;
									case 0x2: mask = (0xFFFFFFFF00000000L >>  (int)shift); break;
								}
								long delta = ea & mask2;
								ccr[CC_V] = (delta != mask2 && delta != 0 ? CC.SET : CC.CLEAR);
							}
							ea = ea << (int)shift;
							// A zero count clears V and C and leaves X unchanged.
							if (shift == 0) {
								ccr[CC_V] = CC.CLEAR; ccr[CC_C] = CC.CLEAR;
							} else {
								ccr[CC_X] = ((ea & x_bit) != 0 ? CC.SET : CC.CLEAR);
								ccr[CC_C] = ccr[CC_X];
							}
							break;
						case 1: // LSL
							ea = ea << (int)shift;
							ccr[CC_V] = CC.CLEAR;
							if (shift == 0) {
								ccr[CC_C] = CC.CLEAR;
							} else {
								ccr[CC_X] = ((ea & x_bit) != 0 ? CC.SET : CC.CLEAR);
								ccr[CC_C] = ccr[CC_X];
							}
							break;
						case 2: // ROXL
							ccr[CC_V] = CC.CLEAR;
							if (shift == 0) {
								ccr[CC_C] = CC.CLEAR;
							} else if (ccr[CC_X] != CC.UNDEF) { // rotate through from ccr extend value
								// Rotates through the extend bit, over the operand width plus one
								// bit. X is placed at bit 0 of a widened value, and the result is
								// shifted back afterwards. ROXL.B #1 of 0x80 with X CLEAR stores
								// low byte 0x00 and sets X and C.
								int rotate_key = 9;
								switch (opmode & 0x3) {
									case 0x0: rotate_key = 9; ea = ea & 0xFF; break;
									case 0x1: rotate_key = 17; ea = ea & 0xFFFF; break;
									case 0x2: rotate_key = 33; ea = ea & 0xFFFFFFFFL; break;
								}
								ea = (ea << 1) + (ccr[CC_X] == CC.SET ? 1 : 0);
								ea = (ea << (int)(shift % rotate_key)) | (ea >>> (int)(rotate_key - (shift % rotate_key)));
								ccr[CC_X] = ((ea & 0x1) != 0 ? CC.SET : CC.CLEAR);
								ea = ea >>> 1;
								ccr[CC_C] = ccr[CC_X];
							} else { // extend bit unknown, so the result is unknown as well
								shift = REG_INVALID; ea = REG_INVALID;
								ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
							}
							break;
						case 3: // ROL
							ccr[CC_V] = CC.CLEAR;
							if (shift == 0) {
								ccr[CC_C] = CC.CLEAR;
							} else {
								// Byte and word rotates keep the upper bits of the register, and
								// the long case sign-extends so the value stays in signed 32-bit
								// range. C takes the bit rotated into bit 0: ROL.B #1 of 0x81
								// gives 0x03 with C SET.
								final long upper = ea;
								switch (opmode & 0x3) {
									case 0x0: 
										ea = ea & 0xFF;
										ea = (ea << (int)(shift % 8)) | (ea >>> (int)(8 - (shift % 8)));
										ea = (upper & 0xFFFFFFFFFFFFFF00L) | (ea & 0xFF);
										break;
									case 0x1: 
										ea = ea & 0xFFFF;
										ea = (ea << (int)(shift % 16)) | (ea >>> (int)(16 - (shift % 16)));
										ea = (upper & 0xFFFFFFFFFFFF0000L) | (ea & 0xFFFF);
										break;
									case 0x2: 
										ea = ea & 0xFFFFFFFFL;
										ea = (ea << (int)(shift % 32)) | (ea >>> (int)(32 - (shift % 32)));
										if (ea >= 0x80000000L) ea |= 0xFFFFFFFF00000000L;
										break;
								}
								ccr[CC_C] = ((ea & 0x1) != 0 ? CC.SET : CC.CLEAR);
							}
							break;
						case 4: // ASR
							// Only the operand's bits shift, with its own sign bit.
							ea = (opmode & 0x3) == 0x0 ? (byte) ea : (opmode & 0x3) == 0x1 ? (short) ea : (int) ea;
							ccr[CC_V] = CC.CLEAR;
							if (shift == 0) {
								ccr[CC_C] = CC.CLEAR;
							} else {
								// C and X take the last bit shifted out: ASR.B #1 of 0x81 reads it
								// as -127, giving C SET and a result of -64 (0xC0).
								ccr[CC_C] = ((ea >> (int)(shift - 1)) & 0x1) == 1 ? CC.SET : CC.CLEAR;
								ccr[CC_X] = ccr[CC_C];
							}
							ea = ea >> (int)shift;
							break;
						case 5: // LSR
							ea = ea & mask; // only the operand's bits shift
							ccr[CC_V] = CC.CLEAR;
							if (shift == 0) {
								ccr[CC_C] = CC.CLEAR;
							} else {
								// LSR.W #1 of 0x0003 gives 1 with C and X SET.
								ccr[CC_C] = ((ea >> (int)(shift - 1)) & 0x1) == 1 ? CC.SET : CC.CLEAR;
								ccr[CC_X] = ccr[CC_C];
							}
							ea = ea >>> (int)shift;
							break;
						case 6: // ROXR
							ccr[CC_V] = CC.CLEAR;
							if (shift == 0) {
								ccr[CC_C] = CC.CLEAR;
							} else if (ccr[CC_X] != CC.UNDEF) { // rotate through from ccr extend value
								int rotate_key = 9;
								switch (opmode & 0x3) {
									case 0x0: rotate_key = 9; break;
									case 0x1: rotate_key = 17; break;
									case 0x2: rotate_key = 33; break;
								}
								ea = (ea << 1) + (ccr[CC_X] == CC.SET ? 1 : 0);
								// Mirrors ROXL: X is placed below the operand, the widened value
								// is rotated right, the new bit 0 becomes X and C, and it is
								// shifted back out.
								ea = (ea >>> (int)(shift % rotate_key)) | (ea << (int)(rotate_key - (shift % rotate_key)));
								ccr[CC_X] = ((ea & 0x1) != 0 ? CC.SET : CC.CLEAR);
								ea = ea >>> 1;
								ccr[CC_C] = ccr[CC_X];
							} else { // extend bit unknown, so the result is unknown as well
								shift = REG_INVALID; ea = REG_INVALID;
								ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
							}
							break;
						case 7: // ROR
							ccr[CC_V] = CC.CLEAR;
							if (shift == 0) {
								ccr[CC_C] = CC.CLEAR;
							} else {
								final long upper = ea;
								switch (opmode & 0x3) {
									case 0x0: 
										ea = ea & 0xFF;
										// C takes the bit rotated into the top of the operand:
										// ROR.B #1 of 0x01 gives 0x80 with C SET.
										ea = (ea >> (int)(shift % 8)) | (ea << (int)(8 - (shift % 8)));
										ea = (upper & 0xFFFFFFFFFFFFFF00L) | (ea & 0xFF);
										ccr[CC_C] = ((ea & 0x80) != 0 ? CC.SET : CC.CLEAR);
										break;
									case 0x1: 
										ea = ea & 0xFFFF;
										ea = (ea >> (int)(shift % 16)) | (ea << (int)(16 - (shift % 16)));
										ea = (upper & 0xFFFFFFFFFFFF0000L) | (ea & 0xFFFF);
										ccr[CC_C] = ((ea & 0x8000) != 0 ? CC.SET : CC.CLEAR);
										break;
									case 0x2: 
										ea = ea & 0xFFFFFFFFL;
										ea = (ea >> (int)(shift % 32)) | (ea << (int)(32 - (shift % 32)));
										if (ea >= 0x80000000L) ea |= 0xFFFFFFFF00000000L;
										ccr[CC_C] = ((ea & 0x80000000L) != 0 ? CC.SET : CC.CLEAR);
										break;
								}
								// Prints each rotate.
								if (action_idx == 3 || action_idx == 7) {
									System.out.println("ROTATE");
									System.out.println(String.format("INPUT: %08X --> %08X | %08X", upper, upper << (int)(shift % 32), upper >>> (int)(32 - (shift % 32))));
									System.out.println(String.format("RESULT: %08X", ea));
								}
							}
							break;
					}
					// Memory shifts always store a word; register shifts store at the size in the
					// low opmode bits.
					if ((opmode & 0x3) == 0x3) {
						M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, 1, ea, ccr);
					} else {
						M68KEmulator.micromove(pc, index, DN_MODE, reg_lo, regs, opmode, ea, ccr);
					}
				} else {
					if ((opmode & 0x3) == 0x3) {
						// With an unknown count or value, the destination is written as unknown,
						// while the flag rules below keep whatever the count still determines.
						M68KEmulator.micromove(pc, index, ea_mode, reg_lo, regs, 1, REG_INVALID, ccr);
					} else {
						M68KEmulator.micromove(pc, index, DN_MODE, reg_lo, regs, opmode, REG_INVALID, ccr);
					}
					if (shift == 0) {
						ccr[CC_V] = CC.CLEAR;
						if (reg_hi != 2) ccr[CC_C] = CC.CLEAR; else ccr[CC_C] = CC.UNDEF;
					} else {
						if (reg_hi != 3) ccr[CC_X] = CC.UNDEF;
						if (action_idx != 0) ccr[CC_V] = CC.CLEAR; else ccr[CC_V] = CC.UNDEF;
					}
					ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; // Z, N are always based off of the new value
				}
				break;
			case 0xF: // Line F
				exception(pc, IRQ_FLINE, EXVEC_FLINE, regs, mem, ccr, irl);
				break;
			// Every value of the 4-bit block has its own case, so this branch is never taken.
			default: exception(pc, IRQ_INVOP, EXVEC_INVOP, regs, mem, ccr, irl); break; // this should never happen really
		}
		// Cross-checks the computed instruction length against the disassembler's next address and
		// stops the program on a mismatch. Instructions that computed a target, returned a stop
		// code, or returned their own address are exempt.
		final long next_index = ROMData.nextM68KIndex((int)pc); // if jump is not invalid, its not necessary to do the following
		if (jump == REG_INVALID && index >= 0 && index <= rom_length && index != next_index && index != pc) {
			System.out.println(String.format("invalid index %06X vs %06x for instruction (%06X): '%s'", index, next_index, pc, ROMData.getM68K(pc)));
			System.exit(1);
		} 
		debugPrint(pc, regs, mem, ccr, irl);
		// An instruction resolving to its own address would repeat forever, so the state is dumped
		// with tracing forced on; branchsr then turns that result into JUMP_FAIL.
		if (pc == index) {
			boolean old_debug = DEBUG; DEBUG = true; System.out.println("LOOP BACK ON PC"); debugPrint(pc, regs, mem, ccr, irl); DEBUG = old_debug;
		}
		return index; // next pc, or one of the negative return/failure codes
	}

	
	private static final int getBCD(long value) {
		final int bcd = (int)(((value >> 8) % 10) + (value % 10));
		return bcd;
	}
	
	private static final long toBCD(long value) {
		final long bcd = ((value / 10) % 10) << 8 | (value % 10);
		return bcd & 0xFF;
	}
	
	/**
	 * CLR zeroes only the operand's bits of a known destination, so CLR.B on D0 = 0x12345678 gives
	 * 0x12345600. An unknown destination becomes 0. The flags are fixed: Z SET, and N, V and C
	 * CLEAR.
	 */
	private static long clear(long pc, long index, int opmode, int eamode, int reg_lo, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1;
		long mask = 0;
		switch (opmode & 0x3) { // keeps the bits above the operand size
			case 0x0: size = 1; mask = 0xFFFFFFFFFFFFFF00L; break;
			case 0x1: size = 2; mask= 0xFFFFFFFFFFFF0000L; break;
			case 0x2: size = 4; mask = 0; break;
		}
		long ea = M68KIO.getEA(pc, index, eamode, reg_lo, regs, size);
		if (ea == REG_INVALID) ea = 0; else ea &= mask;
		M68KIO.setEA(pc, index, eamode, reg_lo, ea, regs, size);
		ccr[CC_N] = CC.CLEAR; ccr[CC_Z] = CC.SET; ccr[CC_V] = CC.CLEAR; ccr[CC_C]  = CC.CLEAR;
		return index + M68KIO.eaIdx(eamode, reg_lo, size);
	}
	
	/**
	 * NOT flips the operand's bits with XOR and sets N and Z from the sized result: NOT.B of 0x0F
	 * gives 0xF0 with N SET. V and C are cleared even when the value is unknown.
	 */
	private static long not(long pc, long index, int opmode, int eamode, int reg_lo, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1;
		switch (opmode & 0x3) {
			case 0x0: size = 1; break;
			case 0x1: size = 2; break;
			case 0x2: size = 4; break;
		}
		long result = M68KIO.getEA(pc, index, eamode, reg_lo, regs, size);
		if (result != REG_INVALID) {
			switch(opmode & 0x3) {
				case 0x0: result = result ^ 0xFF; ccr[CC_N] = ((result & 0x80) != 0 ? CC.SET : CC.CLEAR); ccr[CC_Z] = ((result & 0xFF) == 0 ? CC.SET : CC.CLEAR); break;
				case 0x1: result = result ^ 0xFFFF; ccr[CC_N] = ((result & 0x8000) != 0 ? CC.SET : CC.CLEAR); ccr[CC_Z] = ((result & 0xFFFF) == 0 ? CC.SET : CC.CLEAR); break;
				default: result = result ^ 0xFFFFFFFFL; ccr[CC_N] = ((result & 0x80000000L) != 0 ? CC.SET : CC.CLEAR); ccr[CC_Z] = ((result & 0xFFFFFFFFL) == 0 ? CC.SET : CC.CLEAR); break;
			}
			M68KIO.setEA(pc, index, eamode, reg_lo, result, regs, size);
		} else {
			ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF;
		}
		ccr[CC_V] = CC.CLEAR; ccr[CC_C]  = CC.CLEAR;
		return index + M68KIO.eaIdx(eamode, reg_lo, size);
	}
	
	/**
	 * NEG is 0 minus the operand through microsub, and the borrow in C is copied to X. NEG.B of 1
	 * gives 0xFF with N and C SET.
	 */
	private static long neg(long pc, long index, int opmode, int eamode, int reg_lo, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1; long result = 0;
		switch (opmode & 0x3) {
			case 0x0: size = 1; break;
			case 0x1: size = 2; break;
			case 0x2: size = 4; break;
		}
		result = M68KIO.getEA(pc, index, eamode, reg_lo, regs, size);
		if (result != REG_INVALID) {
			M68KEmulator.micromove(pc, index, eamode, reg_lo, regs, opmode, microsub(opmode, result, 0, ccr), ccr);
			ccr[CC_X] = ccr[CC_C];
		} else {
			ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
		}
		return index + M68KIO.eaIdx(eamode, reg_lo, size);
	}
	
	/**
	 * NEGX subtracts the operand plus X from 0, so X must be known. Otherwise the destination
	 * becomes unknown and every arithmetic flag UNDEF.
	 */
	private static long negx(long pc, long index, int opmode, int eamode, int reg, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1;
		long result = 0;
		switch (opmode & 0x3) {
			case 0x0: size = 1; break;
			case 0x1: size = 2; break;
			case 0x2: size = 4; break;
		}
		result = M68KIO.getEA(pc, index, eamode, reg, regs, size);
		if (ccr[CC_X] != CC.UNDEF && result != REG_INVALID) {
			CC z = ccr[CC_Z];
			M68KEmulator.micromove(pc, index, eamode, reg, regs, opmode, microsub(opmode, result + (ccr[CC_X] == CC.SET ? 1 : 0), 0, ccr), ccr);
			ccr[CC_X] = ccr[CC_C];
			ccr[CC_Z] = (z == CC.SET && ccr[CC_Z] == CC.SET ? CC.SET : CC.CLEAR); // Z is only kept if it was already set
		} else {
			M68KIO.setEA(pc, index, eamode, reg, REG_INVALID, regs, size); // invalid
			ccr[CC_X] = CC.UNDEF; ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
		}
		return index + M68KIO.eaIdx(eamode, reg, size);		
	}
	
	/**
	 * Adds src to dest at the operand size given by opmode and sets N, Z, V and C.
	 * Returns REG_INVALID (with those flags undefined) if either input is unknown.
	 */
	public static long microadd(int opmode, long src, long dest, CC[] ccr) {
		long result = REG_INVALID;
		long size_mask = 0xFFFF, neg_bit = 0x8000;
		if (src != REG_INVALID && dest != REG_INVALID) {
			switch(opmode & 0x3) {
				case 0x0: size_mask = 0xFF; neg_bit = 0x80; break;
				case 0x1: size_mask = 0xFFFF; neg_bit = 0x8000; break;
				case 0x2: size_mask = 0xFFFFFFFFL; neg_bit = 0x80000000L; break;
				default: break;
			}
			// The sum is left unmasked, so a carry stays in a higher bit and the caller's store
			// cuts it to size. Byte 0xFF + 0x01 = 0x100 gives Z SET (masked), N CLEAR, V CLEAR and
			// C SET.
			result = ((dest & size_mask) + (src & size_mask));
			final boolean rmsb = (result & neg_bit) != 0, smsb = (src & neg_bit) != 0, dmsb = (dest & neg_bit) != 0; // ONLY most significant bits tested regardless of size bits
			ccr[CC_N] = (rmsb ? CC.SET : CC.CLEAR);
			ccr[CC_Z] = ((result & size_mask) == 0 ? CC.SET : CC.CLEAR);
			ccr[CC_V] = ((smsb && dmsb && !rmsb) || (!smsb && !dmsb && rmsb) ? CC.SET : CC.CLEAR); // negative + negative = positive or positive + positive = negative
			// The carry comes only from the three sign bits: both operands negative, or either one
			// negative with a non-negative result.
			ccr[CC_C] = ((smsb && dmsb) || (!rmsb && dmsb) || (smsb && !rmsb) ? CC.SET : CC.CLEAR);
		} else {
			ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
		}
		return result;
	}

	/**
	 * Subtracts src from dest at the operand size given by opmode and sets N, Z, V and C.
	 * Also used for the compare instructions, which only need the flags.
	 */
	public static long microsub(int opmode, long src, long dest, CC[] ccr) {
		long result = REG_INVALID;
		long size_mask = 0xFFFF, neg_bit = 0x8000;
		if (DEBUG) System.out.println(String.format("Subtracting %X - %X", dest, src));
		if (src != REG_INVALID && dest != REG_INVALID) {
			switch (opmode & 0x3) {
				case 0x0: size_mask = 0xFF; neg_bit = 0x80; break;
				case 0x1: size_mask = 0xFFFF; neg_bit = 0x8000; break;
				case 0x2: size_mask = 0xFFFFFFFFL; neg_bit = 0x80000000L; break;
				default: break;
			}
			// The difference is not masked and may be negative. Word 0x0001 - 0x0002 = -1 gives N
			// SET and C SET.
			result = ((dest & size_mask) - (src & size_mask));
			final boolean rmsb = (result & neg_bit) != 0, smsb = (src & neg_bit) != 0, dmsb = (dest & neg_bit) != 0; // ONLY most significant bits tested regardless of size bits
			ccr[CC_N] = (rmsb ? CC.SET : CC.CLEAR);
			ccr[CC_Z] = (result == 0 ? CC.SET : CC.CLEAR);
			// Overflow is set when the operands differ in sign and the result takes the source's
			// sign. Byte 0x80 - 0x01 = 0x7F sets V.
			ccr[CC_V] = (rmsb == smsb && smsb != dmsb ? CC.SET : CC.CLEAR);
			ccr[CC_C] = ((smsb && !dmsb) || (rmsb && !dmsb) || (smsb && rmsb) ? CC.SET : CC.CLEAR);
		} else {
			ccr[CC_N] = CC.UNDEF; ccr[CC_Z] = CC.UNDEF; ccr[CC_V] = CC.UNDEF; ccr[CC_C] = CC.UNDEF;
		}
		if (DEBUG) System.out.println(String.format("    Thus %X - %X = %X", dest, src, result));
		return result;
	}
	
	/** 
	 * Stores a value of the size given by opmode to the effective address and sets N and Z,
	 * except when the target is an address register.
	 */
	private static void micromove(long pc, long index, int ea_mode, int reg, long[] regs, int opmode, long to_store, CC[] ccr) {
		int size = 1;
		long result = REG_INVALID;
		switch (opmode & 0x3) { // operand size
			case 0x0: size = 1; break;
			case 0x1: size = 2; break;
			case 0x2: size = 4; break;
		}
		// Register destinations are read first so that byte and word stores can keep the bits
		// above the operand.
		if (ea_mode < 2) {
			result = M68KIO.getEA(pc, index, ea_mode, reg, regs, size);
		}
		// With an unknown register destination the whole register is written, so a byte store of
		// 0x80 leaves the value -128. Memory is written at the operand size.
		if (result == REG_INVALID && ea_mode < 2) size = 4; // differently than all others, will need the full register to do work
		if (to_store == REG_INVALID) {
			if (DEBUG) System.out.println("INVALID MOVE");
			result = REG_INVALID; // an unknown value makes the destination unknown
		} else {
			switch(opmode & 0x3) {
				// A known data register keeps its upper bits: MOVE.B #$80 into D0 = 0x12345678
				// gives 0x12345680 with N SET. Address register targets take the sign-extended
				// value and never change flags.
				case 0x0: if (result != REG_INVALID && ea_mode != 1) result = (result & 0xFFFFFFFFFFFFFF00L) | (to_store & 0xFF); else result = (byte)((int)to_store); if (ea_mode != 1) { ccr[CC_N] = ((result & 0x80) != 0 ? CC.SET : CC.CLEAR); ccr[CC_Z] = ((result & 0xFF) == 0 ? CC.SET : CC.CLEAR); } break;
				case 0x1: if (result != REG_INVALID && ea_mode != 1) result = (result & 0xFFFFFFFFFFFF0000L) | (to_store & 0xFFFF); else result = (short)((int)to_store); if (ea_mode != 1) { ccr[CC_N] = ((result & 0x8000) != 0 ? CC.SET : CC.CLEAR); ccr[CC_Z] = ((result & 0xFFFF) == 0 ? CC.SET : CC.CLEAR); } break;
				// The int cast sign-extends long values, so register contents stay in signed
				// 32-bit range.
				case 0x2: result = ((int)to_store); if (ea_mode != 1) { ccr[CC_N] = ((result & 0xFFFFFFFF80000000L) != 0 ? CC.SET : CC.CLEAR); ccr[CC_Z] = (result == 0 ? CC.SET : CC.CLEAR); } break;
			}
		}
		M68KIO.setEA(pc, index, ea_mode, reg, result, regs, size);
		// Self-check: the register written must read back as the stored value, or the program
		// stops.
		if (ea_mode == 0 && regs[reg] != result) {
			System.out.println("FAIL MICROMOVE Dn!");
			System.out.println(String.format("ea  = %08X", result & 0xFFFFFFFFFFFFFFFFL));
			System.out.println(String.format("reg = %08X", regs[reg] & 0xFFFFFFFFFFFFFFFFL));
			System.exit(0);
		} else if (ea_mode == 1 && regs[A_IDX + reg] != result) {
			System.out.println("FAIL MICROMOVE An!");
			System.out.println(String.format("ea  = %08X", result & 0xFFFFFFFFFFFFFFFFL));
			System.out.println(String.format("reg = %08X", regs[A_IDX + reg] & 0xFFFFFFFFFFFFFFFFL));
			System.exit(0);
		}
	}
	
	/**
	 * Labels for the 16 D and A registers, in regs slot order, used to build loop keys.
	 */
	private static final String[] reg_equals = new String[]{"D0=", "D1=", "D2=", "D3=", "D4=", "D5=", "D6=", "D7=", "A0=", "A1=", "A2=", "A3=", "A4=", "A5=", "A6=", "A7="};
	/**
	 * Builds a text key from the 24-bit target, D0-D7 and A0-A7 (slot 16, the user stack pointer,
	 * is left out, since the loop stops one short of regs.length) and the flag states. It reports
	 * true only when that key was already recorded for this pc, and records it either way. With
	 * the initial flags, the key ends in "UUUUUSC", listed from C up to T.
	 */
	public static boolean infloop(long pc, long jump, long[] regs, byte[] mem, CC[] ccr, Hashtable<Long, HashSet<String>> inftest) { // determines if this is an infinite loop based on the current register and flag state
		boolean result = false;
		boolean[] keys = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
		final StringBuilder inf_key = new StringBuilder();
		inf_key.append(Long.toHexString(jump & 0xFFFFFF)); // only 3 bytes of address range
		keys = new boolean[regs.length]; Arrays.fill(keys, true);
		for(int z = 0; z < regs.length - 1; z++) {
			if (keys[z]) {
				if (regs[z] != REG_INVALID) inf_key.append(reg_equals[z]).append(Long.toHexString(regs[z] & 0xFFFFFFFFL)).append("/"); else inf_key.append(reg_equals[z]).append("UUUUUUUU").append("/");
			}
		}
		for(int z = 0; z < ccr.length; z++) {
			inf_key.append(ccr[z] == CC.SET ? "S" : (ccr[z] == CC.CLEAR ? "C" : "U"));
		}
		final String inf_str = inf_key.toString();
		// The per-pc sets only grow, so each distinct state passes exactly once per table.
		if (inftest.containsKey(pc)) {
			result =  inftest.get(pc).contains(inf_str);
			inftest.get(pc).add(inf_str);
		} else {
			inftest.put(pc, new HashSet<String>());
			inftest.get(pc).add(inf_str);
		}
		if (DEBUG) System.out.println("inftest (" + (result ? "fail" : "pass") + "): " + String.format("%06X/", pc & 0xFFFFFF) + inf_str);
		return result;
	}
	
	/**
	 * Returns SET when the condition holds, CLEAR when it fails, and UNDEF when a flag it needs is
	 * unknown. Code 1 (BSR/false) is always CLEAR. BHI needs both C and Z CLEAR, and an UNDEF in
	 * either makes it UNDEF unless the other is SET.
	 */
	public static CC testCondition(int ccidx, CC[] ccr) { // UNDEF when the needed flags are unknown
		CC result = CC.UNDEF;
		switch (ccidx) {
			case 0: result = CC.SET; break; // BRA/BT
			case 1: result = CC.CLEAR; break; // BSR/BF
			case 2: // BHI
				if (ccr[CC_C] == CC.CLEAR && ccr[CC_Z] == CC.CLEAR) result = CC.SET; else if (ccr[CC_C] == CC.UNDEF || ccr[CC_Z] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 3: // BLS
				if (ccr[CC_C] == CC.SET || ccr[CC_Z] == CC.SET) result = CC.SET;  else if (ccr[CC_C] == CC.UNDEF || ccr[CC_Z] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 4: // BCC
				if (ccr[CC_C] == CC.CLEAR) result = CC.SET; else if (ccr[CC_C] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 5: // BCS
				if (ccr[CC_C] == CC.SET) result = CC.SET; else if (ccr[CC_C] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 6: // BNE
				if (ccr[CC_Z] == CC.CLEAR) result = CC.SET; else if (ccr[CC_Z] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 7: // BEQ
				if (ccr[CC_Z] == CC.SET) result = CC.SET; else if (ccr[CC_Z] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 8: // BVC
				if (ccr[CC_V] == CC.CLEAR) result = CC.SET; else if (ccr[CC_V] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 9: // BVS
				if (ccr[CC_V] == CC.SET) result = CC.SET; else if (ccr[CC_V] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 10: // BPL
				if (ccr[CC_N] == CC.CLEAR) result = CC.SET; else if (ccr[CC_N] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 11: // BMI
				if (ccr[CC_N] == CC.SET) result = CC.SET; else if (ccr[CC_N] == CC.UNDEF) result = CC.UNDEF; else result = CC.CLEAR;
				break;
			case 12: // BGE
				if (ccr[CC_N] == CC.UNDEF || ccr[CC_V] == CC.UNDEF) {  result = CC.UNDEF; break; }
				final boolean ccn = ccr[CC_N] == CC.SET, ccv = ccr[CC_V] == CC.SET;
				result = (ccn && ccv) || (!ccn && !ccv) ? CC.SET : CC.CLEAR;
				break;
			case 13: // BLT
				if (ccr[CC_N] == CC.UNDEF || ccr[CC_V] == CC.UNDEF) {  result = CC.UNDEF; break; }
				final boolean ccn2 = ccr[CC_N] == CC.SET, ccv2 = ccr[CC_V] == CC.SET;
				result = (ccn2 && !ccv2) || (!ccn2 && ccv2) ? CC.SET : CC.CLEAR;
				break;
			case 14: // BGT
				// A known SET Z decides BGT as false without needing N or V; BLE below uses Z SET
				// the same way to decide true.
				if (ccr[CC_Z] == CC.SET) {
					result = CC.CLEAR;
				} else {
					if (ccr[CC_N] == CC.UNDEF || ccr[CC_V] == CC.UNDEF || ccr[CC_Z] == CC.UNDEF) { result = CC.UNDEF; break; }
					final boolean ccn3 = ccr[CC_N] == CC.SET, ccv3 = ccr[CC_V] == CC.SET, ccz3 = ccr[CC_Z] == CC.SET;
					result = (!ccz3 && ccn3 && ccv3) || (!ccz3 && !ccn3 && !ccv3) ? CC.SET : CC.CLEAR;
				}
				break;
			case 15:  // BLE
				if (ccr[CC_Z] == CC.SET) {
					result = CC.SET;
				} else {
					if (ccr[CC_N] == CC.UNDEF || ccr[CC_V] == CC.UNDEF) { result = CC.UNDEF; break; }
					final boolean ccn4 = ccr[CC_N] == CC.SET, ccv4 = ccr[CC_V] == CC.SET;
					result = (ccn4 && !ccv4) || (!ccn4 && ccv4) ? CC.SET : CC.CLEAR;
				}
				break;
		}
		return result;
	}
	
	/**
	 * Prints D0-D7 and A0-A7 four per line but not the user stack pointer slot. ORing irl with 8
	 * before dropping the leading digit always prints three binary digits: irl 5 shows as "101".
	 */
	private static void debugPrint(long pc, long[] regs, byte[] mem, CC[] ccr, int irl) {
		if (DEBUG) {
			System.out.println(String.format("Debug (%06X): '%s'", pc, ROMData.getM68K(pc)));			
			System.out.print("    "); 
			for(int rnum = 0; rnum < 4; rnum++) {
				System.out.print(String.format("D%d=%s, ", rnum, (regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xFFFFFFFFL))));
			}
			System.out.println();
			System.out.print("    "); 
			for(int rnum = 4; rnum < 8; rnum++) {
				System.out.print(String.format("D%d=%s, ", rnum, (regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xFFFFFFFFL))));
			}
			System.out.println();
			System.out.print("    "); 
			for(int rnum = 8; rnum < 12; rnum++) {
				System.out.print(String.format("A%d=%s, ", rnum - 8, (regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xFFFFFFFFL))));
			}
			System.out.println();
			System.out.print("    "); 
			for(int rnum = 12; rnum < 16; rnum++) {
				System.out.print(String.format("A%d=%s, ", rnum - 8, (regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xFFFFFFFFL))));
			}
			System.out.println();
			System.out.println(String.format("    CC: X=%s, N=%s, Z=%s, V=%s, C=%s", ccr[CC_X], ccr[CC_N], ccr[CC_Z], ccr[CC_V], ccr[CC_C]));
			System.out.println(String.format("        TRACE=%s, SUPER=%s, IRL=" + Integer.toBinaryString(0x8 | irl).substring(1), ccr[CC_T], ccr[CC_S]));
			System.out.println();
		}
	}
	
	/**
	 * Runs the handler for the given vector as a subroutine on the supervisor stack,
	 * if the irq is at or above the current interrupt level.
	 */
	public static void exception(long pc, int irq, int vector, long[] regs, byte[] mem, CC[] ccr, int irl) {
		if (irq >= irl) {
			// The user stack pointer slot temporarily holds the current A7. After the handler, A7
			// takes the value left in that slot and the saved user value is restored.
			final long usp = regs[USP_IDX];
			regs[USP_IDX] = regs[SP_IDX]; // move to process stack
			// The handler address is the ROM long at vector * 4, cut to 24 bits. It runs with no
			// loop tables, depth 0 and irq as its interrupt level.
			branchsr(pc, ROMData.getLong(vector * 4) & 0xFFFFFF, regs, mem, ccr, null, null, 0, irq);
			regs[SP_IDX] = regs[USP_IDX]; // restore stack
			regs[USP_IDX] = usp;
		}
	}
	
	/**
	 * Runs the code at subr until it returns a stop code or leaves the ROM. Each call gets a fresh
	 * loop table, so jumps are tracked per invocation, while recursetest is shared by all nested
	 * calls. Recursion is only checked from depth 5 on. A target equal to pc, out of range, or
	 * repeating a state stops the whole program after printing the reason.
	 */
	public static void branchsr(long pc, long subr, long[] regs, byte[] mem, CC[] ccr, Hashtable<Long, HashSet<String>> inftest, Hashtable<Long, HashSet<String>> recursetest, int depth, int irl) {
		final long rom_length = ROMData.getLength();
		Hashtable<Long, HashSet<String>> inftestsr = new Hashtable<Long, HashSet<String>>();
		debugPrint(pc, regs, mem, ccr, irl);
		if (subr == pc || subr < M68KEmulator.MIN_ROM || subr > ROMData.getLength() || (recursetest != null && depth >= 5 && infloop(pc, subr, regs, mem, ccr, recursetest))) {
			System.out.println(String.format("Invalid branch (%d): %X", depth, subr));
			System.out.println("    recursetest: " + recursetest);
			System.out.println("    infloop: " + infloop(pc, subr, regs, mem, ccr, recursetest));
			System.exit(0);
			M68KErrorCorrect.invalid_branch(pc, regs, ccr);						
			return;
		} 
		// The first subroutine level, including every exception handler (which passes null),
		// creates the shared recursion table.
		if (recursetest == null && depth >= 0) recursetest = new Hashtable<Long, HashSet<String>>();
		long sub_pc = subr;
		while (sub_pc >= M68KEmulator.MIN_ROM && sub_pc < rom_length) {
			long next = M68KEmulator.parseACode(sub_pc, regs, ccr, mem, inftestsr, recursetest, depth + 1, irl);
			// An instruction that resolves to its own address is treated as a failed jump, so the
			// loop cannot spin.
			if (sub_pc == next) next = M68KEmulator.JUMP_FAIL;
			sub_pc = next;
		}
		// RTS, RTR and RTE all keep every flag the subroutine left.
		if (sub_pc != M68KEmulator.RETURN_RTS && sub_pc != M68KEmulator.RETURN_RTR && sub_pc != M68KEmulator.RETURN_RTE) {
			// Anything other than a return code, such as a failed jump or leaving the ROM, is
			// reported; the caller continues either way.
			System.out.println(String.format("Failed branch %06X - %d", pc, sub_pc));
		}
		System.out.println(String.format("RETURNING FROM SUBROUTINE TO: %06X", pc & 0xFFFFFF));
	}
}
