/*
 * Lists recent crowd reports in a RecyclerView, with a title row on top. Position 0 is always the
 * title, and each later position maps to the report one index earlier. When there are no reports
 * the list shows nothing, not even the title. Tapping a report row passes that report to the
 * optional listener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.tep.R

internal class RecentReportsAdapter(
    private val context: Context,
    private val reports: ArrayList<CrowdReport>,
    private val listener: OnReportClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * With 3 reports this returns 4, the title plus one row each. With no reports it returns 0, so
     * the title is hidden too.
     */
    override fun getItemCount(): Int {
        if (!reports.isEmpty()) {
            return reports.size + 1
        }

        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        val itemViewType = holder.itemViewType

        if (itemViewType == TYPE_REPORT) {
            // The first row is the title, so reports start at position 1
            val report = reports[index - 1]
            holder as ReportViewHolder

            // An endpoint marked as the user's position shows the localized "your position" label
            // instead of its name, both for from and for to.
            holder.fromValue.text =
                if (report.getFrom().isUserPosition()) context.getString(R.string.your_position) else report.getFrom()
                    .getName()
            holder.toValue.text =
                if (report.getTo().isUserPosition()) context.getString(R.string.your_position) else report.getTo()
                    .getName()

            holder.itemView.setOnClickListener {
                listener?.onReportClicked(report)
            }
        } else {
            // Title rows get no click action.
            holder.itemView.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val itemView: View

        return if (type == TYPE_REPORT) {
            itemView = LayoutInflater.from(context).inflate(
                R.layout.layout_recent_crowd_report_list_item, viewGroup, false)

            ReportViewHolder(itemView)
        } else {
            itemView = LayoutInflater.from(context).inflate(
                R.layout.layout_title_recent_crowd_reports, viewGroup, false)

            TitleViewHolder(itemView)
        }

    }

    /**
     * This is the only place the title position is decided, and onBindViewHolder's index - 1
     * depends on it staying at 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_TITLE else TYPE_REPORT
    }

    internal inner class ReportViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fromValue: AppCompatTextView = view.findViewById(ViewIds.tv_from_value)
        val toValue: AppCompatTextView = view.findViewById(ViewIds.tv_to_value)
    }

    internal class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        private const val TYPE_REPORT = 104
        private const val TYPE_TITLE = 11
    }

    interface OnReportClickListener {

        fun onReportClicked(report: CrowdReport)

    }
}
