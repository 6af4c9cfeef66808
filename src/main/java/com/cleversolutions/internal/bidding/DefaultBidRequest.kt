/*
 * Builds the JSON sections of a bid request from app, device, privacy and targeting state. Each
 * append method writes its keys into the given JSONStringer and returns that same stringer for
 * chaining. Values come from ClientInfo, the global CAS settings and targeting options, and the
 * Context's resources. requestBid stores the floor, sends the request through the base class and
 * then passes this request to the unit, so the floor must be stored before the send.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.InternalLog
import com.cleversolutions.internal.mediation.BidRequestBase
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.ads.mediation.MediationUnit
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONStringer

/**
 * Default bid request.
 */
internal class DefaultBidRequest(
    override val context: Context
) : BidRequestBase(), BidRequest {

    /**
     * Bid floor read by appendImpInfo and getFloorStr; it stays 0.0 until setFloor or requestBid
     * stores a value.
     */
    private var floor = 0.0

    /**
     * Starts empty with zero width, which getDisplayMetrics treats as the sign that real metrics
     * have not been loaded yet.
     */
    private var displayMetrics = DisplayMetrics()

    override fun appendAppInfo(source: JSONStringer): JSONStringer {
        val bundle = context.applicationContext.packageName
        source.key("bundle").value(bundle)
        source.key("storeurl").value("https://play.google.com/store/apps/details?id=$bundle")
        source.key("privacypolicy").value(1)

        if (ClientInfo.appName.isNotEmpty()) {
            source.key("name").value(ClientInfo.appName)
        }
        if (ClientInfo.appVersion.isNotEmpty()) {
            source.key("ver").value(ClientInfo.appVersion)
        }
        return source
    }

    override fun appendBodyInfo(source: JSONStringer): JSONStringer {
        source.key("cur").array()
            .value("USD")
            .endArray()
        source.key("tmax").value(2000)

        // Comparing with true treats a null testMode the same as false, so in both cases the test
        // flag is left out.
        if (MediationManager2.testMode == true) {
            source.key("test").value(1)
        }
        return source
    }

    /**
     * Append information about device
     */
    override fun appendDeviceInfo(source: JSONStringer): JSONStringer {
        // The geo object is opened and closed here even when neither location nor country is
        // known, so it can be written empty.
        source.key("geo").`object`()
        val location = CAS.targetingOptions.location
        if (location != null) {
            source.key("lat").value(location.latitude)
            source.key("lon").value(location.longitude)
            source.key("accuracy").value(location.accuracy)
            source.key("type").value(1)
        }
        if (ClientInfo.country.isNotEmpty()) {
            source.key("country").value(ClientInfo.country)
        }
        source.endObject()

        source.key("ua").value(ClientInfo.userAgent)
        source.key("dnt").value(0)
        if (ClientInfo.limitAdTracking)
            source.key("lmt").value(1)
        else
            source.key("lmt").value(0)
        source.key("ip").value(ClientInfo.ip)
        // The ifa key is left out entirely when no advertising ID is known.
        if (advertId.isNotEmpty())
            source.key("ifa").value(advertId)
        source.key("devicetype").value(ClientInfo.deviceType)
        source.key("make").value(Build.BRAND)
        source.key("model").value(Build.MODEL)
        source.key("os").value("Android")
        source.key("osv").value(Build.VERSION.RELEASE)
        source.key("language").value(Locale.getDefault().language)
        source.key("carrier").value(ClientInfo.carrier)
        source.key("connectiontype").value(ClientInfo.connectionType(context))

        val dm = getDisplayMetrics()
        source.key("w").value(dm.widthPixels)
        source.key("h").value(dm.heightPixels)
        return source
    }

    /**
     * Append information about Ad Request
     */
    override fun appendImpInfo(source: JSONStringer): JSONStringer {
        source.key("bidfloor").value(getFloor())
        source.key("bidfloorcur").value("USD")
        source.key("secure").value(ClientInfo.secure)
        return source
    }

    /**
     * Append information about rights and Laws
     */
    override fun appendRegsInfo(source: JSONStringer): JSONStringer {
        // Only taggedAudience values 1 and 2 write a coppa key; any other value leaves it out.
        when (adSettings.taggedAudience) {
            1 ->
                source.key("coppa").value(1)
            2 ->
                source.key("coppa").value(0)
        }
        source.key("ext").`object`()
        if (adSettings.userConsent != 0) {
            source.key("gdpr").value(1)
        }

        // The key is written before the when, and every branch writes exactly one value, so the
        // key never stays without a value; status 0 or any unlisted status falls to the default
        // string.
        source.key("us_privacy")
        when (adSettings.ccpaStatus) {
            1 -> source.value("1YY-")
            2 -> source.value("1YN-")
            else -> source.value("1---")
        }
        source.endObject()
        return source
    }

    /**
     * Append device screen size in dp.
     */
    override fun appendScreenSizeDP(source: JSONStringer): JSONStringer {
        val dm = getDisplayMetrics()
        // Guards against dividing by zero; for example, a width of 1080 px at density 2.75 gives
        // 392.7, which rounds to 393 dp.
        if (dm.density > 0) {
            source.key("w").value((dm.widthPixels / dm.density).roundToInt())
            source.key("h").value((dm.heightPixels / dm.density).roundToInt())
        }
        return source
    }

    /**
     * Append information about User Targeting
     */
    override fun appendUserInfo(source: JSONStringer): JSONStringer {
        val targeting = CAS.targetingOptions
        if (targeting.gender == 1) {
            source.key("gender").value("M")
        } else if (targeting.gender == 2) {
            source.key("gender").value("F")
        }
        val age = targeting.age
        // Year of birth is the current calendar year minus age, so an age of 30 subtracts 30; a
        // zero or negative age writes no yob key.
        if (age > 0) {
            runCatching {
                source.key("yob").value(Calendar.getInstance().get(Calendar.YEAR) - age)
            }.onFailure {
                InternalLog.log("Calculate User year of birth failed", it)
            }
        }
        source.key("ext").`object`()
        // Consent 1 writes 1 and consent 2 writes 0; any other value leaves the ext object empty.
        when (adSettings.userConsent) {
            1 -> source.key("consent").value(1)
            2 -> source.key("consent").value(0)
        }
        source.endObject()
        return source
    }

    override val adSettings: AdsSettings
        get() = CAS.settings

    override val advertId
        get() = ClientInfo.advertId

    override fun getFloor() = floor

    override fun setFloor(floor: Double) {
        this.floor = floor
    }

    override fun getFloorStr(): String {
        // English symbols and at most two decimals, so 0.256 gives 0.26 and 2.0 gives 2.
        val df = DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        return df.format(getFloor())
    }

    override fun isValidUserIP() = ClientInfo.ip.isNotEmpty()

    /**
     * Loads metrics from resources only while the cached width is zero; if loading fails, the
     * empty metrics are kept and the load is tried again on the next call.
     */
    private fun getDisplayMetrics(): DisplayMetrics {
        // Try to get DisplayMetrics
        if (displayMetrics.widthPixels == 0) {
            runCatching {
                displayMetrics = context.resources.displayMetrics
            }.onFailure {
                InternalLog.log("Get display metrics failed", it)
            }
        }
        return displayMetrics
    }

    fun requestBid(unit: BiddingUnit, floor: Double) {
        setFloor(floor)
        // Throws ClassCastException if the unit is not a MediationUnit; the floor is stored above
        // so that any step reading getFloor afterwards sees it.
        sendBidRequest(unit as MediationUnit, 5)
        unit.bid(this)
    }
}
