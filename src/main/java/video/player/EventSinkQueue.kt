package video.player

/** Keeps events in order while no sink listens, and hands them to the next sink that does. */
class EventSinkQueue {
    private var delegate: y6.d_2.b_2? = null
    private val queue = ArrayList<(y6.d_2.b_2) -> Unit>()

    /**
     * A null sink queues later events, and a new sink first gets the queued ones, oldest first.
     */
    fun setDelegate(sink: y6.d_2.b_2?) {
        delegate = sink
        if (sink != null) {
            queue.forEach { it(sink) }
            queue.clear()
        }
    }

    fun success(event: Any?) = send { it.success(event) }

    fun error(code: String, message: String?, details: Any?) = send { it.error(code, message, details) }

    private fun send(event: (y6.d_2.b_2) -> Unit) {
        // The sink is read once, so each event goes to exactly one sink or to the queue.
        val sink = delegate
        if (sink != null) event(sink) else queue.add(event)
    }
}
