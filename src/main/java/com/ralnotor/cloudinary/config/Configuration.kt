/*
 * Each call builds a new mutable map from the ApiSettings constants, keyed by the names the
 * Cloudinary client expects.
 */
package com.ralnotor.cloudinary.config

import java.util.HashMap

class Configuration {
    companion object {
        fun getConfigs(): HashMap<String,String> {
            val config: HashMap<String, String> = HashMap()
            config.put("cloud_name",ApiSettings.CLOUD_NAME)
            config.put("api_key",ApiSettings.API_KEY)
            config.put("api_secret",ApiSettings.API_SECRET)
            // The upload_prefix entry is added only when this system property is set; otherwise
            // that key is absent.
            System.getProperty("ralnotor.cloudinary.uploadPrefix")?.let { config.put("upload_prefix", it) }
            return config
        }
    }
}
