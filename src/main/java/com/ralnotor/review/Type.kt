/*
 * Events that Review.event handles: an exit shows the sheet at once, and successes show it after a
 * delay.
 */
package com.ralnotor.review

enum class Type {
    AppExit,
    AllSendSuccess,
    AllReceiveSuccess
}
