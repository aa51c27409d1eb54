/*
 * Drives CopilotActivity end to end. The test turns the copilot on, picks a provider, enters model
 * and key, selects automatic mode, and picks a language through its dialog. It then runs the
 * provider test and saves, opens a new activity and checks that each choice is shown again. The
 * provider test is verified through the single LLM call that StandInServer recorded, matching its
 * host and model.
 */
package mail.shipbox.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import mail.shipbox.app.ui.CopilotActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/** J12: the copilot's setup screen. */
@RunWith(RobolectricTestRunner::class)
class CopilotScreenTest {
    @Before fun setUp() {
        TestEnv.setUp()
        TestEnv.register()
    }

    @After fun tearDown() = TestEnv.tearDown()

    @Test
    fun testedAndSavedProviderModelKeyModeAndLanguageAreShownAgainOnReopen() {
        val copilot = open<CopilotActivity>()
        copilot.findViewById<MaterialSwitch>(R.id.switchCopilot).performClick()
        copilot.findViewById<View>(R.id.providerPicker).performClick()
        press("Cerebras")
        copilot.findViewById<EditText>(R.id.inputModel).setText("llama-teste")
        copilot.findViewById<EditText>(R.id.inputApiKey).setText("csk-teste")
        copilot.findViewById<View>(R.id.modeAuto).performClick()
        copilot.findViewById<View>(R.id.inputLanguage).performClick()
        // windows().last() is the dialog the language field just opened; its first EditText gets
        // the locale tag before the matching entry is pressed.
        windows().last().first<EditText>().setText("es-ES")
        press("Español")

        copilot.findViewById<View>(R.id.btnTest).performClick()
        // providerOkDot becomes visible only after the provider answered, so waitClock advances
        // the test clock until then.
        waitClock("provider answered") { copilot.findViewById<View>(R.id.providerOkDot).visibility == View.VISIBLE }
        val probe = StandInServer.llm.calls().single()
        assertEquals("api.cerebras.ai" to "llama-teste", probe.host to probe.model)
        copilot.findViewById<View>(R.id.btnSave).performClick()
        // The save is confirmed here only by the toast text; the reopened screen below checks what
        // was stored.
        waitClock("saved") { ShadowToast.getTextOfLatestToast() == "Copiloto salvo" }
        copilot.finish()

        val again = open<CopilotActivity>()
        assertTrue(again.findViewById<MaterialSwitch>(R.id.switchCopilot).isChecked)
        assertEquals(R.id.modeAuto, again.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup).checkedButtonId)
        assertEquals("Cerebras", again.findViewById<TextView>(R.id.providerFieldName).text.toString())
        assertEquals("llama-teste", again.findViewById<EditText>(R.id.inputModel).text.toString())
        assertEquals("csk-teste", again.findViewById<EditText>(R.id.inputApiKey).text.toString())
        // The field shows the full label of the es-ES locale rather than the tapped entry's text,
        // and contains allows other text around it.
        assertTrue(again.findViewById<TextView>(R.id.inputLanguage).text.contains("Español (España)"))
        // After saving with the copilot on, the save button reads as the active state.
        assertEquals("IA ativa", again.findViewById<TextView>(R.id.btnSave).text.toString())
    }
}
