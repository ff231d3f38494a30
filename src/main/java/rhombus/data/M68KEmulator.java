/*
 * Symbolically executes 68000 machine code read from the ROM, tracking what can be known about
 * registers, a 64K memory image and the condition codes. analyze resets that state and either
 * follows execution from the long at ROM offset 4 or visits each address stored in
 * M68KAnalyzer.vector_table. parseACode decodes one opcode word, updates the caller's regs, CC and
 * memory arrays in place, and returns the next pc, a taken branch target or a negative return
 * code. Unknown values are REG_INVALID and unknown flags CC.UNDEF, and most operations carry that
 * unknown into their results. Subroutine calls and exceptions recurse through branchsr, which
 * repeats parseACode until the callee returns, while infloop records each state string per pc so
 * that a repeated loop state stops the walk.
 */
package rhombus.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

public class M68KEmulator {
	
	/**
	 * Passed as the final flag to M68KIO.getEAddr for movep, lea and pea; the jsr/jmp path passes
	 * false and the movem-from-memory path passes true directly.
	 */
	public static final boolean QUICK = true;
	/**
	 * Gates trace output. parseACode forces it on briefly when an instruction returns its own pc,
	 * and branchsr ends the process on an invalid branch only while it is set.
	 */
	public static boolean DEBUG = false;
	/**
	 * Marks an unknown register, memory or operand value. Long.MAX_VALUE lies outside any
	 * sign-extended 32-bit value, so it cannot be confused with real data stored through the int,
	 * short and byte casts used below.
	 */
	public static final long REG_INVALID = Long.MAX_VALUE;
	public static final byte MEM_RESET = 0;
	/**
	 * Register numbers for M68KIO calls, not slots in regs: 7 with AN_MODE or ADEC_MODE selects
	 * A7, and 8 with AN_MODE reaches A_IDX + 8 = 16, the USP slot.
	 */
	public static final int SP_REG = 7;
	public static final int USP_REG = 8;
	
	/**
	 * Slot layout of regs: D0-D7 at 0-7, A0-A7 at A_IDX + n (8-15), and the saved user stack
	 * pointer at 16, which is why analyze allocates 17 entries.
	 */
	public static final int A_IDX = 8;
	public static final int D_IDX = 0;
	public static final int SP_IDX = 15;
	public static final int USP_IDX = 16;
	
	//irq (vector) definitons
	private static final byte IRQ_ADDR  = 5;
	/**
	 * Interrupt levels handed to exception, which runs the handler only when the level is at least
	 * the current irl; for example IRQ_PRIV (1) runs at irl 0 or 1 but not at irl 2.
	 */
	private static final byte IRQ_INVOP = 2;
	private static final byte IRQ_DIVZ  = 0;
	private static final byte IRQ_CHK   = 0;
	private static final byte IRQ_TRAPV = 0;
	private static final byte IRQ_PRIV  = 1;
	private static final byte IRQ_TRACE = 4;
	private static final byte IRQ_ALINE = 2;
	private static final byte IRQ_FLINE = 2;
	private static final byte IRQ_TRAP  = 0;
	//vector table offsets
	private static final int EXVEC_ADDR  = 3;
	/**
	 * Vector numbers; exception reads the handler address as the ROM long at vector * 4, so
	 * EXVEC_INVOP (4) is read from offset 0x10 and EXVEC_PRIV (8) from 0x20.
	 */
	private static final int EXVEC_INVOP = 4;
	private static final int EXVEC_DIVZ  = 5;
	private static final int EXVEC_CHK   = 6;
	private static final int EXVEC_PRIV  = 8;
	private static final int EXVEC_TRACE = 9;
	private static final int EXVEC_ALINE  = 10;
	private static final int EXVEC_FLINE = 11;
	private static final int EXVEC_TRAPV = 7;
	/**
	 * TRAP #0-15 map to consecutive vectors 32-47 (ROM offsets 0x80-0xBC); parseACode picks one
	 * from ea_mode bit 0 (traps 8-15) and reg_lo.
	 */
	private static final int EXVEC_TRAP0 = 32;
	private static final int EXVEC_TRAP1 = 33;
	private static final int EXVEC_TRAP2 = 34;
	private static final int EXVEC_TRAP3 = 35;
	private static final int EXVEC_TRAP4 = 36;
	private static final int EXVEC_TRAP5 = 37;
	private static final int EXVEC_TRAP6 = 38;
	private static final int EXVEC_TRAP7 = 39;
	private static final int EXVEC_TRAP8 = 40;
	private static final int EXVEC_TRAP9 = 41;
	private static final int EXVEC_TRAP10 = 42;
	private static final int EXVEC_TRAP11 = 43;
	private static final int EXVEC_TRAP12 = 44;
	private static final int EXVEC_TRAP13 = 45;
	private static final int EXVEC_TRAP14 = 46;
	private static final int EXVEC_TRAP15 = 47;
	
	//condition codes
	public static final int CC_T = 6;
	/**
	 * Indexes into the CC array, from C at 0 up to trace at 6; analyze's initializer therefore
	 * puts SET in slot 5 (supervisor) and CLEAR in slot 6 (trace).
	 */
	public static final int CC_S = 5;
	public static final int CC_X = 4;
	public static final int CC_N = 3;
	public static final int CC_Z = 2;
	public static final int CC_V = 1;
	public static final int CC_C = 0;
	/**
	 * Bit masks of the 16-bit status register, used to convert between an SR word and the CC
	 * array; bits 8-10 (SR_PRIOR) hold the interrupt level, read everywhere as (value >> 8) & 7.
	 */
	private static final int SR_TRACE = 0x8000;
	private static final int  SR_SUPER = 0x2000;
	private static final int   SR_PRIOR = 0x700;
	private static final int       SR_XBIT = 0x10;
	private static final int       SR_NBIT = 0x8;
	private static final int       SR_ZBIT = 0x4;
	private static final int       SR_VBIT = 0x2;
	private static final int       SR_CBIT = 0x1;
	
	//jmp codes
	private static final int JUMP_FAIL = -1;
	/**
	 * Negative values returned in place of a next pc. The analyze and branchsr loops stop on them
	 * because they require pc >= MIN_ROM; branchsr treats either return code as a normal end,
	 * while JUMP_FAIL and BRANCH_FAIL mark a jmp or bra refused by its range or loop check.
	 */
	private static final int BRANCH_FAIL = -2;
	private static final int RETURN_RTS = -3;
	private static final int RETURN_RTR = -4;
	private static final int RETURN_RTE = -4;
	
	//addresing modes
	private static final int DN_MODE    = 0;
	/**
	 * Values of the three-bit mode field (bits 5-3 of the opcode, or bits 8-6 for a move
	 * destination); mode 7 covers absolute, pc-relative and immediate operands, which M68KIO tells
	 * apart by the register field.
	 */
	private static final int AN_MODE    = 1;
	private static final int AREF_MODE  = 2;
	private static final int AINC_MODE  = 3;
	private static final int ADEC_MODE  = 4;
	private static final int ADISP_MODE = 5;
	
	/**
	 * Lowest address accepted as code: the branch range checks, analyze and branchsr all reject or
	 * stop on targets below 0x100.
	 */
	private static final long MIN_ROM = 0x100l;
	
	/**
	 * Three-valued flag state; UNDEF means the flag could not be determined statically, and
	 * testCondition returns UNDEF when a condition depends on it.
	 */
	public static enum CC {
		SET, CLEAR, UNDEF;
	}
	
	/**
	 * With quick_parse false, runs one continuous walk from the initial program counter; otherwise
	 * parses each vector-table address on its own, skipping branch instructions and resetting
	 * registers and flags after them so one routine's state does not leak into the next.
	 */
	public static void analyze(boolean quick_parse) {
		
		byte[] mem = new byte[0x10000]; //initialize 64Kb memory
		long[] regs = new long[16 + 1]; //D0-D7, A0-A7 and USP; fill with REG_INVALID
		long rom_length = ROMData.getLength();
		// Every register starts unknown; only values the code itself loads become concrete.
		Arrays.fill(regs, REG_INVALID);
		
		// Reset state: supervisor (slot 5) set, trace (slot 6) clear, X N Z V C unknown.
		CC[] cond = {CC.UNDEF, CC.UNDEF, CC.UNDEF, CC.UNDEF, CC.UNDEF,
				CC.SET, CC.CLEAR}; //TSXNZVC
		
		// Loop-detection table shared by the whole top-level walk: keyed by pc, each entry holds
		// the state strings infloop has seen there.
		Hashtable<Long, HashSet<String>> inftest = new Hashtable<Long, HashSet<String>>();
		
		// Empties the analyzer's result collections so a rerun starts from empty collections.
		M68KAnalyzer.sound_code.clear();
		M68KAnalyzer.controller_code.clear();
		M68KAnalyzer.gfx_code.clear();
		M68KAnalyzer.data_refs.clear();
		
		//parse m68k code
		if (!quick_parse){	

			//start at initial program counter
			long pc = ROMData.getLong(4);
			// Each returned index becomes the next pc; a negative code, an address below MIN_ROM
			// or one past the ROM length ends the walk.
			while (pc >= MIN_ROM && pc < rom_length)
				pc = parseACode(pc, regs, cond, mem, inftest, null, 0, 0);
		}
		else {
			//TODO: jump table routines
			
			for (Map.Entry<Integer, TreeSet<Integer>> entry : M68KAnalyzer.vector_table.entrySet()) {
				// Each handler address of a vector-table entry is parsed as its own starting
				// point.
				for (Integer pc : entry.getValue()) {
					//static branch?
					short op = ROMData.getWord(pc);
					// Masks pick out jsr and jmp (0x4E80-0x4EFF), any Bcc/bra/bsr (0x6xxx) and
					// DBcc (0x5xC8-0x5xCF with mode 1); these are logged and skipped rather than
					// followed.
					if ((op & 0xff80) == 0x4e80 //jsr xx,pc
							|| (op & 0xf000) == 0x6000 //bxx (<ea>)
							|| (op & 0xf0f8) == 0x50c8) { //dbxx xx,<ea>
						
						if (DEBUG) System.out.println("BRANCH - " + ROMData.getM68K(pc));
						
						// After a branch nothing is known, so all registers become unknown.
						M68KIO.invalidate(regs); //clear registers
						
						//clear all conditions except supervisor, trace is cleared
						for (int q = 0; q < cond.length; q++) {
							// Every flag except supervisor is reset to UNDEF, then trace is forced
							// CLEAR.
							if (q != CC_S) cond[q] = CC.UNDEF;										
							cond[CC_T] = CC.CLEAR;
						}
						
						// Skips the parseACode call below for this branch address.
						continue; //process next branch
					}
					//else parse rts's and rte's
					parseACode(pc, regs, cond, mem, inftest, null, 0, 0);
				} //end for pc
			} //end for entry
		}
	}
	
	/**
	 * Parses the instruction at the given program counter
	 * Modifies registers, memory and condition codes accordingly
	 * 
	 * Negative next-instruction indexes (-1, -2, etc) indicate a failure
	 * 
	 * @param pc
	 * @param regs
	 * @param ccr
	 * @param mem
	 * @param inftest
	 * @param recursetest
	 * @param depth
	 * @param irl
	 * @return the next program counter, the taken target, or a negative return code
	 */
	public static final long parseACode(long pc, long[] regs, CC[] ccr, 
			byte[] mem, Hashtable<Long, HashSet<String>> inftest, 
			Hashtable<Long, HashSet<String>> recursetest,
			int depth, int irl) {
		
		long rom_length = ROMData.getLength(); //cache rom length
		
		//get opcode at pc
		short op = ROMData.getWord(pc);
		// Splits the opcode into its standard fields: block bits 15-12, reg_hi 11-9, opmode 8-6,
		// ea_mode 5-3 and reg_lo 2-0. For 0x3200 (move.w d0,d1) that gives block 3, reg_hi 1,
		// opmode 0, ea_mode 0, reg_lo 0.
		int block = op >> 12 & 0xF;
		int reg_hi = (short) (op >> 9 & 7);
		int opmode = op >> 6 & 7;
		int ea_mode = op >> 3 & 7;
		int reg_lo = (short) (op & 7);
		
		int size;
		// jump stays REG_INVALID unless a branch or jump target is decoded; the length check at
		// the end runs only when it is still REG_INVALID.
		long ea = REG_INVALID;
		long jump = REG_INVALID;
		long wext = REG_INVALID; //general word/long extension
		// Starts just past the opcode word; each case adds the size of the extension words it
		// reads, and the final check compares the result with the disassembler's next instruction.
		long index = pc+2; //index to next instruction
		
		switch (block) {
		case 0x0: //varied largely
			
			// movep uses opmode 4-7 with ea_mode 1: opmode bit 1 chooses register-to-memory and
			// bit 0 chooses long (four bytes) over word (two).
			if (opmode >= 4 && ea_mode == AN_MODE) { //movep
				boolean direction = (opmode & 2) != 0;
				boolean longword = (opmode & 1) != 0;
				
				// The memory address is An plus the displacement word that follows the opcode.
				long movep = M68KIO.getEAddr(pc, index, ADISP_MODE, reg_lo, regs, 2, QUICK);
				
				if (!direction) { //to register
					if (movep != REG_INVALID && movep < rom_length) {
						long pvalue = 0;
						
						// Packs the bytes at movep+1, movep+3 (and +5, +7 for a long) from high to
						// low; bytes 0x12 and 0x34 give the word 0x1234.
						for (int z = 0; z < (longword ? 8 : 4); z+=2) {
							pvalue = (pvalue << 8) | ROMData.getByte(movep+z+1);
						}						
						
						// A word transfer replaces only the low word of a known Dn; a long, or an
						// unknown Dn, takes the packed value whole.
						if (longword || regs[reg_hi] == REG_INVALID)
							ea = pvalue;
						else 
							ea = (regs[reg_hi] & 0xffff0000l) | (pvalue & 0xffff);
						
						// Cross-checks the address from M68KIO against A(reg_lo) plus the
						// displacement; on a mismatch it prints both values and terminates the
						// JVM.
						if (movep != regs[A_IDX+reg_lo] + ROMData.getWord(pc+2)) {
							System.out.println("FAIL MOVEP");
							System.out.println(String.format("D%d  = %08X", reg_hi, regs[reg_hi] & 0xffffffffffffffffl));
							System.out.println(String.format("ea = %08X", ea & 0xffffffffffffffffl));
							System.exit(0);
						}
					}
					
					// If the address was unknown or outside the ROM, ea is still REG_INVALID here
					// and Dn becomes unknown.
					M68KIO.setEA(pc, index, DN_MODE, reg_hi, ea, regs, longword ? 4 : 2);
				}
				else { //to memory
					// Register-to-memory: each pass shifts the Dn value right by 8 and writes its
					// low byte to the next odd address; an unknown Dn writes REG_INVALID to each
					// of those bytes.
					ea = M68KIO.getEA(pc, index, DN_MODE, reg_hi, regs, longword ? 4 : 2);
					
					if (movep != REG_INVALID && movep < rom_length) {
						
						for (int z = 0; z < (longword ? 8 : 4); z+=2) {
							if (ea != REG_INVALID) {
								
								ea >>>= 8;
								M68KIO.setAddr(pc, index, movep+z+1, ea & 0x0FF, regs, 1);								
							}
							else {
								M68KIO.setAddr(pc, index, movep+z+1, REG_INVALID, regs, 1);	
							}
						}						
					}
				}
				
				// Steps over the displacement word.
				index = index + 2;
				
				break;
			}
			// Immediate group: reg_hi selects ori (0), andi (1), subi (2), addi (3), eori (5) or
			// cmpi (6); reg_hi 4 is excluded because it encodes the static bit operations handled
			// below.
			if (opmode < 4 && reg_hi != 4) {
				//immediate operations
				size = 2;
				
				//grab immediate operand and advance 
				switch (opmode & 3) {
				// The size code (opmode & 3) sets how many extension bytes hold the immediate: one
				// word for byte and word data, two words for long data.
				case 0: 
					size = 1;
					// A byte immediate sits in the low half of its extension word; the byte cast
					// sign-extends it, so a word of 0x00FF gives -1.
					wext = ((byte) ROMData.getWord(index));  //odd numbered address
					
					index += 2;
					break;
				case 2:
					size = 4;
					wext = ROMData.getLong(index);
					
					index += 4;
					break;
				default:
					size = 2;
					wext = ROMData.getWord(index);
					
					index += 2;
					break;
				} 

				// Destination mode 7/4 means CCR or SR; opcode bit 10 is clear only for ori, andi
				// and eori (reg_hi 0, 1, 5), so subi, addi and cmpi never reach this path.
				if (ea_mode == 7 && reg_lo == 4 && (op & 0x400) == 0) { //immediate
					//ori/andi/eori #$xx,ccr/sr
					boolean sr_mode = (opmode & 3) == 1;
					
					switch (reg_hi) {
					case 0: //ori
						// The SR form needs supervisor state; otherwise the privilege exception
						// runs and this inner switch ends without touching the flags.
						if (sr_mode && ccr[CC_S] != CC.SET) {
							exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
							break;
						}
						else if (sr_mode)	{							
							// OR on tri-state flags: a flag becomes SET if it already was SET or
							// its mask bit is set, otherwise it keeps its value, so an UNDEF Z
							// with mask 0x04 becomes SET.
							ccr[CC_S] = ccr[CC_S] != CC.SET && (wext & SR_SUPER) == 0 ? ccr[CC_S] : CC.SET;
							ccr[CC_T] = ccr[CC_T] != CC.SET && (wext & SR_TRACE) == 0 ? ccr[CC_T] : CC.SET;
							
							// The interrupt level is ORed with SR bits 8-10; irl is a local copy,
							// so the new value lives only until this call returns.
							irl |= (wext >> 8) & 7;
						}
						
						ccr[CC_X] = ccr[CC_X] != CC.SET && (wext & SR_XBIT) == 0 ? ccr[CC_X] : CC.SET;
						ccr[CC_N] = ccr[CC_N] != CC.SET && (wext & SR_NBIT) == 0 ? ccr[CC_N] : CC.SET;
						ccr[CC_Z] = ccr[CC_Z] != CC.SET && (wext & SR_ZBIT) == 0 ? ccr[CC_Z] : CC.SET;
						ccr[CC_V] = ccr[CC_V] != CC.SET && (wext & SR_VBIT) == 0 ? ccr[CC_V] : CC.SET;
						ccr[CC_C] = ccr[CC_C] != CC.SET && (wext & SR_CBIT) == 0 ? ccr[CC_C] : CC.SET;
						
						break;
					case 1: //andi
						if (sr_mode && ccr[CC_S] != CC.SET) {
							exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
							break;
						}
						else if (sr_mode)	{							
							// AND: a clear mask bit forces CLEAR; a set bit keeps the flag, even
							// UNDEF.
							ccr[CC_S] = (wext & SR_SUPER) == 0 ? CC.CLEAR : ccr[CC_S];
							ccr[CC_T] = (wext & SR_TRACE) == 0 ? CC.CLEAR : ccr[CC_T];
							
							irl &= (wext >> 8) & 7;
						}
						
						ccr[CC_X] = (wext & SR_XBIT) == 0 ? CC.CLEAR : ccr[CC_X];
						ccr[CC_N] = (wext & SR_NBIT) == 0 ? CC.CLEAR : ccr[CC_N];
						ccr[CC_Z] = (wext & SR_ZBIT) == 0 ? CC.CLEAR : ccr[CC_Z];
						ccr[CC_V] = (wext & SR_VBIT) == 0 ? CC.CLEAR : ccr[CC_V];
						ccr[CC_C] = (wext & SR_CBIT) == 0 ? CC.CLEAR : ccr[CC_C];
						
						break;
					case 5: //eori
						if (sr_mode && ccr[CC_S] != CC.SET) {
							exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
							break;
						}
						else if (sr_mode)	{							
							// EOR flips a flag only when its mask bit is set and the flag is
							// known; an UNDEF flag stays UNDEF.
							ccr[CC_S] = ccr[CC_S] == CC.CLEAR && (wext & SR_SUPER) != 0 ? CC.SET 
									: ccr[CC_S] == CC.SET && (wext & SR_SUPER) != 0 ? CC.CLEAR : ccr[CC_S];
							ccr[CC_T] = ccr[CC_T] == CC.CLEAR && (wext & SR_TRACE) != 0 ? CC.SET 
									: ccr[CC_T] == CC.SET && (wext & SR_TRACE) != 0 ? CC.CLEAR : ccr[CC_T];
										
							irl ^= (wext >> 8) & 7; //toggle bits
						}						
						
						ccr[CC_X] = ccr[CC_X] == CC.CLEAR && (wext & SR_XBIT) != 0 ? CC.SET 
							: ccr[CC_X] == CC.SET && (wext & SR_XBIT) != 0 ? CC.CLEAR : ccr[CC_X];
						ccr[CC_N] = ccr[CC_N] == CC.CLEAR && (wext & SR_NBIT) != 0 ? CC.SET
							: ccr[CC_N] == CC.SET && (wext & SR_NBIT) != 0 ? CC.CLEAR : ccr[CC_N];
						ccr[CC_Z] = ccr[CC_Z] == CC.CLEAR && (wext & SR_ZBIT) != 0 ? CC.SET 
							: ccr[CC_Z] == CC.SET && (wext & SR_ZBIT) != 0 ? CC.CLEAR : ccr[CC_Z];
						ccr[CC_V] = ccr[CC_V] == CC.CLEAR && (wext & SR_VBIT) != 0 ? CC.SET 
							: ccr[CC_V] == CC.SET && (wext & SR_VBIT) != 0 ? CC.CLEAR : ccr[CC_V];
						ccr[CC_C] = ccr[CC_C] == CC.CLEAR && (wext & SR_CBIT) != 0 ? CC.SET 
							: ccr[CC_C] == CC.SET && (wext & SR_CBIT) != 0 ? CC.CLEAR : ccr[CC_C];						
						
						break;
					} //else noop
					
					// Leaves block 0 before the shared index update further down, because index
					// already points past the immediate operand.
					break;
				}
				
				long result = REG_INVALID;
				
				// Reads the destination operand at the immediate's size before the operation.
				ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
				
				index += M68KIO.eaIdx(ea_mode, reg_lo, size);
				if (ea != REG_INVALID) {
					
					switch (reg_hi) {							
					case 0: //ori
						// Passing opmode lets micromove read the same size code (opmode & 3) the
						// immediate was fetched with, so the result is merged at that width.
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea | wext, ccr);
						
						ccr[CC_V] = CC.CLEAR;
						ccr[CC_C] = CC.CLEAR;
						break;
					case 1: //andi  
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, 
								ea & wext, ccr);
						
						ccr[CC_V] = CC.CLEAR;
						ccr[CC_C] = CC.CLEAR;
						break;
					case 2: //subi
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, 
								microsub(opmode, wext, ea, ccr), ccr);

						// subi copies the borrow into X after microsub; the addi path leaves X as
						// it was.
						ccr[CC_X] = ccr[CC_C];
						break;
					case 3: //addi
						result 	= microadd(opmode, wext, ea, ccr);
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, result, ccr);
						break;
					case 5: //eori						
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea ^ wext, ccr);
						
						ccr[CC_V] = CC.CLEAR;
						ccr[CC_C] = CC.CLEAR;
						break;
					case 6: //cmpi
						// cmpi only sets flags; the difference is not stored anywhere.
						result = microsub(opmode, wext, ea, ccr);
						break;
					default: //illegal inst		
						break;						
					}
				}
				else {
					// With an unknown destination every operation except cmpi stores REG_INVALID;
					// reg_hi values with bit 1 set (subi, addi, cmpi) also lose X, V and C.
					if (reg_hi != 6) {
						//micromove save
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, REG_INVALID, ccr);
					}
					
					ccr[CC_Z] = CC.UNDEF;				
					ccr[CC_N] = CC.UNDEF;
					if ((reg_hi & 2) != 0) {
						ccr[CC_X] = CC.UNDEF;
						ccr[CC_V] = CC.UNDEF;
						ccr[CC_C] = CC.UNDEF;				
					}
				}
				
				// Exits before the shared index update, which would otherwise count the extension
				// words twice.
				break;
			} //end immediate
			
			else if (opmode >= 4 && regs[reg_hi] == REG_INVALID) { //dn invalid
				// Dynamic bit operation with an unknown bit number: the destination byte becomes
				// unknown because the bit touched cannot be known.
				if (opmode > 0) {
					M68KIO.setEA(pc, index, ea_mode, reg_lo, REG_INVALID, regs, 1);
				}
				
				// After that store a register destination must read back as unknown; if it does
				// not, the state is printed and the JVM exits.
				if (ea_mode == DN_MODE && regs[reg_lo] != REG_INVALID 
						|| ea_mode == AN_MODE && regs[A_IDX+reg_lo] != REG_INVALID) {
					System.out.println("FAIL BTST/BCHG/...");
					if (ea_mode == DN_MODE)
						System.out.println(String.format("D%d  = %08X", reg_lo, regs[reg_lo] & 0xffffffffffffffffl));
					else
						System.out.println(String.format("A%d = %08X", reg_lo, regs[A_IDX+reg_lo] & 0xffffffffffffffffl));
					
					System.exit(0);					
				}
				
				ccr[CC_Z] = CC.UNDEF;
			}
			else { //b.t.st
				// Bit mask: the dynamic form takes the bit number from Dn modulo 32, the static
				// form from the following word; Dn = 35 gives bit 3 and the mask 8.
				long test = (1 << //register mode is mod 32
						(opmode >= 4 ? regs[reg_hi] % 32: ROMData.getWord(index))); 
				
				// Register operands are tested as 32-bit longs and memory operands as single
				// bytes.
				ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, ea_mode == DN_MODE ? 4 : 1);
				
				if (ea != REG_INVALID) {
					// Z reports the tested bit inverted: SET when that bit is 0.
					ccr[CC_Z] = (ea & test) == 0 ? CC.SET : CC.CLEAR;
					switch (opmode) {
					case 4: //btst
					case 0: break;
					case 5: //bchg
						ea = ea ^ test;
						break;
					case 6: //bclr
						// bclr: Z CLEAR means the bit was 1, so XOR clears it; otherwise the value
						// is left as it was.
						ea = ccr[CC_Z] == CC.CLEAR ? ea ^ test : ea;
						break;
					case 7: //bset
						ea = ea | test;					
						break;
					}
				}
				else {					
					ccr[CC_Z] = CC.UNDEF;
				}
				
				// Only bchg, bclr and bset (opmode 5-7) write back; btst leaves the destination
				// alone.
				if (opmode > 4) { //bchg/bclr/bset						
					M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, ea_mode == DN_MODE ? 4 : 1);						
				}					
			}
			
			// Skips the destination's extension words plus, for the static forms (opmode < 4), the
			// word holding the bit number.
			index += (M68KIO.eaIdx(ea_mode, reg_lo, 1) + (opmode < 4 ? 2 : 0));
			break;
		case 0x1:
		case 0x2:
		case 0x3:
			
			// Move sizes follow the 68000 block numbers: 1 is byte, 2 is long, 3 is word.
			size = 2;
			switch (block) {
			case 1: size = 1; break;
			case 2: size = 4; break;
			case 3: size = 2; break;
			}
			
			// The source is read first because its extension words come first; the destination's
			// words are counted afterwards.
			ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
			
			index += M68KIO.eaIdx(ea_mode, reg_lo, size);		
			
			// Here opmode is the destination mode; mode 1 with word or long data is movea, which
			// leaves the flags alone. micromove gets the size code 0, 2 or 1 through its opmode
			// parameter.
			if (size == 1 || opmode != 1) {
				switch (block) {
				case 1: //move.b
					micromove(pc, index, opmode, reg_hi, regs, 0, ea, ccr);
					break;
				case 2: //move.l
					micromove(pc, index, opmode, reg_hi, regs, 2, ea, ccr);
					break;
				case 3: //move.w
					micromove(pc, index, opmode, reg_hi, regs, 1, ea, ccr);
					break;
				}	
				index += M68KIO.eaIdx(opmode, reg_hi, size);
				
				ccr[CC_V] = CC.CLEAR;
				ccr[CC_C] = CC.CLEAR;
			}
			else { //movea									
				// movea writes all 32 bits of An.
				M68KIO.setEA(pc, index, AN_MODE, reg_hi, ea, regs, 4);
			}
			break;
		case 0x4:			
			// chk.w: Dn is compared with the upper bound read from the operand, and N Z V C start
			// out UNDEF.
			if (opmode == 6) { //chk.w ea,dn
				ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);				
				
				index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
				
				ccr[CC_N] = CC.UNDEF;
				ccr[CC_Z] = CC.UNDEF;
				ccr[CC_V] = CC.UNDEF;
				ccr[CC_C] = CC.UNDEF;
				
				// With Dn unknown the trap cannot be ruled out, so the whole register file is
				// treated as unknown.
				if (regs[reg_hi] == REG_INVALID) {
					M68KIO.invalidate(regs);
					ccr[CC_N] = CC.UNDEF;
				}
				else if (regs[reg_hi] < 0 || regs[reg_hi] > ea){
					// A negative Dn or one above the bound runs the CHK exception; N is then SET
					// for the negative case and CLEAR for the above-bound case.
					exception(pc, IRQ_CHK, EXVEC_CHK, regs, mem, ccr, irl);
					
					ccr[CC_N] = regs[reg_hi] < 0 ? CC.SET : regs[reg_hi] > ea ? CC.CLEAR : CC.UNDEF;
				}
			}
			else if (opmode == 7) { //lea ea,an
				//precalculate effective address
				ea = M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, 4, QUICK);	
				
				//and save to register
				M68KIO.setEA(pc, index, AN_MODE, reg_hi, ea, regs, 4);
				
				// lea must leave An equal to the computed address; on a mismatch the values are
				// printed and the JVM exits.
				if (regs[A_IDX + reg_hi] != ea) {
					System.out.println("FAIL LEA!");
					System.out.println(String.format("ea  = %08X", ea & 0xffffffffffffffffl));
					System.out.println(String.format("reg = %08X", regs[A_IDX + reg_hi] & 0xffffffffffffffffl));
					System.exit(0);
				}
				
				index += M68KIO.eaIdx(ea_mode, reg_lo, 4);
			}
			else if (opmode < 4) {
				// reg_hi 0-3 with sizes 0-2 are negx, clr, neg and not, each returning the index
				// past its operand; size 3 selects the SR/CCR moves.
				if (reg_hi < 4) {
					if ((opmode & 3) != 3) {
						switch (reg_hi) {
						case 0: //negx
							index = negx(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem);
							break;
						case 1: //clr
							index = clear(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem);
							break;
						case 2: //neg
							index = neg(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem);
							break;
						case 3: //not
							index = not(pc, index, opmode, ea_mode, reg_lo, regs, ccr, mem);
							break;
							
						}
					}
					else { //move to/from sr/ccr
						switch (reg_hi) {
						case 0: //move from SR
							// Builds the SR word with irl in bits 8-10 and each SET flag as its
							// bit (UNDEF counts as 0); S and Z set with irl 3 gives 0x2000 | 0x300
							// | 0x4 = 0x2304.
							ea = (irl >= 0 ? (irl << 8) & 0x700 : 0)
								| (ccr[CC_T] == CC.SET ? SR_TRACE : 0)
								| (ccr[CC_S] == CC.SET ? SR_SUPER : 0)
								| (ccr[CC_X] == CC.SET ? SR_XBIT : 0)
								| (ccr[CC_N] == CC.SET ? SR_NBIT : 0)
								| (ccr[CC_Z] == CC.SET ? SR_ZBIT : 0)
								| (ccr[CC_V] == CC.SET ? SR_VBIT : 0)
								| (ccr[CC_C] == CC.SET ? SR_CBIT : 0); 	
							M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, 2);
							
							index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
							break;
						case 1: //move from ccr, illegal on 68000
							exception(pc, IRQ_INVOP, EXVEC_INVOP, regs, mem, ccr, irl); //invalid op
							break;
						case 3: //move to sr
							
							// move to SR is privileged, so in user state the exception replaces
							// the move.
							if (ccr[CC_S] != CC.SET) {
								exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
								break;
							}
							
							ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
							
							if (ea != REG_INVALID) {
								ccr[CC_S] = (ea & SR_SUPER) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_T] = (ea & SR_TRACE) != 0 ? CC.SET : CC.CLEAR;
								
								ccr[CC_X] = (ea & SR_XBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_N] = (ea & SR_NBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_Z] = (ea & SR_ZBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_V] = (ea & SR_VBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_C] = (ea & SR_CBIT) != 0 ? CC.SET : CC.CLEAR;
								
								irl = (int) ((ea >> 8) & 7);
							}
							else {
								// An unknown source leaves supervisor and trace CLEAR, every
								// condition flag UNDEF and irl 0.
								ccr[CC_S] = CC.CLEAR;
								ccr[CC_T] = CC.CLEAR;
								
								ccr[CC_X] = CC.UNDEF;
								ccr[CC_N] = CC.UNDEF;
								ccr[CC_Z] = CC.UNDEF;
								ccr[CC_V] = CC.UNDEF;
								ccr[CC_C] = CC.UNDEF;
								
								irl = 0;
								
								if (DEBUG) System.out.println("Invalid MOVE to SR!");
							}
							
							index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
							break;
						}
						
						// reg_hi 2 has no case in the switch above, so move to CCR is handled
						// here; only the five condition flags change.
						if (reg_hi == 2) { //move to ccr
							ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
							
							if (ea != REG_INVALID) {
								ccr[CC_X] = (ea & SR_XBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_N] = (ea & SR_NBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_Z] = (ea & SR_ZBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_V] = (ea & SR_VBIT) != 0 ? CC.SET : CC.CLEAR;
								ccr[CC_C] = (ea & SR_CBIT) != 0 ? CC.SET : CC.CLEAR;
							}
							else {
								ccr[CC_X] = CC.UNDEF;
								ccr[CC_N] = CC.UNDEF;
								ccr[CC_Z] = CC.UNDEF;
								ccr[CC_V] = CC.UNDEF;
								ccr[CC_C] = CC.UNDEF;
							}
							
							index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
						}
					}
					break;
				}
				else if (reg_hi == 4) {
					// nbcd does not compute a result: a Dn destination becomes unknown, a memory
					// destination is left untouched, and X N Z V C become UNDEF.
					if (opmode == 0) { //nbcd
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 1);							
						
						if (ea_mode == DN_MODE) {
							M68KIO.invalidate(reg_lo, regs);
						}
						
						index += M68KIO.eaIdx(ea_mode, reg_lo, 1);
						
						ccr[CC_X] = CC.UNDEF;
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
						ccr[CC_V] = CC.UNDEF;
						ccr[CC_C] = CC.UNDEF;
						
						break;
					}
					else if (ea_mode == DN_MODE) {
						// swap and ext run only when Dn is known; V and C are cleared in either
						// case.
						if (regs[reg_lo] != REG_INVALID) { //noop if invalid
							switch (opmode) {
							case 1: //swap
								// Exchanges the two halves: 0x12345678 becomes 0x56781234.
								micromove(pc, index, DN_MODE, reg_lo, regs, 2, 
										(regs[reg_lo] << 16) & 0xffff0000l | (regs[reg_lo] >> 16) & 0xfffF, ccr);
								break;
							case 2: //ext.w
								// ext.w sign-extends the low byte into the low word; size code 1
								// keeps the upper word, so 0x000000F0 becomes 0x0000FFF0.
								if ((regs[reg_lo] & 0x80) != 0) {
									micromove(pc, index, DN_MODE, reg_lo, regs, 1, 0xffffffffffffff00l | (regs[reg_lo] & 0x0ff), ccr);
								}
								else {
									micromove(pc, index, DN_MODE, reg_lo, regs, 1, (regs[reg_lo] & 0x0ff), ccr);
								}
								break;
							case 3: //ext.l
								// ext.l sign-extends the low word into all 32 bits, so 0x00008000
								// becomes 0xFFFF8000.
								if ((regs[reg_lo] & 0x8000) != 0) {
									micromove(pc, index, DN_MODE, reg_lo, regs, 2, 0xffffffffffff0000l | (regs[reg_lo] & 0x0ffff), ccr);
								}
								else {
									micromove(pc, index, DN_MODE, reg_lo, regs, 2, (regs[reg_lo] & 0x0ffff), ccr);
								}
								break;
							}
						}
						
						ccr[CC_V] = CC.CLEAR;
						ccr[CC_C] = CC.CLEAR;
						break;
					}
					else if (opmode == 1) { //pea
						// pea pushes the computed address by storing it through -(A7).
						ea = M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, 4, QUICK);								
						
						M68KIO.setEA(pc, index, ADEC_MODE, SP_REG, ea, regs, 4);
						
						index += M68KIO.eaIdx(ea_mode, reg_lo, 4);
						break;
					}
					
					// movem to mem //
					boolean longword = (opmode & 1) != 0;
					// movem to -(An) only moves An down by 2 or 4 for each set bit in the mask
					// word; no register values are written to memory. A mask with two bits set in
					// long mode lowers An by 8.
					if (ea_mode == ADEC_MODE && regs[A_IDX+reg_lo] != REG_INVALID) {
						int reg_mask = ROMData.getWord(index);	
						boolean matched = false;
						for (int z = 15; z >= 0; z--) {
							if ((reg_mask & 1) != 0) {
								matched = true;
								regs[A_IDX+reg_lo] -= longword ? 4 : 2;
							}
							reg_mask >>>= 1;
						}
						
						// An empty mask still lowers An by one element.
						if (!matched) { //special case
							regs[A_IDX+reg_lo] -= longword ? 4 : 2;
						}
						
						index += 2;
					}
					else {
						// The mask word comes before the operand's extension words, so the operand
						// is read at index + 2 and both are skipped together.
						ea = M68KIO.getEA(pc, index+2, ea_mode, reg_lo, regs, longword ? 4 : 2);
						
						index += M68KIO.eaIdx(ea_mode, reg_lo, longword ? 4 : 2) + 2;
					}
					
					break;
				}
				else if (reg_hi == 5) {
					//tst.x ea
					if (op == 0x4afc || op == 0x4afb || op == 0x4afa) { //illegal
					}
					else if ((opmode & 3) == 3) { //tas
						// tas sets the high bit of its byte, so the destination is written as
						// unknown; N and Z become UNDEF and V, C clear.
						ea = REG_INVALID;
						
						//would modify the ea
						M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, 1);
						
						index += M68KIO.eaIdx(ea_mode, reg_lo, 1);
						
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
						ccr[CC_V] = CC.CLEAR;
						ccr[CC_C] = CC.CLEAR;
					}
					else {
						// tst chooses the width mask and sign bit from the size code, then derives
						// N and Z from the operand without storing anything.
						size = 1;
						long mask = 0xff;
						long neg_bit = 0x80;
						switch (opmode) {
						case 0: size = 1; mask = 0xff; neg_bit = 0x80; break;
						case 1: size = 2; mask = 0xffff; neg_bit = 0x8000; break;
						case 2: size = 4; mask = 0xffffffffl; neg_bit = 0x80000000l; break;
						}
						ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);

						if (ea != REG_INVALID) {
							ccr[CC_N] = (ea & neg_bit) != 0 ? CC.SET : CC.CLEAR;
							ccr[CC_Z] = (ea & mask) == 0 ? CC.SET : CC.CLEAR;
						}
						else { //undef
							ccr[CC_N] = CC.UNDEF;
							ccr[CC_Z] = CC.UNDEF;
						}
						ccr[CC_V] = CC.CLEAR;
						ccr[CC_C] = CC.CLEAR;
						
						index += M68KIO.eaIdx(ea_mode, reg_lo, size);
					}
					
					break;				
				}
				else if (reg_hi == 6 && (opmode == 2 || opmode == 3)) { //movem from mem
					// movem from memory: the register mask is the word after the opcode, and
					// M68KIO.regAddress loads the registers from the base address.
					boolean longword = (opmode & 1) != 0;						
					int reg_mask = ROMData.getWord(index);
					
					// With an unknown base nothing is loaded and the registers keep their values.
					if (regs[A_IDX+reg_lo] == REG_INVALID) {
					}
					else if (ea_mode == AINC_MODE) {
						// Postincrement writes the advanced address returned by regAddress back to
						// An.
						regs[A_IDX+reg_lo] = M68KIO.regAddress(pc, regs[A_IDX+reg_lo], reg_mask, regs, longword);	
					}
					else {
						// Other modes load from the computed address and leave An unchanged.
						M68KIO.regAddress(pc, M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, longword ? 4 : 2, true), reg_mask, regs, longword);	
					}
					
					
					index += M68KIO.eaIdx(ea_mode, reg_lo, longword ? 4 : 2) + 2;
					
					break;
				}
				else if (reg_hi == 7) {
					// opmode 1 with reg_hi 7 covers 0x4E40-0x4E7F; ea_mode 6 selects the
					// 0x4E70-0x4E77 control instructions.
					if (opmode == 1) { //other 4E ops
						if (ea_mode == 6) { //4E 7x
							switch (reg_lo) {
							case 0: //RESET
								if (ccr[CC_S] == CC.SET) {
									// reset clears the whole 64K memory image, but only in
									// supervisor state.
									Arrays.fill(mem, (byte)0);
								}
								else {
									exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
								}
								break;
							case 1: //NOOP
								break;
							case 2: //TODO: STOP 
								if (ccr[CC_S] == CC.SET) {
									// stop loads the full SR from its immediate word and skips
									// that word.
									wext = ROMData.getWord(index);
									
									ccr[CC_S] = (wext & SR_SUPER) != 0 ? CC.SET : CC.CLEAR;
									ccr[CC_T] = (wext & SR_TRACE) != 0 ? CC.SET : CC.CLEAR;
									
									ccr[CC_X] = (wext & SR_XBIT) != 0 ? CC.SET : CC.CLEAR;
									ccr[CC_N] = (wext & SR_NBIT) != 0 ? CC.SET : CC.CLEAR;
									ccr[CC_Z] = (wext & SR_ZBIT) != 0 ? CC.SET : CC.CLEAR;
									ccr[CC_V] = (wext & SR_VBIT) != 0 ? CC.SET : CC.CLEAR;
									ccr[CC_C] = (wext & SR_CBIT) != 0 ? CC.SET : CC.CLEAR;
							
									//TODO: implement interrupts
									irl = (int) ((wext >> 8) & 7);
								}
								else {
									exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
								}
								index += 2;
								break;
							case 3: //RTE
								// Returns the rte code; in user state the privilege exception also
								// runs first.
								index = RETURN_RTE;
								if (ccr[CC_S] != CC.SET) {
									exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);
								}
								break;
							case 5: //RTS
								index = RETURN_RTS;
								break;
							case 6: //FIXME: TRAPV
								// trapv raises its exception only when V is known SET; UNDEF does
								// nothing.
								if(ccr[CC_V] == CC.SET) 
									exception(pc, IRQ_TRAPV, EXVEC_TRAPV, regs, mem, ccr, irl);
								break;
							case 7: //RTR
								index = RETURN_RTR;
								break;
							}															
						}
						else {
							// ea_mode 0-1 are TRAP #0-7 and #8-15, 2 is link, 3 unlk, 4 move An to
							// USP, 5 move USP to An.
							switch (ea_mode) { // TRAP #value
								case 0: {
									switch (reg_lo) {
									case 0:
										exception(pc, IRQ_TRAP, EXVEC_TRAP0, regs, mem, ccr, irl);
										break;
									case 1:
										exception(pc, IRQ_TRAP, EXVEC_TRAP1, regs, mem, ccr, irl);
										break;
									case 2:
										exception(pc, IRQ_TRAP, EXVEC_TRAP2, regs, mem, ccr, irl);
										break;
									case 3:
										exception(pc, IRQ_TRAP, EXVEC_TRAP3, regs, mem, ccr, irl);
										break;
									case 4:
										exception(pc, IRQ_TRAP, EXVEC_TRAP4, regs, mem, ccr, irl);
										break;
									case 5:
										exception(pc, IRQ_TRAP, EXVEC_TRAP5, regs, mem, ccr, irl);
										break;
									case 6:
										exception(pc, IRQ_TRAP, EXVEC_TRAP6, regs, mem, ccr, irl);
										break;
									case 7:
										exception(pc, IRQ_TRAP, EXVEC_TRAP7, regs, mem, ccr, irl);
										break;
									}
									break;
								}
								case 1: {
									switch (reg_lo) {
									case 0:
										exception(pc, IRQ_TRAP, EXVEC_TRAP8, regs, mem, ccr, irl);
										break;
									case 1:
										exception(pc, IRQ_TRAP, EXVEC_TRAP9, regs, mem, ccr, irl);
										break;
									case 2:
										exception(pc, IRQ_TRAP, EXVEC_TRAP10, regs, mem, ccr, irl);
										break;
									case 3:
										exception(pc, IRQ_TRAP, EXVEC_TRAP11, regs, mem, ccr, irl);
										break;
									case 4:
										exception(pc, IRQ_TRAP, EXVEC_TRAP12, regs, mem, ccr, irl);
										break;
									case 5:
										exception(pc, IRQ_TRAP, EXVEC_TRAP13, regs, mem, ccr, irl);
										break;
									case 6:
										exception(pc, IRQ_TRAP, EXVEC_TRAP14, regs, mem, ccr, irl);
										break;
									case 7:
										exception(pc, IRQ_TRAP, EXVEC_TRAP15, regs, mem, ccr, irl);
										break;
									}
									break;
								}
								case 2: { // LINK
									//An -> -(SP); SP -> An; SP + displacement -> SP
									ea = M68KIO.getEA(pc, index, AN_MODE, reg_lo, regs, 4);
									M68KIO.setEA(pc, index, ADEC_MODE, SP_REG, ea, regs, 4);									
									ea = M68KIO.getEA(pc, index, AN_MODE, SP_REG, regs, 4); //SP
									M68KIO.setEA(pc, index, AN_MODE, reg_lo, ea, regs, 4);									
									// The displacement word is added with its sign, so -8 lowers
									// A7 by eight bytes of frame space.
									ea += ROMData.getWord(index); //displacement
									M68KIO.setEA(pc, index, AN_MODE, SP_REG, ea, regs, 4);										
									index += 2;
									break;
								}
								case 3: { // unlk An
									//An -> SP, then (SP)+ -> An
									M68KIO.setEA(pc, index, AN_MODE, SP_REG, M68KIO.getEA(pc, index, AN_MODE, reg_lo, regs, 4), regs, 4);
									ea = M68KIO.getEA(pc, index, AINC_MODE, SP_REG, regs, 4);
									M68KIO.setEA(pc, index, AN_MODE, reg_lo, ea, regs, 4);									
									break;
								}
								case 4: { // move An -> USP (privileged)
									if (ccr[CC_S] == CC.SET) {
										ea = M68KIO.getEA(pc, index, AN_MODE, reg_lo, regs, 4);
										// USP_REG 8 through AN_MODE addresses regs[16], the saved
										// user stack pointer.
										M68KIO.setEA(pc, index, AN_MODE, USP_REG, ea, regs, 4);									
										
									} else
										exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);															
									break;
								}
								case 5: { // move USP -> An (privileged)
									if (ccr[CC_S] == CC.SET) {
										ea = M68KIO.getEA(pc, index, AN_MODE, USP_REG, regs, 4);
										M68KIO.setEA(pc, index, AN_MODE, reg_lo, ea, regs, 4);		
									} else
										exception(pc, IRQ_PRIV, EXVEC_PRIV, regs, mem, ccr, irl);									
									break;
								}
							} //end switch ea for 0x0e					
						} //end TRAP #x	
						break;
					}
					else if (opmode == 2 || opmode == 3) { //jsr/jmp
						
						// Computes the jsr or jmp target address; it stays REG_INVALID when the
						// address depends on unknown registers.
						jump = M68KIO.getEAddr(pc, index, ea_mode, reg_lo, regs, 4, false);
						//branch to next
						index += M68KIO.eaIdx(ea_mode, reg_lo, 4);
						
						String jumptxt; 
						
						// Only register-based targets (any mode but 7, or mode 7 register 3,
						// pc-relative with index) are recorded in ROMMap.ajump_dest, keyed by pc,
						// as comma-separated "#$hex" targets.
						if (ea_mode != 7 || reg_lo == 3) {
							if (!ROMMap.ajump_dest.containsKey((int) pc)) {
								//newly updated?
								if (jump != REG_INVALID) {
									ROMMap.ajump_dest.put((int)pc, "#$"+Long.toHexString(jump));
								}
								else {
									ROMMap.ajump_dest.put((int)pc, "");
								}
								
							} else if (jump != REG_INVALID && jump >= 0 && jump < rom_length) {
								// On a later visit with a known target, the targets already stored
								// for this pc are read back through ROMMap.parseAJumps so a new
								// one can be appended.
								HashSet<Integer> ajump_addr = new HashSet<Integer>();
								
								final String errors = ROMMap.parseAJumps((int) pc, ajump_addr);
								
								if (!"".equals(errors)) {
									System.err.println(errors);
								}
								
								if (!ajump_addr.contains((int) jump)) {
									jumptxt = ROMMap.ajump_dest.get((int) pc);
									
									// Appends an unseen target: "#$1200" plus target 0x1300
									// becomes "#$1200,#$1300".
									ROMMap.ajump_dest.put((int) pc, jumptxt + ",#$" + Long.toHexString(jump));
								}
								else {
									System.out.println(ajump_addr);
								}
							}
						}
						
						if (opmode == 2) { //jsr
							//CHECK TO SEE THAT STACK HAS RETURN ADDR
							if (jump != REG_INVALID && jump >= MIN_ROM && jump <= rom_length) {
							
								// jsr runs the callee in place through branchsr on the same
								// registers; index stays past the jsr so the caller resumes after
								// the call.
								branchsr(pc, jump, regs, mem, ccr, inftest, recursetest,
										depth, irl);
							}										
							else { //invalid jump
								// An unknown or out-of-range target is handed to
								// M68KErrorCorrect.invalid_branch instead of being followed.
								M68KErrorCorrect.invalid_branch(pc, regs, ccr);
							}
						}
						else { //jmp								
							if (jump != REG_INVALID && jump >= MIN_ROM && jump <= rom_length 
									&& !infloop(pc, jump, regs, mem, ccr, inftest)) {
								// jmp continues at the target only if infloop reports this state
								// as new at this pc; a repeat returns JUMP_FAIL and ends the walk.
								index = jump;
							}
							else { //invalid jump
								index = JUMP_FAIL;
							}
						}
						
						break;						
					}
				}
			}
			break;
		case 0x5:
			// Bits 11-8 hold the condition number that testCondition takes.
			int ccidx = (op >> 8) & 0x0F;
			
			if ((opmode & 3) == 3) {	
				
				if (ea_mode == 1) { //DBcc
					// DBcc displacements count from the extension word's address, pc + 2.
					jump = ROMData.getWord(index) + pc + 2;
										
					index += 2;
					
					// The condition is evaluated first; infloop is called every time, so this
					// visit's state is stored in inftest even when the other checks fail.
					CC cond_met = testCondition(ccidx, ccr);
					boolean infloop_test = infloop(pc, jump, regs, mem, ccr, inftest);
					
					if(regs[reg_lo] != REG_INVALID
							&& cond_met != CC.UNDEF 
							&& jump >= MIN_ROM && jump <= rom_length
							&& !infloop_test) {						
						if (DEBUG) System.out.println(String.format("    DBCC - %s D%d = %X", cond_met, reg_lo, regs[reg_lo]));
						
						// Only a false condition decrements the low word of Dn; it branches until
						// the counter goes from 0 to -1. With 2 it becomes 1 and branches, with 0
						// it becomes 0xFFFF and falls through.
						if (cond_met == CC.CLEAR) {
							short counter = (short) (regs[reg_lo] & 0xffff);
							counter -= 1;
						
							regs[reg_lo] = (regs[reg_lo] & ~0xffffl) | ((long)counter & 0xffff);
							if (counter >= 0) {
								index = jump;
							}
						}		
						
						break;
					}
					else {

						if (DEBUG) { 
							System.out.println("DBCC TEST FAILED - " + (regs[reg_lo] != REG_INVALID) + ", "
								+ (cond_met != CC.UNDEF) + ", " + (jump >= MIN_ROM && jump <= rom_length) + ", "
								+ (!infloop_test));
						}
					
						// With an unknown counter, unknown condition, bad target or repeated
						// state, M68KErrorCorrect is given the branch and the condition number.
						M68KErrorCorrect.invalid_branch(pc, regs, ccr);
						M68KErrorCorrect.setCondition(ccidx, ccr);						
						break;
					}
					
				}
				else { // Scc
					// Scc stores 0x00 or 0xFF in the byte operand, or REG_INVALID when the
					// condition is UNDEF.
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 1);
					
					switch (testCondition(ccidx, ccr)) {
					case UNDEF: //CCR probably unknown
						ea = REG_INVALID;
						break;
					case CLEAR:
						ea = ea & ~0xff;
						break;
					case SET:
						ea = ea |  0xff;
						break;
					}

					//microprocess save
					M68KIO.setEA(pc, index, ea_mode, reg_lo, ea, regs, 1);
					
					index += M68KIO.eaIdx(ea_mode, reg_lo, 1);
				}
				
				break;
			}		
			
			//ADDQ, SUBQ
								
			reg_hi = reg_hi == 0 ? 8 : reg_hi; //0 encodes 8
			// addq/subq: reg_hi holds the quick value 1-8 and opmode bit 2 selects subtraction.
			size = 1;
			switch (opmode & 3) {
				case 0: size = 1; break;
				case 1: size = 2; break;
				case 2: size = 4; break;
			}
			
			ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
			
			if (ea != REG_INVALID) {
				if (opmode < 4) {
					// Address register destinations are adjusted directly with no flag changes, as
					// 68000 addq/subq to An do.
					if (ea_mode == AN_MODE) {
						//addq an
						ea += reg_hi;
					}
					else {
						//microprocess add
						ea = microadd(opmode, reg_hi, ea, ccr);						
					}															
				}
				else {
					// Same split for subq; only the data path goes through microsub and copies C
					// into X.
					if (ea_mode == AN_MODE) {
						//subq an
						ea -= reg_hi;
					}
					else {
						//microprocess sub
						ea = microsub(opmode, reg_hi, ea, ccr);
						
						//adjust X
						ccr[CC_X] = ccr[CC_C];
					}					
				}
				
				//microprocess save
				micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea, ccr);	
			} else {
				//nothing happens..
				ccr[CC_X] = CC.UNDEF;
				// With an unknown operand the destination is left as is and all five condition
				// flags become UNDEF.
				ccr[CC_N] = CC.UNDEF;
				ccr[CC_Z] = CC.UNDEF;
				ccr[CC_V] = CC.UNDEF;
				ccr[CC_C] = CC.UNDEF;
			}			
			// Skips the operand's extension words.
			index += M68KIO.eaIdx(ea_mode, reg_lo, size);
			break;
		case 0x6:
			ccidx = (op >> 8) & 0x0F;
			// The low byte of the opcode is an 8-bit displacement; zero means a 16-bit
			// displacement word follows.
			wext = op & 0x0FF;
			
			if (wext == 0) { //16-bit displacement
				// Word displacement counted from pc + 2, and index steps over that word.
				jump = pc + ROMData.getWord(pc+2) + 2;
				
				index += 2;
			}
			else {
				// For 0x60FE the byte 0xFE is -2, so the target is pc itself.
				jump = pc + ((byte)wext) + 2;
			}
			
			// Condition 0 is bra, 1 is bsr, the rest are Bcc tested through testCondition.
			if (ccidx == 0) { //BRA
				//branch unconditional
				if (jump >= MIN_ROM && jump <= rom_length && !infloop(pc, jump, regs, mem, ccr, inftest)) {
					index = jump;
				}
				else {
					index = BRANCH_FAIL;
				}
			}
			else if (ccidx == 1) { //BSR
				//branch subroutine
				if (jump >= MIN_ROM && jump <= rom_length) {
					// bsr calls the subroutine in place like jsr; execution then continues after
					// the bsr.
					branchsr(pc, jump, regs, mem, ccr, inftest, recursetest,
							depth, irl);								
				}
				else {
					M68KErrorCorrect.invalid_branch(pc, regs, ccr);
				}							
			}
			else {
				// A conditional branch is taken only when the condition is SET, the target is in
				// range and the state is new; CLEAR falls through, and any other outcome goes to
				// M68KErrorCorrect.
				CC cond_met = testCondition(ccidx, ccr);
				
				if (cond_met == CC.SET 
						&& jump >= MIN_ROM && jump <= rom_length
						&& !infloop(pc, jump, regs, mem, ccr, inftest)) {					
					index = jump;
				}
				else if (cond_met != CC.CLEAR) {
					M68KErrorCorrect.invalid_branch(pc, regs, ccr);
					M68KErrorCorrect.setCondition(ccidx, ccr);
				} //else noop
			}
			break;
		case 0x7: //moveq
			// moveq sign-extends its data byte to all 32 bits: 0x70FF sets D0 to 0xFFFFFFFF.
			micromove(pc, index, DN_MODE, reg_hi, regs, 2, (byte)(op & 0xff), ccr);

			ccr[CC_V] = CC.CLEAR;
			ccr[CC_C] = CC.CLEAR;

			break;						
		case 0x9: //SUB
		case 0xd: //ADD
			// Size code 3 is adda/suba: word for opmode 3, long for opmode 7.
			size = 2;
			switch (opmode & 3) {
			case 0: size = 1; break;
			case 1: size = 2; break;
			case 2: size = 4; break;
			case 3: size = opmode > 3 ? 4 : 2; break;				
			}
			
			// opmode 4-6 with mode 0 or 1 are addx/subx; with other modes they are add/sub
			// Dn,<ea>.
			if ((opmode & 3) != 3 && opmode >= 4) {
				if (ea_mode == DN_MODE) { //addx/subx dn
					// addx/subx need both registers and X known; X is added to the source before
					// the add or subtract.
					if (regs[reg_lo] != REG_INVALID && regs[reg_hi] != REG_INVALID &&
							ccr[CC_X] != CC.UNDEF) {
						
						if (block == 0xd) {
							ea = microadd(opmode, regs[reg_lo] + ((ccr[CC_X] == CC.SET ? 1 : 0)), regs[reg_hi], ccr);
						}
						else {
							ea = microsub(opmode, regs[reg_lo] + ((ccr[CC_X] == CC.SET ? 1 : 0)), regs[reg_hi], ccr);
						}
					}
					else { //invalid
						ccr[CC_X] = CC.UNDEF;
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
						ccr[CC_V] = CC.UNDEF;
						ccr[CC_C] = CC.UNDEF;
					}
					
					micromove(pc, index, DN_MODE, reg_hi, regs, opmode, ea, ccr);
				}
				else if (ea_mode == AN_MODE) { //addx/subx -(an)
					// Memory form: the source is read by predecrementing A(reg_lo), and the
					// destination is read by predecrementing A(reg_hi).
					ea = REG_INVALID;
					long ea2;
					
					ea2 = REG_INVALID;
					if (regs[A_IDX+reg_lo] != REG_INVALID) {
						ea = M68KIO.getEA(pc, index, ADEC_MODE, reg_lo, regs, size);							
					}
					if (regs[A_IDX+reg_hi] != REG_INVALID) {
						ea2 = M68KIO.referenceEAddrPointer(pc, index, ADEC_MODE, reg_hi, regs, size, false);							
					}
					if (ea != REG_INVALID && ea2 != REG_INVALID && ccr[CC_X] != CC.UNDEF) {
						if (block == 0xd) {
							ea = microadd(opmode, ea + ((ccr[CC_X] == CC.SET ? 1 : 0)), ea2, ccr);
						}
						else {
							ea = microsub(opmode, ea + ((ccr[CC_X] == CC.SET ? 1 : 0)), ea2, ccr);
						}
					}
					else { //invalid
						ccr[CC_X] = CC.UNDEF;
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
						ccr[CC_V] = CC.UNDEF;
						ccr[CC_C] = CC.UNDEF;
					}
					
					micromove(pc, index, AREF_MODE, reg_lo, regs, opmode, ea, ccr); 
				}
				else {
					// Dn,<ea> form: the result is written back to the memory or register operand.
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
					if (ea != REG_INVALID && regs[reg_hi] != REG_INVALID) {
						if (block == 0xd) {
							ea = microadd(opmode, regs[reg_hi], ea, ccr);
						}
						else {
							ea = microsub(opmode, regs[reg_hi], ea, ccr);
						}
					}
					else { //invalid
						ccr[CC_X] = CC.UNDEF;
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
						ccr[CC_V] = CC.UNDEF;
						ccr[CC_C] = CC.UNDEF;
					}
					
					micromove(pc, index, ea_mode, reg_lo, regs, opmode, ea, ccr);
					
					index += M68KIO.eaIdx(ea_mode, reg_lo, size);
				}
			}
			else { //add.x
				// adda/suba target the address register slot: reg_hi 2 with opmode 7 updates
				// regs[10], A2.
				int reg_idx = reg_hi + ((opmode & 3) == 3 ? A_IDX : 0);
				ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
				if (ea != REG_INVALID && regs[reg_idx] != REG_INVALID) {
					if (reg_idx >= 8) {
						//adda
						if (opmode > 3) {//long
							// Long adda/suba wraps through an int cast and sets no flags.
							regs[reg_idx] = (int) (regs[reg_idx] + (block == 0xd ? ea : -ea));
						}
						else { //word
							// The word form sign-extends the source first, so 0xFFFE adds -2.
							regs[reg_idx] = (int) (regs[reg_idx] + (block == 0xd ? (short) ea : -(short) ea));
						}						
					}
					else {
						if (block == 0xd) {
							micromove(pc, index, DN_MODE, reg_hi, regs, opmode, microadd(opmode, ea, regs[reg_idx], ccr), ccr);
						}
						else {
							micromove(pc, index, DN_MODE, reg_hi, regs, opmode, microsub(opmode, ea, regs[reg_idx], ccr), ccr);
						}

					}
					
					
				}
				else { //invalid
					// An unknown operand makes the destination unknown; flags change only for data
					// registers, since adda/suba leave them alone.
					M68KIO.invalidate(reg_idx, regs); //invalidate destination register						
					
					if (reg_idx < 8) {
						ccr[CC_X] = CC.UNDEF;
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
						ccr[CC_V] = CC.UNDEF;
						ccr[CC_C] = CC.UNDEF;
					}
				}
				
				index += M68KIO.eaIdx(ea_mode, reg_lo, size);
			}
			
			break;
		case 0xa: //line A
			exception(pc, IRQ_ALINE, EXVEC_ALINE, regs, mem, ccr, irl);
			break;
		case 0xb: //CMP/EOR	
			size = 1;
			switch (opmode & 3) {
			case 0: size = 1; break;
			case 1: size = 2; break;
			case 2: size = 4; break;
			case 3: size = opmode > 3 ? 4 : 2; break;
			}
			
			if ((opmode & 3) != 3 && opmode >= 4) {
				// cmpm reads both (An)+ operands, moving both registers on, and sets only N Z V C.
				if (ea_mode == 1) { //cmpm
					long ea2 = REG_INVALID;
					
					ea = REG_INVALID;
					if (regs[A_IDX+reg_lo] != REG_INVALID) {
						ea = M68KIO.getEA(pc, index, AINC_MODE, reg_lo, regs, size);							
					}
					if (regs[A_IDX+reg_hi] != REG_INVALID) {
						ea2 = M68KIO.getEA(pc, index, AINC_MODE, reg_hi, regs, size);							
					}
									
					if (ea != REG_INVALID && ea2 != REG_INVALID) {
						microsub(opmode, ea, ea2, ccr);
					}
					else { //invalid
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
						ccr[CC_V] = CC.UNDEF;
						ccr[CC_C] = CC.UNDEF;
					}								
				}
				else {
					//eor dn, <ea>
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
					// eor Dn,<ea> writes the XOR result; with either side unknown nothing is
					// written and N, Z become UNDEF.
					if (regs[reg_hi] != REG_INVALID && ea != REG_INVALID) {
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, regs[reg_hi] ^ ea, ccr);
					}
					else { //invalid
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
					} 
					
					ccr[CC_V] = CC.CLEAR;
					ccr[CC_C] = CC.CLEAR;
					
					index += M68KIO.eaIdx(ea_mode, reg_lo, size);
				}										
			}
			else { //cmp.x
				//cmp cmpa
				ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);					
				
				// cmp and cmpa subtract the operand from the register through microsub for flags
				// only; X is not touched.
				if (ea != REG_INVALID && regs[reg_hi + ((opmode & 3) == 3 ? A_IDX : 0)] != REG_INVALID) {							
					microsub(opmode, ea, regs[reg_hi + ((opmode & 3) == 3 ? A_IDX : 0)], ccr);
				}
				else { //invalid
					ccr[CC_N] = CC.UNDEF;
					ccr[CC_Z] = CC.UNDEF;
					ccr[CC_V] = CC.UNDEF;
					ccr[CC_C] = CC.UNDEF;
				}
				
				index += M68KIO.eaIdx(ea_mode, reg_lo, size);
			}
			
			break;
		case 0x8: //OR
		case 0xc: //AND
			// For and/or, opmode 4-7 means Dn is the source and the operand is the destination.
			boolean dir = opmode >= 4;
			
			if (opmode == 4) {
				// abcd/sbcd compute no result: the -(An) form only lowers each known address
				// register by one and records it with M68KIO.addOffset, the Dn form makes the
				// destination register unknown.
				if (ea_mode < 2) { //sbcd/abcd
					if (ea_mode != DN_MODE) {
						if (regs[A_IDX+reg_lo] != REG_INVALID) {
							regs[A_IDX+reg_lo] -= 1;
							M68KIO.addOffset(pc, regs[A_IDX+reg_lo]);
						}
						if (regs[A_IDX+reg_hi] != REG_INVALID) {
							regs[A_IDX+reg_hi] -= 1;
							M68KIO.addOffset(pc, regs[A_IDX+reg_hi]);
						}
					}
					else { //invalidate for now?
						M68KIO.invalidate(reg_hi, regs);
					}
					
					ccr[CC_X] = CC.UNDEF;
					ccr[CC_N] = CC.UNDEF;
					ccr[CC_Z] = CC.UNDEF;
					ccr[CC_V] = CC.UNDEF;
					ccr[CC_C] = CC.UNDEF;
					break;
				}
			}

			// Size code 3 is multiply (block 0xC) or divide (block 8): opmode 3 unsigned, 7
			// signed, with a 16-bit source.
			if ((opmode & 3) == 3) {
				//divu / divs / mulu / muls
				long source = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
				long dest = regs[reg_hi];
				
				index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
				
				// A zero divisor raises the divide-by-zero exception, and Dn is left unchanged.
				if (source == 0 && block != 0x0c) { //signal exception
					exception(pc, IRQ_DIVZ, EXVEC_DIVZ, regs, mem, ccr, irl);
				}
				else if (source == REG_INVALID || dest == REG_INVALID) {
					M68KIO.setEA(pc, index, DN_MODE, reg_hi, REG_INVALID, regs, 4);
					
					ccr[CC_N] = CC.UNDEF;
					ccr[CC_Z] = CC.UNDEF;
					ccr[CC_V] = CC.UNDEF;
				} else {
					if (block != 0x0c) { //divs/divu														
						long div; 
						long rem; 
						
						if (!dir) {//divu
							// divu divides the unsigned 32-bit Dn by the 16-bit source: 0x00010005
							// / 2 gives quotient 0x8002, remainder 1, stored as 0x00018002.
							div = (dest & 0x0FFFFffffl) / (source & 0x0FFFF);
							rem = (dest & 0x0FFFFffffl) % (source & 0x0FFFF);
							
							div &= 0x0FFFFl;
							rem &= 0x0FFFFl;
						}
						else {
							// divs truncates toward zero and the remainder takes the dividend's
							// sign: -7 / 2 gives -3 remainder -1.
							div = (int)dest / (short) source;
							rem = (int)dest % (short) source;
						}
						
						// A quotient above 0xFFFF sets V and leaves Dn as it was.
						if (div > 0x0FFFF) { //overflow
							ccr[CC_N] = CC.UNDEF;
							ccr[CC_Z] = CC.UNDEF;
							ccr[CC_V] = CC.SET;
						}
						else {
							// The remainder goes in the upper word and the quotient in the lower.
							ea = (rem << 16) & 0xFFFF0000l | (div & 0x0FFFFl);
							micromove(pc, index, DN_MODE, reg_hi, regs, 2, ea, ccr);
							
							ccr[CC_V] = CC.CLEAR;
						}					
					}
					else { //mulu/muls
						if (!dir) {
							// mulu multiplies the two low words unsigned into 32 bits: 0xFFFF *
							// 0xFFFF = 0xFFFE0001.
							long result = ((source & 0xffff) * (dest & 0xffff));
										
							micromove(pc, index, DN_MODE, reg_hi, regs, 2, result & 0xffffffffl, ccr);
													
							ccr[CC_V] = result > 0xffffffffl ? CC.SET : CC.CLEAR;
						}
						else {
							// muls multiplies the sign-extended low words; the int product is
							// stored as a 32-bit long.
							int result = (short)source * (short)dest;
							
							micromove(pc, index, DN_MODE, reg_hi, regs, 2, result, ccr);
							ccr[CC_V] = Math.abs(result) > Math.abs(result) ? CC.SET : CC.CLEAR;
						}						
					}					
				}

				// C is cleared after every multiply and divide path, including the exception and
				// unknown-operand cases.
				ccr[CC_C] = CC.CLEAR;
			}
			else if (block == 0x0c && opmode > 4 && ea_mode < 2) { 
				//exg ryx,rz
				switch (op & 0xF8) {
					// exg: bits 7-3 tell the register kinds: 0x48 swaps two address registers,
					// 0x88 a data and an address register. exg d1,a2 (0xC38A) gives 0x88, so slot
					// 1 trades with slot 10.
					case 0x48: reg_hi += 8; reg_lo += 8; break;
					case 0x88: reg_lo += 8; break;
				}
				long temp = regs[reg_hi];
				regs[reg_hi] = regs[reg_lo];
				regs[reg_lo] = temp;
				
				break;
			}
			else {
				//and.x / or.x
				size = 1;
				switch (opmode & 3) {
				case 0: size = 1; break;
				case 1: size = 2; break;
				case 2: size = 4; break;
				}
				
				// <ea>,Dn form: an unknown result makes Dn unknown and N, Z UNDEF.
				if (!dir) { //ea,dn							
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
					index += M68KIO.eaIdx(ea_mode, reg_lo, size);
					
					if (regs[reg_hi] != REG_INVALID && ea != REG_INVALID) {
						if (block == 0x0c) {
							micromove(pc, index, DN_MODE, reg_hi, regs, opmode, regs[reg_hi] & ea, ccr);
						}
						else {
							micromove(pc, index, DN_MODE, reg_hi, regs, opmode, regs[reg_hi] | ea, ccr);
						}					
					}
					else { //invalidate
						M68KIO.invalidate(reg_hi, regs);
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
					}						
				}
				else { //dn,ea
					ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, size);
					index += M68KIO.eaIdx(ea_mode, reg_lo, size);
					
					if (regs[reg_hi] != REG_INVALID && ea != REG_INVALID) {
						long result;
						
						if (block == 0x0c) {
							result = regs[reg_hi] & ea;
						}
						else {
							result = regs[reg_hi] | ea;
						}		
						
						micromove(pc, index, ea_mode, reg_lo, regs, opmode, result, ccr);
					}
					else {
						//the invalid result is not written to the destination
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;
					}						
				}
				
				ccr[CC_V] = CC.CLEAR;
				ccr[CC_C] = CC.CLEAR;
			}
			
			break;
		case 0xe: //shift/rotate
			
			//register shifts
			//X: set according to the last bit shifted out of the operand
			//C: set according to the last bit shifted out of the operand; if count is 0, C bit cleared
			//N: set of MSB of result
			//Z: Z bit is set if the result equals 0
			long shift = 1;
			// Opcode bit 8 gives the direction: set for left (action 0-3: asl, lsl, roxl, rol),
			// clear for right (4-7: asr, lsr, roxr, ror).
			int action_idx = (op & 0x100) != 0 ? 0 : 4;

			if ((opmode & 3) == 3) { //memory shift
				// The memory form shifts one word by one bit, and its type sits in reg_hi.
				action_idx += reg_hi; //shift type
				ea = M68KIO.getEA(pc, index, ea_mode, reg_lo, regs, 2);
				index += M68KIO.eaIdx(ea_mode, reg_lo, 2);
			}
			else {
					//immediate count 1-8 or count in register
					//ea_mode holds the shift type
					action_idx += ea_mode & 3;
					
					// Bit 5 of the opcode (ea_mode bit 2) chooses the count: an immediate 1-8 (0
					// encodes 8) or a data register's value.
					if (ea_mode < 4) {
						shift = (reg_hi == 0 ? 8 : reg_hi);						
					}
					else if (regs[reg_hi] != REG_INVALID) {
						// Register counts take the absolute value modulo 64, so -3 gives 3 and 70
						// gives 6.
						shift = Math.abs(regs[reg_hi]);
						shift = shift % 64;
					} else {
						shift = REG_INVALID;
					}
					// Register forms shift the data register numbered by reg_lo.
					ea = regs[reg_lo]; //shift this regs contents
			}
					
			if (shift != REG_INVALID && ea != REG_INVALID) { //process
				// x_bit is the bit just above the operand width, so after a left shift it holds
				// the last bit shifted out: byte 0x81 shifted left once is 0x102, and bit 256 sets
				// C.
				long mask = 0xffff;
				long x_bit = 0x8000;
				
				switch (opmode & 3) {
				case 0: mask = 0xff; x_bit = 256; break;
				case 1: mask = 0xffff; x_bit = 65536; break;
				case 2: mask = 0xffffffffl; x_bit = 0x100000000l; break;
				}				
				
				switch (action_idx) {
				case 0: //ASL #n,dn
					if (shift != 0) {
						long mask2 = 0xffffffffffffffffl;
						switch (opmode & 3) {
						case 0: mask = 0xffffffffffffff00l >> shift; break;
						case 1: mask = 0xffffffffffff0000l >> shift; break;
						case 2: mask = 0xffffffff00000000l >> shift; break;
						}
						
						long delta = ea & mask2;		
						
						ccr[CC_V] = delta != mask2 && delta != 0 ? CC.SET : CC.CLEAR;
					}
					
					// The shift runs on the full long; bits above the operand width are cut off
					// when micromove stores the result at the operand size.
					ea <<= shift;

					if (shift == 0) {
						ccr[CC_V] = CC.CLEAR;
						ccr[CC_C] = CC.CLEAR;
					} else {
						ccr[CC_C] = (ea & x_bit) != 0 ? CC.SET : CC.CLEAR;
						ccr[CC_X] = ccr[CC_C];		
					}
					
					break;
				case 1: //LSL #n,dn
					
					// lsl always clears V; C and X come from the bit above the width, and a zero
					// count clears C and keeps X.
					ea <<= shift;
					ccr[CC_V] = CC.CLEAR;

					if (shift == 0) {
						ccr[CC_C] = CC.CLEAR;
					} else {
						ccr[CC_C] = (ea & x_bit) != 0 ? CC.SET : CC.CLEAR;						
						ccr[CC_X] = ccr[CC_C];		
					}					
					
					break;
				case 2: //ROXL #n,dn
					ccr[CC_V] = CC.CLEAR;
					
					if (shift == 0) {
						ccr[CC_C] = CC.CLEAR;
						break;
					}
					else if (ccr[CC_X] == CC.UNDEF) {
						// roxl with X unknown gives no result: the register becomes unknown and N,
						// Z and C become UNDEF.
						shift = REG_INVALID;
						ea = REG_INVALID;
						
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;							
						ccr[CC_C] = CC.UNDEF;
					}							
					else {
						// The rotation is done over the operand width plus one bit for X (9, 17 or
						// 33 bits), and the operand is first masked to its width.
						int rotate_key = 9;
						switch (opmode & 3) {
						case 0: rotate_key = 9; ea &= 0xff; break;
						case 1: rotate_key = 17; ea &= 0xffff; break;
						case 2: rotate_key = 33; ea &= 0xffffffffl; break;
						}
						
						// X is placed in bit 0 below the operand and the extended value rotated by
						// the count modulo that width; bit 0 then becomes the new X and C and is
						// shifted off.
						ea = ((ea << 1) + (ccr[CC_X] == CC.SET ? 1 : 0));
						ea = ((ea << (shift % rotate_key)) | (ea >>> (rotate_key - (shift % rotate_key))));
						
						ccr[CC_X] = (ea & 1) != 0 ? CC.SET : CC.CLEAR;
						ea >>>= 1;
						ccr[CC_C] = ccr[CC_X];
					}						
					
					break;
				case 3: //ROL #n,dn
					ccr[CC_V] = CC.CLEAR;
					
					if (shift == 0) {
						ccr[CC_C] = CC.CLEAR;
						break;
					}
					
					// rol keeps the bits above a byte or word operand; a long result with bit 31
					// set is sign-extended to a negative long.
					long upper = ea;
					
					switch (opmode & 3) {
					case 0: ea = ea & 0xff; ea = ((ea << (shift % 8)) | (ea >>> (8 - (shift % 8)))); ea = (upper & 0xffffff00) | (ea & 0xff); break; //8 bit
					case 1: ea = ea & 0xffff; ea = ((ea << (shift % 16)) | (ea >>> (16 - (shift % 16)))); ea = (upper & 0xffff0000) | (ea & 0xffff); break; //16 bit
					case 2: ea = ea & 0xffffffffl; ea = ((ea << (shift % 32)) | (ea >>> (32 - (shift % 32)))); if (ea >= 0x80000000l) {ea |= 0xffffffff00000000l;} break; //32 bit
					}
					
					//TODO: X is cleared if shift is 0
					ccr[CC_C] = (ea & 1) != 0 ? CC.SET : CC.CLEAR;
					
					break;
				case 4: //ASR #n,dn
					// Only the operand's bits shift, with its own sign bit.
					ea = (opmode & 3) == 0 ? (byte) ea : (opmode & 3) == 1 ? (short) ea : (int) ea;
					ccr[CC_V] = CC.CLEAR;
					
					if (shift == 0) {
						ccr[CC_C] = CC.CLEAR;
					} else {
						// C is the last bit shifted out, bit shift - 1 of the operand: 0x05
						// shifted right once sets C from bit 0.
						ccr[CC_C] = ((ea >> (shift - 1)) & 1) == 1 ? CC.SET : CC.CLEAR;
						ccr[CC_X] = ccr[CC_C];
					}
					
					ea >>= shift;
					
					break;
				case 5: //LSR #n,dn
					ea &= mask; // only the operand's bits shift
					ccr[CC_V] = CC.CLEAR;
					
					if (shift == 0) {
						ccr[CC_C] = CC.CLEAR;
					} else {
						// The same bit test, done after masking to the operand width so no higher
						// register bits enter the result.
						ccr[CC_C] = ((ea >> (shift - 1)) & 1) == 1 ? CC.SET : CC.CLEAR;
						ccr[CC_X] = ccr[CC_C];
					}
					
					ea >>>= shift;
						
					break;
				case 6: //ROXR #n,dn
					ccr[CC_V] = CC.CLEAR;

					if (shift == 0) {
						ccr[CC_C] = CC.CLEAR;
						break;
					}
					else if (ccr[CC_X] == CC.UNDEF) {
						shift = REG_INVALID;
						ea = REG_INVALID;
						
						ccr[CC_N] = CC.UNDEF;
						ccr[CC_Z] = CC.UNDEF;	
						ccr[CC_C] = CC.UNDEF;
					}
					else {
						// roxr uses the same widened layout as roxl but rotates the other way.
						int rotate_key = 9;
						switch (opmode & 3) {
						case 0: rotate_key = 9; break;
						case 1: rotate_key = 17; break;
						case 2: rotate_key = 33; break;
						}
						
						ea = ((ea << 1) + (ccr[CC_X] == CC.SET ? 1 : 0));
						ea = ((ea >>> (shift % rotate_key)) | (ea << (rotate_key - (shift % rotate_key))));
						
						ccr[CC_X] = (ea & 1) != 0 ? CC.SET : CC.CLEAR;
						ea >>>= 1;
						ccr[CC_C] = ccr[CC_X];
					}						
					
					break;	
				case 7: //ROR #n,dn
					ccr[CC_V] = CC.CLEAR;
					
					if (shift == 0) {
						ccr[CC_C] = CC.CLEAR;
						
						break;
					}
					
					// ror sets C from the top bit of the rotated operand, which is the last bit
					// rotated out.
					upper = ea;
					
					switch (opmode & 3) {
					case 0: ea = ea & 0xff; ea = ((ea >> (shift % 8)) | (ea << (8 - (shift % 8)))); ea = (upper & 0xffffff00) | (ea & 0xff); ccr[CC_C] = (ea & 0x80) != 0 ? CC.SET : CC.CLEAR; break; //8 bit
					case 1: ea = ea & 0xffff; ea = ((ea >> (shift % 16)) | (ea << (16 - (shift % 16)))); ea = (upper & 0xffff0000) | (ea & 0xffff); ccr[CC_C] = (ea & 0x8000) != 0 ? CC.SET : CC.CLEAR;break; //16 bit 
					case 2: ea = ea & 0xffffffffl; ea = ((ea >> (shift % 32)) | (ea << (32 - (shift % 32)))); if (ea >= 0x80000000l) {ea |= 0xffffffff00000000l;} ccr[CC_C] = (ea & 0x80000000l) != 0 ? CC.SET : CC.CLEAR;	break; //32 bit
					}
					
					// Prints each ROR.
					if (action_idx == 3 || action_idx == 7) {
						System.out.println("ROTATE");
						System.out.println(String.format("INPUT: %08X --> %08X | %08X", upper, upper << (shift % 32), upper >>> (32 - (shift % 32))));	
						System.out.println(String.format("RESULT: %08X", ea));
					}
					
					break;
				}
				
				// Memory results are stored as a word (size code 1); register results use the
				// instruction's own size code.
				if ((opmode & 3) == 3) { //memory
					micromove(pc, index, ea_mode, reg_lo, regs, 1, ea, ccr);
				}
				else {
					micromove(pc, index, DN_MODE, reg_lo, regs, opmode, ea, ccr);
				}
			}
			else {
				// Without a known count or operand the destination becomes unknown, and N and Z
				// become UNDEF.
				if ((opmode & 3) == 3) { //memory
					micromove(pc, index, ea_mode, reg_lo, regs, 1, REG_INVALID, ccr);
				}
				else {
					micromove(pc, index, DN_MODE, reg_lo, regs, opmode, REG_INVALID, ccr);
				}
				
				// A zero count with an unknown operand clears V; C is also cleared unless reg_hi
				// is 2.
				if (shift == 0) {
					ccr[CC_V] = CC.CLEAR;
					if (reg_hi != 2) {
						ccr[CC_C] = CC.CLEAR;
					}
					else {
						ccr[CC_C] = CC.UNDEF;
					}
				}
				else {
					if (reg_hi != 3) {
						ccr[CC_X] = CC.UNDEF;
					}
					if (action_idx != 0) { //only asl can set V
						ccr[CC_V] = CC.CLEAR;
					}
					else {
						ccr[CC_V] = CC.UNDEF;
					}
				}
				
				ccr[CC_N] = CC.UNDEF;
				ccr[CC_Z] = CC.UNDEF;	
			}
			
			break;		
		case 0x0F: //line F		
			exception(pc, IRQ_FLINE, EXVEC_FLINE, regs, mem, ccr, irl);
			break;
		default: //illegal instructions 
			exception(pc, IRQ_INVOP, EXVEC_INVOP, regs, mem, ccr, irl);
			break;
		}
		
		//check next instruction to see if it exists after parsing
		long next_index = ROMData.nextM68KIndex((int)pc);
		// Length check for non-branch instructions: an in-range index must equal the
		// disassembler's next address or pc; otherwise the instruction is printed and the JVM
		// exits with status 1.
		if (jump == REG_INVALID //jmp failures
				&& index >= 0 && index <= rom_length
				&& index != next_index
				&& index != pc) { 
			System.out.println(String.format("invalid index %06X vs %06x for instruction (%06X): '%s'", 
					index, next_index, pc, ROMData.getM68K(pc)));
			
			System.exit(1);
		}
		
		if(DEBUG) debugPrint(pc, regs, mem, ccr, irl);
		
		// Returning its own pc prints the state with tracing forced on, then restores the flag;
		// branchsr treats such a return as the end of its loop.
		if (pc == index) {
			boolean old_debug = DEBUG;
			
			DEBUG = true;
			
			System.out.println("LOOP BACK ON PC");
			debugPrint(pc, regs, mem, ccr, irl);
			
			DEBUG = old_debug;
		}
		
		return index;
	}
	private static final int getBCD(long value) {
		int bcd = (int) ((value >> 8) % 10  + value % 10);
		
		return bcd;
	}
	private static final long toBCD(long value) {
		long bcd = (value / 10) % 10 << 8 | value % 10;
		
		return bcd & 0xFF;
	}
	/**
	 * clr clears only the operand's width of a known value, so D1 = 0x12345678 after clr.w holds
	 * 0x12340000; an unknown value becomes 0. Flags are always N 0, Z 1, V 0, C 0.
	 */
	private static long clear(long pc, long index, int opmode, int eamode, int reg, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1;
		long mask = 0;
		
		switch (opmode & 3) {
		// The int literals sign-extend when widened to long, so the byte and word masks keep every
		// bit above the operand.
		case 0x00: size = 1; mask = 0xffffff00; break;
		case 0x01: size = 2; mask = 0xffff0000; break;
		case 0x02: size = 4; mask = 0x00000000; break;						
		}						
			
		long result = M68KIO.getEA(pc, index, eamode, reg, regs, size);						
		
		if (result == REG_INVALID) {
			result = 0;
		} else {
			result = result & mask;
		}

		M68KIO.setEA(pc, index, eamode, reg, result, regs, size);
		
		ccr[CC_N] = CC.CLEAR;
		ccr[CC_Z] = CC.SET;
		ccr[CC_V] = CC.CLEAR;
		ccr[CC_C] = CC.CLEAR;
		
		index += M68KIO.eaIdx(eamode, reg, size);
		
		return index;
	}	
	/**
	 * not XORs the operand with its width mask and sets N and Z from the result: byte 0x0F becomes
	 * 0xF0 with N SET. An unknown value is left unwritten and N, Z become UNDEF.
	 */
	private static long not(long pc, long index, int opmode, int eamode, int reg, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1;
		
		//modifies ccr flags
		
		switch (opmode & 3) {
		case 0: size = 1; break;
		case 1: size = 2; break;
		case 2: size = 4; break;						
		}						
		long result = M68KIO.getEA(pc, index, eamode, reg, regs, size);
		
		if (result != REG_INVALID) {
		
			switch (opmode & 3) {
			case 0: result ^= 0xff; ccr[CC_N] = (result & 0x80) != 0 ? CC.SET : CC.CLEAR; ccr[CC_Z] = (result & 0x0ff) == 0 ? CC.SET : CC.CLEAR; break;
			case 1: result ^= 0xffff; ccr[CC_N] = (result & 0x8000) != 0 ? CC.SET : CC.CLEAR; ccr[CC_Z] = (result & 0x0ffff) == 0 ? CC.SET : CC.CLEAR; break;
			case 2: result ^= 0xffffffffl; ccr[CC_N] = (result & 0x80000000l) != 0 ? CC.SET : CC.CLEAR; ccr[CC_Z] = (result & 0x0ffffffffl) == 0 ? CC.SET : CC.CLEAR; break;						
			} //processed, now save!
	
			
			M68KIO.setEA(pc, index, eamode, reg, result, regs, size);
		}
		else {
			ccr[CC_N] = CC.UNDEF;
			ccr[CC_Z] = CC.UNDEF;
		}
		
		ccr[CC_V] = CC.CLEAR;
		ccr[CC_C] = CC.CLEAR;
		
		index += M68KIO.eaIdx(eamode, reg, size);
		
		return index;
	}	
	private static long neg(long pc, long index, int opmode, int eamode, int reg, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1;
		long result = 0;
		
		//modifies ccr flags
		
		switch (opmode & 3) {
		case 0: size = 1; break;
		case 1: size = 2; break;
		case 2: size = 4; break;						
		}						
			
		result = M68KIO.getEA(pc, index, eamode, reg, regs, size);
		
		if (result != REG_INVALID) {
		
			// neg computes 0 - operand through microsub and copies C into X: byte 0x01 becomes
			// 0xFF with N and C SET.
			micromove(pc, index, eamode, reg, regs, opmode, microsub(opmode, result, 0, ccr), ccr);
			ccr[CC_X] = ccr[CC_C];
		}
		else {
			ccr[CC_X] = CC.UNDEF;
			ccr[CC_N] = CC.UNDEF;
			ccr[CC_Z] = CC.UNDEF;
			ccr[CC_V] = CC.UNDEF;
			ccr[CC_C] = CC.UNDEF;
		}
		
		index += M68KIO.eaIdx(eamode, reg, size);
		return index;
	}
	/**
	 * negx subtracts the operand plus X from zero; with X or the operand unknown the destination
	 * becomes unknown and X N Z V C become UNDEF.
	 */
	private static long negx(long pc, long index, int opmode, int eamode, int reg, long[] regs, CC[] ccr, byte[] mem) {
		int size = 1;
		long result = 0;
		
		//modifies ccr flags
		
		switch (opmode & 3) {
		case 0: size = 1; break;
		case 1: size = 2; break;
		case 2: size = 4; break;						
		}						
			
		result = M68KIO.getEA(pc, index, eamode, reg, regs, size);
		
		if (ccr[CC_X] != CC.UNDEF && result != REG_INVALID) {
			CC z = ccr[CC_Z];
			
			micromove(pc, index, eamode, reg, regs, opmode, 
					microsub(opmode, result + ((ccr[CC_X] == CC.SET ? 1 : 0)), 0, ccr), ccr);
			
			ccr[CC_X] = ccr[CC_C];
			// Z can only stay SET if it was SET before and the new result is zero, which lets
			// multi-word negations carry Z across their words.
			ccr[CC_Z] = z == CC.SET && ccr[CC_Z] == CC.SET ? CC.SET : CC.CLEAR;
		}
		else {
			M68KIO.setEA(pc, index, eamode, reg, REG_INVALID, regs, size);
			
			ccr[CC_X] = CC.UNDEF;
			ccr[CC_N] = CC.UNDEF;
			ccr[CC_Z] = CC.UNDEF;
			ccr[CC_V] = CC.UNDEF;
			ccr[CC_C] = CC.UNDEF;
		}
		
		index += M68KIO.eaIdx(eamode, reg, size);
		return index;
	}
	
	/**
	 * Adds two values at the width chosen by opmode & 3 and sets N Z V C but never X; callers set
	 * X where needed. Either operand unknown returns REG_INVALID with those four flags UNDEF.
	 */
	public static long microadd(int opmode, long src, long dest, CC[] ccr) {
		long result = REG_INVALID;		
		
		long size_mask = 0xffff;
		long neg_bit = 0x8000;
		
		if (src != REG_INVALID && dest != REG_INVALID) {
			switch (opmode & 3) {
			case 0: size_mask = 0x0ff; neg_bit = 0x80; break;			
			case 1: size_mask = 0x0ffff; neg_bit = 0x8000; break;
			case 2: size_mask = 0x0ffffffffl; neg_bit = 0x80000000l; break;
			}
			
			// The sum is not truncated: 0xFF + 0x01 at byte size returns 0x100, and micromove
			// keeps only the low byte.
			result = (dest & size_mask) + (src & size_mask);
			
			boolean rmsb = (result & neg_bit) != 0;			
			boolean smsb = (src & neg_bit) != 0;
			boolean dmsb = (dest & neg_bit) != 0;
			
			ccr[CC_N] = rmsb ? CC.SET : CC.CLEAR;
			ccr[CC_Z] = (result & size_mask) == 0 ? CC.SET : CC.CLEAR;
			// Byte 0x7F + 0x01 = 0x80: both inputs positive and the result negative sets V, and
			// with neither input sign set and the result sign set, C stays CLEAR.
			ccr[CC_V] = (smsb && dmsb && !rmsb) || (!smsb && !dmsb && rmsb) ? CC.SET : CC.CLEAR;
			ccr[CC_C] = (smsb && dmsb) || ((!rmsb && dmsb) || (smsb && !rmsb)) ? CC.SET : CC.CLEAR;
		} 
		else {
			ccr[CC_N] = CC.UNDEF;
			ccr[CC_Z] = CC.UNDEF;
			ccr[CC_V] = CC.UNDEF;
			ccr[CC_C] = CC.UNDEF;
		}		
		
		return result;
	}
	
	/**
	 * Computes dest - src at the width chosen by opmode & 3 and sets N Z V C like microadd; cmp,
	 * cmpi, cmpm, sub and neg all go through here.
	 */
	public static long microsub(int opmode, long src, long dest, CC[] ccr) {
		long result = REG_INVALID;
		
		long size_mask = 0xffff;
		long neg_bit = 0x8000;
		
		if (DEBUG) System.out.println(String.format("Subtracting %X - %X", dest, src));
		
		if (src != REG_INVALID && dest != REG_INVALID) {
			switch (opmode & 3) {
			case 0: size_mask = 0x0ff; neg_bit = 0x80; break;			
			case 1: size_mask = 0x0ffff; neg_bit = 0x8000; break;
			case 2: size_mask = 0x0ffffffffl; neg_bit = 0x80000000l; break;
			}						
			
			// The difference of the masked operands may be negative: byte 0x10 - 0x20 is -0x10,
			// whose bit 7 sets N, and a set result sign with a clear dest sign sets C as a borrow.
			result = (dest & size_mask) - (src & size_mask);
			
			boolean rmsb = (result & neg_bit) != 0; //negative?
			boolean smsb = (src & neg_bit) != 0;
			boolean dmsb = (dest & neg_bit) != 0;
			
			ccr[CC_N] = rmsb ? CC.SET : CC.CLEAR;
			ccr[CC_Z] = (result) == 0 ? CC.SET : CC.CLEAR;
			ccr[CC_V] = rmsb == smsb && smsb != dmsb ? CC.SET : CC.CLEAR;
			// C means borrow: set when the source sign is set and the dest sign is not, or the
			// result sign is set while the dest sign is not, or both the source and result signs
			// are set.
			ccr[CC_C] = (smsb && !dmsb) || (rmsb && !dmsb) || (smsb && rmsb) ? CC.SET : CC.CLEAR;
		} else {
			ccr[CC_N] = CC.UNDEF;
			ccr[CC_Z] = CC.UNDEF;
			ccr[CC_V] = CC.UNDEF;
			ccr[CC_C] = CC.UNDEF;
		}
		
		if (DEBUG) System.out.println(String.format("    Thus %X - %X = %X", dest, src, result));
		
		return result;
	}
	
	//ea_mode is destination, to_store is input
	private static void micromove(long pc, long index, int ea_mode, int reg, long[] regs, int opmode, long to_store, CC[] ccr) {
		
		// The size code comes from opmode & 3: 0 byte, 1 word, 2 long. A Dn or An destination is
		// read first so a byte or word store can merge into its upper bits. If its current value
		// is unknown, the whole register is written. An unknown value makes the register unknown.
		int size = 1;
		long result = REG_INVALID;
		
		switch (opmode & 3) {
		case 0: size = 1; break;
		case 1: size = 2; break;
		case 2: size = 4; break;
		}
		
		// Only register destinations are read back; memory destinations start unknown and are
		// written at the operand size.
		if (ea_mode < 2) {
			result = M68KIO.getEA(pc, index, ea_mode, reg, regs, size); //TODO: is a redundant operation?
		}
		//an unknown register destination is written whole
		if (result == REG_INVALID && ea_mode < 2) {
			size = 4;
		}

		if (to_store == REG_INVALID) {
			if (DEBUG) System.out.println("INVALID MOVE");
			result = REG_INVALID;
		} else {
			switch (opmode & 3) {
			case 0: 
				// A known data register or memory value keeps its upper bytes: storing 0xAA into
				// D2 = 0x11223344 gives 0x112233AA. An address register destination is always
				// sign-extended instead.
				if (result != REG_INVALID && ea_mode != 1) {
					result = (result & 0xffffff00) | (to_store & 0xff);
				}
				//otherwise sign-extend
				else {
					result = (byte) to_store;
				}
								
				//n and z not set for an
				if (ea_mode != 1) {
					ccr[CC_N] = (result & 0x80) != 0 ? CC.SET : CC.CLEAR;
					ccr[CC_Z] = ((result & 0x0ff) == 0) ? CC.SET : CC.CLEAR;
				}
				
				break;
			case 1: 
				if (result != REG_INVALID && ea_mode != 1) {
					result = (result & 0xffff0000) | (to_store & 0xffff);
				}
				//otherwise sign-extend
				else {
					result = (short) to_store;
				}
				
				//n and z not set for an
				if (ea_mode != 1) {
					ccr[CC_N] = (result & 0x8000) != 0 ? CC.SET : CC.CLEAR;
					ccr[CC_Z] = ((result & 0x0ffff) == 0) ? CC.SET : CC.CLEAR;
				}
				
				break;
			case 2: 
				// Long stores go through an int cast, so 0xFFFFFFFF is held as -1.
				result  = (int) to_store;
				
				//n and z not set for an
				if (ea_mode != 1) {
					ccr[CC_N] = (result & 0x80000000l) != 0 ? CC.SET : CC.CLEAR;
					ccr[CC_Z] = ((result & 0x0ffffffffl) == 0) ? CC.SET : CC.CLEAR;
				}
				break;
			}
			
			
		}
		
		M68KIO.setEA(pc, index, ea_mode, reg, result, regs, size);
		
		// Register stores must read back exactly as computed; otherwise the values are printed and
		// the JVM exits.
		if (ea_mode == DN_MODE && regs[reg] != result) {
			
			System.out.println("FAIL MICROMOVE Dn!");
			System.out.println(String.format("ea  = %08X", result & 0xffffffffffffffffl));
			System.out.println(String.format("reg = %08X", regs[reg] & 0xffffffffffffffffl));
			System.exit(0);
		}
		else if (ea_mode == AN_MODE && regs[A_IDX+reg] != result) {
			
			System.out.println("FAIL MICROMOVE An!");
			System.out.println(String.format("ea  = %08X", result & 0xffffffffffffffffl));
			System.out.println(String.format("reg = %08X", regs[A_IDX+reg] & 0xffffffffffffffffl));
			System.exit(0);
		}
	}
	
	/**
	 * Labels for slots 0-15 of regs, used when building infloop keys.
	 */
	private static final String[] reg_equals = {
			"D0=", "D1=", "D2=", "D3=", "D4=", "D5=", "D6=", "D7=",
			"A0=", "A1=", "A2=", "A3=", "A4=", "A5=", "A6=", "A7="
	};
	
	//only looking for very rough approximations here
	public static boolean infloop(long pc, long jump, long[] regs, 
			byte[] mem, CC[] cond, 	Hashtable<Long, HashSet<String>> inftest) {
		// Returns true only if this exact state string was already recorded for this pc; the
		// string is added either way.
		boolean result = false;
		
		boolean[] keys = {true,true, true, true, true, true, true, true,
				true,true, true, true, true, true, true, true};
		
		//key is built from the jump target, registers and condition codes
		StringBuilder inf_key = new StringBuilder();
		// The key starts with the low 24 bits of the jump target in hex.
		inf_key.append(Long.toHexString(jump & 0xffffff));
		// The flags array gets one entry per register slot, all true, so every register in the
		// loop below goes into the key.
		keys = new boolean[regs.length];
		
		//issue is caching registers where an address is loaded
		//and incrementing upwards. in such a case, the current 
		//caching system will record all steps and fail to cache adequately.
		Arrays.fill(keys, true);
		
		//TODO: add D modulus varience check?
		for (int z = 0; z < regs.length - 1; z++) {
			// The loop stops before the last slot, so the USP value is not part of the key.
			if (keys[z]) {
				if (regs[z] != REG_INVALID) {
					// Known values go in as 32-bit hex and unknown ones as "UUUUUUUU".
					inf_key.append(reg_equals[z]).append(Long.toHexString(regs[z] & 0xffffffffl)).append("/");
				}
				else {
					inf_key.append(reg_equals[z]).append("UUUUUUUU/");
				}											
			}										
		}
		
		// Flags are appended from slot 0 (C) to slot 6 (trace); the reset state from analyze gives
		// "UUUUUSC".
		for (int z = 0; z < cond.length; z++) {
			inf_key.append(cond[z] == CC.SET ? "S" : (cond[z] == CC.CLEAR ? "C" : "U"));
		}
		
		String inf_str = inf_key.toString();		
		
		// The first visit to a pc creates its set and reports false.
		if (inftest.containsKey(pc)) {
			result = inftest.get(pc).contains(inf_str);
			
			inftest.get(pc).add(inf_str);
		}
		else {
			inftest.put(pc, new HashSet<String>());
			inftest.get(pc).add(inf_str);
		}
		
		if (DEBUG) System.out.println("inftest (" + (result ? "fail" : "pass") + "): " + String.format("%06X/", pc & 0xffffff) + inf_str);
		
		return result;
		
	}
	
	/**
	 * Evaluates 68000 condition number 0-15 on tri-state flags, giving UNDEF when a needed flag is
	 * unknown and no known flag decides the result alone.
	 */
	public static CC testCondition(int ccidx, CC[] ccr) {
		CC result = CC.UNDEF;
		
		switch (ccidx) {
		case 0x0: //T (true, always set!)
			result = CC.SET;
			break;
		case 0x1: //F (false, always clear)
			result = CC.CLEAR;  
			break;
		case 0x2: //HI
			//set only if both cc are clear
			if (ccr[CC_C] == CC.CLEAR && ccr[CC_Z] == CC.CLEAR) {
				result = CC.SET;
			}
			else if (ccr[CC_C] != CC.UNDEF && ccr[CC_Z] != CC.UNDEF) {
				result = CC.CLEAR;
			} //else undef
			
			break;
		case 0x3: //LS
			//set if any cc are set
			if (ccr[CC_C] == CC.SET || ccr[CC_Z] == CC.SET) {
				// LS is SET as soon as either C or Z is SET, even when the other flag is UNDEF.
				result = CC.SET;
			}
			else if (ccr[CC_C] != CC.UNDEF && ccr[CC_Z] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0x4: //CC
			if (ccr[CC_C] == CC.CLEAR) {
				result = CC.SET;
			}
			else if (ccr[CC_C] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0x5: //CS:LO
			if (ccr[CC_C] == CC.SET) {
				result = CC.SET;
			}
			else if (ccr[CC_C] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0x6: //NE
			//the negation of z
			if (ccr[CC_Z] == CC.CLEAR) {
				result = CC.SET;
			}
			else if (ccr[CC_Z] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0x7: //EQ
			if (ccr[CC_Z] == CC.SET) {
				result = CC.SET;
			}
			else if (ccr[CC_Z] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0x8: //VC
			//negation of V bit
			if (ccr[CC_V] == CC.CLEAR) {
				result = CC.SET;
			}
			else if (ccr[CC_V] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0x9: //VS
			//result of V bit
			if (ccr[CC_V] == CC.SET) {
				result = CC.SET;
			}
			else if (ccr[CC_V] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0xa: //PL
			//negation of N bit
			if (ccr[CC_N] == CC.CLEAR) {
				result = CC.SET;
			}
			else if (ccr[CC_N] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0xb: //MI
			//result of n bit
			if (ccr[CC_N] == CC.SET) {
				result = CC.SET;
			}
			else if (ccr[CC_N] != CC.UNDEF) {
				result = CC.CLEAR;
			}
			
			break;
		case 0xc: //GE
			//set if n and v are both set or both cleared
			if (ccr[CC_N] != CC.UNDEF && ccr[CC_V] != CC.UNDEF) {
				boolean ccn = ccr[CC_N] == CC.SET;
				boolean ccv = ccr[CC_V] == CC.SET;
				
				result = (ccn && ccv) || (!ccn && !ccv) ? CC.SET : CC.CLEAR;
			}
			
			break;
		case 0xd: //LT
			//set if exactly one of n and v is set
			if (ccr[CC_N] != CC.UNDEF && ccr[CC_V] != CC.UNDEF) {
				boolean ccn = ccr[CC_N] == CC.SET;
				boolean ccv = ccr[CC_V] == CC.SET;
				
				result = (ccn && !ccv) || (!ccn && ccv) ? CC.SET : CC.CLEAR;
			}
			
			break;
		case 0xe: //GT 
			//set if Z is clear, and N & V are both set or both cleared
			if (ccr[CC_Z] == CC.SET) {
				// A SET Z makes GT CLEAR without looking at N or V.
				result = CC.CLEAR;
			}
			else if (ccr[CC_N] != CC.UNDEF && ccr[CC_V] != CC.UNDEF && ccr[CC_Z] != CC.UNDEF) {
				boolean ccn = ccr[CC_N] == CC.SET;
				boolean ccv = ccr[CC_V] == CC.SET;
				boolean ccz = ccr[CC_Z] == CC.SET;
				
				result = (!ccz && ccn && ccv) || (!ccz && !ccn && !ccv) ? CC.SET : CC.CLEAR;
			}
			
			break;
		case 0xf: //LE
			//set if Z is set, or N cleared and V set, or N set and V clear
			if (ccr[CC_Z] == CC.SET) {
				// A SET Z makes LE SET without looking at N or V.
				result = CC.SET;
			}
			else if (ccr[CC_N] != CC.UNDEF && ccr[CC_V] != CC.UNDEF) {
				boolean ccn = ccr[CC_N] == CC.SET;
				boolean ccv = ccr[CC_V] == CC.SET;
				
				result = (ccn && !ccv) || (!ccn && ccv) ? CC.SET : CC.CLEAR;
			}
			
			break;
		}
		
		return result;
	}
	
	/**
	 * prints debug information for the given machine state
	 * conditionally prints depending on DEBUG
	 * 
	 * @param pc
	 * @param regs
	 * @param mem
	 * @param ccr
	 * @param irl
	 */
	private static void debugPrint(long pc, long[] regs, byte[] mem, CC[] ccr, int irl) {
		// Prints the instruction, the registers four per line (INVALID for unknown), the flags,
		// and the trace and supervisor states.
		if (DEBUG) { 
			System.out.println(String.format("Debug (%06X): '%s'", pc, ROMData.getM68K(pc))); //op in string	
			System.out.print("    ");
			for (int rnum = 0; rnum < 4; rnum++) {
				System.out.print(String.format("D%d=%s, ", rnum, regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xffffffffl)));
			}
			System.out.println();
			System.out.print("    ");
			for (int rnum = 4; rnum < 8; rnum++) {
				System.out.print(String.format("D%d=%s, ", rnum, regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xffffffffl)));
			}
			System.out.println();
			System.out.print("    ");
			for (int rnum = 8; rnum < 12; rnum++) {
				System.out.print(String.format("A%d=%s, ", rnum - A_IDX, regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xffffffffl)));
			}
			System.out.println();
			System.out.print("    ");
			
			for (int rnum = 12; rnum < 16; rnum++) {
				System.out.print(String.format("A%d=%s, ", rnum - A_IDX, regs[rnum] == REG_INVALID ? "INVALID" : String.format("%08X ", regs[rnum] & 0xffffffffl)));
			}
			
			System.out.println();			
			System.out.println(String.format("    CC: X=%s, N=%s, Z=%s, V=%s, C=%s",
					ccr[CC_X], ccr[CC_N], ccr[CC_Z], ccr[CC_V], ccr[CC_C]));
			
			// OR-ing 8 before the binary conversion pads the level to three digits: irl 5 prints
			// "101".
			System.out.println(String.format("        TRACE=%s, SUPER=%s, IRL="+Integer.toBinaryString(8 | irl).substring(1),
					ccr[CC_T], ccr[CC_S]));
			
			System.out.println();
		}
	}
	
	/**
	 * perform an exception given the pc, interrput request level, vector,
	 * and condition codes.  The handler found in the vector table is
	 * parsed as a subroutine on the supervisor stack
	 * 
	 * @param pc
	 * @param irq
	 * @param vector
	 * @param regs
	 * @param mem
	 * @param ccr
	 * @param irl
	 */
	public static void exception(long pc, int irq, int vector, long[] regs, 
			byte[] mem, CC[] ccr, int irl) {
		
		// Runs the handler only if the request level is at least the current level.
		if (irq >= irl) { //exception might happen?
			//TODO: exception level respected or not? must push SR before increasing irl, etc
			
			long usp = regs[USP_IDX];			
			// The handler runs with A7 copied into the USP slot; afterwards A7 takes that slot's
			// value and the saved USP is put back.
			regs[USP_IDX] = regs[SP_IDX]; //move to supervisor stack pointer
			
			//TODO: exception is NOT A BRANCH!
			branchsr(pc, ROMData.getLong(vector*4)&0xffffff, regs, mem, ccr, null, null, 0, irq);
			
			// The handler address is the vector's ROM long masked to 24 bits; null tables and
			// depth 0 are passed, and branchsr then creates its own tables.
			regs[SP_IDX] = regs[USP_IDX]; //move back to usp
			regs[USP_IDX] = usp;
		}
	}
	
	//TODO: seperate procedure for interrupts?
	public static void branchsr(long pc, long subr, long[] regs, 
			byte[] mem, CC[] ccr, 
			Hashtable<Long, HashSet<String>> inftest,
			Hashtable<Long, HashSet<String>> recursetest,
			int depth, int irl) {
		
		// Parses a subroutine from subr on the caller's register and flag arrays until it returns,
		// leaves the ROM, or returns its own pc.
		long sub_pc;
		int rom_length = ROMData.getLength();
		
		// Each call gets its own loop table, so loops inside the subroutine are tracked apart from
		// the caller's.
		Hashtable<Long, HashSet<String>> inftestsr = new Hashtable<Long, HashSet<String>>();
		
		debugPrint(pc, regs, mem, ccr, irl);
		
		//if infloop on bsr, no good.  loop forever.
		if (subr == pc || subr < MIN_ROM || subr > ROMData.getLength()
				|| (recursetest != null && depth >= 5 &&
					infloop(pc, subr, regs, mem, ccr, recursetest))) {
			// With DEBUG set, an invalid branch prints its details and ends the process; otherwise
			// it goes to M68KErrorCorrect.
			if (DEBUG) {
				System.out.println(String.format("Invalid branch (%d): %X", depth, subr));					
				System.out.println("    recursetest: " + recursetest);
				System.out.println("    infloop: " + infloop(pc, subr, regs, mem, ccr, recursetest));
				System.exit(0);
			}

			// Covers a target equal to pc, one outside the ROM, and, at depth 5 or more, a call
			// state already recorded in recursetest.
			M68KErrorCorrect.invalid_branch(pc, regs, ccr);						
		}
		else { //proceed as usual
			// The first level creates the recursion table and passes it down, so nested calls
			// share one table while depth grows by one per level.
			if (recursetest == null && depth >= 0) {
				recursetest = new Hashtable<Long, HashSet<String>>();
			}
			sub_pc = subr;
			while (sub_pc >= MIN_ROM && sub_pc < rom_length) {
				long next = parseACode(sub_pc, regs, ccr, mem, inftestsr, recursetest, depth+1, irl);
				//if parse returned its pc then terminate
				if (sub_pc == next) {
					// A parse that returns its own pc sets sub_pc to -1, which ends the loop and
					// is reported as a failed branch.
					sub_pc = -1;
				}
				else {
					sub_pc = next;
				}
			}
			
			// RTS, RTE and RTR all keep the flags the subroutine left.
			if (sub_pc == RETURN_RTS || sub_pc == RETURN_RTE || sub_pc == RETURN_RTR) {
				//good
			}
			else {
				// Any end other than a return code, such as a failed jump or leaving the ROM, is
				// logged; the caller continues either way.
				System.out.println(String.format("Failed branch %06X - %d", pc, sub_pc));
			}
			
			System.out.println(String.format("RETURNING FROM SUBROUTINE TO: %06X", 
					pc & 0xffffff));						
		}
	}
}
