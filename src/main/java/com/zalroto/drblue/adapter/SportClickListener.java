/*
 * Ties one Sport to the shared SportSelectListener, so a click on that sport's button reports
 * exactly that sport.
 */
package com.zalroto.drblue.adapter;

import android.view.View;

import com.zalroto.drblue.model.Sport;

/**
 * Called when a sport button is clicked.
 */
class SportClickListener implements View.OnClickListener {

    private Sport sport;
    private SportSelectListener listener;

    public SportClickListener(Sport sport, SportSelectListener listener) {
        this.sport = sport;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener is used as given; a null listener passed to the adapter throws here on the
        // first click.
        listener.onSportSelected(sport);
    }
}
