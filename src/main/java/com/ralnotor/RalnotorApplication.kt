package com.ralnotor

import android.app.Application
import androidx.work.WorkManager
import com.cloudinary.android.MediaManager
import com.ralnotor.analytics.Analytics
import com.ralnotor.cloudinary.config.Configuration
import com.ralnotor.connection.UserPreference

class RalnotorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Analytics.initAnalytics(this)
        UserPreference.initialize(this)
        // Robolectric creates the Application again for each test while MediaManager keeps its
        // first instance, and a second init throws.
        try {
            WorkManager.initialize(this, androidx.work.Configuration.Builder().setDefaultProcessName(packageName).build())
            MediaManager.init(this, Configuration.getConfigs())
        } catch (e: IllegalStateException) {
        }
    }
}
