/*
 * Shows the device name before a send or receive flow begins and lets the user enter or change it.
 * onCreate reads the deviceName and flowType arguments set by newInstance and casts the host
 * activity to IUiHandlingService. onViewCreated colours the header and status bar by flow type,
 * then calls loadNameLayout. loadNameLayout switches between a display mode, where tapping the
 * name opens editing, and an edit mode with a done button. On done, the name is saved to
 * preferences, this fragment is popped, and the send or receive screen opens through the service.
 */
package com.ralnotor.connection.connectionchecklist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.ralnotor.R
import com.ralnotor.connection.IUiHandlingService
import com.ralnotor.connection.Utility
import com.ralnotor.connection.hideKeyboard
import com.ralnotor.connection.view.NameIcon
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ConnectionCheckListFragment : Fragment() {

    companion object {
        /**
         * The two flow values compared in onViewCreated and again when the name is confirmed.
         */
        const val FLOW_TYPE_SEND = "flow.type.send"
        const val FLOW_TYPE_RECEIVE = "flow.type.receive"
        private const val ARG_DEVICE_NAME = "arg.device.name"
        private const val ARG_FLOW_TYPE = "arg.flow.type"

        /**
         * Values go into the arguments Bundle, so they survive the fragment being recreated and
         * are read back in onCreate.
         */
        @JvmStatic
        fun newInstance(deviceName: String?, flowType: String?): ConnectionCheckListFragment {
            val fragment = ConnectionCheckListFragment()
            val args = Bundle()
            args.putString(ARG_DEVICE_NAME, deviceName)
            args.putString(ARG_FLOW_TYPE, flowType)
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * Null means no name is known yet, which makes the screen start in edit mode.
     */
    private var deviceName: String? = null
    private var flowType: String? = null
    private lateinit var uiHandlingService: IUiHandlingService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceName = it.getString(ARG_DEVICE_NAME)
            flowType = it.getString(ARG_FLOW_TYPE)
        }
        // Throws ClassCastException unless the hosting activity implements IUiHandlingService, so
        // this fragment may only be hosted by such an activity.
        uiHandlingService = activity as IUiHandlingService
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_connection_check_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Colours the name container and status bar according to the flow type.
        if ( flowType.equals(FLOW_TYPE_SEND) ) {
            requireView().findViewById<ConstraintLayout>(R.id.deviceNameContainer).setBackgroundColor(resources.getColor(R.color.cyan))
            uiHandlingService.updateStatusBarColor(resources.getColor(R.color.cyan_dark))
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.deviceNameContainer).setBackgroundColor(resources.getColor(R.color.yellow))
            uiHandlingService.updateStatusBarColor(resources.getColor(R.color.yellow_dark))
        }
        // A deviceName of "abc" passes true and opens display mode, while null passes false and
        // opens edit mode.
        loadNameLayout(deviceName != null)
    }


    /**
     * Every call sets its click listener again, so the listener always acts on the current mode.
     */
    private fun loadNameLayout(enableDoneLayout: Boolean) {
        if ( enableDoneLayout ) {
            // Hiding input fields.
            requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).setVisibility(View.INVISIBLE)
            requireView().findViewById<TextView>(R.id.nameDisplayTextView).setVisibility(View.VISIBLE)

            requireView().findViewById<Button>(R.id.nameChangeDoneButton).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.nameDisplayTextView).setText(deviceName)
            // The icon is only updated when a name exists, so it keeps its old text otherwise.
            deviceName?.let {
                requireView().findViewById<NameIcon>(R.id.nameIcon).setNameText(
                    it
                )
            }


            requireView().findViewById<TextView>(R.id.nameDisplayTextView).setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // The input is prefilled with the current name, so editing starts from it
                    // rather than from blank text.
                    requireView().findViewById<TextInputEditText>(R.id.nameInputEditText).setText(deviceName)
                    loadNameLayout(false)
                }
            })
        } else {
            // Showing input fields.
            requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.nameDisplayTextView).setVisibility(View.GONE)

            requireView().findViewById<Button>(R.id.nameChangeDoneButton).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.nameDisplayTextView).setText(deviceName)

            requireView().findViewById<Button>(R.id.nameChangeDoneButton).setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Empty input shows the error and stays in edit mode. A name of only spaces is
                    // not empty and passes this check.
                    if (
                        requireView().findViewById<TextInputEditText>(R.id.nameInputEditText)
                            .getText().isNullOrEmpty()
                    ) {
                        requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).setError(
                            getText(
                                R.string.name_empty_error_text
                            )
                        )
                    } else {
                        val name =
                            requireView().findViewById<TextInputEditText>(R.id.nameInputEditText)
                                .getText().toString()

                        // Saving the name to preference.
                        activity?.let {
                            Utility.saveName(Utility.getSharedPreference(it), name)
                            deviceName = name
                            requireView().findViewById<NameIcon>(R.id.nameIcon).setNameText(name)
                            loadNameLayout(true)
                            // Clears any earlier empty-name error once a valid name is saved.
                            requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).setError(null)
                        }

                        // Hiding the keyboard.
                        this@ConnectionCheckListFragment.hideKeyboard()
                        // The chosen flow goes on with the saved name, in place of this screen.
                        parentFragmentManager.popBackStack()
                        // Only FLOW_TYPE_SEND opens the send screen, with a null second argument;
                        // every other value, null included, opens the receive screen.
                        if (flowType == FLOW_TYPE_SEND) uiHandlingService.openSendFragment(name, null)
                        else uiHandlingService.openReceiveFragment(name)
                    }
                }
            })
        }
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    override fun onResume() {
        super.onResume()
    }
}
