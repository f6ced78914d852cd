/*
 * Pairs one stepper row's label with its StepState display state.
 */
package app.hoho.parent.logic

data class CommandStep(val label: String, val state: StepState)
