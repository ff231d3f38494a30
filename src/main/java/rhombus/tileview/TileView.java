/*
 * Builds the tile finder tab: a TilePanel grid and a TileEditorPanel side by side in a split pane,
 * with palette and zoom choosers above and the grid's cursor status label below. The editor is
 * handed to the grid as its EditWindow, so cursor moves and right clicks on the grid reach it.
 * Changing the palette or the zoom calls viewUpdate, which resizes and repaints both panels. The
 * popup actions from getMenuActions call setTileTypes, which rewrites the type marks of the
 * selected tiles and then moves the cursor, so the grid repaints and the editor is told.
 */
package rhombus.tileview;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;

import rhombus.PaletteSelector;
import rhombus.ViewPanel;

/**
 * The panel used to find unlabelled tiles.
 * 
 * It's just a glorified grid displaying tiles.
 */
public class TileView extends ViewPanel {

   private TilePanel tpanel;
   private TileEditorPanel tedit;
   private JScrollPane scroll_viewer;
   
   /**
    * Entry i gives zoom 2*(i+1), so "1x" is zoom 2 (tile size 20) and "4x" is zoom 8 (tile size
    * 80).
    */
   private final JComboBox zoom_selector = new JComboBox(new String[]{"1x", "2x", "3x", "4x"});
   private final PaletteSelector palette_selector = new PaletteSelector();
   
   /**
    * Creates the TileView with a tile grid and a tile editor side by side.
    */
   public TileView() {
      final JLabel palette_selector_lbl = new JLabel("Current tile palette: ");
      final JLabel zoom_selector_lbl = new JLabel("Zoom: ");
      final SpringLayout layout;
      final JScrollPane scroll_editor;
      final JSplitPane splitter;
      
      tedit = new TileEditorPanel(this);
      // The editor is created first because the grid is built with it as its EditWindow.
      tpanel = new TilePanel(tedit);
      layout = new SpringLayout();
      scroll_viewer = new JScrollPane(tpanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
      scroll_editor = new JScrollPane(tedit, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
      splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll_viewer, scroll_editor);
      
      this.setLayout(layout);
      this.add(palette_selector_lbl);
      this.add(palette_selector);
      this.add(zoom_selector_lbl);
      this.add(zoom_selector);
      this.add(splitter);
      this.add(tpanel.cursorStatus);
      layout.putConstraint(SpringLayout.NORTH, palette_selector_lbl, 0, SpringLayout.NORTH, this);
      layout.putConstraint(SpringLayout.WEST, palette_selector_lbl, 0, SpringLayout.WEST, this);
      layout.putConstraint(SpringLayout.NORTH, palette_selector, 0, SpringLayout.NORTH, this);
      layout.putConstraint(SpringLayout.WEST, palette_selector, 5, SpringLayout.EAST, palette_selector_lbl);
      layout.putConstraint(SpringLayout.NORTH, zoom_selector_lbl, 0, SpringLayout.NORTH, this);
      layout.putConstraint(SpringLayout.WEST, zoom_selector_lbl, 8, SpringLayout.EAST, palette_selector);
      layout.putConstraint(SpringLayout.NORTH, zoom_selector, 0, SpringLayout.NORTH, this);
      layout.putConstraint(SpringLayout.WEST, zoom_selector, 5, SpringLayout.EAST, zoom_selector_lbl);
      layout.putConstraint(SpringLayout.VERTICAL_CENTER, palette_selector_lbl, -2, SpringLayout.VERTICAL_CENTER, palette_selector);
      layout.putConstraint(SpringLayout.VERTICAL_CENTER, zoom_selector_lbl, -2, SpringLayout.VERTICAL_CENTER, palette_selector);
      layout.putConstraint(SpringLayout.VERTICAL_CENTER, zoom_selector, 0, SpringLayout.VERTICAL_CENTER, palette_selector);
      layout.putConstraint(SpringLayout.NORTH, splitter, 0, SpringLayout.SOUTH, palette_selector);
      layout.putConstraint(SpringLayout.WEST, splitter, 0, SpringLayout.WEST, this);
      layout.putConstraint(SpringLayout.EAST, splitter, 0, SpringLayout.EAST, this);
      layout.putConstraint(SpringLayout.SOUTH, tpanel.cursorStatus, 0, SpringLayout.SOUTH, this);
      // The splitter fills the space between the selector row and the status label at the bottom.
      layout.putConstraint(SpringLayout.SOUTH, splitter, 0, SpringLayout.NORTH, tpanel.cursorStatus);
      
      dataUpdated();
      palette_selector.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent event) {
            if (event.getStateChange() == ItemEvent.SELECTED) {
               viewUpdate();
            }
         }
      });
      zoom_selector.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent event) {
            if (event.getStateChange() == ItemEvent.SELECTED) {
               tpanel.zoom = 2*(1 + zoom_selector.getSelectedIndex());
               viewUpdate();
            }
         }
      });
      // The listener is already attached, so this change of selection runs it and sets zoom 4
      // (tile size 40); the minimum size below is measured at that zoom, which puts one row of
      // tiles at 320 pixels.
      zoom_selector.setSelectedIndex(1);

      /* Minimum width is one line of tiles + the editor + scrollbars and the
         divider. See layout constraints above. */
      setMinimumSize(new Dimension(
         ((int)((2.0*scroll_viewer.getVerticalScrollBar().getPreferredSize().getWidth())
         + tpanel.getTileSize()*tpanel.tilesPerLine()
         + scroll_editor.getPreferredSize().getWidth()
         + splitter.getDividerSize())),
         (int)Math.ceil(tpanel.cursorStatus.getPreferredSize().getHeight()
         + palette_selector_lbl.getPreferredSize().getHeight()
         + scroll_viewer.getHorizontalScrollBar().getPreferredSize().getHeight()
         + palette_selector.getPreferredSize().getHeight()
         + Math.max(scroll_editor.getPreferredSize().getHeight(), tpanel.getTileSize()*8))
      ));
      setPreferredSize(getMinimumSize());
   }

   @Override
   public void dataUpdated() {
      // Returns the cursor to the first tile, which also sends offset 0 to the editor.
      tpanel.moveCursor(0, 0, false);
      palette_selector.updatePalettes();
      viewUpdate();
   }

   @Override
   public void viewUpdate() {
      tpanel.refresh();
      tedit.refresh();
      // One tile wider than a row of tiles and eight tiles tall: 360 by 320 pixels at zoom 4.
      scroll_viewer.setPreferredSize(new Dimension((tpanel.tilesPerLine()+1)*tpanel.getTileSize(), tpanel.getTileSize()*8));
      scroll_viewer.setMinimumSize(new Dimension((tpanel.tilesPerLine()+1)*tpanel.getTileSize(), tpanel.getTileSize()*8));
      repaint();
   }

   /* The following fields deal with the popup menu   */
   private final AbstractAction SET_TILE = new AbstractAction("Selected code is 4 bpp") {

      public void actionPerformed(ActionEvent evt) {
         setTileTypes(true);
      }
   };

   private final AbstractAction UNSET_TILE = new AbstractAction("Selected code is NOT 4 bpp") {

      public void actionPerformed(ActionEvent evt) {
         setTileTypes(false);
      }
   };

   /**
    * Scans the selection's bounding rectangle from its bottom-right cell backwards and stops at
    * the first cell that can be marked or unmarked. That cell alone decides which single action is
    * offered; an empty array means no action.
    */
   @Override
   public final Action[] getMenuActions() {
      boolean canset = false;
      boolean canunset = false;
      int mincol = Math.min(tpanel.cur_col, tpanel.sel_col);
      int minrow = Math.min(tpanel.cur_row, tpanel.sel_row);
      int maxcol = Math.max(tpanel.cur_col, tpanel.sel_col);
      int maxrow = Math.max(tpanel.cur_row, tpanel.sel_row);
      int col, row;
      for (row = maxrow; !canset && !canunset && row >= minrow; row--) {
         for (col = maxcol; !canset && !canunset && col >= mincol; col--) {
            canset = tpanel.canSet(col, row);
            canunset = tpanel.canUnSet(col, row);
         }
      }
      // A cell cannot pass both checks, since canSet needs DATA_BYTE at its first byte and
      // canUnSet needs the tile type there.
      return canset ? new Action[]{SET_TILE} : canunset ? new Action[]{UNSET_TILE} : new Action[0];
   }

   /**
    * Goes over every cell of the selection's bounding rectangle and rewrites the marks of each
    * cell that passes the check below. It then extends the selection to the same end again, so the
    * grid repaints and the editor gets the anchor's offset.
    */
   public void setTileTypes(boolean set) {
      int mincol = Math.min(tpanel.cur_col, tpanel.sel_col);
      int minrow = Math.min(tpanel.cur_row, tpanel.sel_row);
      int maxcol = Math.max(tpanel.cur_col, tpanel.sel_col);
      int maxrow = Math.max(tpanel.cur_row, tpanel.sel_row);
      int col, row, addr;
      for (row = maxrow; row >= minrow; row--) {
         for (col = maxcol; col >= mincol; col--) {
            addr = tpanel.toOffset(col, row);
            // Cells already marked as tiles pass through canUnSet, so with set true they are
            // marked again and with set false they are unmarked.
            if ((set == true && tpanel.canSet(col, row))
                  ||
                  (tpanel.canUnSet(col, row))) {
               tpanel.setCellType(addr, set);
            }
         }
      }
      tpanel.moveCursor(tpanel.sel_col, tpanel.sel_row, true);
   }

   public String tabName() {
      return "Tile finder";
   }

   public String fullName() {
      return "Tile finder";
   }
}
