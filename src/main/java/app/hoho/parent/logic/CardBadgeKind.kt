/*
 * Lists the four kinds of diagnostic badge a child card can show.
 */
package app.hoho.parent.logic

enum class CardBadgeKind { PermissionLost, Unsupported, PolicyPending, Locked }
