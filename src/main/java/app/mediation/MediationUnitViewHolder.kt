/*
 * Draws one row of the mediation list. bind reads the info and unit at a position, colours the row
 * by the unit's status, and fills a title line and a description line. Tapping the row toggles
 * ignore mode on the unit that was bound last.
 */
package app.mediation

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.ads.testsuit.R

class MediationUnitViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val contentView: TextView = view.findViewById(R.id.content)
    private val descriptionView: TextView = view.findViewById(R.id.description)
    private var unit: MediationUnit? = null

    init {
        view.setOnClickListener(this)
    }

    /**
     * A Pending or null unit is blue, and Skipped, Not supported or Awake is orange. Any other
     * status is green when an ad is cached and red otherwise.
     */
    private fun getStatusColor(): Int {
        unit?.run {
            when (status) {
                "Pending" -> return Color.argb(255, 179, 229, 255) // blue
                "Skipped", "Not supported", "Awake" -> {
                    return Color.argb(255, 255, 224, 178) // orange
                }
            }
            if (isAdCached) return Color.argb(255, 165, 214, 167) // green
            return Color.argb(255, 239, 154, 154) // red
        }
        return Color.argb(255, 179, 229, 255) // blue
    }

    /**
     * Both lists are indexed with the same position, so units must be at least as long as infos.
     */
    fun bind(data: MediationDataSet, position: Int) {
        val info = data.infos[position]
        val unit = data.units[position]
        this.unit = unit
        itemView.setBackgroundColor(getStatusColor())

        val title = StringBuilder()
        // For example, position 2 with identifier X and lvl 3 gives "3. X lvl3 - ". A lvl of 0 is
        // left out.
        title.append(position + 1).append(". ").append(info.identifier)
        if (info.lvl != 0)
            title.append(" lvl").append(info.lvl)
        title.append(" - ")
        title.append(if (unit != null) {
            when (unit.priceAccuracy) {
                0 -> title.append("Floor:$")
                1 -> title.append("Bid:$")
            }
            String.format(": %.4f. ", unit.cpm)
        } else "Pending")
        contentView.text = title.toString()

        descriptionView.text = unit?.run {
            val description = StringBuilder()
            if (!identifier.startsWith(network))
                description.append(network)
            description.append('v').append(versionInfo)
            description.append(' ')
            if (status.isNotEmpty()) {
                description.append(" ").append(status)
            }
            // Line breaks in the error are removed so the description stays on one line; a null
            // unit leaves the description empty.
            description.append(error.replace("\n", ""))
            description.toString()
        } ?: ""
    }

    fun setTitle(text: String) {
        contentView.text = text
    }

    override fun onClick(v: View) {
        unit?.toggleIgnoreMode()
    }

    override fun toString(): String {
        return super.toString() + " '" + contentView.text + "'"
    }
}
