/*
 * Links mood answers to how they are shown. MOOD_QUESTION maps numeric question ids to short
 * labels, and moodAnswerStringFormat turns an answer into a "label : value" line.
 * getIconsForString picks a three-icon drawable set for a watchface name. moodHappness reads the
 * answer to the pleasance question, which MoodModelUtils uses to choose marks and colours.
 */
package com.evtevio.core.utils;

import com.evtevio.core.R;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.api.models.MoodAnswersModel;
import com.evtevio.core.api.models.MoodModel;

public class MoodAnswersUtils {

	/**
	 * Each icon set holds three drawables, indexed by an answer on the 0–2 scale; callers receive
	 * these static arrays themselves, not copies.
	 */
	private static int[] activationIcons = new int[]{
			R.drawable.active_0,
			R.drawable.active_1,
			R.drawable.active_2
	};
	private static int[] pleasanceIcons = new int[]{
			R.drawable.mark_sad,
			R.drawable.mark_normal,
			R.drawable.mark_happy
	};
	private static int[] defaultIcons = new int[]{
			R.drawable.default_0,
			R.drawable.default_1,
			R.drawable.default_2
	};
	private static int[] stressIcons = new int[]{
			R.drawable.stress_0,
			R.drawable.stress_1,
			R.drawable.stress_2
	};

	/**
	 * Yields the answer to question id 2 (PLEASANCE), or -1 when the mood has no answers at all.
	 */
	public static int moodHappness(MoodModel model){

		if (model.moodAnswers.size() > 0) {
            return model.getAnswerForQuestionId(MOOD_QUESTION.PLEASANCE.getId());
		}

		return -1;
	}
	public enum MOOD_QUESTION {

		INVALID(-1), ACTIVATION(1), PLEASANCE(2), UNDERSTANDING(3), STRESS(5), PRESENTATION(6), AUDIENCE(7), PRESENTATION_DUR(8), WORKSHOP(27);
		private final int id;

		MOOD_QUESTION(int id) {
			this.id = id;
		}


		public int getId() {
			return id;
		}

		/**
		 * Linear scan over the constants; an unknown id gives INVALID rather than null.
		 */
		public static MOOD_QUESTION valueFor(int id) {
            MOOD_QUESTION[] values = MOOD_QUESTION.values();
            for (int i = 0; i < values.length; i++){
                if (values[i].getId() == id) {
                    return values[i];
                }
            }

			return INVALID;
		}

		/**
		 * INVALID has no case, so it yields null, which in turn makes moodAnswerStringFormat
		 * return null.
		 */
		public String getShort() {

			switch (this) {
				case ACTIVATION:
					return "Activation";
				case PLEASANCE:
					return "Pleasance";
				case UNDERSTANDING:
					return "Understanding";
				case STRESS:
					return "Stress";
				case PRESENTATION:
					return "Presentation";
				case AUDIENCE:
					return "Audience";
				case PRESENTATION_DUR:
					return "Presentation Duration";
				case WORKSHOP:
					return "Workshop productivity";
			}

			return null;
		}
	}

	public static String moodAnswerStringFormat(MoodAnswersModel answer) {
		String questionString = answer.questionString;

		// Example: question 5 with an empty questionString and answer 50 gives "Stress : 1", since
		// normalizeMetric maps 50 to 1.
		if (questionString == null || questionString.length() == 0) {
			questionString = MOOD_QUESTION.valueFor(answer.question).getShort();
		}

		if (questionString != null) {
			return questionString + " : " + MoodModelUtils.normalizeMetric(answer.answer);
		}
		else {
			return null;
		}
	}

	public static int [] getIconsForQuestion(GenericQuestionModel model) {
		return getIconsForString(model.watchface);
	}

	public static int [] getIconsForString(String string) {
		// Comparison is exact and case-sensitive; any other name, such as "Stress", falls to the
		// default set.
		if (string.compareTo("activation") == 0) {
			return activationIcons;
		}
		else if (string.compareTo("pleasance") == 0) {
			return pleasanceIcons;
		}
		else if (string.compareTo("stress") == 0) {
			return stressIcons;
		}
		else {
			return defaultIcons;
		}
	}
}
