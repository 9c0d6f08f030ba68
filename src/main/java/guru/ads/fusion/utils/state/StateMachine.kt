package guru.ads.fusion.utils.state

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * A hierarchical state machine on one looper. Messages go to the current state and, while
 * unhandled, to its parents. transitionTo takes effect once the current message (or enter) is
 * done: states up to the target's nearest active parent are exited, those below it down to the
 * target entered (so a transition to the current state or an active parent re-enters it).
 * Deferred messages go back to the front of the queue after the next transition.
 */
open class StateMachine(val name: String, looper: Looper) {
    private val parents = HashMap<IState, IState?>()
    private val deferred = ArrayList<Message>()
    private var initialState: IState? = null
    private var currentState: IState? = null
    private var destState: IState? = null
    private var destParam: Any? = null
    private var processing = false

    val handler: Handler = Handler(looper) { msg ->
        process {
            var state = currentState
            while (state != null && !state.processMessage(msg)) state = parents[state]
        }
        true
    }

    /** The state the machine is in, or is about to enter when a transition is pending. */
    val effectiveState: IState?
        get() = destState ?: currentState

    fun addState(state: IState, parent: IState? = null) {
        parents[state] = parent
    }

    fun setInitialState(state: IState) {
        initialState = state
    }

    /** Enters the initial state (and its parents) at once. */
    fun start() {
        val initial = initialState ?: return
        process {
            currentState = initial
            pathFromRoot(initial).forEach { it.enter(null, null) }
        }
    }

    fun transitionTo(state: IState) = transitionTo(state, null)

    fun transitionTo(state: IState, withParams: Any?) {
        destState = state
        destParam = withParams
        if (!processing) handler.post { process {} }
    }

    fun deferMessage(msg: Message) {
        deferred.add(Message.obtain(msg))
    }

    fun sendMessage(what: Int, obj: Any? = null) {
        handler.sendMessage(handler.obtainMessage(what, obj))
    }

    fun sendMessageDelayed(what: Int, delayMillis: Long) = sendMessageDelayed(what, null, delayMillis)

    fun sendMessageDelayed(what: Int, obj: Any?, delayMillis: Long) {
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis)
    }

    fun removeMessages(what: Int) = handler.removeMessages(what)

    private inline fun process(block: () -> Unit) {
        processing = true
        try {
            block()
            performTransitions()
        } finally {
            processing = false
        }
    }

    private fun pathFromRoot(state: IState): List<IState> =
        generateSequence(state) { parents[it] }.toList().asReversed()

    private fun performTransitions() {
        while (true) {
            val dest = destState ?: return
            val param = destParam
            destState = null
            destParam = null
            val from = currentState
            val fromPath = from?.let { pathFromRoot(it) } ?: emptyList()
            val toPath = pathFromRoot(dest)
            val common = toPath.dropLast(1).lastOrNull { it in fromPath }
            fromPath.asReversed().takeWhile { it != common }.forEach { it.exit(dest) }
            currentState = dest
            toPath.drop(toPath.indexOf(common) + 1).forEach { it.enter(from, param) }
            deferred.asReversed().forEach { handler.sendMessageAtFrontOfQueue(it) }
            deferred.clear()
        }
    }
}
