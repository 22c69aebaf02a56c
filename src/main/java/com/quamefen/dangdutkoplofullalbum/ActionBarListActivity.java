/*
 * Abstract activity base combining AndromoActivity with list item-click handling.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
