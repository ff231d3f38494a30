/*
 * Builds the text finder panel: an encoding chooser above a table of string runs from
 * TextTableModel, and below it a search box with Find Next, Find Previous and filter buttons.
 * Choosing an encoding makes the model rescan the ROM. The search buttons call search, which walks
 * the table's view rows with wrap-around, then selects and scrolls to the hit. The filter button
 * toggles the shared sorter between a model byte filter and DEFAULT_FILTER. The sorter never
 * reorders rows, so rows stay in rising offset order as the model builds them, which binSearch
 * relies on.
 */
package rhombus.textfinder;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpringLayout;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import rhombus.Rhombus;
import rhombus.ViewPanel;

public class TextFinder extends ViewPanel {

    /**
     * This is the filter button's label while no filter is active, and the button's own text is
     * compared against it to tell which state it is in.
     */
    private static String FILTER_TEXT_OFF = "Filter text";
    private final JButton filterButton = new JButton(FILTER_TEXT_OFF);
    private JTable text_table = new JTable();
    private TextTableModel model = new TextTableModel();
    /**
     * The table and the filter button share this sorter, and refusing every column keeps header
     * clicks from reordering rows.
     */
    public final TableRowSorter sorter = new TableRowSorter<TextTableModel>(model)
    {
        @Override
        public boolean isSortable(int column)
        {
            return false;
        }
    };
    /**
     * Accepts every row, and is restored whenever the filter is cleared.
     */
    public static final RowFilter<TextTableModel, Integer> DEFAULT_FILTER = new RowFilter<TextTableModel, Integer>()
    {
        @Override
        public boolean include(RowFilter.Entry<? extends TextTableModel, ? extends Integer> row)
        {
            return true;
        }
    };

    public TextFinder() {

        JLabel encoding_label = new JLabel("Encoding: ");
        JComboBox encoding_select = new JComboBox<TextTableModel.Encoding>(new TextTableModel.Encoding[]
        {
            TextTableModel.Encoding.ASCII, TextTableModel.Encoding.JIS, TextTableModel.Encoding.SHIFT_JIS
        });
        JLabel search_label = new JLabel("Search: ");
        JTextField search_box = new JTextField("");
        SpringLayout layout = new SpringLayout();
        JScrollPane scroll = new JScrollPane(text_table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Sized in text lines: at least 4, and preferably 8, lines of the app font.
        scroll.setMinimumSize(new Dimension((int) text_table.getMinimumSize().getWidth(), 4 * Rhombus.fontHeight));
        scroll.setPreferredSize(new Dimension((int) text_table.getMinimumSize().getWidth(), 8 * Rhombus.fontHeight));
        setLayout(layout);
        add(encoding_label);
        add(encoding_select);
        add(scroll);
        add(search_label);
        add(search_box);
        setFont(Rhombus.FONT);

        layout.putConstraint(SpringLayout.NORTH, encoding_select, 0, SpringLayout.NORTH, this);

        layout.putConstraint(SpringLayout.WEST, encoding_label, 0, SpringLayout.WEST, this);

        layout.putConstraint(SpringLayout.WEST, encoding_select, 0, SpringLayout.EAST, encoding_label);
        // Centres the label two pixels above the combo box's centre.
        layout.putConstraint(SpringLayout.VERTICAL_CENTER, encoding_label, -2, SpringLayout.VERTICAL_CENTER, encoding_select);
        layout.putConstraint(SpringLayout.NORTH, scroll, 0,
                SpringLayout.SOUTH, encoding_select);

        layout.putConstraint(SpringLayout.WEST, scroll, 0, SpringLayout.WEST,
                this);
        layout.putConstraint(SpringLayout.EAST, scroll, 0, SpringLayout.EAST,
                this);

        JButton searchNextButton = new JButton(
                new AbstractAction("Find Next")
                {
                    @Override
                    public void actionPerformed(ActionEvent evt)
                    {
                        if (search_box.getText() != null)
                        {
                            try
                            {
                                String search_text = search_box.getText();
                                // Searching starts after the selected row, or covers all rows when
                                // nothing is selected.
                                int match = search(text_table.getSelectedRow(), search_text, false);
                                if (match >= 0)
                                {
                                    /* Declare that row selected */
                                    text_table.setRowSelectionInterval(match, match);

                                    // Scrolling to the end first, then back to the match, brings
                                    // the match in from below, so it ends up near the top of the
                                    // viewport rather than at its bottom edge.
                                    text_table.scrollRectToVisible(text_table.getCellRect(
                                            text_table.getRowCount(), 0, true));

                                    text_table.scrollRectToVisible(text_table.getCellRect(
                                            match, 0, true));
                                }
                            } catch (Exception e)
                            {
                                System.err.println("GOTO FAILED - " + e.getMessage());
                                e.printStackTrace(System.err);
                            }
                        }
                    }
                });
        JButton searchPrevButton = new JButton(
                new AbstractAction("Find Previous")
                {
                    @Override
                    public void actionPerformed(ActionEvent evt)
                    {
                        if (search_box.getText() != null)
                        {
                            try
                            {
                                String search_text = search_box.getText();
                                // Same steps as Find Next, but moving toward lower rows.
                                int match = search(text_table.getSelectedRow(), search_text, true);
                                if (match >= 0)
                                {
                                    /* Declare that row selected */
                                    text_table.setRowSelectionInterval(match, match);

                                    text_table.scrollRectToVisible(text_table.getCellRect(
                                            text_table.getRowCount(), 0, true));

                                    text_table.scrollRectToVisible(text_table.getCellRect(
                                            match, 0, true));
                                }
                            } catch (Exception e)
                            {
                                System.err.println("GOTO FAILED - " + e.getMessage());
                                e.printStackTrace(System.err);
                            }
                        }
                    }
                });

        filterButton.addActionListener(
                new AbstractAction("GO")
                {
                    @Override
                    public void actionPerformed(ActionEvent evt)
                    {
                        try
                        {
                            // The button's label holds the filter state. With no filter active and
                            // a non-blank search, a press applies one; any other press clears the
                            // filter, including a press with a blank box.
                            if (FILTER_TEXT_OFF.equals(filterButton.getText())
                            && search_box.getText() != null && !"".equals(search_box.getText().trim()))
                            {

                                // The model compares raw bytes, so the text is upper-cased and
                                // turned into ASCII bytes to match its case folding.
                                sorter.setRowFilter(model.filter(search_box.getText().toUpperCase().getBytes("US-ASCII")));
                                filterButton.setText("Clear filter");
                                viewUpdate();
                            } else
                            {
                                filterButton.setText(FILTER_TEXT_OFF);
                                sorter.setRowFilter(DEFAULT_FILTER);
                            }
                        } catch (Exception e)
                        {
                            // An exception here comes before the label change, so the button keeps
                            // its old state.
                            System.err.println("INVALID FILTER - " + e.getMessage());
                        }
                    }
                });
        encoding_select.addItemListener(
                new ItemListener()
                {
                    @Override
                    public void itemStateChanged(ItemEvent event)
                    {
                        Object selected = encoding_select.getSelectedItem();
                        // A combo change fires a DESELECTED event for the old item and a SELECTED
                        // event for the new one. Only the SELECTED event triggers the rescan, so
                        // the ROM is scanned once per change.
                        if (selected != null && event.getStateChange() == ItemEvent.SELECTED && selected instanceof TextTableModel.Encoding)
                        {
                            model.changeEncoder((TextTableModel.Encoding) selected);
                        }
                    }
                });
        add(searchNextButton);
        add(searchPrevButton);
        add(filterButton);
        // Along the bottom, the filter button sits in the lower right corner and the scroll pane
        // fills the space down to it. The search box stretches between its label and the Find Next
        // button.
        layout.putConstraint(SpringLayout.SOUTH, filterButton, 0, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.SOUTH, scroll, 0, SpringLayout.NORTH, filterButton);
        layout.putConstraint(SpringLayout.WEST, search_label, 0, SpringLayout.WEST, this);

        layout.putConstraint(SpringLayout.WEST, search_box, 0, SpringLayout.EAST, search_label);
        layout.putConstraint(SpringLayout.EAST, search_box, 0, SpringLayout.WEST, searchNextButton);
        layout.putConstraint(SpringLayout.EAST, searchNextButton, 0, SpringLayout.WEST, searchPrevButton);
        layout.putConstraint(SpringLayout.EAST, searchPrevButton, 0, SpringLayout.WEST, filterButton);

        layout.putConstraint(SpringLayout.EAST, filterButton, 0, SpringLayout.EAST, this);
        // The label and the search buttons centre on the filter button, and the search box takes
        // its height.
        layout.putConstraint(SpringLayout.VERTICAL_CENTER, search_label, 0, SpringLayout.VERTICAL_CENTER, filterButton);
        layout.putConstraint(SpringLayout.VERTICAL_CENTER, searchNextButton, 0, SpringLayout.VERTICAL_CENTER, filterButton);
        layout.putConstraint(SpringLayout.VERTICAL_CENTER, searchPrevButton, 0, SpringLayout.VERTICAL_CENTER, filterButton);
        layout.putConstraint(SpringLayout.NORTH, search_box, 0, SpringLayout.NORTH, filterButton);
        layout.putConstraint(SpringLayout.SOUTH, search_box, 0, SpringLayout.SOUTH, filterButton);

        setMinimumSize(scroll.getMinimumSize());
        setPreferredSize(scroll.getPreferredSize());


        text_table.setCellSelectionEnabled(false);
        text_table.setRowSelectionAllowed(true);

        // An UNSORTED key keeps rows in model order, which is rising offset order.
        sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(TextTableModel.TYPE_COL, SortOrder.UNSORTED)));
        sorter.setSortsOnUpdates(true);
        sorter.setRowFilter(DEFAULT_FILTER);
        text_table.setRowSorter(sorter);
        text_table.setModel(model);
        text_table.setFont(Rhombus.FONT);
        text_table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        text_table.setAutoCreateRowSorter(false);
        // The model reports String for every column, so this renderer draws all cells.
        text_table.setDefaultRenderer(String.class, new TextCellRenderer());

        // Widths are in characters, and a max of 0 leaves the column uncapped, as for the comment
        // column.
        for (int col = 0; col < TextTableModel.MIN_COL_WIDTHS.length; col++)
        {
            int min_cw = TextTableModel.MIN_COL_WIDTHS[col] * Rhombus.fontWidth;
            int max_cw = TextTableModel.MAX_COL_WIDTHS[col] * Rhombus.fontWidth;
            TableColumn column = text_table.getColumnModel().getColumn(col);
            column.setMinWidth(min_cw);
            column.setPreferredWidth(min_cw);
            if(max_cw > 0)
            {
                column.setMaxWidth(max_cw);
            }
        }

    }

    /**
     * Returns the view index of the next row, moving down or up from start_row with wrap-around,
     * in which any cell contains search_text ignoring case; it returns -1 if there is none. The
     * start row is tested last, so a selected row that is the only match is found again after a
     * full lap. Only view rows are visited, so a filtered-out row is never matched.
     */
    public final int search(int start_row, String search_text, boolean backwards) throws Exception
    {
        int len_row = text_table.getRowCount();
        int len_col = text_table.getColumnCount();
        /* With no selection, start so that every row is visited once */
        if (start_row < 0)
        {
            // Example with 3 rows, going forward: start is 2, so the loop visits rows 0, 1 and 2.
            start_row = backwards ? 0 : len_row - 1;
        }
        int row = start_row;
        boolean match = false;
        search_text = search_text.toUpperCase();
        do {
            /* Start searching after ROW, but don't go past end */
            if (backwards)
            {
                if (--row < 0)
                {
                    row = len_row - 1;
                }
            } else if (++row >= len_row)
            {
                row = 0;
            }
            // Stops at the first matching column, and match also ends the outer loop.
            for (int c = 0; !match && c < len_col; c++)
            {
                String test = text_table.getValueAt(row, c).toString();
                match = test.toUpperCase().contains(search_text);
            }
        } while (row != start_row && !match);
        return match ? row : -1;
    }

    @Override
    public final void dataUpdated()
    {
        // Rescans the ROM, and the model then notifies the table.
        model.dataUpdated();
    }

    @Override
    public final Action[] getMenuActions() {
        return new Action[]
                {
                };
    }

    @Override
    public final void viewUpdate() {
        // Only repaints; the rows themselves are rebuilt by dataUpdated.
        text_table.repaint();
    }

    @Override
    public String tabName() {
        return "Text finder";
    }

    @Override
    public String fullName() {
        return "Text finder";
    }

    /**
     * Halves the row range to find the row whose address equals search. With no exact match it
     * returns the row where the halving stopped. Example with offsets 0x10, 0x20, 0x30 and search
     * 0x25: row 1 is below, so left becomes 2; row 2 is above, so right becomes 1; row resets to 1
     * and the loop ends, returning the 0x20 row.
     */
    public final int binSearch(int search)
    {
        /* Target start at left and end at right of table rows */
        int left = 0;
        int right = text_table.getRowCount() - 1;
        int row = (left + right) / 2;
        /* First read */
        int offset = Integer.parseInt(text_table.getValueAt(row, TextTableModel.ADDR_COL).toString().substring(2), 16);
        while (offset != search && left <= right)
        {
            if (offset < search)
            {
                left = row+1;
            }
            else if (offset > search)
            {
                right = row-1;
            }
            row = (left + right) / 2;
            offset = Integer.parseInt(text_table.getValueAt(row, TextTableModel.ADDR_COL).toString().substring(2), 16);
        }
        return row;
    }
}
