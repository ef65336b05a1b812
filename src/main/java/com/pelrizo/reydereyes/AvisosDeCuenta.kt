/*
 * Adapts a callback so each Cuenta.Noticia reaches MainActivity.notificar.
 */
package com.pelrizo.reydereyes

internal class AvisosDeCuenta(private val receiver: MainActivity) :
  (Cuenta.Noticia) -> Unit {
  override fun invoke(noticia: Cuenta.Noticia) {
    receiver.notificar(noticia)
  }
}
