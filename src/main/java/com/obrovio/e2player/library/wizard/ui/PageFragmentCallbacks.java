package com.obrovio.e2player.library.wizard.ui;

import com.obrovio.e2player.library.wizard.model.AutomaticConnectionInfoPage;

/**
 * Implemented by the wizard's host activity: gives a page fragment the page for its key.
 */
public interface PageFragmentCallbacks {
    AutomaticConnectionInfoPage onGetPage(String key);
}
