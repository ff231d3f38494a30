/*
 * Provides a combo box for choosing a palette from ROMMap.palettes, drawing each entry as a strip
 * of colour squares. The model is static, so every selector shares one list of listeners and one
 * selection. That selection is the global Rhombus.palette. Choosing an entry stores it there and
 * calls Rhombus.viewUpdate, so the selected tab redraws. updatePalettes must be called after the
 * palette list changes, because the model only reads the list on demand.
 */
package rhombus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import rhombus.data.ROMMap;

public class PaletteSelector extends JComboBox<Color[]> {
	/**
	 * The single shared model means a selection made in any selector is seen by all of them.
	 */
	private final static PaletteModel model = new PaletteModel();

	public PaletteSelector() {
		super(model);
		// Notifies the listeners once so the box picks up whatever palettes are already loaded.
		updatePalettes();

		//this will draw the icons for the palette gui to select palettes - crude, fast, and suffcient
		setRenderer(new ListCellRenderer<Color[]>() {
			@Override
			public Component getListCellRendererComponent(JList<? extends Color[]> list, Color[] value, int index, boolean isSelected, boolean cellHasFocus) {
				int pal_wh = 16;
				// Each colour gets a 16-pixel square, so a 16-colour palette gives a 256x16 image.
				// Math.max keeps the width at least 16 for an empty palette, because a
				// BufferedImage cannot have zero width.
				BufferedImage palimg = new BufferedImage(pal_wh*Math.max(1,value.length), pal_wh, BufferedImage.TYPE_3BYTE_BGR);
				Graphics gfx = palimg.createGraphics();
				JLabel entry = new JLabel();
				entry.setOpaque(true);
				entry.setFont(Rhombus.FONT);
				if (isSelected) {
					entry.setBackground(Color.BLUE);
					entry.setForeground(Color.WHITE);
					// The check uses == rather than equals, so only the DEFAULT_PALETTE array
					// itself is marked "D", not a copy with the same colours.
					if (value == Rhombus.DEFAULT_PALETTE)
						entry.setText("D*");
					else
						entry.setText("*");
				} else {
					entry.setBackground(Color.WHITE);
					entry.setForeground(Color.BLACK);
					if (value == Rhombus.DEFAULT_PALETTE)
						entry.setText("D");
				}
				for(int q = 0,x=0;q < value.length; x += pal_wh,q++) {
					gfx.setColor(value[q]);
					gfx.fillRect(x,0,pal_wh,pal_wh);
				}
				entry.setIcon(new ImageIcon(palimg));
				return entry;
			}});
	}
	public void updatePalettes() {
		// Because the listener list is static, this event reaches the listeners of every
		// PaletteSelector, not just this one.
		ListDataEvent e = new ListDataEvent(model, ListDataEvent.CONTENTS_CHANGED, 0, model.getSize());
		for (ListDataListener l : PaletteModel.listeners)
			l.contentsChanged(e);
	}
	private static class PaletteModel implements ComboBoxModel<Color[]> {
		public static ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();

		public PaletteModel() {}
		@Override public Color[] getElementAt(int index) {return ROMMap.palettes.get(index);}
		@Override public int getSize() {return ROMMap.palettes.size();}
		@Override public void addListDataListener(ListDataListener l) {listeners.add(l);}
		@Override public void removeListDataListener(ListDataListener l) {listeners.remove(l);}
		@Override public Object getSelectedItem() {return Rhombus.palette;}
		@Override public void setSelectedItem(Object pal) {
			// Anything that is not a Color[] is ignored, which leaves both the current palette and
			// the view unchanged.
			if(pal != null && pal instanceof Color[]) {
				Rhombus.palette = (Color[])pal;
				Rhombus.viewUpdate();
			}
		}
	}
}
