/*
 * Declares what the app does with one manager: turning ad types on and off, loading and showing
 * interstitial and rewarded ads, setting the banner size and the fallback content, pausing and
 * resuming, and reading each type's mediation order and unit statuses. Load results and unit
 * status changes reach the app through the two CASEvent lists, whose invoke calls each listener on
 * the main thread. Interstitial and rewarded shows report back through the AdCallback passed in.
 */
package com.cleversolutions.ads;

import android.app.Activity;

import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.ads.mediation.MediationUnit;
import com.cleversolutions.basement.CASEvent;

import java.util.List;

import kotlin.Pair;

/**
 * A mediation manager: loads and shows the ads of one CAS id.
 */
public interface MediationManager {

    String getManagerID();

    AdSize getBannerSize();

    void setBannerSize(AdSize size);

    LastPageAdContent getLastPageAdContent();

    void setLastPageAdContent(LastPageAdContent content);

    void onPause();

    void onResume();

    void setManualPauseControl(boolean enabled);

    boolean isEnabled(AdType type);

    void setEnabled(AdType type, boolean enabled);

    boolean isAdReady(AdType type);

    boolean isDemoAdMode();

    boolean isInterstitialReady();

    boolean isRewardedAdReady();

    boolean isFullscreenAdVisible();

    boolean isValidCallback(AdType type, AdCallback callback);

    void loadInterstitial();

    @Deprecated
    void loadRewardedVideo();

    void loadRewardedAd();

    void show(AdType type);

    @Deprecated
    void show(AdType type, AdCallback callback);

    String getLastActiveMediation(AdType type);

    List<MediationInfo> getMediationOrder(AdType type);

    /**
     * Each handler can be switched into or out of ignore mode with toggleIgnoreMode, and requests
     * skip an ignored unit.
     */
    List<AdStatusHandler> getMediationStatus(AdType type);

    CASEvent<AdLoadCallback> getOnAdLoadEvent();

    CASEvent<AdStatusListener> getOnStatusChanged();

    @Deprecated
    void hideBanner();

    void showInterstitial(Activity activity, AdCallback callback);

    void showRewardedAd(Activity activity, AdCallback callback);

    void enableAppReturnAds(AdCallback callback);

    void disableAppReturnAds();

    void skipNextAppReturnAds();

    /**
     * Network infos with their units, in the same order: the bidding ones or the waterfall ones.
     */
    Pair<List<MediationInfo>, List<MediationUnit>> getInternalRef(AdType type, boolean preferBiddingRef, AdSize size);
}
