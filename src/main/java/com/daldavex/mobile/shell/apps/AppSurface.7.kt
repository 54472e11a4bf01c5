package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import kotlinx.coroutines.launch

@Composable
private fun ActionRow(icon: String, title: String, detail: String, tint: Color, onTap: () -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).then(tap { onTap() }),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AmbientGlyph(icon, 18.dp, tint)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      BasicText(title, Ambient.body.copy(color = tint, fontSize = 15.sp))
      Spacer(Modifier.height(2.dp))
      BasicText(detail, Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp))
    }
  }
}

/**
 * Shows this machine's `line` binding and lets the user assign a number to it.
 */
@Composable
private fun LineSection(host: MachineHost) {
  val scope = rememberCoroutineScope()
  val number by host.lineBinding.line.collectAsState()
  val current = number
  // Keyed on the collected line, so the draft resets to the bound number whenever it changes; an
  // absent binding starts the draft empty.
  val draft = remember(current) { mutableStateOf(current ?: "") }
  val pending = remember { mutableStateOf("") }
  val working = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val saved = remember { mutableStateOf(false) }
  // Only the last ten digits of the input are kept.
  val digits = draft.value.filter { it.isDigit() }.takeLast(10)

  Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
      AmbientGlyph("◉", 16.dp, Ambient.textHi.copy(alpha = 0.8f))
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        BasicText("This machine's number", Ambient.body.copy(color = Ambient.textHi))
        BasicText(
          "stable, per machine, in a cluster",
          Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
      }
      if (number != null) {
        BasicText(
          "assigned",
          Ambient.label.copy(color = Ambient.mint, letterSpacing = 0.1.em),
        )
      }
    }
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Field(
        value = draft.value,
        onValueChange = {
          draft.value = it
          error.value = null
        },
        placeholder = "digits only",
        enabled = !working.value,
        onSubmit = {
          val value = digits
          if (!working.value && value.isNotEmpty()) {
            // The working check only blocks a second launch once the first coroutine has set the
            // flag, so a rapid double submit can still start two assignments.
            scope.launch {
              working.value = true
              // A Rejected result keeps the draft and any earlier saved flag; only the message is
              // shown.
              when (val result = host.assignLine(value)) {
                is LineAssignResult.Assigned -> { saved.value = true; error.value = null }
                is LineAssignResult.Rejected -> error.value = result.message
              }
              // Reset after either result so the field and button re-enable; if assignLine throws,
              // the flag stays true and both stay disabled.
              working.value = false
            }
          }
        },
        accent = Ambient.mint,
      )
      Spacer(Modifier.width(8.dp))
      // Enabled only when the filtered input has at least one digit, so input such as "abc" cannot
      // be sent even though the field accepts it.
      PillButton(
        text = if (working.value) "…" else if (number == null) "Assign" else "Save",
        color = Ambient.mint,
        enabled = !working.value && digits.isNotEmpty(),
      ) {
        scope.launch {
          working.value = true
          // Sends the filtered last ten digits, not the raw draft: "+1 (555) 010-2030 9" becomes
          // "5550102030"... wait, last ten are "5010203099"? Only digits count, so "12345678901"
          // sends "2345678901".
          when (val result = host.assignLine(digits)) {
            is LineAssignResult.Assigned -> { saved.value = true; error.value = null }
            is LineAssignResult.Rejected -> error.value = result.message
          }
          working.value = false
        }
      }
    }
    // Cleared on every edit, so a rejection message disappears as soon as the user types.
    error.value?.let {
      Spacer(Modifier.height(8.dp))
      BasicText(it, Ambient.label.copy(color = Ambient.rose, fontSize = 11.sp))
    }
    // Never reset once set, so the confirmation stays visible after later rejections or edits.
    if (saved.value) {
      Spacer(Modifier.height(8.dp))
      BasicText("bound — the number outlives this reflash", Ambient.label.copy(color = Ambient.mint, fontSize = 11.sp))
    }
  }
}
