/*
 * Function object forwarding each closing reason string to MainActivity.cerrado.
 */
package com.pelrizo.reydereyes

internal class CierreDeRed(private val receiver: MainActivity) :
  (String) -> Unit {
  override fun invoke(razon: String) {
    receiver.cerrado(razon)
  }
}
