/*
 * Wraps each subclass's content in a shared layout that holds a toolbar, a container and a loading
 * view. Both setContentView overloads end in the View overload, which installs the shared layout
 * before adding the content. The title and loading methods look up views in that layout, so they
 * need setContentView to have run first.
 */
package cn.valtatra.extensions.app

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.valtatra.extensions.R

abstract class PluginActivity: AppCompatActivity() {

    override fun setContentView(layoutResID: Int) {
        // Routes the resource-id form through the View form, so both forms get the same layout.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null))
    }

    override fun setContentView(view: View?) {
        super.setContentView(R.layout.plugin_activity)
        findViewById<Toolbar>(R.id.plugin_toolbar).apply {
            setTitle(R.string.app_name)
            inflateMenu(R.menu.plugin_menu)
            // A tap on any menu item closes the activity stack through exit.
            setOnMenuItemClickListener { return@setOnMenuItemClickListener exit() }
        }
        findViewById<ViewGroup>(R.id.plugin_container).addView(view)
    }

    override fun setTitle(titleId: Int) {
        findViewById<Toolbar>(R.id.plugin_toolbar).setTitle(titleId)
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<Toolbar>(R.id.plugin_toolbar).apply {
            setTitle(title)
        }
    }

    private fun exit(): Boolean {
        // Returning true marks the menu click as handled.
        finishAffinity()
        return true
    }

    fun showLoading() {
        findViewById<View>(R.id.plugin_loading).visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<View>(R.id.plugin_loading).visibility = View.GONE
    }

}
