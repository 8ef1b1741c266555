// Stand-in for the com.reach ad SDK (not served): one native ad, bound into the views named by id.
package com.reach;

import android.view.View;

public interface IAdItem {
    void bind(View view, String[] names, int[] ids);
}
