package it.fenvivo.generic.utils

import com.google.gson.Gson

/**
 * The app's one JSON setup.
 */
object GsonWrapper {
    private val gson = Gson()

    @JvmStatic
    fun get(): Gson = gson
}
