/*
 * Edits one 8x8 tile at a ROM offset, drawn at 24 pixels per pixel, using a colour picked from
 * Rhombus.palette. It also builds sprites as 4x4 grids of tile offsets. The tile view calls
 * changeOffset when its cursor moves; every redraw goes through changeOffset, which rebuilds the
 * tile, sprite and palette images. Clicking the tile writes the picked colour into one nibble of
 * ROM and then updates the tile view. A right-click in the tile view stores that offset in the
 * selected sprite cell. The sprite list is static, so all instances share it, and each constructor
 * adds a blank sprite.
 */
package rhombus.tileview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.plaf.basic.BasicArrowButton;

import rhombus.Rhombus;
import rhombus.data.ROMData;

public class TileEditorPanel extends JPanel implements TilePanel.EditWindow {
	/**
	 * On-screen size of a tile within a sprite; divided by 8 it gives 4 screen pixels per tile
	 * pixel.
	 */
	final static int sprite_wh = 32;
	final static int pal_wh = 16;
	/**
	 * Screen pixels per tile pixel in the large tile image, so the image is 192 pixels square.
	 */
	final static int tile_size = 24;
	
	int offset = 0;
	/**
	 * Index into Rhombus.palette; it also becomes the 4-bit value written into a pixel.
	 */
	int cur_colour = 0;
	int sprite_col = 0;
	int sprite_row = 0;
	int sprite_w = 4;
	int sprite_h = 4;
	int sprite_idx = 0;
	
	TileView tview;
	
	JLabel currentTile = new JLabel("");
	JLabel currentSprite = new JLabel("");
	JLabel paletteSelector = new JLabel("");
	
	/**
	 * Each entry is a 4x4 grid of tile offsets, and sprite_idx selects the shown one. The delete
	 * button is disabled at one entry, so the button cannot empty the list.
	 */
	public static ArrayList<Integer[][]> sprites = new ArrayList<>();
	
	public TileEditorPanel(final TileView tview) {
		SpringLayout layout = new SpringLayout();
		JLabel paletteLabel = new JLabel("Palette");
		JLabel sprite_idx_lbl = new JLabel("1/1");
		BasicArrowButton prev_sprite = new BasicArrowButton(BasicArrowButton.NORTH);
		BasicArrowButton next_sprite = new BasicArrowButton(BasicArrowButton.SOUTH);
		JButton del_sprite = new JButton("-");
		JButton new_sprite = new JButton(new AbstractAction("+") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				Integer sprite_init[][] = {{0,0,0,0},{0,0,0,0},{0,0,0,0},{0,0,0,0}};
				sprites.add(sprite_init);
				sprite_idx = sprites.size() - 1;
				sprite_idx_lbl.setText((sprite_idx + 1) + "/" + sprites.size());
				del_sprite.setEnabled(true);
				updateCurrentSprite();
			}});
		
		Integer sprite_init[][] = {{0,0,0,0},{0,0,0,0},{0,0,0,0},{0,0,0,0}};
		// Must come before changeOffset(0), because updateCurrentSprite reads
		// sprites.get(sprite_idx).
		sprites.add(sprite_init);
		
		this.tview = tview;
		setFont(Rhombus.FONT);
		setFocusTraversalKeysEnabled(false);
		setLayout(layout);
		changeOffset(0);
		
		this.add(currentTile);
		this.add(currentSprite);
		this.add(paletteLabel);
		this.add(paletteSelector);
		this.add(prev_sprite);
		this.add(sprite_idx_lbl);
		this.add(next_sprite);
		this.add(new_sprite);
		this.add(del_sprite);
		
		prev_sprite.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (sprite_idx > 0) {
					sprite_idx -= 1;
					sprite_idx_lbl.setText((sprite_idx + 1) + "/" + sprites.size());
					updateCurrentSprite();
				}
			}});
		
		next_sprite.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (sprite_idx + 1 < sprites.size()) {
					sprite_idx += 1;
					sprite_idx_lbl.setText((sprite_idx + 1) + "/" + sprites.size());
					updateCurrentSprite();
				}
			}});
		
		del_sprite.addActionListener(new AbstractAction("-") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				sprites.remove(sprite_idx);
				// Moves the index back to the last sprite when the removed sprite was the last
				// one.
				sprite_idx = Math.min(sprite_idx, sprites.size() - 1);
				sprite_idx_lbl.setText((sprite_idx + 1) + "/" + sprites.size());
				if (sprites.size() <= 1) {
					del_sprite.setEnabled(false);
				}
				updateCurrentSprite();
			}});
		
		currentTile.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { mouseClicked(e); }
			@Override
			public void mouseClicked(MouseEvent e) {
				double x = e.getX();
				double y = e.getY();
				
				// Both values are clamped to 7 so a click on the edge stays inside the tile.
				int col = (int)Math.min(7, Math.floor(x / tile_size));
				int row = (int)Math.min(7, Math.floor(y / tile_size));
				// Each row of pixels takes 4 bytes at two pixels per byte. Example: a click at
				// (60, 30) gives column 2 and row 1, so the byte is offset+5 and its high nibble
				// changes.
				int addr = offset + (row * 4 + col / 2);
				byte b = ROMData.getByte(addr);
				
				// Two pixels per byte: even columns use the high nibble
				if (col % 2 == 0) {
					b = (byte)((b & 0xF) | ((cur_colour << 4) & 0xF0));
				} else {
					b = (byte)((b & 0xF0) | (cur_colour & 0xF));
				}
				
				ROMData.setByte(addr, b);
				TileEditorPanel.this.refresh();
				// The tile view is updated too, so its grid shows the edited pixel.
				tview.viewUpdate();
			}});
		
		currentSprite.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { mouseClicked(e); }
			@Override
			public void mouseClicked(MouseEvent e) {
				double x = e.getX();
				double y = e.getY();
				
				// Sprite cells are tile_size+12 = 36 pixels apart. Example: a click at x = 80
				// picks column 2.
				sprite_col = (int)Math.min(sprite_w, Math.floor(x / (tile_size + 12)));
				sprite_row = (int)Math.min(sprite_h, Math.floor(y / (tile_size + 12)));
				updateCurrentSprite();
			}});
		
		paletteSelector.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { mouseClicked(e); }
			@Override
			public void mouseClicked(MouseEvent e) {
				double x = e.getX();
				double y = e.getY();
				
				// Swatches are 20 pixels wide; a click below y = 20 is in the second row and adds
				// half the palette length. Example: with 16 colours, a click at (45, 25) picks 2 +
				// 8 = 10.
				int colour = (int)Math.min(Rhombus.palette.length, Math.floor(x / 20));
				if (y > 20) {
					colour += Rhombus.palette.length / 2;
				}
				cur_colour = colour;
				System.out.println(colour);
				updatePaletteSelector();
			}});
		
		layout.putConstraint(SpringLayout.NORTH, currentTile, 0, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, currentTile, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, currentSprite, 10, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, currentSprite, 20, SpringLayout.EAST, currentTile);
		layout.putConstraint(SpringLayout.NORTH, prev_sprite, 0, SpringLayout.NORTH, currentSprite);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, sprite_idx_lbl, 0, SpringLayout.VERTICAL_CENTER, currentSprite);
		layout.putConstraint(SpringLayout.SOUTH, next_sprite, 0, SpringLayout.SOUTH, currentSprite);
		layout.putConstraint(SpringLayout.WEST, sprite_idx_lbl, 20, SpringLayout.EAST, currentSprite);
		layout.putConstraint(SpringLayout.WEST, prev_sprite, 20, SpringLayout.EAST, currentSprite);
		layout.putConstraint(SpringLayout.WEST, next_sprite, 20, SpringLayout.EAST, currentSprite);
		layout.putConstraint(SpringLayout.NORTH, new_sprite, 0, SpringLayout.SOUTH, currentSprite);
		layout.putConstraint(SpringLayout.NORTH, del_sprite, 0, SpringLayout.SOUTH, currentSprite);
		layout.putConstraint(SpringLayout.WEST, new_sprite, 0, SpringLayout.WEST, currentSprite);
		layout.putConstraint(SpringLayout.WEST, del_sprite, 0, SpringLayout.EAST, new_sprite);
		layout.putConstraint(SpringLayout.NORTH, paletteLabel, 5, SpringLayout.SOUTH, currentTile);
		layout.putConstraint(SpringLayout.WEST, paletteLabel, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, paletteSelector, 0, SpringLayout.SOUTH, paletteLabel);
		
		setSize(408,
				        tile_size * 8 + (int)paletteLabel.getPreferredSize().getHeight() + 40 + 5);
		setMinimumSize(getSize());
		setPreferredSize(getSize());
		del_sprite.setEnabled(sprites.size() > 1);
	}
	
	public void refresh() {
		changeOffset(this.offset);
	}
	
	@Override
	public void changeOffset(int offset) {
		this.offset = offset;
		
		updateCurrentTile();
		updateCurrentSprite();
		updatePaletteSelector();
	}
	
	@Override
	public void rightClick(int offset) {
		setSprite(offset);
	}
	
	public void setSprite(int offset) {
		System.out.println("Updated sprite");
		// The selected cell is clamped against the grid size before the offset is stored in it.
		Integer s_data[][] = sprites.get(sprite_idx);
		sprite_row = Math.min(s_data.length, sprite_row);
		sprite_col = Math.min(s_data[sprite_row].length, sprite_col);
		s_data[sprite_row][sprite_col] = offset;
		updateCurrentSprite();
	}
	
	private void updateCurrentSprite() {
		// Four cells of 36 pixels, each holding a 32-pixel tile with a 2-pixel margin.
		final int image_size = (tile_size + 12) * 4;
		BufferedImage image = new BufferedImage(image_size, image_size,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics gfx = image.createGraphics();
		Integer s_data[][] = sprites.get(sprite_idx);
		
		for (int r = 0, y = 0; r < s_data.length; r++, y += tile_size + 12) {
			for (int c = 0, x = 0; c < s_data[r].length; c++, x += tile_size + 12) {
				// The selected cell gets a full yellow square behind it, and the margin around its
				// tile shows as a border.
				if (sprite_row == r && sprite_col == c) {
					gfx.setColor(Color.YELLOW);
					gfx.fillRect(x, y, tile_size + 12, tile_size + 12);
				}
				
				ROMData.getTile(gfx, x+2, y+2, s_data[r][c], Rhombus.palette, sprite_wh / 8);
				currentSprite.setIcon(new ImageIcon(image));
			}
		}
	}
	
	private void updateCurrentTile() {
		final int image_size = tile_size * 8;
		BufferedImage image = new BufferedImage(image_size, image_size,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics gfx = image.createGraphics();
		// The last argument is the size of each tile pixel, which is why the image is tile_size*8
		// across.
		ROMData.getTile(gfx, 0, 0, this.offset, Rhombus.palette, tile_size);
		
		currentTile.setIcon(new ImageIcon(image));
	}
	
	private void updatePaletteSelector() {
    	Color[] value = Rhombus.palette;
    	// One 20-pixel column per swatch in the top row, at least one, and two rows of 20 pixels.
    	BufferedImage palimg = new BufferedImage(20 * Math.max(1, value.length / 2), 40,
    			BufferedImage.TYPE_3BYTE_BGR);
    	Graphics gfx = palimg.createGraphics();
    	paletteSelector.setOpaque(true);
    	paletteSelector.setFont(Rhombus.FONT);
    	paletteSelector.setBackground(Color.BLACK);
    	paletteSelector.setForeground(Color.BLACK);
    	
    	// First half of the palette on the top row, second half below
    	for (int q = 0, x = 0; q < value.length/2; q++, x += 20) {
    		// The selected colour gets a 20-pixel yellow square behind its 16-pixel swatch, which
    		// shows as a 2-pixel border.
    		if (cur_colour == q) {
    			gfx.setColor(Color.YELLOW);
    			gfx.fillRect(x, 0, 20, 20);
    		}
    		gfx.setColor(value[q]);
    		gfx.fillRect(x + 2, 2, pal_wh, pal_wh);
    	}
    	for (int q = value.length/2, x = 0; q < value.length; q++, x += 20) {
    		if (cur_colour == q) {
    			gfx.setColor(Color.YELLOW);
    			gfx.fillRect(x, 20, 20, 20);
    		}
    		gfx.setColor(value[q]);
    		gfx.fillRect(x + 2, 22, pal_wh, pal_wh);
    	}
    	
    	paletteSelector.setIcon(new ImageIcon(palimg));
	}
}
