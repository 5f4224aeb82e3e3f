/*
 * A shared base for screens that draw an itinerary into fragment_itinerary. drawItinerary fills
 * the overview line, and bindItinerary rebuilds one row for each leg; legs that are not walking
 * get a ticket button that calls onPurchaseRequested. Subclasses supply the itinerary and the
 * title and may override the empty hooks. Both onPause and cancelPendingTasks call
 * cancelPendingOnPause. Both the action button and the empty-result retry call
 * recheckActivityPermission.
 */
package unnamed

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.tep.R

/**
 * A screen showing an itinerary: its overview, a row a leg, and an action button.
 */
abstract class BaseFragment : BaseFragment2(), View.OnClickListener {

    abstract fun getItinerary(): Itinerary

    abstract val title: String

    override val coordinatorLayout: CoordinatorLayout?
        get() = view?.findViewById(R.id.coordinator)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_itinerary, container, false)

    override fun onPause() {
        super.onPause()
        cancelPendingOnPause()
    }

    open fun cancelPendingOnPause() {}

    override fun cancelPendingTasks() = cancelPendingOnPause()

    override fun onClick(view: View?) {
        if (view?.id == R.id.actionButton) recheckActivityPermission()
    }

    open fun recheckActivityPermission() {}

    open fun onPurchaseRequested(departure: SearchResult, destination: SearchResult, agencyId: String?) {}

    /**
     * The overview: when it starts and ends.
     */
    fun drawItinerary(itinerary: Itinerary) {
        // The duration is the millisecond span divided by 60000 with integer division, so 08:00 to
        // 08:47:59 shows 47 minutes.
        requireView().findViewById<TextView>(R.id.tv_overview).text = getString(
            R.string.itinerary_overview, time(itinerary.startTime), time(itinerary.endTime),
            (itinerary.endTime - itinerary.startTime) / 60000
        )
    }

    /**
     * A row a leg; a bus leg has a button to buy its ticket.
     */
    fun bindItinerary(itinerary: Itinerary) {
        val legs = requireView().findViewById<LinearLayout>(R.id.legs)
        // Cleared first, so binding again does not duplicate rows.
        legs.removeAllViews()
        for (leg in itinerary.legs) {
            val row = layoutInflater.inflate(R.layout.layout_itinerary_leg, legs, false)
            // Only the mode "WALK" counts as walking; any other mode gets the bus text with its
            // route and a visible ticket button.
            row.findViewById<TextView>(R.id.tv_leg).text = if (leg.mode == "WALK")
                getString(R.string.leg_walk, time(leg.startTime), leg.from.name, leg.to.name)
            else getString(R.string.leg_bus, time(leg.startTime), leg.route, leg.from.name, leg.to.name)
            row.findViewById<AppCompatButton>(R.id.btn_purchase).apply {
                visibility = if (leg.mode == "WALK") View.GONE else View.VISIBLE
                // Passes the leg's end points and agency to onPurchaseRequested, which does
                // nothing unless a subclass overrides it.
                setOnClickListener { onPurchaseRequested(leg.from, leg.to, leg.agencyId) }
            }
            legs.addView(row)
        }
    }

    /**
     * A 24-hour clock in the device's time zone, for example 14:05.
     */
    private fun time(millis: Long) = DateFormat.format("HH:mm", millis).toString()

    /**
     * True when every key is in the arguments.
     */
    fun hasArguments(vararg keys: String): Boolean = keys.all { arguments?.containsKey(it) == true }

    fun setToolbarTitle(title: Int) = DialogHelper.setToolbarTitle(activity, title)

    /**
     * Logged as "<analytics name or title>: name", with the title used when getAnalyticsName
     * returns null.
     */
    fun logEvent(name: String) = LogUtils.debug("analytics", "${getAnalyticsName() ?: title}: $name")

    /**
     * Tells that nothing was found; with [retry] its action starts again.
     */
    fun showEmptyResult(retry: Boolean) =
        showSnackbar(R.string.no_results, if (retry) ({ recheckActivityPermission() }) else null)
}
