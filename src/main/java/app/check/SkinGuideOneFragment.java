/*
 * Fragment for the first page of the skin photo guide: it fills two text views from HTML string
 * resources and, when not localized, swaps in the _en example images. The localized flag is kept
 * in the arguments bundle and read back in onViewCreated, so it survives the system recreating the
 * fragment through the empty constructor.
 */
package app.check;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvizo.pet.R;

/**
 * 뒷태 촬영방법 설명 슬라이더
 */
public final class SkinGuideOneFragment extends Fragment {
    public boolean isLocalized;

    public SkinGuideOneFragment(boolean isLocalized) {
        this.isLocalized = isLocalized;
        Bundle args = new Bundle();
        args.putBoolean("isLocalized", isLocalized);
        setArguments(args);
    }

    /** Used when the system recreates the fragment; the flag comes back from its arguments. */
    public SkinGuideOneFragment() {
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skin1, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Reading the flag from the arguments covers the no-argument constructor, where the field
        // would still be false.
        isLocalized = requireArguments().getBoolean("isLocalized");
        TextView t1_1 = view.findViewById(R.id.t1_1);
        TextView t1_2 = view.findViewById(R.id.t1_2);
        ImageView skin_img1 = view.findViewById(R.id.skin1_img1);
        ImageView skin_img2 = view.findViewById(R.id.skin1_img2);

        // When localized, the images stay as the layout supplies them.
        if(!isLocalized) {
            skin_img1.setImageResource(R.drawable.skin_guide1_en);
            skin_img2.setImageResource(R.drawable.skin_img2_en);
        }

        // API 24 and up use the flagged fromHtml overload with a spannable buffer; below that, the
        // first text uses the plain overload and the second goes through HtmlTextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            t1_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_4), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            t1_2.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_6), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }
        else {
            t1_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_skin_4)));
            HtmlTextCompat.setHtmlText(this.getResources(), R.string.guide_skin_6, t1_2);
        }
    }
}
