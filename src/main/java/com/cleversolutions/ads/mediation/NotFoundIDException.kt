/*
 * Exception whose message names a field missing from the settings.
 */
package com.cleversolutions.ads.mediation

class NotFoundIDException(field: String) : Exception("Not found $field in settings")
