package app.check;

import android.widget.TextView;

/**
 * 진행값을 기준값으로 나눈 백분율을 텍스트로 설정하는 도우미.
 */
public final class ProgressFormatter {

    /**
     * progress 를 divisor 로 정수 나눗셈한 값을 percentText 텍스트로 설정한다.
     */
    public static void setPercentText(int progress, int divisor, TextView percentText) {
        // Integer division truncates: 6950 / 100 shows "69".
        percentText.setText(String.valueOf(progress / divisor));
    }
}
