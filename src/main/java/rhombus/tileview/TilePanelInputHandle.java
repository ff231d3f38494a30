package rhombus.tileview;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import rhombus.data.ROMData;

/**
 * The class that handles user input for a TilePanel.
 */
class TilePanelInputHandle extends MouseAdapter implements KeyListener {

   private TilePanel tpanel;
   private boolean ctrlKey = false;
   private boolean shiftKey = false;
   private boolean selMouse = false;

   public TilePanelInputHandle(TilePanel tpanel) {
      this.tpanel = tpanel;
   }
   
   /**
    * Called when the mouse is clicked on this panel. Basically just moves the
    * cursor.
    *
    * @param    event   The MouseEvent that triggered the call.
    */
   @Override
   public void mouseClicked(MouseEvent event) {
      //These values are the tile numbers, not the coordinates on the pane
      int col = Math.round(event.getX()/tpanel.getTileSize());
      // Integer division already floors to a tile index, e.g. x = 95 with 40-pixel tiles gives
      // column 2, so Math.round changes nothing.
      int row = Math.round(event.getY()/tpanel.getTileSize());
      // Which event reports the popup trigger depends on the platform, so pressed, clicked,
      // dragged and released all check it.
      if (event.isPopupTrigger() == false) {
         tpanel.moveCursor(col, row, shiftKey);
      } else {
         tpanel.rightClick(col, row);
      }
   }
   
   /**
    * Called when the user holds down the left button.
    *
    * @param     event The MouseEvent that triggered the call.
    */
   @Override
   public void mouseDragged(MouseEvent event) {
      int col = Math.round(event.getX()/tpanel.getTileSize());
      int row = Math.round(event.getY()/tpanel.getTileSize());
      if (event.isPopupTrigger() == false) {
         // Dragging always extends the selection from the current anchor, since pressing the
         // button does not move the anchor.
         selMouse = true;
         tpanel.moveCursor(col, row, selMouse || shiftKey);
      } else {
         tpanel.rightClick(col, row);
      }
   }
   
   @Override
   public void mousePressed(MouseEvent event) {
      if (event.isPopupTrigger() == true) {
         mouseReleased(event);
      }
   }

   @Override
   public void mouseReleased(MouseEvent event) {
      int col = Math.round(event.getX()/tpanel.getTileSize());
      int row = Math.round(event.getY()/tpanel.getTileSize());
      if (event.isPopupTrigger() == true) {
         tpanel.rightClick(col, row);
      } else {
         selMouse = false;
      }
   }

   public void keyTyped(KeyEvent event) {
      try {
         switch (event.getKeyChar()) {
         default:
         }
      } catch (Throwable e) { e.printStackTrace(System.err); }
      event.consume();

   }

   public void keyPressed(KeyEvent event) {
      int tilesPerLine = tpanel.tilesPerLine();
      // Movement starts from the moving end (sel_*), not from the anchor.
      int row = tpanel.sel_row;
      int col = tpanel.sel_col;

      try {
         switch (event.getKeyChar()) {
         // Arrow, Home, End and modifier keys report CHAR_UNDEFINED. Keys that carry a character
         // fall through unhandled.
         case KeyEvent.CHAR_UNDEFINED:
            switch(event.getKeyCode()) {
               case KeyEvent.VK_SHIFT:
                   shiftKey = true;
                   break;

               case KeyEvent.VK_CONTROL:
                   ctrlKey = true;
                   break;

               case KeyEvent.VK_UP:
                  if (row > 0) {
                     row--;
                  } else {
                     row = 0;
                  }
                  break;	
                  
               case KeyEvent.VK_DOWN:
                  // Down moves only if the same column in the next row is still inside the data.
                  if (row < tpanel.rowCount() && tpanel.toOffset(col, row+1) < ROMData.getLength()) {
                     row++;
                  }
                  break;
                  
               case KeyEvent.VK_LEFT:
                  if (col > 0) {
                     col--;
                  } else if (row > 0) {
                     // Left at column 0 wraps to the last column of the previous row; at the first
                     // row it does nothing.
                     col = tilesPerLine - 1;
                     row--;
                  }
                  break;
                  
               case KeyEvent.VK_RIGHT:
                  if (col < tilesPerLine - 1) {
                     if (tpanel.toOffset(col+1, row) < ROMData.getLength()) {
                        col++;
                     }
                  } else if (row < tpanel.rowCount() &&
                          tpanel.toOffset(0, row+1) < ROMData.getLength()) {
                     col = 0;
                     row++;
                  }
                  break;

               case KeyEvent.VK_HOME:
                  col = 0;
                  break;

               case KeyEvent.VK_END:
                  // End may name a cell past the data end in the last row, in which case
                  // moveCursor ignores the move.
                  col = tilesPerLine-1;
                  break;
               }
            break;

         default:
         }
      } catch (Throwable e) { e.printStackTrace(System.err); }

      // Every key press ends here, including Shift or Control pressed alone. Without Shift held,
      // this collapses the selection onto its moving end.
      tpanel.moveCursor(col, row, shiftKey);
      event.consume();
   }

   public void keyReleased(KeyEvent event) {

      try {
         switch (event.getKeyChar()) {
         case KeyEvent.CHAR_UNDEFINED:
            switch(event.getKeyCode()) {
               case KeyEvent.VK_SHIFT:
                   shiftKey = false;

                   break;
               case KeyEvent.VK_CONTROL:
                   ctrlKey = false;
                   break;
               }

         }
      } catch (Throwable e) { e.printStackTrace(System.err); }
      event.consume();
   }
}
