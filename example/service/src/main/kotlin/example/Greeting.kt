/*
 * Wraps a name in JSON with Jackson, e.g. Ann gives {"hello":"Ann"}.
 */
package example

import com.fasterxml.jackson.databind.ObjectMapper

fun greeting(name: String): String = ObjectMapper().writeValueAsString(mapOf("hello" to name))
