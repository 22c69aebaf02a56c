/*
 * Abstract DashboardActivity base that also handles list item clicks.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
