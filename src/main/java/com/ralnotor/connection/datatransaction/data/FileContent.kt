/*
 * Serializable value pairing a file name with a Long size.
 */
package com.ralnotor.connection.datatransaction.data

import java.io.Serializable

class FileContent(val name : String, val size : Long) : Serializable {
}
