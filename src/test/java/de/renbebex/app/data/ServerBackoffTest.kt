/*
 * Tests ServerBackoff, built on a SharedPreferences file and a key, which turns a count of
 * failures into a time before which automatic loads are skipped. The first test walks through
 * failure, pause and success with a fixed clock. The second checks how ServerBackoffState words
 * its remaining time and how cachedMessage chooses between the backoff text and the plain offline
 * text.
 */
package de.renbebex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ServerBackoffTest {
    /**
     * Milliseconds per minute; the delays are divided by it so the expected table reads in
     * minutes.
     */
    private val minute = 60_000L

    @Test
    fun pausesStartWithTheThirdFailureGrowToAnHourAndEndOnSuccess() {
        // Failures 1 and 2 give no pause; failures 3 and 4 give 5 and 15 minutes, failure 5 gives
        // 30, and from failure 6 on the pause stays at 60.
        assertEquals(listOf(0L, 0L, 5L, 15L, 30L, 60L, 60L), (1..7).map { ServerBackoff.delayMillisFor(it) / minute })
        val backoff = ServerBackoff(
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("test", Context.MODE_PRIVATE),
            "test",
        )
        // A fixed clock keeps the expected times exact: the third failure gives 1_000_000 +
        // 300_000 ms.
        val now = 1_000_000L
        repeat(2) { assertEquals(0L, backoff.recordFailure(now).nextAttemptAtMillis) }
        assertFalse(backoff.shouldSkipAutomatic(now))
        assertEquals(ServerBackoffState(3, now + 5 * minute), backoff.recordFailure(now))
        // The pause ends exactly at nextAttemptAtMillis. One millisecond before it, automatic
        // loads are skipped; at that moment they are not.
        assertTrue(backoff.shouldSkipAutomatic(now + 5 * minute - 1))
        assertFalse(backoff.shouldSkipAutomatic(now + 5 * minute))
        backoff.recordSuccess()
        assertEquals(ServerBackoffState(0, 0L), backoff.currentState())
    }

    @Test
    fun remainingTimeRoundsUpToWholeMinutesAndTheMessageNamesItOnlyWhileActive() {
        val at = 10 * 60 * minute
        // Remaining time is rounded up to whole minutes, with at least one minute. So -1 minute
        // and 0 both read "1 Min.", 61 seconds reads "2 Min.", and 90 minutes reads "1 Std. 30
        // Min.".
        assertEquals(
            listOf("1 Min.", "1 Min.", "2 Min.", "59 Min.", "1 Std.", "1 Std. 30 Min."),
            listOf(-minute, 0L, minute + 1_000, 59 * minute, 60 * minute, 90 * minute)
                .map { ServerBackoffState(3, at + it).remainingText(at) },
        )
        // This state uses the real clock because cachedMessage takes no time argument. Since the
        // remaining time is rounded up, it still reads "15 Min." after a few milliseconds have
        // passed.
        val active = ServerBackoffState(4, System.currentTimeMillis() + 15 * minute)
        assertEquals(
            "Server-Schonmodus aktiv. Gespeicherte Messwerte. Nächster automatischer Versuch in ca. 15 Min. " +
                "Manuelles Aktualisieren ist weiter möglich.",
            ServerBackoff.cachedMessage("Gespeicherte Messwerte", active),
        )
        // A state whose next attempt is 0 counts as not active, so it gives the same message as
        // calling without a state.
        assertEquals("Keine Verbindung. Gespeicherte Messwerte.", ServerBackoff.cachedMessage("Gespeicherte Messwerte", ServerBackoffState(2, 0L)))
        assertEquals("Keine Verbindung. Gespeicherte Messwerte.", ServerBackoff.cachedMessage("Gespeicherte Messwerte"))
    }
}
