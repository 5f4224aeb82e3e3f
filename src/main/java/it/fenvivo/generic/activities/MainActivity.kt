package it.fenvivo.generic.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import it.fenvivo.tep.R
import unnamed.BaseActivity
import unnamed.DeleteAccountConfirmFragment
import unnamed.UserSession

/**
 * The home the splash leads to; its menu opens the account deletion.
 */
class MainActivity : BaseActivity(), DeleteAccountConfirmFragment.OnAccountDeletedListener {

    override val containerId: Int
        get() = R.id.fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.tv_welcome).text =
            getString(R.string.welcome, UserSession.getInstance().getUserInfo()?.getName() ?: "")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_DELETE_ACCOUNT, Menu.NONE, R.string.delete_account)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_DELETE_ACCOUNT) return super.onOptionsItemSelected(item)
        showFragment(DeleteAccountConfirmFragment.newInstance(), true)
        return true
    }

    /**
     * The account is gone: the splash routes to the sign-in.
     */
    override fun onAccountDeleted() {
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    companion object {
        private const val MENU_DELETE_ACCOUNT = Menu.FIRST
    }
}
