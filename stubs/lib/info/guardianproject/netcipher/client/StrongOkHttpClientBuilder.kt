// Stands in for NetCipher's StrongOkHttpClientBuilder (library not served): a replacement written
// for this project, not the library's code. applyTo() sets on the builder the proxy that a Tor
// status intent names: SOCKS after withSocksProxy(), otherwise HTTP. Host and port come from the
// *_PROXY_HOST / *_PROXY_PORT extras, else from the *_PROXY URL extra ("socks://host:port").
// A status other than "ON", or no proxy named, throws IllegalStateException.
package info.guardianproject.netcipher.client

import android.content.Context
import android.content.Intent
import okhttp3.OkHttpClient
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

class StrongOkHttpClientBuilder private constructor(val context: Context) {

    private var socks = false

    fun withSocksProxy(): StrongOkHttpClientBuilder {
        socks = true
        return this
    }

    @Suppress("DEPRECATION")
    fun applyTo(builder: OkHttpClient.Builder, status: Intent): OkHttpClient.Builder {
        val state = status.getStringExtra("$EXTRA.STATUS")
        check(state == null || state == "ON") { "Tor status is $state" }
        val kind = if (socks) "SOCKS" else "HTTP"
        var host = status.getStringExtra("$EXTRA.${kind}_PROXY_HOST")
        var port = status.extras?.get("$EXTRA.${kind}_PROXY_PORT")?.toString()?.toIntOrNull()
        val url = status.getStringExtra("$EXTRA.${kind}_PROXY")
        if ((host == null || port == null) && url != null) {
            val uri = URI(url)
            if (host == null) host = uri.host
            if (port == null && uri.port > 0) port = uri.port
        }
        checkNotNull(host) { "status intent names no $kind proxy host" }
        checkNotNull(port) { "status intent names no $kind proxy port" }
        val type = if (socks) Proxy.Type.SOCKS else Proxy.Type.HTTP
        return builder.proxy(Proxy(type, InetSocketAddress(host, port)))
    }

    companion object {
        private const val EXTRA = "org.torproject.android.intent.extra"

        @JvmStatic
        fun forMaxSecurity(context: Context): StrongOkHttpClientBuilder = StrongOkHttpClientBuilder(context)
    }
}
