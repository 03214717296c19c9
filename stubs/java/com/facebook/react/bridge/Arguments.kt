// Stand-in for React Native's Arguments and its maps and arrays: what crosses between JS and the
// modules, with plain Java maps and lists behind them.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getBoolean(name: String): Boolean

  fun getDouble(name: String): Double

  fun getInt(name: String): Int

  fun getString(name: String): String?

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putString(key: String, value: String?)

  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int

  fun getMap(index: Int): ReadableMap?

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun getBoolean(name: String) = values[name] as Boolean

  override fun getDouble(name: String) = (values[name] as Number).toDouble()

  override fun getInt(name: String) = (values[name] as Number).toInt()

  override fun getString(name: String) = values[name] as String?

  override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value)

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putArray(key: String, value: ReadableArray?) = values.set(key, value)

  override fun toHashMap() = HashMap(values.mapValues { plain(it.value) })

  override fun toString() = toHashMap().toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun getMap(index: Int) = values[index] as ReadableMap?

  override fun pushMap(map: ReadableMap?) {
    values.add(map)
  }

  override fun toArrayList() = ArrayList(values.map(::plain))

  override fun toString() = toArrayList().toString()
}

private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

/**
 * Unlike React Native, whose createMap and createArray give native-backed WritableNativeMap and
 * WritableNativeArray, this stub gives JavaOnlyMap and JavaOnlyArray, which hold plain Java
 * collections.
 */
object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()
}
