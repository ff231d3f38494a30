/*
 * Shows a modal help dialog that loads an HTML resource from the classpath into a read-only text
 * pane styled like a label, with a Close button centred underneath. Both constructors hand their
 * owner window to JDialog and then call initialize, which builds the contents, lays them out and
 * sizes the dialog. Application modality blocks input to the program's other windows while the
 * dialog is visible. initialize does not make the dialog visible.
 */
package rhombus;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

public class HelpWindow extends JDialog {
	//if we're attached to a JFRAME or a JDIALOG we need 2 constructors
	public HelpWindow(JFrame f, String help_file) {
		super(f,"Help",Dialog.ModalityType.APPLICATION_MODAL);
		initialize(help_file);
	}
	public HelpWindow(JDialog d, String help_file) {
		super(d,"Help",Dialog.ModalityType.APPLICATION_MODAL);
		initialize(help_file);
	}
	/**
	 * help_file is resolved by Class.getResource, so a plain name is looked up in this class's
	 * package and a name with a leading slash from the classpath root.
	 */
	private void initialize(String help_file) {
		final JDialog helpWindow = this;
		SpringLayout help_layout = new SpringLayout();
		JPanel helpPanel = new JPanel();
		JTextPane helpText = new JTextPane();
		JScrollPane helpScroll = new JScrollPane(helpText,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Hiding and then disposing releases the dialog's native resources, so each opening needs
		// a new HelpWindow.
		JButton closeHelpButton = new JButton(new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				helpWindow.setVisible(false);
				helpWindow.dispose();
			}
		});
		//initialize help contents
		try {helpText.setContentType("text/html");helpText.setPage(this.getClass().getResource(help_file));}
		catch (IOException ioe) {System.err.println("JAR help file missing!");}
		
		//make help content pretty,readable,and match styles for all the other components
		helpText.setOpaque(false);
		helpText.setEditable(false);
		helpText.setFocusable(false);
		helpText.setBackground(UIManager.getColor("Label.background"));
		helpText.setFont(UIManager.getFont("Label.font"));
		helpText.setBorder(UIManager.getBorder("Label.border"));

		//put scroll content inside of a panel so layout looks right
		helpPanel.setLayout(help_layout);
		helpWindow.add(helpPanel);
		helpPanel.add(helpScroll);
		help_layout.putConstraint(SpringLayout.NORTH,helpScroll,0,SpringLayout.NORTH,helpPanel);
		help_layout.putConstraint(SpringLayout.WEST,helpScroll,0,SpringLayout.WEST,helpPanel);
		help_layout.putConstraint(SpringLayout.EAST,helpScroll,0,SpringLayout.EAST,helpPanel);
		//put close button on bottom center of panel
		helpPanel.add(closeHelpButton);
		// The scroll pane's bottom sits 5 pixels above the button's top, and the button's bottom
		// sits 5 pixels above the panel's bottom, so the text area grows with the dialog while the
		// button stays pinned to the bottom.
		help_layout.putConstraint(SpringLayout.SOUTH,helpScroll,-5,SpringLayout.NORTH,closeHelpButton);
		help_layout.putConstraint(SpringLayout.SOUTH,closeHelpButton,-5,SpringLayout.SOUTH,helpPanel);
		help_layout.putConstraint(SpringLayout.HORIZONTAL_CENTER,closeHelpButton,0,SpringLayout.HORIZONTAL_CENTER,helpPanel);

		// pack works out the layout, but the fixed 300x250 size set afterwards replaces the packed
		// size, and the dialog cannot be shrunk below 200x150.
		helpWindow.pack();
		helpWindow.setMinimumSize(new Dimension(200,150));
		helpWindow.setSize(300,250);
	}	
}
