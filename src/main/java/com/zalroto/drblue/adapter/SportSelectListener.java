package com.zalroto.drblue.adapter;

import com.zalroto.drblue.model.Sport;

/**
 * Callback when a sport button is clicked.
 */
public interface SportSelectListener {
    /**
     * Receives the Sport shown on the clicked button, not its position.
     */
    void onSportSelected(Sport sport);
}
