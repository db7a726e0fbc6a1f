/*
 * Sets up the single activity screen. It inflates the layout and gives the toolbar top padding
 * equal to the status bar height. It then makes the toolbar the action bar and ties it to the
 * navigation host's controller, so titles and the Up arrow follow the current destination. Up
 * presses go to the controller first, then to the superclass.
 */
package com.lanbenix.bookscan

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.lanbenix.bookscan.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The toolbar's top padding is replaced rather than added to, so repeated inset passes do
        // not stack up; the insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, view.paddingBottom)
            windowInsets
        }

        setSupportActionBar(binding.toolbar)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        // mainFragment is the only top-level destination, so it shows no Up arrow; with no drawer
        // and a fallback that returns false, Up from there reports not handled.
        val appBarConfiguration = AppBarConfiguration.Builder(setOf(R.id.mainFragment))
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
    }

    override fun onSupportNavigateUp(): Boolean {
        // If the controller has nothing to go up to, the superclass handles the press.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }
}
