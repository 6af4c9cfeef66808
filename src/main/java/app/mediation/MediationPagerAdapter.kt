/*
 * Pages the mediation screen: position 0 holds the general menu fragment, and positions 1 to 3
 * hold list fragments for Banner, Interstitial and Rewarded ads. createPage passes each page its
 * ad type as an ordinal under "adType", the key MediationListFragment.onCreate reads.
 */
package app.mediation

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cleversolutions.ads.AdType

class MediationPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> "General"
        1 -> "Banner"
        2 -> "Inter"
        3 -> "Reward"
        else -> "0"
    }

    override fun getCount() = 4

    override fun getItem(position: Int): Fragment = when (position) {
        1 -> createPage(AdType.Banner)
        2 -> createPage(AdType.Interstitial)
        3 -> createPage(AdType.Rewarded)
        else -> CasMenuFragment()
    }

    private fun createPage(adType: AdType): Fragment {
        return MediationListFragment().apply {
            arguments = Bundle().apply {
                putInt("adType", adType.ordinal)
            }
        }
    }

}
