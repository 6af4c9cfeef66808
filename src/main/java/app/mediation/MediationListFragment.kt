/*
 * Shows one ad type's mediation list, chosen by the ordinal stored under "adType" in the fragment
 * arguments, and has buttons to load, show and, for banners, hide that ad. onCreate sets the
 * adapter's ad type and caches its flag. onCreateView wires the buttons, the empty view, the
 * last-event text, the list and the banner-only size spinner, then registers the adapter for
 * status changes, and onDestroyView unregisters it. Each onResume refreshes the last-event text
 * and reloads the list.
 */
package app.mediation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.testsuit.CASTestActivity
import com.cleversolutions.ads.testsuit.R

class MediationListFragment : Fragment(), View.OnClickListener {

    /**
     * One adapter lives for the whole fragment and outlives its views, so every new view
     * reattaches it and its empty view.
     */
    private val adapter = MediationAdapter2()
    private var activeInfo: AdEventListener? = null
    private var adFlags = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            // The stored value is an index into AdType.values(), so it has to be written from
            // ordinal; without arguments the adapter stays at AdType.None.
            adapter.setAdType(AdType.values()[it.getInt("adType")])
        }
        // Computed after the ad type is set, so it matches the arguments; onClick dispatches on
        // this flag.
        adFlags = adapter.getAdType().toFlag()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_mediation_list, container, false)
        view.findViewById<Button>(R.id.loadAction).setOnClickListener(this)
        view.findViewById<Button>(R.id.showAction).setOnClickListener(this)
        adapter.setEmptyView(view.findViewById(R.id.emptyMediation))
        val info = view.findViewById<TextView>(R.id.lastActiveInfo)
        val context = requireContext()
        // Rebuilt with each view so that it writes into the current TextView.
        activeInfo = AdEventListener(context, adapter.getAdType(), info)
        val list = view.findViewById<RecyclerView>(R.id.list)
        if (list != null) {
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = adapter
        }
        if (adapter.getAdType() == AdType.Banner) {
            // Syncs the adapter with the shared banner size before the spinner is set, so the
            // spinner's first selection matches adSize and does not reload.
            adapter.setAdSize(CASTestActivity.getBannerSize())
            view.findViewById<Button>(R.id.hideAction)?.apply {
                visibility = View.VISIBLE
                setOnClickListener(this@MediationListFragment)
            }
            view.findViewById<AppCompatSpinner>(R.id.bannerSize)?.apply {
                visibility = View.VISIBLE
                adapter = ArrayAdapter(
                    requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    arrayOf(
                        "Standard",
                        "Adaptive",
                        "Leaderboard",
                        "MREC",
                        "Thin"
                    )
                )
                setSelection(this@MediationListFragment.adapter.getSizeIndex(), true)
                // The listener may change adSize and reload the list.
                onItemSelectedListener = this@MediationListFragment.adapter.createSpinnerListener()
            }
        }
        // Registration here is paired with the removal in onDestroyView, so a destroyed view's
        // adapter stops receiving status events.
        CASTestActivity.getManager()
            ?.onStatusChanged?.add(adapter)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        CASTestActivity.getManager()
            ?.onStatusChanged?.remove(adapter)
    }

    override fun onResume() {
        super.onResume()
        activeInfo?.loadLastInfo()
        // The list is fetched again on every resume, so units loaded while another page was
        // current show up.
        adapter.reload()
    }

    // Ad type flags: 1 - banner, 2 - interstitial, 4 - rewarded
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.loadAction -> when (adFlags) {
                1 -> {
                    CASTestActivity.getBannerView()?.loadNextAd()
                }
                2 -> {
                    CASTestActivity.getManager()?.loadInterstitial()
                }
                4 -> {
                    CASTestActivity.getManager()?.loadRewardedAd()
                }
            }
            R.id.showAction -> when (adFlags) {
                1 -> {
                    // For banners, show only makes the shared banner view visible; loading is a
                    // separate step.
                    CASTestActivity.getBannerView()?.visibility = View.VISIBLE
                }
                2 -> {
                    CASTestActivity.getManager()?.showInterstitial(
                        requireActivity(),
                        activeInfo?.markRequested()
                    )
                }
                4 -> {
                    CASTestActivity.getManager()?.showRewardedAd(
                        requireActivity(),
                        activeInfo?.markRequested()
                    )
                }
            }
            // Hiding applies only to banners, the only type whose layout shows this button.
            R.id.hideAction -> if (adFlags == 1) {
                CASTestActivity.getBannerView()?.visibility = View.GONE
            }
        }
    }
}
