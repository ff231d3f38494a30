/*
 * Serves as the program entry point and the hub for state shared between the main window's tabs.
 * main loads a ROM, and optionally a MAP, from the arguments or a file chooser, then canvas builds
 * the window, menus and tabs. The static fields palette, replace_labels and tabs are read and
 * written by the other classes. dataUpdated and viewUpdate pass a change on to the selected tab
 * only, and other tabs catch up when they are selected.
 */
package rhombus;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import rhombus.asmviewer.AsmView;
import rhombus.data.ROMData;
import rhombus.data.ROMMap;
import rhombus.hexedit.HexEdit;
import rhombus.textfinder.TextFinder;
import rhombus.tileview.PaletteView;
import rhombus.tileview.TileView;

public class Rhombus {
	public static final String PROGRAM_VER = "0.1";
	public static final String PROGRAM_NAME = "Rhombus Genesis ROM Disassembler v "+PROGRAM_VER+" - by Sam Quill";
	public static final Font FONT = new Font("Monospaced",Font.PLAIN,16);
	/**
	 * fontWidth is the width of 'G' in the monospaced font, and fontHeight is the line height plus
	 * 2 pixels of spacing.
	 */
	public static final int fontWidth = Toolkit.getDefaultToolkit().getFontMetrics(FONT).charWidth('G');
	public static final int fontHeight = Toolkit.getDefaultToolkit().getFontMetrics(FONT).getHeight()+2;
	/**
	 * Sixteen fixed colours are used until another palette is chosen. PaletteSelector recognises
	 * this exact array by identity.
	 */
	public static final Color[] DEFAULT_PALETTE = new Color[] {
			Color.BLACK,Color.BLUE,Color.CYAN,Color.DARK_GRAY,Color.GRAY,Color.GREEN,Color.LIGHT_GRAY,
			Color.MAGENTA,Color.ORANGE,Color.PINK,Color.RED,Color.WHITE,Color.YELLOW,
			new Color(0x66,0x33,0x00),Color.RED.brighter(),Color.GREEN.brighter()
	};
	//these are public for easy access by multiple classes
	public static boolean replace_labels = true;
	/**
	 * Replaced by PaletteSelector whenever the user picks a palette, after which the selected tab
	 * is told to redraw.
	 */
	public static Color[] palette = DEFAULT_PALETTE;
	//the static initializers are highly tuned to execute in the correct order
	public static final AsmView asm_view = new AsmView();
	/**
	 * tabs stays null until all five views have been built. The null checks in dataUpdated and
	 * viewUpdate exist for that stage.
	 */
	public static final JTabbedPane tab_panel = new JTabbedPane();
	/**
	 * canvas adds the tabs in array order, so an index here always equals the index in tab_panel,
	 * and asm_view is tab 0.
	 */
	public static final ViewPanel[] tabs = new ViewPanel[] { asm_view, new TileView(), new PaletteView(), new TextFinder(), new HexEdit() };

	//program icon for the main window and the about box
	public static final ImageIcon PRG_ICON = new ImageIcon(ClassLoader.getSystemClassLoader()
			.getResource("rhombus/resources/rhombus.gif"));

	/**
	 * A MAP given as the second argument is only read if the ROM path exists. A bad ROM path
	 * prints a usage line, but the window still opens. Any exception is printed and canvas still
	 * runs.
	 */
	public static void main(String[] args) {
		try {
			//if we have 2 arguments we have a ROM and MAP
			if (args.length > 0) {
				File path = new File(args[0]);
				if (path.exists()) {
					ROMData.openROM(path);
					if (args.length > 1) {
						path = new File(args[1]);
						if (path.exists()) ROMMap.openMap(path);
						else System.err.println("ERROR - invalid MAP path: "+path);
					}
					// This runs before canvas has added any tabs, so the selected index is -1 and
					// nothing is refreshed yet. The first refresh comes from the
					// tabs[0].dataUpdated call at the end of canvas.
					dataUpdated();
				} else {
					System.err.println("Usage: Rhombus <filename>");
				}
			} else {
				//if we have no argument we're going for ROM
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
					ROMData.openROM(fc.getSelectedFile());
				// This is called even if the chooser was cancelled, which is harmless because no
				// tab exists yet.
				dataUpdated();
			}
		} catch (Exception ioe) {ioe.printStackTrace();}
		canvas();
	}

	public static void canvas() {
		final JFrame window = new JFrame(PROGRAM_NAME);
		final JMenuBar menu = new JMenuBar();
		window.setJMenuBar(menu);
		window.add(tab_panel);
		//do this to provide a confirmation dialog for closing
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (JOptionPane.showConfirmDialog(window,
						"Are you sure you want to exit the program?",
						PROGRAM_NAME,JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					window.dispose();
				}
			}
		});
		//put all the tabs over
		for(ViewPanel v : tabs)
			tab_panel.addTab(v.tabName(),null,v,v.fullName());
		//add a change notifier - this is the easiest way to tell when a tab has changed
		tab_panel.addChangeListener(new ChangeListener() {
			// Only the newly selected tab is refreshed, which is how tabs that missed a
			// dataUpdated call are brought up to date.
			public void stateChanged(ChangeEvent e) {tabs[tab_panel.getSelectedIndex()].dataUpdated();} });
		tab_panel.revalidate();
		tab_panel.repaint();
		//file menu
		JMenu fileMenu = new JMenu("File");
		menu.add(fileMenu);
		fileMenu.add(new JMenuItem(new AbstractAction("Open ROM...") {
			public void actionPerformed(ActionEvent evt) { try {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if(fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					ROMData.openROM(fc.getSelectedFile());
				// Runs even when the chooser is cancelled, which just redraws the selected tab
				// from unchanged data.
				dataUpdated();
			} catch (Exception e) {e.printStackTrace(System.err);} } }));
		fileMenu.add(new JMenuItem(new AbstractAction("Open IPS...") {
			public void actionPerformed(ActionEvent evt) { try {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					ROMData.openIPS(fc.getSelectedFile());
				dataUpdated();
			} catch (Exception e) {e.printStackTrace(System.err);} } }));
		fileMenu.add(new JMenuItem(new AbstractAction("Open MAP...") {
			public void actionPerformed(ActionEvent evt) { try {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					ROMMap.openMap(fc.getSelectedFile());
				dataUpdated();
			} catch (Exception e) {e.printStackTrace(System.err);} } }));
		fileMenu.add(new JSeparator());
		fileMenu.add(new JMenuItem(new AbstractAction("Save ROM file...") {
			public void actionPerformed(ActionEvent evt) { try {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if(fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					ROMData.saveROM(window, fc.getSelectedFile());
			} catch (Exception e) {e.printStackTrace(System.err);} } }));
		fileMenu.add(new JMenuItem(new AbstractAction("Save ASM file...") {
			public void actionPerformed(ActionEvent evt) { try {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if(fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					ROMData.save68kASM(window, fc.getSelectedFile());
			} catch (Exception e) {e.printStackTrace(System.err);} } }));
		fileMenu.add(new JMenuItem(new AbstractAction("Save IPS file...") {
			public void actionPerformed(ActionEvent evt) { try {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					ROMData.saveIPS(window, fc.getSelectedFile());
			} catch (Exception e) {e.printStackTrace(System.err);} } }));
		fileMenu.add(new JMenuItem(new AbstractAction("Save MAP file...") {
			public void actionPerformed(ActionEvent evt) { try {
				JFileChooser fc = new JFileChooser();
				fc.setAcceptAllFileFilterUsed(true);
				fc.setMultiSelectionEnabled(false);
				fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
				if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					ROMMap.saveMap(window, fc.getSelectedFile());
			} catch (Exception e) {e.printStackTrace(System.err);} } }));
		fileMenu.add(new JSeparator());
		fileMenu.add(new JMenuItem(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent evt) {
				if (JOptionPane.showConfirmDialog(window,
						"Are you sure you want to exit the program?",
						PROGRAM_NAME,JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
					window.dispose();
			} }));
		//actions menu - provides useful functions for each tab
		final JMenu actionMenu = new JMenu("Actions");
		// The Actions menu is rebuilt each time it opens, from the selected tab's getMenuActions.
		// A null array adds nothing, null entries are skipped, and the result can be an empty
		// menu.
		actionMenu.addMenuListener(new MenuListener() {
			@Override public void menuCanceled(MenuEvent arg0) {}
			@Override public void menuDeselected(MenuEvent arg0) {}
			@Override public void menuSelected(MenuEvent arg0) {
				int index = tab_panel.getSelectedIndex();
				Action[] actions = tabs[index].getMenuActions();
				actionMenu.removeAll();
				if(actions != null && actions.length > 0)
					for(Action a : actions)
						if(a != null)
							actionMenu.add(a);
			}});
		menu.add(actionMenu);
		//view menu - gives helpful view options
		JMenu viewMenu = new JMenu("View");
		menu.add(viewMenu);
		final JCheckBoxMenuItem tileShow = new JCheckBoxMenuItem("Show tiles");
		tileShow.addActionListener(new AbstractAction("Show tiles") {
			public void actionPerformed(ActionEvent evt) { asm_view.showTile(tileShow.isSelected());}});
		viewMenu.add(tileShow);
		// setSelected does not fire action listeners, so asm_view is set to match the checked
		// state directly.
		tileShow.setSelected(true);
		asm_view.showTile(true);
		final JCheckBoxMenuItem palShow = new JCheckBoxMenuItem("Show palettes");
		palShow.addActionListener(new AbstractAction("Show palettes") {
			public void actionPerformed(ActionEvent evt) { asm_view.showPalette(palShow.isSelected());}});
		viewMenu.add(palShow);
		palShow.setSelected(true);
		// As with tiles, the checkbox's initial state has to be pushed to asm_view by hand.
		asm_view.showPalette(true);
		//help menu - press a button and get a message
		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(new JMenuItem(new AbstractAction("About") {
			public void actionPerformed(ActionEvent evt) { JOptionPane.showMessageDialog(window,
					"Rhombus v "+PROGRAM_VER+" by Sam Quill\nFree for non-commercial use\nOtherwise contact for pricing\nTwitter: @example_user","About Rhombus",
					JOptionPane.INFORMATION_MESSAGE,PRG_ICON); } }));
		menu.add(helpMenu);
		window.pack();
		// Setting the size to the packed minimum and then fixing that minimum means the window
		// opens at its smallest allowed size.
		window.setSize(window.getMinimumSize());
		window.setIconImage(PRG_ICON.getImage());
		window.setMinimumSize(window.getMinimumSize());
		window.setVisible(true);
		// The window is centred on the screen once it has been laid out and shown.
		window.setLocationRelativeTo(null);
		//do this to override the default close operation so we can have a confirm box
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Gives the first tab its initial refresh, since earlier dataUpdated calls found no
		// selected tab.
		tabs[0].dataUpdated();
	}
	/**
	 * Refreshes only the selected tab. It does nothing if tabs is still null or no tab is selected
	 * (index -1).
	 */
	public static final void dataUpdated() {
		if(tabs != null) {
			int index = tab_panel.getSelectedIndex();
			if(index >= 0) tabs[index].dataUpdated();
		}
	}
	/**
	 * Asks the selected tab to redraw without reloading data. PaletteSelector calls this after a
	 * palette change.
	 */
	public static void viewUpdate() {
		if(tabs != null) {
			int index = tab_panel.getSelectedIndex();
			if(index >=0) tabs[index].viewUpdate();
		}
	}
}
