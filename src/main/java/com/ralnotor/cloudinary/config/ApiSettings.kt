/*
 * Holds the Cloudinary account constants that Configuration.getConfigs copies into its settings
 * map.
 */
package com.ralnotor.cloudinary.config

class ApiSettings {
    companion object {
        const val CLOUD_NAME = "YOUR_CLOUD_NAME"
        const val API_KEY = "YOUR_API_KEY"
        const val API_SECRET = "YOUR_API_SECRET"
    }
}
