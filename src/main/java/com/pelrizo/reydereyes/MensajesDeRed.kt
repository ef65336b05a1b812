/*
 * Function object passing each received JSONObject to MainActivity.mensaje.
 */
package com.pelrizo.reydereyes

import org.json.JSONObject

internal class MensajesDeRed(private val receiver: MainActivity) :
  (JSONObject) -> Unit {
  override fun invoke(json: JSONObject) {
    receiver.mensaje(json)
  }
}
