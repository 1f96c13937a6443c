/*
 * Sends reward payments for a bounty through the injected repository and reports the outcome
 * through rewardReleased. Both releaseRewards overloads build a PaymentRequestWrapper with the
 * signed-in user's id and security key. They run the request on the io scheduler and handle the
 * reply on the main thread. On a "true" reply, each matching entry of Database.allMeItems gets its
 * first details line set to "Paid" before rewardReleased becomes true. All requests are held in
 * one CompositeDisposable that onCleared disposes.
 */
package com.evriria.app.reward.release

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evriria.app.home.HomeActivity
import com.evriria.app.unused.EventData
import com.evriria.app.unused.PaymentData
import com.evriria.shared.data.Database
import com.evriria.shared.data.Prefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ReleaseRewardViewModel(
    private val repo: RewardRepo,
    private val context: Application
):AndroidViewModel(context){

    private val subscription = CompositeDisposable()
    var rewardReleased = MutableLiveData<Boolean>()

    /**
     * Sets bountyId and eventId on every payment in the map, so the caller's PaymentData objects
     * are changed in place, even the ones that are removed.
     */
    fun releaseRewards(paymentMap: MutableMap<String, PaymentData>,bountyId : Int,eventId : Int){
        val paymentRequest = PaymentRequestWrapper()
        // Drop entries that are not sent, without breaking the iteration
        val iterator = paymentMap.entries.iterator()
        while (iterator.hasNext()) {
            val payment = iterator.next().value
            payment.bountyId = bountyId
            payment.eventId = eventId
            // Entries with no positive amount or paid to the current user are removed from the
            // caller's map too. Example: of three entries, one to self leaves two.
            if (payment.paymentAmount > 0 && payment.payeeId != HomeActivity.userId)
                paymentRequest.payments.add(payment)
            else {
                iterator.remove()
            }
        }
        paymentRequest.userId = HomeActivity.userId
        paymentRequest.securityKey = HomeActivity.securityKey
        paymentRequest.userId = HomeActivity.userId
        paymentRequest.securityKey = HomeActivity.securityKey

        // HIDE_PARAM is true while the request runs and is reset on success, error or disposal in
        // onCleared.
        subscription.add(repo.releaseRewards(paymentRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Prefs.getInstance().put("HIDE_PARAM", true) }
            .doFinally {  Prefs.getInstance().put("HIDE_PARAM",false) }
            .subscribe({
                // Only a body whose text is exactly "true" counts as success. Any other text,
                // including an empty body, sets rewardReleased to false.
                if(it.string()=="true"){

                    val list = paymentRequest.payments

                    val map = Database.allMeItems

                    for ((key, value) in map) {
                        for (paymentData in list) {
                            // Matches on bountyId minus Int.MAX_VALUE, computed as an Int and then
                            // widened to Long. For example, bountyId 5 gives -2147483642, which
                            // must equal itemId. The break stops at the first match, so each item
                            // is marked once.
                            if ((paymentData.bountyId - Integer.MAX_VALUE).toLong() == value.itemId) {
                                value.meRightDetailsLine1 = "Paid"
                                Database.allMeItems.put(key, value)
                                break
                            }
                        }
                    }
                    rewardReleased.value = true
                } else rewardReleased.value = false

            },{
                // A failed request is printed and reported as false, the same as a reply that is
                // not "true".
                it.printStackTrace()
                rewardReleased.value = false
            }))
    }


    /**
     * Sends a single payment of totalBounty to payeeId for the event's bounty, taking eventId from
     * eventData.id converted to an Int.
     */
    fun releaseRewards(eventData: EventData, totalBounty: Long, payeeId : String){
        val paymentRequest = PaymentRequestWrapper()
            val paymentData = PaymentData()
            paymentData.eventId = eventData.id.toInt()
            paymentData.paymentAmount = totalBounty
            paymentData.payeeId = payeeId
            paymentData.bountyId =eventData.bountyId
            // The rest of the method sits inside this block. When the amount is not positive or
            // the payee is the current user, nothing is sent and rewardReleased is left unchanged.
            if (totalBounty > 0 && payeeId != HomeActivity.userId) {
                paymentRequest.payments.add(paymentData)
        paymentRequest.userId = HomeActivity.userId
        paymentRequest.securityKey = HomeActivity.securityKey
        paymentRequest.userId = HomeActivity.userId
        paymentRequest.securityKey = HomeActivity.securityKey

        subscription.add(repo.releaseRewards(paymentRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Prefs.getInstance().put("HIDE_PARAM", true) }
            .doFinally {  Prefs.getInstance().put("HIDE_PARAM",false) }
            .subscribe({
                if(it.string()=="true"){
                    val list = paymentRequest.payments
                    val map = Database.allMeItems
                    for ((key, value) in map){
                        for (payment in list){
                          if((payment.bountyId - Integer.MAX_VALUE).toLong() == value.itemId){
                            value.meRightDetailsLine1 = "Paid"
                            Database.allMeItems.put(key,value)
                              break
                          }
                        }
                    }
                    rewardReleased.value = true
                }else{
                    rewardReleased.value = false
                }
            },{
                it.printStackTrace()
                rewardReleased.value = false
            }))
            }
    }



    override fun onCleared() {
        super.onCleared()
        // Disposing cancels any request still running, so its callbacks never post to
        // rewardReleased after the ViewModel is gone.
        subscription.dispose()
    }
}
