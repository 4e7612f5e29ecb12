/*
 * Clickable span that opens a URLSpan's target with ACTION_VIEW, turning paths beginning with "/"
 * into absolute HTTPS URLs on a fixed base host.
 */
package com.pelnenia.chatnegociobot

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

class UrlClickableSpan(private val span: URLSpan) : ClickableSpan() {
    override fun onClick(widget: View) {
        // A null url makes !! throw inside the click handler.
        var url = span.url!!
        if (url.startsWith("/")) {
            // Es una ruta relativa, anteponemos el dominio base
            url = "https://app.example$url"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        widget.context.startActivity(intent)
    }
}
