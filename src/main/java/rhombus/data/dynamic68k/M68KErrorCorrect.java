package rhombus.data.dynamic68k;

import java.util.Arrays;
import java.util.Hashtable;

import rhombus.data.ROMData;
import rhombus.data.dynamic68k.M68KEmulator.CC;

/**
 * Static walk over 68K code in ROM that records which registers and condition-code bits a
 * subroutine may change. Register slots are D0-D7 at 0-7, A0-A7 at 8-15 and USP at 16; flag slots
 * follow the CC_ indices. Results are cached per entry offset in loop_regmod and loop_ccmod.
 */
public class M68KErrorCorrect {

	public static final boolean QUICK = false;

	public static boolean DEBUG = true;

	
	/** Invalid Register Address Constant */
	public static final long REG_INVALID = Long.MAX_VALUE;

	/** Memory Reset Constant */
	public static final byte MEM_RESET = 0;
	
	/** A7 Register Mapping */
	public static final int SP_REG = 7;
	/**
	 * A_IDX + USP_REG = 8 + 8 = 16 = USP_IDX, so the user stack pointer goes through the same
	 * A-register path as A0-A7. Any reg_mod array must be at least REG_LEN (17) long.
	 */
	public static final int USP_REG = 8;
	public static final int A_IDX = 8;
	public static final int D_IDX = 0;
	public static final int SP_IDX = 15;
	public static final int USP_IDX = 16;
	
	/** Exception and Interrupt Vectors */
	private static final byte IRQ_ADDR = 5;
	private static final byte IRQ_INVOP = 2;
	private static final byte IRQ_DIVZ = 0;
	private static final byte IRQ_CHK = 0;
	private static final byte IRQ_TRAPV = 0;
	private static final byte IRQ_PRIV = 1;
	private static final byte IRQ_TRACE = 4;
	private static final byte IRQ_ALINE = 2;
	private static final byte IRQ_FLINE = 2;
	private static final byte IRQ_TRAP = 0;
		

	/**
	 * These are vector-table indices, not addresses; exception() multiplies by 4, so EXVEC_CHK 6
	 * reads the entry at 0x18.
	 */
	private static final int EXVEC_ADDR = 3;
	private static final int EXVEC_INVOP = 4;
	private static final int EXVEC_DIVZ = 5;
	private static final int EXVEC_CHK = 6;
	private static final int EXVEC_PRIV = 8;
	private static final int EXVEC_TRACE = 9;
	private static final int EXVEC_ALINE = 10;
	private static final int EXVEC_FLINE = 11;
	private static final int EXVEC_TRAPV = 7;
	private static final int EXVEC_TRAP0 = 32;	
	private static final int EXVEC_TRAP1 = 32+1;
	private static final int EXVEC_TRAP2 = 32+2;
	private static final int EXVEC_TRAP3 = 32+3;
	private static final int EXVEC_TRAP4 = 32+4;
	private static final int EXVEC_TRAP5 = 32+5;
	private static final int EXVEC_TRAP6 = 32+6;
	private static final int EXVEC_TRAP7 = 32+7;
	private static final int EXVEC_TRAP8 = 32+8;
	private static final int EXVEC_TRAP9 = 32+9;
	private static final int EXVEC_TRAP10 = 32+10;
	private static final int EXVEC_TRAP11 = 32+11;
	private static final int EXVEC_TRAP12 = 32+12;
	private static final int EXVEC_TRAP13 = 32+13;
	private static final int EXVEC_TRAP14 = 32+14;
	private static final int EXVEC_TRAP15 = 32+15;
	
	/** Condition Code Register (CCR) Status Bits */
	public static final int CC_LEN = 7;
	private static final int CC_T = 6;
	private static final int CC_S = 5;
	private static final int CC_X = 4;
	private static final int CC_N = 3;
	private static final int CC_Z = 2;
	private static final int CC_V = 1;
	private static final int CC_C = 0;

	/** Status Register (SR) Bits */
	private static final int SR_TRACE = 0x8000;
	private static final int SR_SUPER = 0x2000;
	private static final int SR_PRIOR = 0x700;
	private static final int SR_XBIT = 0x10;
	private static final int SR_NBIT = 0x08;
	private static final int SR_ZBIT = 0x04;
	private static final int SR_VBIT = 0x02;
	private static final int SR_CBIT = 0x01;
	
	/** Jump/Branch Constants */
	private static final int JUMP_FAIL = -1;
	private static final int BRANCH_FAIL = -2;
	private static final int RETURN_RTS = -3;
	private static final int RETURN_RTR = -4;
	private static final int RETURN_RTE = -4;
	
	/** Register Bitset Length */
	public static final int REG_LEN = 17;
	
	/** Register Mode Constants **/
	private static final int DN_MODE = 0;
	private static final int AN_MODE = 1;
	private static final int AREF_MODE = 2;
	private static final int AINC_MODE = 3;
	private static final int ADEC_MODE = 4;
	private static final int ADISP_MODE = 5;

	/** Smallest Addressible ROM Address */
	private static final long MIN_ROM = 0x0100;
	
	/** ROM Subroutines List - Recursive Branches to Parse out ROM Data */
	public static Hashtable<Long, boolean[]> loop_regmod = new Hashtable<Long, boolean[]>();;
	public static Hashtable<Long, boolean[]> loop_ccmod = new Hashtable<Long, boolean[]>();;

	
	/** ROM Parsing Function - Parse out ROM Data */
	public static void parse_regmod(long offset, long jump) {
		
		/** Initialize ROM Parsing */
		boolean[] parsed = new boolean[ROMData.getLength()];
		boolean[] reg_mod = new boolean[17];
		boolean[] cc_mod = new boolean[7];
		
		/** Reset ROM Valid Data Array */
		Arrays.fill(parsed, false);
		Arrays.fill(reg_mod, false);
		Arrays.fill(cc_mod, false);
		
		if((jump>=0) && (jump<ROMData.getLength())) {
			/** Parse ROM Parse Subroutines */
			parsed[(int)offset] = true;
			modtest(jump, reg_mod, cc_mod, parsed);
		}
		/** Calculate Register and Condition Code Registers for Context-Specific Branch */
		else {
			/** Invalidate all Usable Spots */
			Arrays.fill(reg_mod, true);
			Arrays.fill(cc_mod, true);
		}
		
		/** Update Register and Condition Code Modify Registers for this Subroutine */
		loop_regmod.put(offset, reg_mod);
		loop_ccmod.put(offset, cc_mod);

		return;	
	}


	/** Register Modification Test - Parse starting at the given PC */
	private static final void modtest(long pc, boolean[] reg_mod, boolean[] cc_mod, boolean[] parsed) {	
		branchsr(pc, reg_mod, cc_mod, parsed);
	}


	/** Subroutine Branch, Loop, and Parse Function - Branch to another subroutine, and parse its registers */
	public static final void branchsr(long subr, boolean[] reg_mod, boolean[] cc_mod, boolean[] parsed) {	
		
		/* Misc Code Fields */
		short op;
		int block, reg_hi, reg_lo, opmode, ea_mode;
		int size;
		boolean dir;
		int cc_num;
		
		// Loop Index
		int q;
				
		/* Instruction Parsing Fields */
		int reg_mask;
		boolean direction, longword;
		
		/** User Variables */
		long pc = subr;
		
		long jump = Long.MAX_VALUE;
		long wext = Long.MAX_VALUE;
				
		/** Primary Control Loop */
		if(loop_regmod.containsKey(pc)) {
			boolean[] regs = loop_regmod.get(pc);
			boolean[] cc = loop_ccmod.get(pc);
			
			// Using the shorter length tolerates summaries and caller arrays of different sizes.
			for(q=Math.min(regs.length, reg_mod.length)-1;q>=0;q--) {
				reg_mod[q] |= regs[q];
			}
			for(q=Math.min(cc.length, cc_mod.length)-1;q>=0;q--) {
				cc_mod[q] |= cc[q];
			}	
			parsed[(int)pc] = true;
			return;
		}
		
		/** Parse Instruction Data */
		while((pc>=0) && (pc<parsed.length) && !parsed[(int)pc]) {
						
			/** (1) INSTRUCTION DECODING **/
			op = ROMData.getWord(pc);	
			// Field split: block is bits 15-12, reg_hi 11-9, opmode 8-6, ea_mode 5-3 and reg_lo
			// 2-0. For 0x4E75, block 4, reg_hi 7, opmode 1, ea_mode 6 and reg_lo 5 lead to the RTS
			// case.
			block = (op&0xF000) >> 12;
			reg_hi = (short)((op&0x0E00) >> 9);
			opmode = ((op&0x01C0) >> 6);
			ea_mode = ((op&0x38) >> 3);
			reg_lo = (short)(op&0x07);
			
			
			/** (0) DEBUG OUTPUT */
			System.err.println(String.format("%06X (" + parsed[(int)pc] + "): %s",pc,ROMData.getM68K(pc)));

			// Temporary Instruction Size
			size = 2;
			
			// Temporary Jump Variable
			jump = Long.MAX_VALUE;
			
			// Temporary Extension Word Variable
			wext = Long.MAX_VALUE;
			
			// Parse Current PC
			parsed[(int)pc] = true;
			pc += 2;
			
			
			/** Special: Set Size based on OpMode */
			switch(opmode&3) {
			case 0:
				size = 1;
				break;
			case 1:
				size = 2;
				break;
			case 2:
				size = 4;
				break;
			}
			
			/** (2) INSTRUCTION LOOKUP **/
			switch(block) {
			case 0x00:			
				/* MOVEP */
				if((opmode >= 4) && ((ea_mode) == AN_MODE)) {
					/** MOVEP */
					// Variable Parse
					direction = ((opmode&0x02) != 0);
					longword = ((opmode&0x01) != 0);
					
					// Read from Source Register
					readEA(reg_mod, ADISP_MODE, reg_lo, 2);
										
					// Write to (or read from?) the Destination Register
					if(!direction)
						setEA(reg_mod, DN_MODE, reg_hi, 2);
					else
						readEA(reg_mod, DN_MODE, reg_hi, 2);
					
					// Increment PC
					pc += 2;
					
					break;		
				}
				
				/* ORI, ANDI, SUBI, ADDI, EORI, CMPI: Immediate Operations */
				if((opmode < 4) && (reg_hi != 4)) {
					/** Immediate Data Word */
					pc += 2;
					
					// Handle Long Immediate Data
					if((opmode & 3) == 2)
						pc += 2;
					
					
					/** Exception: Target is the CCR or the SR */
					if((ea_mode == 7) && (reg_lo == 4) && ((op & 0x400) == 0x000)) {
						// The word-size form targets the whole SR, so T and S are marked as well
						// as the CCR bits.
						boolean sr_mode = ((opmode & 3)==1);
						/** Write to a Status Register (CC or SR) */						
						if(sr_mode) {
							// SR Always Clear Flag
							cc_mod[CC_T] = true;
							cc_mod[CC_S] = true;
						}
						
						// CCR Always Applies, SR only Sometimes Clears Flag
						cc_mod[CC_X] = true;
					}
					else {
						/** Generate Manipudamus Lo */
						setEA(reg_mod, ea_mode, reg_lo, ((ea_mode == 0) && (opmode > 4))?4:1);
						pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
						
						/** SUBI and ADDI also change X */
						if((reg_hi == 2) || (reg_hi == 3)) {
							cc_mod[CC_X] = true;
						}
					}
					
					// Update All Flags but X
					cc_mod[CC_V] = true;
					cc_mod[CC_C] = true;
					cc_mod[CC_Z] = true;
					cc_mod[CC_N] = true;
				}
				/* BTST, BCHG, BCLR, BSET */
				else {
					/** Bit Operations only change Z */
					cc_mod[CC_Z] = true;
					
					// Generate Manipudamus Lo
					if((opmode & 3)!=0)
						setEA(reg_mod, ea_mode, reg_lo, ((ea_mode == 0) && (opmode > 4))?4:1);
					else
						readEA(reg_mod, ea_mode, reg_lo, ((ea_mode == 0) && (opmode > 4))?4:1);
	
					// Generate Manipudamus Hi
					if(opmode > 4)
						readEA(reg_mod, DN_MODE, reg_hi, ((ea_mode == 0) && (opmode > 4))?4:1);
					// Skips the EA extension words, plus the immediate bit-number word for the
					// static form (opmode < 4).
					pc += M68KIO.eaIdx(ea_mode, reg_lo, 1) + ((opmode < 4)?2:0);
				}
				
				break;
			case 0x01:
			case 0x02:
			case 0x03:
				/** MOVE */
				// Next PC
				size = 2;
				// MOVE size encoding is not in order: 1 means byte, 2 means long and 3 means word.
				switch(block) {
				/* Parse Long Operations */
				case 0x01:
					size = 1;
					break;
				case 0x02:
					size = 4;
					break;
				case 0x03:
					size = 2;
					break;
				}
				
				// The source EA's extension words come before the destination's. The destination
				// mode sits in opmode and its register in reg_hi.
				pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
				pc += M68KIO.eaIdx(opmode, reg_hi, size);
				
				/** Generate Manipudamii */
				readEA(reg_mod, ea_mode, reg_lo, size);
				setEA(reg_mod, opmode, reg_hi, size);
					
				/** Update Condition Codes */
				if((size == 1) || (opmode != 1)) {
					cc_mod[CC_Z] = true;
					cc_mod[CC_N] = true;
					cc_mod[CC_V] = true;
					cc_mod[CC_C] = true;
				}
				break;
			case 0x04:
				/* CHK */
				if(opmode == 6) {
					/** CHK <ea>,Dn */
					readEA(reg_mod, DN_MODE, reg_hi, 2);

					readEA(reg_mod, ea_mode, reg_lo, 2);
					pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
					
					/** Update Condition Codes */
					cc_mod[CC_Z] = true;
					cc_mod[CC_N] = true;
					cc_mod[CC_V] = true;
					cc_mod[CC_C] = true;
					
					// Follow the CHK Exception Handler
					exception(EXVEC_CHK, reg_mod, cc_mod, parsed);
					break;
				}
				
				/* LEA */
				else if(opmode == 7) {
					/** LEA <ea>,An */
					readEA(reg_mod, ea_mode, reg_lo, 4);
					
					/** Write the Address Register */
					setEA(reg_mod, AN_MODE, reg_hi, 4);
					
					// Increment PC
					pc += M68KIO.eaIdx(ea_mode, reg_lo, 4);

					break;
				}
				/* MISC (CLR, NEG, etc) */
				else if(opmode < 4) {
					/** CLR, NEG, etc */
					if(reg_hi < 4) {
						/** CLR, NEG, ... */
						if((opmode & 3) == 3) {
							switch(reg_hi) {
							case 0:
								/** MOVE from SR */
								setEA(reg_mod, ea_mode, reg_lo, 2);
								
								// Increment PC
								pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
								
								break;
							case 3:
								// MOVE to SR: Supervisory Bits Change
								cc_mod[CC_T] = true;
								cc_mod[CC_S] = true;
							// Case 3 falls through into case 2 (MOVE to CCR), so MOVE to SR also gets
							// the CCR handling and the PC advance.
							case 2:
								// Generate Manipudamii From Memory/Register
								readEA(reg_mod, ea_mode, reg_lo, 2);
	
								// Value Must Be Written to CCR
								cc_mod[CC_X] = true;
								cc_mod[CC_N] = true;
								cc_mod[CC_Z] = true;
								cc_mod[CC_V] = true;
								cc_mod[CC_C] = true;
											
								// Increment PC
								pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
								break;
							}
						}
						else {
							/** NEGX, CLR, NEG, NOT */
							setEA(reg_mod, ea_mode, reg_lo, size);
							pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
	
							// NEGX and NEG change X
							if((reg_hi & 1) == 0) {
								cc_mod[CC_X] = true;
							}
							
							// Always Update All Status Flags
							cc_mod[CC_N] = true;
							cc_mod[CC_V] = true;
							cc_mod[CC_C] = true;
							cc_mod[CC_Z] = true;
						}
					}
					else if(reg_hi == 4) {
						if(opmode == 0) {
							/** NBCD */
							// Generate Manipudamii From Memory/Register
							setEA(reg_mod, ea_mode, reg_lo, 1);
							
							// Increment PC
							pc += M68KIO.eaIdx(ea_mode, reg_lo, 1);
							
							cc_mod[CC_X] = true;
							cc_mod[CC_N] = true;
							cc_mod[CC_Z] = true;
							cc_mod[CC_V] = true;
							cc_mod[CC_C] = true;
						   } 
						else if(ea_mode == 0) {
							/** EXT Instruction */
							cc_mod[CC_N] = true;
							cc_mod[CC_Z] = true;
							cc_mod[CC_V] = true;
							cc_mod[CC_C] = true;
							
							// Write Output
							setEA(reg_mod, DN_MODE, reg_lo, 2);
						}
						else if(opmode == 1) {
							/** PEA: Push the Address onto the Stack */
							readEA(reg_mod, ea_mode, reg_lo, 4);
							setEA(reg_mod, ADEC_MODE, SP_REG, 4);
							
							// Increment PC
							pc += M68KIO.eaIdx(ea_mode, reg_lo, 4);
						}
						/** MOVEM LIST,ea */
						else {
							// Modify It
							reg_mask = ROMData.getWord(pc);
	
							// Data Type Converted
							longword = ((opmode&1)==1);
							
				            // readEA marks nothing for DN_MODE or AN_MODE, so these loops leave
				            // reg_mod unchanged. Only the final read of the target EA can mark a
				            // register, and only for predecrement or postincrement.
				            for(q=7;q>=0;q--) {
				                // Address Type Regs
				            	readEA(reg_mod, AN_MODE, q, longword?4:2);
				                reg_mask >>>= 1;
				            }
				            for(q=7;q>=0;q--) {
				                // Data Type Regs
				            	readEA(reg_mod, DN_MODE, q, longword?4:2);
				                reg_mask >>>= 1;
				            }
				            
				            // Finally, Read From Target
				            readEA(reg_mod, ea_mode, reg_lo, longword?4:2);
	
			                // Get Next PC
			                pc += M68KIO.eaIdx(ea_mode, reg_lo, longword?4:2)+2;
						}
					}
					else if(reg_hi == 5) {
						/* ILLEGAL, TAS, and TST */
						if((op != 0x4AFC) && (op != 0x4AFB) && (op != 0x4AFA)) {
							/** TST, TAS, etc ... */
							// Always Update All Flags but X
							if((opmode & 3) == 3) {
								// Set Target to One
								setEA(reg_mod, ea_mode, reg_lo, 1);

								// Increment PC
								pc += M68KIO.eaIdx(ea_mode, reg_lo, 1);

								cc_mod[CC_N] = true;
								cc_mod[CC_Z] = true;
								cc_mod[CC_V] = true;
								cc_mod[CC_C] = true;
							}
							else {
								readEA(reg_mod, ea_mode, reg_lo, size);

								cc_mod[CC_N] = true;
								cc_mod[CC_Z] = true;
								cc_mod[CC_V] = true;
								cc_mod[CC_C] = true;
								
								// Increment PC
								pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
							}
						}
					}
					else if(reg_hi == 6) {
						/* MOVEM */
						if((opmode == 2) || (opmode == 3)) {
							/** MOVEM ea,LIST */
							// Register Mask
							reg_mask = ROMData.getWord(pc);
	
							// This Should Probably be Validated
							longword = ((opmode&1) != 0);
							
							// Find the Transfer Point
							setEA(reg_mod, ea_mode, reg_lo, longword?4:2);
							
							// Registers in the Mask are Loaded
							for(q=0;q<16;q++) {
								// Slots are OR-ed, so earlier marks stay. Bit q maps to slot q, so
								// mask 0x0103 marks D0, D1 and A0.
								reg_mod[q] |= ((reg_mask&1)!=0);
								reg_mask >>= 1;
							}

							 // Data-Data Type Regs
							for(q=0;q<=7;q++) {
				                // Data Type Regs
				            	readEA(reg_mod, DN_MODE, q, longword?4:2);
				                reg_mask >>>= 1;
							}
							
							 // Address-Data Type Regs
							for(q=0;q<=7;q++) {
				                // Address Type Regs
				            	readEA(reg_mod, AN_MODE, q, longword?4:2);
				                reg_mask >>>= 1;
							}
							
							// Next PC
							pc += M68KIO.eaIdx(ea_mode, reg_lo, longword?4:2)+2;
						}
					}
					else if(reg_hi == 7) {
						/** TRAP, LINK, UNLK, MOVE USP, RESET, STOP, RTE, RTS, TRAPV, RTR */
						if(opmode == 1) {
							// 100
										
							/* RESET, STOP, RTE, RTS, TRAPV, RTR */
							if(ea_mode == 6) {
								switch(reg_lo) {
								case 0:
									/** reset */		
									exception(EXVEC_PRIV, reg_mod, cc_mod, parsed);
									break;
								case 2:									
									// stop: loads the SR
									cc_mod[CC_X] = true;
									cc_mod[CC_N] = true;
									cc_mod[CC_Z] = true;
									cc_mod[CC_V] = true;
									cc_mod[CC_C] = true;
									exception(EXVEC_PRIV, reg_mod, cc_mod, parsed);

									// Skip Immediate Data
									pc += 2;
									break;
								case 3:
									// Return from Exeption
									pc = RETURN_RTE;
									break;
								case 5:
									pc = RETURN_RTS;
									break;
								case 6:
									exception(EXVEC_TRAPV, reg_mod, cc_mod, parsed);
									break;
								case 7:
									// Return and Restore Condition Codes
									pc = RETURN_RTR;
									break;
								}
							}
							else {
								switch(ea_mode) {
								case 0:
									/* Traps */
									switch(reg_lo) {
									case 0:
										/* TRAP0 */
										exception(EXVEC_TRAP0, reg_mod, cc_mod, parsed);
										break;
									case 1:
										/* TRAP1 */
										exception(EXVEC_TRAP1, reg_mod, cc_mod, parsed);
										break;
									case 2:
										/* TRAP2 */
										exception(EXVEC_TRAP2, reg_mod, cc_mod, parsed);
										break;
									case 3:
										/* TRAP3 */
										exception(EXVEC_TRAP3, reg_mod, cc_mod, parsed);
										break;
									case 4:
										/* TRAP4 */
										exception(EXVEC_TRAP4, reg_mod, cc_mod, parsed);
										break;
									case 5:
										/* TRAP5 */
										exception(EXVEC_TRAP5, reg_mod, cc_mod, parsed);
										break;
									case 6:
										/* TRAP6 */
										exception(EXVEC_TRAP6, reg_mod, cc_mod, parsed);
										break;
									case 7:
										/* TRAP7 */
										exception(EXVEC_TRAP7, reg_mod, cc_mod, parsed);
										break;
									}
									break;
								case 1:
									/* Traps */
									switch(reg_lo) {
									case 0:
										/* TRAP8 */
										exception(EXVEC_TRAP8, reg_mod, cc_mod, parsed);
										break;
									case 1:
										/* TRAP9 */
										exception(EXVEC_TRAP9, reg_mod, cc_mod, parsed);
										break;
									case 2:
										/* TRAP10 */
										exception(EXVEC_TRAP10, reg_mod, cc_mod, parsed);
										break;
									case 3:
										/* TRAP11 */
										exception(EXVEC_TRAP11, reg_mod, cc_mod, parsed);
										break;
									case 4:
										/* TRAP12 */
										exception(EXVEC_TRAP12, reg_mod, cc_mod, parsed);
										break;
									case 5:
										/* TRAP13 */
										exception(EXVEC_TRAP13, reg_mod, cc_mod, parsed);
										break;
									case 6:
										/* TRAP14 */
										exception(EXVEC_TRAP14, reg_mod, cc_mod, parsed);
										break;
									case 7:
										/* TRAP15 */
										exception(EXVEC_TRAP15, reg_mod, cc_mod, parsed);
										break;
									}
									break;
								case 2:
									/** LINK */
									// Register
									setEA(reg_mod, ADEC_MODE, SP_REG, 4);						
									setEA(reg_mod, AN_MODE, reg_lo, 4);
									setEA(reg_mod, AN_MODE, SP_REG, 4);

									// Read Immediate
									pc += 2;
									break;
								case 3:
									/** UNLK */
									// Register
									readEA(reg_mod, AINC_MODE, SP_REG, 4);
									setEA(reg_mod, AN_MODE, reg_lo, 4);
									break;
								case 4:
									/** MOVE Ax to USP */
									readEA(reg_mod, AN_MODE, reg_lo, 4);
									setEA(reg_mod, AN_MODE, USP_REG, 4);
									break;
								case 5:
									/** MOVE USP to Ax */
									readEA(reg_mod, AN_MODE, USP_REG, 4);
									setEA(reg_mod, AN_MODE, reg_lo, 4);
									break;
								}
							}
							
							
						} /* JSR, JMP */
						else if((opmode == 2) || (opmode == 3)) {
							// 01, 11
							
							// Target Known From the Instruction?
							if((ea_mode != 7) || (reg_lo == 3)) {
								// Computed Target
								readEA(reg_mod, ea_mode, reg_lo, 4);
								pc += M68KIO.eaIdx(ea_mode, reg_lo, 4);
								
								// Unknown Target: Any Register may be Modified
								for(q=0; q<reg_mod.length; q++) {
									reg_mod[q] = true;
								}
								
								cc_mod[CC_X] = true;
								cc_mod[CC_N] = true;
								cc_mod[CC_Z] = true;
								cc_mod[CC_V] = true;
								cc_mod[CC_C] = true;
								if(opmode != 2) {
									pc = JUMP_FAIL;
								}
							}
							else {
								// JSR or JMP				
								// PC / Literals
								switch(reg_lo) {
								case 0:
									// The word is sign-extended into the long, so a value at or
									// above 0x8000 gives a negative target, which branchsr then
									// does not walk.
									jump = ROMData.getWord(pc);
									pc += 2;
									break;
								case 1:
									jump = ROMData.getLong(pc);
									pc += 4;
									break;
								case 2:
									// pc points at the extension word here, which is the base. An
									// extension word at 0x1002 holding 0x0010 gives a target of
									// 0x1002 + 0x10 = 0x1012.
									jump = pc+ROMData.getWord(pc);
									pc += 2;
									break;
								}
								
								// JSR
								if(opmode == 2) {						
									// The callee is walked with the same arrays, then the walk
									// continues after the JSR.
									branchsr(jump, reg_mod, cc_mod, parsed);
								}
								else {
									pc = jump;
								}
							}
						}
					}
				}
				break;
			case 0x05:
				// The condition field is bits 11-8. Values 0 and 1 in block 6 are BRA and BSR.
				cc_num = (op >> 8) & 0x0F;
				if((opmode & 3) == 3) {
					// Conditional Command
					if(ea_mode == AN_MODE) {
						/** DBcc */
						// Register Lo	
						setEA(reg_mod, DN_MODE, reg_lo, size);
																
						// Read the Branch Value
						jump = ROMData.getWord(pc) + pc;
						
						// Increment PC
						pc += 2;
						
						// Subroutine Branch
						branchsr(jump, reg_mod, cc_mod, parsed);
					}
					else {
						/** Scc */					
						// Generate Manipudamus Lo
						setEA(reg_mod, ea_mode, reg_lo, size);

						// Append Opcode Time			
						pc += M68KIO.eaIdx(ea_mode, reg_lo, 1);

						break;
					}
				}
				else {
					// ADDQ / SUBQ
					setEA(reg_mod, ea_mode, reg_lo, size);
	
					// Append Opcode Time			
					pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
					
					// Always Update All Flags
					cc_mod[CC_X] = true;
					cc_mod[CC_N] = true;
					cc_mod[CC_Z] = true;
					cc_mod[CC_V] = true;
					cc_mod[CC_C] = true;
				}
				break;
			case 0x06:
				cc_num = (op >> 8) & 0x0F;
				/* Branch Intructions */
				/* BRA, BSR, Bxx */

				/** Lo Byte Is d(PC) */
				wext = op&0xFF;
				
				// Word / Long Extension Word == Next 2 Words
				if(wext == 0) {
					/** Word Extension: Include PC */
					jump = pc + ROMData.getWord(pc);
					pc += 2;
				}
				else {
					jump = pc + (byte)wext;
				}
				
				// Branch Properly Based On Instruction
				if(cc_num == 0) {
					/** BRA */
					// Update Current PC
					pc = jump;
				}
				else if(cc_num == 1) {
					/** BSR */
					// Parse from FURTHER in memory
					branchsr(jump, reg_mod, cc_mod, parsed);
				}
				else {
					/** Bxx */					
					// Either an Exclusion of Infinite Loop Branch...
					if(jump < pc) {
						// Parse from FURTHER in memory
						branchsr(jump, reg_mod, cc_mod, parsed);
					}
					else {							
						// Don't Get Stuck in This Branch...
						final boolean jump_parsed = parsed[(int)jump];
						parsed[(int)jump] = true;

						// Parse from FURTHER in memory
						branchsr(pc, reg_mod, cc_mod, parsed);
						
						// Allow it to be parsed later, unless it already was
						parsed[(int)jump] = jump_parsed;

						// In case Bad Nesting Occurs
						pc = jump;
					}
				}
				System.err.println(String.format("    returned back to %06X\n", pc));
				break;
			case 0x07:
				/* MOVEQ */
				// Manipulate Operation Fields
				// Generate Output
				setEA(reg_mod, DN_MODE, reg_hi, 2);
				
				// Set CCR Flags
				cc_mod[CC_N] = true;
				cc_mod[CC_Z] = true;
				cc_mod[CC_V] = true;
				cc_mod[CC_C] = true;
				break;
			case 0x08:
			case 0x0C:
				// opmode bit 2 set selects the Dn,<ea> direction for OR and AND.
				dir = (opmode >= 0x04);
				/* SBCD and ABCD */
				if(opmode == 4) {
					if((ea_mode == DN_MODE) || (ea_mode == AN_MODE)) {
						/** ABCD Rx,Rx */
						// Read One Byte From First Reg
						readEA(reg_mod, (ea_mode == DN_MODE)?DN_MODE:ADEC_MODE, reg_lo, 1);
	
						// Write Output
						setEA(reg_mod, (ea_mode == DN_MODE)?DN_MODE:ADEC_MODE, reg_hi, 1);
						
						// All Condition Codes Change
						cc_mod[CC_X] = true;
						cc_mod[CC_N] = true;
						cc_mod[CC_Z] = true;
						cc_mod[CC_V] = true;
						cc_mod[CC_C] = true;
						break;
					}
				}
				
				/* DIVU, DIVS, MULU, MULS */
				if((opmode&0x03) == 0x03) {
					/** <ea>,Dn */
					readEA(reg_mod, ea_mode, reg_lo, 2);
	
					// Write the Data Register
					setEA(reg_mod, DN_MODE, reg_hi, 2);
					pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);

					/** Always Update All Flags but X */
					cc_mod[CC_N] = true;
					cc_mod[CC_Z] = true;
					cc_mod[CC_V] = true;
					cc_mod[CC_C] = true;
					break;			
				}
				
				/** EXG */
				else if(block == 12 && opmode > 0x04 && ea_mode < 2) {
					/** EXG Rx,Ry */
					int mode_lo = 0;
					int mode_hi = 0;

					// Bits 7-3 tell the EXG forms apart: 0x40 is Dx,Dy (both modes stay DN_MODE),
					// 0x48 is Ax,Ay, and 0x88 is Dx,Ay with the address register in reg_lo.
					switch(op & 0xF8) {
					case 0x48:
						mode_lo = AN_MODE;
						mode_hi = AN_MODE;
						break;
					case 0x88:					
						mode_lo = AN_MODE;
						break;
					}
					
					// Generate Manipudamus Lo
					setEA(reg_mod, mode_lo, reg_lo, 4);
					setEA(reg_mod, mode_hi, reg_hi, 4);
					break;				
				}
				
				/** OR / AND */
				if(!dir) {
					/** <ea>,Dn */
					readEA(reg_mod, ea_mode, reg_lo, size);
					
					// Manipulate the Result
					setEA(reg_mod, DN_MODE, reg_hi, size);
				}
				else {
					/** Dn,<ea> */
					readEA(reg_mod, DN_MODE, reg_hi, size);
					
					// Manipulate the Result
					setEA(reg_mod, ea_mode, reg_lo, size);
				}
				
				// Update Condition Codes
				cc_mod[CC_N] = true;
				cc_mod[CC_Z] = true;
				cc_mod[CC_V] = true;
				cc_mod[CC_C] = true;
				
				// Read the Mode
				pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
				break;
			case 0x09:
			case 0x0D:
				size = 2;
				switch(opmode&3) {
				case 0:
					size = 1;
					break;
				case 1:
					size = 2;
					break;
				case 2:
					size = 4;
					break;
				case 3:
					// For ADDA/SUBA, opmode 3 is word and opmode 7 is long.
					size = (opmode > 3)?4:2;
					break;
				}
				
				if((opmode&3) != 3 && (opmode>=4)) {
					/** ADD/SUB Dn,<ea> or ADDX/SUBX */
					if(ea_mode == 0) {
						/** ADDX/SUBX Dy,Dx */
						readEA(reg_mod, ea_mode, reg_lo, size);
						
						// Write To Destination
						setEA(reg_mod, DN_MODE, reg_hi, size);
					}
					else if(ea_mode == 1) {
						/** ADDX/SUBX -(Ay),-(Ax) */
						readEA(reg_mod, ADEC_MODE, reg_hi, size);
						
						// Write To Destination
						setEA(reg_mod, ADEC_MODE, reg_lo, size);
					}
					else {
						/** ADD/SUB Dn,<ea> */
						readEA(reg_mod, DN_MODE, reg_hi, size);
						
						// Write To Destination
						setEA(reg_mod, ea_mode, reg_lo, size);
						
						// Skip Extension Words
						pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
					}

					cc_mod[CC_X] = true;
					cc_mod[CC_N] = true;
					cc_mod[CC_Z] = true;
					cc_mod[CC_V] = true;
					cc_mod[CC_C] = true;
				}
				else {
					/** ADDA/SUBA or ADD/SUB <ea>,Dn */
					readEA(reg_mod, ea_mode, reg_lo, size);
					
					// ADDA/SUBA write An and leave the flags alone.
					if((opmode&3) == 3) {
						setEA(reg_mod, AN_MODE, reg_hi, size);
					}
					else {
						setEA(reg_mod, DN_MODE, reg_hi, size);
						
						// Update All Flags
						cc_mod[CC_X] = true;
						cc_mod[CC_N] = true;
						cc_mod[CC_Z] = true;
						cc_mod[CC_V] = true;
						cc_mod[CC_C] = true;
					}
					
					// Read the Mode
					pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
				}
				break;				
			case 0x0A:
				exception(EXVEC_ALINE, reg_mod, cc_mod, parsed);
				break;
			case 0x0B:
				size = 1;
				switch(opmode&3) {
				case 0:
					size = 1;
					break;
				case 1:
					size = 2;
					break;
				case 2:
					size = 4;
					break;
				case 3:
					size = (opmode > 3)?4:2;
					break;
				}

				// Opmode Unmuxed
				if(((opmode&3) != 3) && (opmode >= 4)) {
					if(ea_mode == 1) {
						/** CMPM */				
						// Generate Manipudamus Lo
						readEA(reg_mod, AINC_MODE, reg_lo, size);
	
						// Generate Manipudamus Hi
						readEA(reg_mod, AINC_MODE, reg_hi, size);
						
						// Always Update All Flags but X
						cc_mod[CC_N] = true;
						cc_mod[CC_Z] = true;
						cc_mod[CC_V] = true;
						cc_mod[CC_C] = true;
					}
					else {
						/** EOR Dn, <ea> */
						// No Read But Write
						readEA(reg_mod, DN_MODE, reg_hi, size);
						
						// Lose Value in Memory
						setEA(reg_mod, ea_mode, reg_lo, size);

						// Always Update All Flags but X
						cc_mod[CC_N] = true;
						cc_mod[CC_Z] = true;
						cc_mod[CC_V] = true;
						cc_mod[CC_C] = true;
	
						// Append Opcode Time
						pc += M68KIO.eaIdx(ea_mode, reg_lo, size);;
					}
				}
				else {
					/** CMP / CMPA <ea>, Rn */

					// Generate Manipudamus Lo
					readEA(reg_mod, ea_mode, reg_lo, size);

					// Decide Manipudamus Hi
					if((opmode&3)==3)
						readEA(reg_mod, AN_MODE, reg_hi, size);
					else
						readEA(reg_mod, DN_MODE, reg_hi, size);
					
					// Always Update All Flags but X
					cc_mod[CC_N] = true;
					cc_mod[CC_Z] = true;
					cc_mod[CC_V] = true;
					cc_mod[CC_C] = true;

					// Append Opcode Time
					pc += M68KIO.eaIdx(ea_mode, reg_lo, size);;

				}
				break;
			case 0x0E:
				/** Shift and Rotate */

				/** MEM or Register */
				if((opmode&3) == 3) {
					/** MEMORY SHIFT */
					setEA(reg_mod, ea_mode, reg_lo, 2);			
					
					// Append Opcode Time
					pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
				}
				else {
					/** Register Shift, by an immediate count or one in a register */
					// Generate Manipudamii From Memory/Register
					setEA(reg_mod, DN_MODE, reg_lo, size);
				}

				/** Update the Condition Codes */
				cc_mod[CC_X] = true;
				cc_mod[CC_N] = true;
				cc_mod[CC_Z] = true;
				cc_mod[CC_V] = true;
				cc_mod[CC_C] = true;

				break;
			case 0x0F:
				exception(EXVEC_FLINE, reg_mod, cc_mod, parsed);
				break;
			default:
				exception(EXVEC_INVOP, reg_mod, cc_mod, parsed);
				break;
			}
		}		

		return;
	}

	public static void exception(int vector, boolean[] reg_mod, boolean[] cc_mod, boolean[] parsed) {
		// The vector entry sits at vector * 4, and only its low 24 bits are used as the handler
		// address.
		branchsr(ROMData.getLong(vector*4)&0xFFFFFF, reg_mod, cc_mod, parsed);
	}
	
	/**
	 * Only postincrement and predecrement change a register on a read, so only they are marked.
	 * The size argument and all other modes have no effect.
	 */
	public static void readEA(boolean[] reg_mod, int mode, int reg, int size) {
		// Should Flags Be Determined Here?
		if((mode == ADEC_MODE) || (mode == AINC_MODE)) {
			reg_mod[A_IDX+reg] = true;
		}
	}

	

	/**
	 * Marks Dn, or An for direct, postincrement and predecrement. Writes through other memory
	 * modes mark no register. For example, A3 maps to slot 8 + 3 = 11.
	 */
	public static void setEA(boolean[] reg_mod, int mode, int reg, int size) {
		// Should Flags Be Determined Here?
		switch(mode) {
		case DN_MODE:
			reg_mod[D_IDX+reg] = true;
			break;
		case AN_MODE:
		case AINC_MODE:
		case ADEC_MODE:
			reg_mod[A_IDX+reg] = true;
			break;
		}
	}
	

	/**
	 * Records the flag values implied when a branch with condition ccidx is taken. Only conditions
	 * that fix individual flags are handled; other indices leave ccr unchanged.
	 */
	public static void setCondition(int ccidx, CC[] ccr) {
		switch(ccidx) {
		case 2:
			/** BHI */
			ccr[CC_C] = CC.CLEAR;
			ccr[CC_Z] = CC.CLEAR;
			break;
		case 4:
			/** BCC */
			ccr[CC_C] = CC.CLEAR;
			break;
		case 5:
			/** BCS */
			ccr[CC_C] = CC.SET;
			break;
		case 6:
			/** BNE */
			ccr[CC_Z] = CC.CLEAR;
			break;
		case 7:
			/** BEQ */
			ccr[CC_Z] = CC.SET;
			break;
		case 8:
			/** BVC */
			ccr[CC_V] = CC.CLEAR;
			break;
		case 9:
			/** BVS */
			ccr[CC_V] = CC.SET;
			break;
		case 10:
			/** BPL */
			ccr[CC_N] = CC.CLEAR;
			break;
		case 11:
			/** BMI */
			ccr[CC_N] = CC.SET;
			break;
		}
	}
	
	/**
	 * Applies a cached summary to an emulator state: each slot marked as modified becomes
	 * undefined. An unknown pc makes every register and CCR flag undefined.
	 */
	public static void invalid_branch(long pc, long[] regs, CC[] ccr) {
		// Checks to see if this is a valid subroutine
		if(loop_regmod.containsKey(pc)) {
			boolean[] reg_keys = loop_regmod.get(pc);
			boolean[] cc_keys = loop_ccmod.get(pc);
			
			M68KIO.invalidate(reg_keys, regs);
			
			// Adjust CCR	
			ccr[CC_X] = (cc_keys[CC_X])?CC.UNDEF:ccr[CC_X];
			ccr[CC_N] = (cc_keys[CC_N])?CC.UNDEF:ccr[CC_N];
			ccr[CC_Z] = (cc_keys[CC_Z])?CC.UNDEF:ccr[CC_Z];
			ccr[CC_V] = (cc_keys[CC_V])?CC.UNDEF:ccr[CC_V];
			ccr[CC_C] = (cc_keys[CC_C])?CC.UNDEF:ccr[CC_C];
		}
		else {
			// Debug
			System.out.println("BRANCH NOT FOUND - " + pc);
			
			// Invalidate  CPU
			M68KIO.invalidate(regs);
			
			// Adjust CCR	
			ccr[CC_X] = CC.UNDEF;
			ccr[CC_N] = CC.UNDEF;
			ccr[CC_Z] = CC.UNDEF;
			ccr[CC_V] = CC.UNDEF;
			ccr[CC_C] = CC.UNDEF;
		}
	}
}
