// Stand-in for the obfuscated event bus library: a thin adapter onto greenrobot's EventBus.
package unnamed

import org.greenrobot.eventbus.EventBus

typealias u82 = org.greenrobot.eventbus.Subscribe

class t10 private constructor(private val bus: EventBus) {
    fun o(event: Any) = bus.postSticky(event)
    fun l(event: Any) = bus.post(event)
    fun q(subscriber: Any) = bus.register(subscriber)
    fun u(subscriber: Any) = bus.unregister(subscriber)

    companion object {
        private val instance = t10(EventBus.getDefault())

        @JvmStatic
        fun c(): t10 = instance
    }
}
