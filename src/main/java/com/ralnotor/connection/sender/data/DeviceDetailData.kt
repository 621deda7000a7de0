package com.ralnotor.connection.sender.data

/**
 * A device row; a tap on it passes this instance to onClickAction.
 */
data class DeviceDetailData(
    val deviceName: String,
    val endPointId: String,
    val onClickAction: (DeviceDetailData) -> Unit = {}
) : SearchData() {

    override fun hashCode(): Int {
        return endPointId.hashCode()
    }

    // Devices are considered the same when they share an endpoint id
    override fun equals(other: Any?): Boolean {
        return (other is DeviceDetailData) && (endPointId == other.endPointId)
    }

}
