/*
 * Shows a fixed list of RadioStation entries as radio_item rows and forwards taps to an
 * OnRadioClickListener. Each holder looks up its three child views once. onBindViewHolder fills
 * those views for a given position and attaches a click handler that captures that position's
 * station. The list is never changed, so getItemCount always matches its size.
 */
package com.welrimex.wilsoft

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RadioAdapter(private val radioStations: List<RadioStation>, private val listener: OnRadioClickListener) :
    RecyclerView.Adapter<RadioAdapter.RadioViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.radio_item, parent, false)
        return RadioViewHolder(view)
    }

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {
        val radioStation = radioStations[position]
        holder.radioName.text = radioStation.name
        holder.radioImage.setImageResource(radioStation.image)
        holder.radioDescription.text = radioStation.description

        // The handler is replaced on every bind, so a recycled row reports the station it
        // currently shows.
        holder.view.setOnClickListener {
            listener.onRadioClick(radioStation)
        }
    }

    override fun getItemCount(): Int {
        return radioStations.size
    }

    /**
     * The findViewById lookups run once per holder, not on every bind.
     */
    class RadioViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val radioName: TextView = view.findViewById(R.id.radio_name)
        val radioDescription: TextView = view.findViewById(R.id.radio_description)
        val radioImage: ImageView = view.findViewById(R.id.radio_image)
    }
}
