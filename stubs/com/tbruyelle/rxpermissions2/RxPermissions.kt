// Stand-in for the RxPermissions library (package com.tbruyelle.rxpermissions2), which no registry
// here serves: asks the system for runtime permissions and reports the answer as an RxJava 2
// Observable.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import io.reactivex.Observable

class RxPermissions private constructor(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager
) {
    constructor(activity: FragmentActivity) : this(activity, activity.supportFragmentManager)

    constructor(fragment: Fragment) : this(fragment.requireActivity(), fragment.childFragmentManager)

    /**
     * On subscription, requests the permissions not yet granted and emits one [Permission],
     * granted only when every one of [permissions] is. When all are granted already it emits at
     * once without asking.
     */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> {
        val name = permissions.joinToString(", ")
        return Observable.create<Permission> { emitter ->
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                emitter.onNext(Permission(name, true, false))
                emitter.onComplete()
            } else {
                requestFragment().request(missing.toTypedArray()) { granted ->
                    val rationale = missing.any {
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                    }
                    emitter.onNext(Permission(name, granted, rationale))
                    emitter.onComplete()
                }
            }
        }
    }

    private fun requestFragment(): RxPermissionsFragment {
        val existing = fragmentManager.findFragmentByTag(TAG) as RxPermissionsFragment?
        if (existing != null) return existing
        val fragment = RxPermissionsFragment()
        fragmentManager.beginTransaction().add(fragment, TAG).commitNow()
        return fragment
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}

/**
 * Headless fragment that makes the system request and receives its result in
 * onRequestPermissionsResult.
 */
@Suppress("DEPRECATION")
class RxPermissionsFragment : Fragment() {
    private var onResult: ((Boolean) -> Unit)? = null

    fun request(permissions: Array<String>, onResult: (Boolean) -> Unit) {
        this.onResult = onResult
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // An interrupted request comes back with no results and counts as refused.
        val granted = grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val callback = onResult
        onResult = null
        callback?.invoke(granted)
    }

    companion object {
        private const val REQUEST_CODE = 42
    }
}
