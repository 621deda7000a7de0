/*
 * Holds an optional url paired with an optional display name.
 */
package com.ralnotor.firebase.firestore.model

data class Url(
    val url: String?,
    val name : String?
)
