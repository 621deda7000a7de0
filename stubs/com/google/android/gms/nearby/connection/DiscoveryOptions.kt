// Stand-in for Nearby Connections' DiscoveryOptions (com.google.android.gms.nearby.connection.DiscoveryOptions).
package com.google.android.gms.nearby.connection

class DiscoveryOptions(val strategy: Strategy) {

    class Builder {
        private lateinit var strategy: Strategy

        fun setStrategy(strategy: Strategy): Builder {
            this.strategy = strategy
            return this
        }

        fun build() = DiscoveryOptions(strategy)
    }
}
