// Stands in for the host's JSON reader and its helpers: a Gson stream reader over a string.
package org.jetbrains.io

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.io.StringReader

class JsonReaderEx(text: String) {
  internal val reader = JsonReader(StringReader(text))
}

object JsonUtil {
  private val gson = Gson()
  private val listType = object : TypeToken<List<Any?>>() {}.type

  /** Reads the next JSON array: objects as maps, nested arrays as lists, numbers as doubles. */
  @Suppress("UNCHECKED_CAST")
  fun <T> nextList(reader: JsonReaderEx): List<T> = (gson.fromJson<List<Any?>>(reader.reader, listType) ?: emptyList()) as List<T>
}
