// Stand-in for the Google Mobile Ads SDK's banner view (play-services-ads), which is not served
// here: nothing is fetched or shown; loadAd keeps the request it was given.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        adRequest = request
    }
}
