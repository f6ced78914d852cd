/*
 * Covers the child detail screen's today, apps, schedule and history tabs. detail() builds a
 * family with one enrolled child, runs an optional seed through the device and guardian API
 * clients, signs in, launches MainActivity and opens the child either through the home card's
 * promise shortcut or its details button. It then runs the test body while the activity is alive
 * and closes the family in finally. Each test changes the screen, then reads the server's policy
 * to check the saved result. The waits advance the main looper, because the app's delayed work
 * runs there.
 */
package app.hoho.parent.ui.child

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import app.hoho.core.api.AppInfo
import app.hoho.core.api.CommandAckRequest
import app.hoho.core.api.CommandRequest
import app.hoho.core.api.InstalledAppsRequest
import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.PolicyUpdateRequest
import app.hoho.core.api.ScheduleEntry
import app.hoho.core.api.UsageBatchRequest
import app.hoho.core.api.UsageUploadItem
import app.hoho.parent.MainActivity
import app.hoho.parent.logic.CommandReasons
import app.hoho.parent.testing.ChildDevice
import app.hoho.parent.testing.TestFamily
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** Jobs 8–11: the child detail's today, apps, schedule and history tabs, reached from home, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp") // tall enough that every lazy row is composed
class ChildDetailJobsTest {
    /**
     * Empty rule; detail() launches the activity and the rule only queries its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Set by detail() before the seed runs, so the seed, the helpers and the body may use it but
     * nothing before detail().
     */
    private lateinit var f: TestFamily
    private lateinit var sky: ChildDevice

    /**
     * True only when every text matches some node by exact text or by content description.
     */
    private fun shown(vararg texts: String) =
        texts.all { rule.onAllNodes(hasText(it).or(hasContentDescription(it))).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Every poll also idles the main looper by 100 ms, so delayed work there can finish. Without
     * it the awaited text may never appear.
     */
    private fun waitFor(vararg texts: String) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        shown(*texts)
    }

    /** The snackbar covers the save bar until it goes. */
    private fun gone(text: String) = rule.waitUntil(15_000) { !shown(text) }

    /**
     * The index picks among nodes with the same label, such as a day pill repeated on each
     * schedule card.
     */
    private fun tap(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    /**
     * Counts every toggleable node on screen in tree order, so the indexes in the tests depend on
     * the layout.
     */
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index].performClick()
    /**
     * Assumes exactly one slider is on screen; the value is in the slider's own units, so
     * slide(120f) on the budget later reads as two hours.
     */
    private fun slide(to: Float) = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
    /**
     * Fetches the policy from the server on every read, so version and payload read through it are
     * separate requests.
     */
    private val policy get() = runBlocking { f.guardian.getPolicy(sky.id) }

    /** Seeds through HohoApi, launches logged in, and opens the child from the home card ([schedule]: its promise shortcut). */
    private fun detail(schedule: Boolean, seed: () -> Unit = {}, body: () -> Unit) {
        // A fresh family per test; the finally below closes it even when setup fails.
        f = TestFamily()
        try {
            f.register()
            sky = f.enrollChild("하늘")
            seed()
            f.signInApp()
            ActivityScenario.launch(MainActivity::class.java).use {
                // Waits for the child's name and 80% on the home card before opening the detail.
                waitFor("하늘", "80%")
                if (schedule) tap("약속 설정")
                else rule.onNodeWithContentDescription("자세히 보기", useUnmergedTree = true).performClick()
                waitFor(if (schedule) "하늘의 약속" else "기록")
                body()
            }
        } finally {
            f.close()
        }
    }

    /**
     * Today has 1500 s of YouTube and 300 s of settings, yesterday 600 s of YouTube. The tab must
     * show 30 minutes used today, with only the 25 YouTube minutes taken from the budget, and 20
     * more minutes than yesterday's 10.
     */
    @Test
    fun todayTabShowsUsageFromTheDeviceBatch_budgetAndWeek() = detail(schedule = false, seed = {
        val today = LocalDate.now(ZoneId.of("Asia/Seoul"))
        runBlocking {
            // Today is the date in the Asia/Seoul zone; each batch is keyed by that date's ISO
            // string.
            sky.api.postUsageBatch(sky.id, UsageBatchRequest(today.toString(), listOf(
                UsageUploadItem(PolicyPayload.YOUTUBE_PACKAGE, "YouTube", 1500), UsageUploadItem("com.android.settings", "환경설정", 300))))
            sky.api.postUsageBatch(sky.id, UsageBatchRequest(today.minusDays(1).toString(), listOf(UsageUploadItem(PolicyPayload.YOUTUBE_PACKAGE, "YouTube", 600))))
        }
    }) {
        waitFor("오늘 사용 · 예산 3시간", "30분", "예산에서 차감된 시간 25분", "어제보다 20분 많아요")
        waitFor("최근 7일", "평균 5분", "오늘", "동영상 25분", "기타 5분", "YouTube", " / 40분", "환경설정")
    }

    @Test
    fun appsTabEditsCategoryLimitBlockExemptAndCategoryLimit_thenSaves() = detail(schedule = true, seed = {
        runBlocking {
            // The first app reports no category, the second reports study.
            sky.api.putApps(sky.id, InstalledAppsRequest(listOf(AppInfo("com.game.brawl", "브롤스타즈"), AppInfo("com.study.math", "수학왕", "study"))))
        }
    }) {
        tap("앱")
        waitFor("브롤스타즈", "수학왕", "종류별 하루 한도")
        tap("기타") // 브롤스타즈's category, as the device reported it
        // Only the menu item inside the popup; the same label may also be on screen outside it.
        rule.onNode(hasText("게임") and hasAnyAncestor(isPopup())).performClick()
        // Opens the per-app limit dialog for the chosen app.
        tap("제한 없음")
        waitFor("브롤스타즈 하루 한도")
        slide(45f)
        tap("확인")
        toggle(0) // 브롤스타즈 차단
        toggle(3) // 수학왕 예외
        tap("하루 1시간") // the game category's default limit
        waitFor("게임 하루 한도")
        slide(120f)
        tap("확인")
        // Both new limits must be on screen before saving: 45 minutes for the app, two hours for
        // the category.
        waitFor("하루 45분", "하루 2시간")
        tap("저장하고 하늘 폰에 적용")
        // Saving raises the server policy from v1 to v2 and waits for the device to apply it.
        waitFor("정책 v2 적용 대기")
        // Two reads of policy, so version and payload come from separate fetches.
        val p = policy.payload
        assertEquals(2L, policy.version)
        assertEquals("game", p.appCategories["com.game.brawl"])
        assertEquals(45, p.appLimits.single { it.packageName == "com.game.brawl" }.minutes)
        assertEquals(listOf("com.game.brawl"), p.blockedApps)
        assertEquals(listOf("com.study.math"), p.exemptApps)
        assertEquals(120, p.categoryLimits.single { it.category == "game" }.minutes)
    }

    @Test
    fun scheduleTabEditsBudgetAndCards_blocksACardWithoutDays_savesAndShowsApplied() = detail(schedule = true) {
        // The budget starts at three hours; sliding to 120 makes it two.
        waitFor("하루 3시간")
        slide(120f)
        toggle(3) // the study preset (budget, school, sleep, study)
        tap("토", 2) // day pills: school, sleep, study
        // The summary now runs Monday through Saturday for the study card.
        waitFor("월 화 수 목 금 토 · 공부 앱과 예외 앱만")
        // Opens the start-time picker; its OK keeps 18:00 and goes on to the end time.
        tap("18:00 – 20:00")
        waitFor("시작 시각")
        tap("확인")
        waitFor("종료 시각")
        // The clock dial's hour 21 sets the end, so the range becomes 18:00 – 21:00.
        rule.onNodeWithContentDescription("21 hours").performClick()
        tap("확인")
        waitFor("18:00 – 21:00")

        // The added slot is the fourth card; tapping its five weekday pills leaves it with no day
        // and shows the validation message.
        tap("시간대 추가")
        waitFor("필수앱만", "삭제")
        for (day in listOf("월", "화", "수", "목", "금")) tap(day, 3)
        waitFor("요일을 하나 이상 골라 주세요")
        tap("저장하고 하늘 폰에 적용")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("요일을 하나 이상 골라 주세요").fetchSemanticsNodes().size == 2 } // + the snackbar
        // The blocked save sent nothing; the server is still on v1.
        assertEquals(1L, policy.version)
        // Deleting the dayless card clears the error, and the next save goes through.
        tap("삭제")
        gone("요일을 하나 이상 골라 주세요")

        tap("저장하고 하늘 폰에 적용")
        waitFor("정책 v2 적용 대기")
        assertEquals(120, policy.payload.dailyBudgetMinutes)
        assertEquals(listOf("school", "sleep", "study"), policy.payload.schedule.map { it.id })
        // Days 1 to 6 are Monday through Saturday, and the end time is the one picked on the dial.
        assertEquals(ScheduleEntry("study", "study", (1..6).toList(), "18:00", "21:00"), policy.payload.schedule.last())

        // The device reports v2 as applied; the history tab shows it after a manual refresh.
        sky.heartbeat(appliedVersion = 2)
        tap("기록")
        tap("새로고침")
        waitFor("정책 v2 적용됨")
    }

    @Test
    fun staleSaveGetsVersionConflictAndReloads_discardRestores() = detail(schedule = true) {
        waitFor("하루 3시간")
        slide(120f)
        waitFor("하루 2시간")
        // Another guardian saves on version 1 first, setting 200 minutes and moving the server to
        // v2. The app's edit is still based on v1.
        runBlocking { f.guardian.putPolicy(sky.id, PolicyUpdateRequest(1, PolicyPayload(dailyBudgetMinutes = 200))) }
        tap("저장하고 하늘 폰에 적용")
        // The conflict reloads the server state: 200 minutes shows as 3 hours 20 minutes, and no
        // local change is left.
        waitFor("다른 보호자가 먼저 바꿨어요. 최신 내용으로 불러왔어요", "하루 3시간 20분", "바뀐 내용이 없어요")
        gone("다른 보호자가 먼저 바꿨어요. 최신 내용으로 불러왔어요")
        // A new edit, then discarding it must restore the reloaded 3 hours 20 minutes.
        slide(60f)
        waitFor("하루 1시간")
        tap("되돌리기")
        waitFor("하루 3시간 20분", "바뀐 내용이 없어요")
        // Only the other guardian's save reached the server.
        assertEquals(2L, policy.version)
    }

    @Test
    fun failedLoadShowsItsErrorOnce() = detail(schedule = true) {
        // The backend stops after the first detail has loaded; going back and reopening makes a
        // fresh load that fails.
        f.backend.stop()
        rule.onNodeWithContentDescription("뒤로").performClick()
        tap("약속 설정") // a new detail, whose load fails
        val error = "서버에 연결할 수 없어요. 네트워크와 서버 주소를 확인해 주세요"
        waitFor(error)
        // Exactly one node carries the message, so the error is not shown twice.
        assertEquals(1, rule.onAllNodesWithText(error).fetchSemanticsNodes().size)
    }

    /**
     * Seeds a succeeded lock, a location request that failed for a reason, and a 10-minute grant
     * that makes policy v2. The device has applied v1 at the start.
     */
    @Test
    fun historyTabShowsVersionsAndCommandsWithResults_refreshes() = detail(schedule = false, seed = {
        runBlocking {
            val g = f.guardian
            val lock = g.postCommand(sky.id, CommandRequest.lock())
            val locate = g.postCommand(sky.id, CommandRequest.refreshLocation())
            // The device's fetch marks both commands delivered before it acks them.
            sky.api.pendingCommands(sky.id)
            sky.api.ackCommand(sky.id, lock.commandId, CommandAckRequest("succeeded"))
            sky.api.ackCommand(sky.id, locate.commandId, CommandAckRequest("failed", CommandReasons.LOCATION_PERMISSION_DENIED))
            g.postCommand(sky.id, CommandRequest.addMinutes(10)) // a grant: policy v2
        }
        sky.heartbeat(appliedVersion = 1)
    }) {
        tap("기록")
        waitFor("서버 v2 · 기기 적용 v1", "적용 대기")
        waitFor("지금 제한", "적용됨", "위치 요청", "실패", "실패: 자녀 폰의 위치 권한이 꺼져 있어요", "10분 추가", "요청됨")
        // Fetching the grant marks it delivered; with v2 applied, the refresh must show delivery
        // and the applied policy.
        runBlocking { sky.api.pendingCommands(sky.id) }
        sky.heartbeat(appliedVersion = 2)
        tap("새로고침")
        waitFor("기기 수신", "서버 v2 · 기기 적용 v2", "정책 v2 적용됨")
    }
}
