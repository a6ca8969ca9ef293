/*
 * Parses a string resource as HTML through the one-argument Html.fromHtml and sets the result as
 * the TextView's text.
 */
package app.check;

import android.content.res.Resources;
import android.text.Html;
import android.widget.TextView;

public final class HtmlTextCompat {
    public static void setHtmlText(Resources resources, int stringResId, TextView view) {
        view.setText(Html.fromHtml(resources.getString(stringResId)));
    }
}
