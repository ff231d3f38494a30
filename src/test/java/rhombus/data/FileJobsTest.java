/*
 * Round-trips edits through the file writers: an IPS patch saved from the edited ROM and applied
 * to the reopened original, the whole edited ROM, and an assembly listing. Each test opens its ROM
 * through TestROM, edits bytes with ROMData.setByte, and compares the written file with bytes or
 * lines built by hand.
 */
package rhombus.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rhombus.TestROM;

class FileJobsTest {
	@TempDir
	Path dir;

	/** moveq #3,d0 / loop: dbf d0,loop / rts */
	static byte[] rom() {
		byte[] rom = TestROM.blank(0x400);
		TestROM.put(rom, 0x200, 0x7003, 0x51C8, 0xFFFE, 0x4E75);
		return rom;
	}

	/**
	 * Two changed bytes at 0x300 and a run of six zeros at 0x310, so the patch needs one plain
	 * record and one run-length record.
	 */
	static void edit() {
		ROMData.setByte(0x300, (byte) 0x12);
		ROMData.setByte(0x301, (byte) 0x34);
		for (int q = 0x310; q < 0x316; q++) ROMData.setByte(q, (byte) 0);
	}

	@Test
	void saveIPSAndOpenIPS() throws Exception {
		File rom_file = TestROM.open(rom());
		edit();
		File ips = dir.resolve("edit.ips").toFile();
		ROMData.saveIPS(null, ips);
		// IPS layout: "PATCH", then records of a 3-byte offset, a 2-byte size and the data, where
		// size 0 means a run with a 2-byte count and one value byte, then "EOF". Here 0x300 gets 2
		// bytes and 0x310 gets a run of 6 zeros.
		byte[] expected = { 'P', 'A', 'T', 'C', 'H',
				0, 3, 0, 0, 2, 0x12, 0x34,
				0, 3, 0x10, 0, 0, 0, 6, 0,
				'E', 'O', 'F' };
		assertArrayEquals(expected, Files.readAllBytes(ips.toPath()));

		// Reopening the ROM file drops the unsaved edits before the patch is applied.
		ROMData.openROM(rom_file);
		assertEquals((byte) 0xFF, ROMData.getByte(0x300));
		ROMData.openIPS(ips);
		assertEquals(0x12, ROMData.getByte(0x300));
		assertEquals(0x34, ROMData.getByte(0x301));
		for (int q = 0x310; q < 0x316; q++) assertEquals(0, ROMData.getByte(q));
		// The run stops after its sixth byte.
		assertEquals((byte) 0xFF, ROMData.getByte(0x316));

		File bad = dir.resolve("bad.ips").toFile();
		// The header reads PATCX instead of PATCH.
		Files.write(bad.toPath(), new byte[] { 'P', 'A', 'T', 'C', 'X', 0, 3, 0, 0, 1, 0x55 });
		ROMData.openIPS(bad);
		// After the rejected file, 0x300 reads 0xFF: neither the earlier patch's 0x12 nor the bad
		// record's 0x55.
		assertEquals((byte) 0xFF, ROMData.getByte(0x300));
	}

	/** Changes longer than one record's 0xFFFF bytes, both differing and equal bytes. */
	@Test
	void longIPSRecords() throws Exception {
		File rom_file = TestROM.open(TestROM.blank(0x31000));
		// These are 0x10008 alternating bytes, which cannot become a run, followed by 0x10004
		// equal zero bytes; each stretch is over 0xFFFF and must be split.
		for (int q = 0x10000; q < 0x20008; q++) ROMData.setByte(q, (byte) (q & 1));
		for (int q = 0x20010; q < 0x30014; q++) ROMData.setByte(q, (byte) 0);
		byte[] edited = new byte[0x31000];
		for (int q = 0; q < edited.length; q++) edited[q] = ROMData.getByte(q);
		File ips = dir.resolve("long.ips").toFile();
		ROMData.saveIPS(null, ips);
		ROMData.openROM(rom_file);
		ROMData.openIPS(ips);
		// The message gives the failing offset in hex.
		for (int q = 0; q < edited.length; q++) assertEquals(edited[q], ROMData.getByte(q), Integer.toHexString(q));
	}

	@Test
	void saveROM() throws Exception {
		TestROM.open(rom());
		edit();
		File saved = dir.resolve("edit.bin").toFile();
		ROMData.saveROM(null, saved);
		byte[] expected = rom();
		expected[0x300] = 0x12;
		expected[0x301] = 0x34;
		for (int q = 0x310; q < 0x316; q++) expected[q] = 0;
		assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
	}

	@Test
	void saveASM() throws Exception {
		TestROM.open(rom());
		ROMMap.comments[0x200] = "start";
		File asm = dir.resolve("rom.asm").toFile();
		ROMData.save68kASM(null, asm);
		List<String> lines = Files.readAllLines(asm.toPath());
		int at = lines.indexOf("0001fe: rte");
		// The match allows any number of padding spaces before the tab that precedes the comment.
		assertTrue(lines.get(at + 1).matches("000200: moveq  #\\$3, D0 +\t; start"), lines.get(at + 1));
		// The dbf displacement of -2 from 0x204 points back at 0x202 itself, which prints as *$0.
		assertEquals("000202: dbra  D0, *$0", lines.get(at + 2));
		assertEquals("000206: rts", lines.get(at + 3));
		assertEquals("000208: dc.b 0xff", lines.get(at + 4));
		// rte, moveq and rts each cover one byte beyond their line's first, and dbf covers three:
		// 1 + 1 + 3 + 1 = 6.
		assertEquals(0x400 - 6, lines.size());	// no line for the 6 extension bytes
	}
}
