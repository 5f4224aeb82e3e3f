// Stand-in for the spring library's obfuscated names: f62 (spring system), z52 (spring) and
// d62 (spring listener), handed on to Facebook Rebound.
package unnamed

import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringListener
import com.facebook.rebound.SpringSystem

/**
 * A spring system: g() creates one, c() creates a spring in it.
 */
class f62 private constructor(private val system: SpringSystem) {
    fun c() = z52(system.createSpring())

    companion object {
        @JvmStatic
        fun g() = f62(SpringSystem.create())
    }
}

/**
 * A spring. It gets its own config, so f().a and f().b change this spring only.
 */
class z52(private val spring: Spring) {

    /**
     * The spring's config, written through: a is the tension, b the friction.
     */
    inner class Config {
        var a: Double
            get() = spring.springConfig.tension
            set(value) { spring.springConfig.tension = value }
        var b: Double
            get() = spring.springConfig.friction
            set(value) { spring.springConfig.friction = value }
    }

    init {
        spring.springConfig = SpringConfig(SpringConfig.defaultConfig.tension, SpringConfig.defaultConfig.friction)
    }

    fun l(value: Double, atRest: Boolean) {
        spring.setCurrentValue(value, atRest)
    }

    fun k(value: Double) {
        spring.currentValue = value
    }

    fun m(endValue: Double) {
        spring.endValue = endValue
    }

    fun c(): Double = spring.currentValue

    fun f() = Config()

    fun a(listener: d62) {
        spring.addListener(object : SpringListener {
            override fun onSpringUpdate(s: Spring) = listener.d(this@z52)
            override fun onSpringAtRest(s: Spring) = listener.a(this@z52)
            override fun onSpringActivate(s: Spring) = listener.b(this@z52)
            override fun onSpringEndStateChange(s: Spring) = listener.c(this@z52)
        })
    }
}

/**
 * A spring listener: a at rest, b activated, c end state changed, d updated.
 */
interface d62 {
    fun a(spring: z52?)
    fun b(spring: z52?)
    fun c(spring: z52?)
    fun d(spring: z52?)
}
