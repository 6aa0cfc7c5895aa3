/*
 * Lists the interest reasons, each pairing display badge text with a fixed point weight.
 */
package galmevel.radar.domain

enum class InterestReason(val badge: String, val points: Int) {
    /**
     * Highest weight at 100; the rest span 25 to 60, and declaration order does not follow points.
     */
    EMERGENCY_SQUAWK("EMERGENCY SQUAWK", 100),
    UNFILTERED_MILITARY("MILITARY / TACTICAL", 55),
    COAST_GUARD_RESCUE("USCG / MEDEVAC", 60),
    LADD_PIA_GHOST("LADD / VIP BLOCKED", 50),
    MYTHIC_OR_LEGENDARY_AIRFRAME("ICONIC AIRFRAME", 50),
    NEW_SKYDEX_SPECIES("NEW SKYDEX SPECIES", 35),
    LOW_AND_LOUD_OVERHEAD("LOW & LOUD PASS", 45),
    CIRCLING_ORBIT("ORBIT / CIRCLING", 40),
    HIGH_CLIMB_THRUST("HEAVY CLIMB ROAR", 25),
}
