package guru.ads.fusion.engine.base.mrec

import android.content.Context
import guru.ads.fusion.core.mrec.MRecShowRequest
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.utils.state.State

/**
 * [MRecAdEngine] представляет собой базовый рекламный движок для размещения MRec-баннеров.
 * Данный класс является наследником [RelayAdEngine], что обеспечивает ему встроенную поддержку
 * конечного автомата для управления состояниями рекламного блока.
 *
 * Движок использует следующие состояния:
 * 1. [Idle] — начальное состояние.
 * 2. [Loading] — загрузка рекламы.
 * 3. [Active] — базовое рабочее состояние, в котором реклама доступна для показа ([show]).
 * 4. [Showing] — реклама отображается; дочернее состояние [Active].
 * 5. [Hidden] — реклама скрыта; дочернее состояние [Active].
 *
 * Для манипулирования движком необходимо использовать публичные методы:
 * - [initialize] для активации автомата.
 * - [load] для инициации загрузки.
 * - [show] для вывода элемента на экран.
 * - [hide] для сокрытия контента.
 * - [destroy] для уничтожения рекламы.
 */
public abstract class MRecAdEngine(
    applicationContext: Context,
    engineId: Int,
    strategyName: String
) : RelayAdEngine(applicationContext, engineId, AdType.mRec, strategyName) {

    private var isInitialized = false

    /**
     * load, show and hide compare effectiveState with these properties, so each should return the
     * same instance that initialize registered.
     */
    public abstract val idleState: Idle
    public abstract val loadingState: Loading
    public abstract val activeState: Active
    public abstract val showingState: Showing
    public abstract val hiddenState: Hidden

    /**
     * Базовое состояние рекламного блока с идентификатором [stateId].
     */
    public open class AdState(
        override val name: String,
        val stateId: Identifier
    ) : State() {

        /**
         * Идентификатор состояния рекламного блока.
         */
        public data class Identifier(
            val name: String,
        ) {
            /**
             * Identifier is a data class, so equality goes by name: Identifier("idle") equals
             * IDLE.
             */
            public companion object {
                val IDLE = Identifier("idle")
                val LOADING = Identifier("loading")
                val ACTIVE = Identifier("active")
                val SHOWING = Identifier("showing")
                val HIDDEN = Identifier("hidden")
            }
        }
    }

    /**
     * Состояние простоя движка. Является начальным состоянием автомата.
     */
    public open class Idle : AdState("[IDLE]", AdState.Identifier.IDLE)

    /**
     * Состояние загрузки рекламы.
     */
    public open class Loading : AdState("[LOADING]", AdState.Identifier.LOADING)

    /**
     * Базовое рабочее состояние, в котором движок готов к принятию команды на отображение.
     */
    public open class Active : AdState("[ACTIVE]", AdState.Identifier.ACTIVE)

    /**
     * Состояние активного отображения рекламы на экране.
     * В автомате является дочерним состоянием [Active].
     */
    public open class Showing : AdState("[SHOWING]", AdState.Identifier.SHOWING)

    /**
     * Состояние скрытой рекламы.
     * В автомате является дочерним состоянием [Active].
     */
    public open class Hidden : AdState("[HIDDEN]", AdState.Identifier.HIDDEN)

    /**
     * Идентификатор текущего состояния. Для состояний, не являющихся [AdState],
     * строится по имени состояния (или "idle", если состояния нет).
     */
    public val currentStateIdentifier: AdState.Identifier
        get() = (effectiveState as? AdState)?.stateId ?: AdState.Identifier(effectiveState?.name ?: "idle")

    /**
     * Инициализирует движок: регистрирует состояния и запускает автомат.
     * Начальное состояние — [Idle]. Повторный вызов игнорируется.
     */
    public fun initialize() {
        guardInitialize {
            addState(idleState)
            addState(loadingState)
            addState(activeState)
            // Showing and hidden are registered as children of activeState, which is added before
            // them.
            addState(showingState, activeState)
            addState(hiddenState, activeState)
            setInitialState(idleState)
            start()
        }
    }

    /**
     * Запрашивает загрузку рекламы, если движок находится в состоянии [Idle].
     * @return true, если загрузка запрошена или реклама уже загружается либо загружена.
     */
    public fun load(): Boolean {
        // Until initialize completes, every command returns false and requests nothing.
        if (!isInitialized) return false

        return when (effectiveState) {
            idleState -> {
                requestLoad()
                true
            }
            loadingState, activeState, hiddenState, showingState -> true // Уже загружается или загружено, ничего не делаем
            else -> false
        }
    }

    /**
     * Запрашивает отображение рекламного контента с параметрами [request].
     * Доступно в состояниях [Active], [Hidden] и [Showing].
     */
    public fun show(request: MRecShowRequest?): Boolean {
        if (!isInitialized) return false

        return when (effectiveState) {
            // In showingState the request is passed on again, so a show with new parameters is
            // forwarded rather than ignored.
            activeState, hiddenState, showingState -> {
                requestShow(request)
                true
            }
            else -> false
        }
    }

    /**
     * Запрашивает скрытие рекламы, если она отображается.
     */
    public fun hide(): Boolean {
        if (!isInitialized) return false

        return when (effectiveState) {
            // Only showingState can be hidden; hiddenState and all other states return false.
            showingState -> {
                requestHide()
                true
            }
            else -> false
        }
    }

    /**
     * Запрашивает уничтожение рекламы.
     * Возвращает false, если движок не инициализирован.
     */
    public fun destroy(): Boolean {
        if (!isInitialized) return false

        // No state check is made, so destroy is requested from any state once initialized.
        requestDestroy()
        return true
    }

    protected abstract fun requestDestroy()
    protected abstract fun requestHide()
    protected abstract fun requestLoad()
    protected abstract fun requestShow(request: MRecShowRequest?)
    
    /**
     * The flag is set only after the block finishes, so if registration or start throws, a later
     * initialize call runs the whole block again.
     */
    private fun guardInitialize(function: () -> Unit) {
        if (isInitialized) {
            logWarn("duplicated initialize request")
            return
        }

        function()
        isInitialized = true
    }
}
