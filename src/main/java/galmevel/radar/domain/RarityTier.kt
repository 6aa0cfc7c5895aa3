/*
 * Six rarity tiers, each with a display name, an XP bonus and a tierOrder; the bonus grows with
 * the order, from 50 up to 1000.
 */
package galmevel.radar.domain

enum class RarityTier(
    val displayName: String,
    val xpBonus: Int,
    val tierOrder: Int,
) {
    COMMON("Common", 50, 1),
    UNCOMMON("Uncommon", 100, 2),
    RARE("Rare", 200, 3),
    EPIC("Epic", 350, 4),
    LEGENDARY("Legendary", 600, 5),
    MYTHIC("Mythic", 1000, 6),
}
