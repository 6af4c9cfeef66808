/*
 * Gives a bidding unit what it needs to build a bid: the context, the settings and advertId, plus
 * appenders that each write one section into a shared JSONStringer and return it, so calls can be
 * chained. The floor price can be read, read as text or replaced.
 */
package com.cleversolutions.ads.bidding

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import org.json.JSONStringer

/**
 * A bid request for one unit: each append writes its part of the request's JSON.
 */
interface BidRequest {
    val context: Context
    val adSettings: AdsSettings
    val advertId: String

    fun appendAppInfo(source: JSONStringer): JSONStringer
    fun appendBodyInfo(source: JSONStringer): JSONStringer
    fun appendDeviceInfo(source: JSONStringer): JSONStringer
    fun appendImpInfo(source: JSONStringer): JSONStringer
    fun appendRegsInfo(source: JSONStringer): JSONStringer
    fun appendScreenSizeDP(source: JSONStringer): JSONStringer
    fun appendUserInfo(source: JSONStringer): JSONStringer
    fun getFloor(): Double
    fun setFloor(floor: Double)
    fun getFloorStr(): String
    fun isValidUserIP(): Boolean
}
