/*
 * Shows the shared assembly table in a scrolling panel, with a top bar for choosing a row filter,
 * a tile palette and whether labels or offsets are shown, and a bottom bar for searching the text.
 * Each filter tests a row's model index as a ROM offset against ROMMap.type_data or the analyzer's
 * sets. Picking a filter in the combo box, or pressing the filter button, goes through filter(),
 * which resets the button caption and hands the filter to asm_table. dataUpdated() rebuilds the
 * combo box with one extra filter per known subroutine. viewUpdate() only repaints the table.
 */
package rhombus.asmviewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;

import rhombus.PaletteSelector;
import rhombus.Rhombus;
import rhombus.ViewPanel;
import rhombus.data.M68KAnalyzer;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;
import rhombus.data.ROMMap.DType;

public class AsmView extends ViewPanel {
	/**
	 * This caption is also the button's state flag: while the button shows it, no text filter is
	 * active and a press applies one.
	 */
	private static String FILTER_TEXT_OFF = "Filter text";
	
	/**
	 * The one table is static, so the static flags set by showPalette and showTile, and every
	 * filter, act on the same instance.
	 */
	public static AsmTable asm_table = new AsmTable();
	
	private final PaletteSelector palette_selector  = new PaletteSelector();
	private final JButton filterButton = new JButton(FILTER_TEXT_OFF);
	
	public final static RowFilter<AsmTableModel,Integer> DEFAULT_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			// The model row index doubles as the ROM byte offset, which is why it can index
			// type_data and the analyzer sets directly.
			int rownum = row.getIdentifier().intValue();

			return !DType.isSupportiveByte(ROMMap.type_data[rownum]);
		}
		
		@Override
		public String toString()
		{
			return "Unfiltered";
		}
	};
	
	public final static RowFilter<AsmTableModel,Integer> M68K_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			int rownum = row.getIdentifier().intValue();

			return ROMMap.type_data[rownum] == DType.M68K_OPCODE;
		}
		
		@Override
		public String toString()
		{
			return "68K Code";
		}
	};
	
	public final static RowFilter<AsmTableModel,Integer> BROKEN_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			int rownum = row.getIdentifier().intValue();

			// Both conditions must hold: the row must be typed as 68K code and also be listed in
			// M68KAnalyzer.broken.
			return ROMMap.type_data[rownum] == DType.M68K_OPCODE 
					&& M68KAnalyzer.broken.contains(rownum);
		}
		
		@Override
		public String toString()
		{
			return "Broken 68K Code";
		}
	};
	
	public final static RowFilter<AsmTableModel,Integer> AJUMP_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			int rownum = row.getIdentifier().intValue();

			// Matches 68K code rows that have an entry in ROMMap.ajump_dest.
			return ROMMap.type_data[rownum] == DType.M68K_OPCODE 
						&& ROMMap.ajump_dest.containsKey(rownum);
		}
		
		@Override
		public String toString()
		{
			return "Indirect jumps";
		}
	};
	
	public final static RowFilter<AsmTableModel,Integer> DATA_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			int rownum = row.getIdentifier().intValue();

			return DType.isData(ROMMap.type_data[rownum]);
		}
		
		@Override
		public String toString()
		{
			return "Data segments";
		}
	};
	
	public final static RowFilter<AsmTableModel,Integer> DATA_REF_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			int rownum = row.getIdentifier().intValue();

			// Selects rows that appear as a destination in M68KAnalyzer.data_refs, whatever their
			// type.
			return M68KAnalyzer.data_refs.containsDest(rownum);
		}
		
		@Override
		public String toString()
		{
			return "Referenced data offsets";
		}
	};
	
	// Rows already marked as palettes, or even offsets where 16 valid palette words could start
	public final static RowFilter<AsmTableModel,Integer> PALETTE_FIND_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			int rownum = row.getIdentifier().intValue();

			// Rows already typed PALETTE pass at once; other rows must be at an even offset and
			// not a supportive byte before the word checks below.
			boolean show = ROMMap.type_data[rownum] == DType.PALETTE ||
							(rownum%2 == 0 && !DType.isSupportiveByte(ROMMap.type_data[rownum]));
			boolean all_zeroes = true;
			if (show && ROMMap.type_data[rownum] != DType.PALETTE)
			{
				// A candidate needs a valid palette code at its own offset and its last byte,
				// rownum+31, inside the ROM, so rownum 0x100 needs a length of at least 0x120.
				show = ROMData.isValidPaletteCode(rownum) && (rownum+31)<ROMData.getLength() && 
						!DType.isSupportiveByte(ROMMap.type_data[rownum]) &&
								ROMMap.type_data[rownum] != DType.PALETTE;
				
				all_zeroes = all_zeroes && ROMData.getByte(rownum) == 0;
				
				// Checks the other 15 words, from rownum+30 down to rownum+2, so 16 words in all.
				// With rownum 0x100 these are 0x11E, 0x11C and so on to 0x102. The loop stops at
				// the first word that is a supportive byte, an invalid code or already a palette.
				for (int index = 30; show && index > 0; index -= 2)
				{
					show = !DType.isSupportiveByte(ROMMap.type_data[rownum+index]) &&
							ROMData.isValidPaletteCode(rownum + index) && 
								ROMMap.type_data[rownum + index] != DType.PALETTE;
					all_zeroes = all_zeroes && ROMData.getByte(rownum + index) == 0;
				}
			}
			return show;
		}
		
		@Override
		public String toString()
		{
			return "Palette finder";
		}
	};
	
	public final static RowFilter<AsmTableModel,Integer> Z80_FILTER = new RowFilter<AsmTableModel, Integer>() 
	{
		@Override
		public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
		{
			int rownum = row.getIdentifier().intValue();

			return ROMMap.type_data[rownum] == DType.Z80_OPCODE;
		}
		
		@Override
		public String toString()
		{
			return "Z80 code";
		}
	};
	
	/**
	 * Java cannot create a generic array directly, hence the raw array and its unchecked conversion. The
	 * combo box offers exactly these filters in this order, and the constructor relies on index 1
	 * being M68K_FILTER.
	 */
	@SuppressWarnings("unchecked")
	public final static RowFilter<AsmTableModel,Integer>[] FILTER_LIST = new RowFilter[] {
		DEFAULT_FILTER,
		M68K_FILTER,
		AJUMP_FILTER,
		BROKEN_FILTER,
		PALETTE_FIND_FILTER,
	};
	
	/**
	 * The combo box items are the RowFilter objects themselves, and their toString() gives the
	 * text shown.
	 */
	private final JComboBox filter_selector = new JComboBox( FILTER_LIST );
	
	public AsmView()
	{
		JLabel palette_selector_lbl = new JLabel("Current tile palette: ");
		JLabel filter_label = new JLabel("Filter: ");
		SpringLayout layout = new SpringLayout();
		JScrollPane scroll = new JScrollPane(asm_table, 
										     ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
										     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The scroll pane takes the table's minimum width and is at least 4 and preferably 8 font
		// heights tall.
		scroll.setMinimumSize(new Dimension((int)asm_table.getMinimumSize().getWidth(), Rhombus.fontHeight * 4));
		scroll.setPreferredSize(new Dimension((int)asm_table.getMinimumSize().getWidth(), Rhombus.fontHeight * 8));
		
		// Gives the table a filter before the combo box exists in the layout; the M68K filter
		// replaces it below.
		asm_table.filter(DEFAULT_FILTER);
		
		this.setLayout(layout);
		
		add(filter_label);
		add(filter_selector);
		add(palette_selector_lbl);
		add(palette_selector);
		add(scroll);
		
		this.setFont(Rhombus.FONT);
		
		palette_selector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				// A change of selection fires a DESELECTED and then a SELECTED event; reacting
				// only to SELECTED repaints once per change.
				if (event.getStateChange() == ItemEvent.SELECTED)
					viewUpdate();
			}
		});
		
		// The listener is attached only after this, so selecting index 1 fires no filter change;
		// that is why filter(M68K_FILTER) is called by hand further down.
		filter_selector.setSelectedIndex(1);
		
		filter_selector.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				
				Object selected  = filter_selector.getSelectedItem();
				
				// The cast is unchecked but holds because every item put into the combo box is a
				// RowFilter over AsmTableModel and Integer.
				if(selected != null && event.getStateChange() == ItemEvent.SELECTED && selected instanceof RowFilter) {
					filter((RowFilter<AsmTableModel, Integer>)selected);
				}
			}
		});
		
		filter(M68K_FILTER);
		
		final JLabel showLabel = new JLabel("Show: ");
		final JComboBox labelReplaceShow = new JComboBox(new String[]{"Labels", "Offsets"});
		labelReplaceShow.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				// This listener runs on both the deselect and select events, and each time reads
				// the current item, so the flag ends up matching the visible choice.
				Rhombus.replace_labels = "Labels".equals(labelReplaceShow.getSelectedItem());
				viewUpdate();				
			}
		});
		add(showLabel);
		add(labelReplaceShow);
		
		layout.putConstraint(SpringLayout.NORTH,  palette_selector, 		0, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST,   filter_label,			    5, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST,   filter_selector,			0, SpringLayout.EAST, filter_label);
		layout.putConstraint(SpringLayout.WEST,   palette_selector_lbl,     10, SpringLayout.EAST, filter_selector);
		layout.putConstraint(SpringLayout.WEST,   palette_selector,		    0, SpringLayout.EAST, palette_selector_lbl);
		layout.putConstraint(SpringLayout.WEST,   showLabel,		    	10, SpringLayout.EAST, palette_selector);
		layout.putConstraint(SpringLayout.WEST,   labelReplaceShow,		    0, SpringLayout.EAST, showLabel);
		// Both this edge and the one set a few lines below tie the table's top to the top bar.
		layout.putConstraint(SpringLayout.NORTH,  scroll,     			    5, SpringLayout.SOUTH, filter_selector);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, filter_label, 	-2, SpringLayout.VERTICAL_CENTER, filter_selector);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, palette_selector_lbl, -2, SpringLayout.VERTICAL_CENTER, filter_selector);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, palette_selector, 0, SpringLayout.VERTICAL_CENTER, filter_selector);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, labelReplaceShow, 0, SpringLayout.VERTICAL_CENTER, filter_selector);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, showLabel, 		0, SpringLayout.VERTICAL_CENTER, filter_selector);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, labelReplaceShow, 0, SpringLayout.VERTICAL_CENTER, filter_selector);
		layout.putConstraint(SpringLayout.NORTH,  scroll,     			    0, SpringLayout.SOUTH, palette_selector);
		layout.putConstraint(SpringLayout.WEST,   scroll,     			    0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST,   scroll,     			    0, SpringLayout.EAST, this);
		
		JLabel goto_label = new JLabel("Search: ");
		final JTextField search_box = new JTextField("", 32);
		// Find Next searches forward from the selected row and wraps past the end. A hit selects
		// that row.
		JButton searchNextButton = new JButton(new AbstractAction("Find Next"){
			@Override
			public void actionPerformed(ActionEvent evt) {
				String search_text = search_box.getText();
				if (search_text != null)
				{
					try {
						int selected_row = asm_table.getSelectedRow();
						selected_row = search(selected_row, search_text, false);
						if (selected_row >= 0)
						{
							asm_table.setRowSelectionInterval(selected_row, selected_row);
							// Scrolling first to just past the last row and then back up to the
							// hit leaves the hit at the top of the view, not at whichever edge a
							// minimal scroll would reach.
							asm_table.scrollRectToVisible(asm_table.getCellRect(asm_table.getRowCount(), 0, true));
							asm_table.scrollRectToVisible(asm_table.getCellRect(selected_row, 0, true));						
						}
					} catch (Exception e) {
						System.err.println("GOTO FAILED - " + e.getMessage());
						e.printStackTrace(System.err);
					}					
				}
			}
		});
		
		JButton searchPrevButton = new JButton(new AbstractAction("Find Previous"){
			@Override
			public void actionPerformed(ActionEvent evt) {
				String search_text = search_box.getText();
				if (search_text != null)
				{
					try {
						int selected_row = asm_table.getSelectedRow();
						selected_row = search(selected_row, search_text, true);
						if (selected_row >= 0)
						{
							asm_table.setRowSelectionInterval(selected_row, selected_row);
							asm_table.scrollRectToVisible(asm_table.getCellRect(asm_table.getRowCount(), 0, true));
							asm_table.scrollRectToVisible(asm_table.getCellRect(selected_row, 0, true));						
						}
					} catch (Exception e) {
						System.err.println("GOTO FAILED - " + e.getMessage());
						e.printStackTrace(System.err);
					}					
				}
			}
		});
		
		filterButton.addActionListener(new AbstractAction(FILTER_TEXT_OFF) {
			
			@Override
			public void actionPerformed(ActionEvent evt) 
			{
				// Applies a text filter only when none is active and the search box holds more
				// than whitespace. Any other press restores the combo box's filter.
				if (FILTER_TEXT_OFF.equals(filterButton.getText())
					&& search_box.getText() != null && !"".equals(search_box.getText().trim())) {
					try {
						filterSearch(search_box.getText());
						// Must come after filterSearch, because filterSearch goes through
						// filter(), which resets the caption to FILTER_TEXT_OFF.
						filterButton.setText("Clear filter");
					} catch (Exception e) {
						System.err.println("GOTO FAILED - " + e.getMessage());
						e.printStackTrace();
					}
				} else {
					RowFilter<AsmTableModel,Integer> current_filter = (RowFilter<AsmTableModel,Integer>)
							filter_selector.getSelectedItem();
					filter(current_filter);
					
					filterButton.setText(FILTER_TEXT_OFF);
					
					viewUpdate();
				}
			}
		});
		
		add(goto_label);
		add(search_box);
		add(searchNextButton);
		add(searchPrevButton);
		add(filterButton);

		// The table fills the space between the top bar and the bottom row of search controls.
		layout.putConstraint(SpringLayout.SOUTH, scroll, 0, SpringLayout.NORTH, searchPrevButton);
		
		layout.putConstraint(SpringLayout.NORTH, searchNextButton, 0, SpringLayout.NORTH, searchPrevButton);
		layout.putConstraint(SpringLayout.NORTH, filterButton, 0, SpringLayout.NORTH, searchPrevButton);
		layout.putConstraint(SpringLayout.SOUTH, searchPrevButton, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, goto_label, 0, SpringLayout.VERTICAL_CENTER, searchPrevButton);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, search_box, 0, SpringLayout.VERTICAL_CENTER, searchPrevButton);
		layout.putConstraint(SpringLayout.WEST, goto_label, 0, SpringLayout.WEST, this);
		
		layout.putConstraint(SpringLayout.WEST, search_box, 0, SpringLayout.EAST, goto_label);
		layout.putConstraint(SpringLayout.SOUTH, search_box, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.EAST, search_box, 0, SpringLayout.WEST, searchNextButton);
		layout.putConstraint(SpringLayout.EAST, searchNextButton, 0, SpringLayout.WEST, searchPrevButton);
		layout.putConstraint(SpringLayout.EAST, searchPrevButton, 0, SpringLayout.WEST, filterButton);
		layout.putConstraint(SpringLayout.EAST, filterButton, 0, SpringLayout.EAST, this);
		
		// The 20 covers the two 10-pixel gaps set in the layout above. Eight character widths are
		// then added as slack.
		int w = (int)Math.max(scroll.getMinimumSize().getWidth(), 
				(filter_label.getPreferredSize().getWidth()
				+ filter_selector.getPreferredSize().getWidth()
				+ palette_selector_lbl.getPreferredSize().getWidth()
				+ palette_selector.getPreferredSize().getWidth()
				+ showLabel.getPreferredSize().getWidth()
				+ labelReplaceShow.getPreferredSize().getWidth() + 20));
		// Adds eight character widths to the larger of the table's minimum width and the top bar's
		// total width.
		w += Rhombus.fontWidth * 8;
		// The minimum height stacks the top bar, the table's minimum height and the bottom bar.
		int h = (int)(palette_selector.getPreferredSize().getHeight()
					  + scroll.getMinimumSize().getHeight()
					  + searchPrevButton.getPreferredSize().getHeight());
		
		this.setMinimumSize(new Dimension(w, h));
		this.setPreferredSize(scroll.getPreferredSize());
	}
	
	/**
	 * All filter changes pass through here so the filter button drops back to its "no text filter"
	 * state whenever a new filter is set.
	 */
	public final void filter(RowFilter<AsmTableModel, Integer> filter)
	{
		filterButton.setText(FILTER_TEXT_OFF);
		asm_table.filter(filter);
	}
	
	@Override
	public final void dataUpdated()
	{
		// Refreshes the palettes and the table data before the filter list is rebuilt, since the
		// subroutine filters read M68KAnalyzer.subroutines as it is now.
		palette_selector.updatePalettes();
		asm_table.dataUpdated();
		
		// Keeps the current choice so it can be selected again once the items have been cleared
		// and added again.
		Object selected = filter_selector.getSelectedItem();
		
		filter_selector.removeAllItems();
		for (RowFilter f : FILTER_LIST)
			filter_selector.addItem(f);
		
		// Each map key is a subroutine's start address, used only for the label shown. The set
		// holds the row offsets that belong to that subroutine, and the new filter shows just
		// those rows.
		for (Map.Entry<Integer, ? extends Set<Integer>> subr : M68KAnalyzer.subroutines.entrySet())
		{
			filter_selector.addItem(new RowFilter<AsmTableModel, Integer>() 
			{
				final int subr_addr = subr.getKey();
				final Set<Integer> subr_list = subr.getValue();
				
				@Override
				public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
				{
					int rownum = row.getIdentifier().intValue();

					return subr_list.contains(rownum);
				}
				
				@Override
				public String toString()
				{
					return "68K: " + ROMMap.getLabel(subr_addr);
				}					
			});
		}
		
		// Restores the earlier choice once the fixed filters and one filter per subroutine are
		// back in the list.
		filter_selector.setSelectedItem(selected);
	}
	
	public final void filterSearch(final String search_text) throws Exception
	{
		// The text filter narrows the combo box's current filter rather than replacing it.
		RowFilter<AsmTableModel,Integer> current_filter = (RowFilter<AsmTableModel,Integer>)
				filter_selector.getSelectedItem();
		
		ArrayList<RowFilter<AsmTableModel,Integer>> filters = new ArrayList<RowFilter<AsmTableModel,Integer>>(2);
		
		filters.add(current_filter);
		filters.add(new RowFilter<AsmTableModel, Integer>() 
		{
			@Override
			public boolean include(Entry<? extends AsmTableModel, ? extends Integer> row) 
			{
				boolean result = false;
				// Upper-casing both sides makes the match case-insensitive, so "move" finds
				// "MOVE.W".
				final String uppertext = search_text.toUpperCase();
				
				try
				{
					// A row passes if any column's string value contains the text. The loop stops
					// at the first hit.
					int column_len = row.getModel().getColumnCount();
					for (int col = 0; !result && col < column_len; col++)
					{
						String check_text = row.getStringValue(col).toUpperCase();
						result = check_text.contains(uppertext);
					}
				}
				catch (Exception e)
				{
					// A column that throws is logged, and the row is left out unless an earlier
					// column already matched.
					e.printStackTrace(System.err);
				}
				return result;
			}
		});
		// A row must pass both the chosen filter and the text match.
		RowFilter<AsmTableModel,Integer> and = RowFilter.andFilter(filters);

		filter(and);
		
		viewUpdate();
	}
	
	/**
	 * Searches the view's rows in a circle from start_row, one row at a time in the chosen
	 * direction. Each row's columns are matched without regard to case. The start row is looked at
	 * last, after wrapping, so repeated calls move on from one hit to the next. Returns the view
	 * row of the hit or -1.
	 */
	public final int search(int start_row, String search_text, boolean backwards) throws Exception
	{
		int len_row = asm_table.getRowCount();
		int len_col = asm_table.getColumnCount();
		
		// With no row selected, start so that one full pass covers every row
		if (start_row < 0)
			start_row = backwards ? 0 : len_row - 1;
		
		// With 10 rows and nothing selected, going forward starts at 9, wraps to 0 on the first
		// step and stops after row 9. Going backward starts at 0, wraps to 9 and stops after row
		// 0.
		int row = start_row;
		boolean match = false;
		search_text = search_text.toUpperCase();
		
		do
		{
			if (backwards)
			{
				if (--row < 0)
					row = len_row - 1;
			}
			else
			{
				if (++row >= len_row)
					row = 0;
			}
			
			// The match flag is never reset, so once a column matches, the loop condition ends the
			// search at that row.
			for (int c = 0; !match && c < len_col; c++)
			{
				String test = asm_table.getValueAt(row, c).toString();
				match = test.toUpperCase().contains(search_text);
			}			
		}
		while (row != start_row && !match);
		
		return match ? row : -1;
	}
	
	public final void showPalette(boolean show)
	{
		// Sets a flag on the AsmTable class. It is read from there, and nothing is repainted here.
		AsmTable.show_palette = show;
	}
	
	public final void showTile(boolean show)
	{
		AsmTable.show_tile = show;
	}
	
	@Override
	public final Action[] getMenuActions()
	{
		// The menu offers the table's row actions, so they act on the table's current state.
		return asm_table.getRowActions();
	}
	
	@Override
	public final void viewUpdate()
	{
		// Repainting is enough here: the label toggle and the palette choice change only how the
		// existing rows are drawn.
		asm_table.repaint();
	}
	
	@Override
	public String tabName()
	{
		return "Assembly";
	}
	
	@Override
	public String fullName()
	{
		return "Assembly Code Viewer";
	}
}
