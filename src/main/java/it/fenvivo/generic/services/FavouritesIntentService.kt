/*
 * Replaces the Stop box's contents with the favourite stops from a fresh profile request, on the
 * IntentService worker thread. Each step returns quietly when its input is missing: no access
 * token, an answer that is not a successful ProfileResponse, no favourites list, or no store.
 * start queues one run.
 */
package it.fenvivo.generic.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import unnamed.FetchProfileTask
import unnamed.UserSession

/**
 * Keeps the signed-in user's favourite stops from the backend in the Stop box.
 */
@Suppress("DEPRECATION")
class FavouritesIntentService : IntentService("FavouritesIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        if (UserSession.getInstance().getAccessToken() == null) return
        val response = FetchProfileTask(this).execute() as? ProfileResponse ?: return
        if (!response.isSuccess()) return
        val stops = response.getUserInfo()?.getFavouriteStops() ?: return
        val box = MyApplication.getBoxStore()?.boxFor(Stop::class.java) ?: return
        // Cleared and then refilled, so the box ends up holding exactly the backend's list.
        box.removeAll()
        box.put(stops)
    }

    companion object {
        @JvmStatic
        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, FavouritesIntentService::class.java))
        }
    }
}
