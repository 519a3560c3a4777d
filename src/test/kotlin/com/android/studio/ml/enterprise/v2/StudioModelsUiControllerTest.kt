/*
 * Signs test accounts in through the UI and checks where each one lands: a Complete session, the
 * business project page, or the chat window's and V1 page's own buttons. Sign-in always goes
 * through answerDialog. It starts a daemon thread that polls for a showing dialog with the given
 * title, types the text and presses OK. It is started before the action that opens the dialog.
 * Buttons are pressed through click, which searches the accessibility tree. Both helpers poll
 * every 50 ms for up to 15 seconds. Page changes are awaited on the controller's currentPage flow.
 * Each test ends by logging out and cancelling the coroutine scope.
 */
package com.android.studio.ml.enterprise.v2

import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.enterprise.GiasConsumerBundle
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import com.android.studio.ml.enterprise.OnboardingPrivacyBannerProvider
import com.android.studio.ml.enterprise.v2.StudioModelsUiController.Page
import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionDialog
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingControllerImpl.Companion.AICODE_PROVIDER_CLASS
import com.android.studio.ml.useTestIde
import com.android.tools.adtui.compose.StudioComposePanel
import com.android.tools.idea.login.LoginService
import com.google.studiobot.controller.TierBadgePresenter
import com.google.studiobot.controller.TimelineBannerProvider
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.nio.file.Files
import java.util.UUID
import javax.accessibility.Accessible
import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleState
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Sign-in and onboarding of the V2 UI: the pages of [StudioModelsUiController] over the
 * registered onboarding controller, and the V1 login page; signed in through the sign-in
 * stand-in's own prompt, which needs a display.
 */
class StudioModelsUiControllerTest {
  /**
   * Each test instance opens its own project in a fresh temporary directory. JUnit 5 creates a new
   * instance for each test by default.
   */
  private val project = ProjectManager.getInstance().open(Files.createTempDirectory("onboarding"))
  /**
   * With a SupervisorJob, one failed child coroutine does not cancel the others. The scope is
   * cancelled in signOut.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Lazy, because property initializers run before setUp. The controller is built only on first
   * use in a test body, after useTestIde has run.
   */
  private val controller by lazy { StudioModelsUiController(project, scope) }

  @BeforeEach
  fun setUp() {
    useTestIde()
  }

  @AfterEach
  fun signOut() {
    // Logging out lets the next test start signed out. Cancelling the scope stops the coroutines
    // started by the controller and the badge state.
    LoginService.logOut()
    scope.cancel()
  }

  @Test
  fun `a consumer signs in, sees the privacy banner once and the free tier badge`() = runBlocking {
    // A new install: no account is onboarded yet.
    StudioBotAppSettings.getInstance().setIsOnboardingCompleted(false)
    // Loading pages are skipped. A LoginPage holding null means no user is known yet.
    assertEquals(Page.LoginPage(null), awaitPage { it !is Page.Loading })
    // A fresh address for each run. Privacy-banner dismissal is stored per email (see the last
    // check), so the banner must start visible.
    val email = "ann-${UUID.randomUUID()}@gmail.com"
    // Started before logIn so the answering thread is already polling when the Sign in dialog
    // shows.
    answerDialog("Sign in", email)
    controller.logIn()
    assertEquals(Page.Complete, awaitPage { it == Page.Complete })
    // The cast fails the test if the session is not Complete.
    val session = StudioModelsOnboardingController.getInstance().sessionState.value
    val user = (session as GeminiUserSessionState.Complete).userInfo
    assertInstanceOf(GeminiUserInfo.Consumer::class.java, user)

    // This model's config uses AICODE_PROVIDER_CLASS and supportsTierChip, so the tier badge
    // applies to it.
    val model = ownServiceModel()
    // Fails with a NullPointerException if no TierBadgePresenter is registered. The badge's state
    // is collected in the test scope.
    val badge = TierBadgePresenter.firstOrNull()!!.state(scope, MutableStateFlow(model))
    // The badge may first emit no tier name. The test waits up to 10 seconds for one.
    assertEquals("Free", withTimeout(10_000) { badge.first { it.tierName != null } }.tierName)

    val providers = TimelineBannerProvider.EP_NAME.extensionList
    // single() requires exactly one registered banner provider of this type.
    val provider = providers.filterIsInstance<OnboardingPrivacyBannerProvider>().single()
    assertTrue(provider.isVisibleForModel(model.config.providerClass))
    val banner = withTimeout(10_000) { provider.banner(project).filterNotNull().first() }
    val dismiss = GiasConsumerBundle.message("sml.gias.banner.data.usage.dismiss.button")
    // Clicks the action whose label matches the bundle's dismiss text. onClick must be set, or the
    // !! throws.
    banner.actions.single { it.label == dismiss }.onClick!!()
    // After dismissal, the provider's banner flow must emit null within 10 seconds.
    assertNull(withTimeout(10_000) { provider.banner(project).first { it == null } })
    // The dismissal is stored: settings read afresh, as after a restart, keep the banner away.
    assertTrue(StudioBotUserSettings().getSettingsFlow(email).value.isPrivacyBannerDismissed)
  }

  @Test
  fun `a business account reaches the project page, which refuses an empty project id`() =
    runBlocking {
      // Unlike the gmail address of the first test, this address is expected to reach the
      // product-variant selection page rather than Complete.
      answerDialog("Sign in", "bob-${UUID.randomUUID()}@example.com")
      controller.logIn()
      val variants = awaitPage { it is Page.ProductVariantSelectionPage }
      // Choosing the business variant for the user that page carries moves the controller to the
      // GCP project page.
      controller.onSelectBusiness((variants as Page.ProductVariantSelectionPage).user)
      assertInstanceOf(Page.GcpPage::class.java, controller.currentPage.value)

      // Saved so the test can show that a refused entry leaves the selection unchanged.
      val selected = GcpSelectionManager.getInstance().selectedProjectId.value
      val gcp = "sml.studiobot.onboarding.gcp.project.selection.button"
      // The dialog is answered with only whitespace (two spaces).
      answerDialog(GiasEnterpriseBundle.message(gcp), "  ")
      // The blank id yields null from showAndGetSelection. The selection, the page and the
      // unfinished session are all left as they were.
      assertNull(GcpProjectSelectionDialog.showAndGetSelection(project, true))
      assertEquals(selected, GcpSelectionManager.getInstance().selectedProjectId.value)
      assertInstanceOf(Page.GcpPage::class.java, controller.currentPage.value)
      assertFalse(
        StudioModelsOnboardingController.getInstance().sessionState.value
          is GeminiUserSessionState.Complete
      )
    }

  @Test
  fun `the chat window's pages onboard a workspace account that picks For individuals`() {
    lateinit var frame: JFrame
    // Swing components are built on the EDT. invokeAndWait returns only once the frame exists, so
    // the lateinit var is set before use.
    SwingUtilities.invokeAndWait {
      // The !! fails the test if no "StudioBot" tool window is registered. The window must hold
      // exactly one content.
      val window = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!
      frame = JFrame().apply {
        contentPane.add(window.contentManager.contents.single().component)
        setSize(600, 700)
        isVisible = true
      }
    }
    answerDialog("Sign in", "cy-${UUID.randomUUID()}@example.com")
    // The buttons are clicked in this order. Each click waits until its element is found, so the
    // second "Next" is pressed only after "For individuals" has shown.
    listOf("Next", "For individuals", "Next").forEach { click(frame, it) }
    // The test passes once the session becomes Complete within 15 seconds, and fails with a
    // timeout otherwise.
    runBlocking {
      withTimeout(15_000) {
        StudioModelsOnboardingController.getInstance().sessionState.first {
          it is GeminiUserSessionState.Complete
        }
      }
    }
    SwingUtilities.invokeAndWait { frame.dispose() }
  }

  @Test
  fun `the V1 choice page's model links open the Models page of their provider type`() {
    lateinit var frame: JFrame
    SwingUtilities.invokeAndWait {
      frame = JFrame().apply {
        // Composes the V1 LoginPage of the current user-info provider directly, outside the tool
        // window.
        contentPane.add(StudioComposePanel { GeminiUserInfoProvider.current().LoginPage(project, Modifier) })
        setSize(600, 700)
        isVisible = true
      }
    }
    answerDialog("Sign in", "di-${UUID.randomUUID()}@example.com")
    click(frame, "Next")
    click(frame, "Local models")
    // Polls every 50 ms, for up to 15 seconds, for a showing dialog that contains a label "Local
    // model providers".
    val deadline = System.currentTimeMillis() + 15_000
    var page: JDialog? = null
    while (page == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
      page = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { dialog ->
        dialog.isShowing && components(dialog).any { (it as? JLabel)?.text == "Local model providers" }
      }
    }
    // Both windows are disposed before the assertion, so a failure does not leave them open for
    // later tests.
    SwingUtilities.invokeAndWait {
      page?.dispose()
      frame.dispose()
    }
    assertTrue(page != null)
  }

  /**
   * first returns the current page at once if it already matches; otherwise it waits up to 15
   * seconds for a later page.
   */
  private suspend fun awaitPage(predicate: (Page) -> Boolean): Page =
    withTimeout(15_000) { controller.currentPage.first(predicate) }

  /** A model of the assistant's own service, which counts against the tier. */
  private fun ownServiceModel() =
    object : ModelApi {
      override val config = ModelConfig("m", AICODE_PROVIDER_CLASS, supportsTierChip = true)

      // Returns an empty flow, so nothing is ever generated; the model is used only for its
      // config.
      override fun streamGenerateContent(request: ModelRequest) = emptyFlow<ModelResponse>()
    }

  /** Types [text] into the input dialog titled [title] and presses OK once it shows. */
  private fun answerDialog(title: String, text: String) {
    // A daemon thread, so it cannot keep the JVM alive. If no dialog with that title shows within
    // 15 seconds it just ends, and the test's own wait times out.
    thread(isDaemon = true) {
      val deadline = System.currentTimeMillis() + 15_000
      while (System.currentTimeMillis() < deadline) {
        val dialog =
          Window.getWindows().filterIsInstance<JDialog>().firstOrNull {
            it.isShowing && it.title == title
          }
        if (dialog != null) {
          // The fields are filled on the EDT, because Swing components must be touched there. The
          // thread returns right after scheduling this.
          SwingUtilities.invokeLater {
            // Takes the first text field and the first button labelled OK; each lookup throws on
            // the EDT if none is found.
            components(dialog).filterIsInstance<JTextField>().first().text = text
            components(dialog).filterIsInstance<JButton>().first { it.text == "OK" }.doClick()
          }
          return@thread
        }
        Thread.sleep(50)
      }
    }
  }

  /** Clicks the enabled element named [name] of [panel] once it shows, as a screen reader does. */
  private fun click(panel: Accessible, name: String) {
    // Depth-first search that checks a node before its children. It returns the first context
    // whose name matches, that has an action, and whose state set includes ENABLED.
    fun find(c: AccessibleContext): AccessibleContext? =
      c.takeIf {
        it.accessibleName == name && it.accessibleAction != null &&
          AccessibleState.ENABLED in it.accessibleStateSet.toArray()
      }
        ?: (0 until c.accessibleChildrenCount).firstNotNullOfOrNull { i ->
          c.getAccessibleChild(i)?.accessibleContext?.let(::find)
        }
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
      var found: AccessibleContext? = null
      // The accessibility tree reads Swing state, so the search runs on the EDT. invokeAndWait
      // hands the result back to this thread.
      SwingUtilities.invokeAndWait { found = find(panel.accessibleContext) }
      found?.let {
        // invokeLater returns at once, so this thread is not held while the action runs, for
        // example while it opens a dialog. Action 0 is the element's default action.
        SwingUtilities.invokeLater { it.accessibleAction.doAccessibleAction(0) }
        return
      }
      // After 15 seconds this throws IllegalStateException with the element's name.
      check(System.currentTimeMillis() < deadline) { "$name never showed" }
      Thread.sleep(50)
    }
  }

  /**
   * Pre-order flattening: each component comes before the components nested inside it.
   */
  private fun components(container: Container): List<Component> =
    container.components.flatMap { listOf(it) + ((it as? Container)?.let(::components).orEmpty()) }
}
