/*
 * Wraps one shared Mixpanel instance; initAnalytics must run first, because every other method
 * reads the lateinit mixpanel field.
 */
package com.ralnotor.analytics

import android.content.ContextWrapper

import com.mixpanel.android.mpmetrics.MixpanelAPI

object Analytics {


  lateinit var mixpanel: MixpanelAPI

  fun initAnalytics(context: ContextWrapper) {
    mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN")
  }

  fun trackEvent(eventName: String, attrs: HashMap<String, Any> = hashMapOf()) {
    mixpanel.trackMap(eventName, attrs)
  }

  fun startTimeEvent(eventName: String) {
    mixpanel.timeEvent(eventName)
  }

  /**
   * Tracking the same name closes the timer begun in startTimeEvent.
   */
  fun stopTimeEvent(eventName: String) {
    mixpanel.track(eventName)
  }

  fun flushEvents() {
    mixpanel.flush()
  }
}
