/*
 * Shows the pro-version screen. onCreateView inflates the layout and wires its one button to open
 * a fixed chat-invite link and log an event. onViewCreated then sets a back arrow and a title on
 * the toolbar found inside that same layout.
 */
package com.ralnotor.pro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames

class ProFragment : Fragment() {

    private var reachUsButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_pro, container, false)
        reachUsButton = rootView.findViewById(R.id.pro_version_reach_us_button)
        // The link is opened before the click is logged, so if startActivity throws because no app
        // handles the link, the event is skipped.
        reachUsButton?.setOnClickListener {
            openWhatsapp()
            Analytics.trackEvent(EventNames.EVENT_PRO_USER_SCREEN_WHATSAPP_BUTTON_CLICK)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.main_toolbar)
            .setNavigationIcon(R.drawable.back_arrow)
        requireView().findViewById<Toolbar>(R.id.main_toolbar)
            .setNavigationOnClickListener {
                // The arrow hands off to the host activity's back handling, so it acts like the
                // system back key. It does nothing once the fragment is detached.
                activity?.onBackPressed()
            }
        requireView().findViewById<Toolbar>(R.id.main_toolbar).title = resources.getString(R.string.activate_pro_version_lable)
    }

    private fun openWhatsapp() {
        // ACTION_VIEW with an https URI lets the system pick any app or browser that can show it.
        // No chooser is forced.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.whatsapp.com/ExampleInviteCode"))
        startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun newInstance() = ProFragment()
    }
}
