package com.vallelia.pi2odata.entitytypes;

/**
 * Store EAN Details 
 */
public class EanList {

	/**
	 * Primitive int, so an instance whose ID was never set reports 0 rather than null.
	 */
	private int ID;

	private String Ean11;

	private String Matnr;

	private String Meinh;

	/**
	 * The accessors use the names SITECODE and SLOCCODE. The double-underscore field names never
	 * appear in any method name, and the setters store any String as given, null included.
	 */
	private String __SITECODE;

	private String __SLOCCODE;

	/**
	 * EAN information
	 * 
	 * @return {@link String}
	 */
	public String getEAN11() {
		return Ean11;
	}

	/**
	 * Id
	 * 
	 * @return Int
	 */
	public int getID() {
		return ID;
	}

	/**
	 * Material 
	 * 
	 * @return {@link String}
	 */
	public String getMATNR() {
		return Matnr;
	}

	/**
	 * Unit
	 * 
	 * @return {@link String}
	 */
	public String getMEINH() {
		return Meinh;
	}

	/**
	 * Site Code
	 * 
	 * @return {@link String}
	 */
	public String getSITECODE() {
		return __SITECODE;
	}

	/**
	 * Sloc Code
	 * 
	 * @return {@link String}
	 */
	public String getSLOCCODE() {
		return __SLOCCODE;
	}

	/**
	 * EAN information
	 * 
	 * @param String Ean11
	 */
	public void setEAN11(String ean11) {
		this.Ean11 = ean11;
	}

	/**
	 * Table Id
	 * 
	 * @param Int ID
	 */
	public void setID(int iD) {
		ID = iD;
	}

	/**
	 * Material Code
	 * 
	 * @param String Matnr
	 */
	public void setMATNR(String matnr) {
		this.Matnr = matnr;
	}

	/**
	 * Unit of Measurement
	 * 
	 * @param String Meinh
	 */
	public void setMEINH(String meinh) {
		this.Meinh = meinh;
	}

	/**
	 * Site Code
	 * 
	 * @param String __SITECODE
	 */
	public void setSITECODE(String _SITECODE) {
		this.__SITECODE = _SITECODE;
	}

	/**
	 * Sloc Code
	 * 
	 * @param String __SLOCCODE
	 */
	public void setSLOCCODE(String _SLOCCODE) {
		this.__SLOCCODE = _SLOCCODE;
	}

}
