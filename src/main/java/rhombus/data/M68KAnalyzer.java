package rhombus.data;

import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class M68KAnalyzer {

	public static final long REG_INVALID = Long.MAX_VALUE; // 0x7FFFFFFFFFFFFFFFL;

	public static final String[] SUB_OVERWRITE_AUTOLABELS = {"cond_", "loop_", "jump_"};
	public static final String[] LOOP_OVERWRITE_AUTOLABELS = {"cond_"};
	public static final String[] DATA_OVERWRITE_AUTOLABEL = null;

	public static HashSet<Integer> broken = new HashSet<> ();
	public static HashSet<Integer> rts_code = new HashSet<> ();
	public static HashSet<Integer> sound_code = new HashSet<> ();
	public static HashSet<Integer> controller_code = new HashSet<> ();
	public static HashSet<Integer> gfx_code = new HashSet<> ();
	public static HashSet<Integer> loop_branch = new HashSet<> ();
	public static HashSet<Integer> loop_code = new HashSet<> ();
	public static TwoWayHash<Integer, Integer> entry_points = new TwoWayHash<> ();
	public static TwoWayHash<Integer, Integer> data_refs = new TwoWayHash<> ();
	public static TwoWayHash<Integer, Integer> memory_refs = new TwoWayHash<> ();
	public static TreeSet<Integer> unsupported_addr = new TreeSet<> ();
	public static TreeMap<Integer, TreeSet<Integer>> subroutines = new TreeMap<> ();
	public static TreeMap<Integer, TreeSet<Integer>> vector_table = new TreeMap<> ();

	public static final void parseFlow () {

		broken.clear ();
		rts_code.clear ();
		loop_branch.clear ();
		loop_code.clear ();
		entry_points.clear ();
		unsupported_addr.clear ();
		subroutines.clear ();
		vector_table.clear ();

		// Clear any prior M68K associations
		for (int q = 0; q < ROMMap.type_data.length; ++q) {
			ROMMap.DType type = ROMMap.type_data[q];
			if (type == ROMMap.DType.M68K_OPCODE || type == ROMMap.DType.M68K_MORE) {
				ROMMap.type_data [q] = ROMMap.DType.DATA_BYTE;
			}
		}

		// Parse the vector table the listed addresses for flow
		int addr;
		// Vector entries are big-endian longs at offsets 4 to 252, skipping the initial stack
		// pointer at 0. Bytes 00 00 02 00 give 0x200.
		for (int vec_offset = 4; vec_offset < 255; vec_offset += 4) {
			addr = ((ROMData.getByte (vec_offset    ) & 0xFF) << 24) |
				((ROMData.getByte (vec_offset + 1) & 0xFF) << 16) |
				((ROMData.getByte (vec_offset + 2) & 0xFF) <<  8) |
				((ROMData.getByte (vec_offset + 3) & 0xFF)      );

			TreeSet<Integer> addr_sources = entry_points.getSources (addr);

			ROMMap.type_data [vec_offset    ] = ROMMap.DType.VTABLE;
			ROMMap.type_data [vec_offset + 1] = ROMMap.DType.VTABLE_MORE;
			ROMMap.type_data [vec_offset + 2] = ROMMap.DType.VTABLE_MORE;
			ROMMap.type_data [vec_offset + 3] = ROMMap.DType.VTABLE_MORE;

			if (addr_sources == null || !addr_sources.contains (0)) {
				TreeSet<Integer> code_block = new TreeSet<> ();
				parse68k (addr, code_block);
				vector_table.put (addr, code_block);
				ROMMap.autoLabel (
					addr,
					"vec",
					null // can overwrite any prior auto-labels
				);
			}
		}

		// Fills the reference sets from the code walked above
		M68KEmulator.analyze (M68KEmulator.QUICK);
	}

	/**
	 * Walks instructions from offset, adding each opcode start to code_block. It stops at an
	 * unconditional end, an address already in the block, the end of the ROM, or a target inside
	 * another opcode. Branches recurse through branch().
	 */
	private static final void parse68k (int offset, TreeSet<Integer> code_block) {

		byte
			op_hibyte,
			op_lobyte;

		int
			next,
			length = ROMData.getLength ();

		boolean done_loop = false;

		// Parse until there are no more offsets
		while (!done_loop && offset < length && !code_block.contains (offset)) {

			op_hibyte = ROMData.getByte (offset);
			op_lobyte = ROMData.getByte (offset + 1);
			next = ROMData.nextM68KIndex (offset);
			code_block.add (offset);

			if (ROMMap.type_data[offset] == ROMMap.DType.M68K_MORE) {
				System.err.println (String.format ("ERROR - code collision at 0x%06X", offset));
			}

			ROMMap.type_data [offset] = ROMMap.DType.M68K_OPCODE;

			if (broken.contains (offset)) {
				broken.remove (offset);
			}
			for (int j = offset+1; j < next; ++j) {
				ROMMap.type_data [j] = ROMMap.DType.M68K_MORE;

				if (broken.contains (j)) {
					broken.remove (j);
				}
			}

			// ajump_dest holds the destinations given for indirect jumps, and an empty entry is
			// treated as unknown.
			if (ROMMap.ajump_dest.containsKey (offset)) {
				// this is an A jump
				if (ROMMap.ajump_dest.get (offset).length () > 0) {

					HashSet<Integer> ajump_addr = new HashSet<> ();

					String errors = ROMMap.parseAJumps (offset, ajump_addr);

					if (!"".equals (errors)) {
						System.err.println (errors);
					}

					// branch on all A jumps
					for (int jump : ajump_addr) {

						if (M68KEmulator.DEBUG) {
							System.err.println (
								String.format (
									"A jump (%06X) - %s    to %06X",
									offset,
									ROMData.getM68K (offset),
									jump
								)
							);
						}

						branch (true, offset, jump, op_hibyte, op_lobyte, code_block);

						// Under a 0x4E high byte, a low byte of 11xxxxxx is JMP and 10xxxxxx is
						// JSR. A JMP carries the walk on to its target, and with several A jump
						// destinations the last one iterated wins.
						if ((op_lobyte & 0xC0) == 0xC0) { // JMP
							next = jump;
						}
					}
				} else {
					// A jump with an unknown destination
					broken.add (offset);
				}

				// if this is an unconditional jump, then this code loop is finished
				if (op_hibyte == 0x60 || (op_hibyte == 0x4E && (op_lobyte & 0xC0) == 0xC0)) {

					done_loop = true;
				}
			} else {
				if (op_hibyte == 0x4E) {
					if ((op_lobyte & 0x80) == 0x80) {			// JMP and JSR
						try {
							int jump = offset, mode = op_lobyte & 0x3F;

							// Modes 0x38, 0x39 and 0x3A are absolute word, absolute long and
							// (d16,PC). The PC-relative base is the extension word at offset + 2.
							if (mode == 0x38) {
								jump = ROMData.getWord (offset + 2);
							} else if (mode == 0x39) {
								jump = ROMData.getLong (offset + 2);
							} else if (mode == 0x3A) {
								jump = (ROMData.getWord (offset + 2) + offset + 2);
							} else { // register based destination
								// A register destination can't be resolved statically; an empty
								// ajump_dest entry marks it as needing a destination.
								done_loop = true;
								if (!ROMMap.ajump_dest.containsKey (offset)) {
									ROMMap.ajump_dest.put (offset, "");
								}
								// invalid jump
								broken.add (offset);
							}


							if (jump == offset) {
								// invalid jump
								jump = next;
							} else {
								// follow the jump destination
								branch (false, offset, jump, op_hibyte, op_lobyte, code_block);

								if ((op_lobyte & 0xC0) == 0xC0) { // JMP
									next = jump;
								}
							}


						} catch (Exception ex) {

							System.out.println ("ERROR on JMP / JSR handler - " + ex.getMessage ());
						}
					} else if (op_lobyte == 0x75 || op_lobyte == 0x77 || op_lobyte == 0x73) { // RTS / RTR / RTE
						done_loop = true;

						rts_code.add (offset);
					}
				} else if ((op_hibyte & 0xF0) == 0x60 || // Bcc and BSR and BRA
					((op_hibyte & 0xF0) == 0x50 && (op_lobyte & 0xF8) == 0xC8)) { // DBcc instruction

					try {

						ROMData.getM68K (offset);

						// The byte displacement is sign-extended from op_lobyte. A value of 0
						// means a 16-bit displacement follows, and DBcc always uses one. The
						// target is relative to offset + 2, so 0x6006 at 0x1000 lands on 0x1008.
						int jump = op_lobyte;

						if (op_lobyte == 0 || (op_hibyte & 0xF0) == 0x50) {
							// word branch

							short lookup = (short)(ROMData.getWord (offset + 2) & 0xFFFF);
							jump = lookup;
						}
						// jump to the new location (or 2 bytes after this opcode)
						jump = offset + 2 + jump;

						branch (false, offset, jump, op_hibyte, op_lobyte, code_block);

						if (op_hibyte == 0x60) {
							// unconditional branch, so continue parsing at the destination; a branch
							// to itself ends the walk there
							next = jump;
						}

					} catch (Exception ex) {

						System.err.println ("ERROR on DBcc / BSR / Bcc handler '" + ROMData.getM68K (offset) + "' - " + ex.getMessage ());
						ex.printStackTrace (System.err);
					}

				}
			}

			if (next >= 0 && next < length) {

				// Landing on an operand byte means two decodings overlap, so the walk stops and
				// the source is marked broken.
				if (ROMMap.type_data [next] == ROMMap.DType.M68K_MORE) {
					System.err.println (String.format ("INVALID JUMP FROM 0x%06x TO MID OPCODE AT 0x%06x - %s", next, offset, ROMData.getM68K (offset)));
					broken.add (offset);
					return;
				} else {
					offset = next;
				}
			} else {
				broken.add (offset);
				return;
			}
		}
	}

	/**
	 * Records the edge offset to jump. BSR and JSR parse their target once as its own subroutine
	 * block. BRA and JMP only get a label, because the caller continues the walk at the target.
	 * Any other branch closes a loop when it points back into the current block, or else is parsed
	 * into that block.
	 */
	private static void branch (boolean follow_bra, int offset, int jump, byte op_hibyte, byte op_lobyte, TreeSet<Integer> code_block) {

		entry_points.add (offset, jump);

		if (
			// branch to subroutine
			(
				op_hibyte == 0x61 ||
				(op_hibyte == 0x4E && ((op_lobyte & 0xC0) == 0x80))
			)
		) {
			if (!subroutines.containsKey (jump)) {
				// add and parse the subroutine if it hasn't been parsed yet
				TreeSet<Integer> sub = new TreeSet<> ();
				// The block is registered before parsing, so a subroutine that calls itself is not
				// parsed again.
				subroutines.put (jump, sub);
				parse68k (jump, sub);

				ROMMap.autoLabel (jump, "sub", SUB_OVERWRITE_AUTOLABELS);
			}
		} else if (
			!follow_bra && (
				op_hibyte == 0x60  || // unconditional branch
				(op_hibyte == 0x4E && ((op_lobyte & 0xC0) == 0xC0)) // JMP
			)) {
			ROMMap.autoLabel (jump, "jump", null); // add auto-label for jump if no label exists yet
		} else {
			if (code_block.contains (jump)) {
				// add the branch loop so this branch terminates the current loop
				loop_branch.add (offset);
				loop_code.add (jump);

				// add loop auto-label if no label exists
				ROMMap.autoLabel (jump, "loop", LOOP_OVERWRITE_AUTOLABELS);
			} else {
				// add conditional branch instruction to the loop
				parse68k (jump, code_block);

				// add auto-label if none exists, or a data or jump label exists
				ROMMap.autoLabel (jump, "cond", null);
			}
		}
	}
	private static final void addRef (int offset, String optext, int ref) {

		ref &= 0xFFFFFF;
		if (ref <= 0x3FFFFF) {
			data_refs.add (offset, ref);
		}

		// add graphics renders (16 bytes, so the full area of where plane writes happen, from 0xC00000 to 0xC0000F)
		if (ref >= 0xC00000 && ref < 0xC00010) {

			gfx_code.add (offset);

		// add sound renders
		} else if (
			(ref >= 0xA00000 && ref <= 0xA0FFFF) ||       // sound CPU memory
			(ref >= 0xA11100 && ref <= 0xA11101) ||       // Z80 bus request
			(ref >= 0xA11200 && ref <= 0xA11201) ||       // Z80 reset
			(ref >= 0xC00011 && ref <= 0xC00018)		  // programmable sound generator bit write destinations
		) {
			sound_code.add (offset);

		// input port reads and writes
		} else if (
			(ref >= 0xA10002 && ref <= 0xA10008) ||		// input data ports
			(ref >= 0xA10008 && ref <= 0xA1000B) ||		// input control port
			(ref >= 0xA1000E && ref <= 0xA10019)		// input expansion port
		) {
			controller_code.add (offset);
		}
	}

}
