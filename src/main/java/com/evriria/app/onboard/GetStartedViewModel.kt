/*
 * Drives onboarding: it clears wallets a previous account left, then either registers a new user
 * or signs in with a one-time token. Results reach the screen through LiveData, with userCreated
 * true or false, and loginError true after a failed sign-in. LoginDialog fills userName, userUrl
 * and oneTimeToken. getUserWithToken reads the token from oneTimeToken, so the token must be set
 * before it runs. Each request's Disposable goes into one CompositeDisposable that onCleared
 * clears.
 */
package com.evriria.app.onboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evriria.R
import com.evriria.app.BountyApp
import com.evriria.app.profile.data.ProfileModel
import com.evriria.app.wallet.SyncState
import com.evriria.shared.data.LocalData
import com.evriria.shared.utils.Util
import com.evriria.shared.utils.WalletUtils
import com.google.gson.Gson
import io.horizontalsystems.bitcoinkit.BitcoinKit
import io.reactivex.disposables.CompositeDisposable

class GetStartedViewModel(private val repo: GetStartedRepo, application: Application) :
    AndroidViewModel(application) {

    /**
     * Holds every request started here, the nested profile update included, so onCleared can end
     * them all.
     */
    private val subscription = CompositeDisposable()

    val userCreated = MutableLiveData<Boolean?>()
    val oneTimeToken = MutableLiveData<String?>()
    val loginError = MutableLiveData<Boolean>()
    val userName = MutableLiveData<String?>()
    val userUrl = MutableLiveData<String?>()

    /** A new account starts without the wallets an earlier one left on the device. */
    fun removeOldWallets() {
        // A failure to stop or clear is only printed, so the sync states below are reset either
        // way.
        try {
            BountyApp.bitcoinKit?.stop()
            for (walletId in listOf("EvririaWallet", "EvririaDefaultWallet")) {
                // Both wallet ids are cleared on the network parameters WalletUtils picks.
                BitcoinKit.clear(getApplication(), WalletUtils.getBtcKitNetworkParam(), walletId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LocalData.Wallet.saveState(SyncState.INIT)
        LocalData.Wallet.saveLocalState(SyncState.INIT)
    }

    fun createNewUser() {
        subscription.add(repo.createNewUser().subscribe({ body ->
            val user = Gson().fromJson(body.string(), ProfileModel::class.java)
            // A null parse result and a blank userId both count as failure, so the user is saved
            // only when it has an id.
            if (user?.userId.isNullOrEmpty()) {
                Util.showToast(R.string.something_wrong)
                userCreated.value = false
            } else {
                LocalData.User.saveUser(user)
                userCreated.value = true
            }
        }, {
            it.printStackTrace()
            Util.showToast(R.string.no_internet)
            userCreated.value = false
        }))
    }

    /** Signs in with the one-time token, then gives the account the name and url typed with it. */
    fun getUserWithToken(name: String?, url: String?) {
        // Reads the token that LoginDialog stored, since this method takes no token argument.
        subscription.add(repo.getUserWithToken(oneTimeToken.value).subscribe({ user ->
            if (user.userId.isNullOrEmpty()) {
                loginError.value = true
                return@subscribe
            }
            LocalData.User.saveUser(user)
            // With both blank there is nothing to update, and sign-in ends here.
            if (name.isNullOrEmpty() && url.isNullOrEmpty()) {
                userCreated.value = true
            } else {
                // Each blank field keeps the account's value, or empty text if it has none. For
                // example, name "Ann" with url "" sends ("Ann", user.url ?: "").
                subscription.add(repo.updateProfile(name.takeUnless { it.isNullOrEmpty() } ?: user.name ?: "",
                    url.takeUnless { it.isNullOrEmpty() } ?: user.url ?: "")
                    .subscribe({ userCreated.value = true }, { userCreated.value = true }))
            }
        }, {
            it.printStackTrace()
            loginError.value = true
        }))
    }

    override fun onCleared() {
        // Disposes pending requests so their callbacks no longer set LiveData once the model is
        // gone.
        subscription.clear()
        super.onCleared()
    }
}
