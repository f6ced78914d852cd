/*
 * Email/password login and signup screens, both built on AuthViewModel and driven by its state.
 * Each screen gets the view model from a factory wired to the app container, collects its state
 * flow, and renders fields from that state. Every edit goes through vm.update with a copy of the
 * state, so the view model's state stays the single source of what is shown. Screens report
 * success only through the callbacks they hand to vm.login or vm.register; navigation itself
 * belongs to the caller.
 */
package app.hoho.parent.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.hoho.core.ui.ActionPill
import app.hoho.core.ui.ActionPillStyle
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.parent.ui.common.BackTopBar
import app.hoho.parent.ui.common.ErrorCard
import app.hoho.parent.ui.common.HohoSwitch
import app.hoho.parent.ui.common.HohoTextField
import app.hoho.parent.ui.common.appContainer

/**
 * Header shared by the login screen: a large title line and a muted tagline, padded so the form
 * starts below it.
 */
@Composable
private fun Wordmark() {
	Column(
		Modifier
			.fillMaxWidth()
			.padding(top = 48.dp, bottom = 32.dp),
	) {
		Text(
			"\uD638\uD638",
			style = HohoTheme.typography.display.copy(fontSize = 52.sp, lineHeight = 56.sp),
			color = HohoTheme.colors.ink,
		)
		Spacer(Modifier.height(8.dp))
		Text(
			"\uAC00\uC871\uC774 \uD568\uAED8 \uC815\uD55C \uC57D\uC18D\uC744 \uC9C0\uD0A4\uB3C4\uB85D \uB3C4\uC640\uC918\uC694",
			style = HohoTheme.typography.body,
			color = HohoTheme.colors.inkMuted,
		)
	}
}

/**
 * Email + password login, with a collapsible "고급 설정" section for overriding
 * the backend server URL.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onRegister: () -> Unit) {
	// Resolved in composition so the factory below can hand the container to AuthViewModel.
	val container = appContainer()
	// The factory runs only when no AuthViewModel exists yet for the current ViewModelStoreOwner;
	// later recompositions reuse the stored instance and its state.
	val vm: AuthViewModel = viewModel(factory = viewModelFactory { initializer { AuthViewModel(container) } })
	// state is a StateFlow, so each emitted value recomposes this screen with the latest fields.
	val state by vm.state.collectAsState()

	Column(
		Modifier
			.fillMaxSize()
			.verticalScroll(rememberScrollState())
			.padding(horizontal = HohoSpacing.screenHorizontal, vertical = 16.dp),
		verticalArrangement = Arrangement.spacedBy(12.dp),
	) {
		Wordmark()

		// Each keystroke becomes a state copy with just this field replaced; the text field shows
		// whatever the view model holds, not its own local buffer.
		HohoTextField(
			value = state.email,
			onValueChange = { v -> vm.update { it.copy(email = v) } },
			label = "\uC774\uBA54\uC77C",
			keyboardType = KeyboardType.Email,
		)
		HohoTextField(
			value = state.password,
			onValueChange = { v -> vm.update { it.copy(password = v) } },
			label = "\uBE44\uBC00\uBC88\uD638",
			isPassword = true,
		)

		// Error and info messages render only when non-null, so clearing them in state removes
		// them from the layout.
		state.error?.let { ErrorCard(it) }
		state.info?.let { Text(it, style = HohoTheme.typography.label, color = HohoTheme.colors.inkMuted) }

		// Disabled while loading, so a second tap cannot start another login; the label also
		// switches to its in-progress text. onLoggedIn goes to the view model, which decides when
		// to call it.
		ActionPill(
			text = if (state.loading) "\uB85C\uADF8\uC778 \uC911\u2026" else "\uB85C\uADF8\uC778",
			onClick = { vm.login(onLoggedIn) },
			modifier = Modifier.fillMaxWidth(),
			enabled = !state.loading,
		)

		// Leaves this screen via the caller's onRegister callback; the view model is not involved.
		ActionPill(
			text = "\uCC98\uC74C\uC774\uC5D0\uC694 \u00B7 \uAC00\uC785\uD558\uAE30",
			onClick = onRegister,
			modifier = Modifier.fillMaxWidth(),
			style = ActionPillStyle.Outline,
		)

		// Collapsible "advanced server URL" section.
		AdvancedServerSection(
			expanded = state.showAdvanced,
			url = state.serverUrl,
			onToggle = { vm.update { it.copy(showAdvanced = !it.showAdvanced) } },
			onUrlChange = { v -> vm.update { it.copy(serverUrl = v) } },
			onSave = vm::saveServerUrl,
			onReset = vm::resetServerUrl,
		)
	}
}

/**
 * Stateless: expansion and URL both come from the caller, and every change is reported back
 * through the callbacks.
 */
@Composable
private fun AdvancedServerSection(
	expanded: Boolean,
	url: String,
	onToggle: () -> Unit,
	onUrlChange: (String) -> Unit,
	onSave: () -> Unit,
	onReset: () -> Unit,
) {
	// Theme colors are read once so the header row and the caption share the same muted tint.
	val c = HohoTheme.colors
	// The whole row is the toggle, with at least the minimum touch height and a button role for
	// accessibility.
	Row(
		Modifier
			.fillMaxWidth()
			.heightIn(min = HohoSpacing.minTouch)
			.clickable(role = Role.Button, onClick = onToggle),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			"\uACE0\uAE09 \uC124\uC815 \u00B7 \uC11C\uBC84 \uC8FC\uC18C",
			modifier = Modifier.weight(1f),
			style = HohoTheme.typography.label,
			color = c.inkMuted,
		)
		// No contentDescription, because the row's text already labels the control.
		Icon(
			if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
			contentDescription = null,
			tint = c.inkMuted,
		)
	}

	// The card is composed only while expanded; collapsing hides it but leaves the typed URL in
	// the caller's state.
	if (expanded) {
		HohoCard(modifier = Modifier.fillMaxWidth()) {
			// The Uri keyboard type only changes the on-screen keyboard; nothing here validates
			// the URL, which is left to onSave.
			HohoTextField(
				value = url,
				onValueChange = onUrlChange,
				label = "\uC11C\uBC84 \uC8FC\uC18C",
				keyboardType = KeyboardType.Uri,
				placeholder = "\uC608: http://10.0.2.2:8000/v1",
			)
			Spacer(Modifier.height(8.dp))
			// Both buttons use weight(1f) and so split the row width equally.
			Row(
				horizontalArrangement = Arrangement.spacedBy(8.dp),
				verticalAlignment = Alignment.Top,
			) {
				ActionPill(
					text = "\uC800\uC7A5",
					onClick = onSave,
					modifier = Modifier.weight(1f),
					style = ActionPillStyle.Tonal,
				)
				ActionPill(
					text = "\uAE30\uBCF8\uAC12",
					onClick = onReset,
					modifier = Modifier.weight(1f),
					style = ActionPillStyle.Outline,
				)
			}
			Spacer(Modifier.height(8.dp))
			// Caption text only; this screen enforces nothing about which builds can connect.
			Text(
				"\uAC1C\uBC1C\uC6A9 HTTP \uC8FC\uC18C\uB294 \uB514\uBC84\uADF8 \uBE4C\uB4DC\uC5D0\uC11C\uB9CC \uC5F0\uACB0\uB3FC\uC694.",
				style = HohoTheme.typography.caption,
				color = c.inkMuted,
			)
		}
	}
}

/**
 * Signup. `withInvite` true = merge into an existing family (enter the invite
 * code); false = create a new family with you as its guardian.
 */
@Composable
fun RegisterScreen(onRegistered: () -> Unit, onBack: () -> Unit) {
	// Same view model setup as LoginScreen, so both screens read the same state fields such as
	// email, password, error and loading.
	val container = appContainer()
	val vm: AuthViewModel = viewModel(factory = viewModelFactory { initializer { AuthViewModel(container) } })
	val state by vm.state.collectAsState()

	// The outer column does not scroll, so the back bar stays fixed while the inner column
	// scrolls.
	Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
		BackTopBar(title = "\uAC00\uC785\uD558\uAE30", onBack = onBack)
		Column(
			Modifier
				.fillMaxSize()
				.verticalScroll(rememberScrollState())
				.padding(horizontal = HohoSpacing.screenHorizontal, vertical = 8.dp),
			verticalArrangement = Arrangement.spacedBy(12.dp),
		) {
			// The subtitle follows withInvite, matching the field shown further down.
			Text(
				if (state.withInvite) "\uCD08\uB300\uBC1B\uC740 \uAC00\uC871\uC5D0 \uBCF4\uD638\uC790\uB85C \uD569\uB958\uD574\uC694" else "\uAC00\uC871\uC744 \uB9CC\uB4E4\uACE0 \uCCAB \uBCF4\uD638\uC790\uAC00 \uB3FC\uC694",
				style = HohoTheme.typography.body,
				color = HohoTheme.colors.inkMuted,
			)

			HohoTextField(
				value = state.email,
				onValueChange = { v -> vm.update { it.copy(email = v) } },
				label = "\uC774\uBA54\uC77C",
				keyboardType = KeyboardType.Email,
			)
			HohoTextField(
				value = state.password,
				onValueChange = { v -> vm.update { it.copy(password = v) } },
				label = "\uBE44\uBC00\uBC88\uD638",
				isPassword = true,
				placeholder = "8\uC790 \uC774\uC0C1",
			)
			HohoTextField(
				value = state.displayName,
				onValueChange = { v -> vm.update { it.copy(displayName = v) } },
				label = "\uBCF4\uD638\uC790 \uC774\uB984 (\uC608: \uC5C4\uB9C8)",
			)

			// Invite-code toggle on its own row.
			Row(
				Modifier
					.fillMaxWidth()
					.heightIn(min = HohoSpacing.minTouch),
				verticalAlignment = Alignment.CenterVertically,
			) {
				Column(Modifier.weight(1f)) {
					Text(
						"\uCD08\uB300 \uCF54\uB4DC\uAC00 \uC788\uC5B4\uC694",
						style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
						color = HohoTheme.colors.ink,
					)
					Text(
						"\uB2E4\uB978 \uBCF4\uD638\uC790\uAC00 \uBCF4\uB0B8 8\uC790\uB9AC \uCF54\uB4DC\uB85C \uD569\uB958\uD574\uC694",
						style = HohoTheme.typography.caption,
						color = HohoTheme.colors.inkMuted,
					)
				}
				// Flipping the switch only changes withInvite; the invite code and family name
				// already typed stay in state.
				HohoSwitch(
					checked = state.withInvite,
					onCheckedChange = { on -> vm.update { it.copy(withInvite = on) } },
				)
			}

			// Only one of the two fields is shown, chosen by withInvite, but both values persist
			// in state when hidden.
			if (state.withInvite) {
				HohoTextField(
					value = state.inviteCode,
					onValueChange = { v ->
						vm.update {
							// Input is normalized before storing: uppercased, stripped of anything
							// that is not a letter or digit, then cut to 8 characters. For example
							// "ab-12 cd" becomes "AB12CD", and "abcd1234ef" becomes "ABCD1234".
							// Non-Latin letters also count as letters and pass the filter.
							it.copy(inviteCode = v.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(8))
						}
					},
					label = "\uCD08\uB300 \uCF54\uB4DC 8\uC790\uB9AC",
				)
			} else {
				HohoTextField(
					value = state.familyName,
					onValueChange = { v -> vm.update { it.copy(familyName = v) } },
					label = "\uAC00\uC871 \uC774\uB984 (\uC608: \uD638\uD638\uB124)",
				)
			}

			// Shown only when error is non-null, as on the login screen.
			state.error?.let { ErrorCard(it) }

			// Guarded by loading like the login button; onRegistered is passed to the view model
			// rather than called here.
			ActionPill(
				text = if (state.loading) "\uAC00\uC785 \uC911\u2026" else "\uAC00\uC785\uD558\uACE0 \uC2DC\uC791\uD558\uAE30",
				onClick = { vm.register(onRegistered) },
				modifier = Modifier.fillMaxWidth(),
				enabled = !state.loading,
			)

			// Goes back through the same onBack callback as the top bar.
			TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) {
				Text("\uC774\uBBF8 \uACC4\uC815\uC774 \uC788\uC5B4\uC694 \u00B7 \uB85C\uADF8\uC778", color = HohoTheme.colors.ink, style = HohoTheme.typography.label)
			}
		}
	}
}
