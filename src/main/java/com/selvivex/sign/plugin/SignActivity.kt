/*
 * Runs a navigation-based signing flow in one activity, which also serves as the PluginDelegate
 * that lets VdaCompPlugin start activities, set results and finish. On creation it gives any
 * launch URI to the InitialUriProvider, registers the plugin with the VdaPluginProvider, and keeps
 * the custom app bar in step with the current navigation destination. Activity results are passed
 * to the plugin. Temp files in the cache and files directories are removed when the activity is
 * destroyed for good.
 */
package com.selvivex.sign.plugin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import at.prilara.vda.PluginDelegate
import at.prilara.vda.VdaCompPlugin
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.databinding.ActivitySignBinding
import com.selvivex.sign.plugin.nav.AppBar
import com.selvivex.sign.plugin.nav.AppBarConfig
import com.selvivex.sign.plugin.nav.NavDestinationConfig
import com.selvivex.sign.plugin.nav.customAppBarEndClicksChannel
import com.selvivex.sign.plugin.selectpdf.InitialUriProvider
import com.selvivex.sign.plugin.util.VdaPluginProvider
import com.selvivex.sign.plugin.util.deleteTempFiles
import com.selvivex.sign.plugin.util.main
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.android.ext.android.inject
import selmedor.flowbinding.android.view.clicks
import timber.log.Timber

class SignActivity : AppCompatActivity(), AppBar, PluginDelegate {

    private val workflowManager: WorkflowManager by inject()
    override var currentAppBarConfig: AppBarConfig? = null
    private val binding: ActivitySignBinding by lazy { ActivitySignBinding.inflate(layoutInflater) }
    private val navController: NavController by lazy { findNavController(R.id.navHost) }
    private val uriProvider: InitialUriProvider by inject()
    private val pluginProvider: VdaPluginProvider by inject()
    /**
     * Built on first use, which happens in onCreate when it is passed to pluginProvider.
     */
    private val vdaPlugin by lazy {
        VdaCompPlugin(this, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an intent that carries data supplies an initial URI; otherwise the provider is not
        // called.
        intent.data?.let { data: Uri ->
            uriProvider.provide(data)
            Timber.i("got uri $data")
        }

        setContentView(binding.root)

        // provide vda plugin instance
        pluginProvider.provide(plugin = vdaPlugin)

        // always show app bar title
        navController.addOnDestinationChangedListener { _, destination, _ ->
            lifecycleScope.main {
                // The app bar config is applied before the title is set, and both run on the main
                // dispatcher through lifecycleScope. A destination with no label shows an empty
                // title.
                handleNewDestination(destination)
                binding.appbarLayout.tvTitle.text = destination.label?.toString() ?: ""
            }
        }

        // The start button behaves like the system back button.
        binding.appbarLayout.btnStart.clicks()
            .onEach { onBackPressed() }
            .launchIn(lifecycleScope)

        binding.appbarLayout.btnEnd.clicks()
            .onEach {
                val config = currentAppBarConfig
                // The comparison with true treats both a null config and a null flag as false, so
                // without a config the end button closes the plugin. trySend does not suspend, so
                // a click the channel cannot accept is dropped.
                if (config?.customEndClick == true) {
                    customAppBarEndClicksChannel.trySend(Unit)
                } else workflowManager.closePlugin(this)
            }
            .launchIn(lifecycleScope)
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp()
    }

    private fun handleNewDestination(destination: NavDestination) {
        // A destination that is missing from NavDestinationConfig.all, or that has a null
        // appBarConfig, leaves the previous app bar config in place.
        NavDestinationConfig.all.find { it.destinationId == destination.id }?.let { config ->
            config.appBarConfig?.let { setMainAppBarConfig(it) }
        }
    }

    override val tvTitle
        get() = binding.appbarLayout.tvTitle

    override val llCustomIcons: LinearLayout
        get() = binding.appbarLayout.llCustomIcons

    override val appbarBtnStart: ImageView
        get() = binding.appbarLayout.btnStart
    override val appbarBtnEnd: ImageView
        get() = binding.appbarLayout.btnEnd

    override fun onDestroy() {
        super.onDestroy()
        // During a configuration change such as rotation, this check skips the cleanup, so temp
        // files survive when the activity is recreated.
        if (!isChangingConfigurations) {
            cacheDir.deleteTempFiles()
            filesDir.deleteTempFiles()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // route all activity results to plugin
        vdaPlugin.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * These delegate methods map plugin requests onto the activity's own methods, so results from
     * started activities come back through onActivityResult above.
     */
    override fun startActivityForResultIpc(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }

    override fun setResultOfActivity(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
    }

    override fun startActivityNoResult(intent: Intent) {
        startActivity(intent)
    }

    override fun finishActivity() {
        finish()
    }
}
