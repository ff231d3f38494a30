package rhombus.data;

/**
 * Register state for static tracing: regs holds D0-D7, A0-A7 and USP, and REG_INVALID marks an
 * unknown value.
 */
public class M68KIO {

	public static final int
		// register array
		// D0 = 0, D1 = 1 ... D7 = 7
		// A0 = 8, A1 = 9 ... A7 = 15, SP = 15
		// USP = 16
		D_IDX = 0x0,
		A_IDX = 0x8,
		SP_IDX = 15,
		USP_IDX = 16;

	private static final long REG_INVALID = Long.MAX_VALUE;

	/**
	 * Only indices 0 to 14 (D0-D7 and A0-A6) are reset; SP and USP keep their values.
	 */
	public static void invalidate (long[] regs) {
		for (int z = 0; z < SP_IDX; ++z) {

			invalidate (z, regs);
		}
	}
	public static void invalidate (boolean[] reg_keys, long[] regs) {
		for (int z = 0; z < SP_IDX; ++z) {

			if (reg_keys[z]) {

				invalidate (z, regs);
			}
		}
	}
	public static void invalidate (int dest, long[] regs) {

		regs[dest] = REG_INVALID;
	}
	/**
	 * dest is always invalidated. SP moves up by 4 only when it is known, because adding to
	 * REG_INVALID would overflow into an ordinary-looking value.
	 */
	public static void pop_stack (int dest, long[] regs) {

		// pop stack

		// do not change address if the sp reg has been invalidated
		if (regs[SP_IDX] != REG_INVALID) {

			invalidate (dest, regs);
			regs[SP_IDX] += 4;
		} else {
			invalidate (dest, regs);
		}
	}

	public static final void setAddr (long pc, long index, long addr, long value, long[] regs, int size) {
	}

	public static final void setEA (long pc, long index, int ea_mode, int reg_lo, long value, long[] regs, int size) {

		switch (ea_mode) {
			case 0: // data register direct

				regs[reg_lo] = value;
				break;

			case 1: // address register direct

				regs[A_IDX + reg_lo] = value;
				break;

			case 2:	{ // (AN)

				// memory writes are not logged
			} break;

			// A known address register moves by the access size; an unknown one stays REG_INVALID.
			case 3:	{ // (AN)+

				long addr = regs[A_IDX + reg_lo];

				if (addr != REG_INVALID) {

					// increase by the size of the write
					regs[A_IDX + reg_lo] += size;
				}
			} break;

			case 4: // (-AN)

				if (regs[A_IDX + reg_lo] != REG_INVALID) {

					// decrease by the size of the write
					regs[A_IDX + reg_lo] -= size;
				}
				break;

			case 5: // (d16,AN)
				break;

			case 6: // (d8,SP, Rn)
				break;
		}
	}

	static final long getEA (long pc, long index, int ea_mode, int reg_lo, long[] regs, int size) {

		long
			result = Long.MAX_VALUE;

		switch (ea_mode) {
			case 0: // data register direct

				result = regs[reg_lo];
				break;

			case 1: // address register direct

				result = regs[A_IDX + reg_lo];
				break;

			case 7: // immediate data or pc mode

				if (reg_lo >= 4) {

					switch (size) {
						// A byte immediate occupies a word. Only its low byte is kept,
						// sign-extended, so 0x00FF reads as -1.
						case 1: result = (byte) ROMData.getWord (index); return result;
						case 4: result = ROMData.getLong (index); return result;
						default: result = ROMData.getWord (index); return result;
					}
				} else {

					// pc mode
					result = referenceEAddrPointer (pc, index, ea_mode, reg_lo, regs, size, true);
				}
				break;

			default: // memory data

				result = referenceEAddrPointer (pc, index, ea_mode, reg_lo, regs, size, true);
				break;
		}
		return result;
	}
	/**
	 * Computes an effective address, or Long.MAX_VALUE when a needed register is unknown. (An)+
	 * and -(An) update regs as a side effect. The index is local, so callers advance past
	 * extension words themselves, for example with eaIdx.
	 */
	public static final long getEAddr (long pc, long index, int ea_mode, int reg_lo, long[] regs, int size, boolean add_offset) {

		long addr = Long.MAX_VALUE; // this will be the value returned
		int extend = 0, reg_ext = 0;

		switch (ea_mode) {
			case 2: { // (AN)

				addr = regs[A_IDX + reg_lo];
			} break;

			case 3: { // (AN)+

				addr = regs[A_IDX + reg_lo];
				if (addr != Long.MAX_VALUE) {
					regs[A_IDX + reg_lo] += size;
				}
			} break;

			case 4: { // (-AN)

				if (regs[A_IDX + reg_lo] != Long.MAX_VALUE) {
					regs[A_IDX + reg_lo] -= size;
					addr = regs[A_IDX + reg_lo];
				}
			} break;

			case 5: { // (d16,AN)

				addr = regs[A_IDX + reg_lo];
				if (addr != Long.MAX_VALUE) {
					addr += ROMData.getWord (index);
				}

				index += 2;
			} break;

			case 6: { // (d8,SP, Rn)

				extend = ROMData.getWord (index);
				// Bit 15 selects an address register (index 8 to 15), as in the PC form below.
				reg_ext = (((extend & 0x8000) != 0) ? 8 : 0) + ((extend >> 12) & 7);
				if (regs[A_IDX + reg_lo] != Long.MAX_VALUE && regs [reg_ext] != Long.MAX_VALUE) {

					// Bit 11 picks a long index register; otherwise its low word is sign-extended,
					// so 0x0001FFFF adds -1. The 8-bit displacement is signed too.
					addr = regs[A_IDX + reg_lo] + (byte) extend +
						(((extend & 0x0800) != 0) ?
							(int) regs [reg_ext] :
							(int)(short)(int) regs [reg_ext] // sign extend
						);
				} else {

					// all other cases set addr to INVALID
					addr = Long.MAX_VALUE; // 0x7FFFFFFFFFFFFFFFL;
				}

				index += 2;
			} break;

			case 7: { // immediate data or pc mode

				switch (reg_lo) {
					case 0: addr = ROMData.getWord  (index); index += 2; break;
					case 1: addr = ROMData.getLong  (index); index += 4; break;
					// The PC-relative base is the extension word at pc + 2, so pc 0x1000 with d16
					// 0x10 gives 0x1012.
					case 2: addr = pc + (ROMData.getWord (index)) + 2; index += 2; break;
					case 3: { // (d8,PC,Rn)

						// determine which extension word is set
						extend = ROMData.getWord (index);
						// Bit 15 selects an address register (index 8 to 15), and bits 12 to 14
						// give the register number.
						reg_ext = (((extend & 0x8000) != 0) ? 8 : 0) + ((extend >> 12) & 7); // 15th bit
						if (regs [reg_ext] != Long.MAX_VALUE) {

							addr = pc + (byte) extend +
								(((extend & 0x0800) != 0) ?
									(int) regs [reg_ext] :
									(int)(short)(int) regs [reg_ext] // sign extend
								) + 2;
						} else {

							// an undefined index register sets addr to INVALID
							addr = Long.MAX_VALUE; // 0x7FFFFFFFFFFFFFFFL;
						}

						index += 2;
					} break;
				}
			} break;
		}

		if (add_offset) {
			if (M68KEmulator.DEBUG) {
				System.out.println (String.format ("Reference (%d, %d): %06X on line %06X (%06X + X)",
					ea_mode,
					reg_lo,
					addr,
					index,
					pc
				));
			}

			addOffset (pc, addr);
		}

		return addr;
	}
	/**
	 * Loads registers from a MOVEM mask, where bit 0 is D0 through bit 15 is A7, advancing 4 or 2
	 * bytes for each set bit. An address outside the ROM still advances but leaves its register
	 * unchanged. Mask 0x0103 as longs loads D0, D1 and A0 and returns address + 12. An unknown
	 * address makes the registers unknown and is returned unknown.
	 */
	public static final long regAddress (long pc, long address, int reg_mask, long[] regs, boolean longword) {

		int rom_length = ROMData.getLength ();

		if (address != Long.MAX_VALUE) {

			for (int z = 0; z < 16; ++z) {

				// test bit and read into all registers it is referenced by
				if ((reg_mask & 1) != 0) {

					if (longword) {

						if (address >= 0 && address < rom_length) {
							regs [z] = ROMData.getLong (address);
						}
						addOffset (pc, address);
						address += 4;
					} else {

						if (address >= 0 && address < rom_length) {
							regs [z] = ROMData.getWord (address);
						}
						addOffset (pc, address);
						address += 2;
					}
				}

				reg_mask >>= 1;
			}
		} else {

			for (int z = 0; z < 16; ++z) {

				// test bit and read into all registers it is referenced by
				if ((reg_mask & 1) != 0) {

					regs [z] = Long.MAX_VALUE;
				}

				reg_mask >>= 1;
			}
		}

		return address;
	}

	/**
	 * Classifies a reference by its 24-bit address. ROM up to 0x3FFFFF goes to data_refs, RAM from
	 * 0xFF0000 goes to memory_refs, and known hardware ranges go to the code sets. Version and
	 * TMSS registers are ignored, and other hardware is only printed.
	 */
	public static final void addOffset (long offset, long addr) {

		long ref = (addr & 0xFFFFFF);

		if (M68KEmulator.DEBUG) {
			System.out.println (String.format (
				"(%06X): Parsing reference %s from '%s'",
				offset,
				addr == Long.MAX_VALUE ? "INVALID" : String.format ("%06X ", ref),
				ROMData.getM68K (offset)
			));
		}

		if (addr != Long.MAX_VALUE) {
			if (ref <= 0x3FFFFF) { // valid rom destination

				if (M68KEmulator.DEBUG && !M68KAnalyzer.data_refs.containsPair ((int) offset, (int) ref)) {
					System.out.println (String.format (
						"Adding reference: %06X to %06X",
						offset & 0xFFFFFF,
						ref & 0xFFFFFF
					));
				}

				M68KAnalyzer.data_refs.add ((int) offset, (int) ref);
			} else if ( // add graphics renders (16 bytes, so the full area of where plane writes happen, from 0xC00000 to 0xC0000F)

				ref >= 0xC00000 && ref < 0xC00010) {

				M68KAnalyzer.gfx_code.add ((int) offset);
			} else if (
				(ref >= 0xA00000 && ref <= 0xA0FFFF) ||       // sound CPU memory
				(ref >= 0xA11100 && ref <= 0xA11101) ||       // Z80 bus request
				(ref >= 0xA11200 && ref <= 0xA11201) ||       // Z80 reset
				(ref >= 0xC00011 && ref <= 0xC00018)          // programmable sound generator bit write destinations
			) {
				M68KAnalyzer.sound_code.add ((int) offset);
			} else if (
				(ref >= 0xA10002 && ref <= 0xA10005) ||		// input data ports
				(ref >= 0xA10008 && ref <= 0xA1000B) ||		// input control port
				(ref >= 0xA1000E && ref <= 0xA10019)		// input expansion port
			) {
				M68KAnalyzer.controller_code.add ((int) offset);
			} else if (addr == Long.MAX_VALUE) {

				M68KAnalyzer.unsupported_addr.add ((int) offset);
			} else if (ref >= 0xFF0000) {
				if (M68KEmulator.DEBUG) {
					// OR-ing in 0x10000 and dropping the first digit zero-pads the offset to four
					// digits, so 0xFF0012 prints 0012.
					System.out.println ("     (@ 0x" + Long.toHexString (offset) + ") Genesis RAM offset 0x" + Long.toHexString (0x10000L | ref & 0xFFFF).substring (1));
				}

				M68KAnalyzer.memory_refs.add ((int) offset, (int) ref);
			} else if (
				!(ref >= 0xA10000 && ref <= 0xA10001) &&       // version register
				!(ref >= 0xA14000 && ref <= 0xA14003)          // TMSS register
			) {
				if (ref >= 0xA10006 && ref <= 0xA10007 ||
					ref >= 0xA1000C && ref <= 0xA1000D ||
					ref >= 0xA1001A && ref <= 0xA1001F) {

					System.out.println ("     Expansion port DMA 0x" + Long.toHexString (0x1000000L | ref).substring (1));
				} else {
					System.out.println ("     Unknown Genesis Hardware Offset 0x" + Long.toHexString (ref));
				}
			}
		}
	}

	/**
	 * Reads the value at an effective address. ROM is read by size, a few hardware registers
	 * return fixed values, and anything else leaves Long.MAX_VALUE.
	 */
	public static long referenceEAddrPointer (long pc, long index, int ea_mode, int reg_lo, long[] regs, int size, boolean add_offset) {

		long result = Long.MAX_VALUE;

		long addr = getEAddr (pc, index, ea_mode, reg_lo, regs, size, add_offset);

		if (addr != Long.MAX_VALUE) {

			addr &= 0xFFFFFFL;

			if (addr >= 0 && addr < ROMData.getLength ()) {

				if (size == 2) {

					result = ROMData.getWord (addr);
				} else if (size == 4) {

					result = ROMData.getLong (addr);
				} else {

					result = ROMData.getByte (addr);
				}
			} else {
				// not in cartridge, but in genesis memory, or another known source

				if (addr == 0xA11100) { // Z80 BUS Request
					System.out.println ("Z80 Bus Request - 100h");

					result = 0x100;
				} else if (addr == 0xA10001 || addr == 0xA10000) { // version info
					// The version register follows the region byte at 0x1F0 in the header.
					byte version_byte = ROMData.getByte (0x1F0L);
					if (version_byte == 'J') { // japan

						if (M68KEmulator.DEBUG) {
							System.out.println ("Version - JP - " + (char) version_byte);
						}
						result = 0x21;
					} else if (version_byte == 'E') { // eu

						if (M68KEmulator.DEBUG) {
							System.out.println ("Version - EU - " + (char) version_byte);
						}
						result = 0xE1;
					} else if (version_byte == 'U') { // us

						if (M68KEmulator.DEBUG) {
							System.out.println ("Version - US - " + (char) version_byte);
						}
						result = 0xA1;
					} else {

						System.err.println ("Invalid Version (using default: US) - " + (char) version_byte);
						result = 0xA1;
					}

					if (size == 2) {
						// A word read repeats the byte, so 0xA1 becomes 0xA1A1.
						result = (result << 8) | result;
					}
				} else if (
					(addr >= 0xC00004 && addr <= 0xC00007) ||       // VDP control port
					(addr >= 0xC00008 && addr <= 0xC0000F) ||       // VDP ports
					addr >= 0xFF0000) {

					// known hardware or RAM, nothing to read
				} else {

					System.out.println ("Invalid 68K data access! - " + Long.toHexString (addr));
				}
			}
		}
		return result;
	}
	/**
	 * Returns how many extension bytes an effective address uses. Mode 7 is folded with its
	 * register: 7 is abs.W, 8 abs.L, 9 (d16,PC), 0xA (d8,PC,Xn) and 0xB immediate, where a byte or
	 * word immediate still takes 2 bytes. Modes 0 to 4 take none.
	 */
	public static final int eaIdx (int mode, int reg, int size) {

		int add = 0;

		switch (mode + (mode == 7 ? reg : 0)) {
			// (xxx).L
			case 0x8: add = 4; break;
			// (d16,An), (d8,An,Xn), (d16,PC)
			case 0x5:
			case 0x6:
			case 0x9: add = 2; break;
			// (d8,PC,Xn)
			case 0xA: add = 2; break;
			// (xxx).W
			case 0x7: add = 2; break;
			// #imm
			case 0xB: add = (size == 4) ? 4 : 2; break;
		}

		return add;
	}
}
