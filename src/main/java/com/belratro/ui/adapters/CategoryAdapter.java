/*
 * Adapter for the category grid. Each row shows the category name in the category's own colour, an
 * icon loaded through Volley's image loader, and grouped vix and loop counts. Tapping a row
 * replaces HomeActivity's container with a LoadingFragment that receives the category name, a
 * detail URL built from the config and back key "C". Rows are recycled through a ViewHolder kept
 * as the view's tag.
 */
package com.belratro.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.io.model.Category;
import com.belratro.io.model.Config;
import com.belratro.ui.HomeActivity;
import com.belratro.ui.fragments.LoadingFragment;
import com.belratro.util.io.VolleyRequestQueue;

import java.text.DecimalFormat;
import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {

	private final Context context;
	/**
	 * The same list handed to the superclass, so getView reads items from the caller's list by
	 * position.
	 */
	private List<Category> categorys;
	private final Config config;

	public CategoryAdapter(Context ctx, int resource, List<Category> objects) {
		super(ctx, resource, objects);
		this.context = ctx;
		this.categorys = objects;
		this.config = ConfigHandler.getInstance(ctx, null).getConfig();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Category item = categorys.get(position);
		ViewHolder holder;
		// Inflates and looks up child views only for a new row; recycled rows reuse the tagged
		// holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.category_item, null, true);
			holder.catName = (TextView) convertView.findViewById(R.id.cat_text);
			holder.icon = (NetworkImageView) convertView
					.findViewById(R.id.cat_icon);
			holder.vixCount = (TextView) convertView
					.findViewById(R.id.cat_vix_count);
			holder.loopCount = (TextView) convertView
					.findViewById(R.id.cat_loop_count);
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.cat_holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.catName.setText(item.name);
		// Color.parseColor throws IllegalArgumentException if the colour string cannot be parsed.
		holder.catName.setTextColor(Color.parseColor(item.color));
		holder.icon.setImageUrl(item.icon, VolleyRequestQueue.getInstance(context).getImageLoader());
		// DecimalFormat uses only the last grouping interval, so this pattern groups by threes:
		// 1234567 shows as "1,234,567".
		DecimalFormat formatter = new DecimalFormat("##,##,##,##,###");
		holder.vixCount.setText(formatter.format(item.vixes) + " Vixes");
		holder.loopCount
				.setText(formatter.format(item.loop) + " Loops");
		// A new listener on each bind captures this position's item, so a recycled row opens the
		// category it now shows.
		holder.linearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment fragment = new LoadingFragment();
				Bundle bundle = new Bundle();
				bundle.putString("category", item.name);
				bundle.putString("url", buildCategoryUrl(item));
				bundle.putString("BackKey", "C");
				// The cast requires the adapter's context to be a HomeActivity; any other context
				// throws ClassCastException on click.
				fragment.setArguments(bundle);
				((HomeActivity) context)
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.belratro_container,
								fragment).commit();
				
			}
		});

		return convertView;
	}

	private String buildCategoryUrl(Category item) {
		String url = ConfigHandler.getInstance(context, null).getConfig().getCategoryDetailUrl();
		url = url.replace("@size", ConfigHandler.getInstance(context, null).getConfig().getPageSize());
		return url.replace("@category_id", item.category_id);		
	}

	static class ViewHolder {
		TextView catName;
		NetworkImageView icon;
		TextView vixCount;
		TextView loopCount;		
		LinearLayout linearLayout; 
	}

}
