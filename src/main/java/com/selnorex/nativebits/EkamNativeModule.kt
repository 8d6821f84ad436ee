/*
 * Exposes an Expo module that lets JavaScript request the device's phone number hint, run a single
 * speech dictation, and speak or stop text aloud. The two picker calls store their promise in a
 * pending field and launch a system screen with a fixed request code. OnActivityResult matches
 * that code, resolves the promise and clears the field. Every failure path resolves null rather
 * than rejecting. Speech output lazily creates one TextToSpeech engine, holds the latest request
 * until the engine is ready, and shuts the engine down when the module is destroyed.
 */
package com.selnorex.nativebits

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech

import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale

// Ekam's native bits:
//   - phone number hint  : GMS phone-number picker
//   - dictate            : system speech recogniser for a one-shot voice dictation
//   - TTS speak / stop   : speak text aloud
class EkamNativeModule : Module() {
  /**
   * Non-null while a phone hint is in flight, so a second call during that time resolves null at
   * once instead of replacing the first.
   */
  private var pendingPhone: Promise? = null
  private val reqPhone = 7101

  private var tts: TextToSpeech? = null
  private var ttsReady = false
  /**
   * Holds only the most recent text and language asked for before the engine finished starting, so
   * earlier requests are overwritten.
   */
  private var queued: Pair<String, String>? = null

  private var pendingDictate: Promise? = null
  private val reqDictate = 7102

  override fun definition() = ModuleDefinition {
    Name("EkamNative")

    AsyncFunction("phoneHint") { promise: Promise ->
      val act = appContext.currentActivity
      if (act == null || pendingPhone != null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      val request = GetPhoneNumberHintIntentRequest.builder().build()
      Identity.getSignInClient(act)
        .getPhoneNumberHintIntent(request)
        .addOnSuccessListener { result ->
          try {
            pendingPhone = promise
            act.startIntentSenderForResult(result.intentSender, reqPhone, null, 0, 0, 0)
          } catch (e: Exception) {
            pendingPhone = null
            promise.resolve(null)
          }
        }
        .addOnFailureListener { promise.resolve(null) }
    }

    AsyncFunction("dictate") { lang: String, prompt: String, promise: Promise ->
      val act = appContext.currentActivity
      if (act == null || pendingDictate != null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Any language code starting with "hi", such as "hi" or "hi-IN", selects Hindi for India,
        // and every other code becomes English for India.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (lang.startsWith("hi")) "hi-IN" else "en-IN")
        putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      }
      try {
        pendingDictate = promise
        act.startActivityForResult(intent, reqDictate)
      } catch (e: ActivityNotFoundException) {
        pendingDictate = null
        promise.resolve(null)
      }
    }

    Function("speak") { text: String, lang: String ->
      if (tts == null) {
        val ctx = appContext.reactContext ?: return@Function
        queued = text to lang
        // The init callback runs later. On failure ttsReady stays false and the queued request is
        // dropped, and later speak calls only requeue because tts is no longer null.
        tts = TextToSpeech(ctx) { status ->
          ttsReady = status == TextToSpeech.SUCCESS
          val q = queued
          queued = null
          if (ttsReady && q != null) say(q.first, q.second)
        }
      } else if (ttsReady) {
        say(text, lang)
      } else {
        queued = text to lang
      }
    }

    Function("stopSpeaking") {
      queued = null
      tts?.stop()
    }

    OnActivityResult { _, result ->
      when (result.requestCode) {
        reqPhone -> {
          // A result that arrives with no pending promise is ignored.
          val promise = pendingPhone ?: return@OnActivityResult
          pendingPhone = null
          val act = appContext.currentActivity
          try {
            promise.resolve(
              if (result.resultCode == Activity.RESULT_OK && act != null) {
                Identity.getSignInClient(act).getPhoneNumberFromIntent(result.data)
              } else null
            )
          } catch (e: Exception) {
            promise.resolve(null)
          }
        }
        reqDictate -> {
          val promise = pendingDictate ?: return@OnActivityResult
          pendingDictate = null
          val match = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
          // Only the top match is used, in line with the single-result limit, and a cancelled or
          // failed recognition yields null.
          promise.resolve(if (result.resultCode == Activity.RESULT_OK) match else null)
        }
      }
    }

    OnDestroy {
      tts?.shutdown()
      tts = null
    }
  }

  private fun say(text: String, lang: String) {
    val t = tts ?: return
    t.language = if (lang.startsWith("hi")) Locale("hi", "IN") else Locale("en", "IN")
    // QUEUE_FLUSH cuts off anything still being spoken, so the newest text plays at once.
    t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ekam")
  }
}
