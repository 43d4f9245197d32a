// Stand-in for Firebase's Kotlin entry point (firebase-common-ktx), which is not served here:
// the receiver of the Firebase.remoteConfig extension.
package com.google.firebase.ktx

object Firebase
