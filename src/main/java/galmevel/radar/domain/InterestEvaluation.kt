/*
 * Carries an interest result: numeric score, flag, headline badge, reasons, summary.
 */
package galmevel.radar.domain

data class InterestEvaluation(
    val score: Int,
    val isInteresting: Boolean,
    val primaryBadge: String,
    val reasons: List<InterestReason>,
    val summary: String,
)
