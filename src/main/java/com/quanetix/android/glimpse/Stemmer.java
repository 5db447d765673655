package com.quanetix.android.glimpse;

import java.util.Locale;

/**
 * The Porter stem of an English word ("infections" gives "infect"), so that a look-up can retry
 * with the stem when the word as written is not in the index. Words that are not all letters are
 * left as they are (lower-cased).
 */
public class Stemmer {

	private char[] b;
	private int k;   // end of the current word
	private int j;   // end of the stem under test

	public Stemmer(String word) {
		// A null word becomes "". Lower-casing uses Locale.US so the result does not change with
		// the device locale.
		String w = word == null ? "" : word.trim().toLowerCase(Locale.US);
		b = w.toCharArray();
		k = b.length - 1;
		// Only words of three or more letters, all a to z, are stemmed. "ox", "covid-19" and "x2"
		// come back only lower-cased.
		if (k > 1 && w.matches("[a-z]+")) {
			step1ab();
			step1c();
			step2();
			step3();
			step4();
			step5();
		}
	}

	@Override
	public String toString() {
		return new String(b, 0, k + 1);
	}

	private boolean cons(int i) {
		switch (b[i]) {
			case 'a': case 'e': case 'i': case 'o': case 'u':
				return false;
			case 'y':
				// 'y' counts as a consonant at the start or after a vowel ("yes", "toy"), and as a
				// vowel after a consonant ("fly").
				return i == 0 || !cons(i - 1);
			default:
				return true;
		}
	}

	/** The number of vowel-consonant sequences in b[0..j]. */
	private int m() {
		// Counts over b[0..j], so j must be set first by ends() or directly. Examples: "tree"
		// gives 0, "trouble" 1, "private" 2.
		int n = 0, i = 0;
		while (true) {
			if (i > j) return n;
			if (!cons(i)) break;
			i++;
		}
		i++;
		while (true) {
			while (true) {
				if (i > j) return n;
				if (cons(i)) break;
				i++;
			}
			i++;
			n++;
			while (true) {
				if (i > j) return n;
				if (!cons(i)) break;
				i++;
			}
			i++;
		}
	}

	private boolean vowelInStem() {
		for (int i = 0; i <= j; i++)
			if (!cons(i)) return true;
		return false;
	}

	private boolean doublec(int i) {
		return i >= 1 && b[i] == b[i - 1] && cons(i);
	}

	/** consonant-vowel-consonant ending b[..i], the last not w, x or y. */
	private boolean cvc(int i) {
		// This ending makes step1ab restore an e ("filing" gives "file"). It also stops step5
		// dropping one ("rate" stays). Words ending in w, x or y never count ("snowing" gives
		// "snow").
		if (i < 2 || !cons(i) || cons(i - 1) || !cons(i - 2)) return false;
		return b[i] != 'w' && b[i] != 'x' && b[i] != 'y';
	}

	private boolean ends(String s) {
		// On a match, j is left at the end of the stem before the suffix. On a miss, j keeps its
		// old value.
		int l = s.length(), o = k - l + 1;
		if (o < 0) return false;
		for (int i = 0; i < l; i++)
			if (b[o + i] != s.charAt(i)) return false;
		j = k - l;
		return true;
	}

	/** Replaces b[j+1..k] by s. */
	private void setto(String s) {
		int l = s.length(), o = j + 1;
		// Grows the array when the replacement is longer than the suffix it replaces. Characters
		// past k are ignored by toString.
		char[] nb = new char[Math.max(b.length, o + l)];
		System.arraycopy(b, 0, nb, 0, o);
		for (int i = 0; i < l; i++) nb[o + i] = s.charAt(i);
		b = nb;
		k = j + l;
	}

	private void r(String s) {
		// Replaces the suffix only when the stem before it has m() > 0.
		if (m() > 0) setto(s);
	}

	private void step1ab() {
		if (b[k] == 's') {
			// "caresses" gives "caress", "ponies" gives "poni", "caress" stays and "cats" gives
			// "cat".
			if (ends("sses")) k -= 2;
			else if (ends("ies")) setto("i");
			else if (b[k - 1] != 's') k--;
		}
		if (ends("eed")) {
			// "agreed" gives "agree", but "feed" stays because its stem "f" has m() == 0.
			if (m() > 0) k--;
		} else if ((ends("ed") || ends("ing")) && vowelInStem()) {
			// Strips "ed" or "ing" only when the rest has a vowel: "plastered" gives "plaster",
			// but "sing" stays.
			k = j;
			if (ends("at")) setto("ate");
			else if (ends("bl")) setto("ble");
			else if (ends("iz")) setto("ize");
			else if (doublec(k)) {
				// Undoubles a final consonant ("hopping" gives "hop"), except l, s and z
				// ("falling" gives "fall").
				k--;
				char ch = b[k];
				if (ch == 'l' || ch == 's' || ch == 'z') k++;
			} else if (m() == 1 && cvc(k)) setto("e");
		}
	}

	private void step1c() {
		// "happy" gives "happi", but "sky" stays.
		if (ends("y") && vowelInStem()) b[k] = 'i';
	}

	private void step2() {
		// "ies" is already down to "i" here, so b[k - 1] would be out of range.
		if (k == 0) return;
		switch (b[k - 1]) {
			case 'a':
				// Longer suffixes are tested first. A match whose stem has m() == 0 still ends the
				// case, so the shorter suffix is not tried.
				if (ends("ational")) { r("ate"); break; }
				if (ends("tional")) { r("tion"); break; }
				break;
			case 'c':
				if (ends("enci")) { r("ence"); break; }
				if (ends("anci")) { r("ance"); break; }
				break;
			case 'e':
				if (ends("izer")) { r("ize"); break; }
				break;
			case 'l':
				if (ends("bli")) { r("ble"); break; }
				if (ends("alli")) { r("al"); break; }
				if (ends("entli")) { r("ent"); break; }
				if (ends("eli")) { r("e"); break; }
				if (ends("ousli")) { r("ous"); break; }
				break;
			case 'o':
				if (ends("ization")) { r("ize"); break; }
				if (ends("ation")) { r("ate"); break; }
				if (ends("ator")) { r("ate"); break; }
				break;
			case 's':
				if (ends("alism")) { r("al"); break; }
				if (ends("iveness")) { r("ive"); break; }
				if (ends("fulness")) { r("ful"); break; }
				if (ends("ousness")) { r("ous"); break; }
				break;
			case 't':
				if (ends("aliti")) { r("al"); break; }
				if (ends("iviti")) { r("ive"); break; }
				if (ends("biliti")) { r("ble"); break; }
				break;
			case 'g':
				if (ends("logi")) { r("log"); break; }
				break;
			default:
				break;
		}
	}

	private void step3() {
		switch (b[k]) {
			case 'e':
				if (ends("icate")) { r("ic"); break; }
				if (ends("ative")) { r(""); break; }
				if (ends("alize")) { r("al"); break; }
				break;
			case 'i':
				if (ends("iciti")) { r("ic"); break; }
				break;
			case 'l':
				if (ends("ical")) { r("ic"); break; }
				if (ends("ful")) { r(""); break; }
				break;
			case 's':
				if (ends("ness")) { r(""); break; }
				break;
			default:
				break;
		}
	}

	private void step4() {
		if (k == 0) return;
		switch (b[k - 1]) {
			case 'a':
				if (ends("al")) break;
				return;
			case 'c':
				if (ends("ance")) break;
				if (ends("ence")) break;
				return;
			case 'e':
				if (ends("er")) break;
				return;
			case 'i':
				if (ends("ic")) break;
				return;
			case 'l':
				if (ends("able")) break;
				if (ends("ible")) break;
				return;
			case 'n':
				if (ends("ant")) break;
				if (ends("ement")) break;
				if (ends("ment")) break;
				if (ends("ent")) break;
				return;
			case 'o':
				// "ion" is removed only after s or t ("adoption" gives "adopt"). The j >= 0 check
				// keeps b[j] in range.
				if (ends("ion") && j >= 0 && (b[j] == 's' || b[j] == 't')) break;
				if (ends("ou")) break;
				return;
			case 's':
				if (ends("ism")) break;
				return;
			case 't':
				if (ends("ate")) break;
				if (ends("iti")) break;
				return;
			case 'u':
				if (ends("ous")) break;
				return;
			case 'v':
				if (ends("ive")) break;
				return;
			case 'z':
				if (ends("ize")) break;
				return;
			default:
				return;
		}
		// Removes the suffix only when the stem keeps m() > 1: "revival" gives "reviv", but
		// "arrival" stays.
		if (m() > 1) k = j;
	}

	private void step5() {
		// Sets j to k so that m() measures the whole word.
		j = k;
		if (b[k] == 'e') {
			int a = m();
			// "probate" gives "probat", but "rate" stays (m() == 1 and it ends
			// consonant-vowel-consonant).
			if (a > 1 || a == 1 && !cvc(k - 1)) k--;
		}
		// "controll" gives "control" only when m() > 1.
		if (b[k] == 'l' && doublec(k) && m() > 1) k--;
	}
}
