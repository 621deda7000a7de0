/*
 * Pairs a string event name with a payload of any type; subscribers branch on the name and cast
 * the payload to whatever type that name carries, because the type parameter is erased at runtime.
 */
package com.ralnotor.connection.event

/**
 * Wrapper class to transfer events from nearby connection module to UI
 */
class EventWrapper <T> (
    val name: String,
    val data:T
    ){

    /**
     * Subscribers match on these string values, so each must stay distinct; ReceiverFragment
     * reacts to only four of them and ignores the rest.
     */
    companion object {
        const val EVENT_TYPE_ENDPOINT_FOUND = "EVENT_TYPE_ENDPOINT_FOUND"
        const val EVENT_TYPE_ENDPOINT_LOST = "EVENT_TYPE_ENDPOINT_LOST"
        const val EVENT_TYPE_CONNECTIONS_INIT = "EVENT_TYPE_CONNECTIONS_INIT"
        const val EVENT_TYPE_CONNECTIONS_CONNECTED = "EVENT_TYPE_CONNECTIONS_CONNECTED"
        const val EVENT_TYPE_CONNECTIONS_ERROR = "EVENT_TYPE_CONNECTIONS_ERROR"
        const val EVENT_TYPE_CONNECTIONS_DISCONNECTED = "EVENT_TYPE_CONNECTIONS_DISCONNECTED"
        const val EVENT_TYPE_CONNECTIONS_REJECTED = "EVENT_TYPE_CONNECTIONS_REJECTED"
    }
}
