// Stand-in for Firebase Storage's entry point (com.google.firebase.storage), which no registry here
// serves: the bucket is a folder on this machine, named by the system property
// `ralnotor.storage.dir` (default: ralnotor-storage under java.io.tmpdir), read on each use.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor() {

    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        fun getInstance(): FirebaseStorage = instance

        internal fun folder(): File = File(
            System.getProperty("ralnotor.storage.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "ralnotor-storage").path
        )
    }
}
