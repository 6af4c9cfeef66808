/*
 * Lists a single ad type's mediation units for the current ad size as a RecyclerView: a "Bidding
 * AdUnits" header row, the bidding units, a "Waterfall AdUnits" header row, then the waterfall
 * units. reload asks loadItems for both data sets, then swaps them in and refreshes the list and
 * empty view on the main thread. As an AdStatusListener, a status change for this ad type redraws
 * the matching row, and an unknown unit triggers a full reload. The spinner listener changes
 * adSize and reloads, so setAdType must come before the first reload because loadItems reads both
 * fields.
 */
package app.mediation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.testsuit.CASTestActivity
import com.cleversolutions.ads.testsuit.R
import com.cleversolutions.basement.CASHandler

class MediationAdapter2 : RecyclerView.Adapter<MediationUnitViewHolder>(), AdStatusListener {

    /**
     * Both data sets are replaced whole by reload and never edited in place, so row positions
     * derived from their sizes stay consistent between swaps.
     */
    private var waterfallList: MediationDataSet = MediationDataSet()
    private var biddingList: MediationDataSet = MediationDataSet()
    private var adSize = CASTestActivity.getBannerSize()
    private var emptyView: View? = null
    private var adType: AdType = AdType.None

    fun setEmptyView(view: View?) {
        emptyView = view
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun setAdType(type: AdType) {
        adType = type
    }

    fun getEmptyView(): View? {
        return emptyView
    }

    /**
     * Reads the shared banner size, not adSize, and returns the spinner position that
     * BannerSizeListener maps back to the same size; inline is tested before the fixed sizes, and
     * any unmatched size falls to 0, the standard banner.
     */
    fun getSizeIndex(): Int {
        val size = CASTestActivity.getBannerSize()
        return when {
            size.isAdaptive -> 1
            size.isInline -> 4
            size == AdSize.LEADERBOARD -> 2
            size == AdSize.MEDIUM_RECTANGLE -> 3
            else -> 0
        }
    }

    fun getAdSize(): AdSize {
        return adSize
    }

    fun getAdType(): AdType {
        return adType
    }

    fun reload() {
        val waterfall = loadItems(false)
        val bidding = loadItems(true)
        // The data sets are loaded on the calling thread, but swapped, and the view and adapter
        // touched, only on the main thread.
        CASHandler.main {
            waterfallList = waterfall
            biddingList = bidding
            getEmptyView()?.apply {
                // The empty view shows only when both lists are empty; the two header rows are
                // still counted.
                visibility = if (isEmpty()) View.VISIBLE else View.GONE
            }
            notifyDataSetChanged()
        }
    }

    /**
     * The two header rows are always counted, so an empty adapter still reports 2 items.
     */
    override fun getItemCount(): Int = biddingList.infos.size + waterfallList.infos.size + 2

    override fun getItemViewType(position: Int): Int {
        // View type 1 marks the two header rows and 0 marks unit rows; onCreateViewHolder picks
        // the layout from this.
        return if (position == 0 || position == biddingList.infos.size + 1) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediationUnitViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            if (viewType == 0) R.layout.fragment_mediation_item else R.layout.fragment_mediation_header,
            parent,
            false
        )
        return MediationUnitViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediationUnitViewHolder, position: Int) {
        if (position == 0) {
            holder.setTitle("Bidding AdUnits")
        } else if (position == biddingList.infos.size + 1) {
            holder.setTitle("Waterfall AdUnits")
        } else {
            // With 2 bidding and 3 waterfall units, positions 1 and 2 bind bidding indexes 0 and
            // 1, position 3 is the second header, and position 4 binds waterfall index 4 - 2 - 2 =
            // 0.
            if (position < biddingList.infos.size + 1) {
                holder.bind(biddingList, position - 1)
            } else {
                holder.bind(waterfallList, position - 2 - biddingList.infos.size)
            }
        }
    }

    override fun onAdStatusChanged(status: AdStatusHandler) {
        // Managers share status events across ad types, so events for other types are dropped.
        if (status.adType != adType) return
        var position = biddingList.indexOf(status)
        if (position > -1) position++
        else {
            position = waterfallList.indexOf(status)
            // Inverts the layout in onBindViewHolder: with 2 bidding units, waterfall index 1
            // becomes row 1 + 2 + 2 = 5.
            if (position > -1) position += 2 + biddingList.infos.size
        }
        if (position < 0) {
            // A unit found in neither list means the shown data sets are out of date, so both are
            // fetched again.
            reload()
        } else {
            CASHandler.main {
                notifyItemChanged(position)
            }
        }
    }

    private fun loadItems(isBidding: Boolean): MediationDataSet {
        // A missing manager or no controller for the type and size yields an empty data set
        // instead of failing.
        return CASTestActivity.getManager()?.getInternalRef(adType, isBidding, adSize)?.let {
            MediationDataSet(it.first, it.second)
        } ?: MediationDataSet()
    }

    private fun isEmpty(): Boolean {
        return biddingList.infos.isEmpty() && waterfallList.infos.isEmpty()
    }

    fun createSpinnerListener(): AdapterView.OnItemSelectedListener {
        return BannerSizeListener()
    }

    private inner class BannerSizeListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            if (parent == null) return
            val size = when (position) {
                1 -> {
                    // An already adaptive size keeps the current selection without rebuilding the
                    // size, so no reload happens.
                    if (adSize.isAdaptive) return
                    AdSize.getAdaptiveBannerInScreen(parent.context)
                }
                2 -> AdSize.LEADERBOARD
                3 -> AdSize.MEDIUM_RECTANGLE
                // Uses the width of the screen-fitting adaptive banner for the inline banner.
                4 -> AdSize.getInlineBanner(AdSize.getAdaptiveBannerInScreen(parent.context).width, 32)
                else -> AdSize.BANNER
            }
            // A selection that resolves to the current size does nothing, which avoids a second
            // reload when the spinner reports a selection that matches adSize.
            if (size != adSize) {
                adSize = size
                reload()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // do nothing
        }
    }

}
