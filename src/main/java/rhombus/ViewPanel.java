/*
 * Base class for each main-window tab. Rhombus calls these five methods on the tab that is
 * currently selected.
 */
package rhombus;

import javax.swing.Action;
import javax.swing.JPanel;

public abstract class ViewPanel extends JPanel {
	abstract public void dataUpdated();
	abstract public void viewUpdate();
	abstract public String tabName();
	abstract public String fullName();
	abstract public Action[] getMenuActions();
}
