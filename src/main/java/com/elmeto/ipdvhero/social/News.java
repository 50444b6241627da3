/*
 * Serializable holder for a news entry's cover drawable id, source path and description, so it can
 * be passed through Bundle or Intent extras.
 */
package com.elmeto.ipdvhero.social;

import java.io.Serializable;

public class News implements Serializable
{
	private int coverID;
	private String srcPath;
	private String describe;
	public int getCoverID()
	{
		return coverID;
	}
	public void setCoverID(int coverID)
	{
		this.coverID = coverID;
	}
	public String getSrcPath()
	{
		return srcPath;
	}
	public void setSrcPath(String srcPath)
	{
		this.srcPath = srcPath;
	}
	public String getDescribe()
	{
		return describe;
	}
	public void setDescribe(String describe)
	{
		this.describe = describe;
	}

}
