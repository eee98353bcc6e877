/*
 * Draws a full-screen device pairing display with Jetpack Compose, driven entirely by the two
 * arguments passed to PairingScreen. The function keeps no state of its own, so the caller must
 * call it again with a new secondsLeft or pairingCode for the countdown or code to change. Three
 * layers stack inside a blue root Box: a top-right column with either a placeholder or the code
 * and its expiry, a left-hand list of fixed registration steps, and a logo pinned to the
 * bottom-right corner. The fonts and colours declared at top level are shared by every layer.
 */
package com.caltavia.shared.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavia.shared.R

/**
 * These are top-level vals, so the font families and colours are built once rather than on every
 * recomposition.
 */
val franklinGothic = FontFamily(Font(R.font.franklin_gothic_heavy))
val arial = FontFamily(Font(R.font.arial_regular))
val screenBlue = Color(0xFF0047FF)
val signalYellow = Color(0xFFFCFF00)

/**
 * A null pairingCode selects the waiting state, and secondsLeft is then never shown. Any non-null
 * string is displayed as given.
 */
@Composable
fun PairingScreen(pairingCode: String? = null, secondsLeft: Int = 0) {
    // Box children are drawn in declaration order, so each later layer paints over the earlier
    // ones where they overlap.
    Box(modifier = Modifier.fillMaxSize().background(screenBlue)) {

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 64.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only this text appears until a code arrives. The heading, the bordered box and the
            // expiry line all need a non-null code.
            if (pairingCode == null) {
                Text(
                    text = "Generating pairing code...",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontFamily = arial
                )
            } else {
                Text(
                    text = "YOUR PAIRING CODE",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontFamily = franklinGothic,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(24.dp))

                // The border outlines a fixed 240 by 80 dp area, and the code is centred inside
                // it.
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .height(80.dp)
                        .border(BorderStroke(3.dp, Color.White))
                        .background(Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = pairingCode,
                        color = signalYellow,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = franklinGothic,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(16.dp))

                // The value is inserted with no rounding or clamping, so 45 shows as "Expires in:
                // 45s" and -2 as "Expires in: -2s".
                Text(
                    text = "Expires in: ${secondsLeft}s",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontFamily = arial
                )
            }
        }

        // CenterStart centres the column vertically, and the top padding then pushes it 80 dp
        // below that centre line.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 64.dp, top = 80.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "REGISTRATION STEPS",
                color = signalYellow,
                fontSize = 26.sp,
                fontFamily = franklinGothic,
                textDecoration = TextDecoration.Underline
            )
            Spacer(Modifier.height(24.dp))

            // The last entry contains blank lines and tabs, so its second part wraps onto extra
            // lines inside the same Text.
            val steps = listOf(
                "STEP 1 - LOGIN TO YOUR ACCOUNT",
                "STEP 2 - GO TO SCREENS & “ADD (YOUR FIRST) SCREEN”",
                "STEP 3 - TYPE IN YOUR SCREEN NAME & “ADD SCREEN”",
                "STEP 4 - ON THE “SCREENS” LIST, CLICK THE “PAIR” BUTTON",
                "STEP 5 - TYPE IN THE 6-DIGIT REGISTRATION CODE ABOVE",
                "STEP 6 - CLICK ON PAIR DEVICE.\n\n\t\tTHE SCREEN SHOULD PAIR SUCCESSFULLY."
            )

            steps.forEach { step ->
                // Split the string at " - " so we can style the two parts separately
                val parts = step.split(" - ", limit = 2)
                // For "STEP 1 - LOGIN TO YOUR ACCOUNT", parts becomes ["STEP 1", "LOGIN TO YOUR
                // ACCOUNT"]. Because of limit = 2, any later " - " stays inside the second part.
                // The separator is appended again because split removes it.
                val stepText = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = signalYellow,
                            fontWeight = FontWeight.Normal,
                            fontFamily = franklinGothic
                        )
                    ) { append(parts[0]) }

                    withStyle(
                        SpanStyle(
                            color = Color.White,
                            fontFamily = arial
                        )
                    ) { append(" - ") }

                    if (parts.size > 1) {
                        withStyle(
                            SpanStyle(
                                color = Color.White,
                                fontFamily = arial
                            )
                        ) { append(parts[1]) }
                    }
                }

                // None of the spans sets a size, so this 15 sp applies to every span in the line.
                Text(
                    text = stepText,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
        }
        // This box fills the whole screen so the image can be aligned to the screen's bottom-right
        // corner. The image's own align modifier overrides the TopStart default.
        Box(modifier = Modifier.fillMaxSize().padding(0.dp), contentAlignment = Alignment.TopStart) {
            // Fit scales the drawable to fit within 300 by 150 dp without cropping or changing its
            // aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.vypa_logo),
                contentDescription = "VYPA logo",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 50.dp, bottom = 2.dp)
                    .width(300.dp)
                    .height(150.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
