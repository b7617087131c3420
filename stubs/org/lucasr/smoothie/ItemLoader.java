/*
 * Stand-in for smoothie's org.lucasr.smoothie.ItemLoader: a small replacement written for this
 * build (the library is not served). Only the members the app calls.
 */
package org.lucasr.smoothie;

import android.view.View;
import android.widget.Adapter;

/**
 * Loads what an item view of an AsyncListView/AsyncGridView shows. The ItemManager asks for the
 * params of a bound position, tries the memory first on the UI thread, else loads on its thread
 * pool, and displays the result on the UI thread. Each item has one part (part 0).
 */
public abstract class ItemLoader<Params, Result> {

	/** The params of the item at position of adapter, or null when the item loads nothing. */
	public abstract Params getItemParams(Adapter adapter, int position);

	/** Loads the part; runs on a worker thread. */
	public abstract Result loadItemPart(Params params, int part);

	/** The part when the memory already holds it, else null; runs on the UI thread. */
	public abstract Result loadItemPartFromMemory(Params params, int part);

	/** Shows the result in the item view; runs on the UI thread. */
	public abstract void displayItemPart(View view, Result result, int part, boolean fromMemory);
}
