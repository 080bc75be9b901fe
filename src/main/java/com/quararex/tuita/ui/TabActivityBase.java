/*
 * Base tab activity that forwards each lifecycle step to TuitaApplication after the framework's
 * own handling. A subclass opts into TuitaCommand's power-saving and refresh broadcasts just by
 * implementing PowerSavable or Refreshable: onCreate registers it and onDestroy unregisters it, so
 * registrations stay paired. The options menu is built, prepared and handled by DefaultMenu, and
 * the mShowMenu flag can suppress it. onTabChanged is empty for subclasses to override.
 */
package com.quararex.tuita.ui;

import android.app.TabActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.menu.DefaultMenu;
import com.quararex.tuita.misc.PowerSavable;
import com.quararex.tuita.misc.Refreshable;

public class TabActivityBase extends TabActivity implements TabHost.OnTabChangeListener {
    static final String LOG_TAG               = "TuitaActivity";
    /**
     * Starts true; while false, both menu callbacks return false, so no options menu appears.
     */
    private boolean     mShowMenu             = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TabActivityBase.LOG_TAG, "onCreate " + this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        TuitaApplication.onCreate(this);

        // The instanceof test is on the runtime subclass, so registration follows whichever
        // interfaces the concrete activity implements.
        if (this instanceof PowerSavable) {
            TuitaCommand.registerPowerSavable((PowerSavable) this);
        }

        if (this instanceof Refreshable) {
            TuitaCommand.registerRefreshable((Refreshable) this);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TabActivityBase.LOG_TAG, "onDestroy " + this.getClass().getSimpleName());
        super.onDestroy();
        TuitaApplication.onDestroy(this);
        // Mirrors the registration in onCreate, so TuitaCommand stops holding this activity once
        // it is destroyed.
        if (this instanceof PowerSavable) {
            TuitaCommand.unregisterPowerSavable((PowerSavable) this);
        }
        if (this instanceof Refreshable) {
            TuitaCommand.unregisterRefreshable((Refreshable) this);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TabActivityBase.LOG_TAG, "onResume " + this.getClass().getSimpleName());
        super.onResume();
        TuitaApplication.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d(TabActivityBase.LOG_TAG, "onPause " + this.getClass().getSimpleName());
        super.onPause();
        TuitaApplication.onPause(this);
    }

    /* ------------------------------------ Menu ------------------------------------- */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells the framework not to display the menu at all.
        if (!mShowMenu) {
            return false;
        }
        DefaultMenu.onCreateOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checked on every opening, so calling showMenu(false) takes effect the next time the user
        // presses the menu key.
        if (!mShowMenu) {
            return false;
        }
        super.onPrepareOptionsMenu(menu);
        DefaultMenu.onPrepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, and the superclass's handling is never called.
        DefaultMenu.onOptionsItemSelected(this, item);
        return true;
    }

    public boolean isShowMenu() {
        return mShowMenu;
    }

    /**
     * Toggles the menu at runtime; it does not close a menu that is already open.
     */
    public void showMenu(boolean showMenu) {
        this.mShowMenu = showMenu;
    }

    @Override
    public void onTabChanged(String tabId) {
    }
}
