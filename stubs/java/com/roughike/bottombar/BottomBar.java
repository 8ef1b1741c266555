// Stand-in for the BottomBar library's BottomBar (com.roughike.bottombar 1.x, not served): a working bar.
// attach puts a row of tabs under the activity's content, one per item of the menu resource (icon over title);
// tapping a tab selects it, or reselects the selected one, and tells the listener the item id; setting the
// listener and selectTabAtPosition tell it the selected tab at once; the selected tab survives
// onSaveInstanceState and attach(activity, savedState).
package com.roughike.bottombar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private static final String STATE_CURRENT_POSITION = "BOTTOM_BAR_CURRENT_POSITION";
    private static final float UNSELECTED_ALPHA = 0.6f;

    private final List<Integer> itemIds = new ArrayList<>();
    private int currentPosition;
    private int textAppearance;
    private OnMenuTabClickListener listener;

    private BottomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    public static BottomBar attach(Activity activity, Bundle savedInstanceState) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View activityView = content.getChildAt(0);
        content.removeView(activityView);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(VERTICAL);
        column.addView(activityView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        BottomBar bar = new BottomBar(activity);
        column.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(column, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (savedInstanceState != null) {
            bar.currentPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION, 0);
        }
        return bar;
    }

    /** The bar is drawn above the navigation bar as it is: there is no translucent navigation bar to take off. */
    public void noNavBarGoodness() {
    }

    /** The tabs always share the bar's width equally, which is the fixed mode. */
    public void useFixedMode() {
    }

    public void setTextAppearance(int resId) {
        textAppearance = resId;
        for (int i = 0; i < getChildCount(); i++) {
            TextViewCompat.setTextAppearance((TextView) getChildAt(i), resId);
        }
    }

    public void setItems(int menuRes) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        removeAllViews();
        itemIds.clear();
        for (int i = 0; i < menu.size(); i++) {
            addTab(menu.getItem(i));
        }
        showSelected();
    }

    private void addTab(MenuItem item) {
        final int position = itemIds.size();
        itemIds.add(item.getItemId());
        TextView tab = new TextView(getContext());
        tab.setTextColor(Color.DKGRAY);
        if (textAppearance != 0) {
            TextViewCompat.setTextAppearance(tab, textAppearance);
        }
        tab.setText(item.getTitle());
        tab.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        tab.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(v -> {
            if (position == currentPosition) {
                if (listener != null) {
                    listener.onMenuTabReSelected(itemIds.get(position));
                }
            } else {
                selectTabAtPosition(position, true);
            }
        });
        addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setOnMenuTabClickListener(OnMenuTabClickListener listener) {
        this.listener = listener;
        notifySelected();
    }

    public void selectTabAtPosition(int position, boolean animate) {
        currentPosition = position;
        showSelected();
        notifySelected();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_POSITION, currentPosition);
    }

    private void showSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == currentPosition);
            getChildAt(i).setAlpha(i == currentPosition ? 1f : UNSELECTED_ALPHA);
        }
    }

    private void notifySelected() {
        if (listener != null && currentPosition < itemIds.size()) {
            listener.onMenuTabSelected(itemIds.get(currentPosition));
        }
    }
}
