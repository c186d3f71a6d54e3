package com.welrimex.wilsoft

/**
 * One station of the grid: image is a drawable resource id.
 */
data class RadioStation(val name: String, val url: String, val image: Int, val description: String)
