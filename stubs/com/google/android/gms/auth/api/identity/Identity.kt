/*
 * Plain stand-in for Play services' sign-in client, which is not rebuilt here. The phone-number
 * hint succeeds with a PendingIntent for a picker screen (ACTION_PHONE_NUMBER_HINT); the number is
 * read back from the picker's result intent (EXTRA_PHONE_NUMBER), which throws where it has none.
 */
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object Identity {
  fun getSignInClient(context: Context) = SignInClient(context)
}

class GetPhoneNumberHintIntentRequest private constructor() {
  class Builder {
    fun build() = GetPhoneNumberHintIntentRequest()
  }

  companion object {
    fun builder() = Builder()
  }
}

class SignInClient(private val context: Context) {
  fun getPhoneNumberHintIntent(request: GetPhoneNumberHintIntentRequest): Task<PendingIntent> = Task(
    PendingIntent.getActivity(context, 0, Intent(ACTION_PHONE_NUMBER_HINT), PendingIntent.FLAG_IMMUTABLE))

  fun getPhoneNumberFromIntent(data: Intent?): String =
    data?.getStringExtra(EXTRA_PHONE_NUMBER) ?: throw IllegalArgumentException("no phone number in the result")

  companion object {
    const val ACTION_PHONE_NUMBER_HINT = "stubs.identity.PHONE_NUMBER_HINT"
    const val EXTRA_PHONE_NUMBER = "phone_number"
  }
}

/** An already succeeded task: a success listener runs at once with its result; a failure one never runs. */
class Task<T>(private val result: T) {
  fun addOnSuccessListener(listener: (T) -> Unit) = apply { listener(result) }

  fun addOnFailureListener(listener: (Exception) -> Unit) = this
}
