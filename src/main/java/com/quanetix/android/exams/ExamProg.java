package com.quanetix.android.exams;

/**
 * How far the user is through an exam: the percentage of its questions answered in the current
 * study session and in the current test session.
 */
public class ExamProg {

	/**
	 * Percentages as the constructor gets them; nothing here checks that they stay within 0 to
	 * 100.
	 */
	private float studyProgress;
	private float testProgress;

	public ExamProg(float studyProgress, float testProgress) {
		this.studyProgress = studyProgress;
		this.testProgress = testProgress;
	}

	public float getStudyProgress() {
		return studyProgress;
	}

	public float getTestProgress() {
		return testProgress;
	}
}
