/*
 * ArrayAdapter that shows the given strings in the platform's simple list item layout, forcing
 * each row onto one line with an ellipsis at the end.
 */
package com.pelnenia.chatnegociobot

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ShortcodesArrayAdapter(activity: MensajesClienteActivity, mensajesArray: List<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, mensajesArray)
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // The cast holds because the root of simple_list_item_1 is a TextView.
        val tv = view as TextView
        tv.setSingleLine(true)
        tv.ellipsize = TextUtils.TruncateAt.END
        return tv
    }
}
