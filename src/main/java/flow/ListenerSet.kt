package flow

import subscription.Listener

/** The listeners that [runPipeline] chooses from, in slot order. */
internal class ListenerSet(internal val listeners: List<Listener>)
