/*
 * Holds the data of a version-update event under the jeEvent element and its namespace: version,
 * download URL, update type and object, plus a list of update items. Callers fill it through the
 * setters and addUpdateItem. getUpdateItems returns the class's own list, so changes made through
 * it change this object. toXML returns null, so this class produces no XML of its own.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 版本更新扩展
 */
public class VersionUpdate implements PacketExtension {

	private static final String NAMESPACE = "http://ejiahe.com/eim/version";
	private static final String ELEMENT = "jeEvent";

	private String version;
	private String downloadUrl;
	private String updateType;
	private String updateObject;
	/**
	 * Starts empty rather than null, so addUpdateItem and getUpdateItems work before anything is
	 * added.
	 */
	private ArrayList<String> updateItems = new ArrayList<String>();

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		return null;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getUpdateObject() {
		return updateObject;
	}

	public void setUpdateObject(String updateObject) {
		this.updateObject = updateObject;
	}

	public ArrayList<String> getUpdateItems() {
		return updateItems;
	}

	public void addUpdateItem(String item) {
		this.updateItems.add(item);
	}
	
	/**
	 * Empties the list in place, which callers holding the list from getUpdateItems will also see.
	 */
	public void clearUpdateItem() {
		this.updateItems.clear();
	}

	@Override
	public String toString() {
		return "VersionUpdate{" +
				"version='" + version + '\'' +
				", downloadUrl='" + downloadUrl + '\'' +
				", updateType='" + updateType + '\'' +
				", updateObject='" + updateObject + '\'' +
				", updateItems=" + updateItems +
				'}';
	}
}
