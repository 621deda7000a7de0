/*
 * Room row for one recorded file transfer. The type and method fields hold the integer codes from
 * the companion, and an id of 0 lets Room assign the key on insert.
 */
package com.ralnotor.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transactions")
data class Transaction(
    @PrimaryKey(autoGenerate = true)
        val id : Long,
    val fileSize : Long?,
    val date : String?,
    val type : Int,
    val mimeType : String?,
    val method : Int?,
    val data: String?) {

    companion object {
        const val METHOD_NEARBY = 1
        const val METHOD_INTERNET = 2
        const val METHOD_WEB = 3

        const val TYPE_SEND = 1
        const val TYPE_RECEIVE = 2
    }
}
