/*
 * Previews the ROM byte under the cursor in the form ROMMap records for that offset: a magnified
 * 8x8 tile with the selected pixel pair outlined, a palette's swatches with the selected colour's
 * channels and bits, or a short run of disassembled 68K lines with labels and comments. move is
 * the entry point. Each display path clears the panel, adds its own sub-panel or label and then
 * revalidates and repaints, so one view is shown at a time. All data is read through the static
 * ROMData and ROMMap tables.
 */
package rhombus.hexedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rhombus.Rhombus;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;

public class DataPreviewer extends JPanel {
	final JLabel currentTile = new JLabel();
	final JLabel tileColour1 = new JLabel();
	final JLabel tileColour2 = new JLabel();
	final JPanel tileViewPanel = new JPanel();
	final JPanel paletteViewPanel = new JPanel();
	final JLabel paletteView = new JLabel();
	final JLabel paletteR = new JLabel();
	final JLabel paletteG = new JLabel();
	final JLabel paletteB = new JLabel();
	final JLabel paletteRGB = new JLabel();
	final JLabel m68k_out = new JLabel();
	/**
	 * Each tile pixel is drawn as a 24-pixel square, so a tile preview is 8*24 = 192 pixels on a
	 * side.
	 */
	static final int tile_size = 24;
	/**
	 * Side of one palette swatch; each cell adds 4 pixels for the highlight border, so a cell is
	 * 20 pixels wide.
	 */
	static final int pal_wh = 16;

	public DataPreviewer() {
		BoxLayout tileLayout = new BoxLayout(tileViewPanel, BoxLayout.Y_AXIS);
		BoxLayout paletteViewPanelLayout = new BoxLayout(paletteViewPanel, BoxLayout.Y_AXIS);

		tileViewPanel.setLayout(tileLayout);
		tileViewPanel.add(currentTile);
		tileViewPanel.add(tileColour1);
		tileViewPanel.add(tileColour2);
		currentTile.setSize(tile_size * 8,tile_size * 8);

		paletteViewPanel.setLayout(paletteViewPanelLayout);
		paletteViewPanel.add(paletteView);
		paletteViewPanel.add(paletteR);
		paletteViewPanel.add(paletteG);
		paletteViewPanel.add(paletteB);
		paletteViewPanel.add(paletteRGB);

		// Width 20 + max(100, 192) = 212 and height max(100, 192) = 192, so the panel fits a full
		// tile preview.
		Dimension d = new Dimension(20 + Math.max(100, tile_size * 8), Math.max(100, tile_size * 8));
		this.setMinimumSize(d);
		this.setPreferredSize(d);
		this.setSize(d);
	}

	public final void move(int offset) {
		int index = offset;
		if (offset < 0 || offset >= ROMData.getLength()) return;
		switch (ROMMap.type_data[offset]) {
			case PALETTE:
			case PALETTE_MORE:
				showPalette(offset);
				break;
			case GFX_TILE:
			case GFX_MORE:
				showGFX(offset);
				break;
			// A continuation byte walks back to the byte that starts its instruction and then
			// falls through, so the instruction containing the cursor is shown; the index > 0
			// check stops the walk at offset 0.
			case M68K_MORE:
				while (index > 0 && ROMMap.type_data[index] == ROMMap.DType.M68K_MORE)
					index--;
			case M68K_OPCODE:
				show68K(index);
				break;
			default:
				this.removeAll();
				this.add(new JLabel(String.format("DATA: %02X", ROMData.getByte(offset))));
				this.repaint();
				this.revalidate();
		}
	}

	private void showGFX(int offset) {
		int x=0, y=0;

		byte b = ROMData.getByte(offset);
		// A tile byte holds two 4-bit pixels, the high nibble being the left one.
		int hi = (b & 0xF0) >>> 4;
		int lo = b & 0x0F;

		int image_size = 8*tile_size;
		BufferedImage image = new BufferedImage(image_size, image_size, BufferedImage.TYPE_3BYTE_BGR);
		Graphics gfx = image.createGraphics();
		// Tiles are 32 bytes (64 pixels at 4 bits each), so rounding down to a multiple of 32
		// finds the tile start: offset 0x1234 gives 0x1220, with the cursor at byte 20 of the
		// tile.
		int draw_offset = offset - offset % 32;
		System.out.println("Displaying Graphics");
		ROMData.getTile(gfx, x, y, draw_offset, Rhombus.palette, tile_size);

		// Draw Squares
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				// Pixel col + row*8 lives in byte (col + row*8)/2, so two neighbouring squares
				// light up: byte 20 marks row 5, columns 0 and 1. The second rectangle, inset by
				// one pixel, makes the outline two pixels thick.
				if ((offset % 32) == ((col + row * 8) / 2)) {
					gfx.setColor(Color.YELLOW);
				} else {
					gfx.setColor(Color.BLACK);
				}
				gfx.drawRect(x + col * tile_size, y + row * tile_size, tile_size, tile_size);
				gfx.drawRect(x + col * tile_size + 1, y + row * tile_size + 1, tile_size - 2, tile_size - 2);
			}
		}

		currentTile.setIcon(new ImageIcon(image));
		tileColour1.setText("Box #1 (left) palette colour: " + hi);
		tileColour2.setText("Box #2 (right) palette colour: " + lo);
		this.removeAll();
		this.add(tileViewPanel);
		this.revalidate();
		this.repaint();
	}

	private void showPalette(int offset) {
		int x=1, y;
		int start = offset;
		int cur_colour = 0;
		int qmax = 2, q;
		// start walks back over PALETTE_MORE bytes to the palette's first byte, then qmax steps
		// forward two bytes at a time while bytes stay PALETTE_MORE, and halving gives the colour
		// count. A 32-byte palette gives qmax 32, so 16 colours in a 160 by 40 image of two rows
		// of eight cells.
		while (start > 0 && ROMMap.type_data[start] == ROMMap.DType.PALETTE_MORE)
			start--;
		while (qmax + start < ROMData.getLength() && ROMMap.type_data[start + qmax] == ROMMap.DType.PALETTE_MORE)
			qmax+=2;
		qmax/=2;

		cur_colour = offset - start;

		int y_offset = 4;
		BufferedImage palimg = new BufferedImage(8 * (pal_wh + y_offset), Math.max(1, (int) Math.ceil(qmax/8.0)) * (pal_wh + y_offset), BufferedImage.TYPE_3BYTE_BGR);
		Graphics gfx = palimg.createGraphics();

		paletteView.setOpaque(true);

		paletteView.setFont(Rhombus.FONT);
		paletteView.setBackground(Color.BLACK);
		paletteView.setForeground(Color.BLACK);

		for (q = 0; q < qmax; q++) {
			x = (q % 8) * (pal_wh + y_offset);
			y = (q / 8) * (pal_wh + y_offset);
			int index = start + q*2;
			// Rounding cur_colour down to even picks the 2-byte entry holding the cursor, whether
			// it sits on the entry's first or second byte.
			if ((cur_colour - cur_colour % 2) == (q*2)) { // Indicate currently selected palette entry
				byte b1 = ROMData.getByte(index);
				byte b2 = ROMData.getByte(index + 1);
				// Entries use the layout 0000BBB0 GGG0RRR0; green is shifted down four bits so all
				// three channels read 0 to E.
				int blue = (b1 & 0x0E);
				int green = (b2 & 0xE0) >>> 4;
				int red = b2 & 0x0E;
				// OR with 0x100, masking to nine bits and dropping the leading 1 gives eight
				// zero-padded binary digits, even for negative bytes: 0x0E becomes 00001110.
				String bintext1 = Integer.toBinaryString((0x100 | b1) & 0x1FF).substring(1);
				String bintext2 = Integer.toBinaryString((0x100 | b2) & 0x1FF).substring(1);
				// Draw outline
				gfx.setColor(Color.YELLOW);
				gfx.fillRect(x, y, pal_wh + y_offset, pal_wh + y_offset);
				paletteR.setText(String.format("<html><nobr>Red: <font color='#CC0000'>$%X</font></nobr></html>", red));
				paletteG.setText(String.format("<html><nobr>Green: <font color='#00CC00'>$%X</font></nobr></html>", green));
				paletteB.setText(String.format("<html><nobr>Blue: <font color='#0000CC'>$%X</font></nobr></html>", blue));
				try {
					// The substrings cut each byte along its channel fields so the blue, green and
					// red bits are coloured apart from the unused ones.
					paletteRGB.setText(String.format("<html><br /><nobr> %s <font color='#0000CC'> %s </font> %s <font color='#00CC00'> %s </font> %s <font color='#CC0000'> %s </font> %s </nobr></html>",
												 bintext1.substring(0,4),
												 bintext1.substring(4,7),
												 bintext1.substring(7),
												 bintext2.substring(0,3),
												 bintext2.substring(3,4),
												 bintext2.substring(4,7),
												 bintext2.substring(7)));
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			// Draw palette colour
			if (ROMMap.type_data[index] == ROMMap.DType.PALETTE || ROMMap.type_data[index] == ROMMap.DType.PALETTE_MORE) {
				gfx.setColor(ROMData.paletteCodeToColour(index));
			} else {
				gfx.setColor(Color.GRAY);
			}
			// Draw actual palette
			gfx.fillRect(x + 2, y + 2, pal_wh, pal_wh);
		}

		paletteView.setIcon(new ImageIcon(palimg));
		this.removeAll();
		this.add(paletteViewPanel);
		this.revalidate();
		this.repaint();
	}

	private void show68K(int offset) {
		StringBuilder text = new StringBuilder();
		int lines;
		final int COUNT_MAX = 10;
		int start = offset;
		int end = offset;
		// The cursor's instruction is rendered first and highlighted; the passes below add lines
		// before it until at least half of the 10-line budget is used, after it up to the full
		// budget, and before it again if the code ran out going forward. Prepending through a
		// separate builder keeps the lines in address order. Each walk stops once it steps onto a
		// byte that is not 68K code.
		lines = get68KOffset(offset, text, true, COUNT_MAX);
		while (lines < COUNT_MAX / 2 && start > 0 && (ROMMap.type_data[start] == ROMMap.DType.M68K_MORE || ROMMap.type_data[start] == ROMMap.DType.M68K_OPCODE)) {
			start--;
			if (ROMMap.type_data[start] == ROMMap.DType.M68K_OPCODE) {
				StringBuilder prequel = new StringBuilder();
				lines += get68KOffset(start, prequel, false, COUNT_MAX - lines);
				text.insert(0, prequel);
			}
		}
		while (lines < COUNT_MAX && end + 1 < ROMData.getLength() && (ROMMap.type_data[end] == ROMMap.DType.M68K_MORE || ROMMap.type_data[end] == ROMMap.DType.M68K_OPCODE)) {
			end++;
			if (ROMMap.type_data[end] == ROMMap.DType.M68K_OPCODE) {
				lines += get68KOffset(end, text, false, COUNT_MAX - lines);
			}
		}
		while (lines < COUNT_MAX && start > 0 && (ROMMap.type_data[start] == ROMMap.DType.M68K_MORE  || ROMMap.type_data[start] == ROMMap.DType.M68K_OPCODE)) {
			start--;
			if (ROMMap.type_data[start] == ROMMap.DType.M68K_OPCODE) {
				StringBuilder prequel = new StringBuilder();
				lines += get68KOffset(start, prequel, false, COUNT_MAX - lines);
				text.insert(0, prequel);
			}
		}

		text.insert(0, "<html><dl>");
		text.append("</dl></html>");
		m68k_out.setText(text.toString());
		this.removeAll();
		this.add(m68k_out);
		this.revalidate();
		this.repaint();
	}

	/**
	 * @return The number of lines printed
	 */
	public int get68KOffset(int offset, StringBuilder text, boolean highlight, int max_lines) {
		// Starts at one to count the instruction line itself.
		int lines = 1;
		String label = ROMMap.getLabel(offset);
		if (offset >= 0 && offset < ROMMap.comments.length && ROMMap.comments[offset] != null && ROMMap.comments[offset].length() > 0) {
			String escape_comment;
			String comment_text=ROMMap.comments[offset];
			comment_text = escapeHTML(comment_text);
			int trim = 0;
			// Each pass moves trim to the next newline and counts one line, holding back room for
			// the instruction and, when there is a label, for it too; indexOf returns -1 after the
			// last newline, which ends the loop. With max_lines 3, no label and the comment
			// "a\nb\nc", one pass runs and the comment is cut to "a ...".
			while (trim >= 0 && trim + 1 < comment_text.length() && (max_lines - lines) > ((label != null && label.length() > 0) ? 2 : 1)) {
				trim = comment_text.indexOf("\n", trim + 1);
				lines++;
			}
			if (trim > 0) {
				comment_text = comment_text.substring(0, trim) + " ...";
			}
			escape_comment = comment_text.replaceAll("\n","<br />");
			// The label heading is added only while a line of the budget remains for it.
			if (label != null && label.length() > 0 && (max_lines - lines) > 0) {
				text.append("<dt><i>").append(escapeHTML(label)).append(":</i></dt>\n");
				text.append("<dd><b>").append("; ");
				lines++;
			} else if ((max_lines - lines) > 0) {
				text.append("<dd style='color: green;'><br /><b>").append("; ");
			} else {
				text.append("<dd style='color: green;'><b>").append("; ");
			}
			text.append(escape_comment);
			text.append("</b></dd>\n");
		} else if (label != null && label.length() > 0) {
			if ((max_lines - lines) > 0) {
				text.append("<dt><i>").append(escapeHTML(label)).append(":</i></dt>\n");
				lines++;
			}
		}

		// The instruction text is added only if the comment and label left room in the budget.
		if ((max_lines - lines) > 0) {
			if (highlight) {
				text.append("<dd style='background-color: yellow; color: black;'>");
			} else {
				text.append("<dd>");
			}
			text.append(escapeHTML(ROMData.getM68K(offset)));
			text.append("</dd>\n");
		}

		return lines;
	}

	public static String escapeHTML(String input) {
		// & has to be replaced first, or the &lt; and &gt; just written would become &amp;lt; and
		// &amp;gt;. Quotes are left as they are.
		return input.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
}
