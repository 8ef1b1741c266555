package com.belratro.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the screens in HomeActivity's container. BackKey tells HomeActivity what the back key
 * does there: "E" finishes, "V" goes to the home tab, "S" leaves a search, "C" goes back to the
 * categories; any other value, as the empty default, takes the usual way back.
 */
public class BaseFragment extends Fragment {

    public String BackKey = "";

    public String getBackKey() {
        return BackKey;
    }
}
