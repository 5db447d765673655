package com.quanetix.android.exams;

/**
 * An exam of an exams category: a row of the category's table ts(id, utid, questions).
 */
public class Exam {

	/**
	 * Row id in the category's ts table; the progress in ExamProgressDB is keyed by getUTID, not
	 * this.
	 */
	private int id;
	private String utid;
	private int numQuestions;

	public Exam(int id, String utid, int numQuestions) {
		this.id = id;
		this.utid = utid;
		this.numQuestions = numQuestions;
	}

	public int getId() {
		return id;
	}

	/** The exam's unique id, the key of its progress in ExamProgressDB. */
	public String getUTID() {
		return utid;
	}

	public int getNumQuestions() {
		return numQuestions;
	}
}
