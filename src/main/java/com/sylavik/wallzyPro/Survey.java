/*
 * Holds one survey parsed from the API and draws it. An answer is stored in the settings under
 * "survey_" plus the survey's id, and isAnswered checks for that key. Once a button is tapped, the
 * survey therefore counts as answered on later starts as well.
 */
package com.sylavik.wallzyPro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A question with answers to choose from; the answer chosen is recorded once.
 */
public class Survey {
    String id, question;
    String[] answers;

    /**
     * Missing fields give empty strings, and a missing "answers" array gives no answers, in which
     * case show draws only the question.
     */
    static Survey parse(JSONObject json) {
        Survey survey = new Survey();
        survey.id = json.optString("id");
        survey.question = json.optString("question");
        JSONArray answers = json.optJSONArray("answers");
        survey.answers = new String[answers == null ? 0 : answers.length()];
        for (int i = 0; i < survey.answers.length; i++) {
            survey.answers[i] = answers.optString(i);
        }
        return survey;
    }

    boolean isAnswered() {
        // True once any answer was saved for this id, whatever that answer was.
        return PreferenceStore.getInstance().contains("survey_" + id);
    }

    /**
     * Puts the question and a button for each answer into the holder, buttons in the given colour.
     * A tap records the answer and hides the holder.
     */
    public void show(final LinearLayout holder, Activity activity, int color) {
        // Clearing first lets show run again without doubling the buttons.
        holder.removeAllViews();
        TextView questionView = new TextView(activity);
        questionView.setText(question);
        holder.addView(questionView);
        for (final String answer : answers) {
            Button button = new Button(activity);
            button.setText(answer);
            button.setBackgroundColor(color);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving under this key makes isAnswered true, so AppInitializer.getSurvey
                    // stops returning this survey.
                    PreferenceStore.getInstance().putString("survey_" + id, answer);
                    Bundle bundle = new Bundle();
                    bundle.putString("survey", id);
                    bundle.putString("answer", answer);
                    Analytics.getInstance(v.getContext()).logEvent("survey_answered", bundle);
                    // Hides the holder; the question and buttons stay inside it.
                    holder.setVisibility(View.GONE);
                }
            });
            holder.addView(button);
        }
    }
}
