package com.vallelia.pi2odata.entitytypes;

/**
 * Store Default Data of the config table
 */
public class Site_Defaults {
	

	/**
	 * There is no ID field. Unlike the list types, rows are told apart only by these String
	 * fields, and nothing in the class enforces uniqueness.
	 */
	private String __APP;

	private String __CODE;

	private String __IDENTIFIER;

	private String __USERID;

	/**
	 * The site code is stored as __WERKS and exposed as getWERKS and setWERKS. Accessor names drop
	 * the leading underscores.
	 */
	private String __WERKS;

	private String __APPL;

	/**
	 * Stored as text with no conversion, and null until setVALUE_DESC is called.
	 */
	private String __VALUE_DESC;

	/**
	 * App Code
	 * 
	 * @return {@link String}
	 */
	public String getAPP() {
		return __APP;
	}

	/**
	 * App Component Set
	 * 
	 * @return {@link String}
	 */
	public String getAPPL() {
		return __APPL;
	}

	/**
	 * Default for Indicator
	 * 
	 * @return {@link String}
	 */
	public String getCODE() {
		return __CODE;
	}

	/**
	 * Identifier
	 * 
	 * @return {@link String}
	 */
	public String getIDENTIFIER() {
		return __IDENTIFIER;
	}

	/**
	 * Assigned User Id 
	 * 
	 * @return {@link String}
	 */
	public String getUSERID() {
		return __USERID;
	}

	/**
	 * Default Value
	 * 
	 * @return {@link String}
	 */
	public String getVALUE_DESC() {
		return __VALUE_DESC;
	}

	/**
	 * Site Code
	 * 
	 * @return {@link String}
	 */
	public String getWERKS() {
		return __WERKS;
	}

	/**
	 * App
	 * 
	 * @param String _APP
	 */
	public void setAPP(String _APP) {
		this.__APP = _APP;
	}

	/**
	 * App Component Set
	 * 
	 * @param String _APPL
	 */
	public void setAPPL(String _APPL) {
		this.__APPL = _APPL;
	}

	/**
	 * Code
	 * 
	 * @param String _CODE
	 */
	public void setCODE(String _CODE) {
		this.__CODE = _CODE;
	}

	/**
	 * Identifier
	 * 
	 * @param String _IDENTIFIER
	 */
	public void setIDENTIFIER(String _IDENTIFIER) {
		this.__IDENTIFIER = _IDENTIFIER;
	}

	/**
	 * UserId
	 * 
	 * @param String _USERID
	 */
	public void setUSERID(String _USERID) {
		this.__USERID = _USERID;
	}

	/**
	 * Code Value
	 * 
	 * @param String _VALUE_DESC
	 */
	public void setVALUE_DESC(String _VALUE_DESC) {
		this.__VALUE_DESC = _VALUE_DESC;
	}

	/**
	 * Site Code
	 * 
	 * @param String _WERKS
	 */
	public void setWERKS(String _WERKS) {
		this.__WERKS = _WERKS;
	}

}
