/*
 * ORMLite entity for table tb_letter holding one letter per string id, with the sending user's id,
 * name and icon, the letter text, a created value and an isMeSend value.
 */
package com.BelnoVia.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_letter")
public class LetterInfo {	
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "userID")
    private String userID;
    
    @DatabaseField(columnName = "userName")
    private String userName;
    
    @DatabaseField(columnName = "userIcon")
    private String userIcon;
    
    @DatabaseField(columnName = "letterContent")
    private String letterContent;
    
    @DatabaseField(columnName = "created")
    private long created;
    
    /**
     * isMeSend is stored as a long, not a boolean, so callers set and compare numbers.
     */
    @DatabaseField(columnName = "isMeSend")
    private long isMeSend;
    
    
	public long isMeSend() {
		return isMeSend;
	}

	public void setMeSend(long isMeSend) {
		this.isMeSend = isMeSend;
	}

	/**
	 * The letter id accessors read and write the primary key field id, whose column LetterInfoDao
	 * filters on as id.
	 */
	public String getLetterID() {
		return id;
	}
	
	public void setLetterID(String letterID) {
		this.id = letterID;
	}
	
	public String getUserID() {
		return userID;
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserIcon() {
		return userIcon;
	}
	
	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}
	
	public String getLetterContent() {
		return letterContent;
	}
	
	public void setLetterContent(String letterContent) {
		this.letterContent = letterContent;
	}
	
	public long getCreated() {
		return created;
	}
	
	public void setCreated(long created) {
		this.created = created;
	}
	
}
