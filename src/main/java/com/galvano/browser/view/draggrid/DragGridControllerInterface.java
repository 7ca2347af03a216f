/*
 * Receives DragGridAdapter's saved item list and its per-item deletion requests.
 */
package com.galvano.browser.view.draggrid;

import java.util.List;

public interface DragGridControllerInterface<T> {
	public void onItemsChanged(List<T> items);

	public void onItemDeleted(int position, Object data);
}
