/*
 * Callback for a tapped station; MainActivity implements it.
 */
package com.welrimex.wilsoft

interface OnRadioClickListener {
    fun onRadioClick(station: RadioStation)
}
