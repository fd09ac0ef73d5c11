/*
 * Builds a screen whose four text rows rate the app, share it, open the privacy page or close the
 * app's activities, and also hosts a banner ad and an interstitial ad. The interstitial is created
 * and requested in onCreateView and rebuilt in onResume while it has not loaded. The privacy and
 * share actions first call isLucky and, on about one tap in ten, show the interstitial if it has
 * finished loading.
 */
package com.quateno.sefuda.rx8743.ui.notifications

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.quateno.sefuda.R
import com.quateno.sefuda.xx8437.isLucky

class NotificationsFragment : Fragment() {
    private lateinit var notificationsViewModel: NotificationsViewModel
    private lateinit var mAdView : AdView
    /**
     * Replaced in onResume by a fresh instance whenever the current one has not loaded, so
     * prepareInt checks whichever object was built last.
     */
    private lateinit var mInterstitialAd: InterstitialAd


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        notificationsViewModel = ViewModelProviders.of(this).get(NotificationsViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_notifications, container, false)

        val rate: TextView = root.findViewById(R.id.rateApp)
        rate.setOnClickListener {
            rate()
        }

        val share: TextView = root.findViewById(R.id.shareApp)
        share.setOnClickListener {
            share()
        }

        val pp: TextView = root.findViewById(R.id.pp)
        pp.setOnClickListener {
            privacy()
        }

        val exit: TextView = root.findViewById(R.id.exitApp)
        exit.setOnClickListener {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity, then finish closes this one.
            activity!!.finishAffinity()
            activity!!.finish()
        }

        // Advertising
        mAdView = root.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.adUnitId =getString(R.string.interstitial_id)
        // A newly built InterstitialAd reports not loaded, so a request is sent each time the view
        // is created.
        if (!mInterstitialAd.isLoaded) {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }

        return root
    }


    private fun privacy() {
        // Two conditions must both hold: isLucky returns true, and the ad has already loaded. Only
        // then does the ad show before the privacy page opens.
        if (isLucky()) {
            prepareInt()
        }
        val privacyUrl = getString(R.string.privacy_url)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)))
    }

    private fun share() {
        if (isLucky()) {
            prepareInt()
        }
        val message = getString(R.string.share_message) + "\n" + getString(R.string.app_link)

        // The intent action and the extra key both come from string resources, and the chooser
        // lets the user pick the receiving app.
        val intent  = Intent(getString(R.string.www))
        intent.type = "text/plain"
        intent.putExtra(getString(R.string.ccc), message)
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    private fun rate() {
        val appLink = getString(R.string.app_link)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appLink)))
    }

    /**
     * Shows the interstitial only once loading has finished. Otherwise it does nothing and sends
     * no new request.
     */
    private fun prepareInt() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }

    override fun onResume() {
        // If the instance from onCreateView is still loading, it is dropped, and a new instance
        // with a new request takes its place before super.onResume runs.
        if (!mInterstitialAd.isLoaded) {
            mInterstitialAd = InterstitialAd(activity)
            mInterstitialAd.adUnitId = getString(R.string.interstitial_id)
            if (!mInterstitialAd.isLoaded) {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        super.onResume()
    }


}
