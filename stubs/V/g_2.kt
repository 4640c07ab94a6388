// Stand-in for the media library's data source (served only under its own names): a factory gives
// the request headers that its sources send.
package V

interface g_2 {
    fun interface a_2 {
        fun a(): Map<String, String>
    }
}
