/*
 * Builds a settings screen that edits the global CAS settings and the test manager's per-format
 * enabled flags. onCreateView inflates the layout and fills each control from the current values
 * before attaching this fragment or a nested listener, so only later changes are written back. A
 * separate block handed to CASHandler.main fills the three enable switches from the manager. The
 * interval fields and the two spinners each have their own nested listener, and spinner positions
 * stand for setting values.
 */
package app.mediation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.testsuit.CASTestActivity
import com.cleversolutions.ads.testsuit.R
import com.cleversolutions.basement.CASHandler

class CasMenuFragment : Fragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Maps each switch id to one setting. The enable switches change nothing when
     * CASTestActivity.getManager() returns null, and any other id is ignored.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when(buttonView?.id) {
            R.id.switchDebugMode -> {
                CAS.settings.debugMode = isChecked
            }
            R.id.switchMute -> {
                CAS.settings.mutedAdSounds = isChecked
            }
            R.id.switchBannerEnabled -> {
                @Suppress("DEPRECATION")
                CASTestActivity.getManager()?.setEnabled(AdType.Banner, isChecked)
            }
            R.id.switchInterEnabled -> {
                @Suppress("DEPRECATION")
                CASTestActivity.getManager()?.setEnabled(AdType.Interstitial, isChecked)
            }
            R.id.switchRewardedEnabled -> {
                @Suppress("DEPRECATION")
                CASTestActivity.getManager()?.setEnabled(AdType.Rewarded, isChecked)
            }
        }
    }

    /**
     * Only the exit button is handled; it finishes the host activity if the fragment is still
     * attached to one.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.exitApp) {
            this@CasMenuFragment.activity?.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_casmenu, container, false)
        view.findViewById<SwitchCompat>(R.id.switchDebugMode)?.run {
            // The value is set before the listener is attached, so filling the switch does not
            // call onCheckedChanged and write the same value back.
            isChecked = CAS.settings.debugMode
            setOnCheckedChangeListener(this@CasMenuFragment)
        }
        view.findViewById<SwitchCompat>(R.id.switchMute)?.run {
            isChecked = CAS.settings.mutedAdSounds
            setOnCheckedChangeListener(this@CasMenuFragment)
        }
        view.findViewById<Button>(R.id.exitApp)?.run {
            setOnClickListener(this@CasMenuFragment)
        }
        view.findViewById<EditText>(R.id.editBannerRefresh)?.run {
            setText(CAS.settings.bannerRefreshInterval.toString())
            // The boolean picks the setting: false edits the banner refresh interval, and true
            // edits the interstitial interval.
            addTextChangedListener(IntervalTextWatcher(this, false))
        }
        view.findViewById<EditText>(R.id.editInterInterval)?.run {
            setText(CAS.settings.interstitialInterval.toString())
            addTextChangedListener(IntervalTextWatcher(this, true))
        }
        view.findViewById<AppCompatSpinner>(R.id.bannerSize)?.run {
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf("Standard", "Adaptive", "Smart", "Leaderboard", "MREC")
            )
            val listener = BannerSizeListener()
            // The spinner is moved to the current banner size before its listener is assigned, so
            // the selection call runs with no listener attached.
            setSelection(listener.getSizeIndex(), true)
            onItemSelectedListener = listener
        }
        view.findViewById<AppCompatSpinner>(R.id.managerMode)?.run {
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf(
                    "FastestRequests",
                    "FastRequests",
                    "Optimal",
                    "HighPerformance",
                    "HighestPerformance",
                    "Manual"
                )
            )
            // The loading mode is used directly as the spinner position, so the array above must
            // list the modes in the order of their numeric values, e.g. Optimal at index 2.
            setSelection(CAS.settings.loadingMode)
            onItemSelectedListener = ManagerModeListener()
        }
        // The enable switches are filled in this separate block passed to CASHandler.main with
        // 1000, not alongside the other controls.
        CASHandler.main(1000) {
            switchSync(view)
        }
        return view
    }

    private fun switchSync(root: View) {
        root.findViewById<SwitchCompat>(R.id.switchBannerEnabled)?.run {
            // Because of the comparison with true, a missing manager shows the switch as off.
            isChecked = CASTestActivity.getManager()?.isEnabled(AdType.Banner) == true
            setOnCheckedChangeListener(this@CasMenuFragment)
        }
        root.findViewById<SwitchCompat>(R.id.switchInterEnabled)?.run {
            isChecked = CASTestActivity.getManager()?.isEnabled(AdType.Interstitial) == true
            setOnCheckedChangeListener(this@CasMenuFragment)
        }
        root.findViewById<SwitchCompat>(R.id.switchRewardedEnabled)?.run {
            isChecked = CASTestActivity.getManager()?.isEnabled(AdType.Rewarded) == true
            setOnCheckedChangeListener(this@CasMenuFragment)
        }
    }

    private class IntervalTextWatcher(
        private val editText: EditText,
        private val interstitial: Boolean
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable?) {
            try {
                // Reads the field itself rather than s. An empty field, or a value beyond Int
                // range such as 3000000000, throws in toInt and leaves the setting unchanged,
                // while "30" sets 30.
                val interval = editText.text.toString().toInt()
                if (interstitial)
                    CAS.settings.interstitialInterval = interval
                else
                    CAS.settings.bannerRefreshInterval = interval
            } catch (e: Throwable) {
                // Input that is not a number is ignored
            }
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private class BannerSizeListener : AdapterView.OnItemSelectedListener {

        /**
         * Gives the spinner position for the banner's current size: adaptive is 1, leaderboard 3
         * and medium rectangle 4. Any other size, or no banner view, gives 0.
         */
        fun getSizeIndex(): Int {
            val size = CASTestActivity.getBannerView()?.size
            if (size != null) {
                if (size.isAdaptive) return 1
                if (size == AdSize.LEADERBOARD) return 3
                if (size == AdSize.MEDIUM_RECTANGLE) return 4
            }
            return 0
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Adaptive and smart sizes need a context, so without a parent every position is
            // ignored.
            val ctx = parent?.context ?: return
            // Positions follow the spinner array: 0 Standard, 1 Adaptive, 2 Smart, 3 Leaderboard,
            // 4 MREC. The size is set only when a banner view exists.
            CASTestActivity.getBannerView()?.size = when (position) {
                3 -> AdSize.LEADERBOARD
                4 -> AdSize.MEDIUM_RECTANGLE
                1 -> AdSize.getAdaptiveBannerInScreen(ctx)
                2 -> AdSize.getSmartBanner(ctx)
                else -> AdSize.BANNER
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private class ManagerModeListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The position is stored unchanged as the loading mode; for example, the fifth item,
            // HighestPerformance, sets 4.
            CAS.settings.loadingMode = position
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
