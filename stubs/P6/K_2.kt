// Stand-in for Kotlin's standard library under the name that the code calls.
package P6

object K_2 {
    fun <K, V> h(map: Map<out K, V>): Map<K, V> = map.toMap()
}
