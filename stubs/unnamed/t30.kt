// Stand-ins for the obfuscated push and crash-reporting services, which can't be reached here:
// t30 keeps the push topics this device subscribed to and gives this device its push token, i30
// logs the exceptions it is given.
package unnamed

import android.content.Context
import android.content.Intent
import java.util.UUID

class t30 private constructor() {
    /** Subscribes this device to a push topic. */
    fun d(topic: String) {
        topics.add(topic)
    }

    companion object {
        @JvmStatic
        val topics: MutableSet<String> = java.util.concurrent.CopyOnWriteArraySet()

        /**
         * The push client. When first asked on this device it makes the device's token and hands
         * it to the app's receiver of [ACTION_NEW_TOKEN], as the push service tells an app its token.
         */
        @JvmStatic
        fun c(context: Context): t30 {
            val prefs = context.getSharedPreferences("t30", Context.MODE_PRIVATE)
            if (prefs.getString("token", null) == null) {
                val token = UUID.randomUUID().toString()
                prefs.edit().putString("token", token).apply()
                context.sendBroadcast(Intent(ACTION_NEW_TOKEN).setPackage(context.packageName).putExtra("token", token))
            }
            return t30()
        }

        const val ACTION_NEW_TOKEN = "unnamed.t30.NEW_TOKEN"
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
