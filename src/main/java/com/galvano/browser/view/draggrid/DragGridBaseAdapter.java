/*
 * Drag operations that DragGridAdapter implements: marking, moving, saving, checking emptiness and
 * cancelling.
 */
package com.galvano.browser.view.draggrid;

public interface DragGridBaseAdapter {

  public void setDragPosition(int position);

  public void moveItem(int oldPosition, int newPosition);

  public void persistItems();

  public boolean isItemEmpty(int position);

  public void cancelDrag();

}
