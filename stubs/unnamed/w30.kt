// Stand-in for the obfuscated remote-config client (w30: the client, x30: its settings, ec2: a
// task). No config server can be reached here: fetch completes with what the stand-in's own store
// holds, which a run sets through `w30.remoteValues`.
package unnamed

import org.xms.f.remoteconfig.ExtensionRemoteConfigClientException

class w30 private constructor() {
    private var settings: x30? = null
    private var fetched: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()

    /** Applies the settings. */
    fun g(settings: x30) {
        this.settings = settings
    }

    /** Fetches the values; the task fails when the store holds none. */
    fun d(minimumFetchIntervalSeconds: Long): ec2? {
        val values = remoteValues ?: return ec2(ExtensionRemoteConfigClientException("no config"))
        fetched = HashMap(values)
        return ec2(null)
    }

    /** Activates the fetched values. */
    fun c() {
        active = fetched
    }

    /** The active value of a key. */
    fun f(key: String): String? = active[key]

    companion object {
        /** What the config server holds; null when it can't be reached. */
        @JvmStatic
        @Volatile
        var remoteValues: Map<String, String>? = null

        @JvmStatic
        fun e(): w30 = w30()
    }
}

class x30 private constructor(val minimumFetchIntervalSeconds: Long, val fetchTimeoutSeconds: Long) {
    class Builder {
        private var interval = 43200L
        private var timeout = 60L

        fun d(seconds: Long) = apply { interval = seconds }

        fun e(seconds: Long) = apply { timeout = seconds }

        fun c() = x30(interval, timeout)
    }

    companion object {
        @JvmStatic
        fun a() = Builder()
    }
}

/** A completed task: f() tells success, d() the failure. */
class ec2(private val exception: Exception?) {
    fun c(listener: (ec2) -> Unit): ec2? {
        listener(this)
        return this
    }

    fun f(): Boolean = exception == null

    fun d(): Exception? = exception
}
