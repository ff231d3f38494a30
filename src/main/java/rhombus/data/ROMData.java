/*
 * Holds one loaded ROM image in static arrays and lets callers read, draw, patch and save it.
 * openROM fills both the working bytes and a pristine copy and sizes the ROMMap arrays to match,
 * so it must run before any other call. openIPS rebuilds the working bytes from the pristine copy
 * and applies IPS records, and saveIPS writes the differences between the two back out as IPS
 * records. The drawing helpers decode 4-bit tile pixels and two-byte colour codes, and the save
 * methods write the raw image or an assembly listing driven by ROMMap's type and comment arrays.
 */
package rhombus.data;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

	// contains ROM data
public class ROMData
{
	private static byte[] orig_rom = new byte[0];	// used for IPS patches, if any
	private static byte[] byte_data = new byte[0];
	/**
	 * Indexed only with even values, so each pair repeats one level and eight channel levels are
	 * reachable.
	 */
	public static final int[] PAL2RGB = new int[] { 0x00,0x00, 0x34,0x34, 0x57,0x57, 0x74,0x74, 0x90,0x90, 0xAC,0xAC, 0xCE,0xCE, 0xFF,0xFF };
	
	
	public static final void openROM(File path)
	{
		try
		{
			if (path.exists())
			{
				FileInputStream stream = new FileInputStream(path);
				int bytes_read = 0;
				// The size is capped at 0xFFFFFF, which is the highest address a three-byte IPS
				// offset can name.
				int array_length = Math.min(0xFFFFFF, (int) path.length());
				
				byte_data = new byte[array_length];
				orig_rom = new byte[array_length];	// for IPS patches
				// The per-byte type and comment arrays are made the same length as the ROM so one
				// offset indexes all of them.
				ROMMap.type_data = new ROMMap.DType[array_length];
				ROMMap.comments = new String[array_length];
				
				// A single read call may return fewer bytes than requested; any shortfall is
				// reported below but the rest of the array stays zero.
				bytes_read = stream.read(byte_data);
				stream.close();
				System.arraycopy(byte_data, 0, orig_rom, 0, bytes_read);
				ROMMap.clearMap();
				
				if (bytes_read < 0)
					throw new IOException("ERROR: Can't read file - " + path);
				else if (bytes_read < byte_data.length)
					System.err.println("ERROR: Incomplete file read - only " + bytes_read + " of " + byte_data.length + " bytes were read from the file");
				
				
				// Flow analysis runs only after the bytes and the cleared map are in place,
				// because it reads both.
				M68KAnalyzer.parseFlow();
			}
			else
				System.err.println("ERROR: file '" + path + "' does not exist!");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	public static final void openIPS(File path)
	{
		try
		{
			if (path.exists())
			{
				FileInputStream stream = new FileInputStream(path);
				int bytes_read = 0;
				byte[] header = new byte[5];
				byte[] offset = new byte[3];
				byte[] length = new byte[2];
				byte[] patch = new byte[0x10000];
				
				// Starting from the pristine copy means loading a second patch replaces the first
				// instead of stacking on top of it.
				byte_data = new byte[orig_rom.length];
				System.arraycopy(orig_rom, 0, byte_data, 0, orig_rom.length);
				
				if (stream.read(header) != 5 || header[0] != 0x50 || header[1] != 0x41 || header[2] != 0x54 || header[3] != 0x43 || header[4] != 0x48)
					throw new IOException("ERROR: Incorrect file header - " + path);
				
				while(stream.read(offset) == 3)
				{
					if (offset[0] == 0x45 && offset[1] == 0x4F && offset[2] == 0x46)	// EOF marker which is optional
						continue;
					
					// Each byte is masked after shifting so a negative signed byte cannot spread
					// ones into the higher bits; bytes 01 80 00 give 0x018000.
					int addr = (offset[0] << 16) & 0xFF0000 | (offset[1] << 8) & 0xFF00 | offset[2] & 0xFF;
					
					if (stream.read(length) == 2)
					{
						// A zero length marks an RLE record: two more bytes give the repeat count
						// and one byte gives the value.
						if (length[0] == 0 && length[1] == 0)
						{
							stream.read(length);
							int rle_char = stream.read();
							if (rle_char >= 0)
							{
								bytes_read = (length[0] << 8) & 0xFF00 | length[1] & 0xFF;
								System.out.println(String.format("RLE at %06X: %d bytes of 0x%02X ", addr, bytes_read, rle_char));
								
								// Addresses past the end of the ROM are dropped, so a patch never
								// grows the image.
								for (int q = 0; q < bytes_read && addr + q < byte_data.length; q++)
									byte_data[addr+q] = (byte) rle_char;
							}
						}
						else
						{
							// Up to 0xFFFF bytes are read into the reusable buffer; bytes_read may
							// come back smaller if the file ends early.
							bytes_read = stream.read(patch, 0, (length[0] << 8) & 0xFF00 | length[1] & 0xFF);
							System.out.print(String.format("Patch at %06X:", addr));
							for (int q = 0; q < bytes_read; q++)
							{
								System.out.print(String.format(" %02X", patch[q]));
								if (addr + q < byte_data.length)
									byte_data[addr+q] = patch[q];
							}
							System.out.println();
						}
					}
				}
			}
			else
				System.err.println("ERROR: file '" + path + "' does not exist!");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	public static final void getTile(Graphics gfx, int x_start, int y_start, int offset, Color[] palette, int zoom)
	{
		int y = y_start;
		
		// A tile is 8 rows of 4 bytes, 32 bytes in all, and each byte holds two pixels with the
		// high nibble drawn on the left.
		for (int q = 0; q < 8; q++)
		{
			int x = x_start;
			
			for (int p = 0; p < 4; p++)
			{
				int addr = offset + q*4 + p;
				
				// Bytes beyond the ROM end are skipped, leaving those pixels undrawn while x still
				// advances.
				if (addr < byte_data.length)
				{
					byte b = byte_data[addr];
					int hi = (b & 0xF0) >>> 4;
					int lo = b & 0xF;
					
					gfx.setColor(palette[hi]);
					gfx.fillRect(x, y, zoom, zoom);
					
					gfx.setColor(palette[lo]);
					gfx.fillRect(x+zoom, y, zoom, zoom);
				}
				
				x += zoom+zoom;
			}
			
			y += zoom;
		}
	}
	
	public static final Color paletteCodeToColour(int offset)
	{
		return paletteCodeToColour(byte_data[offset], byte_data[offset+1]);
	}
	
	public static final Color paletteCodeToColour(byte b1, byte b2)
	{
		// Bits 1-3 of the first byte pick blue, bits 5-7 of the second pick green and bits 1-3 of
		// the second pick red; for 0x0A 0x4A this gives blue 0xAC, green 0x57 and red 0xAC.
		int blue = PAL2RGB[b1 & 0xE];
		int green = PAL2RGB[(b2 & 0xE0) >>> 4];
		int red = PAL2RGB[b2 & 0xE];
		
		return new Color(red, green, blue);
	}
	
	public static final void getPalette(Graphics gfx, int x, int y, int addr, int zoom)
	{
		int pal_wh = zoom * 8;
		boolean valid = isValidPaletteCode(addr);
		
		if (valid)
		{
			gfx.setColor(paletteCodeToColour(byte_data[addr], byte_data[addr+1]));
			gfx.fillRect(x, y, pal_wh, pal_wh);
		}
		else
		{
			gfx.setColor(Color.GRAY);
			gfx.fillRect(x, y, pal_wh, pal_wh);
			gfx.setColor(Color.RED);
			gfx.drawLine(x, y, x+pal_wh, y+pal_wh);
			gfx.drawLine(x+pal_wh, y, x, y+pal_wh);
		}
	}
	
	public static final boolean isValidPaletteCode(int offset)
	{
		// A code is accepted only when bit 0 and bits 4-7 of the first byte and bits 0 and 4 of
		// the second are all clear, so every set bit is one the colour decoder reads.
		return (byte_data[offset] & 0xF1) == 0x00 && (byte_data[offset+1] & 0x11) == 0x00;
	}
	
	public static final void saveROM(JFrame window, File path)
	{
		try
		{
			if (!path.exists() || JOptionPane.showConfirmDialog(window, "Are you sure you want to overwrite?", "Rhombus Genesis ROM Disassembler - by Pat Sample", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				System.err.println("Wrote ROM file: " + path);
				FileOutputStream stream = new FileOutputStream(path);
				stream.write(byte_data);
				stream.close();
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	public static final void save68kASM(JFrame window, File path)
	{
		try
		{
			String BLANK_STR = "";
			if (!path.exists() || JOptionPane.showConfirmDialog(window, "Are you sure you want to overwrite?", "Rhombus Genesis ROM Disassembler - by Pat Sample", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				System.err.println("Wrote ASM file: " + path);
				String line;
				FileOutputStream stream = new FileOutputStream(path);
				
				// Offsets marked M68K_MORE are later bytes of an instruction already printed at
				// its first byte, so they produce no line unless they carry a comment.
				for (int offset = 0; offset < byte_data.length; offset++)
				{
					line = "";
					
					switch (ROMMap.type_data[offset])
					{
						case M68K_OPCODE:
							line = String.format("%06x: %s", offset, getM68K(offset));
							break;
						case M68K_MORE:
							break;
						default:
							line = String.format("%06x: dc.b 0x%02x", offset, byte_data[offset]);
					}
					
					if (ROMMap.comments[offset] != null)
						line = String.format("%-48s    \t; %s", line, ROMMap.comments[offset]);
					
					// The line is still the same empty literal set above only when neither the
					// switch nor a comment replaced it.
					if (line != BLANK_STR)
						stream.write(line.concat("\n").getBytes(StandardCharsets.US_ASCII));
				}
				
				stream.close();
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	public static final void saveIPS(JFrame window, File path)
	{
		try
		{
			if (!path.exists() || JOptionPane.showConfirmDialog(window, "Are you sure you want to overwrite?", "Rhombus Genesis ROM Disassembler - by Pat Sample", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				System.err.println("Wrote ROM file: " + path);
				FileOutputStream stream = new FileOutputStream(path);
				stream.write(new byte[] { 0x50, 0x41, 0x54, 0x43, 0x48 });	// header is PATCH
				int offset = 0;
				
				while(offset < byte_data.length)
				{
					if (byte_data[offset] != orig_rom[offset])
					{
						int rle = 0;
						int stop_offset = offset;
						// Moving the start back one byte makes the record begin one unchanged byte
						// earlier, and the loop below still stops on the first unchanged byte
						// after it.
						if (offset == 0x454F46) offset--;	// an offset of "EOF" would read as the footer
						
						stream.write((offset >>> 16) & 0xFF);
						stream.write((offset >>> 8) & 0xFF);
						stream.write(offset & 0xFF);
						
						// We get the length for the patch and check if it would benefit from RLE
						// A record holds at most 0xFFFF bytes, the most its 16-bit length or count can say.
						while (stop_offset < byte_data.length && stop_offset - offset < 0xFFFF && byte_data[stop_offset] != orig_rom[stop_offset] && (rle <= 3 || byte_data[offset] == byte_data[stop_offset]))
						{
							// rle counts how many bytes in a row equal the first byte and turns to
							// -1 once any byte differs; with changed bytes AA AA AA AA AA BB it
							// reaches 5 and the loop ends at BB, while AA BB ... becomes a plain
							// record.
							if (byte_data[offset] != byte_data[stop_offset])
								rle = -1;
							else if (rle >= 0)
								rle++;
							stop_offset++;
						}
						
						int length = stop_offset - offset;
						
						// Runs of four or more equal bytes are written as RLE, with zero length,
						// the two-byte count and the single value, five bytes in all.
						if (rle < 4)
						{
							stream.write((length >>> 8) & 0xFF);
							stream.write(length & 0xFF);
							
							for (int q = offset; q < stop_offset; q++)
								stream.write(byte_data[q]);
						}
						else
						{
							stream.write(0);
							stream.write(0);
							stream.write((rle >>> 8) & 0xFF);
							stream.write(rle & 0xFF);
							stream.write(byte_data[offset]);
						}
						
						// The next scan resumes at the first byte this record did not cover, so no
						// changed byte is written twice.
						offset = stop_offset;
					}
					else
						offset++;
				}
				
				stream.write(new byte[] { 0x45, 0x4F, 0x46 });	// "EOF" footer
				stream.close();
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	public static final int getLength()	{ return byte_data.length; }
	public static final byte getByte(long index) { return byte_data[(int) index]; }
	/**
	 * Words are read big-endian: bytes 12 34 give 0x1234.
	 */
	public static final short getWord(long index) { return (short) ((((getByte(index)&0xFFL) << 8L) | (getByte(index+1)&0xFFL)) & 0xFFFF); }
	/**
	 * Two big-endian words form the long, so bytes 12 34 56 78 give 0x12345678.
	 */
	public static final int getLong(long index) { return ((getWord(index) & 0xFFFF) << 16) | (getWord(index+2) & 0xFFFF); }
	
	public static final void byteCopy(int rom_idx, byte[] dest, int dest_idx, int length) { System.arraycopy(byte_data, rom_idx, dest, dest_idx, length); }
	
	public static final String getM68K(long index)						{ return M68K.getOpcode(index, byte_data); }
	public static final int nextM68KIndex(int index)					{ return (int) M68K.nextIndex(index, byte_data); }
	
	/**
	 * Only the working bytes change; the pristine copy is kept so saveIPS can still find the
	 * difference.
	 */
	public static final void setByte(int offset, byte b) { byte_data[offset] = b; }
}
