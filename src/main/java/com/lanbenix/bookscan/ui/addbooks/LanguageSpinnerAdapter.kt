package com.lanbenix.bookscan.ui.addbooks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.util.LanguagePackManager

class LanguageSpinnerAdapter(
    languages: List<LanguagePackManager.Language>,
    context: Context, resId: Int
) : ArrayAdapter<LanguagePackManager.Language>(context, resId, languages) {
    /**
     * Closed and drop-down rows share one layout, so both delegate to createView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        createView(position, convertView, parent)
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        createView(position, convertView, parent)
    private fun createView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_language_spinner, parent, false)
        val lang = getItem(position)!!
        view.findViewById<TextView>(R.id.tv_language_name).text = lang.displayName
        // flagDrawable is a drawable resource name. The lookup returns 0 when no such drawable
        // exists, and then the row shows no flag, not one that a recycled row still holds.
        val resId = context.resources.getIdentifier(lang.flagDrawable, "drawable", context.packageName)
        view.findViewById<ImageView>(R.id.iv_flag).setImageResource(resId)
        return view
    }
}
