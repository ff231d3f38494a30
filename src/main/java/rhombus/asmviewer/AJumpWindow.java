package rhombus.asmviewer;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

import rhombus.HelpWindow;
import rhombus.Rhombus;
import rhombus.data.M68KAnalyzer;
import rhombus.data.ROMMap;

/**
 * This is the dialog box for entering the locations that are jumped to by the
 * a-jump instruction.
 */
public class AJumpWindow extends JDialog {

    /**
     * Sets up to add (or view existing) assumptions about where the ajump
     * instruction jumps to.
     *
     * @param offset is the offset of the ajump dispatch instruction.
     */
    public AJumpWindow(int offset) {
        // Passing no owner with APPLICATION_MODAL makes setVisible(true) block every window of the
        // application until this dialog is disposed.
        super(null, "A-Jump Destinations", Dialog.ModalityType.APPLICATION_MODAL);

        try {
            // Inside the anonymous actions `this` is the action, so the dialog is captured here.
            final JDialog window = this;

            final JPanel window_panel = new JPanel();
            final JTextArea jump_list = new JTextArea();

            final JScrollPane scroll = new JScrollPane(jump_list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            final SpringLayout main_layout = new SpringLayout();

            window_panel.setLayout(main_layout);

            // If we already have some address, set it up so they can add new ones if they want.
            if (ROMMap.ajump_dest.containsKey(offset)) {
                jump_list.setText(ROMMap.ajump_dest.get(offset));
            }

            // Now build the buttons for the button panel
            final JButton okButton = new JButton(new AbstractAction("OK") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The dialog closes only when parsing reports no errors; otherwise the error
                    // box appears and the typed text stays for correction.
                    if (parseAJumps(offset, jump_list.getText())) {
                        window.setVisible(false);
                        window.dispose();

                        // Flow is re-parsed after the new destinations are stored, and only then
                        // are the views told that the data changed.
                        M68KAnalyzer.parseFlow();
                        Rhombus.dataUpdated();
                    }
                }
            });

            final JButton cancelButton = new JButton(new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    window.setVisible(false);
                    window.dispose();
                }
            });

            final JButton helpButton = new JButton(new AbstractAction("Help") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    HelpWindow hwnd = new HelpWindow(window, "/rhombus/resources/help/a_jump.html");
                    hwnd.setLocationRelativeTo(window);
                    hwnd.setVisible(true);
                }
            });

            // Now put the panels together to build the window
            this.add(window_panel);

            window_panel.add(scroll);
            window_panel.add(okButton);
            window_panel.add(cancelButton);
            window_panel.add(helpButton);

            // Fill the Jumplist area
            main_layout.putConstraint(SpringLayout.NORTH, scroll, 5, SpringLayout.NORTH, window_panel);
            main_layout.putConstraint(SpringLayout.WEST, scroll, 5, SpringLayout.WEST, window_panel);
            main_layout.putConstraint(SpringLayout.EAST, scroll, -5, SpringLayout.EAST, window_panel);
            main_layout.putConstraint(SpringLayout.SOUTH, scroll, -5, SpringLayout.NORTH, okButton);

            // Let's do the buttons at the bottom next
            main_layout.putConstraint(SpringLayout.WEST, okButton, 5, SpringLayout.WEST, window_panel);
            main_layout.putConstraint(SpringLayout.SOUTH, okButton, -5, SpringLayout.SOUTH, window_panel);

            // Middle button sits right of the OK button
            main_layout.putConstraint(SpringLayout.WEST, cancelButton, 5, SpringLayout.EAST, okButton);
            main_layout.putConstraint(SpringLayout.NORTH, cancelButton, 0, SpringLayout.NORTH, okButton);
            main_layout.putConstraint(SpringLayout.SOUTH, cancelButton, 0, SpringLayout.SOUTH, okButton);

            main_layout.putConstraint(SpringLayout.WEST, helpButton, 5, SpringLayout.EAST, cancelButton);
            main_layout.putConstraint(SpringLayout.NORTH, helpButton, 0, SpringLayout.NORTH, cancelButton);
            main_layout.putConstraint(SpringLayout.SOUTH, helpButton, 0, SpringLayout.SOUTH, cancelButton);

            // Pack this window so we know how big we can make it
            window.pack();

            // Width is the packed minimum plus the largest of 200, the scroll pane's width and the
            // three buttons side by side, plus 20. Buttons of 60, 80 and 70 give 210 + 20 = 230
            // above the minimum.
            int w = (int) (window.getMinimumSize().getWidth() + Math.max(200.0, Math.max(scroll.getPreferredSize().getWidth(),
                    okButton.getPreferredSize().getWidth() + cancelButton.getPreferredSize().getWidth() + helpButton.getPreferredSize().getWidth()) + 20));

            // Height adds at least 150, or the scroll pane plus one button row plus 15 if that is
            // larger.
            int h = (int) (window.getMinimumSize().getHeight() + Math.max(150, scroll.getPreferredSize().getHeight() + okButton.getPreferredSize().getHeight() + 15));
            window.setSize(w, h);
            // Freezing the minimum at the computed size stops the user shrinking the dialog below
            // it.
            window.setMinimumSize(window.getSize());
            // The dialog is not showing yet, so positioning it relative to itself centres it on
            // the screen.
            window.setLocationRelativeTo(this);

        } catch (Exception exc) { // Any exception here leaves the window broken.
            // Errors are only logged; the caller still receives a dialog, possibly with some parts
            // missing.
            System.err.println("A-jump window formatter is bad: " + exc.getMessage());
        }

    } // end of constructor

    /**
     * Breaks the user entered string into separate entries and parses them for
     * assumptions about the locations jumped to when the a-jump instruction
     * executes.
     *
     * @param offset the location of the a-jump dispatch instruction.
     * @param jump_text the text entered by the user in the Multi-line String
     * area.
     * @return true if the jumps text was good, false on any error.
     */
    private boolean parseAJumps(int offset, String jump_text) {
        HashSet<Integer> ajumps_add = new HashSet<>();
        String errors = ROMMap.parseAJumps(offset, jump_text, ajumps_add);
        // An empty error string is the only success signal.
        if (!errors.equals("")) {
            JOptionPane.showOptionDialog(this, errors, "Errors!", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"OK"}, "OK");

        } else if (!ajumps_add.isEmpty()) {
            // The raw text is stored rather than the parsed set, so reopening the dialog shows
            // exactly what was typed.
            ROMMap.ajump_dest.put(offset, jump_text);
        } else {
            // Text that parses cleanly but yields no destinations, such as an empty area, clears
            // any stored entry for this offset.
            if (ROMMap.ajump_dest.containsKey(offset)) {
                ROMMap.ajump_dest.remove(offset);
            }
        }

        return errors.equals("");
    } // end of parseAJumps()

} // end of AJumpWindow
