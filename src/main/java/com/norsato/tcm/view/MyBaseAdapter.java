package com.norsato.tcm.view;

import android.widget.BaseAdapter;

/**
 * Common base of the list and grid adapters; subclasses bind their own rows.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
}
