/*
 * Callbacks that receive a reward amount, as a long, when it is submitted or released.
 */
package com.evriria.app.event.interfaces;

public interface OnRewardActionListener {
    void onRewardSubmit(long reward);

    void onRewardRelease(long reward);
}
