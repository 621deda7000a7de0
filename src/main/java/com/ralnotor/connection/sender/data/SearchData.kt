/*
 * Common sealed parent for every row item in the device search list.
 */
package com.ralnotor.connection.sender.data

sealed class SearchData
