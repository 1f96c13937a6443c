/*
 * Wraps the user API for profile reads, profile updates and avatar uploads. Each call gets the API
 * interface from the stored Application and returns an RxJava Observable that runs on the io
 * scheduler and delivers results on the main thread.
 */
package com.evriria.app.profile.data

import android.app.Application
import com.evriria.shared.network.BaseRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

class ProfileRepo(private val context: Application) : BaseRepository() {
    fun fetchProfile(userId: String?): Observable<ProfileModel> {
        // A null or empty userId uses the no-argument fetch; any other value fetches that user's
        // profile.
        return if (userId.isNullOrEmpty()) {
            getUserApiInterface(context).fetchProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else {
            getUserApiInterface(context).fetchProfile(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Callers must pass a non-null name and url, since the !! checks throw NullPointerException
     * before any Observable is created.
     */
    fun updateProfile(name: String?, url: String?): Observable<Response<Void>> {
        return getUserApiInterface(context)
            .updateProfile(name!!, url!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun uploadAvatar(
        path: String, userId: String, securityKey: String
    ): Observable<Response<Void>> {
        val file = File(path)
        // The file part is sent as image/png under its own file name, followed by userId and
        // securityKey text fields.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody("image/png".toMediaType())
            )
            .addFormDataPart("userId", userId)
            .addFormDataPart("securityKey", securityKey)
            .build()

        return getUserApiInterface(context)
            .uploadPhoto(requestBody, "https://api.example/uploadProfilePicture")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
