// Stand-in for Cloud Firestore's entry point (com.google.firebase.firestore), which no registry
// here serves: the database is a folder on this machine, named by the system property
// `ralnotor.firestore.dir` (default: ralnotor-firestore under java.io.tmpdir), read on each use.
// A collection is a subfolder and a document is <id>.json in it.
package com.google.firebase.firestore

import java.io.File

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance

        internal fun folder(): File = File(
            System.getProperty("ralnotor.firestore.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "ralnotor-firestore").path
        )
    }
}
