/*
 * Works out which 68000 registers and condition-code flags a stretch of ROM code may change, and
 * uses that to mark emulated values as unknown. parse_regmod starts a walk at a branch target.
 * branchsr decodes each opcode word and follows unconditional jumps, subroutine calls, conditional
 * paths and exception handlers recursively. readEA and setEA mark registers in shared boolean
 * arrays while the flag array is marked inline. Each result is cached in the two static tables
 * under the start offset, and branchsr reuses a cached entry whenever a later walk reaches that
 * address. invalid_branch reads the same tables to set registers and flags to unknown, so it
 * should run after parse_regmod has filled the entry for that address.
 */
package rhombus.data;

import static rhombus.data.M68KEmulator.CC.*;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * All members are static, so the two summary tables are shared by every walk and every caller.
 */
public class M68KErrorCorrect 
{
	public final static boolean QUICK = false;
	public static boolean DEBUG = true;

    public static final long REG_INVALID = Long.MAX_VALUE;
    public static final byte MEM_RESET = 0;
    /**
     * These register numbers are added to A_IDX, so SP_REG 7 lands on index 15 (A7) and USP_REG 8
     * lands on index 16, the USP slot just after A7.
     */
    public static final int SP_REG = 7, USP_REG = 8;
    /**
     * Base offsets into the 17-entry register arrays: D0-D7 occupy 0-7 and A0-A7 occupy 8-15.
     */
    public static final int A_IDX = 8, D_IDX = 0, SP_IDX = 15, USP_IDX = 16;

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
     * 68000 exception vector numbers; exception() reads the handler address at vector*4, so CHK
     * (6) reads from 0x18 and TRAP #0 (32) reads from 0x80.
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

    /**
     * Indices into the 7-entry cc_mod and ccr arrays; C through X follow SR bits 0 to 4, with S
     * and T appended at 5 and 6.
     */
    public static final int CC_LEN = 7;
    private static final int CC_T = 6;
    private static final int CC_S = 5;
    private static final int CC_X = 4;
    private static final int CC_N = 3;
    private static final int CC_Z = 2;
    private static final int CC_V = 1;
    private static final int CC_C = 0;
 
    /**
     * Masks follow the 68000 SR layout: T in bit 15, S in bit 13, interrupt mask in bits 8-10, and
     * X N Z V C in bits 4 down to 0.
     */
    private static final int SR_TRACE = 0x8000;
    private static final int SR_SUPER = 0x2000;
    private static final int SR_PRIOR = 0x0700;
    private static final int SR_XBIT = 0x10;
    private static final int SR_NBIT = 0x08;
    private static final int SR_ZBIT = 0x04;
    private static final int SR_VBIT = 0x02;
    private static final int SR_CBIT = 0x01;
	
	/**
	 * Negative values stored into pc; the walk loop requires pc >= 0, so any of them ends the
	 * current walk. RETURN_RTE shares RETURN_RTR's value, so those two ends are indistinguishable.
	 */
	private static final int JUMP_FAIL = -1;
	private static final int BRANCH_FAIL = -2;
	private static final int RETURN_RTS = -3;
	private static final int RETURN_RTR = -4;
	private static final int RETURN_RTE = RETURN_RTR;

	public static final int REG_LEN = 17;
	//registers: D0-D7, A0-A7, USP

    private static final int DN_MODE = 0, AN_MODE = 1, AREF_MODE = 2, AINC_MODE = 3, ADEC_MODE = 4, ADISP_MODE = 5;
	private static final long MIN_ROM = 0x100;
	//minimum address in ROM that code can be located.

	public static Hashtable<Long,boolean[]> loop_regmod = new Hashtable<>();
	/**
	 * Together with loop_regmod above, this maps a walk's start offset to its flag summary; the
	 * two tables are always written together and read as a pair.
	 */
	public static Hashtable<Long,boolean[]> loop_ccmod = new Hashtable<>();

	/**
	 * Summarises what the code reachable from jump may modify and caches the result under offset,
	 * which is the address later passed to invalid_branch.
	 */
	public static void parse_regmod(long offset, final long jump)
	{
		// One entry per ROM byte index; it marks opcode addresses already decoded in this summary,
		// so each instruction is walked at most once.
		boolean[] parsed = new boolean[ROMData.getLength()];
		boolean[] reg_mod = new boolean[M68KErrorCorrect.REG_LEN];
		boolean[] cc_mod = new boolean[M68KErrorCorrect.CC_LEN];

		Arrays.fill(parsed, false);
		Arrays.fill(reg_mod, false);
		Arrays.fill(cc_mod, false);

		// A target outside the ROM cannot be walked, so every register and every flag is treated
		// as modified.
		if(jump >= 0 && jump < ROMData.getLength())
		{
			// Marking offset first makes the walk stop when control returns to it, which closes a
			// loop without decoding its head again.
			parsed[(int)offset] = true;
			modtest(jump, reg_mod, cc_mod, parsed);			
		}
		else
		{
			Arrays.fill(reg_mod, true);
			Arrays.fill(cc_mod, true);
		}

		// Both tables use the same key; branchsr and invalid_branch fetch from both, so storing
		// only one would leave the other lookup null.
		loop_regmod.put(offset, reg_mod);
		loop_ccmod.put(offset, cc_mod);
	}

	//walk the code from pc, recording modified registers and condition codes
	private static final void modtest(long pc, boolean[] reg_mod, boolean[] cc_mod, boolean[] parsed)
	{
		branchsr(pc, reg_mod, cc_mod, parsed);
	}

	/**
	 * Walks code from subr until a return, an unknown jump target, an already-decoded address or
	 * the ROM end is reached, OR-ing into reg_mod and cc_mod. It recurses for calls, traps,
	 * conditional paths and loops, and every level shares the same parsed array.
	 */
	public static final void branchsr(long subr, boolean[] reg_mod, boolean[] cc_mod, boolean[] parsed)
	{
		long pc = subr;

		// A cached summary is merged instead of decoding. The else below has the while loop as its
		// whole body, so a cached address never starts a walk.
		if(loop_regmod.containsKey(pc))
		{
			final boolean[] regs = loop_regmod.get(pc);
			final boolean[] cc = loop_ccmod.get(pc);

			// Merging only turns entries from false to true, so a mark once set stays set for the
			// whole summary.
			for(int q = Math.min(regs.length, reg_mod.length) - 1; q >= 0; q--)
			{
				reg_mod[q] |= regs[q];
			}
			for(int q = Math.min(cc.length, cc_mod.length) - 1; q >= 0; q--)
			{
				cc_mod[q] |= cc[q];
			}
				
			parsed[(int)pc] = true;
		}
		else
		

		while((pc >= 0) && (pc < parsed.length) && (!parsed[(int)pc]))
		{
			// Fields: block is bits 15-12, reg_hi 11-9, opmode 8-6, ea_mode 5-3 and reg_lo 2-0.
			// For example, 0x3200 gives block 3, reg_hi 1 and all other fields 0, which is MOVE.W
			// D0,D1.
			short op = ROMData.getWord(pc);
			final int block = (op >> 12) & 0xF;
			final int reg_hi = (short)((op >> 9) & 0x7);
			final int opmode = (op >> 6) & 0x7;
			final int ea_mode = (op >> 3) & 0x7;
			final int reg_lo = (short)(op & 0x7);

			// This trace line is printed for each decoded instruction; the parsed value it shows
			// is always false because the loop admits only undecoded addresses.
			System.err.println(String.format("%06X ("+parsed[(int)pc]+"): %s", pc,  ROMData.getM68K(pc)));

			int size = 2; //2 is generic
			// Long.MAX_VALUE means no target yet; only the branch, jump and DBcc cases assign real
			// values.
			long jump = Long.MAX_VALUE, wext = Long.MAX_VALUE;


			// The address is marked before decoding so that a recursive path returning here stops
			// instead of looping forever.
			parsed[(int)pc] = true;
			// pc now points at the first extension word, and every extension skip below adds to
			// this value.
			pc += 2;

			// Bits 7-6 give 0 = byte, 1 = word, 2 = long; 3 keeps the default of 2, and some
			// groups work out their own size.
			switch(opmode & 3) {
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

			switch(block) {

				case 0x8: //8: OR/DIVU/SBCD | c: AND/MULU/ABCD/EXG
				case 0xC:
				{
					// Bit 8 set means Dn is the source and the effective address is the
					// destination.
					final boolean direction = opmode >= 4;
					//ABCD/SBCD
					if((opmode == 4) && (ea_mode < 2)) 
					{
						// ea_mode 0 is the register form, and 1 is the -(Ay),-(Ax) form. readEA
						// marks reg_lo only in the predecrement form, while setEA marks reg_hi in
						// either form.
						readEA(reg_mod, ea_mode == 0 ? 0 : ADEC_MODE, reg_lo, 1);
						setEA(reg_mod, ea_mode == 0 ? 0 : ADEC_MODE, reg_hi, 1);
						cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
					}
					else 
					{
						// opmode 3 or 7 is the word multiply/divide form, which reads the
						// effective address and writes Dn reg_hi.
						if((opmode & 3) == 3) 
						{
							readEA(reg_mod, ea_mode, reg_lo, 2);
							setEA(reg_mod, DN_MODE, reg_hi, 2);
							cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
							pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
						}
						//EXG
						else if ((block == 0xC) && (opmode > 4) && (ea_mode < 2))
						{
							// Bits 7-3 choose the EXG kind. 0x48 means both registers are address
							// registers, and 0x88 means reg_lo is an address register. Anything
							// else, such as 0x40 in 0xC141, keeps both as data registers.
							int mode_lo = 0, mode_hi = 0;

							switch(op & 0xF8) {
								case 0x48:
									mode_lo = AN_MODE;
									mode_hi = AN_MODE;
									break;
								case 0x88:
									mode_lo = AN_MODE;
									break;
							}

							setEA(reg_mod, mode_lo, reg_lo, 4);
							setEA(reg_mod, mode_hi, reg_hi, 4);
						}
						else {
							if(!direction) {
								readEA(reg_mod, ea_mode, reg_lo, size);
								setEA(reg_mod, DN_MODE, reg_hi, size);
							}
							else {
								readEA(reg_mod, DN_MODE, reg_hi, size);
								setEA(reg_mod, ea_mode, reg_lo, size);
							}
							cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
							pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
						}
					}
					break;
				}//end OR/AND group

				case 0x0: //bit operations | MOVEP
				{
					//MOVEP
					if (opmode >= 0x4 && ea_mode == 0x1) 
					{
						// Bit 7 clear means memory to Dn, so Dn is written. readEA in ADISP_MODE
						// marks nothing, and the extra pc step skips the 16-bit displacement.
						final boolean direction = (opmode & 0x2) != 0;
						readEA(reg_mod, ADISP_MODE, reg_lo, 2);	
						if (!direction)
							setEA(reg_mod, DN_MODE, reg_hi, 2);
						else	
							readEA(reg_mod, DN_MODE, reg_hi, 2);
						pc += 2;
					}
					else {
						//immediate operations
						if((opmode < 4) && (reg_hi != 4)) {
							// Skips the immediate word; a long immediate (opmode&3 == 2) carries a
							// second word, so ORI.L spends 4 bytes before any effective-address
							// extension.
							pc += 2;
							if((opmode & 3) == 2)
								pc += 2;

							// An immediate-mode destination (mode 7, reg 4) encodes the CCR/SR
							// forms. Bit 10 is clear only for ORI, ANDI and EORI, the three
							// immediates that have those forms.
							if(ea_mode == 0x7 && reg_lo == 0x4 && (op & 0x400) == 0) {
								// The word size targets the whole SR, so S and T may change as
								// well; the byte size targets CCR only.
								final boolean sr_mode = (opmode & 3) == 1;
								if(sr_mode) 
									cc_mod[CC_S] = cc_mod[CC_T] = true;

								cc_mod[CC_X] = true;
							}
							else 
							{
								setEA(reg_mod, ea_mode, reg_lo, (ea_mode == 0 && opmode > 4) ? 4 : 1);
								pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
								//update extend when executing ADDI or SUBI
								if(reg_hi == 0x2 || reg_hi == 0x3) {
									cc_mod[CC_X] = true;
								}
							}
							cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
						}
						//bit operations
						else 
						{
							// Every bit operation sets only Z. BTST (opmode&3 == 0) only reads its
							// operand, while BCHG, BCLR and BSET write it.
							cc_mod[CC_Z] = true;
							if ((opmode & 3) != 0)
							{
								setEA(reg_mod, ea_mode, reg_lo, (ea_mode == 0 && opmode > 4) ? 4 : 1);
							} else		
								readEA(reg_mod, ea_mode, reg_lo, (ea_mode == 0 && opmode > 4) ? 4 : 1);
							// opmode above 4 is the dynamic form, which takes the bit number from
							// Dn reg_hi; readEA on a data register marks nothing.
							if (opmode > 4) 
							{
								readEA(reg_mod, DN_MODE, reg_hi, (ea_mode == 0 && opmode > 4) ? 4 : 1);
							}
							// Static forms (opmode < 4) carry a bit-number word after the opcode,
							// which is why 2 is added.
							pc += M68KIO.eaIdx(ea_mode, reg_lo, 1) + (opmode < 4 ? 2 : 0);
						}
					}
					break;
				}//end bit ops

				case 0x3: //MOVE
				case 0x1:
				case 0x2:	
				{
					// MOVE takes its size from the block, not from opmode: block 1 is byte, 3 is
					// word and 2 is long.
					size = 2;
					switch(block) {
						case 1:
							size = 1;
						break;
						case 2:
							size = 4;
						break;
						case 3:
							size = 2;
						break;
					}

					//check EA first incase of an extension AND check target EA second
					pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
					// In MOVE the destination mode sits in the opmode field and the destination
					// register in reg_hi, so those are passed as mode and register.
					pc += M68KIO.eaIdx(opmode, reg_hi, size);

					readEA(reg_mod, ea_mode, reg_lo, size);
					setEA(reg_mod, opmode, reg_hi, size);

					// A destination of mode 1 (MOVEA) leaves the flags untouched, so flags are
					// marked for other destinations and for every byte move.
					if(size == 1 || (opmode != 1)) {
						cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
					}
					break;
				}//end MOVE

				case 0x4:
				{
					// CHK may trap, so the vector-6 handler is walked and its modifications are
					// merged into this summary.
					if(opmode == 6)
					{//CHK
						readEA(reg_mod, DN_MODE, reg_hi, 2);
						readEA(reg_mod, ea_mode, reg_lo, 2);
						pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
						cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
						exception(EXVEC_CHK, reg_mod, cc_mod, parsed);
					}
					else if(opmode == 7) {
						//LEA
						readEA(reg_mod, ea_mode, reg_lo, 4);
						setEA(reg_mod, AN_MODE, reg_hi, 4);
						pc += M68KIO.eaIdx(ea_mode, reg_lo, 4);
					}
					else if(opmode < 4) {
						/*
						CLR, NEG, NEGX, NOT, NBCD, TST, TAS, TRAPV ,ILLEGAL
						JSR, JMP
						LINK,LEA,PEA, SWAP, EXT, EXTB, JSR, JMP, LEA
						MOVE SR/CC
						MOVE CC
						MOVE SR
						CLR
						MOVEM
						*/


						if(reg_hi < 4) {
							// reg_hi 0-3 with a real size covers NEGX, CLR, NEG and NOT, each of
							// which writes its operand.
							if((opmode & 0x3) != 3) {
								setEA(reg_mod, ea_mode, reg_lo, size);
								pc += M68KIO.eaIdx(ea_mode, reg_lo, size);

								// Even reg_hi values (NEGX at 0, NEG at 2) also change X.
								if((reg_hi & 1) == 0) { 
									cc_mod[CC_X] = true;
								}

								cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
							}
							else {
								// Size 3 here selects MOVE from SR (0), MOVE to CCR (2) or MOVE to
								// SR (3); reg_hi 1 with size 3 marks nothing.
								switch(reg_hi) {
									case 0: //MOVE from SR
										// Reading SR into an operand writes only the destination
										// and leaves every flag as it was.
										setEA(reg_mod, ea_mode, reg_lo, 2);
										pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
										break;
									// MOVE to SR falls through to case 2 (MOVE to CCR), which holds
									// the shared read, flag marking and extension skip.
									case 3:
										cc_mod[CC_S] = cc_mod[CC_T] = true;
									case 2:
										readEA(reg_mod, ea_mode, reg_lo, 2);
										cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
										pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
										break;
								}
							}
						}
						else if(reg_hi == 4) {
//NBCD
							if(opmode == 0) {
								setEA(reg_mod, ea_mode, reg_lo, 1);
								pc += M68KIO.eaIdx(ea_mode, reg_lo, 1);
								cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
							}
//SWAP, EXT
							else if (ea_mode == 0) {
								cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
								// SWAP and EXT rewrite Dn reg_lo and set the flags from the
								// result.
								setEA(reg_mod, DN_MODE, reg_lo, 2);
							}
//PEA
							else if(opmode == 1) {
								readEA(reg_mod, ea_mode, reg_lo, 4);
								// PEA pushes onto the stack, so A7 is marked as modified.
								setEA(reg_mod, AN_MODE, 7, 4);
								pc += M68KIO.eaIdx(ea_mode, reg_lo, 4);
							}
							//MOVEM
							else 
                        	{
                        		final boolean longword = (opmode & 1) != 0;
								// The register mask is the word right after the opcode.
								int reg_mask = ROMData.getWord(pc);
								// readEA in register-direct modes marks nothing, so in this branch
								// only the operand read after the loops can mark a register, such
								// as An in the -(An) form.
								for(int z = 7; z >= 0; z--) {
			                        readEA(reg_mod, AN_MODE, z, longword ? 4 : 2);
									reg_mask >>>= 1;
								}
								for(int z = 7; z >= 0; z--) {
			                        readEA(reg_mod, DN_MODE, z, longword ? 4 : 2);
									reg_mask >>>= 1;
								}
								readEA(reg_mod, ea_mode, reg_lo, longword ? 4 : 2);
	                            // The 2 skips the mask word, before any effective-address
	                            // extension.
	                            pc += 2 + M68KIO.eaIdx(ea_mode, reg_lo, longword ? 4 : 2);
							}

						}
						else if(reg_hi == 5) {
							// 0x4AFC is ILLEGAL, and 0x4AFA and 0x4AFB are BKPT; they mark
							// nothing, and the walk continues at the next word.
							if((op == 0x4afc) || (op == 0x4afb) || (op == 0x4afa)) 
							{ //illegal | bkpt 
								//TODO add exception for BKPT
							}
							else {
								// Size 3 under reg_hi 5 is TAS, which reads and writes a byte
								// operand.
								if((opmode & 0x3) == 0x3) {
									setEA(reg_mod, ea_mode, reg_lo, 1);
									pc += M68KIO.eaIdx(ea_mode, reg_lo, 1);
									cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
								}
								//TST
								else {
									readEA(reg_mod, ea_mode, reg_lo, size);
									cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
									pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
								}
							}
						}
						else if(reg_hi == 6) {
							if(opmode == 0x2 || opmode == 0x3) {
								//MOVEM Memory to Register
								int reg_mask = ROMData.getWord(pc);
	                            final boolean longword = (opmode & 1) != 0;
	                            // Marks An for the (An)+ source form, where the register is
	                            // advanced past the loaded data.
	                            setEA(reg_mod, ea_mode, reg_lo, longword ? 4 : 2);
	                            // Mask bit z lines up with reg_mod[z]: bits 0-7 are D0-D7 and bits
	                            // 8-15 are A0-A7. For example, 0x0103 marks D0, D1 and A0.
	                            for(int z = 0; z < 16; z++) { 
	                            	reg_mod[z] |= (reg_mask & 1) != 0;
	                            	reg_mask >>= 1; 
	                            }
								// These register-direct reads add no marks; only the loop at 436
								// marks the loaded registers.
								for(int z = 0; z <= 7; z++) {
			                        readEA(reg_mod, DN_MODE, z, longword ? 4 : 2);
									reg_mask >>>= 1;
								}
								for(int z = 0; z <= 7; z++) {
			                        readEA(reg_mod, AN_MODE, z, longword ? 4 : 2);
									reg_mask >>>= 1;
								}
	                            pc += 2 + M68KIO.eaIdx(ea_mode, reg_lo, longword ? 4 : 2);
							}
						}
						else if(reg_hi == 7) {
                            // opmode 1 under reg_hi 7 is the 0x4E40-0x4E7F group of trap, link,
                            // USP and control instructions.
                            if(opmode == 1) {
                                //RESET, STOP, returns and TRAPV
                                if(ea_mode == 6) {
                                    // reg_lo 1 (NOP) and 4 match no case, so those opcodes mark
                                    // nothing.
                                    switch(reg_lo) {
                                        case 0: //RESET
                                            // RESET is privileged, so the privilege-violation
                                            // handler is walked and merged.
                                            exception(EXVEC_PRIV, reg_mod, cc_mod, parsed);
                                            break;
                                        case 2: //STOP
                                            // STOP loads SR from its immediate word, so the flags
                                            // are marked and that word is skipped.
                                            cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
                                            exception(EXVEC_PRIV, reg_mod, cc_mod, parsed);
                                            pc += 2;
                                            break;
                                        // RTE, RTS and RTR set pc to a negative marker, which ends
                                        // this walk; a branchsr frame that recursed for a JSR or
                                        // BSR then resumes after the call.
                                        case 3:
                                            //RTE
                                            pc = RETURN_RTE;
                                            break;
                                        case 5:
                                            //RTS
                                            pc = RETURN_RTS;
                                            break;
                                        case 6:
                                            //TRAPV
                                            exception(EXVEC_TRAPV, reg_mod, cc_mod, parsed);
                                            break;
                                        case 7:
                                            //RTR
                                            pc = RETURN_RTR;
                                            break;
                                    }
                                }
                                else {
                                    // ea_mode 0 or 1 supplies bit 3 of the trap number, so the
                                    // vector is 32 + number. For example, 0x4E4F has ea_mode 1 and
                                    // reg_lo 7, giving TRAP #15 and vector 47.
                                    switch(ea_mode) {
                                        case 0:
                                            switch(reg_lo) {
                                                case 0:
                                                    exception(EXVEC_TRAP0, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 1:
                                                    exception(EXVEC_TRAP1, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 2:
                                                    exception(EXVEC_TRAP2, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 3:
                                                    exception(EXVEC_TRAP3, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 4:
                                                    exception(EXVEC_TRAP4, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 5:
                                                    exception(EXVEC_TRAP5, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 6:
                                                    exception(EXVEC_TRAP6, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 7:
                                                    exception(EXVEC_TRAP7, reg_mod, cc_mod, parsed);
                                            }
                                            break;
                                        case 1:
                                            switch(reg_lo) {
                                                case 0:
                                                    exception(EXVEC_TRAP8, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 1:
                                                    exception(EXVEC_TRAP9, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 2:
                                                    exception(EXVEC_TRAP10, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 3:
                                                    exception(EXVEC_TRAP11, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 4:
                                                    exception(EXVEC_TRAP12, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 5:
                                                    exception(EXVEC_TRAP13, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 6:
                                                    exception(EXVEC_TRAP14, reg_mod, cc_mod, parsed);
                                                    break;
                                                case 7:
                                                    exception(EXVEC_TRAP15, reg_mod, cc_mod, parsed);
                                            }
                                            break;
                                        //LINK
                                        case 2:
                                            // LINK pushes An through -(A7), copies A7 into An,
                                            // then adjusts A7 by the displacement word, so A7 and
                                            // An are marked.
                                            setEA(reg_mod, ADEC_MODE, 7, 4);
                                            setEA(reg_mod, AN_MODE, reg_lo, 4);
                                            setEA(reg_mod, AN_MODE, 7, 4);
                                            pc += 2; // displacement word
                                            break;
                                        //UNLK
                                        case 3:
                                            // UNLK pops through (A7)+, which marks A7, and then
                                            // reloads An.
                                            readEA(reg_mod, AINC_MODE, 7, 4);
                                            setEA(reg_mod, AN_MODE, reg_lo, 4);
                                            break;
                                        //MOVE REG to USP 
                                        case 4:
                                            // readEA in AREF_MODE marks nothing; setEA with
                                            // USP_REG marks index 16, the USP slot.
                                            readEA(reg_mod, AREF_MODE, reg_lo, 4);
                                            setEA(reg_mod, AN_MODE, USP_REG, 4);
                                            break;
                                        //MOVE USP to REG
                                        case 5:
                                            // Reading USP marks nothing, and the destination An is
                                            // marked.
                                            readEA(reg_mod, AREF_MODE, USP_REG, 4);
                                            setEA(reg_mod, AN_MODE, reg_lo, 4);
                                            break;
                                        default:
                                    }
                                }
                            }
                            //JSR, JMP
                            else if(opmode == 2 || opmode == 3) {
                                // Only absolute word, absolute long and (d16,PC) give a target
                                // that can be read from the code; (d8,PC,Xn) and register-based
                                // modes take the else branch.
                                if(ea_mode == 7 && reg_lo != 3) {
                                    switch(reg_lo) {
                                        case 0: //(xxx).W
                                            // The word is read as a signed short, just as (xxx).W
                                            // operands are sign-extended.
                                            jump = ROMData.getWord(pc);
                                            pc += 2;
                                            break;
                                        case 1: //(xxx).L
                                            jump = ROMData.getLong(pc);
                                            pc += 4;
                                            break;
                                        case 2: //(d16,PC)
                                            // The base is the address of the extension word, since
                                            // pc already points at it. For example, a JSR at
                                            // 0x1000 with a word of 0x0010 jumps to 0x1012.
                                            jump = pc + ROMData.getWord(pc);
                                            pc += 2;
                                            break;	
                                        default:
                                            break;
                                    }
   
                                    // JSR walks its target recursively and then continues after
                                    // the call. JMP moves pc to the target, so this loop carries
                                    // on there.
                                    if(opmode == 2) {
                                        branchsr(jump, reg_mod, cc_mod, parsed);
                                    }
                                    else	
                                    	pc = jump;
                                }
                                else {
	                                // The target cannot be known from the code, so every register
	                                // and the X through C flags are marked; S and T are left as
	                                // they were.
	                                readEA(reg_mod, ea_mode, reg_lo, 4);
	                                pc += M68KIO.eaIdx(ea_mode, reg_lo, 4);

	                                for(int z = 0; z < reg_mod.length; z++)
	                                	reg_mod[z] = true;

                                    cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
	                                // An indirect JMP has no known successor, so a negative pc
	                                // ends the walk. An indirect JSR continues with the next
	                                // instruction.
	                                if(opmode != 2) {
		                            	pc = -1;
	                                }
                                }
                            }
						}
					}
					break;
				}


				case 0x6: //bxx
				{
					// Bits 11-8 select the branch kind: 0 is BRA, 1 is BSR and 2-15 are
					// conditions.
					final int ccidx = (op >> 8) & 0xF;
                    wext = op & 0xFF;
                    // A zero low byte means a 16-bit displacement word follows. Both forms are
                    // relative to the address after the opcode: 0x6004 at 0x1000 gives 0x1006, and
                    // 0x60FE gives 0x1000 through the signed byte -2.
                    if(wext == 0x0) {
                       	// The word form uses the same base of pc (0x1002 in the example) and then
                       	// skips the word.
                       	jump = pc + ROMData.getWord(pc);
                       	pc += 2;
                    }
                    else {
                       	jump = pc + (byte)wext;
                    }

					if(ccidx == 0) //BRA
					{
						pc = jump;
					}
					else if(ccidx == 1) //BSR
					{
						// BSR walks the subroutine, and the loop then continues with the
						// instruction after the BSR.
						branchsr(jump, reg_mod, cc_mod, parsed);
					}
					else
					{
						//follow conditional branches recursively
						if(jump < pc) 
						{
							//backward branch
							branchsr(jump, reg_mod, cc_mod, parsed);
						} else {
							//forward branch: walk the fall-through path up to the target, then continue at the target
							final boolean jump_parsed = parsed[(int)jump];
							// The temporary mark stops the recursive fall-through walk at the
							// target. Restoring the old value lets this loop decode the target
							// next. For example, BEQ at 0x1000 to 0x1010 walks 0x1002 up to 0x1010
							// and then resumes at 0x1010.
							parsed[(int)jump] = true;
							branchsr(pc, reg_mod, cc_mod, parsed);
							parsed[(int)jump] = jump_parsed;
							pc = jump;
						}
					}
                    // This trace line is printed after every branch, whatever its kind.
                    System.err.println(String.format("    returned back to %06X\n", pc));
					break;
				} //end 6

				case 0x7:
				{
					// MOVEQ keeps its data in the low byte and has no extension word; it writes Dn
					// reg_hi and sets the flags.
					setEA(reg_mod, DN_MODE, reg_hi, 2);
					cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
					break;
				} //end 7 (MOVEQ)

		
				case 0xB: //EOR, CMPM
				{
					// Block B holds CMP, CMPA, EOR and CMPM. Size 3 is CMPA, which is word for
					// opmode 3 and long for opmode 7.
					size = 1;
					switch(opmode & 3) {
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
						size = opmode > 3 ? 4 : 2;
						break;
					}

					// opmode 4-6 with ea_mode 1 is CMPM (Ay)+,(Ax)+, which advances both address
					// registers; other modes are EOR, which writes Dn into the operand.
					if((opmode & 3) != 3 && opmode >= 4) {
						if(ea_mode == 1)
						{
							readEA(reg_mod, AINC_MODE, reg_lo, size);
							readEA(reg_mod, AINC_MODE, reg_hi, size);
							cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
						}
						else {
							readEA(reg_mod, DN_MODE, reg_hi, size);
							setEA(reg_mod, ea_mode, reg_lo, size);
							cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
							pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
						}
					}
					else {
						// CMP and CMPA only read, so a register is marked only through a (An)+ or
						// -(An) source.
						readEA(reg_mod, ea_mode, reg_lo, size);
						if((opmode & 3) == 3) {
							readEA(reg_mod, AN_MODE, reg_hi, size);
						}
						else {
							readEA(reg_mod, DN_MODE, reg_hi, size);
						}
						cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
						pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
					}
					break;
				}//end EOR

				case 0x5: //ADDQ/SUBQ | Scc | DBcc
				{
                    // Size 3 selects Scc, or DBcc when ea_mode is 1.
                    if((opmode & 3) == 3) {
                        if (ea_mode == 1)
                        {
							// DBcc decrements Dn reg_lo and branches by a word relative to that
							// word's address; the target is walked and then the fall-through
							// continues. For example, 0xFFFC at 0x2002 targets 0x1FFE.
							setEA(reg_mod, DN_MODE, reg_lo, size);
		                    jump = pc + ROMData.getWord(pc);
		                	pc += 2;
                            branchsr(jump, reg_mod, cc_mod, parsed);
                        }
                        else 
                        {
							// Scc writes a byte to its operand and leaves the flags as they were.
							setEA(reg_mod, ea_mode, reg_lo, size);
							pc += M68KIO.eaIdx(ea_mode, reg_lo, 1);
                        }
                    }
                    else 
                    {
						// ADDQ and SUBQ keep their data in reg_hi, so only the operand's extension
						// is skipped.
						setEA(reg_mod, ea_mode, reg_lo, size);
						pc += M68KIO.eaIdx(ea_mode, reg_lo, size);	

						cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
                    }
					break;
				}//end Scc

				case 0xE: //shifting
				{
					// Size 3 is the memory form, which shifts a word operand by one. Otherwise Dn
					// reg_lo is shifted by a count held in the opcode or in a register, with no
					// extension.
					if((opmode & 3) == 3) {
						setEA(reg_mod, ea_mode, reg_lo, 2);
						pc += M68KIO.eaIdx(ea_mode, reg_lo, 2);
					}
					else {
						setEA(reg_mod, DN_MODE, reg_lo, size);
					}

					cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
					break;
				}//end shifting

				case 0x9: //ADD/SUB | ADDA/SUBA | ADDX/SUBX
				case 0xD:
				{
					// For ADDA and SUBA (size 3), opmode 3 is word and opmode 7 is long.
					size = 2;
					switch(opmode & 3) {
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
						size = opmode > 3 ? 4 : 2;
						break;
					}

					// opmode 4-6: ea_mode 0 is ADDX/SUBX Dy,Dx and ea_mode 1 is -(Ay),-(Ax), which
					// decrements both address registers. Any other mode writes Dn into memory.
					if((opmode & 3) != 3 && opmode >= 4) {
						if(ea_mode == 0)
						{
							readEA(reg_mod, DN_MODE, reg_lo, size);
							setEA(reg_mod, DN_MODE, reg_hi, size);
						}
						else if(ea_mode == 1)
						{
							readEA(reg_mod, ADEC_MODE, reg_hi, size);
							setEA(reg_mod, ADEC_MODE, reg_lo, size);
						}
						else {
							readEA(reg_mod, DN_MODE, reg_hi, size);
							setEA(reg_mod, ea_mode, reg_lo, size);
							pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
						}
						cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
					}
					else {
						// opmode 0-3 write Dn reg_hi. ADDA and SUBA write An instead and leave the
						// flags untouched.
						readEA(reg_mod, ea_mode, reg_lo, size);
						if((opmode & 3) == 3) {
							setEA(reg_mod, AN_MODE, reg_hi, size);
						}
						else {
							setEA(reg_mod, DN_MODE, reg_hi, size);
							cc_mod[CC_X] = cc_mod[CC_N] = cc_mod[CC_Z] = cc_mod[CC_V] = cc_mod[CC_C] = true;
						}
						pc += M68KIO.eaIdx(ea_mode, reg_lo, size);
					}
					break;
				}//end ADD/SUB group

				case 0xA: //A-LINE
				{
					// Line-A opcodes trap through vector 10, whose handler is walked; line-F
					// opcodes below use vector 11 in the same way.
					exception(EXVEC_ALINE, reg_mod, cc_mod, parsed);
					break;
				}

				case 0xF:
				{
					exception(EXVEC_FLINE, reg_mod, cc_mod, parsed);
					break;
				}

				default:
				{
					//ILLEGAL
					exception(EXVEC_INVOP, reg_mod, cc_mod, parsed);
				}

			} //end instruction
		} //end program
	}

	/**
	 * Reads the handler address as the long at vector*4, keeps its low 24 address bits and walks
	 * it with the caller's arrays. For example, vector 4 reads from 0x10.
	 */
	public static void exception(int vector, boolean[] reg_mod, boolean[] cc_mod, boolean[] parsed)
	{
			branchsr(ROMData.getLong(vector * 4) & 0x00FFFFFF, reg_mod, cc_mod, parsed);
	}

	//no size checking at this point
	public static void readEA(boolean[] reg_mod, int mode, int reg, int size)
	{
		// Reading an operand changes a register only in (An)+ and -(An) modes, which advance An;
		// size is not used.
		if(mode == 4 || mode == 3)
		{
			reg_mod[A_IDX + reg] = true;
		}
	}

	public static void setEA(boolean[] reg_mod, int mode, int reg, int size)
	{
		// Dn and the three address-register modes mark their register. Memory modes 2, 5, 6 and 7
		// write only memory and mark nothing.
		switch(mode)
		{
			case 0: //Dn
			{
				reg_mod[D_IDX + reg] = true;
				break;
			}

			case 4: //-(An)
			case 3: //(An)+
			case 1: //An
			{
				reg_mod[A_IDX + reg] = true;
				break;
			}
		}
	}

	/**
	 * Records in ccr the flag values that must hold when a conditional branch with condition ccidx
	 * is taken.
	 */
	public static void setCondition(int ccidx, M68KEmulator.CC[] ccr)
	{
		// For example, ccidx 7 (EQ) sets Z and 2 (HI) clears both C and Z. Conditions that fix no
		// single flag, such as LS, GE or LE, leave ccr unchanged.
		switch(ccidx) 
		{
			case 0x2:
				ccr[CC_C] = ccr[CC_Z] = CLEAR;
			break;
			case 0x4:
				ccr[CC_C] = CLEAR;
			break;
			case 0x5:
				ccr[CC_C] = SET;
			break;
			case 0x6:
				ccr[CC_Z] = CLEAR;
			break;
			case 0x7:
				ccr[CC_Z] = SET;
			break;
			case 0x8:
				ccr[CC_V] = CLEAR;
			break;
			case 0x9:
				ccr[CC_V] = SET;
			break;
			case 0xA:
				ccr[CC_N] = CLEAR;
			break;
			case 0xB:
				ccr[CC_N] = SET;
			break;
		} //end Bxx
	}

	/**
	 * Marks as unknown the registers and flags that the code cached under pc may change, for use
	 * when the emulator reaches that branch.
	 */
	public static void invalid_branch(long pc, long[] regs, M68KEmulator.CC[] ccr)
	{
		// With a cached summary, only the marked registers (passed as a mask to M68KIO.invalidate)
		// and the marked flags become UNDEF.
		if(loop_regmod.containsKey(pc))
		{
			final boolean[] reg_keys = loop_regmod.get(pc);
			final boolean[] cc_keys = loop_ccmod.get(pc);

			M68KIO.invalidate(reg_keys, regs);
			// Only X through C are changed here; the S and T entries keep their values.
			ccr[CC_X] = cc_keys[CC_X] ? UNDEF : ccr[CC_X];
			ccr[CC_N] = cc_keys[CC_N] ? UNDEF : ccr[CC_N];
			ccr[CC_Z] = cc_keys[CC_Z] ? UNDEF : ccr[CC_Z];
			ccr[CC_V] = cc_keys[CC_V] ? UNDEF : ccr[CC_V];
			ccr[CC_C] = cc_keys[CC_C] ? UNDEF : ccr[CC_C];

		}
		else
		{
			// Without a summary for pc, every register and the X through C flags are made unknown.
			System.out.println("BRANCH NOT FOUND - "+pc);
			M68KIO.invalidate(regs);
			ccr[CC_X] = ccr[CC_N] = ccr[CC_Z] = ccr[CC_V] = ccr[CC_C] = UNDEF;
		}
	}

}
