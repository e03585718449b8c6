/*
 * Builds, in code, a form for editing SIP account settings and reports the result through two
 * callbacks. The caller fills the form with show, which also decides whether a back button
 * appears. current reads the fields back into an Account. The Start button runs start, which calls
 * onStart only when a user name is present; the back button calls onCancel. The caller must attach
 * root to a view hierarchy.
 */
package com.elvitor.softphone

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/** SIP account settings page. */
class AccountPage(
    private val ctx: Context,
    private val onStart: (Account) -> Unit,
    private val onCancel: () -> Unit,
) {
    companion object {
        /**
         * The order here fixes the spinner positions: show maps a transport string to its index,
         * and current reads the selected string back.
         */
        val TRANSPORTS = listOf("auto", "udp", "tcp")
    }

    /**
     * Hidden until show is called with cancelable set to true.
     */
    private val back = backButton(ctx) { onCancel() }.apply {
        contentDescription = "Cancel and go back to the phone pad"
        visibility = View.GONE
    }
    private val user = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val password = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    private val domain = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val authUser = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val proxy = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val stun = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val voicemail = field(InputType.TYPE_CLASS_PHONE)
    private val transport = Spinner(ctx).apply {
        adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, TRANSPORTS)
    }
    private val error = TextView(ctx).apply {
        setTextColor(0xFFC62828.toInt()); visibility = View.GONE
    }
    /**
     * Must stay after every field property, because buildUi adds those views and Kotlin
     * initializes properties in declaration order; moved higher, it would see uninitialized (null)
     * views.
     */
    val root: View = buildUi()

    /** Whether the page shows a back button to leave it. */
    var cancelable = false
        private set

    fun show(account: Account, cancelable: Boolean) {
        this.cancelable = cancelable
        back.visibility = if (cancelable) View.VISIBLE else View.GONE
        user.setText(account.user)
        password.setText(account.password)
        domain.setText(account.domain)
        authUser.setText(account.authUser)
        proxy.setText(account.proxy)
        stun.setText(account.stun)
        voicemail.setText(account.voicemail)
        // An unknown or empty transport gives indexOf -1, which maxOf clamps to 0 ("auto"); "tcp"
        // selects position 2.
        transport.setSelection(maxOf(0, TRANSPORTS.indexOf(account.transport)))
        // Clears any validation message left over from an earlier attempt.
        error.visibility = View.GONE
    }

    /**
     * Every text field except the password is trimmed, so " 1001 " becomes "1001" while spaces
     * inside the password are kept.
     */
    fun current() = Account(
        user = user.text.toString().trim(),
        password = password.text.toString(),
        domain = domain.text.toString().trim(),
        authUser = authUser.text.toString().trim(),
        proxy = proxy.text.toString().trim(),
        stun = stun.text.toString().trim(),
        transport = transport.selectedItem.toString(),
        voicemail = voicemail.text.toString().trim(),
    )

    private fun start() {
        val a = current()
        // Only the user name is required; an empty domain passes, which the domain hint describes
        // as peer to peer.
        if (a.user.isEmpty()) {
            error.text = "Please enter the user name."
            error.visibility = View.VISIBLE
            user.requestFocus()
            return
        }
        error.visibility = View.GONE
        onStart(a)
    }

    private fun field(inputType: Int) = EditText(ctx).apply {
        setSingleLine(true)
        this.inputType = inputType
    }

    @Suppress("DEPRECATION")
    private fun buildUi(): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val intro = TextView(ctx).apply {
            text = "Enter the account from your SIP provider or PBX."
            setPadding(0, dp(ctx, 4), 0, dp(ctx, 12))
        }
        col.addView(intro)
        // Adds a bold caption and then the view itself; the hint applies only to an EditText, so
        // the empty hint given for the spinner has no effect.
        fun labeled(label: String, hint: String, v: View) {
            col.addView(TextView(ctx).apply {
                text = label
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(ctx, 8), 0, 0)
            })
            if (v is EditText) v.hint = hint
            col.addView(v)
        }
        labeled("User name", "e.g. 1001", user)
        labeled("Password", "", password)
        labeled("Domain", "SIP server, e.g. pbx.example.com (empty = peer to peer)", domain)
        labeled("Auth user", "optional, if different from the user name", authUser)
        labeled("Outbound proxy", "optional, host[:port]", proxy)
        labeled("STUN server", "optional, host[:port] (enables ICE)", stun)
        labeled("Transport", "", transport)
        labeled("Voicemail number", "optional, e.g. *97", voicemail)
        col.addView(error)

        val btn = Button(ctx).apply {
            text = "Start"; textSize = 18f; isAllCaps = false
            setTextColor(Color.WHITE)
            background = pressable(
                gradient(0xFF66BB6A.toInt(), 0xFF2E7D32.toInt(), radius = dp(ctx, 8f)),
                gradient(0xFF2E7D32.toInt(), 0xFF1B5E20.toInt(), radius = dp(ctx, 8f)),
            )
            setOnClickListener { start() }
        }
        val outer = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFF5F8FC.toInt())
            addView(LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(back, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = dp(ctx, 12)
                })
                addView(TextView(ctx).apply {
                    text = "SIP Account"; textSize = 24f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(0xFF0D47A1.toInt())
                })
            })
            // Zero height with weight 1 lets the scrolling fields fill the space between the
            // header and the Start button, so the button stays at the bottom while the fields
            // scroll.
            addView(ScrollView(ctx).apply {
                defaultFocusHighlightEnabled = false
                addView(col)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(btn, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 52)).apply {
                topMargin = dp(ctx, 12)
            })
            gravity = Gravity.TOP
        }
        applyInsets(outer, dp(ctx, 16))
        return outer
    }
}
