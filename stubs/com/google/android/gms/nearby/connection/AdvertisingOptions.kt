// Stand-in for Nearby Connections' AdvertisingOptions (com.google.android.gms.nearby.connection.AdvertisingOptions).
package com.google.android.gms.nearby.connection

class AdvertisingOptions(val strategy: Strategy) {

    class Builder {
        private lateinit var strategy: Strategy

        fun setStrategy(strategy: Strategy): Builder {
            this.strategy = strategy
            return this
        }

        fun build() = AdvertisingOptions(strategy)
    }
}
