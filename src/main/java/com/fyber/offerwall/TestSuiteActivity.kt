/*
 * Runs the SDK's test suite. It shows a splash screen at once and fetches the mediation
 * configuration on the task executor, where it also picks a banner placement and binding. Only
 * after that does it replace the splash with the menu screen. The menu opens banner or offerwall
 * screens through open, and each of those screens builds its presenter from the activity's shared
 * components and banner fields. Because the menu reads banner when it builds its view, it only
 * works as intended once the background fetch has finished.
 */
package com.fyber.offerwall

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.FairBidComponents
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.R

/** The test suite: a splash while its configuration is fetched, then a menu to the banner and offerwall screens. */
class TestSuiteActivity : Activity() {
    /**
     * Set in onCreate before any screen or background task uses it.
     */
    lateinit var components: FairBidComponents
    /** The config's first banner placement and its first instance with an adapter. */
    @Volatile
    var banner: Pair<PlacementData, AdapterBinding>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved screens are not restored: the suite starts over from the splash.
        super.onCreate(null)
        // Must come before the first open, because later screens and the background fetch all read
        // components.
        components = FairBidComponents.start(this)
        // No back stack entry, so the splash can never be returned to.
        open(SplashScreenFragment(), false)
        // If the fetch or lookup throws, only an error is logged and the splash stays on screen.
        components.taskExecutor.execute {
            try {
                components.mediateEndpointHandler.fetch(true)
                // Takes the first BANNER placement, then the first of its network models whose
                // adapter getStartedAdapter returns. If no placement or model has one, banner
                // stays null.
                banner = components.mediationConfig.placements.values.firstOrNull { it.adType == AdType.BANNER }?.let { p ->
                    p.networkModels.firstNotNullOfOrNull { m ->
                        components.adapterPool.getStartedAdapter(m.name, true)?.let { PlacementData(p, m) to AdapterBinding(it) }
                    }
                }
                // Skipped when the activity is already finishing, so no fragment is committed to a
                // closing activity.
                runOnUiThread { if (!isFinishing) open(TestSuiteScreen.of(MENU), false) }
            } catch (e: Exception) {
                Logger.error("Test suite - configuration fetch failed: $e")
            }
        }
    }

    /**
     * Replaces whatever fills the content view. Only screens added with addToBackStack true can be
     * left with Back, which returns to the menu. commitAllowingStateLoss lets the background
     * fetch's callback commit even after the state was saved.
     */
    fun open(screen: Fragment, addToBackStack: Boolean) {
        fragmentManager.beginTransaction().replace(android.R.id.content, screen)
            .apply { if (addToBackStack) addToBackStack(null) }.commitAllowingStateLoss()
    }
}

/**
 * Values for the "screen" argument set by of; any value other than BANNER or OFFERWALL yields the
 * menu.
 */
private const val MENU = 0
private const val BANNER = 1
private const val OFFERWALL = 2

/** A screen after the splash: the menu, or the banner or offerwall screen with its presenter. */
class TestSuiteScreen : Fragment() {
    /**
     * Null means this is the menu screen, which has no presenter.
     */
    private var presenter: BaseViewController<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val suite = activity as TestSuiteActivity
        presenter = when (arguments.getInt("screen")) {
            BANNER -> suite.banner!!.let { (data, binding) -> BannerPresenter(BannerAdController(data, binding)) }
            OFFERWALL -> OfferwallPresenter(OfferwallModel(suite.components.contextReference))
            else -> null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val suite = activity as TestSuiteActivity
        // Menu path: its buttons open the other screens with a back stack entry.
        val p = presenter ?: return inflater.inflate(R.layout.fb_ts_fragment_menu, container, false).apply {
            // The banner button is enabled only when onCreate found a banner binding.
            requireViewById<View>(R.id.fb_ts_banner_button).isEnabled = suite.banner != null
            requireViewById<View>(R.id.fb_ts_banner_button).setOnClickListener { suite.open(of(BANNER), true) }
            requireViewById<View>(R.id.fb_ts_offerwall_button).setOnClickListener { suite.open(of(OFFERWALL), true) }
        }
        val layout = if (p is BannerPresenter) R.layout.fb_ts_fragment_banner else R.layout.fb_ts_fragment_offerwall
        // The presenter gets the freshly inflated view each time the view is created.
        return inflater.inflate(layout, container, false).also { p.attachView(it) }
    }

    /**
     * Pairs with attachView, since the fragment, and with it the presenter, can outlive its view
     * on the back stack.
     */
    override fun onDestroyView() {
        presenter?.detachView()
        super.onDestroyView()
    }

    /**
     * Only a banner controller holds an ad to destroy.
     */
    override fun onDestroy() {
        (presenter?.controller as? BannerAdController)?.destroyBanner(true)
        super.onDestroy()
    }

    companion object {
        fun of(screen: Int) = TestSuiteScreen().apply { arguments = Bundle().apply { putInt("screen", screen) } }
    }
}
