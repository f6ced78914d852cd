/*
 * Hosts the parent app's top-level UI. It reads the stored session once to pick the login or home
 * start route, showing a loading screen until that is known. It then builds one navigation
 * controller that the bottom bar and the navigation host share. A collector on logout events sends
 * any screen back to login with the back stack cleared. The bottom bar appears only on the four
 * tab destinations, and a snackbar host is handed to every screen through a composition local.
 */
package app.hoho.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.hoho.core.ui.HohoTheme
import app.hoho.parent.logic.pendingRequestCount
import app.hoho.parent.ui.auth.LoginScreen
import app.hoho.parent.ui.auth.RegisterScreen
import app.hoho.parent.ui.child.CHILD_TAB_SCHEDULE
import app.hoho.parent.ui.child.ChildDetailScreen
import app.hoho.parent.ui.common.FullScreenLoading
import app.hoho.parent.ui.common.appContainer
import app.hoho.parent.ui.common.localSnackbar
import app.hoho.parent.ui.home.HomeScreen
import app.hoho.parent.ui.location.LocationScreen
import app.hoho.parent.ui.notifications.NotificationsScreen
import app.hoho.parent.ui.requests.RequestsScreen
import app.hoho.parent.ui.settings.SettingsScreen

/** 탭 대상 라우트 목록 — 하단 바는 이 라우트들에서만 보인다 (자식 상세·로그인 등에선 숨김). */
private val TABS = listOf(
    Tab("home", "home", "홈", Icons.Rounded.Home),
    Tab("requests", "requests", "요청", Icons.Rounded.Inbox),
    Tab("location", "location", "위치", Icons.Rounded.Place),
    // 설정 탭은 connect=false 로 진입한다.
    Tab("settings?connect={connect}", Routes.settings(false), "설정", Icons.Rounded.Settings),
)

/**
 * 부모 앱 루트. 세션을 먼저 읽어 로그인 여부로 시작 화면을 고르고,
 * 세션 만료(logoutEvents) 시 로그인 화면으로 되돌리며, 부모 모드 4개 탭의 스캐폴드를 제공한다.
 */
@Composable
fun ParentRoot() {
    val app = appContainer()
    // null 이면 시작 화면 결정 중(진행 표시), 결정되면 실제 시작 라우트.
    var startRoute by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the session is read once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val session = app.sessionStore.current()
        startRoute = if (session.isParentLoggedIn) "home" else "login"
    }

    // Copied into a local val so the null check smart-casts; the state delegate itself cannot be
    // smart-cast.
    val start = startRoute
    if (start == null) {
        FullScreenLoading()
        // Returning early means the nav controller and NavHost are only created once the start
        // route is known, because NavHost's start destination is fixed when the graph is built.
        return
    }

    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }

    // 세션 만료 이벤트 — 어느 화면에 있든 로그인으로 되돌리고 뒤쌓기를 비운다.
    LaunchedEffect(nav) {
        // This suspends for as long as the composition is alive; every emission redirects, even if
        // the user is already on login.
        app.logoutEvents.collect {
            // popUpTo(0) inclusive removes every entry, so Back from login after a session expiry
            // cannot return to a signed-in screen.
            nav.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }

    val backStack by nav.currentBackStackEntryAsState()
    // This is the route pattern, not the filled-in path. On settings opened with connect=true it
    // is still "settings?connect={connect}", which is why Tab keeps a separate pattern and
    // navRoute.
    val route = backStack?.destination?.route
    // 탭 화면에서만 하단 바를 노출한다 (route 패턴 비교 — query 포함 라우트도 대응).
    val showBar = TABS.any { it.route == route }

    // 요청 탭 배지 — 대기 중인 요청 수.
    val children by app.family.children.collectAsState()
    // Recomputed on each recomposition caused by a new children emission, so the badge follows the
    // list without extra state.
    val pending = pendingRequestCount(children)

    // Screens inside the NavHost read localSnackbar to post messages to this Scaffold's single
    // SnackbarHost.
    CompositionLocalProvider(localSnackbar provides snackbar) {
        Scaffold(
            containerColor = HohoTheme.colors.bg,
            bottomBar = {
                if (showBar) {
                    BottomBar(nav = nav, currentRoute = route, pending = pending)
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { inner ->
            // consumeWindowInsets: Scaffold 가 이미 반영한 시스템 창 인셋을 자식에서 중복 적용하지 않도록 소모.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(HohoTheme.colors.bg)
                    .padding(inner)
                    .consumeWindowInsets(inner)
                    .imePadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                ParentNavHost(nav = nav, start = start)
            }
        }
    }
}

@Composable
private fun BottomBar(nav: NavHostController, currentRoute: String?, pending: Int) {
    val colors = HohoTheme.colors
    Column {
        HorizontalDivider(color = colors.line)
        NavigationBar(containerColor = colors.surface) {
            TABS.forEach { tab ->
                val selected = currentRoute == tab.route
                // Selection uses the same pattern comparison as showBar, so the settings item
                // stays highlighted whatever connect value it was opened with.
                NavigationBarItem(
                    selected = selected,
                    onClick = {
                        if (!selected) {
                            // Clicking the current tab does nothing, which avoids rebuilding or
                            // resetting it.
                            nav.navigate(tab.navRoute) {
                                // Pops back to the graph's start destination while saving the
                                // popped entries' state. Each tab then keeps its own scroll and
                                // sub-state when the user switches away and back.
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                // Prevents a second copy of the tab's destination stacking on top
                                // when it is already at the top.
                                launchSingleTop = true
                                // Restores the state saved for this tab by an earlier popUpTo with
                                // saveState, if there is any.
                                restoreState = true
                            }
                        }
                    },
                    icon = {
                        // 요청 탭은 대기 수가 있을 때만 배지를 띄운다.
                        if (tab.route == "requests" && pending > 0) {
                            // The badge shows the raw count; with pending = 3 it reads "3", and
                            // the description announces it for screen readers.
                            BadgedBox(
                                badge = {
                                    Badge(containerColor = colors.primary, contentColor = colors.onPrimary) {
                                        Text("$pending")
                                    }
                                },
                            ) { Icon(tab.icon, contentDescription = "대기 중인 요청 ${pending}건") }
                        } else {
                            // Left null because the visible label already names the item.
                            Icon(tab.icon, contentDescription = null)
                        }
                    },
                    label = { Text(tab.label, maxLines = 1, style = HohoTheme.typography.caption) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.ink,
                        selectedTextColor = colors.ink,
                        indicatorColor = colors.primarySoft,
                        unselectedIconColor = colors.inkMuted,
                        unselectedTextColor = colors.inkMuted,
                    ),
                )
            }
        }
    }
}

/**
 * Owns every destination and maps each screen's callbacks to navigation calls on the shared
 * controller.
 */
@Composable
private fun ParentNavHost(nav: NavHostController, start: String) {
    // 인증 성공 시 공통: 로그인/회원가입 뒤쌓기를 비우고 홈으로.
    val toHome: () -> Unit = {
        nav.navigate("home") { popUpTo(0) { inclusive = true } }
    }
    NavHost(navController = nav, startDestination = start) {
        // Register is pushed on top of login, so its onBack pop returns here.
        composable("login") {
            LoginScreen(
                onLoggedIn = toHome,
                onRegister = { nav.navigate("register") },
            )
        }
        composable("register") {
            RegisterScreen(
                onRegistered = toHome,
                onBack = { nav.popBackStack() },
            )
        }
        composable("home") {
            HomeScreen(
                onOpenChild = { id -> nav.navigate(Routes.child(id)) },
                onOpenSchedule = { id -> nav.navigate(Routes.child(id, CHILD_TAB_SCHEDULE)) },
                onOpenNotifications = { nav.navigate("notifications") },
                onConnectChild = {
                    // connect=true 로 설정 탭으로 이동.
                    nav.navigate(Routes.settings(true)) {
                        // Same tab-switch pop as the bottom bar, but restoreState is left unset. A
                        // saved settings state is therefore not brought back in place of this
                        // entry carrying connect=true.
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                    }
                },
            )
        }
        composable("requests") { RequestsScreen() }
        composable("location") { LocationScreen() }
        composable(
            route = "settings?connect={connect}",
            arguments = listOf(
                navArgument("connect") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { entry ->
            val connect = entry.arguments?.getBoolean("connect") ?: false
            // autoOpenConnect is true only when the route came from onConnectChild. Plain tab
            // clicks use the false variant.
            SettingsScreen(
                autoOpenConnect = connect,
                onOpenSchedule = { id -> nav.navigate(Routes.child(id, CHILD_TAB_SCHEDULE)) },
            )
        }
        composable("notifications") {
            NotificationsScreen(
                onBack = { nav.popBackStack() },
                onOpenRequests = {
                    // 요청 탭으로 — 뒤로가기 스택이 쌓이지 않도록 탭 점프와 같은 방식(popUpTo+saveState).
                    nav.navigate("requests") {
                        // Like onConnectChild, no restoreState is set here, so the requests screen
                        // is not restored from its saved state.
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                    }
                },
                onOpenChild = { id -> nav.navigate(Routes.child(id)) },
            )
        }
        // childId has no default, so it is a required path segment. tab is an optional query
        // parameter typed as Int.
        composable(
            route = "child/{childId}?tab={tab}",
            arguments = listOf(
                navArgument("childId") { type = NavType.StringType },
                navArgument("tab") { type = NavType.IntType; defaultValue = 0 },
            ),
        ) { entry ->
            val childId = entry.arguments?.getString("childId").orEmpty()
            // Missing tab falls back to 0. The home rules shortcut and child settings both pass
            // CHILD_TAB_SCHEDULE.
            val tab = entry.arguments?.getInt("tab") ?: 0
            // childId falls back to an empty string via orEmpty when the argument bundle lacks it.
            // onBack pops to whichever screen opened the child, whether home, settings or
            // notifications.
            ChildDetailScreen(childId = childId, onBack = { nav.popBackStack() }, initialTab = tab)
        }
    }
}
