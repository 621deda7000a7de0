/*
 * Row item with no data; the adapter shows a loading row for it.
 */
package com.ralnotor.connection.sender.data

class LoaderData : SearchData()
