package unnamed

/**
 * The push registration of this device, and whether the backend has it.
 */
class DeviceRegistration(private val registrationId: String, private val registered: Boolean) {
    fun isRegistered(): Boolean = registered

    fun getRegistrationId(): String = registrationId
}
