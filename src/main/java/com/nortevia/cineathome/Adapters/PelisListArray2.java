/*
 * Shows the film catalogue as a list with the names always shown, reusing all of PelisListArray's
 * parsing and poster loading.
 */
package com.nortevia.cineathome.Adapters;

import android.content.Context;

import com.nortevia.cineathome.R;

import java.util.ArrayList;

/**
 * List rows of the film catalogue: the entries of PelisListArray, each in a row with its name.
 */
public class PelisListArray2 extends PelisListArray {

    public PelisListArray2(Context _context, ArrayList<String> _nodes) {
        super(_context, _nodes);
    }

    @Override
    int layout() {
        return R.layout.item_browser_list2;
    }

    @Override
    boolean titles() {
        return true;
    }
}
