/*
 * Callbacks that an agent's owner gets when the agent loads, fails to load or changes status.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

interface MediationAgentListener {
    fun onLoaded(agent: MediationAgent)
    fun onFailedToLoad(agent: MediationAgent)
    fun onAgentStatusChanged(agent: MediationAgent)
}
