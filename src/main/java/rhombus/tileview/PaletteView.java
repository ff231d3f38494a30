/*
 * Lists the ROM offsets that look like runs of two-byte colour words and shows them as a grid of
 * swatches, with an editor for the red, green and blue of the selected word. dataUpdated rebuilds
 * the shared pal_indices table, and the inner PaletteViewPanel maps grid cells through that table
 * to ROM offsets. Moving the cursor hands the cell's offset to PaletteEditor.changeOffset, whose
 * selectors write the colour bits back to ROM and call viewUpdate. The menu actions mark or unmark
 * the selected cells as palette data through the tile panel.
 */
package rhombus.tileview;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SpringLayout;

import rhombus.ViewPanel;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;
import rhombus.data.ROMMap.DType;

public class PaletteView extends ViewPanel {
	/**
	 * Grid of swatches; built in the constructor with pal_edit as its edit window, so pal_edit
	 * must be set up first.
	 */
	private TilePanel tpanel;
	private PaletteEditor pal_edit = new PaletteEditor();
	private JScrollPane scroll_viewer;
	/**
	 * Maps display position (0, 1, 2, ...) to a ROM offset; keys stay consecutive because every
	 * put uses the current size as its key. It is static, so every instance shares one table.
	 */
	private static TreeMap<Integer, Integer> pal_indices = new TreeMap<>();
	
	/**
	 * Index 0 to 3 becomes tile zoom 2, 4, 6 or 8 in the item listener below.
	 */
	private final JComboBox zoom_selector = new JComboBox(new String[] {"1x", "2x", "3x", "4x"});

	/**
	 * Labels for the eight values a colour channel can take: selector index i stands for the value
	 * 2*i, so "A" is index 5.
	 */
	private static final String COLOUR_HEX[] = {"0", "2", "4", "6", "8", "A", "C", "E"};
	
	private final AbstractAction SET_TILE = new AbstractAction("Selected code is the start of a palette") {
		@Override
		public void actionPerformed(ActionEvent evt) {
			setTileTypes(true);
		}};
	private final AbstractAction UNSET_TILE = new AbstractAction("Selected code is NOT a palette") {
		@Override
		public void actionPerformed(ActionEvent evt) {
			setTileTypes(false);
		}};
	
	
    public PaletteView() {
    	tpanel = new PaletteViewPanel();
    
        SpringLayout layout = new SpringLayout();
        JLabel zoom_selector_lbl = new JLabel("Zoom: ");
        scroll_viewer = new JScrollPane(tpanel,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JScrollPane scroll_editor = new JScrollPane(pal_edit,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
        		scroll_viewer, scroll_editor);
        
        this.setLayout(layout);
        this.add(zoom_selector_lbl);
        this.add(zoom_selector);
        this.add(splitter);
        this.add(tpanel.cursorStatus);
        layout.putConstraint(SpringLayout.NORTH, zoom_selector, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.WEST, zoom_selector_lbl, 0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.WEST, zoom_selector, 5, SpringLayout.EAST, zoom_selector_lbl);
        layout.putConstraint(SpringLayout.VERTICAL_CENTER, zoom_selector_lbl, -2, SpringLayout.VERTICAL_CENTER, zoom_selector);
        layout.putConstraint(SpringLayout.NORTH, splitter, 0, SpringLayout.SOUTH, zoom_selector);
        layout.putConstraint(SpringLayout.WEST, splitter, 0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, splitter, 0, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, tpanel.cursorStatus, 0, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.SOUTH, splitter, 0, SpringLayout.NORTH, tpanel.cursorStatus);
        
        zoom_selector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// Example: picking "3x" (index 2) gives zoom 2*(1+2) = 6.
					tpanel.zoom = 2*(1+zoom_selector.getSelectedIndex());
					viewUpdate();
				}
			}});
        
        // Fills pal_indices before the minimum size is worked out, so the grid already has rows.
        dataUpdated();
    	// Wide enough for the scroll bar plus one line of 16 tiles, and eight tiles tall.
    	this.setMinimumSize(new Dimension((int)scroll_viewer.getVerticalScrollBar()
    			.getPreferredSize().getWidth() + tpanel.getTileSize()*tpanel.tilesPerLine(),
    			tpanel.getTileSize()*8));
    }
    
    @Override
    public String tabName() {
    	return "Palette finder";
    }
    
    @Override
    public String fullName() {
    	return "Palette finder";
    }
    
    @Override
    public void dataUpdated() {
    	// Walks the ROM in two-byte words, and each pass jumps past the run it just measured.
    	int byte_index = 0;
    	int block_size;
    	final int rom_length = ROMData.getLength();
    	pal_indices.clear();
    	
    	for (; byte_index < rom_length; byte_index += block_size) {
    		// Starting at byte_index, find the first thing which can't be a palette.
    		for (block_size = 2; block_size < 0x20
    				&& byte_index + block_size < rom_length 
    				&& (ROMMap.type_data[byte_index + block_size] == DType.PALETTE
    				   || ROMData.isValidPaletteCode(byte_index + block_size))
    				; 
    				block_size += 2) {
    		}
    		
    		// Only runs of at least seven words count. Example: words at 0x102 to 0x10E pass and
    		// 0x110 fails, so block_size is 0x10 and offsets 0x100 to 0x10E (eight entries) are
    		// listed, and the scan goes on at 0x110.
    		if (block_size >= 0xE) {
    			// When the word just before the run fails both tests, its offset is listed ahead
    			// of the run.
    			if (byte_index > 0
    					&& ROMMap.type_data[byte_index - 2] != DType.PALETTE
    					&& !ROMData.isValidPaletteCode(byte_index - 2)) {
    				pal_indices.put(pal_indices.size(), byte_index - 2);
    			}
    			for (int q = 0; q < block_size; q += 2) {
    				pal_indices.put(pal_indices.size(), byte_index + q);
    			}
    		}
    	}
    	
    	// The table may have shrunk, so the cursor goes back to the first cell before the redraw.
    	tpanel.moveCursor(0, 0, false);
    	viewUpdate();
    }
    
    @Override
    public void viewUpdate() {
    	tpanel.refresh();
    	// Leaves one extra tile of width beyond a line of tiles, and room for eight rows.
    	scroll_viewer.setPreferredSize(new Dimension(
    			(tpanel.tilesPerLine()+1)*tpanel.getTileSize(), tpanel.getTileSize()*8));
    	scroll_viewer.setMinimumSize(new Dimension(
    			(tpanel.tilesPerLine()+1)*tpanel.getTileSize(), tpanel.getTileSize()*8));
    	repaint();
    }
    
    public void rightClick(int col, int row) {
    }
    
    @Override
    public final Action[] getMenuActions() {
    	// The selection is the rectangle between the cursor and the selection anchor, in either
    	// order.
    	final int mincol = Math.min(tpanel.cur_col, tpanel.sel_col);
    	final int minrow = Math.min(tpanel.cur_row, tpanel.sel_row);
    	final int maxcol = Math.max(tpanel.cur_col, tpanel.sel_col);
    	final int maxrow = Math.max(tpanel.cur_row, tpanel.sel_row);
    	boolean canset = false;
    	boolean canunset = false;
    	// Scans from the bottom-right cell and stops at the first cell that can be set or unset.
    	// If both hold there, setting wins. If no cell qualifies, no actions are offered.
    	for (int row = maxrow; !canset && !canunset && row >= minrow; row--) {
    		for (int col = maxcol; !canset && !canunset && col >= mincol; col--) {
    			canset = tpanel.canSet(col, row);
    			canunset = tpanel.canUnSet(col, row);
    		}
    	}
    	return canset ? new Action[] { SET_TILE } :
    		   canunset ? new Action[] { UNSET_TILE } :
			   new Action[] {};
    }
    
    public void setTileTypes(boolean set) {
    	int addr;
		final int mincol = Math.min(tpanel.cur_col, tpanel.sel_col);
		final int minrow = Math.min(tpanel.cur_row, tpanel.sel_row);
		final int maxcol = Math.max(tpanel.cur_col, tpanel.sel_col);
		final int maxrow = Math.max(tpanel.cur_row, tpanel.sel_row);
		
		// Applies the change to each cell of the selection rectangle that passes the canSet or
		// canUnSet test. The cursor is then moved to the anchor again so the view picks up the new
		// types.
		for (int row = maxrow; row >= minrow; row--)
			for (int col = maxcol; col >= mincol; col--) {
				addr = tpanel.toOffset(col, row);
				
				if ((set && tpanel.canSet(col, row))
    					|| tpanel.canUnSet(col, row)) {
					tpanel.setCellType(addr, set);
				}
			}
		
		tpanel.moveCursor(tpanel.sel_col, tpanel.sel_row, true);
    }
    
    /**
     * Grid that draws each cell as one palette entry. Its cells are indices into pal_indices
     * rather than fixed strides of ROM.
     */
    public class PaletteViewPanel extends TilePanel {
    	@Override
		public void drawCell(Graphics gfx, int x, int y, int offset) {
    		ROMData.getPalette(gfx, x, y, offset, zoom);
    	}
    	
    	@Override
		public DType getTileType() {
    		return DType.PALETTE;
    	}
    	
    	@Override
		public DType getTileSupportType() {
    		return DType.PALETTE_MORE;
    	}
    	
    	@Override
		public int getTileBytes() {
    		return 2;
    	}
    	
    	@Override
		public int toOffset(int col, int row) {
    		int offset = 0;
    		
    		// Example: row 2, column 3 is index 2*16+3 = 35. Indices beyond the table give the ROM
    		// length, which lies past the last byte; index 0 or below with an empty table gives 0.
    		int index = row * tilesPerLine() + col;
    		if (pal_indices.containsKey(index)) {
    			offset = pal_indices.get(index);
	    	} else if (index <= 0) {
	    		offset = 0;
	    	} else {
	    		offset = ROMData.getLength();
	    	}
    		return offset;
    	}
    	
    	@Override
    	public int rowCount() {
    		// Rounds up and never gives fewer than one row. Example: 33 entries need ceil(33/16) =
    		// 3 rows, and an empty table still shows one row.
    		return (int)Math.ceil(Math.max(1, (double)pal_indices.size()) / tilesPerLine());
    	}
    	
    	@Override
    	public int tilesPerLine() {
    		return 16;
    	}
    	
    	public PaletteViewPanel() {
    		super(pal_edit);
    	}
    }
    
    /**
     * Edits the colour word at current_offset. Blue is bits 1 to 3 of the first byte; green is
     * bits 5 to 7 and red bits 1 to 3 of the second byte.
     */
    public class PaletteEditor extends JPanel implements TilePanel.EditWindow {
    	/**
    	 * Set to -1 while changeOffset fills the selectors, so their listeners skip the ROM
    	 * writes.
    	 */
    	private int current_offset;
    	private final JComboBox red_selector = new JComboBox(COLOUR_HEX);
    	private final JComboBox blue_selector = new JComboBox(COLOUR_HEX);
    	private final JComboBox green_selector = new JComboBox(COLOUR_HEX);
    	
    	public PaletteEditor() {
    		final SpringLayout paledit_layout = new SpringLayout();
    		final JLabel red_label = new JLabel("Red:");
    		final JLabel green_label = new JLabel("Green:");
    		final JLabel blue_label = new JLabel("Blue:");
    		
    		this.setLayout(paledit_layout);
    		this.add(red_label);
    		this.add(green_label);
    		this.add(blue_label);
    		this.add(red_selector);
    		this.add(green_selector);
    		this.add(blue_selector);
    		
    		blue_selector.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent event) {
					if (current_offset >= 0
							&& event.getStateChange() == ItemEvent.SELECTED
							&& canModify(current_offset)) {
						// Writes the whole first byte with only the blue bits set. Example: index
						// 3 gives 6.
						ROMData.setByte(current_offset,
								(byte)((2*blue_selector.getSelectedIndex()) & 0xE));
						viewUpdate();
					}
				}});
    		green_selector.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent event) {
					if (current_offset >= 0
							&& event.getStateChange() == ItemEvent.SELECTED
							&& canModify(current_offset)) {
						// Keeps red from the second byte and replaces green. Example: green index
						// 5 gives 10 << 4 = 0xA0, merged with red 0x4 to make 0xA4.
						byte colour_b2 = ROMData.getByte(current_offset + 1);
						int red = (colour_b2 & 0xE);
						ROMData.setByte(current_offset+1,
								(byte)(((2*green_selector.getSelectedIndex()) << 4) & 0xE0 | red));
						viewUpdate();
					}
				}});
    		red_selector.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent event) {
					if (current_offset >= 0
							&& event.getStateChange() == ItemEvent.SELECTED
							&& canModify(current_offset)) {
						// Keeps green from the second byte and replaces red with 2*index.
						byte colour_b2 = ROMData.getByte(current_offset + 1);
						int green = (colour_b2 & 0xE0);
						ROMData.setByte(current_offset+1,
								(byte)((green | (2*red_selector.getSelectedIndex()) & 0xE)));
						viewUpdate();
					}
				}});
    		
    		// Disabled until changeOffset finds a word that canModify accepts.
    		red_selector.setEnabled(false);
    		green_selector.setEnabled(false);
    		blue_selector.setEnabled(false);
    		
    		paledit_layout.putConstraint(SpringLayout.NORTH, red_selector, 0, SpringLayout.NORTH, this);
    		paledit_layout.putConstraint(SpringLayout.NORTH, green_selector, 0, SpringLayout.SOUTH, red_selector);
    		paledit_layout.putConstraint(SpringLayout.NORTH, blue_selector, 0, SpringLayout.SOUTH, green_selector);
    		paledit_layout.putConstraint(SpringLayout.VERTICAL_CENTER, red_label, 0, SpringLayout.VERTICAL_CENTER, red_selector);
    		paledit_layout.putConstraint(SpringLayout.VERTICAL_CENTER, green_label, 0, SpringLayout.VERTICAL_CENTER, green_selector);
    		paledit_layout.putConstraint(SpringLayout.VERTICAL_CENTER, blue_label, 0, SpringLayout.VERTICAL_CENTER, blue_selector);
    		paledit_layout.putConstraint(SpringLayout.WEST, red_label, 0, SpringLayout.WEST, this);
    		paledit_layout.putConstraint(SpringLayout.WEST, green_label, 0, SpringLayout.WEST, red_label);
    		paledit_layout.putConstraint(SpringLayout.WEST, blue_label, 0, SpringLayout.WEST, green_label);
    		paledit_layout.putConstraint(SpringLayout.WEST, red_selector, 10, SpringLayout.EAST, green_label);
    		paledit_layout.putConstraint(SpringLayout.WEST, green_selector, 10, SpringLayout.EAST, green_label);
    		paledit_layout.putConstraint(SpringLayout.WEST, blue_selector, 10, SpringLayout.EAST, green_label);
    	}
    	
		@Override
		public void changeOffset(int offset) {
			// Splits the word into three channel values (0, 2, ..., 14) and halves each to get its
			// selector index. The byte's sign does not matter, because each is masked before use.
			final byte colour_b1 = ROMData.getByte(offset);
			final byte colour_b2 = ROMData.getByte(offset + 1);
			final int blue = (colour_b1 & 0xE);
			final int green = (colour_b2 & 0xE0) >>> 4;
			final int red = (colour_b2 & 0xE);
			
			// Suppress the selector listeners while the selections are updated
			current_offset = -1;
			red_selector.setSelectedIndex(red / 2);
			green_selector.setSelectedIndex(green / 2);
			blue_selector.setSelectedIndex(blue / 2);
			// Editing is allowed only where canModify accepts the word; elsewhere the values are
			// shown read-only.
			if (this.canModify(offset)) {
				red_selector.setEnabled(true);
				green_selector.setEnabled(true);
				blue_selector.setEnabled(true);
			} else {
				red_selector.setEnabled(false);
				green_selector.setEnabled(false);
				blue_selector.setEnabled(false);
			}
			current_offset = offset;
		}
		
		@Override
		public void rightClick(int offset) {
		}
		
		/**
		 * True when the word is already typed as palette data (first byte PALETTE or PALETTE_MORE
		 * and second byte PALETTE_MORE), or when both bytes can be set and the word is a valid
		 * palette code. The length check covers only the first branch.
		 */
		public final boolean canModify(int offset) {
			return (offset + 1 < ROMMap.type_data.length 
					&& (ROMMap.type_data[offset] == DType.PALETTE
					    || ROMMap.type_data[offset] == DType.PALETTE_MORE)
					&& ROMMap.type_data[offset + 1] == DType.PALETTE_MORE)
					||
					(tpanel.canSet(offset) && tpanel.canSet(offset + 1)
							&& ROMData.isValidPaletteCode(offset))
				   ;
		}
    }
}
