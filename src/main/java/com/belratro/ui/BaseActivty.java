/*
 * Base activity that checks the network each time it resumes and, when offline, shows a
 * no-connection snackbar that stays until its action is tapped. It also reports foreground entry
 * and exit to the analytics library in onResume and onPause. The snackbar action checks again: if
 * still offline it shows the snackbar anew, and if online it recreates the activity.
 */
package com.belratro.ui;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.comscore.analytics.comScore;
import com.belratro.R;
import com.belratro.util.AndroidUtils;

public class BaseActivty extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        if(!AndroidUtils.isNetworkConnected(this))
        {
            shownNWSnakbar();
        }
        comScore.onEnterForeground();
    }




    void shownNWSnakbar() {
        // Anchored on android.R.id.content, which every activity has, so the snackbar shows
        // whatever layout a subclass sets.
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), getResources().getString(R.string.no_connectivity), Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(Color.WHITE)
                .setAction(getResources().getString(R.string.no_connectivity_action), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!AndroidUtils.isNetworkConnected(getApplicationContext()))
                        {
                            shownNWSnakbar();
                        }
                        else
                        {
                            // recreate() rebuilds the activity, so onResume runs again and repeats
                            // the connectivity check.
                            recreate();
                        }
                    }
                });

        snackbar.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();
    }



}
