/*
 * An activity with an empty body; all of its behavior comes from BaseActivity.
 */
package app;

import base.BaseActivity;

public final class EntryActivity extends BaseActivity {
}
