// Stand-in for the Google Mobile Ads SDK's ad request (play-services-ads), which is not served
// here: a request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }
}
