/*
 * Mutable record for one row of PublicAdapter: an image kind, a message ID, a name, a pcode and a
 * status, all strings. The adapter treats image "video" or "notice" and status "0" as special
 * values, and returns msgid for a clicked position.
 */
package com.example.mode;

public class PublicListItem {
	private String image;
	private String msgid;
	private String name;
	private String pcode;
	private String status;
	public PublicListItem(String image,String msgid,String name,String pcode,String status) {
		this.image =image;
		this.msgid = msgid;
		this.name = name;
		this.pcode = pcode;
		this.status = status;
	}
	public String getImage() {
		return image;
	}
	public String getMsgid() {
		return msgid;
	}
	public String getName() {
		return name;
	}

	public String getPcode() {
		return pcode;
	}
	
	public String getStatus() {
		return status;
	}

	public void setImage(String image) {
		this.image = image;
	}
	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
	public void setName(String name) {
		this.name = name;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
}
