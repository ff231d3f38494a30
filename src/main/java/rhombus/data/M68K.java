/*
 * Disassembles Motorola 68000 machine code held as big-endian bytes into one line of assembler
 * text per instruction. getOpcode reads the opcode word at pc and splits it into a 4-bit block and
 * four 3-bit fields. It picks a mnemonic from the static string tables and appends operands
 * through getEA, which reads the extension words that follow and returns the offset past them.
 * nextIndex repeats the field decoding without building text, using eaIdx to find where the next
 * instruction starts. Every method is static and the tables are never written, so no state is
 * shared between calls.
 */
package rhombus.data;

public class M68K {
	/**
	 * Placeholder inserted where a field combination has no mnemonic, both inside the tables and
	 * when getEA or a size suffix cannot name an operand.
	 */
	public static final String ERROR_STR = "<???>";
	
	/**
	 * Operand size: the suffix text (its trailing spaces separate it from the first operand) and
	 * the mask that truncates a value to that width. INVALID marks the size field value 3, which
	 * several blocks use to select a different instruction.
	 */
	private enum Size {
		BYTE (".b  ", 0xffL, 0x80L),
		WORD (".w  ", 0xffffL, 0x8000L),
		LONG (".l  ", -1L, -0x80000000L),
		INVALID (ERROR_STR, 0L, 0L);
		
		Size(String value, long mask, long neg_bit) {
			this.value = value;
			this.mask = mask;
			this.neg_bit = neg_bit;
		}
		
		@Override
		public String toString() { return value; }
		
		/**
		 * LONG skips the AND because its mask is all ones; for example, BYTE.mask(0x1234) gives
		 * 0x34, while INVALID always gives 0.
		 */
		public long mask(long value) {
			return this != LONG ? value & mask : value;
		}
		
		/**
		 * Reads only the low two bits of the 3-bit opmode, so opmode 6 gives 6 & 3 = 2, which is
		 * LONG, and opmodes 3 and 7 give INVALID.
		 */
		public static Size get2bitSize(int opmode) {
			Size s = INVALID;
			
			switch (opmode & 0x3) {
			case 0: s = BYTE; break;
			case 1: s = WORD; break;
			case 2: s = LONG; break;
			default: break;
			}
			
			return s;
		}
		
		/**
		 * One-bit size field used by MOVEP and MOVEM: for example, opmode 3 has bit 0 set and
		 * gives LONG, while opmode 2 gives WORD.
		 */
		public static Size getLow1bitSize(int opmode) {
			return (opmode & 0x1) != 0 ? LONG : WORD;
		}
		
		private final String value;
		private final long mask, neg_bit;
	}
	
	private static final String[] ccodes = { "t ", "f ", "hi", "ls", "cc", "cs", "ne", "eq",
			"vc", "vs", "pl", "mi", "ge", "lt", "gt", "le" };
	/**
	 * The condition tables are indexed by opcode bits 11-8. The branch forms end in '*' so that
	 * the signed offset appended by toSignedHex reads as relative to the instruction's own
	 * address.
	 */
	private static final String[] sccodes = { "st  ", "sf  ", "shi  ", "sls  ", "scc  ", "scs  ", "sne  ", "seq  ",
			"svc  ", "svs  ", "spl  ", "smi  ", "sge  ", "slt  ", "sgt  ", "sle  " };
	private static final String[] bccodes = { "bra  *", "bsr  *", "bhi  *", "bls  *", "bcc  *", "bcs  *",
			"bne  *", "beq  *", "bvc  *", "bvs  *", "bpl  *", "bmi  *",
			"bge  *", "blt  *", "bgt  *", "ble  *" };
	private static final String[] bsccodes = { "bra.s  *", "bsr.s  *", "bhi.s  *", "bls.s  *", "bcc.s  *", "bcs.s  *",
			"bne.s  *", "beq.s  *", "bvc.s  *", "bvs.s  *", "bpl.s  *", "bmi.s  *",
			"bge.s  *", "blt.s  *", "bgt.s  *", "ble.s  *" };
	private static final String[] dbccodes = { "dbt  ", "dbra  ", "dbhi  ", "dbls  ", "dbcc  ", "dbcs  ", "dbne  ", "dbeq  ",
			"dbvc  ", "dbvs  ", "dbpl  ", "dbmi  ", "dbge  ", "dblt  ", "dbgt  ", "dble  " };
	private static final String[] bcodes = { "btst  ", "bchg  ", "bclr  ", // <ea>
			"bset  " };
	/**
	 * The first four entries are left shifts and the last four are right shifts, so an index is
	 * the 2-bit shift type plus 4 for the right-hand direction.
	 */
	private static final String[] rot_code = { "asl", "lsl", "roxl", "rol",
			"asr", "lsr", "roxr", "ror" };
	private static final String[] ncodes = { "negx", "clr", "neg", "not" };	// <ea>
	/**
	 * Indexed by reg_lo when block 4 has reg_hi 7, opmode 1 and ea_mode 6; the STOP entry gets its
	 * immediate appended separately.
	 */
	private static final String[] intcodes = { "reset", "nop", "stop", "rte", ERROR_STR, "rts", "trapv", "rtr" };
	/**
	 * Indexed by ea_mode and used as a String.format pattern. Entries 0 and 1 both print trap
	 * because the 4-bit vector spills into ea_mode's low bit; getOpcode adds 8 for entry 1.
	 */
	private static final String[] stackcodes = { "trap  #$%X", "trap  #$%X", "link  A%d, #$%X", "unlk  A%d",
			"move  A%d, USP", "move  USP, A%d", ERROR_STR, ERROR_STR };
	/**
	 * The arithmetic tables are indexed by (block - 9) / 2, so block 9 maps to 0, block 11 to 1
	 * and block 13 to 2.
	 */
	private static final String[] mathcode = { "sub", "cmp", "add" }; // <ea>, <Dn>/<Dn>, <ea>
	private static final String[] mathcodea = { "suba", "cmpa", "adda" }; // <ea>, <An>
	private static final String[] mathcodex = { "subx", "cmpx", "addx" }; // -(<Rx>), -(<Ry>) or <Rx>, <Ry>
	private static final String[] mathcode2 = { "sub", "eor", "add" }; // <Rn>, <ea>
	private static final String[] mathcode2x = { "subx", "eor", "addx" };	// (-(<Rx>), -(<Ry>)
	private static final String[] ecodes = { "swap  ", "ext.w  ", "ext.l  " };
	private static final String[] imm_codes = { "ori", "andi", "subi", "addi", ERROR_STR, "eori", "cmpi", ERROR_STR};
	
	/**
	 * Indexed by a 3-bit quick or shift count, where the encoded 0 stands for 8.
	 */
	private static final String[] quicks = { "#8, ", "#1, ", "#2, ", "#3, ",
			"#4, ", "#5, ", "#6, ", "#7, " };
	/**
	 * Data registers come first, so address register n is found at index 8 + n; reg_src and
	 * reg_dest keep this order and add a separator.
	 */
	private static final String[] regs = { "D0", "D1", "D2", "D3", "D4", "D5", "D6", "D7",
			"A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7" };
	private static final String[] aregs_ref = { "(A0)", "(A1)", "(A2)", "(A3)", "(A4)", "(A5)", "(A6)", "(A7)" };
	private static final String[] aregs_dec = { "-(A0)", "-(A1)", "-(A2)", "-(A3)", "-(A4)", "-(A5)", "-(A6)", "-(A7)" };
	private static final String[] aregs_dec_src = { "-(A0), ", "-(A1), ", "-(A2), ", "-(A3), ", "-(A4), ", "-(A5), ", "-(A6), ", "-(A7), " };
	private static final String[] aregs_inc = { "(A0)+", "(A1)+", "(A2)+", "(A3)+", "(A4)+", "(A5)+", "(A6)+", "(A7)+" };
	private static final String[] aregs_inc_src = { "(A0)+, ", "(A1)+, ", "(A2)+, ", "(A3)+, ", "(A4)+, ", "(A5)+, ", "(A6)+, ", "(A7)+, " };
	
	private static final String[] reg_src = {"D0, ", "D1, ", "D2, ", "D3, ", "D4, ", "D5, ", "D6, ", "D7, ",
			"A0, ", "A1, ", "A2, ", "A3, ", "A4, ", "A5, ", "A6, ", "A7, "};
	private static final String[] reg_dest = {", D0", ", D1", ", D2", ", D3", ", D4", ", D5", ", D6", ", D7",
			", A0", ", A1", ", A2", ", A3", ", A4", ", A5", ", A6", ", A7"};

	
	/**
	 * Big-endian read with pc used as a byte offset into data; both bytes must exist or the array
	 * access throws. For example, the bytes 0x4E and 0x75 give 0x4E75.
	 */
	private static final long getWord(long pc, byte[] data) {
		long wext = (data[(int)pc] & 0xffL) << 8;	// 1st byte
		return (wext | (data[(int)pc + 1] & 0xffL));	// high 8b + 2nd byte
	}
	
	/**
	 * Combines two words, high word first, into an unsigned 32-bit value held in a long, because
	 * getWord never returns a negative value.
	 */
	private static final long getLong(long pc, byte[] data) {
		long lwext = getWord(pc, data) << 16;	// 1st word
		return (lwext | getWord(pc + 2, data));	// high 16b + 2nd word
	}
	
	/**
	 * Returns the text for the instruction at byte offset pc. Whenever getEA is called, its last
	 * argument is the offset of the first extension word that the operand may read: pc + 2, or pc
	 * + 4 when a bit number or register mask word comes first.
	 */
	public static final String getOpcode(long pc, byte[] data) {
		long index = pc + 2L;
        int ea_mode, reg_hi, reg_lo;	// 3-bit registers
        int opmode;						// 3-bit operation code
        int block;						// high 4 bits
        StringBuilder asm = new StringBuilder("");
        String instruction = null;
        
        short op = (short)getWord(pc, data);
        // Field layout: block is bits 15-12, reg_hi bits 11-9, opmode bits 8-6, ea_mode bits 5-3
        // and reg_lo bits 2-0. For example, 0x3200 gives block 3, reg_hi 1 and all other fields 0,
        // which prints as "move.w  D0, D1".
        block = (op >> 12) & 0xf;
        reg_hi = (op >> 9) & 0x7;
        opmode = (op >> 6) & 0x7;
        ea_mode = (op >> 3) & 0x7;
        reg_lo = op & 0x7;
        Size size_code, alt_size_code;
        // Default size taken from opmode; many cases below override it or test for INVALID to tell
        // instructions apart.
        size_code = Size.get2bitSize(opmode);
  		
  		long wext;
  		
  		switch (block) {
  		case 0:		// Data/Bit Manipulation
  			// Bit 8 set means a bit operation with its bit number in the data register reg_hi, or
  			// MOVEP when ea_mode is 1.
  			if (opmode >= 4) {	// Dynamic Bit Manipulation/MOVEP
  				if (ea_mode == 1) {	// MOVEP
  					// Opmode bit 1 set means register to memory; MOVEP always addresses (d16, An),
  					// so mode 5 is forced in both branches.
  					boolean direction = (opmode & 2) != 0;
  					size_code = Size.getLow1bitSize(opmode);
  					asm.append("movep").append(size_code);
  					
  					if (direction) {	// R-M
  						asm.append(reg_src[reg_hi]);
  						index = getEA(asm, 5, reg_lo, data, Size.BYTE, pc, pc + 2);
  					} else {			// M-R
  						index = getEA(asm, 5, reg_lo, data, Size.BYTE, pc, pc + 2);
  						asm.append(reg_dest[reg_hi]);
  					}
  				} else {
  					asm.append(bcodes[(op >>> 6) & 0x3]).append(reg_src[reg_hi]);
  					index = getEA(asm, ea_mode, reg_lo, data, Size.BYTE, pc, pc + 2);
  				}
  			} else {	// Immediate/Static Bit Ops
  				// Static bit operation: the bit number is in the low byte of the next word, so the
  				// operand's own extension words start at pc + 4.
  				if (reg_hi == 4) {	// Static Bit ops (Bit #, <data>)
  					wext = getWord(pc + 2, data);
  					asm.append(bcodes[(op >>> 6) & 0x3]).append("#$");
  					asm.append(Long.toHexString(wext & 0xff)).append(", ");
  					index = getEA(asm, ea_mode, reg_lo, data, Size.WORD, pc, pc + 4);
  				} else {	// Immediate Ops
  					// The immediate follows the opcode directly; a byte immediate still occupies a
  					// whole word, and the mask keeps only its low byte.
  					if (size_code == Size.LONG) {
  						wext = getLong(pc + 2, data);
  						wext = size_code.mask(wext);
  						index += 4L;
  					} else {
  						wext = getWord(pc + 2, data);
  						wext = size_code.mask(wext);
  						index += 2L;
  					}
  					
  					// Mode 7 with register 4 is the immediate mode. With bit 10 clear (reg_hi 0, 1
  					// or 5, i.e. ori, andi or eori), it targets CCR for byte size and SR for word
  					// size.
  					if (ea_mode == 7 && reg_lo == 4 && (op & (1 << 10)) == 0) {	// to CCR/SR
  						asm.append(imm_codes[reg_hi]).append("  #$").append(Long.toHexString(wext));
  						
  						if (size_code == Size.BYTE) {
  							asm.append(", CCR");
  						} else if (size_code == Size.WORD) {
  							asm.append(", SR");
  						}
  					} else {
  						asm.append(imm_codes[reg_hi]);
  						asm.append(size_code);
  						asm.append("#$").append(Long.toHexString(size_code.mask(wext))).append(", ");
  						// index already points past the immediate, so any extension words of the
  						// destination are read after it.
  						index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, index);
  					}
  				}
  			}
  			break;
  		case 1: 	// Move byte
  		case 2: 	// Move long
  		case 3: 	// Move word
			// The move blocks encode size out of order: block 1 is byte, block 3 is word and block
			// 2 is long.
			size_code = Size.BYTE;
			if (block == 3) {
				size_code = Size.WORD;
			} else if (block == 2) {
				size_code = Size.LONG;
			}
			
  			// Destination mode 1 (an address register) makes the instruction MOVEA, which exists
  			// only in word and long sizes.
  			if (size_code != Size.BYTE && opmode == 1) {
  				asm.append("movea").append(size_code);
				index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);

				asm.append(reg_dest[8 + reg_hi]);
  			} else {
  				asm.append("move").append(size_code);
				index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);
  				
				asm.append(", ");
				// The destination fields are swapped: opmode is the mode and reg_hi the register.
				// Its extension words come after the source's, so reading continues from the index
				// that the source returned.
				index = getEA(asm, opmode, reg_hi, data, size_code, pc, index);
  			}
  			break;
  		case 4: 	// Miscellaneous
  			if (opmode == 6) {	// CHK
  				asm.append("chk  ");
  				index = getEA(asm, ea_mode, reg_lo, data, Size.WORD, pc, pc + 2);
  				asm.append(reg_dest[reg_hi]);
  			} else if (opmode == 7) {	// LEA
  				asm.append("lea  ");
  				index = getEA(asm, ea_mode, reg_lo, data, Size.LONG, pc, pc + 2);
  				asm.append(reg_dest[8 + reg_hi]);
  			} else if (opmode < 4) {
  				if (reg_hi < 4) {	// NEGX/CLR/NEG/NOT
  					// Opmode 3 gives INVALID here. reg_hi below 2 prints as a move from SR;
  					// otherwise ccrcodes picks CCR for reg_hi 2 and SR for reg_hi 3.
  					if (size_code != Size.INVALID) {
  	  					asm.append(ncodes[reg_hi]).append(size_code);
  	  					index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);
  	  				} else if (reg_hi < 2) {
  	  					asm.append("move  SR, ");
  	  					index = getEA(asm, ea_mode, reg_lo, data, Size.WORD, pc, pc + 2);
  	  				} else {
  	  					String[] ccrcodes = { ERROR_STR, ERROR_STR, ", CCR", ", SR" };
  	  					asm.append("move  ");
  	  					index = getEA(asm, ea_mode, reg_lo, data, Size.WORD, pc, pc + 2);
  	  					asm.append(ccrcodes[reg_hi]);
  	  				}
  				} else if (reg_hi == 4) {	// NBCD/SWAP/PEA/MOVEM
  					if (opmode == 0) {	// NBCD
  						asm.append("nbcd  ");
  						index = getEA(asm, ea_mode, reg_lo, data, Size.BYTE, pc, pc + 2);
  					} else if (ea_mode == 0) {		// SWAP/EXT
  						// With a register operand, opmode 1, 2 or 3 selects swap, ext.w or ext.l
  						// through opmode - 1.
  						asm.append(ecodes[opmode - 1]).append(regs[reg_lo]);
  					} else if (opmode == 1) {	// PEA (An)
  						asm.append("pea  ");
  						index = getEA(asm, ea_mode, reg_lo, data, Size.LONG, pc, pc + 2);
  					} else {					// MOVEM R-M
  						// The register mask is the word after the opcode. For predecrement mode 4
  						// the mask is read starting from bit 15, so regList is told to reverse it.
  						alt_size_code = Size.getLow1bitSize(opmode);
  						wext = getWord(pc + 2, data);
  						
  						asm.append("movem").append(alt_size_code);
  						asm.append(regList((short)wext, ea_mode == 4)).append(", ");
  						index = getEA(asm, ea_mode, reg_lo, data, alt_size_code, pc, pc + 4);
  					}
  				} else if (reg_hi == 5) {	// ILLEGAL/TAS/TST
  					if (op == 0x4afc) {
  						asm.append("illegal");
  					} else if (size_code == Size.INVALID) {
  						asm.append("tas  ");
  						index = getEA(asm, ea_mode, reg_lo, data, Size.BYTE, pc, pc + 2);
  					} else {
  						asm.append("tst").append(size_code);
  	  					index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);
  					}
  				} else if (reg_hi == 6 && (opmode == 2 || opmode == 3)) {	// MOVEM M-R
  					alt_size_code = Size.getLow1bitSize(opmode);
  					wext = getWord(pc + 2, data);
					asm.append("movem").append(alt_size_code);
					index = getEA(asm, ea_mode, reg_lo, data, alt_size_code, pc, pc + 4);
					
					asm.append(", ").append(regList((short)wext, false));
  				} else if (reg_hi == 7) {
  					if (opmode == 1) {	// TRAP/LINK/UNLK/MOVE An<->USP
  						if (ea_mode == 6) {
  							asm.append(intcodes[reg_lo]);
  							
  							if (reg_lo == 2) {	// STOP
  								wext = getWord(pc + 2, data);
  								asm.append(String.format("  #$%02X", wext & 0xffffL));
  								index += 2;
  							}
  						} else if (ea_mode == 2) {	// LINK
  							wext = getWord(pc + 2, data);
  							// The LINK displacement word is formatted with %X as an unsigned
  							// value, so -8 prints as FFF8.
  							asm.append(String.format(stackcodes[ea_mode], reg_lo, wext));
  							index += 2;
  						} else	{	// TRAP/UNLK/MOVE USP
  							// Adding 8 when ea_mode is 1 completes the 4-bit trap vector; for the
  							// other entries the second argument is the register number.
  							asm.append(String.format(stackcodes[ea_mode],
  									reg_lo + (ea_mode == 1 ? 8 : 0)));	// ea_mode == 1 ? MOVE USP : other
  						}
  					} else if (opmode == 2 || opmode == 3) {	// JSR/JMP
  						asm.append(opmode == 2 ? "jsr  " : "jmp  ");	// op == 2 ? JSR <ea> : JMP <ea>
  						index = getEA(asm, ea_mode, reg_lo, data, Size.LONG, pc, pc + 2);
  					}
  				}
  			}
  			break;
  		case 5: 	// Add/Subtract Quick/Scc/DBcc
			// Opmode 3 or 7 in block 5 means DBcc (register mode 1) or Scc instead of ADDQ/SUBQ.
			if (size_code == Size.INVALID) {
				if (ea_mode == 1) {	// DBcc
					wext = getWord(pc + 2, data);
					asm.append(dbccodes[(op >> 8) & 0xf]);
					asm.append(regs[reg_lo]).append(", *");
					// The displacement is relative to pc + 2, so adding 2 makes it relative to the
					// instruction start. For example, 0xFFFC becomes -4 + 2 = -2 and prints as
					// "*$-2".
					asm.append(toSignedHex((short)(wext & 0xffffL) + 2));
					index += 2;
				} else {	// Scc
					asm.append(sccodes[(op >> 8) & 0xf]);
					index = getEA(asm, ea_mode, reg_lo, data, Size.BYTE, pc, pc + 2);
				}
			} else {
				// Bit 8 selects subq over addq.
				asm.append(opmode >= 4 ? "subq" : "addq").append(size_code);
				asm.append(quicks[reg_hi]);
				index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);
			}
  			break;
  		case 6: 	// Bcc/BRA/BSR
			int ccidx = (op >> 8) & 0xf;
			// An 8-bit displacement of 0 means that a 16-bit displacement word follows.
			wext = op & 0xff;
			
			if (wext == 0) {
				wext = getWord(pc + 2, data);
				asm.append(bccodes[ccidx]).append(toSignedHex((short)(wext & 0xffffL) + 2));
				index += 2;
			} else {
				// The byte cast sign-extends: 0xFE becomes -2, and -2 + 2 = 0 prints "*$0", a
				// branch to itself.
				asm.append(bsccodes[ccidx]).append(toSignedHex((byte)(wext & 0xffL) + 2));
			}
  			break;
  		case 7: 	// MOVEQ
  			// The data byte is sign-extended, so 0xFF prints as "#$-1".
  			asm.append("moveq  #").append(toSignedHex((byte)(op & 0xff)))
  					.append(reg_dest[reg_hi]);
  			break;
  		case 8: 	// OR/DIVU/DIVS
  		case 12: 	// AND/MULU/MULS/ABCD/EXG
  			// Bit 8 set means the data register is the source and <ea> is the destination.
  			boolean dir = opmode >= 4;
  			
  			// Opmode 4 with a register mode is ABCD in block 12 or SBCD in block 8; ea_mode 1 is
  			// the predecrement memory form.
  			if (opmode == 4 && ea_mode < 2) { // ABCD/SBCD
  				String a_or_s = block == 12 ? "abcd  " : "sbcd  ";
  				
  				if (ea_mode != 0) {
  					asm.append(a_or_s).append(aregs_dec_src[reg_lo]).append(aregs_dec[reg_hi]);
  				} else {
  					asm.append(a_or_s).append(reg_src[reg_lo]).append(regs[reg_hi]);
  				}
  			} else if (size_code == Size.INVALID) {	// MUL/DIV.u/.s < ea >, Dn
  				asm.append((block == 12 ? "mul" : "div") + (dir ? "s  " : "u  "));
  				index = getEA(asm, ea_mode, reg_lo, data, Size.WORD, pc, pc + 2);
  				asm.append(reg_dest[reg_hi]);
  			} else {
  				if (block == 12 && opmode > 4 && ea_mode < 2) {	// EXG
  					// Bits 7-3 choose the EXG pairing: 0x48 makes both registers address
  					// registers, and 0x88 makes only reg_lo one. For example, 0xC348 prints as
  					// "exg  A1, A0".
  					switch (op & 0xf8) {
  					case 0x48: reg_hi += 8; reg_lo += 8; break;
  					case 0x88: reg_lo += 8; break;
  					default: break;
  					}
  					
  					asm.append("exg  ").append(reg_src[reg_hi]).append(regs[reg_lo]);
  				} else {									// AND/OR
					String bool = (block == 12 ? "and" : "or") + size_code;
					
					if (dir) {	// Dn, <ea>
  						asm.append(bool).append(reg_src[reg_hi]);
  						index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);
  					} else {		// <ea> & Dn
  						asm.append(bool);
  						index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);
  	  					asm.append(reg_dest[reg_hi]);
  					}
  				}
  			}
  			break;
  		case 9: 	// SUB/SUBA/SUBX
  		case 11: 	// CMP/CMPA/EOR/CMPM
  		case 13: 	// ADD/ADDA/ADDX
  			boolean mod = opmode >= 4;
  			int a_idx = (block - 9) / 2;
	
  			// Size 3 marks the address-register form; bit 8 then selects long over word.
  			if (size_code == Size.INVALID) {	// SUBA/CMPA/ADDA
  				size_code = mod ? Size.LONG : Size.WORD;
  				asm.append(mathcodea[a_idx]).append(size_code);
  				index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);

  				asm.append(reg_dest[8 + reg_hi]);
  			} else if (!mod) {							// sub.s <ea>, Dn
  				asm.append(mathcode[a_idx]).append(size_code);
  				index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);

  				asm.append(reg_dest[reg_hi]);
  			} else if (ea_mode == 0 && block != 11) { // subx.s Ry, Rx
  				asm.append(mathcodex[a_idx]).append(size_code)
  						.append(reg_src[reg_lo]).append(regs[reg_hi]);
  			} else if (block == 11 && ea_mode == 1) {	// CMPM
  				asm.append("cmpm").append(size_code)
  						.append(aregs_inc_src[reg_lo]).append(aregs_inc[reg_hi]);
  			} else if (ea_mode == 1) {	// subx.s -(Ry), -(Rx)
  				asm.append(mathcode2x[a_idx]).append(size_code)
  						.append(aregs_dec_src[reg_lo]).append(aregs_dec[reg_hi]);
  			} else {					// sub.s Rn, <ea>
  				// Register-to-memory form: SUB or ADD into <ea>, or EOR when the block is 11.
  				asm.append(mathcode2[a_idx]).append(size_code)
  						.append(reg_src[reg_hi]);
  				index = getEA(asm, ea_mode, reg_lo, data, size_code, pc, pc + 2);
  			}
  			break;
  		case 14: 	// ASL/ASR/LSL/LSR/ROL/ROR/ROXL/ROXR
  			// Bit 8 set selects the left-hand half of rot_code; clear adds 4 to reach the
  			// right-hand half.
  			int idx_mod = (op & 0x100) != 0 ? 0 : 4;
  			
  			// Size 3 is the memory form, which takes its shift type from reg_hi.
  			if (size_code == Size.INVALID && reg_hi < 4) {
  				asm.append(rot_code[reg_hi + idx_mod]).append("  ");
  				index = getEA(asm, ea_mode, reg_lo, data, Size.LONG, pc, pc + 2);
  			} else {
  				// Register form: the shift type is in the low two bits of ea_mode, and bit 5
  				// (ea_mode 4 or above) means the count comes from register reg_hi rather than
  				// quicks.
  				asm.append(rot_code[(ea_mode % 4) + idx_mod]).append(size_code);
  				
  				if (ea_mode < 4) {	// imm
  					asm.append(quicks[reg_hi]);
  					asm.append(regs[reg_lo]);
  				} else {			// count in register
  					asm.append(reg_src[reg_hi]).append(regs[reg_lo]);
  				}
  			}
  			break;
  		}
  		
  		if (instruction == null) {
  			instruction = asm.toString();
  		}

       // Blocks 10 and 15, and any path that appends nothing, leave empty text that becomes a data
       // word. A negative short is formatted with %X as four unsigned digits, for example "dc.w
       // $A000".
       if (instruction == null || instruction.equals("")) {
        	instruction = String.format("dc.w $%04X", op);
        }
        
       return instruction;
	}
	
	/**
	 * Appends the operand text for a mode and register to ea, reading extension words from idx,
	 * and returns idx moved past them. Mode 7 plus the register maps to modes 7-11; modes 12-14
	 * append and consume nothing.
	 */
	private static final long getEA(StringBuilder ea, int mode, int reg,
			byte[] data, Size size_code, long pc, long idx) {
		long extend = 0;
		
		if (mode == 7) {	// if operand mode is a full stop, refer to the other modes
			mode += reg;
		}
		
		switch (mode) {
		case 0:		// Dn
			ea.append(regs[reg]);
			break;
		case 1:		// An
			ea.append(regs[8 + reg]);
			break;
		case 2:		// (An)
			ea.append(aregs_ref[reg]);
			break;
		case 3:		// (An)+
			ea.append(aregs_inc[reg]);
			break;
		case 4:		// -(An)
			ea.append(aregs_dec[reg]);
			break;
		case 5:		// (d16, An)
			// The 16-bit displacement is signed, so 0xFFFE in front of A0 prints "$-2(A0)".
			ea.append(toSignedHex((short)getWord(idx, data))).append(aregs_ref[reg]);
			idx += 2;
			break;
		case 6:		// (d8, An, Xn)
			// In the brief extension word bits 15-12 hold the index register (bit 15 selects An),
			// bit 11 selects .L over .W, and the low byte is the displacement.
			extend = (short)getWord(idx, data);
			ea.append(toSignedHex((byte)(extend & 0xffL))).append("(").append(regs[8 + reg]);
			
			ea.append(",").append(regs[(int)(extend >> 12) & 0xf])
					.append((extend & 0x800L) != 0 ? ".L)" : ".W)");
			idx += 2;
			break;
		case 7:		// abs.w
			// Absolute addresses print as unsigned hexadecimal without sign extension.
			ea.append(String.format("$%04X", getWord(idx, data)));
			idx += 2;
			break;
		case 8:		// abs.l
			ea.append(String.format("$%08X", getLong(idx, data)));
			idx += 4;
			break;
		case 9:		// (d16, PC)
			ea.append(toSignedHex((short)getWord(idx, data))).append("(PC)");
			idx += 2;
			break;
		case 10:	// (d8, PC, <Xn>
			extend = (short)getWord(idx, data);
			ea.append(toSignedHex((byte)(extend & 0xffL))).append("(PC,");
			
			// Bit 15 of the extension word selects an address register, adding 8 to the index into
			// regs.
			int r_offset = (extend & 0x8000L) != 0 ? 8 : 0;
			ea.append(regs[r_offset + (int)((extend >> 12) & 7)])
					.append((extend & 0x800L) != 0 ? ".L)" : ".W)");
			idx += 2;
			break;
		case 11:	// #imm
			// The width of the immediate follows the operand size. For example, a byte immediate
			// word 0x12FF prints "#$ff", since Long.toHexString is lowercase.
			if (size_code == Size.LONG) {
				extend = getLong(idx, data);
				idx += 4;
			} else {
				extend = getWord(idx, data);
				extend = size_code.mask(extend);
				idx += 2;
			}
			
			ea.append("#$").append(Long.toHexString(extend));
			break;
		}
		
		return idx; 
	}
	
	/**
	 * Turns a 16-bit register mask into text, with bit 0 as D0 and bit 15 as A7 unless reverse is
	 * set, in which case bit 15 is read first. Runs merge into ranges but split at the D7/A0
	 * boundary: 0x000F gives "D0-D3", and 0x01C0 gives "D6-D7/A0".
	 */
	private static final String regList(short reg_mask, boolean reverse) {
		int list_reg = -1;
		String result = null;
		boolean bit = false;
		
		for (int r = 0; r < 16; ++r) {
			if (reverse) {
				bit = (reg_mask & 0x8000) != 0;
				reg_mask <<= 1;
			} else {
				bit = (reg_mask & 1) != 0;				
				reg_mask >>>= 1;
			}
			
			// A clear bit closes an open run by appending the last register of the run when the
			// run spans more than one register.
			if (!bit) {
				if (list_reg >= 0 && list_reg < r - 1) {
					result += "-" + regs[r - 1];
				}
				list_reg = -1;
			} else if (result == null) {
				result = regs[r];
				list_reg = r != 7 ? r : -1;
			} else if (list_reg >= 0 && r != 8) {
				if( list_reg < 0 || r != 7 ) {
					continue;				
				}
				result += "-" + regs[7];
				list_reg = -1;
			} else {
				result += "/" + regs[r];
				list_reg = r;
			}
		}
		
		// A run still open after A7 is closed with A7; an empty mask returns an empty string.
		if (list_reg >= 0 && list_reg < 15) {
			result += "-" + regs[15];
		}
		
		return result != null ? result : "";
	}
	
	/**
	 * Sign and magnitude in uppercase hexadecimal: -2 gives "$-2" and 255 gives "$FF".
	 */
	public static String toSignedHex(int value) {
		return (Integer.signum(value) < 0 ? "$-" : "$") + Integer.toHexString(Math.abs(value)).toUpperCase();
	}
	
	/**
	 * Returns the offset of the next instruction: pc + 2 plus the extension words implied by the
	 * fields. It mirrors getOpcode's decoding but calls eaIdx, whose flag only decides whether an
	 * immediate takes 4 bytes.
	 */
	public static final long nextIndex(long pc, byte[] data) {
		long index = pc + 2;
        int op, ea_mode, reg_hi, reg_lo;	// 3-bit registers
        int opmode;							// 3-bit operation code
        int block;							// high 4 bits
        
        op = (short)(((data[(int)pc] & 0xffL) << 8) | data[(int)pc + 1] & 0xffL);
        block = (op >> 12) & 0xf;
        reg_hi = (op >> 9) & 0x7;
        opmode = (op >> 6) & 0x7;
        ea_mode = (op >> 3) & 0x7;
        reg_lo = op & 0x7;
        // The raw two size bits, where 2 means long.
        int size_code = opmode & 0x3;			// Data size lower 2 bits
        boolean longword = size_code == 2;

  		switch (block) {
  		case 0:		// Data/Bit Manipulation
  			if (opmode >= 4) {	// Dynamic Bit Manipulation/MOVEP
  				// (op & 0x3f) == 0x39 is mode 7 with register 1, an absolute long address of 4
  				// bytes; MOVEP and the other extended modes take 2.
  				if (ea_mode == 1 || ea_mode > 4) {	// MOVEP or extension words
  					index += (op & 0x3f) == 0x39 ? 4 : 2;
  				}
  			} else {	// Immediate/Static Bit Ops
  				// A long immediate takes 4 bytes, but a static bit operation (reg_hi 4) has only
  				// its bit-number word.
  				index += longword && reg_hi != 4 ? 4 : 2;
  				
  	  			// Bit 10 clear with the field value mode 7, register 4 is the CCR/SR form, which
  	  			// has no further operand after the immediate.
  	  			if ((op & 0x43f) != 0x3c) {
  	  				index = eaIdx(index, ea_mode, reg_lo, longword);
  	  			}
  			}
  			break;
  		case 1: 	// Move byte
  		case 3: 	// Move word
  			index = eaIdx(index, ea_mode, reg_lo, false);
			// The destination is skipped for mode 1, an address register, which has no extension
			// words in eaIdx anyway.
			if (opmode != 1) {
				index = eaIdx(index, opmode, reg_hi, false);
			}
  			break;
  		case 2: 	// Move long
  			index = eaIdx(index, ea_mode, reg_lo, true);
			if (opmode != 1) {
				index = eaIdx(index, opmode, reg_hi, true);
			}
  			break;
  		case 4: 	// Miscellaneous
  			if (opmode < 4) {
  				switch (reg_hi) {
  				case 0: case 1: case 2: case 3:	// NEGX/CLR/NEG/NOT/MOVE SR/CCR
  					index = eaIdx(index, ea_mode, reg_lo, longword);
  					break;
  				case 4:		// NBCD/SWAP/EXT/PEA/MOVEM r->m
  					if (!(ea_mode == 0 && opmode != 0)) {
  						// Opmode bit 0 is the MOVEM size; opmode above 1 means a register mask
  						// word comes before the operand's extension words.
  						longword = (opmode & 0x1) != 0;	// longword is false when nbcd/pea
  						
  						if (opmode > 1) {	// reg mask follows
  							index += 2;
  						}
  						
  						index = eaIdx(index, ea_mode, reg_lo, longword);
  					}
  					break;
  				case 5:		// TST/TAS/ILLEGAL
  					if (op != 0x4afc) {	// Not ILLEGAL, has <ea>
  						index = eaIdx(index, ea_mode, reg_lo, longword);
  					}
  					break;
  				case 6:		// MOVEM m->r
  					// Opmode 2 or 3 is MOVEM memory to registers; the + 2 skips its mask word.
  					if ((op & 0x180) == 0x80) {
  						longword = (op & 0x40) != 0;
  						index = eaIdx(index + 2, ea_mode, reg_lo, longword);
  					}
  					break;
  				case 7:		// TRAP/LINK/UNLK/MOVE USP/STOP/JSR/JMP
  					// Opmode 1 with ea_mode 6 and register 2 is STOP, and opmode 1 with ea_mode 2
  					// is LINK; each carries one extension word.
  					if ((op & 0x1ff) == 0x72 || (op & 0x1f8) == 0x50) {
  						index += 2;
  					} else if (opmode >= 2) {
  						index = eaIdx(index, ea_mode, reg_lo, true);	// JSR/JMP
  					}
  					break;
  				}
  			} else {
				index = eaIdx(index, ea_mode, reg_lo, !longword);
  			}
  			break;
  		case 5: 	// ADDQ/SUBQ/Scc/DBcc
  			// Opmode 3 or 7 with ea_mode 1 is DBcc, whose only extension is the displacement word.
  			if ((op & 0xf8) == 0xc8) { // DBcc
  				index += 2;
  			} else {
  				index = eaIdx(index, ea_mode, reg_lo, longword);
  			}
  			break;
  		case 6: 	// Bcc/BRA/BSR
  			if ((op & 0xff) == 0) {
  				index += 2;
  			}
  			break;
  		case 7: 	// MOVEQ
  			break;
  		case 9: 	// SUB/SUBA/SUBX
  		case 11: 	// CMP/CMPA/EOR/CMPM
  		case 13: 	// ADD/ADDA/ADDX			
  			// Opmode 7 is the long address-register form, whose immediate takes 4 bytes even
  			// though its size bits are not 2.
  			index = eaIdx(index, ea_mode, reg_lo, longword || (op & 0x1c0) == 0x1c0);
  			break;
  		case 8: 	// OR/DIVU/DIVS
  		case 12: 	// AND/MULU/MULS/ABCD/EXG
  			index = eaIdx(index, ea_mode, reg_lo, longword);
  			break;
  		case 14: 	// xxxR (Register) w/ xxxL (Memory)
  			// Only the memory shift form has an <ea>; register shifts have no extension words.
  			if (size_code == 3 && reg_hi < 4) {
  				index = eaIdx(index, ea_mode, reg_lo, longword);
  			}
  			break;
  		}
  		
		return index;
	}
	
	/**
	 * Adds the extension-word bytes that getEA would consume for the same mode and register: 2 for
	 * displacement, indexed and absolute word modes, and 4 for absolute long. Modes 0-4 and 12-14
	 * add nothing.
	 */
	private static final long eaIdx(long idx, int mode, int reg, boolean longword) {
		if (mode == 7) {	// if operand mode is a full stop, refer to the other modes
			mode += reg;	// base mode = 8 for abs.l if valid
		}
		
		switch (mode) {
		case 5:		// (d16, An)
		case 6:		// (d8, An, Xn)
		case 7: 	// abs.w
		case 9:		// (d16, PC)
		case 10:	// (d8, PC, Xn)
			idx += 2;
			break;
		case 8:		// .l
			idx += 4;
			break;
		case 11:	// imm (4 if longword, 2 otherwise)
			idx += longword ? 4 : 2;
			break;
		}
		
		return idx;
	}
}
