package com.ralnotor.internet_send.model

/**
 * Mutable upload record; the adapter changes progress, state and url in place.
 */
class Uploadable(
        var id: String? = null,
        val path: String,
        var url: String? = null,
        var displayableName: String,
        var progress: Int = 0,
        var state: State = State.Pending) {

    enum class State { Pending, Ongoing, Success, Failed, Canceled }

    /**
     * Equality and hash code use id alone, so two items with null id compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Uploadable && other.id == this.id
    }

    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

}
