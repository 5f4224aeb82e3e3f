package unnamed

/**
 * What the splash screen tells its activity.
 */
interface SplashListener {
    fun onProfileReady()
    fun onLoginRequired()
    fun onUnauthorized()
    fun onConfigReady()
    fun onConvertFailed()
    fun onConvertSuccess()
}
