/*
 * Adapter that lists categories by name only. It inflates a filter row layout once per new view
 * and keeps the row's TextView in a holder set as the view's tag, so recycled rows skip the
 * lookup.
 */
package com.belratro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belratro.R;
import com.belratro.io.model.Category;

import java.util.List;

public class CategoryFilterAdapter extends ArrayAdapter<Category> {
	private LayoutInflater inflater;

	public CategoryFilterAdapter(Context context, List<Category> objects) {
		// The layout and TextView ids go to ArrayAdapter, but the overriding getView builds every
		// row itself.
		super(context, R.layout.list_filter_category_item, R.id.rowTextView,
				objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads the item from the list given to the superclass constructor.
		Category category = getItem(position);

		ViewHolder viewHolder;
		TextView textView;
		if (convertView == null) {
			// Inflating with a null parent drops the layout root's layout_ parameters.
			convertView = inflater.inflate(R.layout.list_filter_category_item,
					null);

			// setup the ViewHolder
			textView = (TextView) convertView.findViewById(R.id.rowTextView);
			viewHolder = new ViewHolder(textView);
			convertView.setTag(viewHolder);
		} else {
			// recycle the already inflated view
			viewHolder = (ViewHolder) convertView.getTag();
			textView = viewHolder.getTextView();
		}

		textView.setText(category.name);

		return convertView;
	}

}
