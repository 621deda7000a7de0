/*
 * Room-generated queries over the transactions table. The sent and received lists filter on the
 * literal type codes 1 and 2, which match TYPE_SEND and TYPE_RECEIVE on Transaction.
 */
package com.ralnotor.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.ralnotor.database.entity.Transaction

@Dao
interface TransactionDAO{
    @Query("SELECT * FROM transactions") fun getAll(): List<Transaction>
    @Query("SELECT * FROM transactions where type = 1") fun getAllSent(): List<Transaction>
    @Query("SELECT * FROM transactions where type = 2") fun getAllReceived(): List<Transaction>
    @Insert fun insertAll(vararg transactions: Transaction)
    @Delete fun delete(transaction: Transaction)
}
