/*
 * Backs the event screens. It holds the event being built, the last created event and the dollar
 * price of bitcoin, and turns repository replies into LiveData values that the screens observe.
 * Every subscription is added to one CompositeDisposable, and onCleared clears it, so no callback
 * outlives the view model. Geocoding replies arrive as raw JSON and are parsed here. Most failures
 * are only printed.
 */
package com.evriria.app.event

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evriria.R
import com.evriria.app.event.model.EventBuilder
import com.evriria.app.unused.EventData
import com.evriria.shared.data.Prefs
import com.evriria.shared.utils.Util
import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class EventViewModel(private val repo: EventRepo, application: Application) : AndroidViewModel(application) {

    private val subscription = CompositeDisposable()

    @JvmField
    var eventBuilder = EventBuilder()
    lateinit var createdEvent: EventData
    @JvmField
    var btcToUSD = 0.0
    @JvmField
    val eventCreated = MutableLiveData<Boolean>()
    @JvmField
    val showProgress = MutableLiveData<Boolean>()
    @JvmField
    val eventFetched = MutableLiveData<Boolean>()
    @JvmField
    val stripeError = MutableLiveData<Boolean>()
    @JvmField
    val fetchedLatLng = MutableLiveData<LatLng>()
    @JvmField
    val fetchedAddress = MutableLiveData<String>()
    @JvmField
    val fetchedUiAddress = MutableLiveData<String>()
    @JvmField
    val eventLiked = MutableLiveData<String>()
    @JvmField
    val eventUnLiked = MutableLiveData<String>()
    @JvmField
    val eventDetails = MutableLiveData<EventData>()

    fun getDateFormat(): DateFormat = SimpleDateFormat("MMM. d, yyyy")

    fun getTimeFormat(): DateFormat = SimpleDateFormat("h:mm a")

    /**
     * Joins the two strings with a space and parses them with a pattern that combines
     * getDateFormat and getTimeFormat. It returns epoch milliseconds as text. For any parse
     * failure it returns the current time instead of throwing.
     */
    fun createTimeStamp(date: String, time: String): String = try {
        SimpleDateFormat("MMM. d, yyyy h:mm a").parse("$date $time")!!.time.toString()
    } catch (e: Exception) {
        Date().time.toString()
    }

    fun createNewEvent() {
        // showProgress turns true on subscribe and false on terminate, which covers both success
        // and error. On success the event is cached in Prefs under "event-" plus its id before
        // eventCreated fires.
        subscription.add(repo.createEvent(eventBuilder)
            .doOnSubscribe { showProgress.value = true }
            .doOnTerminate { showProgress.value = false }
            .subscribe({
                createdEvent = it
                Prefs.getInstance().putObject("event-" + it.id, it)
                eventCreated.value = true
            }, {
                it.printStackTrace()
                eventCreated.value = false
            }))
    }

    fun fetchUserEvents() {
        subscription.add(repo.fetchUserCreatedEvents().subscribe({ eventFetched.value = true }, { eventFetched.value = false }))
    }

    fun getExchangeRate() {
        // Only the USD rate is kept; btcToUSD stays 0.0 until a reply arrives, and stays at its
        // old value if the call fails.
        subscription.add(repo.exchangeRate.subscribe({ btcToUSD = it.bpi.getUSD().rateFloat }, { it.printStackTrace() }))
    }

    /**
     * Returns the first entry of "results", or null when that array is missing or empty. A body
     * that is not JSON throws instead, and RxJava passes that to the error callback.
     */
    private fun firstResult(body: String): JSONObject? =
        JSONObject(body).optJSONArray("results")?.optJSONObject(0)

    fun getLatLngFromAddress(address: String) {
        subscription.add(repo.fetchLatLngFromAddress(address).subscribe({
            // When there is no result the callback returns without setting anything, so
            // fetchedLatLng keeps its previous value.
            val location = firstResult(it.string())?.getJSONObject("geometry")?.getJSONObject("location") ?: return@subscribe
            fetchedLatLng.value = LatLng(location.getDouble("lat"), location.getDouble("lng"))
        }, { it.printStackTrace() }))
    }

    fun getAddressFromLatLng(lat: Double, lng: Double, initial: Boolean) {
        subscription.add(repo.fetchAddressFromLatLng("$lat,$lng").subscribe({
            val address = firstResult(it.string())?.optString("formatted_address") ?: return@subscribe
            (if (initial) fetchedUiAddress else fetchedAddress).value = address
        }, { it.printStackTrace() }))
    }

    fun reportEvent(id: String) {
        subscription.add(repo.reportEvent(id).subscribe({}, {
            it.printStackTrace()
            Util.showToast(R.string.something_wrong)
        }))
    }

    fun addEventAsFavorite(id: String) {
        subscription.add(repo.addEventAsFavorite(id).subscribe({ eventLiked.value = id }, { it.printStackTrace() }))
    }

    fun removeEventAsFavorite(id: String) {
        subscription.add(repo.removeEventAsFavorite(id).subscribe({ eventUnLiked.value = id }, { it.printStackTrace() }))
    }

    fun getEventById(id: String) {
        subscription.add(repo.getEventById(id).subscribe({ eventDetails.value = it }, { it.printStackTrace() }))
    }

    override fun onCleared() {
        subscription.clear()
        super.onCleared()
    }
}
