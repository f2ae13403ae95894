package com.tallevex.live

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EcranTest {
    @get:Rule val regle = createAndroidComposeRule<MainActivity>()

    @Test fun demarrage() {
        regle.onNodeWithText("THOR Live").assertExists()
        regle.onNodeWithText("Autoriser la caméra et le micro").assertExists()
    }
}
