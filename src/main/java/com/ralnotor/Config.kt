package com.ralnotor

object Config {
    /**
     * Whether picked files come from the newer pickers, which return file paths
     * ("key.selected.list.type.filepath"); the gallery and the file browser both do.
     */
    const val shouldShowNewBrowser = true
}
