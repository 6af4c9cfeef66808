package com.cleversolutions.internal

/**
 * State of the mediation's adapters, kept by MediationManager2.
 */
internal class AdapterState
