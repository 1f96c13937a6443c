/*
 * AndroidViewModel that exposes two LiveData strings for coins sent and received, and at
 * construction sets a wallet directory and file prefix. Nothing here posts values to either
 * LiveData.
 */
package com.evriria.app.wallet;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

public class ManageWalletModel extends AndroidViewModel {

    public MutableLiveData<String> coinsSent = new MutableLiveData<>();
    public MutableLiveData<String> coinsReceived = new MutableLiveData<>();

    private File walletDirectory;
    private String filePrefix;
    private Application context;

    public ManageWalletModel(Application context) {
        super(context);
        this.context = context;
        setupWallet();
    }

    private void setupWallet() {
        // The directory sits in the app's private internal files directory, at its path plus
        // "/bitcoinj".
        walletDirectory = new File(getApplication().getFilesDir().getPath() + "/bitcoinj");
        filePrefix = "forwarding-service";
    }


}
