// Stand-in for Cloud Firestore's CollectionReference (com.google.firebase.firestore): a subfolder
// of the stand-in database folder (see FirebaseFirestore).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class CollectionReference internal constructor(private val path: String) {

    fun document(documentPath: String): DocumentReference = DocumentReference(path, documentPath)

    /** Stores data as a new document with a generated id; completes on the main thread. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> = Tasks.call {
        val document = document(UUID.randomUUID().toString().replace("-", ""))
        document.write(data)
        document
    }
}
