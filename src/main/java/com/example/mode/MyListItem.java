/*
 * Mutable holder for one list entry with three strings: a name, a pcode and a content value, all
 * set by the constructor and each replaceable through its own setter.
 */
package com.example.mode;

public class MyListItem {
	private String name;
	private String pcode;
	private String content;
	public MyListItem(String name,String pcode,String content) {
		this.name = name;
		this.pcode = pcode;
		this.content = content;
	}
	public String getName() {
		return name;
	}

	public String getPcode() {
		return pcode;
	}
	
	public String getContent() {
		return content;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
