/*
 * Joins each backend path to the base read from the api.base.url system property, with trailing
 * slashes dropped, so a base ending in "api/" gives "api/accounts/login". The property is read on
 * every call and must be set, or the !! throws.
 */
package unnamed

/**
 * The backend's endpoints. The base address comes from the system property "api.base.url".
 */
object ApiEndpoints {
    private fun base(): String = System.getProperty("api.base.url")!!.trimEnd('/')

    fun login(): String = base() + "/accounts/login"

    fun profile(): String = base() + "/accounts/profile"

    fun deleteAccount(): String = base() + "/accounts/delete"

    fun deleteAccountCode(): String = base() + "/accounts/delete/otp"

    fun registerDevice(): String = base() + "/appmanager/devices"

    fun stopInfo(stopId: String): String = base() + "/infomobile/stops/" + stopId

    fun path(): String = base() + "/infomobile/path"
}
