/*
 * Shows the result of one skin diagnosis, fetched by id from a server and drawn into a scrolling
 * layout. onCreate copies request parameters from the launching intent, binds views, wires a
 * bottom sheet to a dim background, and posts fetchDiagnosis. fetchDiagnosis enqueues a request
 * whose response goes to a SkinResultCallback built with this activity. parseResult turns JSON
 * text into a title, a date, an optional vet tip, up to three position thumbnails, and one
 * inflated row per detail with up to three styled position cards. Tapping a thumbnail or a card
 * opens PinchSkinImageActivity with a list of image paths and a start index. The close button, and
 * back when the sheet is not expanded, return to EntryActivity.
 */
package com.cyvizo.pet.activity.menu1;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import app.check.HeaderBuilder;
import app.check.HtmlTextCompat;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.DiagnosisSingleQuestionActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import app.EntryActivity;

import diagnosis.SkinResultCallback;

import base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the request parameters read from intent extras, the bound views, and per-detail arrays of
 * row views that parseResult fills; click listeners read detailTime and the position indexes when
 * they fire, not when they are created.
 */
public class DiagnosisResultActivitySkinType extends BaseActivity {

    /**
     * Read from the extras get_AccessToken, getService_region, BaseUrl and petType; the token,
     * base URL and pet type are passed on to the question screen, and all but petType go into the
     * request.
     */
    public String accessToken, region, baseUrl, petType;
    /**
     * Read from the extra diagId with a default of 0 when it is absent, then appended to the
     * request path.
     */
    public long diagnosisId;

    public RelativeLayout topClose;
    public NestedScrollView resultScrollView;
    public TextView diagCardTitle, doctorMessage, checkDate, recent1Text, recent2Text, recent3Text;
    public LinearLayout doctorView, resultAddLayout, recentImageLayout;
    public View topLine, dimBackground;
    public ImageView recent1Image, recent2Image, recent3Image;

    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * activity, which is the main thread; it is used only to post fetchDiagnosis.
     */
    public Handler handler = new Handler();

    /**
     * Empty until parseResult formats the diagnosis time; the lambdas read the field at tap time,
     * so a tap after parsing passes the formatted date even for listeners attached before it was
     * set.
     */
    public String detailTime = "";

    /**
     * Maps a position code to its original image path, holding only entries whose path is neither
     * empty nor the text null; parseResult replaces it on every call.
     */
    public HashMap<String, String> imagePathsByCode;
    /**
     * Start at 0 and are raised in parseResult to the index of the TRIGHT and TLEFT images in the
     * thumbnail list; with all three present the list is center, right, left, so right is 1 and
     * left is 2.
     */
    public int rightImagePosition = 0;
    public int leftImagePosition = 0;

    /**
     * Indexed by detail number d, one slot per inflated row; row1, row2 and row3 hold the cards
     * for positions 0, 1 and 2 of that detail.
     */
    public ImageView[] row1Images, row2Images, row3Images;
    /**
     * Loading placeholders, hidden once a card's abnormalLevel matches one of the five handled
     * values.
     */
    public ImageView[] row1LoadingImages, row2LoadingImages, row3LoadingImages;

    /**
     * Behavior of the bottom_suspected layout; onBackPressed checks its state to decide between
     * collapsing it and leaving the screen.
     */
    public BottomSheetBehavior bottomSheet;
    public TextView confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isLargeScreen picks one of two layouts; both must define every id looked up below,
        // because each view found here is used without a null check.
        if (isLargeScreen()) {
            setContentView(R.layout.activity_diagnosis_result_type2_skin);
        } else {
            setContentView(R.layout.activity_diagnosis_result_type2_skin_s);
        }

        accessToken = getIntent().getStringExtra("get_AccessToken");
        region = getIntent().getStringExtra("getService_region");
        getIntent().getStringExtra("langInfo");
        baseUrl = getIntent().getStringExtra("BaseUrl");
        // A missing diagId gives 0, which still produces a request path ending in /0.
        diagnosisId = getIntent().getLongExtra("diagId", 0);
        petType = getIntent().getStringExtra("petType");

        doctorView = findViewById(R.id.doctor_view);
        doctorMessage = findViewById(R.id.doctor_ment);
        resultAddLayout = findViewById(R.id.result_addview);
        diagCardTitle = findViewById(R.id.diag_card_title);
        checkDate = findViewById(R.id.check_date);

        recentImageLayout = findViewById(R.id.recently_imagedata);
        recent1Image = findViewById(R.id.recently_1);
        recent2Image = findViewById(R.id.recently_2);
        recent3Image = findViewById(R.id.recently_3);
        recent1Text = findViewById(R.id.recently_1_txt);
        recent2Text = findViewById(R.id.recently_2_txt);
        recent3Text = findViewById(R.id.recently_3_txt);

        LinearLayout bottomSheetLayout = findViewById(R.id.bottom_suspected);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the view's parent is a
        // CoordinatorLayout and the view has this behavior set in its layout params.
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);

        dimBackground = findViewById(R.id.bg);
        // Tapping the dim area collapses the sheet and hides the dim view at once, without waiting
        // for the collapse callback.
        dimBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                dimBackground.setVisibility(View.GONE);
            }
        });

        confirmButton = findViewById(R.id.result_suspected_confirm);

        topLine = findViewById(R.id.topline);
        topClose = findViewById(R.id.top_close);
        resultScrollView = findViewById(R.id.resultscrollview);
        // Starts EntryActivity and then finishAffinity, which finishes this activity and those
        // below it in the task with the same affinity; onBackPressed takes the same path.
        topClose.setOnClickListener(view -> {
            startActivity(new Intent(DiagnosisResultActivitySkinType.this, EntryActivity.class));
            finishAffinity();
        });

        TextView title = findViewById(R.id.pop_title);
        TextView content = findViewById(R.id.pop_content);

        // Keeps the dim view in step with the sheet: while sliding it is visible with alpha equal
        // to slideOffset, so a sheet halfway open gives 0.5, and reaching STATE_COLLAPSED hides
        // it.
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dimBackground.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                dimBackground.setVisibility(View.VISIBLE);
                dimBackground.setAlpha(slideOffset);
            }
        });

        // Only collapses the sheet; the callback above hides the dim view when the collapsed state
        // is reached.
        confirmButton.setOnClickListener(view -> bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));

        TextView check_subindicate = findViewById(R.id.check_subindicate);
        // Html.fromHtml with a flags argument exists from API 24 (N); older devices go through
        // HtmlTextCompat with the same string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            check_subindicate.setText(Html.fromHtml(getResources().getString(R.string.check_subindicate), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            HtmlTextCompat.setHtmlText(getResources(), R.string.check_subindicate, check_subindicate);
        }

        bindScrollTop(resultScrollView, topLine);

        // Posting defers the request until onCreate has returned and its message is handled, so
        // every view field above is bound before any response is handled.
        handler.post(this::fetchDiagnosis);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void fetchDiagnosis() {
        // The path is baseUrl, then /sdk/v1/diagnosis/, then the id, so an id of 42 gives baseUrl
        // + "/sdk/v1/diagnosis/42".
        String url = baseUrl + "/sdk/v1/diagnosis/" + diagnosisId;

        // No method is set on the builder, so OkHttp sends a GET; the locale header carries the
        // device default as a BCP 47 tag such as en-US, and the Authorization value is built by
        // HeaderBuilder from "sdk" and the access token.
        Request request = new Request.Builder()
                .addHeader("TT-OS", "ANDROID")
                .addHeader("TT-Version", "1")
                .addHeader("Authorization", HeaderBuilder.newBuilder("sdk").append(accessToken).toString())
                .addHeader("TT-Region", region)
                .addHeader("TT-Locale", Locale.getDefault().toLanguageTag())
                .url(url)
                .build();

        // A new client is built on each call, with NetworkInterceptor registered as a network
        // interceptor, so it runs on the network exchange rather than once per application call.
        OkHttpClient httpClient = new OkHttpClient.Builder().
                addNetworkInterceptor(new NetworkInterceptor()).
                build();

        // enqueue returns at once and runs the call on OkHttp's dispatcher threads, so the
        // callback is invoked off the main thread; SkinResultCallback receives this activity.
        httpClient.newCall(request).enqueue(new SkinResultCallback(this));
    }

    @SuppressLint("InflateParams")
    public void parseResult(String data) {
        logResponse(data);
        // Any JSONException, from a missing key or a wrong type, stops parsing where it happens
        // and only prints the stack trace, so views already filled keep their values and later
        // rows are never added.
        try {
            JSONObject jsonResult = new JSONObject(data);
            // summary and its title are required; getJSONObject and getString throw when either is
            // missing.
            JSONObject summaryObject = jsonResult.getJSONObject("summary");
            String summaryTitle = summaryObject.getString("title");

            imagePathsByCode = new HashMap<>(); // Position별 이미지 경로 저장

            // isNull is true both for a missing key and for a JSON null, and in either case the
            // thumbnail strip is hidden by the else branch below.
            if (!summaryObject.isNull("positionSummaries")) {
                JSONArray positionSummariesArray = summaryObject.getJSONArray("positionSummaries");

                if (positionSummariesArray.length() > 0) {
                    // Visibility changes here go through runOnUiThread, so they run on the main
                    // thread even when parseResult is called from another thread.
                    runOnUiThread(() -> recentImageLayout.setVisibility(View.VISIBLE));
                } else {
                    runOnUiThread(() -> recentImageLayout.setVisibility(View.GONE));
                }

                for (int i = 0; i < positionSummariesArray.length(); i++) {
                    JSONObject positionSummaryObject = positionSummariesArray.getJSONObject(i);
                    // code, name and originalImagePath are required on each summary entry;
                    // getString turns a JSON null into the text null, which the check below
                    // filters out.
                    String originalImagePath = positionSummaryObject.getString("originalImagePath");
                    String positionCode = positionSummaryObject.getString("code");
                    String positionName = positionSummaryObject.getString("name");

                    // 이미지 경로 저장
                    if (originalImagePath != null && !originalImagePath.equals("null") && !originalImagePath.equals("")) {
                        // Only usable paths reach the map and Picasso; TCENTER loads into the
                        // first thumbnail, TRIGHT into the second and TLEFT into the third, while
                        // any other code is stored but not shown.
                        imagePathsByCode.put(positionCode, originalImagePath);
                        switch (positionCode) {
                            case "TLEFT": {
                                Picasso.get().load(originalImagePath).fit().centerCrop().into(recent3Image);
                                break;
                            }
                            case "TRIGHT": {
                                Picasso.get().load(originalImagePath).fit().centerCrop().into(recent2Image);
                                break;
                            }
                            case "TCENTER": {
                                Picasso.get().load(originalImagePath).fit().centerCrop().into(recent1Image);
                                break;
                            }
                        }
                    }

                    // 텍스트 설정
                    switch (positionCode) {
                        // Labels are set whether or not the path passed the check above, so a
                        // thumbnail can get its name with no image; codes other than the three
                        // listed change no label.
                        case "TLEFT": {
                            recent3Text.setText(positionName);
                            break;
                        }
                        case "TRIGHT": {
                            recent2Text.setText(positionName);
                            break;
                        }
                        case "TCENTER": {
                            recent1Text.setText(positionName);
                            break;
                        }
                    }
                }

                // The list is always ordered center, right, left whatever the JSON order, and the
                // same list instance is captured by all three thumbnail listeners below.
                ArrayList imagePaths = new ArrayList<>();

// TCENTER 이미지 처리
                if (imagePathsByCode.containsKey("TCENTER")) {
                    imagePaths.add(imagePathsByCode.get("TCENTER"));
                    // A center image shifts both the right and left images one place along; a
                    // right image shifts only the left one. With only TRIGHT and TLEFT present,
                    // right stays 0 and left becomes 1.
                    rightImagePosition++;
                    leftImagePosition++;
                }
                if (imagePathsByCode.containsKey("TRIGHT")) {
                    imagePaths.add(imagePathsByCode.get("TRIGHT"));
                    leftImagePosition++;
                }
                if (imagePathsByCode.containsKey("TLEFT")) {
                    imagePaths.add(imagePathsByCode.get("TLEFT"));
                }

// 클릭 이벤트 설정
                if (imagePathsByCode.containsKey("TCENTER")) {
                    // A listener is attached only for codes that have an image; the center image,
                    // when present, is always first in the list, hence start index 0.
                    recent1Image.setOnClickListener(view -> {
                        Intent intent = new Intent(this, PinchSkinImageActivity.class);
                        intent.putStringArrayListExtra("imageList", imagePaths);
                        intent.putExtra("now_position", 0);
                        intent.putExtra("detailTime", detailTime);
                        startActivity(intent);
                    });
                }

                if (imagePathsByCode.containsKey("TRIGHT")) {
                    recent2Image.setOnClickListener(view -> {
                        Intent intent = new Intent(this, PinchSkinImageActivity.class);
                        intent.putStringArrayListExtra("imageList", imagePaths);
                        // rightImagePosition is read when the tap happens, giving the index
                        // computed during parsing.
                        intent.putExtra("now_position", rightImagePosition);
                        intent.putExtra("detailTime", detailTime);
                        startActivity(intent);
                    });
                }



                if (imagePathsByCode.containsKey("TLEFT")) {
                    recent3Image.setOnClickListener(view -> {
                        Intent intent = new Intent(this, PinchSkinImageActivity.class);
                        intent.putStringArrayListExtra("imageList", imagePaths);
                        // leftImagePosition is likewise read at tap time; with all three images it
                        // is 2, the last entry.
                        intent.putExtra("now_position", leftImagePosition);
                        intent.putExtra("detailTime", detailTime);
                        startActivity(intent);
                    });
                }
            } else {
                // No positionSummaries at all hides the thumbnail strip, and no thumbnail listener
                // is attached.
                runOnUiThread(() -> recentImageLayout.setVisibility(View.GONE));
            }

            // diagnosisTime and details are required; a missing one throws and skips the title,
            // date, tip and every detail row.
            long diagTime = jsonResult.getLong("diagnosisTime");

            JSONArray detailsArray = jsonResult.getJSONArray("details");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The summary title may carry HTML markup, which is rendered as spans; older
                // devices use the one-argument fromHtml.
                diagCardTitle.setText(Html.fromHtml(summaryTitle, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                diagCardTitle.setText(Html.fromHtml(summaryTitle));
            }

            // The pattern gives a four-digit year, month and day joined by dots, the short weekday
            // in parentheses, an AM/PM marker and a 12-hour time, in the default locale and time
            // zone; formatting a Long treats it as milliseconds since the epoch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd(E) a hh:mm", Locale.getDefault());
            // Stored in the field so every viewer launched from this screen gets the same date
            // text.
            detailTime = dateFormat.format(diagTime);
            checkDate.setText(detailTime);

            // vetTip is optional; a missing key or JSON null hides the whole doctor view.
            if (!jsonResult.isNull("vetTip")) {
                String vetTip = jsonResult.getString("vetTip");
                doctorView.setVisibility(View.VISIBLE);
                doctorMessage.setText(vetTip);
            } else {
                doctorView.setVisibility(View.GONE);
            }

            // All six arrays are sized to the number of details; with zero details they are empty
            // and the loop below adds no rows.
            row1Images = new ImageView[detailsArray.length()];
            row2Images = new ImageView[detailsArray.length()];
            row3Images = new ImageView[detailsArray.length()];

            row1LoadingImages = new ImageView[detailsArray.length()];
            row2LoadingImages = new ImageView[detailsArray.length()];
            row3LoadingImages = new ImageView[detailsArray.length()];

            TextView[] diagnosisTitles = new TextView[detailsArray.length()];
            LinearLayout[] diagnosisQuestions = new LinearLayout[detailsArray.length()];

            for (int d = 0; d < detailsArray.length(); d++) {

                View diagView;
                // Inflating with a null parent drops the root's layout_ attributes, so addView
                // later gives the row default LinearLayout params from resultAddLayout, which are
                // margin params, which the margin cast relies on.
                if (isLargeScreen()) {
                    diagView = LayoutInflater.from(this).inflate(R.layout.diags_skin_result_row, null);
                } else {
                    diagView = LayoutInflater.from(this).inflate(R.layout.diags_skin_result_row_s, null);
                }

                // Every id looked up for the row must exist in both row layouts, since the views
                // are used without null checks.
                diagnosisTitles[d] = diagView.findViewById(R.id.row_title);
                diagnosisQuestions[d] = diagView.findViewById(R.id.row_question);
                row1Images[d] = diagView.findViewById(R.id.row1_image);
                row2Images[d] = diagView.findViewById(R.id.row2_image);
                row3Images[d] = diagView.findViewById(R.id.row3_image);

                row1LoadingImages[d] = diagView.findViewById(R.id.row1_image_loading);
                row2LoadingImages[d] = diagView.findViewById(R.id.row2_image_loading);
                row3LoadingImages[d] = diagView.findViewById(R.id.row3_image_loading);

                TextView row_1_level_txt = diagView.findViewById(R.id.row_1_level);
                TextView row_1_unit_txt = diagView.findViewById(R.id.row_1_level_unit);

                TextView row_2_level_txt = diagView.findViewById(R.id.row_2_level);
                TextView row_2_unit_txt = diagView.findViewById(R.id.row_2_level_unit);

                TextView row_3_level_txt = diagView.findViewById(R.id.row_3_level);
                TextView row_3_unit_txt = diagView.findViewById(R.id.row_3_level_unit);

                MaterialCardView row1_cardView = diagView.findViewById(R.id.row1_cardview);
                MaterialCardView row2_cardView = diagView.findViewById(R.id.row2_cardview);
                MaterialCardView row3_cardView = diagView.findViewById(R.id.row3_cardview);

                TextView row1_t1 = diagView.findViewById(R.id.row1_t1);
                TextView row2_t1 = diagView.findViewById(R.id.row2_t1);
                TextView row3_t1 = diagView.findViewById(R.id.row3_t1);

                LinearLayout rowDoctorView = diagView.findViewById(R.id.row_doctor_view);
                TextView rowDoctorMessage = diagView.findViewById(R.id.row_doctor_ment);

                // code and diseaseName are required on each detail; the row title shows the
                // disease name.
                JSONObject detailObject = detailsArray.getJSONObject(d);

                String detailCode = detailObject.getString("code");
                String diseaseName = detailObject.getString("diseaseName");

                diagnosisTitles[d].setText(diseaseName);

                // A per-detail vetTip shows a doctor note inside that row only; a missing key or
                // JSON null hides it.
                if (detailObject.isNull("vetTip")) {
                    rowDoctorView.setVisibility(View.GONE);
                } else {
                    rowDoctorView.setVisibility(View.VISIBLE);
                    rowDoctorMessage.setText(detailObject.getString("vetTip"));
                }

                // The question screen receives the detail's code and disease name, and the part
                // that the camera screen checked.
                diagnosisQuestions[d].setOnClickListener(view -> {
                    // detailCode and diseaseName are locals captured each iteration, so each row's
                    // listener sends its own detail, while part is read from this activity's
                    // intent at tap time.
                    Intent intent = new Intent(this, DiagnosisSingleQuestionActivity.class);
                    intent.putExtra("diagName", detailCode);
                    intent.putExtra("diagNameKr", diseaseName);
                    intent.putExtra("part", getIntent().getStringExtra("part"));
                    intent.putExtra("petType", petType);
                    intent.putExtra("BaseUrl", baseUrl);
                    intent.putExtra("get_AccessToken", accessToken);
                    startActivity(intent);
                });

                // 이미지 경로를 별도로 수집하는 ArrayList 추가
                ArrayList<String> positionImages = new ArrayList<>();

                // Parallel to positionImages: index i holds whether position i may open the
                // viewer, true for every level except -1 and -2.
                ArrayList<Boolean> clickList = new ArrayList<>();

                // positions is required; every entry is added to both lists, but only indexes 0, 1
                // and 2 have a card, so a fourth clickable position still appears in a viewer
                // list.
                JSONArray positions = detailObject.getJSONArray("positions");
                for (int m = 0; m < positions.length(); m++) {
                    JSONObject positionObject = positions.getJSONObject(m);

                    // positionName is shown as the card label, while the image path and level
                    // drive the rest of the card.
                    String imagePositionsCode = positionObject.getString("positionName");

                    int abnormalLevel = positionObject.getInt("abnormalLevel");
                    // abnormalRatio is shown only for levels 0 to 2, through formatRatio.
                    double ratio = positionObject.getDouble("abnormalRatio");
                    String imagePath = positionObject.getString("imagePath");

                    positionImages.add(imagePath);

                    // A level outside -2 to 2, such as 3, matches no branch in the switch below
                    // and leaves the card with its layout defaults and placeholder, yet still
                    // counts as clickable here.
                    boolean isClickable = (abnormalLevel != -1 && abnormalLevel != -2);
                    clickList.add(isClickable);

                    switch (m) {
                        case 0: {
                            // positions에서 position0에 대한 처리를 하며, 색상 및 텍스트 업데이트를 동적으로 적용

                            row1_t1.setText(imagePositionsCode);

                            // abnormalLevel 값에 따른 설정
                            if (abnormalLevel == 0) {
                                // abnormalLevel이 0인 경우, 중립 스타일 적용
                                row1_cardView.setStrokeColor(Color.parseColor("#ffffff"));
                                // Levels 0, 1 and 2 differ only in the color shared by the card
                                // stroke, the level text and the unit text; each hides the
                                // placeholder and loads the remote image when a path is given.
                                row_1_level_txt.setTextColor(Color.parseColor("#5e9be5"));
                                row_1_unit_txt.setTextColor(Color.parseColor("#5e9be5"));
                                row1LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    // MemoryPolicy.NO_CACHE skips the memory cache on read and
                                    // write, and NetworkPolicy.NO_CACHE skips the disk cache and
                                    // forces a network fetch, so each visit downloads the image
                                    // again.
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row1Images[d]);
                                }
                            } else if (abnormalLevel == 1) {
                                // abnormalLevel이 1인 경우, 경고 스타일 적용
                                row1_cardView.setStrokeColor(Color.parseColor("#ff8400"));
                                row_1_level_txt.setTextColor(Color.parseColor("#ff8400"));
                                row_1_unit_txt.setTextColor(Color.parseColor("#ff8400"));
                                row1LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row1Images[d]);
                                }
                            } else if (abnormalLevel == 2) {
                                // abnormalLevel이 2인 경우, 심각한 스타일 적용
                                row1_cardView.setStrokeColor(Color.parseColor("#ff452b"));
                                row_1_level_txt.setTextColor(Color.parseColor("#ff452b"));
                                row_1_unit_txt.setTextColor(Color.parseColor("#ff452b"));
                                row1LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row1Images[d]);
                                }
                            } else if (abnormalLevel == -1) {
                                // abnormalLevel이 -1인 경우, 기타 스타일 적용
                                row1_cardView.setStrokeColor(Color.parseColor("#dfdfdf"));
                                // For -1 the ratio is replaced by a string resource, the unit is
                                // hidden, the text is set to 15 sp and a bundled drawable is
                                // shown; -1 cards are not clickable.
                                row_1_level_txt.setText(getResources().getString(R.string.diags_skin_1));
                                row_1_unit_txt.setVisibility(View.GONE);
                                row_1_level_txt.setTextColor(Color.parseColor("#191919"));
                                row_1_level_txt.setTextSize(15);
                                row1LoadingImages[d].setVisibility(View.GONE);
                                Picasso.get().load(R.drawable.ico_noresult).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row1Images[d]);
                            } else if (abnormalLevel == -2) {
                                // abnormalLevel이 -2인 경우, 대체 스타일 적용
                                row1_cardView.setStrokeColor(Color.parseColor("#ffffff"));
                                // For -2 the same layout changes apply with a different string,
                                // text color and drawable; -2 cards are not clickable either.
                                row_1_level_txt.setText(getResources().getString(R.string.diags_skin_2));
                                row_1_unit_txt.setVisibility(View.GONE);
                                row_1_level_txt.setTextColor(Color.parseColor("#545454"));
                                row_1_level_txt.setTextSize(15);
                                row1LoadingImages[d].setVisibility(View.GONE);
                                Picasso.get().load(R.drawable.check_skin_img_no).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row1Images[d]);
                            }

                            // 공통 텍스트 업데이트
                            if (abnormalLevel == 0 || abnormalLevel == 1 || abnormalLevel == 2) {
                                // Runs after the color branch, so levels 0 to 2 end with the
                                // formatted ratio and the unit still visible, for example 12.0
                                // shown as 12.
                                row_1_level_txt.setText(formatRatio(ratio)); // 비율 값으로 업데이트
                            }

                            break;
                        }
                        case 1: {
                            // positions에서 position1에 대한 처리를 하며, 색상 및 텍스트 업데이트를 동적으로 적용

                            row2_t1.setText(imagePositionsCode);

                            // abnormalLevel 값에 따른 설정
                            if (abnormalLevel == 0) {
                                // abnormalLevel이 0인 경우, 중립 스타일 적용
                                row2_cardView.setStrokeColor(Color.parseColor("#ffffff"));
                                // Same styling as the first card, applied to the second card's
                                // views and to row2 arrays at index d.
                                row_2_level_txt.setTextColor(Color.parseColor("#5e9be5"));
                                row_2_unit_txt.setTextColor(Color.parseColor("#5e9be5"));
                                row2LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row2Images[d]);
                                }
                            } else if (abnormalLevel == 1) {
                                // abnormalLevel이 1인 경우, 경고 스타일 적용
                                row2_cardView.setStrokeColor(Color.parseColor("#ff8400"));
                                row_2_level_txt.setTextColor(Color.parseColor("#ff8400"));
                                row_2_unit_txt.setTextColor(Color.parseColor("#ff8400"));
                                row2LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row2Images[d]);
                                }
                            } else if (abnormalLevel == 2) {
                                // abnormalLevel이 2인 경우, 심각한 스타일 적용
                                row2_cardView.setStrokeColor(Color.parseColor("#ff452b"));
                                row_2_level_txt.setTextColor(Color.parseColor("#ff452b"));
                                row_2_unit_txt.setTextColor(Color.parseColor("#ff452b"));
                                row2LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row2Images[d]);
                                }
                            } else if (abnormalLevel == -1) {
                                // abnormalLevel이 -1인 경우, 기타 스타일 적용
                                row2_cardView.setStrokeColor(Color.parseColor("#dfdfdf"));
                                row_2_level_txt.setText(getResources().getString(R.string.diags_skin_1));
                                row_2_unit_txt.setVisibility(View.GONE);
                                row_2_level_txt.setTextColor(Color.parseColor("#191919"));
                                row_2_level_txt.setTextSize(15);
                                row2LoadingImages[d].setVisibility(View.GONE);
                                Picasso.get().load(R.drawable.ico_noresult).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row2Images[d]);
                            } else if (abnormalLevel == -2) {
                                // abnormalLevel이 -2인 경우, 대체 스타일 적용
                                row2_cardView.setStrokeColor(Color.parseColor("#ffffff"));
                                row_2_level_txt.setText(getResources().getString(R.string.diags_skin_2));
                                row_2_unit_txt.setVisibility(View.GONE);
                                row_2_level_txt.setTextColor(Color.parseColor("#545454"));
                                row_2_level_txt.setTextSize(15);
                                row2LoadingImages[d].setVisibility(View.GONE);
                                Picasso.get().load(R.drawable.check_skin_img_no).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row2Images[d]);
                            }

                            // 공통 텍스트 업데이트
                            if (abnormalLevel == 0 || abnormalLevel == 1 || abnormalLevel == 2) {
                                row_2_level_txt.setText(formatRatio(ratio)); // 비율 값으로 업데이트
                            }

                            break;
                        }
                        case 2: {
                            // positions에서 position2에 대한 처리를 하며, 색상 및 텍스트 업데이트를 동적으로 적용
                            row3_t1.setText(imagePositionsCode);

                            // abnormalLevel 값에 따른 설정
                            if (abnormalLevel == 0) {
                                // abnormalLevel이 0인 경우, 중립 스타일 적용
                                row3_cardView.setStrokeColor(Color.parseColor("#ffffff"));
                                // Same styling again for the third card; positions past index 2
                                // get no case and change no view.
                                row_3_level_txt.setTextColor(Color.parseColor("#5e9be5"));
                                row_3_unit_txt.setTextColor(Color.parseColor("#5e9be5"));
                                row3LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row3Images[d]);
                                }
                            } else if (abnormalLevel == 1) {
                                // abnormalLevel이 1인 경우, 경고 스타일 적용
                                row3_cardView.setStrokeColor(Color.parseColor("#ff8400"));
                                row_3_level_txt.setTextColor(Color.parseColor("#ff8400"));
                                row_3_unit_txt.setTextColor(Color.parseColor("#ff8400"));
                                row3LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row3Images[d]);
                                }
                            } else if (abnormalLevel == 2) {
                                // abnormalLevel이 2인 경우, 심각한 스타일 적용
                                row3_cardView.setStrokeColor(Color.parseColor("#ff452b"));
                                row_3_level_txt.setTextColor(Color.parseColor("#ff452b"));
                                row_3_unit_txt.setTextColor(Color.parseColor("#ff452b"));
                                row3LoadingImages[d].setVisibility(View.GONE);

                                if (imagePath != null && !imagePath.equals("")) {
                                    Picasso.get().load(imagePath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row3Images[d]);
                                }
                            } else if (abnormalLevel == -1) {
                                // abnormalLevel이 -1인 경우, 기타 스타일 적용
                                row3_cardView.setStrokeColor(Color.parseColor("#dfdfdf"));
                                row_3_level_txt.setText(getResources().getString(R.string.diags_skin_1));
                                row_3_unit_txt.setVisibility(View.GONE);
                                row_3_level_txt.setTextColor(Color.parseColor("#191919"));
                                row_3_level_txt.setTextSize(15);
                                row3LoadingImages[d].setVisibility(View.GONE);
                                Picasso.get().load(R.drawable.ico_noresult).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row3Images[d]);
                            } else if (abnormalLevel == -2) {
                                // abnormalLevel이 -2인 경우, 대체 스타일 적용
                                row3_cardView.setStrokeColor(Color.parseColor("#ffffff"));
                                row_3_level_txt.setText(getResources().getString(R.string.diags_skin_2));
                                row_3_unit_txt.setVisibility(View.GONE);
                                row_3_level_txt.setTextColor(Color.parseColor("#545454"));
                                row_3_level_txt.setTextSize(15);
                                row3LoadingImages[d].setVisibility(View.GONE);
                                Picasso.get().load(R.drawable.check_skin_img_no).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(row3Images[d]);
                            }

                            // 공통 텍스트 업데이트
                            if (abnormalLevel == 0 || abnormalLevel == 1 || abnormalLevel == 2) {
                                row_3_level_txt.setText(formatRatio(ratio)); // 비율 값으로 업데이트
                            }

                            break;
                        }
                    }
                }

                // Copied into a final local so the posted lambda knows whether this row is the
                // first one.
                final boolean isFirstRow = d == 0;

                // A negative top margin pulls each row up over what sits above it: 5 dp for the
                // first row and 25 dp for the rest. At density 2.0 that is 10 px and 50 px, since
                // adding 0.5 before the int cast rounds 10.0 and 50.0 to nearest.
                diagView.post(() -> {
                    if (isFirstRow) {
                        // 5dp에 해당하는 margin 설정
                        int marginInDp = 5;
                        // At density 2.625 the sum is 13.125 plus 0.5, cast to 13 px; a 25 dp
                        // margin gives 65.625 plus 0.5, cast to 66 px.
                        int marginInPixels = (int) (marginInDp * getResources().getDisplayMetrics().density + 0.5f);
                        ViewGroup.MarginLayoutParams layoutParams0 = (ViewGroup.MarginLayoutParams) diagView.getLayoutParams();
                        layoutParams0.topMargin = -marginInPixels;
                        diagView.setLayoutParams(layoutParams0);
                    } else {
                        // 25dp에 해당하는 margin 설정
                        int marginInDp = 25;
                        int marginInPixels = (int) (marginInDp * getResources().getDisplayMetrics().density + 0.5f);
                        ViewGroup.MarginLayoutParams layoutParamsOther = (ViewGroup.MarginLayoutParams) diagView.getLayoutParams();
                        layoutParamsOther.topMargin = -marginInPixels;
                        diagView.setLayoutParams(layoutParamsOther);
                    }
                });

                // Rows are appended in details order; the posted margin change runs once the row
                // is attached, by which time addView has given it layout params.
                resultAddLayout.addView(diagView);

                //이미지 클릭 설정
                row1Images[d].setOnClickListener(view -> {

                    // The viewer list keeps only clickable positions in their original order, so
                    // when position 0 is clickable it is first and the start index is 0.
                    if (!clickList.isEmpty() && clickList.get(0)) {
                        ArrayList<String> positionPaths = new ArrayList<>();
                        int clickedPosition = 0;

                        for (int i = 0; i < clickList.size(); i++) {
                            if (clickList.get(i)) {
                                positionPaths.add(positionImages.get(i));
                            }
                        }

                        if(positionPaths.size() == 0){
                            return;
                        }

                        Intent intent = new Intent(this, PinchSkinImageActivity.class);
                        intent.putStringArrayListExtra("imageList", positionPaths);
                        intent.putExtra("now_position", clickedPosition);
                        intent.putExtra("detailTime", detailTime);
                        startActivity(intent);
                    }
                });

// row2Images에 대한 클릭 설정
                row2Images[d].setOnClickListener(view -> {
                    // Starts at 1 and drops by one when position 0 is not clickable. For clickList
                    // false, true, true the list is paths 1 and 2, and the start index is 0.
                    if (clickList.size() > 1 && clickList.get(1)) {
                        ArrayList<String> positionPaths = new ArrayList<>();
                        int clickedPosition = 1;

                        for (int i = 0; i < clickList.size(); i++) {
                            if (i == 0) {
                                if(!clickList.get(0)){
                                    clickedPosition--;
                                }
                            }

                            if (clickList.get(i)) {
                                positionPaths.add(positionImages.get(i));
                            }
                        }

                        if(positionPaths.size() == 0){
                            return;
                        }

                        Intent intent = new Intent(this, PinchSkinImageActivity.class);
                        intent.putStringArrayListExtra("imageList", positionPaths);
                        intent.putExtra("now_position", clickedPosition);
                        intent.putExtra("detailTime", detailTime);
                        startActivity(intent);
                    }
                });

// row3Images에 대한 클릭 설정
                row3Images[d].setOnClickListener(view -> {
                    // Starts at 2 and drops by one for each of positions 0 and 1 that is not
                    // clickable: true, false, true gives index 1 in a two-entry list; false,
                    // false, true gives 0.
                    if (clickList.size() > 2 && clickList.get(2)) {
                        ArrayList<String> positionPaths = new ArrayList<>();
                        int clickedPosition = 2;

                        for (int i = 0; i < clickList.size(); i++) {
                            if (i == 0) {
                                if(!clickList.get(0)){
                                    clickedPosition--;
                                }
                            }
                            if (i == 1) {
                                if(!clickList.get(1)){
                                    clickedPosition--;
                                }
                            }

                            if (clickList.get(i)) {
                                positionPaths.add(positionImages.get(i));
                            }
                        }

                        if(positionPaths.size() == 0){
                            return;
                        }

                        Intent intent = new Intent(this, PinchSkinImageActivity.class);
                        intent.putStringArrayListExtra("imageList", positionPaths);
                        intent.putExtra("now_position", clickedPosition);
                        intent.putExtra("detailTime", detailTime);
                        startActivity(intent);
                    }
                });

            }
        } catch (JSONException e) {
            // The exception is only printed; the screen keeps whatever was set before the failing
            // key.
            e.printStackTrace();
        }
    }


    /**
     * Whole numbers print with no decimals and others with one, rounded half up in the default
     * locale. For example 45.0 gives 45, 7.25 gives 7.3, and 9.96 gives 10.0, because the
     * whole-number test sees the unrounded value; a comma-decimal locale prints 7,3.
     */
    public String formatRatio(double ratio) {
        if (ratio % 1 == 0) {
            // 소수점이 없는 경우
            return String.format(Locale.getDefault(), "%.0f", ratio);
        } else {
            // 소수점이 있는 경우
            return String.format(Locale.getDefault(), "%.1f", ratio);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Only the fully expanded state collapses the sheet; any other state, including dragging
        // or settling, leaves for EntryActivity the same way the close button does.
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            startActivity(new Intent(this, EntryActivity.class));
            finishAffinity();
        }
    }
}
