// Stand-in for the BottomBar library's OnMenuTabClickListener (com.roughike.bottombar 1.x, not served): told the
// menu item id of a tab that is selected, or tapped again while selected.
package com.roughike.bottombar;

public interface OnMenuTabClickListener {
    void onMenuTabSelected(int menuItemId);

    void onMenuTabReSelected(int menuItemId);
}
