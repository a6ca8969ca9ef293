package com.cyvizo.pet.activity.check;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyvizo.pet.R;
import com.cyvizo.pet.vet.pulltorefresh.PullToRefreshLayout;

import app.check.DiagnosisResponseCallback;
import app.check.HeaderBuilder;
import app.check.PullRefreshDelayer;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The questions and answers about one finding of a result row. The row hands over the finding's
 * code (diagName), its shown name (diagNameKr), the part and the pet type; the questions are
 * fetched for that code with DiagnosisResponseCallback.
 */
public class DiagnosisSingleQuestionActivity extends BaseActivity {

    /**
     * All read from the row's intent extras in onCreate; any of them is null when the row leaves
     * it out.
     */
    public String diagName, diagNameKr, part, petType, baseUrl, accessToken;

    public PullToRefreshLayout pullRefresh;
    public ListView questionList;

    // One map per question, "question" and "answer", in the order the server sends them.
    public ArrayList<HashMap<String, String>> questions = new ArrayList<>();
    public SimpleAdapter questionAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_single_question);

        diagName = getIntent().getStringExtra("diagName");
        diagNameKr = getIntent().getStringExtra("diagNameKr");
        part = getIntent().getStringExtra("part");
        petType = getIntent().getStringExtra("petType");
        baseUrl = getIntent().getStringExtra("BaseUrl");
        accessToken = getIntent().getStringExtra("get_AccessToken");

        ((TextView) findViewById(R.id.question_title)).setText(diagNameKr);
        findViewById(R.id.top_close).setOnClickListener(view -> finish());

        questionList = findViewById(R.id.question_list);
        // The adapter reads the questions list itself, so filling that same list and notifying
        // redraws the rows. "question" goes to text1 and "answer" to text2.
        questionAdapter = new SimpleAdapter(this, questions, android.R.layout.simple_list_item_2,
                new String[]{"question", "answer"}, new int[]{android.R.id.text1, android.R.id.text2});
        questionList.setAdapter(questionAdapter);

        pullRefresh = findViewById(R.id.question_refresh);
        pullRefresh.setOnPullListener(new PullRefreshDelayer());

        fetchQuestions();
    }

    /**
     * GETs the questions for the finding's code, with the same headers as the result screen's
     * request (no region: the row does not hand it on).
     */
    public void fetchQuestions() {
        // HttpUrl.get throws IllegalArgumentException when baseUrl is null or not an http(s) URL.
        HttpUrl url = HttpUrl.get(baseUrl + "/sdk/v1/question").newBuilder()
                .addQueryParameter("code", diagName)
                .addQueryParameter("part", part)
                .addQueryParameter("petType", petType)
                .build();

        Request request = new Request.Builder()
                .addHeader("TT-OS", "ANDROID")
                .addHeader("TT-Version", "1")
                .addHeader("Authorization", HeaderBuilder.newBuilder("sdk").append(accessToken).toString())
                .addHeader("TT-Locale", Locale.getDefault().toLanguageTag())
                .url(url)
                .build();

        // A new client per call. As a network interceptor it logs each request actually sent, a
        // redirect included.
        new OkHttpClient.Builder().addNetworkInterceptor(new NetworkInterceptor()).build()
                .newCall(request).enqueue(new DiagnosisResponseCallback(this));
    }

    /**
     * Shows {"questions":[{"question","answer"}, ..]} in the list; anything else leaves it as it is.
     */
    public void handleResponse(String response) {
        logResponse(response);
        try {
            // The list is cleared only after the "questions" array is found, so a body without it
            // keeps the shown questions.
            JSONArray array = new JSONObject(response).getJSONArray("questions");
            questions.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                HashMap<String, String> row = new HashMap<>();
                row.put("question", item.getString("question"));
                row.put("answer", item.getString("answer"));
                questions.add(row);
            }
            // Without this the list keeps showing the rows it drew before.
            questionAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
