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
     * Equality uses id alone, so two items with null id compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Uploadable && other.id == this.id
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + path.hashCode()
        result = 31 * result + displayableName.hashCode()
        result = 31 * result + progress
        result = 31 * result + state.hashCode()
        return result
    }

}
