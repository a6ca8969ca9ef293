/*
 * Fragment for the second page of the skin photo guide, with no arguments: it inflates its layout
 * and fills three text views from HTML string resources.
 */
package app.check;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvizo.pet.R;

/**
 * 뒷태 촬영방법 설명 슬라이더2
 */
public final class SkinGuideTwoFragment extends Fragment {

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skin2, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        TextView t2_1 = view.findViewById(R.id.t2_1);
        TextView t2_2 = view.findViewById(R.id.t2_2);
        TextView t2_3 = view.findViewById(R.id.t2_3);

        // From API 24 all three texts use fromHtml with FROM_HTML_MODE_LEGACY and a spannable
        // buffer. Older versions parse the first two with the single-argument overload and leave
        // the third to HtmlTextCompat, which receives the resources, the string id and the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            t2_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_12), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            t2_2.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_14), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            t2_3.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_16), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }
        else {
            t2_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_12)));
            t2_2.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_14)));
            HtmlTextCompat.setHtmlText(this.getResources(), R.string.guide_skin_16, t2_3);
        }
    }
}
