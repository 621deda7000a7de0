// Stand-in for the RxPermissions library's Permission (package com.tbruyelle.rxpermissions2),
// which no registry here serves: the outcome of one combined permission request.
package com.tbruyelle.rxpermissions2

/**
 * [name] lists the requested permissions; [granted] is true only when all of them are granted;
 * [shouldShowRequestPermissionRationale] is true when any refused one may still be asked again.
 */
class Permission(
    val name: String,
    val granted: Boolean,
    val shouldShowRequestPermissionRationale: Boolean
)
