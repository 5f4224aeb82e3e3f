package it.fenvivo.generic.model.planner

/**
 * A point in degrees.
 */
data class LatLng(val latitude: Double, val longitude: Double)
