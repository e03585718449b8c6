/*
 * Shows the call history or the saved contacts in a single ListView, and select() switches between
 * the two tabs. Each switch rewires the shared header button, the empty-state text, the adapter
 * and the item listeners. Every change to the data (delete, clear, save) ends by calling select()
 * again, which rebuilds the adapter and rechecks the empty state. The fields player and playing
 * hold the playback state. play() and stopPlayback() change it, and row() reads playing to choose
 * ■ or ▶ on each recorded call.
 */
package com.elvitor.softphone

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.text.InputType
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * The phone book: two tabs, "Recent" (the call history) and "Contacts", rendered
 * as custom rows so we can put small play/stop buttons on recorded calls and pick
 * icons by call direction.
 */
class PhoneBookPage(
    private val ctx: Context,
    private val log: CallLogStore,
    private val contacts: ContactStore,
    private val onPick: (String) -> Unit,   // call this number
    private val onBack: () -> Unit,
) {
    /**
     * Remembers the last tab so show() can restore it. Its starting value of false opens the
     * Recent tab.
     */
    private var showContacts = false

    private val recentTab = tab("Recent") { select(false) }
    private val contactsTab = tab("Contacts") { select(true) }
    /**
     * A single button serves both tabs. select() replaces its text and click listener on every
     * switch.
     */
    private val action = Button(ctx).apply { isAllCaps = false }   // Clear / + Add contact
    private val empty = TextView(ctx).apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 32), 0, 0) }
    private val list = ListView(ctx).apply { defaultFocusHighlightEnabled = false }

    private var player: MediaPlayer? = null
    /**
     * Holds the path of the clip being played. row() compares it with each row's recording to
     * decide which button shows ■.
     */
    private var playing = ""            // recording path currently playing

    /**
     * Kotlin runs initializers in declaration order, and buildUi() reads recentTab, contactsTab,
     * action, empty and list, so those fields must be declared above this line.
     */
    val root: View = buildUi()

    /**
     * buildUi() attaches no adapter, so the list stays blank until show() or a tab click runs
     * select().
     */
    fun show() = select(showContacts)

    /** Release the player, if any. */
    fun stopPlayback() {
        // Clearing playing means the next tap on the same clip starts it again instead of treating
        // the tap as a stop.
        player?.release(); player = null; playing = ""
    }

    private fun select(contactsTabSelected: Boolean) {
        showContacts = contactsTabSelected
        styleTab(recentTab, !showContacts)
        styleTab(contactsTab, showContacts)
        if (showContacts) {
            action.text = "+ Add contact"
            action.setOnClickListener { editContact(null, "") }
            empty.text = "No contacts yet.\nTap \"+ Add contact\", or long-press a recent call."
            list.adapter = ContactAdapter()
            // The position indexes contacts.entries directly. The adapter reads the same list, so
            // the indices match as long as every change goes through select().
            list.setOnItemClickListener { _, _, pos, _ -> onPick(contacts.entries[pos].number) }
            list.setOnItemLongClickListener { _, _, pos, _ ->
                val c = contacts.entries[pos]
                AlertDialog.Builder(ctx).setTitle(c.name)
                    .setItems(arrayOf("Call", "Edit", "Delete")) { _, w ->
                        when (w) {
                            0 -> onPick(c.number)
                            1 -> editContact(c, c.number)
                            // Calling select() again rebuilds the adapter and updates the
                            // empty-state text after the removal.
                            2 -> { contacts.remove(c); select(true) }
                        }
                    }.show()
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                true
            }
        } else {
            action.text = "Clear"
            // Deleting the list does not delete any call recording.
            action.setOnClickListener {
                // With no calls logged, tapping Clear does nothing and no dialog appears.
                if (log.entries.isEmpty()) return@setOnClickListener
                AlertDialog.Builder(ctx).setMessage("Delete all recent calls? Recordings are kept.")
                    .setPositiveButton("Delete") { _, _ -> log.clear(); select(false) }
                    .setNegativeButton("Cancel", null).show()
            }
            empty.text = "No calls yet."
            list.adapter = RecentAdapter()
            list.setOnItemClickListener { _, _, pos, _ -> onPick(log.entries[pos].number) }
            list.setOnItemLongClickListener { _, _, pos, _ ->
                val r = log.entries[pos]
                AlertDialog.Builder(ctx).setTitle(if (r.name.isEmpty()) r.number else r.name)
                    .setItems(arrayOf("Call", "Add to contacts", "Delete from list")) { _, w ->
                        when (w) {
                            0 -> onPick(r.number)
                            // The row name is passed explicitly. The default would fall back to
                            // the name of the existing contact, which is null here, so the default
                            // would be empty.
                            1 -> editContact(null, r.number, r.name)
                            2 -> { log.remove(r); select(false) }
                        }
                    }.show()
                true
            }
        }
        // This is evaluated after the new adapter is attached. A count of 0 shows the empty text
        // and hides nothing else.
        empty.visibility = if (list.adapter.count == 0) View.VISIBLE else View.GONE
    }

    // ---- contact editor -------------------------------------------------

    private fun editContact(existing: Contact?, number: String, name: String = existing?.name ?: "") {
        val nameEdit = EditText(ctx).apply { hint = "Name"; setText(name); isSingleLine = true }
        val numEdit = EditText(ctx).apply {
            hint = "Number or SIP address"; setText(number); isSingleLine = true
            // The URI variation suits SIP addresses as well as plain digits.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), 0)
            addView(nameEdit); addView(numEdit)
        }
        AlertDialog.Builder(ctx)
            .setTitle(if (existing == null) "New contact" else "Edit contact")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                val num = numEdit.text.toString().trim()
                // A blank number closes the dialog without saving.
                if (num.isEmpty()) return@setPositiveButton
                // A blank name falls back to the number. For example, a number of 101 with no name
                // is saved as Contact("101", "101").
                val nm = nameEdit.text.toString().trim().ifEmpty { num }
                // The new contact is passed together with existing, which is null when the contact
                // is new.
                contacts.put(Contact(nm, num), existing)
                // Always switches to the Contacts tab, even when the editor was opened from a
                // recent call.
                select(true)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---- recording playback (▶ = play, ■ = stop) -------------------------

    private fun play(path: String) {
        // Captured before stopPlayback(), because stopPlayback() clears playing.
        val sameClip = playing == path
        stopPlayback()
        // Tapping the row that is already playing (■) stops it. Tapping any other row stops the
        // current clip and then starts the new one.
        if (sameClip) return                     // tapping ■ just stops playback
        if (!File(path).exists()) {
            Toast.makeText(ctx, "The recording file is gone", Toast.LENGTH_SHORT).show()
            return
        }
        var mp: MediaPlayer? = null
        try {
            mp = MediaPlayer()
            mp.setDataSource(path)
            // When the clip ends, the state is cleared and the rows are redrawn, so its ■ turns
            // back into ▶.
            mp.setOnCompletionListener { stopPlayback(); (list.adapter as? BaseAdapter)?.notifyDataSetChanged() }
            mp.prepare(); mp.start()
            // The state is recorded only after start() succeeds. A failure leaves playing unset,
            // so no row shows ■.
            player = mp; playing = path
        } catch (e: Exception) {
            // Nothing is assigned yet if prepare or start throws: the new player is released here,
            // and stopPlayback() clears any older state before the toast.
            mp?.release()
            stopPlayback()
            Toast.makeText(ctx, "Cannot play the recording: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // ---- row rendering ----------------------------------------------------

    private fun row(icon: String, iconColor: Int, title: String, detail: String, recording: String?): View {
        // Builds one list row: an icon column, a title and a detail line, and an optional play
        // button.
        val row = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 8), dp(ctx, 10), dp(ctx, 8), dp(ctx, 10))
        }
        row.addView(TextView(ctx).apply {
            text = icon; textSize = 20f; gravity = Gravity.CENTER
            setTextColor(iconColor); setTypeface(typeface, Typeface.BOLD)
        }, LayoutParams(dp(ctx, 40), LayoutParams.WRAP_CONTENT))

        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(TextView(ctx).apply {
            this.text = title; textSize = 17f; setTextColor(Color.rgb(0x21, 0x21, 0x21))
        })
        text.addView(TextView(ctx).apply { this.text = detail; textSize = 13f })
        // A width of 0 with weight 1 lets the text column take the space left between the icon and
        // the button.
        row.addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        if (recording != null) {
            val btn = Button(ctx).apply {
                // Only the row whose recording path equals playing shows the stop symbol.
                this.text = if (playing == recording) "■" else "▶"
                contentDescription = "Play the recording"
                tooltipText = contentDescription
                // Keeps the button out of focus so the ListView still receives row clicks and long
                // presses.
                isFocusable = false
                // After play(), every visible row is redrawn, so the row that was playing before
                // goes back to ▶.
                setOnClickListener { play(recording); (list.adapter as? BaseAdapter)?.notifyDataSetChanged() }
            }
            row.addView(btn, LayoutParams(dp(ctx, 52), dp(ctx, 44)))
        }
        return row
    }

    private fun tab(label: String, onClick: () -> Unit): Button =
        Button(ctx).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } }

    private fun styleTab(b: Button, selected: Boolean) {
        b.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        b.setTextColor(if (selected) Color.WHITE else Color.rgb(0x0D, 0x47, 0xA1))
        // A 6 dp corner radius is used for both the selected and the unselected gradient.
        val r = dp(ctx, 6f)
        b.background = if (selected) gradient(Color.rgb(66, 165, 245), Color.rgb(21, 101, 192), radius = r)
        else gradient(Color.rgb(250, 252, 255), Color.rgb(205, 222, 245), radius = r)
    }

    // ---- layout --------------------------------------------------------

    private fun buildUi(): View {
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(245, 248, 252))
        }
        // A small back row with the page action on its right.
        val header = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(backButton(ctx) { onBack() })
            // A zero-width view with weight 1 pushes the action button to the right edge.
            addView(View(ctx), LayoutParams(0, 1, 1f))   // spacer
            addView(action)
        }
        layout.addView(header)

        // The two tabs share one row, filling the content width.
        val tabs = LinearLayout(ctx)
        tabs.addView(recentTab, LayoutParams(0, dp(ctx, 44), 1f).apply { marginEnd = dp(ctx, 4) })
        tabs.addView(contactsTab, LayoutParams(0, dp(ctx, 44), 1f).apply { marginStart = dp(ctx, 4) })
        layout.addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        layout.addView(empty, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 makes the list fill whatever height is left below the tabs
        // and the empty text.
        layout.addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        applyInsets(layout, dp(ctx, 12))
        return layout
    }

    // ---- adapters --------------------------------------------------------

    private inner class ContactAdapter : BaseAdapter() {
        /**
         * Every getView() builds a fresh row and ignores convertView. The count and rows are read
         * live from contacts.entries.
         */
        override fun getCount() = contacts.entries.size
        override fun getItem(position: Int) = contacts.entries[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val c = contacts.entries[position]
            // The icon is the first letter of the name in upper case. An empty name gives an empty
            // icon.
            return row(c.name.take(1).uppercase(), Color.rgb(0x5C, 0x6B, 0xC0), c.name, c.number, null)
        }
    }

    private inner class RecentAdapter : BaseAdapter() {
        override fun getCount() = log.entries.size
        override fun getItem(position: Int) = log.entries[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val r = log.entries[position]
            // Direction icon and colour by call type: 0 ↗, 1 ↙, anything else ✖.
            val (icon, color) = when (r.type) {
                0 -> "↗" to Color.rgb(0x2E, 0x7D, 0x32)
                1 -> "↙" to Color.rgb(0x15, 0x65, 0xC0)
                else -> "✖" to Color.rgb(0xC6, 0x28, 0x28)
            }
            // The title is the logged name, then the saved contact name for the number, then the
            // bare number.
            val title = r.name.ifEmpty { contacts.nameFor(r.number) }.ifEmpty { r.number }
            // Formats the call time relative to now, with minute resolution, and switches to an
            // absolute date after a week.
            val ago = DateUtils.getRelativeDateTimeString(
                ctx, r.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
            val detail = buildString {
                // The number is repeated in the detail line only when the title shows something
                // other than the number.
                if (title != r.number) append(r.number).append("  ·  ")
                append(ago)
                // Calls with zero duration show no duration. A 75-second call appends "01:15".
                if (r.durationSec > 0) append("  ·  ").append(DateUtils.formatElapsedTime(r.durationSec.toLong()))
            }
            // An empty recording path becomes null, so row() adds no play button.
            val rec = r.recording.ifEmpty { null }
            return row(icon, color, title, detail, rec)
        }
    }
}
