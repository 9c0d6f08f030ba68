package guru.ads.fusion.utils.state

import android.os.Message

/**
 * Does nothing on enter and exit and handles no message.
 */
open class State : IState {
    override val name: String
        get() = javaClass.simpleName

    override fun enter(state: IState?, param: Any?) {}

    override fun exit(nextState: IState?) {}

    override fun processMessage(msg: Message?): Boolean = false
}
