package unnamed

import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.tep.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecentReportsAdapterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val clicked = ArrayList<CrowdReport>()

    private fun list(vararg reports: CrowdReport) = RecyclerView(ctx).apply {
        layoutManager = LinearLayoutManager(ctx)
        adapter = RecentReportsAdapter(ctx, arrayListOf(*reports), object : RecentReportsAdapter.OnReportClickListener {
            override fun onReportClicked(report: CrowdReport) { clicked += report }
        })
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    @Test
    fun showsATitleThenOneRowAReportAndPassesReportClicks() {
        assertEquals(0, list().childCount)

        val municipio = SearchResult("Municipio", LatLng(45.0, 9.021), false)
        val first = CrowdReport(SearchResult("Qui", LatLng(45.0, 9.0), true), municipio)
        val second = CrowdReport(SearchResult("Stazione", LatLng(45.0, 9.0), false), municipio)
        val rv = list(first, second)
        val texts = (1..2).map { i -> listOf(R.id.tv_from_value, R.id.tv_to_value).map { rv.getChildAt(i).findViewById<TextView>(it).text.toString() } }
        assertEquals(3, rv.childCount)
        assertEquals(ctx.getString(R.string.recent_crowd_reports), (rv.getChildAt(0) as TextView).text.toString())
        assertEquals(listOf(listOf(ctx.getString(R.string.your_position), "Municipio"), listOf("Stazione", "Municipio")), texts)

        rv.getChildAt(0).performClick()
        assertEquals(emptyList<CrowdReport>(), clicked)
        rv.getChildAt(2).performClick()
        rv.getChildAt(1).performClick()
        assertEquals(listOf(second, first), clicked)
    }
}
