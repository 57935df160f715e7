/*
 * Tests that refused activations leave the usage limits in place. First ActivationDialog is
 * rendered alone against the server opened by use, whose url is put in the tortania.license.url
 * system property and restored afterwards. Then PersonalLicense.activate is called directly with a
 * code that must be rejected offline. Last, a launched model must refuse a batch of six parcels.
 */
package cn.tortania.app

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The activation panel's activate button, found without its label: its one plain clickable. */
internal val activateButton = hasClickAction() and !hasSetTextAction() and !isToggleable() and hasAnyAncestor(hasTestTag("settings-detail-scroll"))

/** Activation: the license server (its stand-in on this machine) refuses, and the limits stay. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest : ModelTestBase() {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun anActivationRefusedByTheServerLeavesTheAppBehindTheUsageLimits() {
        LicenseServerStandIn().use { server ->
            val setting = System.setProperty("tortania.license.url", server.url)
            // The earlier property value was kept, so finally can put it back or clear it whether
            // or not the dialog steps throw.
            try {
                compose.setContent { ActivationDialog(null, true) {} }
                compose.onNodeWithTag("activation-code").performTextInput("TN-2026-ABCD-EFGH")
                // Ticks the dialog's only toggleable control before the activate tap.
                compose.onNode(isToggleable()).performClick()
                compose.onNode(activateButton).performClick()
                // Idles the main looper on each check so the server's reply reaches the dialog.
                // The wait passes once the refusal text is shown.
                compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(hasText("激活码无效或已被使用")).fetchSemanticsNodes().isNotEmpty() }
            } finally {
                if (setting == null) System.clearProperty("tortania.license.url") else System.setProperty("tortania.license.url", setting)
            }
        }
        // A personal code is checked offline against a key this build does not hold.
        val personal = assertThrows(IllegalArgumentException::class.java) {
            PersonalLicense.activate(context, "PP1.eyJ0ZXN0IjoidHJ1ZSJ9.c2lnbmF0dXJlLWJ5dGVz")
        }
        assertEquals("激活码无效，请检查是否复制完整", personal.message)
        // A rejected code must leave nothing stored for a later launch to pick up.
        assertNull(PersonalLicense.saved(context))

        val model = launch()
        // Six drafts against a limit of five: the model saves none of them and puts an activation
        // request on the model instead.
        model.save(*Array(6) { Draft("9-9-$it", "", "短信 $it") })
        assertEquals(0, model.parcels.size)
        assertEquals("未激活可保留 5 件待处理包裹，当前还可添加 5 件。本次未保存，请减少数量或激活后继续。", model.activationRequest)
    }
}
