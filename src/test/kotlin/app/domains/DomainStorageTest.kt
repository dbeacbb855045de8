package app.domains

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DomainStorageTest {
    @Before
    fun settle() = runBlocking { DomainSync.job?.join() ?: Unit }

    @Test
    fun newDomainsStartAt50AreCountedAndSurviveALoad() = runBlocking {
        assertFalse(DomainStorage.hasSavedDomains())
        assertEquals(0, DomainStorage.addDomains(emptyList(), "none"))
        assertTrue(DomainStorage.hasSavedDomains())
        assertEquals(2, DomainStorage.addDomains(listOf("b.example", "a.example"), "first"))
        assertEquals(1, DomainStorage.addDomains(listOf("a.example", "c.example"), "second"))

        DomainStorage.initialize(RuntimeEnvironment.getApplication())
        val byKey = DomainStorage.getDomainsByKey().list()
        assertEquals(listOf("a.example", "b.example", "c.example"), byKey.map { it.domain })
        assertEquals(listOf("first", "first", "second"), byKey.map { it.addedBy })
        assertTrue(byKey.all { it.score == 50 && it.lastTested == 0L })
    }

    @Test
    fun adjustScoreAveragesStampsAndOrdersByScore() = runBlocking {
        DomainStorage.addDomains(listOf("a.example", "b.example", "c.example"), "source")
        DomainStorage.adjustScore("c.example", 81)
        DomainStorage.adjustScore("a.example", 0)

        val byScore = DomainStorage.getDomainsByScore().list()
        assertEquals(listOf("c.example", "b.example", "a.example"), byScore.map { it.domain })
        assertEquals(listOf(65, 50, 25), byScore.map { it.score })
        assertTrue(byScore[0].lastTested > 0 && byScore[1].lastTested == 0L)

        val error = runCatching { DomainStorage.adjustScore("unknown.example", 10) }.exceptionOrNull()
        assertEquals("Domain not found", error?.message)
    }
}
