/*
 * Builds the parent app's settings screen as one scrolling list: child and guardian invite codes,
 * cards for managing linked children, privacy notes, the server address and logout. Data flows one
 * way. The screen collects state, children and me from a SettingsViewModel, and user actions call
 * back into that view model. Two pieces of local state, askChildName and confirm, decide which
 * dialog sits on top of the list. Destructive actions are first stored as a Confirm value and
 * reach the view model only when the dialog is confirmed. InviteCodeBlock ticks a one-second clock
 * to show an expiry countdown, and qrBitmap turns a QR matrix into a bitmap with dark modules on a
 * light background.
 */
package app.hoho.parent.ui.settings

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EventNote
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.hoho.core.api.ChildSummary
import app.hoho.core.ui.ActionPill
import app.hoho.core.ui.ActionPillStyle
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoShapes
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.core.util.parseInstantOrNull
import app.hoho.parent.logic.effectiveManagementMode
import app.hoho.parent.logic.formatCountdown
import app.hoho.parent.logic.formatInviteCode
import app.hoho.parent.logic.managementModeLabel
import app.hoho.parent.logic.qrMatrix
import app.hoho.parent.ui.common.appContainer
import app.hoho.parent.ui.common.Avatar
import app.hoho.parent.ui.common.ConfirmDialog
import app.hoho.parent.ui.common.HohoTextField
import app.hoho.parent.ui.common.MessageEffect
import app.hoho.parent.ui.common.ScreenTitle
import app.hoho.parent.ui.common.SectionLabel
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * When autoOpenConnect is true, the screen opens with the child-name dialog already showing.
 * onOpenSchedule receives the childId of the card whose schedule button was pressed.
 */
@Composable
fun SettingsScreen(
    autoOpenConnect: Boolean = false,
    onOpenSchedule: (childId: String) -> Unit = {},
) {
    val container = appContainer()
    // The factory lambda runs only when the owner has no SettingsViewModel yet, so recompositions
    // reuse the same instance and its state.
    val vm: SettingsViewModel = viewModel { SettingsViewModel(container) }
    val state by vm.state.collectAsState()
    val children by vm.children.collectAsState()
    val me by vm.me.collectAsState()
    val c = HohoTheme.colors
    // rememberSaveable seeds this from autoOpenConnect once and then restores the saved value, so
    // a dismissed dialog stays closed after a configuration change.
    var askChildName by rememberSaveable { mutableStateOf(autoOpenConnect) }
    // Only one confirmation can be pending at a time. Because this uses plain remember, a pending
    // confirmation is not restored after a configuration change.
    var confirm by remember { mutableStateOf<Confirm?>(null) }

    MessageEffect(state.message, vm::consumeMessage)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = HohoSpacing.screenHorizontal,
            end = HohoSpacing.screenHorizontal,
            bottom = 32.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(HohoSpacing.cardGap),
    ) {
        item {
            ScreenTitle(
                title = "설정",
                subtitle = me?.let { "${it.displayName} · ${it.family.name} · ${it.email}" },
                topPadding = 0.dp,
            )
        }

        // 자녀 기기 연결
        item {
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.QrCode2, contentDescription = null, tint = c.ink)
                    Spacer(Modifier.width(8.dp))
                    Text("자녀 기기 연결", color = c.ink, style = HohoTheme.typography.title)
                }
                Spacer(Modifier.height(8.dp))
                val invite = state.childInvite
                // Without an active invite the card explains the flow. Its button only opens the
                // name dialog, and the view model is called from the dialog's confirm handler
                // further down.
                if (invite == null) {
                    Text(
                        text = "자녀 폰에 호호 자녀 앱을 설치한 뒤, " +
                            "여기서 만든 8자리 코드를 입력하거나 QR을 스캔하면 연결돼요. 코드는 10분 동안 한 번만 쓸 수 있어요.",
                        color = c.inkMuted,
                        style = HohoTheme.typography.label,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Disabled while the view model reports busy, so a second invite request
                    // cannot start on top of a running one.
                    ActionPill(
                        text = "연결 코드 만들기",
                        onClick = { askChildName = true },
                        enabled = !state.busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Renewing reuses the childName stored in the invite, so a new code is made
                    // without asking for the name again. onDone clears the invite, which brings
                    // back the explainer and create button.
                    InviteCodeBlock(
                        title = "${invite.childName}의 연결 코드",
                        code = invite.code,
                        expiresAt = invite.expiresAt,
                        qrPayload = invite.qrPayload,
                        onRenew = { vm.createChildInvite(invite.childName) },
                        onDone = vm::clearChildInvite,
                    )
                }
            }
        }

        // 보호자 초대
        item {
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.PersonAdd, contentDescription = null, tint = c.ink)
                    Spacer(Modifier.width(8.dp))
                    Text("보호자 초대", color = c.ink, style = HohoTheme.typography.title)
                }
                Spacer(Modifier.height(8.dp))
                val invite = state.guardianInvite
                if (invite == null) {
                    Text(
                        text = "다른 보호자가 호호 보호자 앱 가입 화면에서 '초대 코드가 있어요'를 켜고 " +
                            "이 코드를 입력하면 같은 가족으로 합류해요.",
                        color = c.inkMuted,
                        style = HohoTheme.typography.label,
                    )
                    Spacer(Modifier.height(12.dp))
                    ActionPill(
                        text = "초대 코드 만들기",
                        onClick = vm::createGuardianInvite,
                        style = ActionPillStyle.Tonal,
                        enabled = !state.busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // qrPayload is null, so guardian codes show only the digits and countdown,
                    // never a QR image.
                    InviteCodeBlock(
                        title = "보호자 초대 코드",
                        code = invite.code,
                        expiresAt = invite.expiresAt,
                        qrPayload = null,
                        onRenew = vm::createGuardianInvite,
                        onDone = vm::clearGuardianInvite,
                    )
                }
            }
        }

        // 연결된 자녀
        if (children.isNotEmpty()) {
            // The section label and child cards appear only when at least one child exists.
            item { SectionLabel("연결된 자녀") }
            // Keys must be unique in a LazyColumn, so each childId may occur only once in
            // children. Each card's lambdas add child.name to the deviceId so the confirm dialog
            // can name the child.
            items(children, key = { it.childId }) { child ->
                ChildManageCard(
                    child = child,
                    onOpenSchedule = { onOpenSchedule(child.childId) },
                    onDeleteLocations = { id -> confirm = Confirm.DeleteLocations(id, child.name) },
                    onUnlink = { id -> confirm = Confirm.Unlink(id, child.name) },
                    busy = state.busy,
                )
            }
        }

        // 개인정보와 보관 기간
        item {
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Shield, contentDescription = null, tint = c.ink)
                    Spacer(Modifier.width(8.dp))
                    Text("개인정보와 보관 기간", color = c.ink, style = HohoTheme.typography.title)
                }
                Spacer(Modifier.height(8.dp))
                listOf(
                    "자녀 앱은 자녀 폰에 항상 '호호가 사용 시간을 관리하고 있어요' 알림을 보여줘요. 숨어서 동작하지 않아요.",
                    "보호자에게 공유되는 것: 앱별 사용 시간, 위치, 배터리, 권한 상태.",
                    "수집하지 않는 것: 메시지·대화 내용, 키 입력, 화면 내용.",
                    "위치 기록은 7일이 지나면 자동으로 지워져요. 지금 바로 지울 수도 있어요.",
                    "기기 연결을 해제하면 그 기기의 위치·사용 기록·명령·정책이 서버에서 삭제돼요.",
                ).forEach { line ->
                    Text(
                        text = "· $line",
                        modifier = Modifier.padding(vertical = 3.dp),
                        color = c.ink,
                        style = HohoTheme.typography.label,
                    )
                }
            }
        }

        // 서버 주소
        item {
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                Text("서버 주소", color = c.ink, style = HohoTheme.typography.title)
                Spacer(Modifier.height(8.dp))
                // Every edit goes to the view model through setServerUrl. The address takes effect
                // only when the save button below is pressed.
                HohoTextField(
                    value = state.serverUrl,
                    onValueChange = vm::setServerUrl,
                    label = "서버 주소",
                    keyboardType = KeyboardType.Uri,
                )
                Spacer(Modifier.height(8.dp))
                ActionPill(
                    text = "저장하고 다시 로그인",
                    onClick = vm::saveServerUrl,
                    style = ActionPillStyle.Outline,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        item {
            ActionPill(
                text = "로그아웃",
                onClick = { confirm = Confirm.Logout },
                style = ActionPillStyle.Outline,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // Closes the dialog before starting the invite, so a failed request cannot leave the dialog
    // open.
    if (askChildName) {
        ChildNameDialog(
            onDismiss = { askChildName = false },
            onConfirm = { name ->
                askChildName = false
                vm.createChildInvite(name)
            },
        )
    }

    // Binding confirm to pending smart-casts it, so the dialog lambdas read the deviceId and name
    // captured here. Every branch resets confirm on both confirm and dismiss.
    when (val pending = confirm) {
        is Confirm.Unlink -> ConfirmDialog(
            title = "${pending.name}의 기기 연결을 해제할까요?",
            body = "기기 토큰이 폐기되고, 이 기기의 위치·사용 기록·명령·정책이 서버에서 삭제돼요. " +
                "자녀 폰의 제한도 더 이상 관리되지 않아요. 다시 연결하려면 새 연결 코드가 필요해요.",
            confirmLabel = "연결 해제",
            destructive = true,
            onConfirm = { vm.unlink(pending.deviceId, pending.name); confirm = null },
            onDismiss = { confirm = null },
        )
        is Confirm.DeleteLocations -> ConfirmDialog(
            title = "${pending.name}의 위치 기록을 지울까요?",
            body = "서버에 저장된 위치 기록이 모두 삭제되고 되돌릴 수 없어요. 새 위치는 계속 공유돼요.",
            confirmLabel = "모두 지우기",
            destructive = true,
            onConfirm = { vm.deleteLocations(pending.deviceId, pending.name); confirm = null },
            onDismiss = { confirm = null },
        )
        // confirm is cleared before vm.logout() runs, which is the reverse of the two branches
        // above.
        Confirm.Logout -> ConfirmDialog(
            title = "로그아웃할까요?",
            body = "자녀 기기의 약속은 그대로 유지돼요.",
            confirmLabel = "로그아웃",
            onConfirm = { confirm = null; vm.logout() },
            onDismiss = { confirm = null },
        )
        // No pending confirmation means no dialog is drawn.
        null -> Unit
    }
}

/**
 * Shows one child's header and, only when the child has a device, three actions. The delete and
 * unlink callbacks receive that device's deviceId. busy disables delete and unlink but leaves the
 * schedule button enabled.
 */
@Composable
private fun ChildManageCard(
    child: ChildSummary,
    onOpenSchedule: () -> Unit,
    onDeleteLocations: (deviceId: String) -> Unit,
    onUnlink: (deviceId: String) -> Unit,
    busy: Boolean,
) {
    val c = HohoTheme.colors
    val device = child.device
    HohoCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // take(1) returns an empty string for an empty name instead of throwing. warn marks
            // children that have no device.
            Avatar(initial = child.name.take(1), warn = device == null)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(child.name, color = c.ink, style = HohoTheme.typography.title)
                Text(
                    text = device?.let {
                        "${it.deviceModel} · ${it.osVersion} · ${managementModeLabel(effectiveManagementMode(child))}"
                    } ?: "연결된 기기 없음",
                    color = c.inkMuted,
                    style = HohoTheme.typography.caption,
                )
            }
        }
        // Delete and unlink need a deviceId, and the schedule tab has nothing to edit for a child
        // without a device, so none of the actions are shown without one.
        if (device != null) {
            Spacer(Modifier.height(16.dp))
            ActionPill(
                text = "시간표·앱 제한 설정",
                onClick = onOpenSchedule,
                style = ActionPillStyle.Tonal,
                icon = Icons.Rounded.EventNote,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ActionPill(
                    text = "위치 기록 삭제",
                    onClick = { onDeleteLocations(device.deviceId) },
                    style = ActionPillStyle.Outline,
                    icon = Icons.Rounded.LocationOff,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                )
                ActionPill(
                    text = "연결 해제",
                    onClick = { onUnlink(device.deviceId) },
                    style = ActionPillStyle.Outline,
                    icon = Icons.Rounded.LinkOff,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * The name starts empty each time the dialog enters composition, because the caller removes it
 * from composition whenever askChildName is false. Within one showing, the typed name survives
 * configuration changes.
 */
@Composable
private fun ChildNameDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val c = HohoTheme.colors
    var name by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank()) {
                Text("코드 만들기", color = c.ink, style = HohoTheme.typography.label.copy(fontWeight = FontWeight.Bold))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("취소", color = c.inkMuted)
            }
        },
        title = { Text("자녀 기기 연결", color = c.ink, style = HohoTheme.typography.title) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = "연결할 자녀의 이름을 알려주세요. 같은 이름으로 다시 연결하면 기존 기록을 이어서 써요.",
                    color = c.inkMuted,
                    style = HohoTheme.typography.label,
                )
                Spacer(Modifier.height(12.dp))
                HohoTextField(value = name, onValueChange = { name = it }, label = "자녀 이름")
            }
        },
        containerColor = c.surface,
    )
}

/**
 * Shows an invite code, an optional QR image and a live countdown, and offers renew and done
 * buttons. An expiresAt that parseInstantOrNull cannot read gives no expiry: the countdown then
 * reads zero, and the block is never treated as expired.
 */
@Composable
private fun InviteCodeBlock(
    title: String,
    code: String,
    expiresAt: String,
    qrPayload: String?,
    onRenew: () -> Unit,
    onDone: () -> Unit,
) {
    val c = HohoTheme.colors
    // Parses the timestamp only when expiresAt changes, not on every one-second tick.
    val expiry = remember(expiresAt) { parseInstantOrNull(expiresAt) }
    var now by remember { mutableLongStateOf(Instant.now().epochSecond) }
    // 남은 시간 표시를 위해 1초마다 현재 시각을 갱신한다.
    LaunchedEffect(expiresAt) {
        while (true) {
            now = Instant.now().epochSecond
            delay(1000)
        }
    }
    // Counts whole seconds left. For example, an expiry of 1600 with now at 1000 gives 600, and
    // now at 1601 gives -1, which counts as expired.
    val remaining = expiry?.let { it.epochSecond - now } ?: 0L
    val expired = expiry != null && remaining <= 0

    // Theme colors become ARGB ints so they can serve both as remember keys and as pixel values.
    // Switching themes therefore rebuilds the QR bitmap.
    val inkArgb = c.ink.toArgb()
    val paperArgb = c.surface.toArgb()
    // The bitmap is rebuilt only when the payload or the colors change, not on each clock tick.
    val qr = remember(qrPayload, inkArgb, paperArgb) { qrPayload?.let { qrBitmap(it, inkArgb, paperArgb) } }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = c.inkMuted, style = HohoTheme.typography.label)
        Spacer(Modifier.height(8.dp))
        // Once the code expires, the digits stay visible but change to the stale color.
        Text(
            text = formatInviteCode(code),
            color = if (expired) c.stale else c.ink,
            style = HohoTheme.typography.display.copy(
                fontSize = 40.sp,
                letterSpacing = 4.sp,
            ),
            textAlign = TextAlign.Center,
        )
        // The QR image disappears after expiry, so an expired code cannot be scanned from the
        // screen.
        if (qr != null && !expired) {
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier
                    .clip(HohoShapes.input)
                    .background(c.surface)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    bitmap = qr,
                    contentDescription = "연결용 QR 코드",
                    modifier = Modifier.size(220.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (expired) "코드가 만료됐어요" else "남은 시간 ${formatCountdown(remaining)}",
            color = if (expired) c.danger else c.ink,
            style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // After expiry the renew button switches to the Primary style.
            ActionPill(
                text = "새 코드",
                onClick = onRenew,
                style = if (expired) ActionPillStyle.Primary else ActionPillStyle.Tonal,
                modifier = Modifier.weight(1f),
            )
            ActionPill(
                text = "완료",
                onClick = onDone,
                style = ActionPillStyle.Outline,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Converts the matrix from qrMatrix into a bitmap whose size comes from the matrix's own width and
 * height, not from the number passed in. Set modules use the darker of the two colors.
 */
private fun qrBitmap(payload: String, inkArgb: Int, paperArgb: Int): ImageBitmap {
    val matrix = qrMatrix(payload, 512)
    val width = matrix.width
    val height = matrix.height
    // Pixels are filled row by row. With a width of 512, index 1030 maps to x = 6 and y = 2, and
    // set modules get inkArgb.
    val pixels = IntArray(width * height) { index ->
        val x = index % width
        val y = index / width
        if (matrix.get(x, y)) inkArgb else paperArgb
    }
    // 다크 테마에서 잉크가 밝고 종이가 어두울 수 있다. QR은 어두운 점이 약속이니 뒤집는다.
    val dark = Color.luminance(inkArgb) < Color.luminance(paperArgb)
    if (!dark) {
        // Swaps the colors: every pixel equal to inkArgb becomes paperArgb, and every other pixel
        // becomes inkArgb. If the two colors are equal, every pixel ends up the same color.
        for (i in pixels.indices) pixels[i] = if (pixels[i] == inkArgb) paperArgb else inkArgb
    }
    // ARGB_8888 stores the packed ints unchanged, and the pixels are read row by row with a stride
    // equal to width. asImageBitmap wraps the result so Compose's Image can draw it.
    val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    return bitmap.asImageBitmap()
}
