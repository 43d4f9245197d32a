// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: there is
// nothing to initialise, so the listener is called at once.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {

    fun initialize(context: Context, listener: () -> Unit) = listener()
}
