package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.IntegrationValidator
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.SettingsImpl

object CAS {

    @JvmStatic
    fun buildManager(): ManagerBuilder {
        // Passing null leaves the builder without an Activity, so the context must come from
        // whichever initialize overload is called last.
        return ManagerBuilderImpl(null)
    }

    /**
     * Select first created manager
     *
     * @return Instance of [MediationManager] or null
     */
    @JvmStatic
    fun getManager(): MediationManager? {
        // This returns whatever ActivityTracker currently holds and is null until a manager has
        // been registered there.
        return ActivityTracker.manager
    }

    /**
     * [AdsSettings] interface for Ads manage. Use [getManager]`().`[getSettings()][MediationManager.getSettings]
     */
    @JvmStatic
    val settings: AdsSettings = SettingsImpl()

    /**
     * [TargetingOptions] interface for targeting information about user, which will apply to manager.
     * Use it to change global targeting options privacy and US law, or if it changes.\n
     * Use `getManager().getSettings().getTargetingOptions()` to change options for currently manager and child managers.
     */
    @JvmStatic
    val targetingOptions = TargetingOptions()

    /**
     * Validates the SDK integration for the given Activity.
     *
     * @param activity Your Activity instance
     */
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // The validator runs later on CASHandler rather than inside this call, so it should not be
        // expected to have finished when this returns.
        CASHandler.post(IntegrationValidator(activity))
    }

    /**
     * This is kept so callers that still bind a builder to an Activity keep compiling. The
     * Activity here is only the one passed to the builder.
     */
    @Deprecated(
        "Use buildManager() without Activity instead. And initialize method with Activity or Application.",
        ReplaceWith("CAS.buildManager()")
    )
    @JvmStatic
    @Suppress("DEPRECATION")
    fun buildManager(activity: Activity): ManagerBuilder {
        // Here the Activity goes to the builder up front, unlike the buildManager overload with no
        // arguments, which passes null.
        return ManagerBuilderImpl(activity)
    }

    /**
     * Start initialize new Mediation Manager to show Ad or bidding requests.
     *
     * @param activity Your Activity to initializing manager
     * @param managerID Unit ID from your CAS Control Panel. Leave blank to use CAS Test ID.
     * @param enabledAdTypes Ad types enabled in manager. It is recommend set up necessary Ad Types only.
     * Your [AdsListener] will be call with values ONLY that in set.
     * @param demoAdMode Enable settings from Demo Data for current manager.
     * @param onInitializationListener Called when init completed and manager ready.
     *
     * @return Instance of [MediationManager]
     */
    @Deprecated(
        "We recommend using the builder for initialization new manager.",
        ReplaceWith("this.buildManager().withEnabledAdTypes(enabledAdTypes)" +
                ".withTestAdMode(demoAdMode).withManagerId(managerID)" +
                ".withInitListener(onInitializationListener).initialize(activity)")
    )
    /**
     * JvmOverloads makes Java overloads for the trailing defaults. Removing a default would change
     * which Java signatures exist.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        activity: Activity,
        managerID: String?,
        enabledAdTypes: Int = 7,
        demoAdMode: Boolean = false,
        onInitializationListener: OnInitializationListener? = null
    ): MediationManager {
        // The default enabledAdTypes of 7 is passed through unchanged as the bit mask for
        // withEnabledAdTypes.
        val builder = buildManager()
            .withEnabledAdTypes(enabledAdTypes)
            .withTestAdMode(demoAdMode)
        // A null managerID skips withCasId, so the builder keeps its own default ID instead of
        // receiving a null.
        if (managerID != null) {
            builder.withCasId(managerID)
        }
        // The listener is only attached when one is given, and the builder's listener setter is
        // never called with null.
        if (onInitializationListener != null) {
            builder.withInitListener(onInitializationListener)
        }
        // Initialization uses the Activity overload. This is the only point where the Activity
        // reaches the builder in this path.
        return builder.initialize(activity)
    }

    /**
     * A builder collects options through chained calls that return the builder. One of the
     * initialize overloads then creates the manager.
     */
    interface ManagerBuilder {
        /**
         * Specify your CAS ID.
         *
         * @param casID your CAS ID from your dashboard
         */
        fun withCasId(casID: String): ManagerBuilder

        /**
         * Specify type of Ads which will use.
         *
         * @param value bit mask of enabled Ad Types.
         */
        @Deprecated(
            "Use a new, more intuitive function to select Ad Types.",
            ReplaceWith(
                "this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)",
                "com.cleversolutions.ads.AdType"
            )
        )
        /**
         * The suppression covers the deprecated types in this legacy signature. Callers should use
         * withAdTypes instead.
         */
        @Suppress("DEPRECATION")
        fun withEnabledAdTypes(value: Int):
                ManagerBuilder

        /**
         * Specify type of Ads which will use.
         *
         * @param adTypes Ad Types to enable.
         */
        fun withAdTypes(vararg adTypes: AdType):
                ManagerBuilder

        /**
         * Enable settings from Demo Data for current nanager
         */
        fun withTestAdMode(enabled: Boolean): ManagerBuilder

        /**
         * Get user identifier from your environment.
         *
         * @param userID user ID in your application data.
         */
        fun withUserID(userID: String): ManagerBuilder

        /**
         * Optional method to add settings for some SDKs
         *
         * @param key key of extra key value pair for some mediation
         * @param value value of extra key value pair for some mediation
         */
        fun withMediationExtras(key: String, value: String):
                ManagerBuilder

        /**
         * Listener for manager initialization result.
         *
         * @param initializationListener interface for get initialization result
         */
        @Deprecated("Use a new, more intuitive listener to get initialization status with more information.",
            ReplaceWith("this.withInitListener(InitializationListener{ " +
                    "config -> listener.onInitialization(config.error == null, config.error) })")
        )
        /**
         * The suppression covers the deprecated OnInitializationListener type in this signature.
         */
        @Suppress("DEPRECATION")
        fun withInitListener(initializationListener: OnInitializationListener):
                ManagerBuilder

        /**
         * Listener for manager initialization result.
         *
         * @param listener interface for get initialization result
         */
        fun withCompletionListener(listener: InitializationListener):
                ManagerBuilder

        /**
         * Name and version of framework.
         */
        fun withFramework(name: String, version: String):
                ManagerBuilder

        /**
         * Create and initialize new [MediationManager].
         *
         * @param applicationContext Use [ContextService] or [android.content.Context]
         * for access to applicationContext, detect current Activity/Application state and device info.
         *
         * @return created [MediationManager]
         */
        fun initialize(applicationContext: ContextService):
                MediationManager

        /**
         * Create and initialize new [MediationManager].
         *
         * @param application Your Application instance
         *
         * @return created [MediationManager]
         */
        fun initialize(application: Application):
                MediationManager

        /**
         * Create and initialize new [MediationManager].
         *
         * @param activity Your Activity instance
         *
         * @return created [MediationManager]
         */
        fun initialize(activity: Activity):
                MediationManager

        /**
         * Create and initialize new [MediationManager].
         *
         * @return created [MediationManager]
         */
        @Deprecated(
            "Use initialize with Application or Activity instead.",
            ReplaceWith("this.initialize(activity)")
        )
        /**
         * This overload takes no context, so the manager depends on a context supplied earlier,
         * such as the Activity passed to buildManager.
         */
        fun initialize(): MediationManager
    }

    /**
     * The version of SDK.
     *
     * @return the Version string of SDK
     */
    @JvmStatic
    fun getSDKVersion(): String = "2.9.5"
}
