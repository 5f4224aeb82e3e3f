// Stand-in for the support library's notification builder (obfuscated fb1), handed on to
// androidx.core.app.NotificationCompat.
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * A notification builder: e(ctx, channelId) starts one, b() builds; c() gives a big-text style.
 */
class fb1 private constructor(private val builder: NotificationCompat.Builder) {

    /**
     * Big-text style: h(text) sets the text.
     */
    class BigText : NotificationCompat.BigTextStyle() {
        fun h(text: CharSequence?): BigText {
            bigText(text)
            return this
        }
    }

    fun u(icon: Int) = apply { builder.setSmallIcon(icon) }
    fun k(title: CharSequence?) = apply { builder.setContentTitle(title) }
    fun h(color: Int) = apply { builder.setColor(color) }
    fun s(priority: Int) = apply { builder.setPriority(priority) }
    fun f(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
    fun i(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
    fun j(text: CharSequence?) = apply { builder.setContentText(text) }
    fun w(style: NotificationCompat.Style?) = apply { builder.setStyle(style) }
    fun a(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { builder.addAction(icon, title, intent) }
    fun b(): Notification = builder.build()

    companion object {
        @JvmStatic
        fun e(ctx: Context, channelId: String) = fb1(NotificationCompat.Builder(ctx, channelId))

        @JvmStatic
        fun c() = BigText()
    }
}
