/*
 * Empty open base type letting ad, loader and displayable entries share one list.
 */
package com.ralnotor.filebrowser.ui.main.model

open class ListItem {

}
