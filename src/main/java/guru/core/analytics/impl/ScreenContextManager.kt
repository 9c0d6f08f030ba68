/*
 * Tracks which screen the user is on across a stack of hosts, and reports each change of screen to
 * a TransitionSink together with the foreground time spent on the previous screen. Each key in
 * hostStack has a ScreenHostState whose effective screen is its external name if one is set, else
 * its native screen, and the top host's effective screen is the current context. onHostResumed,
 * onExternalScreenSet and onHostDestroyed reshape the stack and then either emit a transition or
 * move the context silently through setCurrentScreen. onAppForeground and onAppBackground pause
 * and resume the duration timer, and a placeholder host "__main__" can be taken over in place by a
 * real host. The fields are plain mutable state with no locking, so calls must not overlap.
 */
package guru.core.analytics.impl

import timber.log.Timber

/**
 * The sink is called synchronously from inside the public methods, before this object updates its
 * own context.
 */
internal class ScreenContextManager(
    private val clock: Clock = SystemClock,
    private val sink: TransitionSink,
) {
    /**
     * Only differences between two readings are used, so the clock's origin does not matter.
     */
    internal interface Clock {
        fun nowMs(): Long
    }

    internal data object SystemClock : Clock {
        /**
         * Elapsed realtime is monotonic and keeps counting in deep sleep, so wall-clock changes do
         * not distort durations.
         */
        override fun nowMs(): Long = android.os.SystemClock.elapsedRealtime()
    }

    /**
     * fromScreen is "none" when there was no previous screen; durationPrevious is the foreground
     * milliseconds spent on fromScreen.
     */
    data class ScreenTransition(
        val hostKey: String,
        val nativeScreen: String,
        val screenName: String,
        val fromScreen: String,
        val durationPrevious: Long,
    )

    /**
     * A snapshot of the top host; changing it does not affect the tracked state.
     */
    data class HostDescriptor(
        val hostKey: String,
        val instanceId: String,
        val nativeScreen: String,
    )

    fun interface TransitionSink {
        fun onScreenTransition(transition: ScreenTransition)
    }

    /**
     * instanceId and nativeScreen are overwritten on every resume, while externalScreen survives
     * them until the host is removed.
     */
    private data class ScreenHostState(
        var instanceId: String,
        var nativeScreen: String,
        var externalScreen: String? = null,
    ) {
        /**
         * For example, native "Home" with external "Shop" yields "Shop"; with no external name it
         * yields "Home".
         */
        fun effectiveScreen(): String {
            return externalScreen ?: nativeScreen
        }
    }

    /**
     * The last element is the top host; each key appears at most once, because pushes follow a
     * failed lookup and moves remove the key first.
     */
    private val hostStack = mutableListOf<String>()
    /**
     * Every path that adds a key to hostStack also stores its state here, and every removal drops
     * both.
     */
    private val hostStates = LinkedHashMap<String, ScreenHostState>()
    private var currentScreen: String? = null
    /**
     * Set only by emitTransition; while false and no screen is current, a container host's first
     * resume still emits.
     */
    private var hasEmittedTransition = false
    private var appInForeground = true
    /**
     * Null when the app is in the background or no screen is current; otherwise the clock reading
     * when the current foreground spell began.
     */
    private var currentScreenForegroundStartedAtMs: Long? = null
    /**
     * Foreground time from earlier spells on the current screen; reset whenever the screen
     * changes.
     */
    private var currentScreenAccumulatedMs: Long = 0L

    /**
     * Returns null when the stack is empty.
     */
    fun currentHost(): HostDescriptor? {
        val hostKey = hostStack.lastOrNull() ?: return null
        val state = hostStates[hostKey] ?: return null
        return HostDescriptor(
            hostKey = hostKey,
            instanceId = state.instanceId,
            nativeScreen = state.nativeScreen,
        )
    }

    fun currentScreen(): String? {
        return currentScreen
    }

    fun onHostResumed(
        hostKey: String,
        instanceId: String,
        nativeScreen: String,
        emitNativeExposure: Boolean,
    ) {
        val state = hostStates[hostKey]
        // The host is already on top, so only its fields are refreshed and the context moves
        // without a transition, even if nativeScreen changed.
        if (hostStack.lastOrNull() == hostKey && state != null) {
            state.instanceId = instanceId
            state.nativeScreen = nativeScreen
            Timber.tag("ScreenMonitor")
                .d(
                    "host.reuseTop hostKey=%s instanceId=%s nativeScreen=%s effectiveScreen=%s emitNativeExposure=%s stack=%s",
                    hostKey,
                    instanceId,
                    nativeScreen,
                    state.effectiveScreen(),
                    emitNativeExposure,
                    describeStack(),
                )
            setCurrentScreen(state.effectiveScreen())
            return
        }

        // The host is in the stack but was not handled as the top above.
        val existingIndex = hostStack.indexOfLast { it == hostKey }
        if (existingIndex >= 0) {
            val currentState = hostStates.getOrPut(hostKey) {
                ScreenHostState(instanceId = instanceId, nativeScreen = nativeScreen)
            }
            currentState.instanceId = instanceId
            currentState.nativeScreen = nativeScreen
            migrateStandaloneStateIfNeeded(
                hostKey = hostKey,
                localState = currentState,
                emitNativeExposure = emitNativeExposure,
            )

            // Only the top host may set the context; a lower host just has its state refreshed.
            if (existingIndex == hostStack.lastIndex) {
                hostStack.removeAt(existingIndex)
                hostStack.add(hostKey)
                Timber.tag("ScreenMonitor")
                    .d(
                        "host.restore hostKey=%s instanceId=%s nativeScreen=%s effectiveScreen=%s stack=%s",
                        hostKey,
                        instanceId,
                        nativeScreen,
                        currentState.effectiveScreen(),
                        describeStack(),
                    )
                setCurrentScreen(currentState.effectiveScreen())
            } else {
                // 宿主不在栈顶时，不覆盖真正的顶层上下文。
                Timber.tag("ScreenMonitor")
                    .d(
                        "host.restore.deferContext hostKey=%s instanceId=%s currentTop=%s stack=%s",
                        hostKey,
                        instanceId,
                        hostStack.lastOrNull(),
                        describeStack(),
                    )
            }
            return
        }

        // The placeholder is adopted only when no native exposure is requested.
        val adoptedState = if (!emitNativeExposure) {
            adoptStandaloneHostIfNeeded(
                hostKey = hostKey,
                instanceId = instanceId,
                nativeScreen = nativeScreen,
            )
        } else {
            null
        }
        // Adoption keeps the placeholder's stack position, so the adopted host may sit below the
        // top and must not take the context.
        if (adoptedState != null) {
            if (hostStack.lastOrNull() == hostKey) {
                setCurrentScreen(adoptedState.effectiveScreen())
            } else {
                Timber.tag("ScreenMonitor")
                    .d(
                        "host.adoptStandalone.deferContext hostKey=%s instanceId=%s currentTop=%s stack=%s",
                        hostKey,
                        instanceId,
                        hostStack.lastOrNull(),
                        describeStack(),
                    )
            }
            return
        }

        // Reuses any stored state so an external name set earlier is not lost.
        val localState = hostStates.getOrPut(hostKey) {
            ScreenHostState(instanceId = instanceId, nativeScreen = nativeScreen)
        }
        localState.instanceId = instanceId
        localState.nativeScreen = nativeScreen

        hostStack += hostKey
        migrateStandaloneStateIfNeeded(
            hostKey = hostKey,
            localState = localState,
            emitNativeExposure = emitNativeExposure,
        )
        Timber.tag("ScreenMonitor")
            .d(
                "host.push hostKey=%s instanceId=%s nativeScreen=%s emitNativeExposure=%s stack=%s",
                hostKey,
                instanceId,
                nativeScreen,
                emitNativeExposure,
                describeStack(),
            )

        // A native exposure always emits, except when emitTransition skips it as a duplicate of
        // the current screen.
        if (emitNativeExposure) {
            emitTransition(
                hostKey = hostKey,
                nativeScreen = nativeScreen,
                nextScreen = localState.effectiveScreen(),
            )
        } else {
            if (hostStack.lastOrNull() == hostKey) {
                // For example, the very first host resumes with no context: it emits from "none"
                // with a duration of 0 instead of starting silently.
                if (shouldEmitInitialContainerTransition()) {
                    emitTransition(
                        hostKey = hostKey,
                        nativeScreen = nativeScreen,
                        nextScreen = localState.effectiveScreen(),
                    )
                } else {
                    // Otherwise the context changes without a transition, and the time on the
                    // previous screen is discarded.
                    setCurrentScreen(localState.effectiveScreen())
                }
            } else {
                Timber.tag("ScreenMonitor")
                    .d(
                        "host.resume.deferContext hostKey=%s instanceId=%s currentTop=%s stack=%s",
                        hostKey,
                        instanceId,
                        hostStack.lastOrNull(),
                        describeStack(),
                    )
            }
        }
    }

    fun onExternalScreenSet(
        hostKey: String,
        instanceId: String,
        nativeScreen: String,
        screenName: String,
    ) {
        // Brings the host to the top, pushing it if absent, so the external name always applies to
        // the top host.
        val localState = ensureTopHost(
            hostKey = hostKey,
            instanceId = instanceId,
            nativeScreen = nativeScreen,
        )
        val previousExternal = localState.externalScreen
        // Stored on the host so that a later resume restores this name as the effective screen.
        localState.externalScreen = screenName
        Timber.tag("ScreenMonitor")
            .d(
                "external.apply hostKey=%s instanceId=%s nativeScreen=%s previousExternal=%s screen=%s stack=%s",
                hostKey,
                instanceId,
                nativeScreen,
                previousExternal,
                screenName,
                describeStack(),
            )
        // Emits even when the host was not on top before; setting the same name again is skipped
        // as a duplicate.
        emitTransition(
            hostKey = hostKey,
            nativeScreen = nativeScreen,
            nextScreen = screenName,
        )
    }

    fun onAppForeground() {
        appInForeground = true
        // The timer restarts only when a screen is current and not already timed, so a repeated
        // call keeps the original start.
        if (currentScreen != null && currentScreenForegroundStartedAtMs == null) {
            currentScreenForegroundStartedAtMs = clock.nowMs()
        }
    }

    fun onAppBackground() {
        // The running spell is folded into the accumulated time before the flag is cleared, so
        // background time is not counted.
        pauseCurrentScreenTiming()
        appInForeground = false
    }

    fun onHostDestroyed(
        hostKey: String,
        instanceId: String,
        removeHost: Boolean = true,
    ) {
        // Stack keys are unique, so this finds the only occurrence.
        val hostIndex = hostStack.indexOfLast { it == hostKey }
        if (hostIndex < 0) {
            Timber.tag("ScreenMonitor")
                .d(
                    "host.destroy.ignoreMissing hostKey=%s instanceId=%s removeHost=%s stack=%s",
                    hostKey,
                    instanceId,
                    removeHost,
                    describeStack(),
                )
            return
        }
        val activeState = hostStates[hostKey]
        // A destroy for an older instance whose key has since been resumed by a newer instance is
        // ignored, keeping the newer state.
        if (activeState != null && activeState.instanceId != instanceId) {
            Timber.tag("ScreenMonitor")
                .d(
                    "host.destroy.ignoreStale hostKey=%s instanceId=%s activeInstanceId=%s removeHost=%s stack=%s",
                    hostKey,
                    instanceId,
                    activeState.instanceId,
                    removeHost,
                    describeStack(),
                )
            return
        }

        // With removeHost false, the stack and the state are both left untouched.
        if (!removeHost) {
            Timber.tag("ScreenMonitor")
                .d(
                    "host.destroy.preserve hostKey=%s instanceId=%s nativeScreen=%s stack=%s",
                    hostKey,
                    instanceId,
                    activeState?.nativeScreen,
                    describeStack(),
                )
            return
        }

        val destroyedHostKey = hostStack.removeAt(hostIndex)
        val destroyedState = hostStates.remove(destroyedHostKey)
        val nextHostKey = hostStack.lastOrNull()
        val nextState = nextHostKey?.let(hostStates::get)
        val nextScreen = nextState?.effectiveScreen()
        Timber.tag("ScreenMonitor")
            .d(
                "host.pop hostKey=%s instanceId=%s nativeScreen=%s restoredScreen=%s stack=%s",
                destroyedHostKey,
                instanceId,
                destroyedState?.nativeScreen,
                nextScreen,
                describeStack(),
            )
        // If the removed host was not the top, the top is unchanged and its screen usually equals
        // the current one, so emitTransition skips it.
        if (nextHostKey != null && nextState != null && nextScreen != null) {
            emitTransition(
                hostKey = nextHostKey,
                nativeScreen = nextState.nativeScreen,
                nextScreen = nextScreen,
            )
        } else {
            // An empty stack clears the context and its timing.
            setCurrentScreen(null)
        }
    }

    private fun pauseCurrentScreenTiming() {
        // Does nothing when the timer is not running, so calling it twice does not double count.
        val startedAtMs = currentScreenForegroundStartedAtMs ?: return
        // For example, a start at 1000 and a pause at 4000 add 3000 ms.
        currentScreenAccumulatedMs += clock.nowMs() - startedAtMs
        currentScreenForegroundStartedAtMs = null
    }

    /**
     * Returns the host's state after making it the top, refreshing instanceId and nativeScreen on
     * every path.
     */
    private fun ensureTopHost(
        hostKey: String,
        instanceId: String,
        nativeScreen: String,
    ): ScreenHostState {
        if (hostStack.lastOrNull() == hostKey) {
            return hostStates.getOrPut(hostKey) {
                ScreenHostState(instanceId = instanceId, nativeScreen = nativeScreen)
            }.apply {
                this.instanceId = instanceId
                this.nativeScreen = nativeScreen
            }
        }

        val existingIndex = hostStack.indexOfLast { it == hostKey }
        // A host lower in the stack is moved to the top, keeping its stored state.
        return if (existingIndex >= 0) {
            hostStack.removeAt(existingIndex)
            hostStack += hostKey
            hostStates.getOrPut(hostKey) {
                ScreenHostState(instanceId = instanceId, nativeScreen = nativeScreen)
            }.apply {
                this.instanceId = instanceId
                this.nativeScreen = nativeScreen
            }
        } else {
            hostStates.getOrPut(hostKey) {
                ScreenHostState(instanceId = instanceId, nativeScreen = nativeScreen)
            }.apply {
                this.instanceId = instanceId
                this.nativeScreen = nativeScreen
            }.also {
                hostStack += hostKey
            }
        }
    }

    /**
     * Changes the context without notifying the sink, so the time spent on the previous screen is
     * dropped.
     */
    private fun setCurrentScreen(screenName: String?) {
        Timber.tag("ScreenMonitor")
            .d(
                "context.set screen=%s previousScreen=%s stack=%s",
                screenName,
                currentScreen,
                describeStack(),
            )
        if (screenName == currentScreen) {
            // Same screen: the timer resumes if it is paused while the app is in the foreground.
            if (screenName != null && appInForeground && currentScreenForegroundStartedAtMs == null) {
                currentScreenForegroundStartedAtMs = clock.nowMs()
            }
            // A null-to-null call still clears any leftover timing.
            if (screenName == null) {
                currentScreenAccumulatedMs = 0L
                currentScreenForegroundStartedAtMs = null
            }
            return
        }
        currentScreen = screenName
        currentScreenAccumulatedMs = 0L
        // A new screen starts timing only in the foreground; onAppForeground starts it otherwise.
        currentScreenForegroundStartedAtMs = if (screenName != null && appInForeground) {
            clock.nowMs()
        } else {
            null
        }
    }

    /**
     * 尚未发射过任何跳转、且当前没有页面上下文时，容器页恢复需要补发一次初始跳转。
     */
    private fun shouldEmitInitialContainerTransition(): Boolean {
        return !hasEmittedTransition && currentScreen == null
    }

    private fun emitTransition(
        hostKey: String,
        nativeScreen: String,
        nextScreen: String,
    ) {
        // A duplicate leaves the timer running, so time keeps accumulating on the same screen.
        if (nextScreen == currentScreen) {
            Timber.tag("ScreenMonitor")
                .d(
                    "transition.skipDuplicate hostKey=%s nativeScreen=%s screen=%s stack=%s",
                    hostKey,
                    nativeScreen,
                    nextScreen,
                    describeStack(),
                )
            return
        }

        val nowMs = clock.nowMs()
        val fromScreen = currentScreen
        // Computed before any state changes, so it measures the outgoing screen.
        val durationPrevious = currentScreenDurationMs(nowMs)
        Timber.tag("ScreenMonitor")
            .d(
                "transition.prepare hostKey=%s nativeScreen=%s screen=%s from_screen=%s duration_previous=%d stack=%s",
                hostKey,
                nativeScreen,
                nextScreen,
                fromScreen ?: "none",
                durationPrevious,
                describeStack(),
            )
        // If the sink throws, currentScreen and the timing below are left as they were.
        sink.onScreenTransition(
            ScreenTransition(
                hostKey = hostKey,
                nativeScreen = nativeScreen,
                screenName = nextScreen,
                fromScreen = fromScreen ?: "none",
                durationPrevious = durationPrevious,
            ),
        )

        hasEmittedTransition = true
        currentScreen = nextScreen
        currentScreenAccumulatedMs = 0L
        // The new screen's timer starts at the same reading that ended the old one, so no time
        // falls between screens.
        currentScreenForegroundStartedAtMs = if (appInForeground) nowMs else null
    }

    private fun currentScreenDurationMs(nowMs: Long): Long {
        // For example, 3000 ms accumulated plus a spell from 10000 to 12000 gives 5000.
        val foregroundDeltaMs = currentScreenForegroundStartedAtMs
            ?.let { startedAtMs -> nowMs - startedAtMs }
            ?: 0L
        return currentScreenAccumulatedMs + foregroundDeltaMs
    }

    /**
     * 若栈中仍有占位 host `__main__`，把它就地替换成真实 host，并沿用其状态。
     */
    private fun adoptStandaloneHostIfNeeded(
        hostKey: String,
        instanceId: String,
        nativeScreen: String,
    ): ScreenHostState? {
        // Placeholder lookup by key; it can be at any position in the stack.
        val standaloneIndex = hostStack.indexOfLast { it == STANDALONE_HOST_KEY }
        if (standaloneIndex < 0) {
            return null
        }

        // If the placeholder has no state, the stack is left as it is and null is returned, so the
        // caller pushes the host normally.
        val standaloneState = hostStates.remove(STANDALONE_HOST_KEY) ?: return null
        standaloneState.instanceId = instanceId
        standaloneState.nativeScreen = nativeScreen
        // Replaces the key at the same index and moves the state, including its external name, to
        // the new key.
        hostStack[standaloneIndex] = hostKey
        hostStates[hostKey] = standaloneState
        Timber.tag("ScreenMonitor")
            .d(
                "host.adoptStandalone hostKey=%s instanceId=%s nativeScreen=%s effectiveScreen=%s stack=%s",
                hostKey,
                instanceId,
                nativeScreen,
                standaloneState.effectiveScreen(),
                describeStack(),
            )
        return standaloneState
    }

    /**
     * 栈恰为 `__main__ -> 宿主` 时移除占位 host；
     * 若宿主尚无外部页面名，则沿用占位 host 的外部页面名。
     */
    private fun migrateStandaloneStateIfNeeded(
        hostKey: String,
        localState: ScreenHostState,
        emitNativeExposure: Boolean,
    ) {
        // The placeholder never migrates into itself.
        if (hostKey == STANDALONE_HOST_KEY) {
            return
        }
        if (emitNativeExposure) {
            return
        }
        val standaloneState = hostStates[STANDALONE_HOST_KEY] ?: return
        val standaloneIndex = hostStack.indexOfLast { it == STANDALONE_HOST_KEY }
        // Migration happens only when the placeholder is the bottom host and the stack is exactly
        // the placeholder followed by this host.
        if (standaloneIndex != 0) {
            return
        }
        if (hostStack.size != 2 || hostStack.firstOrNull() != STANDALONE_HOST_KEY || hostStack.lastOrNull() != hostKey) {
            return
        }

        // The host keeps its own external name; the placeholder's name is used only when the host
        // has none.
        if (localState.externalScreen == null && standaloneState.externalScreen != null) {
            localState.externalScreen = standaloneState.externalScreen
        }
        hostStack.removeAt(standaloneIndex)
        hostStates.remove(STANDALONE_HOST_KEY)
        Timber.tag("ScreenMonitor")
            .d(
                "host.migrateStandalone hostKey=%s migratedExternal=%s stack=%s",
                hostKey,
                localState.externalScreen,
                describeStack(),
            )
    }

    private fun describeStack(): String {
        if (hostStack.isEmpty()) {
            return "[]"
        }
        // For example, "[__main__#i1:Home, hostA#i2:Shop]", with "null" in place of any missing
        // state.
        return hostStack.joinToString(prefix = "[", postfix = "]") { hostKey ->
            val state = hostStates[hostKey]
            "$hostKey#${state?.instanceId}:${state?.effectiveScreen()}"
        }
    }

    companion object {
        /**
         * The key used for the placeholder host in the adopt and migrate steps.
         */
        private const val STANDALONE_HOST_KEY = "__main__"
    }
}
