package app.domains

/**
 * One saved domain. lastTested is when adjustScore last changed its score (0 = never tested).
 */
data class DomainEntry(
    val domain: String,
    val addedBy: String,
    var score: Int,
    var lastTested: Long = 0
)
