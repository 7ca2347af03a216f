/*
 * Binds a grid of HomeSite shortcuts whose last entry is an add button. In edit mode the cells
 * shake, show delete buttons and can be dragged to new positions. The adapter keeps its own copy
 * of the list: moveItem reorders it, setDragPosition hides the dragged cell and persistItems
 * passes the list to the controller. Delete taps go to the controller, which may then call
 * removeItem. needsRefresh makes getView inflate fresh cells instead of reusing convertView after
 * structural changes. Night mode is read from BrowserSettings at construction and then follows
 * NotificationService updates.
 */
package com.galvano.browser.view.draggrid;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.AppSettings;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.downloadstat.ReportGate;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.home.view.AsyncImageView;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.searchstyle.ThemeColors;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DragGridAdapter extends BaseAdapter
		implements View.OnClickListener, NotificationService.Listener, DragGridBaseAdapter {
	/**
	 * Holds the positions of the latest moveItem call. getLastMove returns this single instance,
	 * which each move overwrites.
	 */
	public static class DragMove {
		public int fromPosition;
		public int toPosition;
	}

	private class ViewHolder {
		RelativeLayout switchIcon;
		TextView title;
		ImageView deleteButton;
		AsyncImageView icon;
		ImageView adLabel;
	}

	/**
	 * -1 means no cell is being dragged. In edit mode the cell at this position is drawn fully
	 * transparent.
	 */
	private int dragPosition = -1;
	private int nightTextColor = Color.WHITE;

	private Context context;
	private List<HomeSite> items = new ArrayList<HomeSite>();
	private LayoutInflater inflater;
	private DragGridControllerInterface<HomeSite> controller;
	private Resources resources;
	private boolean editMode;
	private boolean deleting;
	private DragMove lastMove;
	/**
	 * When true, getView inflates a new cell even if convertView is given. Moves, removals, adds
	 * to a list of at most one entry, entering edit mode and resetDrag set it; only
	 * setEditMode(false) clears it.
	 */
	private boolean needsRefresh;

	/**
	 * Cells at even positions share one shake animation instance and cells at odd positions share
	 * the other.
	 */
	private Animation evenAnimation;
	private Animation oddAnimation;

	private int defaultTextColor;
	private int addBgColor;
	private int bgColor;

	private boolean nightMode;

	public DragGridAdapter(Context context, List<HomeSite> items,
			DragGridControllerInterface<HomeSite> controller) {
		this.context = context;
		// The entries are copied into the adapter's own list, so later changes to the caller's
		// list do not reach it.
		this.items.addAll(items);
		this.inflater = LayoutInflater.from(context);
		this.controller = controller;

		resources = context.getResources();

		defaultTextColor = resources.getColor(R.color.home_page_grid_text);
		addBgColor = resources.getColor(R.color.home_grid_image_add_bg_color);
		bgColor = resources.getColor(R.color.main_page_address_bg);

		evenAnimation = DragAnimations.createShakeAnimation();
		oddAnimation = DragAnimations.createShakeAnimation();
		nightMode = BrowserSettings.getInstance().isNightMode();
		applyNightMode(nightMode);
		NotificationService.getInstance().addListener(NotificationService.NOTIFY_NIGHT_MODE, this);
		lastMove = new DragMove();
	}

	/**
	 * Skips null entries and returns true as soon as any entry is an app promotion.
	 */
	public boolean hasSpecialItem(){
		for (HomeSite item : items) {
			if (item == null){
				continue;
			}

			if (item.isAppPromotion()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an item's id changes whenever it moves.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null || needsRefresh) {
			try {
				// The layout follows the big-grid setting at inflate time, so reused cells keep
				// their old layout until needsRefresh forces new ones.
				convertView = inflater.inflate(AppSettings.isBigGridMode() ? R.layout.home_big_grid_item : R.layout.home_grid_item, null);
			} catch (Exception e) {
				// report the inflate failure, then rethrow it
				ReportGate.report((byte) 29, e.toString());
				throw e;
			}
			vh = new ViewHolder();
			vh.switchIcon = (RelativeLayout) convertView.findViewById(R.id.square_image_switch_icon);
			vh.title = (TextView) convertView.findViewById(R.id.grid_item_title);
			vh.deleteButton = (ImageView) convertView.findViewById(R.id.grid_item_delete);
			vh.icon = (AsyncImageView) convertView.findViewById(R.id.grid_item_icon);
			vh.adLabel = (ImageView) convertView.findViewById(R.id.ad_label);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		View squareImageLayout = convertView.findViewById(R.id.nav_icon_container);
		squareImageLayout.setBackgroundResource(itemBackgroundRes());

		vh.switchIcon.setAlpha(ThemeColors.getIconAlpha(nightMode));
		// The delete button carries its position as its tag; onClick reads it back to find the
		// item.
		vh.deleteButton.setTag(position);

		HomeSite item = items.get(position);
		if (item != null) {

			if (item.isAddButton()) {
				vh.title.setTextColor(textColorFor(item));
				vh.title.setText(R.string.quicksite_empty_grid_text);
				vh.icon.setImageResource(ThemeColors.getThemeResource(nightMode ? 256 : 0, 16));
			} else {
				vh.title.setText(item.title);
				vh.title.setTextColor(textColorFor(item));
				bindIcon(position, vh.switchIcon, vh.icon, item);
			}

			// In edit mode the dragged cell and the add button get alpha 0, while the others show
			// delete buttons and shake. Outside edit mode the add button runs the delete animation
			// after a removal has set deleting.
			if (editMode) {
				convertView.setAlpha(position == dragPosition ? 0 : 1);
				if(item.isAddButton()) {
					convertView.setAlpha(0);
				}
				vh.deleteButton.setVisibility(View.VISIBLE);
				vh.deleteButton.setOnClickListener(this);
				convertView.clearAnimation();
				startSlideAnimation(convertView, position);

			} else {
				convertView.setAlpha(1);
				vh.deleteButton.setVisibility(View.GONE);
				vh.deleteButton.setOnClickListener(null);
				convertView.clearAnimation();
				if (item.isAddButton() && deleting) {
					startDeleteAnimation(convertView);
				}
			}

		}

		return convertView;
	}

	@Override
	public void moveItem(int oldPosition, int newPosition) {
		// Both positions must lie inside the list.
		if (oldPosition >= getCount() || newPosition >= getCount()) {
			return;
		}
		// A negative oldPosition gives null here and returns. Neighbour swaps carry the item one
		// step at a time, and the items in between shift by one. For example, moving 1 to 3 in
		// [A,B,C,D,E] gives [A,C,B,D,E], then [A,C,D,B,E]. The final set writes the same item
		// back. No redraw is requested here; setDragPosition or another notifying call draws the
		// new order.
		HomeSite old = getItemAt(oldPosition);
		if (old == null) {
			return;
		}
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(items, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(items, i, i - 1);
			}
		}
		items.set(newPosition, old);
		needsRefresh = true;
		lastMove.fromPosition = oldPosition;
		lastMove.toPosition = newPosition;
	}

	@Override
	public void setDragPosition(int position) {
		dragPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public boolean isItemEmpty(int position) {
		// Only the add button counts as empty. Out-of-range positions return false because
		// getItemAt gives null.
		HomeSite item = getItemAt(position);
		if (item != null && item.isAddButton()) {
			return true;
		}
		return false;
	}

	@Override
	public void persistItems() {
		// Passes the adapter's own list, not a copy, so the controller receives the current order.
		controller.onItemsChanged(items);
	}

	@Override
	public void onClick(View v) {
		int position = Integer.valueOf(0);
		switch (v.getId()) {
		case R.id.grid_item_delete:
			position = (Integer) v.getTag();
			HomeSite item = getItemAt(position);
			// The add button is never deleted. For other items the controller decides, and it may
			// call removeItem.
			if (item != null && !item.isAddButton()) {
				controller.onItemDeleted(position, item);
			}
			break;
		default:
			break;
		}
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		notifyDataSetChanged();
		// needsRefresh follows the new mode: entering edit mode forces fresh cells, and leaving it
		// lets cells be reused again.
		needsRefresh = editMode;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public HomeSite getItemAt(int position) {
		return position >= 0 && position < getCount() ? items.get(position) : null;
	}

	public void removeItem(int position, HomeSite item) {
		// position is only range-checked. Removal uses List.remove(Object), which drops the first
		// equal entry. deleting makes the next redraw animate the add button.
		if (position < 0 || position >= getCount()) {
			return;
		}

		deleting = true;
		needsRefresh = true;
		items.remove(item);
		notifyDataSetChanged();
	}

	public void addItem(HomeSite item) {

		// Keeps the add button last. With 5 entries (4 sites plus the button) the new item goes to
		// index 4 and the button moves to 5. With 0 or 1 entries the item goes to index 0 and
		// needsRefresh forces new cells.
		if (getCount() <= 1) {
			needsRefresh = true;
			items.add(0, item);
		} else {
			items.add(getCount() - 1, item);
		}

		notifyDataSetChanged();
	}

	public void replaceItems(final List<HomeSite> newItems) {
		// A null list leaves the current items unchanged.
		if (items == null || newItems == null) {
			return;
		}
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	private void bindIcon(int positon, RelativeLayout switchIcon, final AsyncImageView icon, final HomeSite item) {

		if (switchIcon == null) {
			return;
		}
		// A stored thumbnail takes priority. Otherwise the favicon is loaded when its URL is
		// non-empty and canLoadIcon is set; if not, the default icon is shown.
		if (item.thumbnail != null) {
			icon.setImageBitmap(item.thumbnail);
		} else {
			if (item.faviconUrl != null && !TextUtils.isEmpty(item.faviconUrl) && item.canLoadIcon) {
				icon.setImageUrlCallback(item.faviconUrl,
						new AsyncImageView.LoadCallback() {

							@Override
							public void loadresult(final Bitmap bitmap) {
								// Both outcomes are posted to the UI thread. A loaded bitmap is
								// also stored through the quick-access provider under the item
								// URL. A null bitmap or null URL falls back to the default icon.
								if (bitmap != null && item.url != null) {
									UIUtil.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											icon.setImageBitmap(bitmap);
										}
									});
									DataManager.getInstance().getQuickAccessProvider().updateIconSilently(item.url, bitmap, null);
								} else {
									UIUtil.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											icon.setImageResource(R.drawable.kui_shortcut_default_icon);
										}
									});
								}

							}
						});
			} else {
				icon.setImageResource(R.drawable.kui_shortcut_default_icon);
			}

		}
	}

	private void setNightTextColor(int nightTextColor) {
		this.nightTextColor = nightTextColor;
	}

	/**
	 * Night mode always uses nightTextColor. In day mode the item's own textColor is used unless
	 * it is 0; for example, textColor 0 gives defaultTextColor.
	 */
	private int textColorFor(HomeSite item) {
		return nightMode ? nightTextColor
				: (item != null && item.textColor != 0 ? item.textColor : defaultTextColor);
	}

	private int itemBackgroundRes() {
		return nightMode ? R.drawable.home_page_grid_item_image_night_bg : R.drawable.home_page_grid_item_image_bg;
	}

	private void startDeleteAnimation(View itemView) {
		// Clearing deleting on end or cancel stops later redraws from starting this animation
		// again.
		Animator animator = DragAnimations.createAlphaAnimator(itemView, new DragAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				deleting = false;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				deleting = false;
			}
		}, 0, 1);
		animator.start();
	}

	private void startSlideAnimation(View itemView, int position) {
		if (position % 2 == 0)
			itemView.startAnimation(evenAnimation);
		else {
			itemView.startAnimation(oddAnimation);
		}
	}

	@Override
	public void cancelDrag() {
		resetDrag();
	}

	/**
	 * Leaves edit mode without going through setEditMode, so needsRefresh stays true and the next
	 * redraw builds fresh cells.
	 */
	private void resetDrag() {
		dragPosition = -1;
		editMode = false;
		needsRefresh = true;
		notifyDataSetChanged();
	}

	/**
	 * The night text color is read only when night mode turns on. In day mode textColorFor ignores
	 * it.
	 */
	private void applyNightMode(boolean nightMode) {
		if (nightMode) {
			setNightTextColor(resources.getColor(ThemeColors.getThemeResource(256, 6)));
		}
		notifyDataSetChanged();
	}

	@Override
	public void notify(int notifyId, Object params, Object local) {
		if (notifyId == NotificationService.NOTIFY_NIGHT_MODE) {
			// Only the night-mode id is handled, and the cast requires params to be a Boolean.
			nightMode = (Boolean) params;
			applyNightMode(nightMode);
		}
	}

	public DragMove getLastMove() {
		return lastMove;
	}

}
