/*
 * Holds two parallel lists in which infos[i] and units[i] describe the same entry, with a null
 * unit where none exists yet. Both lists are read-only from outside.
 */
package app.mediation

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationUnit

class MediationDataSet(
    infos: List<MediationInfo> = emptyList(),
    units: List<MediationUnit?> = emptyList()
) {
    var infos: List<MediationInfo> = infos
        private set
    var units: List<MediationUnit?> = units
        private set

    /**
     * Returns the position of the first info whose identifier equals the status identifier, or -1
     * if there is none.
     */
    fun indexOf(status: AdStatusHandler): Int {
        val id = status.identifier
        val pos = infos.indexOfFirst { it.identifier == id }
        if (pos == -1 || infos[pos].identifier != id) return -1
        return pos
    }
}
