/*
 * Checks the assistant screen against the stub backend. Each test signs in to a fresh stub, builds
 * the activity, sends a question and reads the replies from the bubbles added to the messages
 * container. One test uses a typed question and then a suggestion chip; the other stops the stub
 * first.
 */
package com.evvolia.callforge.ui

import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 10: questions to the stub's assistant, typed or from a suggestion chip. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @get:Rule val backend = TestBackend()

    /**
     * Sign-in comes before the build so the settings already hold the stub's URL and token when
     * the activity starts.
     */
    private fun assistant(): AssistantActivity {
        backend.signIn(ApplicationProvider.getApplicationContext())
        return Robolectric.buildActivity(AssistantActivity::class.java).setup().get()
    }

    /**
     * Reads the bubble text of each child of the messages container in order, so index 0 is the
     * first message sent.
     */
    private fun AssistantActivity.bubbles(): List<String> {
        val messages = findViewById<LinearLayout>(R.id.messages)
        return (0 until messages.childCount).map { messages.getChildAt(it).findViewById<TextView>(R.id.bubbleText).text.toString() }
    }

    @Test
    fun typedQuestionAndSuggestionChipGetAnswers() {
        val a = assistant()
        a.type(R.id.input, "What did Priya ask for?")
        a.click(R.id.sendButton)
        assertEquals("", a.text(R.id.input))
        // Two bubbles means the question and its reply; waitUntil keeps running the main looper
        // until the reply appears or 10 s pass.
        waitUntil { a.bubbles().size == 2 }
        assertEquals("What did Priya ask for?", a.bubbles()[0])
        // The reply is passed as the assertion message, so a failure shows what came back.
        assertTrue(a.bubbles()[1], a.bubbles()[1].contains("Priya"))

        val chips = a.findViewById<ChipGroup>(R.id.suggestions)
        // One chip is expected for each string in the suggestions array.
        assertEquals(a.resources.getStringArray(R.array.assistant_suggestions).size, chips.childCount)
        chips.getChildAt(1).performClick()
        // The chip adds a second question and answer pair, so the count goes from 2 to 4, with the
        // chip's text at index 2 and its answer at index 3.
        waitUntil { a.bubbles().size == 4 }
        assertEquals(a.resources.getStringArray(R.array.assistant_suggestions)[1], a.bubbles()[2])
        assertTrue(a.bubbles()[3].isNotBlank() && a.bubbles()[3] != a.getString(R.string.assistant_error))
    }

    @Test
    fun unreachableBackendShowsTheError() {
        // The stub is stopped before sign-in, so the app is still pointed at the stub's address,
        // which no longer answers.
        backend.stub.stop()
        val a = assistant()
        a.type(R.id.input, "Anything due?")
        a.click(R.id.sendButton)
        waitUntil { a.bubbles().size == 2 }
        assertEquals(a.getString(R.string.assistant_error), a.bubbles()[1])
    }
}
