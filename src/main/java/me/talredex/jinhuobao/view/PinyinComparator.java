package me.talredex.jinhuobao.view;

import java.util.Comparator;

/**
 * Orders areas by their letter, with "#" (no letter) after Z.
 */
public class PinyinComparator implements Comparator<CitySortModel> {

	@Override
	public int compare(CitySortModel o1, CitySortModel o2) {
		boolean other1 = "#".equals(o1.getSortLetters());
		boolean other2 = "#".equals(o2.getSortLetters());
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
