/*
 * Hosts a navigation-driven flow in one activity and keeps its shared app bar in step with the
 * current screen. On create it hands any URI from the launching intent to the injected
 * InitialUriProvider, then inflates the layout. On each destination change it applies that
 * destination's app bar config and title. The start button acts as back, and the end button either
 * emits to customAppBarEndClicksChannel or closes the plugin through WorkflowManager, depending on
 * the current config.
 */
package com.selvivex.sign.plugin

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.databinding.ActivityCheckBinding
import com.selvivex.sign.plugin.nav.AppBar
import com.selvivex.sign.plugin.nav.AppBarConfig
import com.selvivex.sign.plugin.nav.NavDestinationConfig
import com.selvivex.sign.plugin.nav.customAppBarEndClicksChannel
import com.selvivex.sign.plugin.selectpdf.InitialUriProvider
import com.selvivex.sign.plugin.util.deleteTempFiles
import com.selvivex.sign.plugin.util.main
import org.koin.android.ext.android.inject
import selmedor.flowbinding.android.view.clicks
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

class CheckActivity : AppCompatActivity(), AppBar {

    private val workflowManager: WorkflowManager by inject()
    private val binding by lazy { ActivityCheckBinding.inflate(layoutInflater) }
    private val navController by lazy { findNavController(R.id.navHost) }
    private val uriProvider: InitialUriProvider by inject()
    override var currentAppBarConfig: AppBarConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The URI is handed over before setContentView, so it is provided before the layout and
        // its nav host are inflated.
        intent.data?.let {
            uriProvider.provide(it)
            Timber.i("got uri $it")
        }
        setContentView(binding.root)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            lifecycleScope.main {
                handleNewDestination(destination)
                // A destination without a label gets an empty title, so the previous screen's
                // title does not linger.
                tvTitle.text = destination.label?.toString() ?: ""
            }
        }
        binding.appbarLayout.btnStart.clicks().onEach {
            onBackPressed()
        }.launchIn(lifecycleScope)
        binding.appbarLayout.btnEnd.clicks().onEach {
            // Only an explicit true routes the click to the channel; a null config or a null or
            // false flag closes the plugin.
            if (currentAppBarConfig?.customEndClick == true) {
                customAppBarEndClicksChannel.trySend(Unit)
            } else {
                workflowManager.closePlugin(this)
            }
        }.launchIn(lifecycleScope)
    }

    override fun onSupportNavigateUp(): Boolean = navController.navigateUp()

    override fun onBackPressed() {
        // On the start destination, or when popBackStack returns false, the default back handling
        // runs.
        if (navController.previousBackStackEntry == null || !navController.popBackStack()) super.onBackPressed()
    }

    fun handleNewDestination(destination: NavDestination) {
        // A destination with no matching NavDestinationConfig entry, or one whose appBarConfig is
        // null, leaves the app bar as it was.
        NavDestinationConfig.all.find { it.destinationId == destination.id }?.let {
            it.appBarConfig?.let { setMainAppBarConfig(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // During a configuration change such as rotation this is true, so temp files survive the
        // recreation and are deleted only when the activity is really going away.
        if (!isChangingConfigurations) {
            cacheDir.deleteTempFiles()
            filesDir.deleteTempFiles()
        }
    }

    /**
     * These getters satisfy AppBar by pointing at the views of the included app bar layout, and
     * each read goes through the lazily inflated binding.
     */
    override val tvTitle: TextView
        get() = binding.appbarLayout.tvTitle
    override val appbarBtnStart: ImageView
        get() = binding.appbarLayout.btnStart
    override val llCustomIcons: LinearLayout
        get() = binding.appbarLayout.llCustomIcons
    override val appbarBtnEnd: ImageView
        get() = binding.appbarLayout.btnEnd

}
