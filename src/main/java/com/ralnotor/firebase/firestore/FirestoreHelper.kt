package com.ralnotor.firebase.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.ralnotor.firebase.firestore.model.Url

class FirestoreHelper {

    companion object {
        const val COLLECTION_TRANSACTIONS = "transactions"
        const val COLLECTION_IP_ADDRESSES = "ip_addresses"
    }

    private val db = FirebaseFirestore.getInstance()

    /**
     * Creates an empty transaction document and hands back its id, or null with the error.
     */
    fun addTransaction(callback: (id: String?, error: Exception?) -> Unit) {
        db.collection(COLLECTION_TRANSACTIONS)
            .add(hashMapOf("urls" to ArrayList<Any>()))
            .addOnSuccessListener { document -> callback(document.id, null) }
            .addOnFailureListener { callback(null, it) }
    }

    /**
     * Replaces the transaction's url list with urls, each stored as {url, name}.
     */
    fun addUrlInTransaction(id: String, urls: ArrayList<Url>, callback: (success: Boolean) -> Unit) {
        db.collection(COLLECTION_TRANSACTIONS).document(id)
            .update("urls", urls.map { hashMapOf("url" to it.url, "name" to it.name) })
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    /**
     * Stores the web server's address (host:port) under the scanned code.
     */
    fun setIPAddress(scanned: String, hostPort: String, callback: (success: Boolean, exception: Exception?) -> Unit) {
        db.collection(COLLECTION_IP_ADDRESSES).document(scanned)
            .set(hashMapOf("address" to hostPort))
            .addOnSuccessListener { callback(true, null) }
            .addOnFailureListener { callback(false, it) }
    }
}
