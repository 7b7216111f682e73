/* Stand-in for the Google Maps v1 add-on (maps.jar), which no registry serves: the members the app calls, no map tiles. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers drawn with one drawable; populate takes the items the subclass creates.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable m_defaultMarker;
	private final List<Item> m_items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		m_defaultMarker = defaultMarker;
	}

	/**
	 * Puts the bottom centre of the drawable's bounds on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int nWidth = balloon.getIntrinsicWidth();
		int nHeight = balloon.getIntrinsicHeight();
		balloon.setBounds(-nWidth / 2, -nHeight, nWidth - nWidth / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	protected final void populate() {
		m_items.clear();
		for (int i = 0; i < size(); i++) {
			m_items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return m_items.get(position);
	}
}
