/*
 * Adapts a list of search engines into rows that each hold a logo and a checkable short name,
 * built from the dialog_choice_search_engine_item layout. Rows take an optional text size per
 * position from setTextSizes and otherwise fall back to the text size read from the first freshly
 * inflated row. The selected position is stored through the constructor and setSelectedPosition.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.home.view.AsyncImageView;

import java.util.List;

public class ChoiceDialogAdapter extends BaseAdapter {
	List<SearchEngine> items;
	private LayoutInflater inflater;
	private int selectedPosition;
	private int[] textSizes;
	private float defaultTextSize;

	public ChoiceDialogAdapter(Context context, List<SearchEngine> items, int selectedPosition) {
		this.items = items;
		this.selectedPosition = selectedPosition;
		inflater = LayoutInflater.from(context);
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public void setTextSizes(int[] textSizes) {
		this.textSizes = textSizes;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, and getItem gives null for it.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is rebuilt on every call, and its views are looked up again in the row
		// whether it is new or recycled.
		ViewHolder selectViewHolder = new ViewHolder();
		View currenView;

		if (convertView == null) {
			currenView = inflater.inflate(R.layout.dialog_choice_search_engine_item, null);

		} else {
			currenView = convertView;
		}

		selectViewHolder.logo = (AsyncImageView) currenView.findViewById(R.id.dialog_search_engine_logo);
		selectViewHolder.choiceText = (CheckedTextView) currenView.findViewById(R.id.dialog_search_engine_choice_text);
		// The layout's own size is captured only from a newly inflated row, before any
		// per-position size is applied, so it stays the layout default in pixels.
		if (convertView == null)
			defaultTextSize = selectViewHolder.choiceText.getTextSize();

		SearchEngine itemItem = items.get(position);

		if (position == -1 || position >= items.size())
			;
		else
			selectViewHolder.choiceText.setText((itemItem.getShortName()));

		if (position == -1 || position >= items.size()) {
			;
		} else {
			// The engine's icon URL goes to the async loader, with the default logo resource as
			// fallback; an engine without one keeps the layout's default logo.
			String iconUrl = itemItem.getIconUrl();
			// A bitmap the engine already holds wins over loading its icon URL.
			Bitmap itemIcon = itemItem.getLargeIcon();
			if (itemIcon != null) {
				selectViewHolder.logo.setImageBitmap(itemIcon);
			} else {
				selectViewHolder.logo.setImageURL(iconUrl, R.drawable.default_search_engine_logo);
			}
		}
		int textSize = getTextSize(position);
		// The single-argument setTextSize uses scaled-pixel units, while the fallback restores the
		// captured size in raw pixels; a recycled row needs this reset or it would keep an earlier
		// row's size.
		if(textSize != 0)
			selectViewHolder.choiceText.setTextSize(textSize);
		else
			selectViewHolder.choiceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);

		return currenView;
	}

	private int getTextSize(int position) {
		// Zero means no override: a null array or a position outside it, such as position 2 with
		// sizes {16, 14}, returns 0.
		if (textSizes != null && position >= 0 && position < textSizes.length) {
			return textSizes[position];
		} else {
			return 0;
		}
	}

	private class ViewHolder {

		AsyncImageView logo;

		CheckedTextView choiceText;

	}

}
