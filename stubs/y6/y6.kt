// Stand-in for the Flutter engine's channels, which no registry serves: d_2 is an event channel
// that keeps its stream handler for the host's listener, k_2.d_2 a method call's result.
package y6

class d_2 {
    var handler: d_3? = null

    fun d(handler: d_3?) {
        this.handler = handler
    }

    interface b_2 {
        fun success(event: Any?)
        fun error(code: String, message: String?, details: Any?)
    }

    interface d_3 {
        fun onListen(arguments: Any?, events: b_2)
        fun onCancel(arguments: Any?)
    }
}

class k_2 {
    fun interface d_2 {
        fun success(result: Any?)
    }
}
