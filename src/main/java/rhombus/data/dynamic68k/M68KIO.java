package rhombus.data.dynamic68k;

import rhombus.data.M68KAnalyzer;
import rhombus.data.ROMData;

/**
 * Static helpers that track 68K register contents during analysis. The regs array holds D0–D7 at
 * 0–7 and A0–A7 at 8–15, with A7 as the stack pointer, then USP at 16. Unknown contents are held
 * as REG_INVALID.
 */
public class M68KIO {
	public static final int D_IDX=0;
	public static final int A_IDX=8;
	public static final int SP_IDX=15;
	public static final int USP_IDX=16;
	/**
	 * Sentinel for an unknown register value. Each pointer update checks for it first, so an
	 * unknown value is never shifted into something that looks like a real address.
	 */
	private static final long REG_INVALID = Long.MAX_VALUE;

	/**
	 * Only indices 0 to 14 are cleared, so SP_IDX and USP_IDX keep their values.
	 */
	public static void invalidate(long[] regs) {
		for (int z=0;z<15;z++)
			invalidate(z, regs);
	}
	/**
	 * reg_keys needs at least 15 entries; only indices 0 to 14 are read.
	 */
	public static void invalidate(boolean[] reg_keys, long[] regs) {
		for (int z=0;z<15;z++)
			if (reg_keys[z])
				invalidate(z,regs);
	}
	public static void invalidate(int dest, long[] regs) {
		regs[dest] = REG_INVALID;
	}
	/**
	 * Models popping a longword into dest: dest becomes unknown and a known SP moves up 4 bytes.
	 * An unknown SP stays unknown.
	 */
	public static void pop_stack(int dest, long[] regs) {
		if (regs[SP_IDX] != REG_INVALID) {
			invalidate(dest, regs);
			regs[SP_IDX] += 4;
		} else {
			invalidate(dest, regs);
		}
	}

	/**
	 * This method not fully implemented.
	 *
	 * @param pc The address of the instruction being parsed
	 * @param index The offset within GEN ROM where the extension word takes place
	 * @param addr The 32-bit destination address
	 * @param value The 16 or 32-bit operand
	 * @param regs The output register map
	 * @param size The size of the operand
	 */
	public static final void setAddr(long pc, long index, long addr, long value, long[] regs, int size) {
	}


	/**
	 * This method not fully implemented.
	 *
	 * @param pc The address of the instructions being parsed
	 * @param index The offset within GEN ROM where the extension word takes place
	 * @param ea_mode The 3-bit addressing mode
	 * @param reg_lo The 3-bit register number
	 * @param value The 16 or 32-bit operand
	 * @param regs The output register map
	 * @param size The size of the operand
	 */
	public static final void setEA(long pc, long index, int ea_mode,
			int reg_lo, long value, long[] regs, int size) {
		long addr;
		switch (ea_mode) {
			case 0: /* Data */
				regs[reg_lo] = value;
				break;
			case 1: /* Address */
				regs[A_IDX + reg_lo] = value;
				break;
			case 2: /* Address */
				addr = regs[A_IDX+reg_lo];
				break;
			// Post-increment: the address is the old An, then An grows by size, so A0=0x1000 with
			// size 4 leaves A0=0x1004.
			case 3: /* (A+)         */
				addr = regs[A_IDX+reg_lo];
				if (addr != REG_INVALID) regs[A_IDX+reg_lo]+=size;
				break;
			// Pre-decrement: An drops by size first and the new value is the address.
			case 4: /* (-A)          */
				if (regs[A_IDX+reg_lo]!=REG_INVALID) {
					regs[A_IDX+reg_lo]-=size;
					addr = regs[A_IDX+reg_lo];
				}
				break;
		}
	}

	/**
	 * @param pc The address of the instruction being parsed
	 * @param index The offset within GEN ROM where the extension word takes place
	 * @param ea_mode The 3-bit addressing mode
	 * @param reg_lo The 3-bit register number
	 * @param regs The output register map
	 * @param size The size of the operand
	 */
	static final long getEA(long pc, long index, int ea_mode,
			int reg_lo, long[] regs, int size) {
		long result=REG_INVALID;

		// Modes 0 and 1 read the register itself, mode 7 with reg_lo 4 or more reads an immediate
		// at index, and every other mode is read through memory.
		switch (ea_mode) {
			case 0: /* Data */
				result = regs[reg_lo];
				break;
			case 1: /* Address */
				result = regs[A_IDX+reg_lo];
				break;
			case 7: /* By Register (extend mode) */
				if (reg_lo >= 4) {
					// Extended "constant" Mode
					switch (size) {
						case 1: // Byte
							// A byte immediate fills a whole extension word; the byte cast keeps
							// its low 8 bits sign-extended, so 0x00FF gives -1.
							result = (byte)ROMData.getWord(index);
							break;
						case 4: // Long
							result = ROMData.getLong(index);
							break;
						default: // Word
							result = ROMData.getWord(index);
					}
					return result;
				}
			// Case 7 with reg_lo below 4 falls through to here, so absolute and PC-relative forms
			// are dereferenced too.
			default:
				result = referenceEAddrPointer(pc, index, ea_mode, reg_lo, regs, size, true);
		}

		return result;
	}

	/**
	 * Computes the address of a memory operand without reading it. Register modes, or an unknown
	 * base or index register, give REG_INVALID. Modes 3 and 4 also update An in regs. With
	 * add_offset the address is recorded as a reference from pc.
	 */
	public final static long getEAddr(long pc, long index, int ea_mode, int reg_lo, long[] regs, int size, boolean add_offset) {
		long addr=REG_INVALID;
		int extend=0, reg_ext=0;
		switch (ea_mode) {
			case 2: /* Address      */
				addr = regs[A_IDX+reg_lo];
				break;
			case 3: /* (A+)         */
				addr = regs[A_IDX+reg_lo];
				if (addr != REG_INVALID) regs[A_IDX+reg_lo]+=size;
				break;
			case 4: /* (-A)          */
				if (regs[A_IDX+reg_lo]!=REG_INVALID) {
					regs[A_IDX+reg_lo]-=size;
					addr = regs[A_IDX+reg_lo];
				}
				break;
			case 5: /* (d16,A)       */
				addr = regs[A_IDX+reg_lo];
				if (addr != REG_INVALID) {
					addr += ROMData.getWord(index);
				}
				index += 2;
				break;
			case 6: /* (d8,A,R)      */
				/* Register needs to be sign-extended */
				extend = ROMData.getWord(index);
				// Bit 15 picks the address bank (8) or the data bank (0), and bits 12–14 of the
				// extension word give the index register number.
				reg_ext = ((extend & 0x8000) != 0 ? 8:0) + ((extend>>12) &0x7);
				if (regs[A_IDX+reg_lo]!=REG_INVALID && regs[reg_ext]!=REG_INVALID) {
					// Bit 11 set uses the index register as a full long, clear uses its low 16
					// bits sign-extended. The low byte is a signed displacement, -128 to 127.
					addr = regs[A_IDX+reg_lo] + (byte) extend + ((extend & 0x800) != 0 ? (int) regs[reg_ext] : (int) (short) ((int)regs[reg_ext]));
				} else {
					addr = REG_INVALID;
				}
				index += 2;
				break;
			case 7: /* By Register (extend mode) */
				switch (reg_lo) {
					case 0: /* (xxx).W      */

						addr = ROMData.getWord(index);
						index += 2;
						break;
					case 1: /* (xxx).L      */
						addr = ROMData.getLong(index);
						index += 4;
						break;
					case 2: /* (d16,PC)     */
						// The displacement is taken from the extension word 2 bytes after pc: pc
						// 0x1000 with d16 0x0010 gives 0x1012.
						addr = pc + ROMData.getWord(index) + 2;
						index += 2;
						break;
					case 3: /* (d8,PC,R)    */
						extend = ROMData.getWord(index);
						// Bit 15 picks the address bank (8) or the data bank (0), and bits 12–14
						// give the number: 0xA000 gives 8+2, which is A2.
						reg_ext = ((extend & 0x8000) != 0 ? 8:0) + ((extend>>12) &0x7);
						if (regs[reg_ext]!=REG_INVALID) {
							addr = pc + (byte) extend + ((extend & 0x800) != 0 ? (int) regs[reg_ext] : (int) (short) ((int) regs[reg_ext])) + 2;
						} else {
							addr = REG_INVALID;
						}
					index += 2;
				}
				break;
		}
		if (add_offset) {
			if (M68KEmulator.DEBUG) System.out.println(String.format("Reference (%d, %d): %06X on line %06X (%06X + X)", ea_mode, reg_lo, addr, index, pc));
			addOffset(pc, addr);
		}

		return addr;
	}

	/**
	 * MOVEM-style transfer. Bit z of reg_mask selects regs[z], starting with D0 at bit 0. A
	 * register loads only when address lies inside ROM, otherwise it keeps its value. The return
	 * value is the address after the last transfer: mask 0x0003 as longs from 0x200 returns 0x208.
	 * When address is unknown, the selected registers become unknown and it is returned unknown.
	 */
	public final static long regAddress(long pc, long address, int reg_mask, long[] regs, boolean longword) {
		int rom_length = ROMData.getLength();
		if (address!=REG_INVALID)
			for (int z=0;z<16;z++) {
				if ((reg_mask&0x1)!=0) {
					if (longword) {
						if (address >= 0 && address < rom_length) {
							regs[z]=ROMData.getLong(address);
						}
						// Recorded even outside ROM, so addOffset can classify RAM and hardware
						// accesses.
						addOffset(pc, address);
						address += 4;
					} else {
						if (address >= 0 && address < rom_length) {
							regs[z] = ROMData.getWord(address);
						}
						addOffset(pc,address);
						address += 2;
					}
				}
				reg_mask>>=1;
			}
		else
			for (int z=0;z<16;z++) {
				if ((reg_mask&0x1)!=0) {
					regs[z]=REG_INVALID;
				}
				reg_mask>>=1;
			}
		return address;
	}

	/**
	 * Files offset under one of M68KAnalyzer's tables depending on the range of addr. Addresses up
	 * to 0x3FFFFF go to data_refs, the ranges commented below to their tables, and 0xFF0000 upward
	 * to memory_refs. Remaining addresses are only printed.
	 */
	public final static void addOffset(long offset, long addr) {
		long ref;
		// Only the low 24 bits count, so 0xFFFF8000 is treated as 0xFF8000.
		ref = addr & 0xFFFFFF;

		if (M68KEmulator.DEBUG)
			System.out.println(String.format("(%06X): Parsing reference %s from '%s'", offset, (addr == REG_INVALID ? "INVALID" : String.format("%06X ", ref)), ROMData.getM68K(offset)));
		if (addr != REG_INVALID) {
			if (ref <= 0x3FFFFF) {
				if (M68KEmulator.DEBUG && !M68KAnalyzer.data_refs.containsPair((int)(offset), (int)(ref)))
					System.out.println(String.format("Adding reference: %06X to %06X", offset&0xFFFFFF, ref&0xFFFFFF));
				M68KAnalyzer.data_refs.add((int)(offset), (int)(ref));
			} else if (ref >= 0xC00000 && ref < 0xC00010) {
				// VDP data / Control ports
				M68KAnalyzer.gfx_code.add((int) offset);
			} else if ((ref >= 0xA00000 && ref <= 0xA0FFFF) ||
					(ref >= 0xA11100 && ref <= 0xA11101) ||
					(ref >= 0xA11200 && ref <= 0xA11201) ||
					(ref >= 0xC00011 && ref <= 0xC00018)) {
				// FM / Z80 / Bus
				M68KAnalyzer.sound_code.add((int) offset);
			} else if ((ref >= 0xA10002 && ref <= 0xA10005) ||
					(ref >= 0xA10008 && ref <= 0xA1000B) ||
					(ref >= 0xA1000E && ref <= 0xA10019)) {
				// Controllers
				M68KAnalyzer.controller_code.add((int) offset);
			} else if (addr == REG_INVALID) {
				M68KAnalyzer.unsupported_addr.add((int) offset);
			} else if (ref >= 0xFF0000) {
				if (M68KEmulator.DEBUG)
					System.out.println("     (@ 0x" + Long.toHexString(offset) + ") Genesis RAM offset 0x" + (Long.toHexString(0x10000 | (ref & 0xFFFF)).substring(1)));
				M68KAnalyzer.memory_refs.add((int) offset, (int) ref);
			} else if (!((ref >= 0xA10000 && ref <= 0xA10001) ||
					(ref >= 0xA14000 && ref <= 0xA14003))) {
				if ((ref >= 0xA10006 && ref <= 0xA10007) ||
						(ref >= 0xA1000C && ref <= 0xA1000D) ||
						(ref >= 0xA1001A && ref <= 0xA1001F)) {
					System.out.println("     Expansion port DMA 0x" + (Long.toHexString(0x1000000 | ref)).substring(1));
				} else {
					System.out.println("     Unknown Genesis Hardware Offset 0x" + Long.toHexString(ref));
				}
			}
		}
	}

	/**
	 * Reads the value stored at the effective address. A ROM address yields a word for size 2, a
	 * long for size 4, or else a byte. A read of 0xA11100 always yields 0x100, and
	 * 0xA10000–0xA10001 yield a version value. Anything else leaves REG_INVALID.
	 */
	public static long referenceEAddrPointer(long pc, long index, int ea_mode, int reg_lo, long[] regs, int size, boolean add_offset) {
		long result=REG_INVALID, addr;
		addr = getEAddr(pc, index, ea_mode, reg_lo, regs, size, add_offset);
		if (addr != REG_INVALID) {
			addr &= 0xFFFFFF;
			if (addr >= 0 && addr < ROMData.getLength()) { // Valid
				if (size == 2)
					result = ROMData.getWord(addr);
				else if (size == 4)
					result = ROMData.getLong(addr);
				else
					result = ROMData.getByte(addr);
			} else if (addr == 0xA11100) { // Z80 Bus Request
				System.out.println("Z80 Bus Request - 100h");
				result=0x100; // Z80 Bus complete... freeze!
			} else if (addr == 0xA10000 || addr == 0xA10001) {
				// Genesis Version
				long version;
				// The ROM byte at 0x1F0 selects the value; anything but 'J', 'E' or 'U' falls back
				// to the US value.
				byte version_byte = ROMData.getByte(0x1F0);
				if (version_byte == 'J') {
					if (M68KEmulator.DEBUG) System.out.println("Version - JP - " + (char)version_byte);
					// Japan
					version = 0x21;
				} else if (version_byte == 'E') {
					if (M68KEmulator.DEBUG) System.out.println("Version - EU - " + (char)version_byte);
					// Europe
					version = 0xE1;
				} else if (version_byte == 'U') {
					if (M68KEmulator.DEBUG) System.out.println("Version - US - " + (char)version_byte);
					// US
					version = 0xA1;
				} else {
					System.err.println("Invalid Version (using default: US) - " + (char)version_byte);
					version = 0xA1;
				}
				// A word read repeats the byte in both halves: 0xA1 becomes 0xA1A1.
				if (size == 2) {
					version = (version << 8) | version;
				}
				result = version;
			} else if ((addr >= 0xC00004 && addr <= 0xC00007) || (addr >= 0xC00008 && addr <= 0xC0000F) || (addr >= 0xFF0000)) {
				// VDP ports and RAM are not reported
			} else {
				System.out.println("Invalid 68K data access! - " + Long.toHexString(addr));
			}
		}
		return result;
	}

	/**
	 * Returns the bytes of extension words that follow an operand. Mode 7 adds reg so one switch
	 * covers it: mode 7 reg 1 is case 8, needing 4 bytes. Modes 0–4 add nothing, and an immediate
	 * adds 4 for a long, else 2.
	 */
	public final static int eaIdx(int mode, int reg, int size) {
		int add = 0;

		switch (mode+(mode==7?reg:0)) {
			case 5: // (d16, An)
			case 6: // (d8, An, r)
			case 7: // (ABS.W)
			case 9: // (d16, PC)
			case 10: // (d8, PC, r)
				// Additional constant value
				add+=2;
				break;
			case 8: // (ABS.L)
				add+=4;
				break;
			case 11: // (#)
				add+=(size==4?4:2);
				break;
		}
		return add;
	}
}
