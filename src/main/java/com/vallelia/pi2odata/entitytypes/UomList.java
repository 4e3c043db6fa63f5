package com.vallelia.pi2odata.entitytypes;

/**
 * Store UOM details 
 */
public class UomList {

	/**
	 * Primitive int, so ID is 0 when unset.
	 */
	private int ID;

	private String Matnr;

	/**
	 * Werks and Lgort are exposed as getSITECODE and getSLOCCODE, not under their field names, so
	 * a search for getWerks finds nothing here.
	 */
	private String Werks;

	private String Lgort;

	private String Meinh;

	/**
	 * Buom and Meinh are separate fields, and setting one never changes the other.
	 */
	private String Buom;

	/**
	 * Umren and Umrez are Strings, not numbers. Any arithmetic with them needs parsing first, and
	 * null or non-numeric text is stored without complaint.
	 */
	private String Umren;

	private String Umrez;

	private String Isocode;

	private String Mseh3;

	private String Msehl;

	/**
	 * Base UOM
	 * 
	 * @return {@link String}
	 */
	public String getBUOM() {
		return Buom;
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
	 * ISO Code
	 * 
	 * @return {@link String}
	 */
	public String getISOCODE() {
		return Isocode;
	}

	/**
	 * MATNR 
	 * 
	 * @return {@link String}
	 */
	public String getMATNR() {
		return Matnr;
	}

	/**
	 *  Unit
	 * 
	 * @return {@link String}
	 */
	public String getMEINH() {
		return Meinh;
	}

	/**
	 * MSEH3
	 * 
	 * @return {@link String}
	 */
	public String getMSEH3() {
		return Mseh3;
	}

	/**
	 * MSEHL
	 * 
	 * @return {@link String}
	 */
	public String getMSEHL() {
		return Msehl;
	}

	/**
	 * Site Code 
	 * 
	 * @return {@link String}
	 */
	public String getSITECODE() {
		return Werks;
	}

	/**
	 * Sloc Code
	 * 
	 * @return {@link String}
	 */
	public String getSLOCCODE() {
		return Lgort;
	}

	/**
	 * Umren
	 * 
	 * @return {@link String}
	 */
	public String getUMREN() {
		return Umren;
	}

	/**
	 * Umrez
	 * 
	 * @return {@link String}
	 */
	public String getUMREZ() {
		return Umrez;
	}

	/**
	 * Base UOM
	 * 
	 * @param String Buom
	 */
	public void setBUOM(String buom) {
		this.Buom = buom;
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
	 * ISO Code
	 * 
	 * @param String Isocode
	 */
	public void setISOCODE(String isocode) {
		this.Isocode = isocode;
	}

	/**
	 * MATNR
	 * 
	 * @param String Matnr
	 */
	public void setMATNR(String matnr) {
		this.Matnr = matnr;
	}

	/**
	 * MEINH
	 * 
	 * @param String Meinh
	 */
	public void setMEINH(String meinh) {
		this.Meinh = meinh;
	}

	/**
	 * MSEH3
	 * 
	 * @param String Mseh3
	 */
	public void setMSEH3(String mseh3) {
		this.Mseh3 = mseh3;
	}

	/**
	 * MSEHL
	 * 
	 * @param String Msehl
	 */
	public void setMSEHL(String msehl) {
		this.Msehl = msehl;
	}

	/**
	 * Site Code
	 * 
	 * @param String Werks
	 */
	public void setSITECODE(String werks) {
		this.Werks = werks;
	}

	/**
	 * Sloc Code
	 * 
	 * @param String Lgort
	 */
	public void setSLOCCODE(String lgort) {
		this.Lgort = lgort;
	}

	/**
	 * UMREN
	 * 
	 * @param String Umren
	 */
	public void setUMREN(String umren) {
		this.Umren = umren;
	}

	/**
	 * UMREZ
	 * 
	 * @param String Umrez
	 */
	public void setUMREZ(String umrez) {
		this.Umrez = umrez;
	}

}
