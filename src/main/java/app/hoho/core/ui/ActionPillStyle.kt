/*
 * Defines a fixed set of three style values: Primary, Tonal and Outline.
 */
package app.hoho.core.ui

enum class ActionPillStyle { Primary, Tonal, Outline }
