/*
 * Corredor del arranque (la parte del anfitrión): con el servidor simulado en marcha, Robolectric
 * abre MainActivity como la abre el lanzador de un teléfono, imprime los textos de la pantalla y
 * guarda una captura en PNG.
 */
package com.pelnenia.chatnegociobot.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenia.chatnegociobot.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {

    @Test
    fun abrirLaApp() {
        ServidorSimulado.compartido.reiniciar()
        val lanzador = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val actividad = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup().get()
        val raiz = actividad.window.decorView
        fun imprimir(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) println(v.text.ifEmpty { v.hint ?: "" })
            if (v is ViewGroup) (0 until v.childCount).forEach { imprimir(v.getChildAt(it)) }
        }
        imprimir(raiz)
        val captura = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(captura))
        val png = File("target/arranque/main_activity.png").absoluteFile.apply { parentFile.mkdirs() }
        png.outputStream().use { captura.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: $png")
    }
}
