/*
 * Holds one third-party app's settings and credentials as a serializable bean, with a static
 * lookup by id over a list. The six-argument constructor sets identity, text, tag requirement and
 * auth type, and the credentials are filled in afterwards through setters. Three boxed flags start
 * false, while isTagsRequired has no initial value.
 */
package com.pelledex.pelledex365.entity;

import java.io.Serializable;
import java.util.List;

/**
 * ThirdPartyApp object contains single thirdparty app details
 */
public class ThirdPartyApp implements Serializable {
	/**
	 * isAdded, showInActions and isDefault start false, so an app appended to the stored list
	 * without them set still unboxes.
	 */
	Boolean isAdded = false;
	Boolean showInActions = false;
	Boolean isDefault = false;
	/**
	 * With the no-argument constructor this stays null, so getTagsRequired can return null.
	 */
	Boolean isTagsRequired;
	String tags;
	String name;
	String description;
	String authCode;
	int clientID;
	String clientSecret;
	String accessToken;
	int authType;
	int id;

	/**
	 * Leaves id, clientID and authType at 0 and every String field null.
	 */
	public ThirdPartyApp() {

	}

	/**
	 * This constructor leaves clientID and the credential fields unset.
	 */
	public ThirdPartyApp(int id, String name, String description, Boolean isTagsRequired, String tags, int authType) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.isTagsRequired = isTagsRequired;
		this.tags = tags;
		this.authType = authType;
	}

	public String getAppName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public void setClientID(int id) {
		clientID = id;
	}

	public void setAuthCode(String code) {
		authCode = code;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setClientSecret(String secret) {
		clientSecret = secret;
	}

	/**
	 * Returns the first app in list order whose id matches, or null when none does.
	 */
	public static ThirdPartyApp getAppByID(List<ThirdPartyApp> thirdPartyApp, int id) {
		for (ThirdPartyApp option : thirdPartyApp) {
			if (option.getId() == id) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Takes a primitive boolean, so unlike setAdded this setter cannot store null.
	 */
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setShowInActions(boolean showInActions) {
		this.showInActions = showInActions;
	}

	public Boolean getDefault() {
		return isDefault;
	}

	public Boolean getShowInActions() {
		return showInActions;
	}

	public Boolean getTagsRequired() {
		return isTagsRequired;
	}

	public String getTags() {
		return tags;
	}

	public void setAdded(Boolean added) {
		this.isAdded = added;
	}

	public Boolean getAdded() {
		return isAdded;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

}
