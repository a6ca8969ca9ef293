/*
 * Fragment for the first page of the eye photo guide: it fills two text views from HTML string
 * resources and picks two example images by pet type and the localized flag. The pet type and the
 * flag are stored in the arguments bundle, so onViewCreated reads them back from there, which also
 * restores them when the system rebuilds the fragment through the empty constructor.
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
 * 눈촬영 예시사진 슬라이더1 (촬영방법설명_눈)
 */
public final class EyeGuideOneFragment extends Fragment {

    public String petType;
    public boolean isLocalized;

    public EyeGuideOneFragment(String petType, boolean isLocalized) {
        this.petType = petType;
        this.isLocalized = isLocalized;
        Bundle args = new Bundle();
        args.putString("petType", petType);
        args.putBoolean("isLocalized", isLocalized);
        setArguments(args);
    }

    /** Used when the system recreates the fragment; the values come back from its arguments. */
    public EyeGuideOneFragment() {
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eye1, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Reading from the arguments instead of the fields covers the no-argument constructor,
        // where the fields would still be null and false.
        petType = requireArguments().getString("petType");
        isLocalized = requireArguments().getBoolean("isLocalized");
        TextView t1_1 = view.findViewById(R.id.t1_1);
        TextView t1_2 = view.findViewById(R.id.t1_2);
        ImageView eye_img1 = view.findViewById(R.id.eye1_img1);
        ImageView eye_img2 = view.findViewById(R.id.eye1_img2);

        // From API 24 the fromHtml overload with FROM_HTML_MODE_LEGACY is used; older versions use
        // the single-argument form for the first text and HtmlTextCompat for the second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            t1_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_eye_4), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            t1_2.setText(Html.fromHtml(this.getResources().getString(R.string.guide_eye_6), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }
        else {
            t1_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_eye_4)));
            HtmlTextCompat.setHtmlText(this.getResources(), R.string.guide_eye_6, t1_2);
        }

        // When localized, only a null or "CAT" pet type sets images here; any other type keeps
        // whatever the layout supplies.
        if(isLocalized) {
            if (petType == null || petType.equals("CAT")) {
                eye_img1.setImageResource(R.drawable.eye_guide5);
                eye_img2.setImageResource(R.drawable.eye_guide6);
            }
        }
        else {
            // Without localization, a null pet type is treated as a cat and gets the _en cat pair
            // (guide5 and guide6); any other type gets the guide1 and guide2 _en pair.
            if (petType == null || petType.equals("CAT")) {
                eye_img1.setImageResource(R.drawable.eye_guide5_en);
                eye_img2.setImageResource(R.drawable.eye_guide6_en);
            }
            else {
                eye_img1.setImageResource(R.drawable.eye_guide1_en);
                eye_img2.setImageResource(R.drawable.eye_guide2_en);
            }
        }
    }
}
