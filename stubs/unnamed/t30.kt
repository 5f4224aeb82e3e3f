// Stand-ins for the obfuscated push and crash-reporting services, which can't be reached here:
// t30 keeps the push topics this device subscribed to, i30 logs the exceptions it is given.
package unnamed

import android.content.Context

class t30 private constructor() {
    /** Subscribes this device to a push topic. */
    fun d(topic: String) {
        topics.add(topic)
    }

    companion object {
        @JvmStatic
        val topics: MutableSet<String> = java.util.concurrent.CopyOnWriteArraySet()

        @JvmStatic
        fun c(context: Context) = t30()
    }
}

class i30 private constructor() {
    /** Records an exception. */
    fun d(throwable: Throwable?) {
        if (throwable != null) LogUtils.error(throwable)
    }

    companion object {
        @JvmStatic
        fun c() = i30()
    }
}
