package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * A network's settings JSON object.
 */
class MediationSettings(json: String) : JSONObject(json)
