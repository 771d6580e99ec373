// Stand-in for androidx.ads.identifier's AdvertisingIdClient, which no registry here serves: an
// advertising-id provider is an ad service and is not rebuilt. No provider is installed, so the
// future fails and the library falls back to its stored id; only a test's own call gives it an id.
package androidx.ads.identifier

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

object AdvertisingIdClient {
    class AdvertisingIdInfo(val id: String)

    /** Set by a test only: the id that the missing provider would give. */
    var idForTest: String? = null

    /**
     * This stub ignores the context; the real client uses it to find an installed advertising-id
     * provider.
     */
    fun getAdvertisingIdInfo(context: Context): ListenableFuture<AdvertisingIdInfo> =
        idForTest?.let { Futures.immediateFuture(AdvertisingIdInfo(it)) }
            ?: Futures.immediateFailedFuture(IllegalStateException("no advertising id provider"))
}
