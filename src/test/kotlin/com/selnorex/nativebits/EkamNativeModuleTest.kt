/*
 * Drives EkamNativeModule for phone-number hints, dictation and speech through the host calls
 * call, activityResult and destroy, against a Robolectric activity. Each pick resolves the Promise
 * handed to its call, and results collects every resolution in order, so a test checks both the
 * values and their count. Picker and recogniser replies are fed back by hand through
 * activityResult. The speech engine is driven through its Robolectric shadow, whose onInit the
 * test fires itself.
 */
package com.selnorex.nativebits

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import com.google.android.gms.auth.api.identity.SignInClient
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EkamNativeModuleTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own activity, module and results.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = EkamNativeModule().apply { appContext = AppContext(activity, activity.applicationContext) }
  private val results = mutableListOf<Any?>()
  private val promise = Promise { results += it }

  /**
   * Replies to the picker with the request code of the last intent sender the activity launched. A
   * null number makes getPhoneNumberFromIntent throw.
   */
  private fun pickerResult(code: Int, number: String?) = module.activityResult(activity,
    shadowOf(activity).lastIntentSenderRequest.requestCode, code, Intent().putExtra(SignInClient.EXTRA_PHONE_NUMBER, number))

  private fun startDictation(lang: String): Intent {
    module.call("dictate", lang, "Speak now", promise)
    // Returns the started recogniser intent, so that its language and prompt extras can be
    // checked.
    return shadowOf(activity).nextStartedActivityForResult.intent
  }

  /**
   * Posts with the fixed request code 7102 instead of reading the code from the started intent.
   * The module must therefore start its recogniser with 7102 for these tests to see a result.
   */
  private fun recogniserResult(code: Int, vararg matches: String) = module.activityResult(activity, 7102, code,
    Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*matches)))

  /**
   * This is the shadow of the most recently created TextToSpeech, which is the module's engine.
   */
  private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  @Test
  fun phoneHintResolvesThePickedNumber() {
    module.call("phoneHint", promise)
    pickerResult(Activity.RESULT_OK, "+919876543210")
    assertEquals(listOf<Any?>("+919876543210"), results)
  }

  @Test
  fun dictateResolvesTheTopMatch() {
    val intent = startDictation("hi-IN")
    assertEquals("hi-IN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    assertEquals("Speak now", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
    recogniserResult(Activity.RESULT_OK, "namaste", "namaskar")
    assertEquals(listOf<Any?>("namaste"), results)
  }

  @Test
  fun speakWaitsForTheEngineStopsAndShutsDown() {
    module.call("speak", "first", "en-US")
    module.call("speak", "second", "hi-IN")
    // Nothing is spoken before init. Once onInit reports SUCCESS, only the last waiting text,
    // second, is spoken, in hi-IN.
    assertTrue(engine().spokenTextList.isEmpty())
    engine().onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(listOf("second"), engine().spokenTextList)
    assertEquals(Locale("hi", "IN"), engine().currentLanguage)
    // A bare en is set as the en-IN locale.
    module.call("speak", "third", "en")
    assertEquals(Locale("en", "IN"), engine().currentLanguage)
    module.call("stopSpeaking")
    assertTrue(engine().isStopped)
    module.destroy()
    assertTrue(engine().isShutdown)
  }

  @Test
  fun failedStartDropsTheWaitingText() {
    module.call("speak", "lost", "en")
    // An ERROR from init drops the waiting text, and a later speak is not spoken either.
    engine().onInitListener.onInit(TextToSpeech.ERROR)
    module.call("speak", "later", "en")
    assertTrue(engine().spokenTextList.isEmpty())
  }

  @Test
  fun picksResolveNullWithoutAResult() {
    // Seven promises each end in null. They cover a second pick while one waits, a cancelled
    // result, an OK result without a number, and two dictations (the first asked in en-US but
    // started in en-IN) answered only by a cancel. The last two are calls made with an empty
    // AppContext, which has no activity.
    module.call("phoneHint", promise)
    module.call("phoneHint", promise)
    pickerResult(Activity.RESULT_CANCELED, "+911111111111")
    module.call("phoneHint", promise)
    pickerResult(Activity.RESULT_OK, null)
    startDictation("en-US").also { assertEquals("en-IN", it.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)) }
    module.call("dictate", "en", "again", promise)
    recogniserResult(Activity.RESULT_CANCELED, "ignored")
    module.appContext = AppContext()
    module.call("phoneHint", promise)
    module.call("dictate", "hi", "x", promise)
    assertEquals(List<Any?>(7) { null }, results)
  }

  @Test
  fun dictateWithoutARecogniserResolvesNull() {
    // checkActivities(true) stops Robolectric from resolving activities the manifest does not
    // declare. No recogniser is found, so dictate resolves null at once.
    shadowOf(activity.application).checkActivities(true)
    module.call("dictate", "hi", "Speak now", promise)
    assertEquals(listOf<Any?>(null), results)
  }
}
