package guru.ads.fusion.utils.state

import android.os.Message

/**
 * A state of a [StateMachine]. enter gets the state left and the data handed to transitionTo,
 * exit the state to come; processMessage returns false to pass the message to the parent state.
 */
interface IState {
    val name: String

    fun enter(state: IState?, param: Any?)

    fun exit(nextState: IState?)

    fun processMessage(msg: Message?): Boolean
}
