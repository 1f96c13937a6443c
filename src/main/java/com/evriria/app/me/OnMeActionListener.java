/*
 * Tap callbacks from the me list adapter, implemented by MeFragment to open screens.
 */
package com.evriria.app.me;

public interface OnMeActionListener {
    void onSelectReceivePayment(MeData meData, MeRecyclerViewAdapter meRecyclerViewAdapter);
    void onSelectReleaseBounty(MeData meData, MeRecyclerViewAdapter meRecyclerViewAdapter);
    void onSelectEventFromMe(long eventId);
}
