package com.quanetix.android.search;

import java.util.ArrayList;

/**
 * Okapi BM25 ranking of full-text hits from their matchinfo("pcx") values: for each phrase, the
 * hits in the title (column 1, counted twice) and body (column 0) of the record, weighed by how
 * rare the phrase is among the numDocs records and by the record's length against the average.
 */
public class BMSearchRanker {

	private static final double K1 = 1.2;
	private static final double B = 0.75;
	private static final int BODY_COLUMN = 0;
	private static final int TITLE_COLUMN = 1;
	private static final double TITLE_WEIGHT = 2.0;

	private double avgDocLength;
	private int numDocs;

	public BMSearchRanker(double avgDocLength, int numDocs) {
		// A zero or negative average would make the length norm divide by zero; 1 keeps it finite.
		this.avgDocLength = avgDocLength > 0 ? avgDocLength : 1;
		this.numDocs = numDocs;
	}

	public void rankList(ArrayList<SearchResult> results) {
		for (SearchResult r : results)
			r.setRank(rank(r.getMatchInfo(), r.getNumTokens()));
	}

	/** mi: phrase count p, column count c, then per phrase and column (hits here, hits in all, docs hit). */
	double rank(int[] mi, int docLength) {
		if (mi == null || mi.length < 2)
			return 0;
		int p = mi[0], c = mi[1];
		double score = 0;
		for (int i = 0; i < p; i++) {
			double tf = 0;
			int docsHit = 0;
			for (int j = 0; j < c; j++) {
				// Cells of phrase i, column j. With c = 2, phrase 1's title starts at 2 + 3 * (1 *
				// 2 + 1) = 11, so cells 11, 12 and 13.
				int base = 2 + 3 * (i * c + j);
				// A short array skips the cells it lacks rather than reading past the end.
				if (base + 2 >= mi.length)
					continue;
				if (j == BODY_COLUMN)
					tf += mi[base];
				else if (j == TITLE_COLUMN)
					tf += TITLE_WEIGHT * mi[base];
				// The largest per-column count stands for how many records hold the phrase.
				docsHit = Math.max(docsHit, mi[base + 2]);
			}
			// The 1 + keeps idf positive even for a phrase found in more than half the records.
			double idf = Math.log(1 + (numDocs - docsHit + 0.5) / (docsHit + 0.5));
			double norm = K1 * (1 - B + B * docLength / avgDocLength);
			// With tf 2 and a record of average length, norm is 1.2 and the phrase adds idf * 2 *
			// 2.2 / 3.2 = 1.375 idf.
			score += idf * tf * (K1 + 1) / (tf + norm);
		}
		return score;
	}
}
