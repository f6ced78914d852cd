/*
 * Builds the parent's location tab: a child picker, an osmdroid map with the selected child's last
 * known location, a card to request a fresh location with its command progress, and the safe-zone
 * list with a form to add one. LocationScreen reads all state from LocationViewModel flows and
 * sends every action back to it, refreshing every 30 seconds while visible. The map reports its
 * centre through a callback into LocationScreen's center state, and a new geofence is created at
 * that centre when the form is submitted. The MapView is created once per composition and is
 * resumed and paused with the lifecycle.
 */
package app.hoho.parent.ui.location

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.hoho.core.api.ChildSummary
import app.hoho.core.api.Geofence
import app.hoho.core.api.LatestLocation
import app.hoho.core.api.Wire
import app.hoho.core.ui.ActionPill
import app.hoho.core.ui.ActionPillStyle
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoShapes
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.core.util.formatAgeKo
import app.hoho.core.util.formatClock
import app.hoho.core.util.parseInstantOrNull
import app.hoho.parent.logic.CommandProgress
import app.hoho.parent.logic.CommandStage
import app.hoho.parent.logic.backgroundLocationNote
import app.hoho.parent.logic.formatAccuracy
import app.hoho.parent.ui.common.CommandStepsRow
import app.hoho.parent.ui.common.EmptyText
import app.hoho.parent.ui.common.ErrorCard
import app.hoho.parent.ui.common.ForegroundPolling
import app.hoho.parent.ui.common.HohoTextField
import app.hoho.parent.ui.common.LoadingBox
import app.hoho.parent.ui.common.MessageEffect
import app.hoho.parent.ui.common.ScreenTitle
import app.hoho.parent.ui.common.SectionLabel
import app.hoho.parent.ui.common.SegmentedTabs
import app.hoho.parent.ui.common.SoftPill
import app.hoho.parent.ui.common.appContainer
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Where the map starts before any location is known (서울시청). */
private val DEFAULT_CENTER = GeoPoint(37.5665, 126.9780)

/**
 * Radii offered for a new safe zone, in metres; AddGeofenceCard keeps a tab index into this list,
 * so index 1 means 200.
 */
private val RADII = listOf(100, 200, 300, 500)

/** 위치: 자녀 선택 · 지도 위 마지막 위치 · 새 위치 요청 · 안전구역. */
@Composable
fun LocationScreen() {
    val container = appContainer()
    // The factory hands the container to the constructor; the initializer runs only when no
    // LocationViewModel is stored yet, so the instance outlives recompositions and configuration
    // changes.
    val vm: LocationViewModel = viewModel(factory = viewModelFactory {
        initializer { LocationViewModel(container) }
    })
    val s by vm.state.collectAsState()
    val children by vm.children.collectAsState()
    val loaded by vm.loaded.collectAsState()
    val progress by vm.commandProgress.collectAsState()
    // Followed through the map's scrolls; new geofences are placed here.
    var center by remember { mutableStateOf(DEFAULT_CENTER) }

    // Refreshes every 30 000 ms while the screen is at least STARTED.
    ForegroundPolling(30_000L) { vm.refresh() }
    MessageEffect(s.message, vm::consumeMessage)

    // Null while no child matches the selection, for example before the list has loaded.
    val child = children.firstOrNull { it.childId == s.selectedChildId }

    // One scrolling column: the map stays in composition while the screen is shown, and drags on
    // the map move the map, not the list.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        ScreenTitle(
            title = "위치",
            subtitle = child?.let { "${it.name}의 위치와 안전구역" },
        )
        Spacer(Modifier.height(12.dp))
        // Order matters: an empty list after loading shows the hint, and any other case without a
        // matching child shows a spinner; return@Column leaves the rest of the column uncomposed.
        when {
            loaded && children.isEmpty() -> {
                EmptyText("연결된 자녀가 없어요. 설정에서 자녀 기기를 연결해 주세요.",
                    Modifier.padding(HohoSpacing.screenHorizontal))
                return@Column
            }
            child == null -> {
                LoadingBox()
                return@Column
            }
        }
        Column(
            Modifier.padding(horizontal = HohoSpacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(HohoSpacing.cardGap),
        ) {
            // Tabs appear only for two or more children; a clicked tab index is mapped back to
            // that child's childId.
            if (children.size > 1) {
                SegmentedTabs(
                    children.map { it.name },
                    children.indexOfFirst { it.childId == child.childId },
                    { vm.select(children[it].childId) },
                )
            }
            // Only a loaded location reaches the map; every other state passes null, which removes
            // the marker.
            LocationMap(
                location = (s.latest as? LatestState.Loaded)?.location,
                title = child.name,
                onCenterChanged = { center = it },
                modifier = Modifier.fillMaxWidth().height(240.dp).clip(HohoShapes.input),
            )
            // Only a location request's progress is shown here, not the home tab's commands.
            val p = child.device?.let { progress[it.deviceId] }
                ?.takeIf { it.commandType == Wire.COMMAND_REFRESH_LOCATION }
            // Retry on an error card calls refresh, not requestLocation.
            LatestCard(child, s.latest, p, vm::requestLocation, vm::refresh)
            SectionLabel("안전구역")
            if (s.geofences.isEmpty()) {
                EmptyText("아직 안전구역이 없어요. 지도를 움직여 가운데(+)에 맞춘 뒤 추가해 보세요.")
            }
            // key(g.id) ties each row's composition to its geofence, so deleting one does not
            // shift state onto the rows after it.
            s.geofences.forEach { g ->
                key(g.id) { GeofenceRow(g, enabled = !s.saving, onDelete = { vm.deleteGeofence(g) }) }
            }
            // center is read when the button is clicked, so the zone goes where the map is centred
            // at that moment; onAdded is passed through for the view model to call.
            AddGeofenceCard(s.saving) { label, radius, onAdded ->
                vm.addGeofence(label, radius, center.latitude, center.longitude, onAdded)
            }
        }
    }
}

/**
 * osmdroid 지도. The centre is followed through [CenterChangeMapListener]; the map resumes and
 * pauses with the lifecycle and is detached when it leaves the composition.
 */
@Composable
private fun LocationMap(
    location: LatestLocation?,
    title: String,
    onCenterChanged: (GeoPoint) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // remember with no keys gives one MapView for the life of this composition, starting at zoom
    // 16 over DEFAULT_CENTER with pinch zoom enabled.
    val map = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(16.0)
            controller.setCenter(DEFAULT_CENTER)
        }
    }
    // Anchored at its bottom centre, so the pin's tip sits on the point.
    val marker = remember { Marker(map).apply { setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM) } }
    // The listener below reads the newest callback through this, so it need not be registered
    // again when LocationScreen recomposes.
    val onCenter by rememberUpdatedState(onCenterChanged)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on map and lifecycle, so a new lifecycle re-registers both listener and observer; the
    // returned MapListenerDisposable is the effect's disposal result and is given all four objects
    // registered here.
    DisposableEffect(map, lifecycle) {
        val listener = CenterChangeMapListener({ onCenter(it) }, map)
        // Only resume and pause are forwarded to the map; every other event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                else -> Unit
            }
        }
        map.addMapListener(listener)
        lifecycle.addObserver(observer)
        MapListenerDisposable(map, listener, lifecycle, observer)
    }
    // Keyed on the coordinates only, so a reload of the same point doesn't pull a panned map back.
    LaunchedEffect(location?.latitude, location?.longitude) {
        // A missing location removes the marker; removing it when it is not on the map changes
        // nothing.
        if (location == null) {
            map.overlays.remove(marker)
        } else {
            val point = GeoPoint(location.latitude, location.longitude)
            marker.position = point
            // The membership check keeps a second copy of the marker off the overlay list.
            if (marker !in map.overlays) map.overlays.add(marker)
            map.controller.setCenter(point)
            // The point is reported directly after recentring, so center in LocationScreen matches
            // the new point even if the user never pans.
            onCenter(point)
        }
        // Redraws after either branch changed the overlays or the centre.
        map.invalidate()
    }
    // Set on every recomposition, outside the effect, so a renamed child shows at once even when
    // the coordinates stay the same.
    marker.title = title
    Box(modifier) {
        // The factory only returns the remembered map, so the same view is reused instead of being
        // rebuilt.
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
        // The point a new geofence is placed at.
        Icon(
            Icons.Rounded.Add,
            contentDescription = "지도 가운데",
            tint = HohoTheme.colors.ink,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

/**
 * Shows the last-location state with a request button: an error replaces the whole card with an
 * ErrorCard, no device shows only a hint, and otherwise the location text, an optional
 * background-location note, the request button and, when a command exists, its steps follow in
 * that order.
 */
@Composable
private fun LatestCard(
    child: ChildSummary,
    latest: LatestState,
    progress: CommandProgress?,
    onRequest: () -> Unit,
    onRetry: () -> Unit,
) {
    val c = HohoTheme.colors
    val t = HohoTheme.typography
    if (latest is LatestState.Error) {
        ErrorCard(latest.message, onRetry = onRetry)
        return
    }
    HohoCard(Modifier.fillMaxWidth()) {
        // Error was handled above; its branch here only keeps the when exhaustive.
        when (latest) {
            LatestState.Loading -> Text("위치를 불러오는 중…", color = c.inkMuted, style = t.body)
            // return@HohoCard skips the note, the button and the progress below.
            LatestState.NoDevice -> {
                EmptyText("연결된 기기가 없어요. 설정에서 자녀 기기를 연결해 주세요.")
                // Without a device there is nothing to ask for a location.
                return@HohoCard
            }
            LatestState.NotFound -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.LocationOff, contentDescription = null, tint = c.stale, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("아직 받은 위치가 없어요", color = c.ink, style = t.body)
            }
            is LatestState.Loaded -> LoadedLocation(latest.location)
            is LatestState.Error -> Unit
        }
        // Shown only when backgroundLocationNote returns text for the child's permissions.
        backgroundLocationNote(child.permissions)?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = c.inkMuted, style = t.caption)
        }
        Spacer(Modifier.height(12.dp))
        // Like the home tab's quick commands, only a send still under way blocks a new request.
        val busy = progress != null && progress.sendError == null && progress.stage == CommandStage.Sending
        ActionPill(
            text = if (busy) "요청 중…" else "지금 위치 요청",
            onClick = onRequest,
            modifier = Modifier.fillMaxWidth(),
            style = ActionPillStyle.Tonal,
            enabled = !busy,
            icon = Icons.Rounded.MyLocation,
        )
        // The steps stay visible after the send, whatever stage it has reached.
        if (progress != null) {
            Spacer(Modifier.height(10.dp))
            CommandStepsRow(progress)
        }
    }
}

/**
 * Formats one location: its age and, if measuredAt parses, the clock time, then the accuracy; a
 * stale one gets the stale icon tint and a warning banner.
 */
@Composable
private fun LoadedLocation(loc: LatestLocation) {
    val c = HohoTheme.colors
    val t = HohoTheme.typography
    // Null when measuredAt can't be parsed; the heading then shows only the age, without the " · "
    // part.
    val clock = parseInstantOrNull(loc.measuredAt)?.let { formatClock(it) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Place, contentDescription = null, tint = if (loc.stale) c.stale else c.ink, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "${formatAgeKo(loc.ageSeconds)} 위치" + (clock?.let { " · $it" } ?: ""),
                color = c.ink,
                style = t.body.copy(fontWeight = FontWeight.SemiBold),
            )
            Text("정확도 ${formatAccuracy(loc.accuracyM)}", color = c.inkMuted, style = t.caption)
        }
    }
    if (loc.stale) {
        Spacer(Modifier.height(8.dp))
        Text(
            "오래된 위치예요. 지금은 다른 곳에 있을 수 있어요.",
            color = c.ink,
            style = t.label,
            modifier = Modifier.fillMaxWidth().clip(HohoShapes.input).background(c.warnSoft)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * Maps the state string to a label and pill colour; only "inside" gets the safe colour, and any
 * value other than "inside" or "outside" shows as not yet checked.
 */
@Composable
private fun GeofenceRow(g: Geofence, enabled: Boolean, onDelete: () -> Unit) {
    val c = HohoTheme.colors
    val (stateText, stateBg) = when (g.state) {
        "inside" -> "안에 있어요" to c.safeSoft
        "outside" -> "밖에 있어요" to c.surfaceMuted
        else -> "확인 전" to c.surfaceMuted
    }
    HohoCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(g.label, color = c.ink, style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold))
                Text("반경 ${g.radiusM}m", color = c.inkMuted, style = HohoTheme.typography.caption)
            }
            SoftPill(stateText, stateBg)
            // Disabled while the screen's saving flag is set.
            IconButton(onClick = onDelete, enabled = enabled) {
                Icon(Icons.Rounded.Delete, contentDescription = "${g.label} 삭제", tint = c.inkMuted)
            }
        }
    }
}

/**
 * The name and radius index are saveable, so they survive configuration changes; the radius starts
 * at index 1, RADII[1] = 200 m.
 */
@Composable
private fun AddGeofenceCard(saving: Boolean, onAdd: (label: String, radiusM: Int, onAdded: () -> Unit) -> Unit) {
    val c = HohoTheme.colors
    var label by rememberSaveable { mutableStateOf("") }
    var radius by rememberSaveable { mutableIntStateOf(1) }
    HohoCard(Modifier.fillMaxWidth()) {
        Text("안전구역 추가", color = c.ink, style = HohoTheme.typography.title)
        Spacer(Modifier.height(4.dp))
        Text("지도 가운데(+)를 중심으로 만들어요. 자녀가 드나들면 알려 드려요.",
            color = c.inkMuted, style = HohoTheme.typography.label)
        Spacer(Modifier.height(12.dp))
        HohoTextField(value = label, onValueChange = { label = it }, label = "이름", placeholder = "예: 집, 학교")
        Spacer(Modifier.height(12.dp))
        SegmentedTabs(RADII.map { "${it}m" }, radius, { radius = it })
        Spacer(Modifier.height(12.dp))
        // Sends the label as typed with RADII[radius] in metres; the field is cleared only when
        // onAdded is called, and the button is enabled only while the label has non-blank text and
        // nothing is saving.
        ActionPill(
            text = if (saving) "저장 중…" else "안전구역 추가",
            onClick = { onAdd(label, RADII[radius]) { label = "" } },
            modifier = Modifier.fillMaxWidth(),
            enabled = label.isNotBlank() && !saving,
        )
    }
}
