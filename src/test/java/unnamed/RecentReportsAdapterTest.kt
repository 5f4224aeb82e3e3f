package unnamed

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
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

    private fun list(reports: ArrayList<CrowdReport>, clicked: MutableList<CrowdReport>) =
        RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = RecentReportsAdapter(ctx, reports, object : RecentReportsAdapter.OnReportClickListener {
                override fun onReportClicked(report: CrowdReport) { clicked += report }
            })
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 2000)
        }

    private fun text(row: View, id: Int) = row.findViewById<AppCompatTextView>(id).text.toString()

    @Test
    fun showsATitleThenOneRowAReportAndPassesReportClicks() {
        val clicked = ArrayList<CrowdReport>()
        assertEquals(0, list(ArrayList(), clicked).childCount)

        val here = SearchResult("Qui", LatLng(45.0, 9.0), true)
        val stazione = SearchResult("Stazione", LatLng(45.0, 9.0), false)
        val municipio = SearchResult("Municipio", LatLng(45.0, 9.021), false)
        val first = CrowdReport(here, municipio)
        val second = CrowdReport(stazione, municipio)
        val rv = list(arrayListOf(first, second), clicked)
        assertEquals(3, rv.childCount)
        assertEquals(ctx.getString(R.string.recent_crowd_reports), (rv.getChildAt(0) as android.widget.TextView).text.toString())
        assertEquals(ctx.getString(R.string.your_position), text(rv.getChildAt(1), R.id.tv_from_value))
        assertEquals("Municipio", text(rv.getChildAt(1), R.id.tv_to_value))
        assertEquals("Stazione", text(rv.getChildAt(2), R.id.tv_from_value))

        rv.getChildAt(0).performClick()
        assertEquals(emptyList<CrowdReport>(), clicked)
        rv.getChildAt(2).performClick()
        rv.getChildAt(1).performClick()
        assertEquals(listOf(second, first), clicked)
    }
}
