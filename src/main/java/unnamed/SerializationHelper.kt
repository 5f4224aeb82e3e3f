/*
 * Static JSON helpers that send every conversion through GsonWrapper.get(), so Java and Kotlin
 * callers use the same Gson setup.
 */
package unnamed

import it.fenvivo.generic.utils.GsonWrapper
import java.lang.reflect.Type

/**
 * JSON reading and writing through GsonWrapper.
 */
object SerializationHelper {
    @JvmStatic
    fun toJson(value: Any?): String = GsonWrapper.get().toJson(value)

    @JvmStatic
    fun <T> fromJson(json: String, cls: Class<T>): T = GsonWrapper.get().fromJson(json, cls)

    /**
     * Takes a Type instead of a Class, so generic targets such as a list of a model type keep
     * their element type.
     */
    @JvmStatic
    fun <T> fromJsonOfType(json: String, type: Type): T = GsonWrapper.get().fromJson(json, type)
}
