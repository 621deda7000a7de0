// Stand-in for Cloud Firestore's DocumentReference (com.google.firebase.firestore): the file
// <collection>/<id>.json in the stand-in database folder (see FirebaseFirestore). Maps and lists
// in the data are kept as JSON objects and arrays.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

class DocumentReference internal constructor(collection: String, val id: String) {

    private val file = File(File(FirebaseFirestore.folder(), collection), "$id.json")

    /** Replaces the document with data; completes on the main thread. */
    fun set(data: Map<String, Any?>): Task<Void> = Tasks.call {
        write(data)
        null
    }

    /** Sets one field of an existing document; fails when there is no such document. */
    fun update(field: String, value: Any?): Task<Void> = Tasks.call {
        if (!file.isFile) throw FileNotFoundException("No document ${file.path}")
        val document = JSONObject(file.readText())
        document.put(field, JSONObject.wrap(value))
        file.writeText(document.toString(2))
        null
    }

    internal fun write(data: Map<String, Any?>) {
        file.parentFile?.mkdirs()
        file.writeText(JSONObject(data).toString(2))
    }
}
