package me.talredex.jinhuobao.view;

/**
 * An area row of the area chooser. sortLetters stays "#" for names whose pinyin does not start
 * with a letter, since the chooser sets it only for A to Z.
 */
public class CitySortModel {
	private String id;
	private String name;
	private String sortLetters = "#";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
