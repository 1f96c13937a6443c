package com.evriria.app.wallet;

/**
 * Constants for the syncing status of the wallet
 */
public class SyncState {

    public static final int INIT = -1;
    public static final int STARTED = 0;
    public static final int IN_PROGRESS = 1;
    public static final int ABORT = 2;
    public static final int COMPLETED = 3;

}
