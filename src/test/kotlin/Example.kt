/*
 * The start: plays the hosts' part (Android, React Native, Expo) under Robolectric with input of its
 * own, and prints what comes back. It asserts nothing. Run it with: mvn -B -q test -Dtest=Example
 */
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import com.braritor.bleperipheral.MeshEngine
import com.braritor.bleperipheral.MeshRelayTaskService
import com.braritor.bleperipheral.MeshRuntime
import com.braritor.bleperipheral.PacketMeta
import com.braritor.bleperipheral.PacketPolicy
import com.braritor.bleperipheral.PacketVersion
import com.google.android.gms.auth.api.identity.SignInClient
import com.selnorex.nativebits.EkamNativeModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    // Creating the service and sending it a start command with no intent runs
    // HeadlessJsTaskService.onStartCommand, which records in startedTasks whatever task
    // getTaskConfig returns. The loop prints each recorded task and prints nothing if none was
    // returned.
    val service = Robolectric.buildService(MeshRelayTaskService::class.java).create().startCommand(0, 1).get()
    for (task in service.startedTasks) {
      println("relay task started: ${task.taskKey}, arguments ${task.data}, timeout ${task.timeout} ms, " +
        "allowed in the foreground: ${task.isAllowedInForeground}")
    }

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val fromActivity = MeshRuntime.get(activity)
    var fromThread: MeshEngine? = null
    // MeshRuntime.get is asked once from the main thread and once from a worker. join() makes sure
    // fromThread is written before the identity check below reads it.
    thread { fromThread = MeshRuntime.get(activity) }.join()
    println("one engine for both callers: ${fromActivity === fromThread}, " +
      "on the application context: ${fromActivity.context === activity.applicationContext}")

    // A small queue for the policy calls below: an alert a1, a seen-receipt for a1 from origin n1
    // and a relayed helper packet.
    val alert = PacketMeta("a1", "SOS_ALERT", 1_000, hops = 1)
    val receipt = PacketMeta("r1", "SOS_ACK", 2_000, target = "a1", origin = "n1", receiptKind = "seen",
      receiptType = "SOS_ALERT")
    val helper = PacketMeta("h1", "SOS_HELPER", 1_500, hops = 2)
    val queue = listOf(alert, receipt, helper)
    // PacketPolicyTest expects a cancel to retire the queued receipts of its own alert, and the
    // receipt r1 here targets a1.
    println("obsoleted by cancelling a1: ${PacketPolicy.staleAfter(PacketMeta("a1", "SOS_CANCEL", 3_000), queue)}")
    // PacketPolicyTest asserts false for these exact hasCapacity arguments, while 99 with the same
    // flag and last argument still fits.
    println("room for a plain packet with 100 queued: ${PacketPolicy.hasCapacity(100, false, 4)}, " +
      "evicted first: ${PacketPolicy.evictionCandidate(queue)}")
    // The cancel comes from the same owner. PacketPolicyTest shows a cancel replacing its alert
    // even at a lower revision.
    println("a cancel replaces the alert: " +
      PacketPolicy.canReplace(PacketVersion("n0", "SOS_ALERT", 1, 1_000), PacketVersion("n0", "SOS_CANCEL", 1, 3_000)))
    // PacketPolicyTest expects a receipt stamped 0 with this last argument to stay on air until
    // 900_000, while an alert gets the whole last argument.
    println("served in order: ${queue.sortedWith(PacketPolicy.serveOrder).map { it.id }}, receipt on air until " +
      "${PacketPolicy.onAirUntil("SOS_ACK", 2_000, 3_600_000)}")
    // The same stamps, unordered, give 11_500 in PacketPolicyTest, so their order does not change
    // the delay.
    println("scan start waits: ${PacketPolicy.scanStartDelay(listOf(1_000, 5_000, 9_000, 12_000), 20_000)} ms")
    // Index 1 is expected, because 11 is already seen and 22 is not.
    println("reader's next index: ${PacketPolicy.nextForReader(listOf(11, 22), mutableSetOf(11))}, " +
      "a round may start: ${PacketPolicy.mayStartRound(null, 1_000, 5_000)}")

    val module = EkamNativeModule().apply { appContext = AppContext(activity, activity.applicationContext) }
    // printed makes a Promise that prints each resolved value under the name of its call.
    val printed = { name: String -> Promise { println("$name resolved: $it") } }
    module.call("phoneHint", printed("phoneHint"))
    // phoneHint launches the picker through the activity's intent sender. Its recorded request
    // code is posted back with the number in EXTRA_PHONE_NUMBER, where getPhoneNumberFromIntent
    // reads it.
    module.activityResult(activity, shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK,
      Intent().putExtra(SignInClient.EXTRA_PHONE_NUMBER, "+919812345678"))
    module.call("dictate", "hi-IN", "Say what you need", printed("dictate"))
    // Taking the started recogniser intent also removes it from the shadow's queue, so it can be
    // read only once.
    val recogniser = shadowOf(activity).nextStartedActivityForResult
    println("recogniser language: ${recogniser.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)}, " +
      "prompt: ${recogniser.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT)}")
    // EkamNativeModuleTest expects only the first match, here paani chahiye, to be resolved.
    module.activityResult(activity, recogniser.requestCode, Activity.RESULT_OK,
      Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("paani chahiye", "paani")))

    module.call("speak", "Help is on the way", "en-IN")
    module.call("speak", "Madad aa rahi hai", "hi-IN")
    // Both speak calls come before the engine reports that it is ready. The module's own test
    // expects only the last text to be spoken, in that text's language, once onInit reports
    // SUCCESS.
    val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    engine.onInitListener.onInit(TextToSpeech.SUCCESS)
    println("spoken once ready: ${engine.spokenTextList} in ${engine.currentLanguage}")
    module.call("stopSpeaking")
    println("stopped: ${engine.isStopped}")
    // destroy runs the module's OnDestroy handler, which is expected to shut the speech engine
    // down.
    module.destroy()
    println("shut down: ${engine.isShutdown}")
  }
}
