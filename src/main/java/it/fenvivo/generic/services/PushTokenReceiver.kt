package it.fenvivo.generic.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.DeviceRegistration
import unnamed.UserSession

/**
 * Receives this device's push token from the push service and keeps it, not registered yet, for the
 * splash to register with the backend.
 */
class PushTokenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra("token") ?: return
        if (UserSession.getInstance().getDeviceRegistration()?.getRegistrationId() == token) return
        UserSession.getInstance().setDeviceRegistration(DeviceRegistration(token, false))
    }
}
