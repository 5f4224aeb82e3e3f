// Stand-in for Gson's TypeToken (obfuscated xj2): an anonymous subclass keeps its type argument.
package unnamed

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * `object : xj2<X>() {}.d()` gives the Type X, generic arguments included.
 */
abstract class xj2<T> {
    fun d(): Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
