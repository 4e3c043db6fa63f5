package com.vallelia.pi2odata.entitytypes;

/**
 * Store item scan data
 */
public class ItemList {
	
	/**
	 * Primitive int, so ID is 0 until setID is called.
	 */
	private int ID;
	/**
	 * Every field on this line is a String with no parsing or checks. That includes Menge,
	 * WstiEnterdate and WstiEntertime, so their values arrive and leave as raw text, and null is
	 * stored as given.
	 */
	private String Mandt,Iblnr,Gjahr,Zeili,Sitecode,Sloccode,	Charg,Matnr,Maktx,CountType,FixId,Srno,RefIblnr,RefZeili,EventNo,WstiEnterdate,WstiEntertime,DataType,DataAction,
			Default1,Default2,Default3,Updatedflag,Xnull,Bstar,BatchFg,Erfme,Menge,ManuallyAdded,Meins,Lifnr,Sobkz;
	/**
	 * Erfmg is the only numeric field and a boxed Double. It stays null until setErfmg is called,
	 * so unboxing the getter result without a check throws NullPointerException.
	 */
	private Double Erfmg;

	/**
	 * Batch FG
	 *   
	 * @return {@link String}
	 */
	public String getBatchFg() {
		return BatchFg;
	}

	public String getBstar() {
		return Bstar;
	}

	public String getCharg() {
		return Charg;
	}

	/**
	 * Count Type
	 *   
	 * @return {@link String}
	 */
	public String getCountType() {
		return CountType;
	}

	public String getDataAction() {
		return DataAction;
	}

	/**
	 * DataType exists here but not in ItemList_New. Code copying values between the two classes
	 * has nowhere to put it.
	 */
	public String getDataType() {
		return DataType;
	}

	
	/**
	 * Default1
	 *   
	 * @return {@link String}
	 */
	public String getDefault1() {
		return Default1;
	}

	/**
	 * Default2
	 *   
	 * @return {@link String}
	 */
	public String getDefault2() {
		return Default2;
	}

	/**
	 * Default3
	 *   
	 * @return {@link String}
	 */
	public String getDefault3() {
		return Default3;
	}

	/**
	 * EntryUnit
	 *   
	 * @return {@link String}
	 */
	public String getErfme() {
		return Erfme;
	}

	public Double getErfmg() {
		return Erfmg;
	}

	
	/**
	 * Event No
	 *   
	 * @return {@link String}
	 */
	public String getEventNo() {
		return EventNo;
	}

	/**
	 * Fixture Id
	 *   
	 * @return {@link String}
	 */
	public String getFixId() {
		return FixId;
	}

	public String getGjahr() {
		return Gjahr;
	}

	/**
	 * ID
	 *   
	 * @return Int
	 */
	public int getID() {
		return ID;
	}

	/**
	 * IBLNR
	 *   
	 * @return {@link String}
	 */
	public String getIblnr() {
		return Iblnr;
	}

	/**
	 * Vendor
	 *   
	 * @return {@link String}
	 */
	public String getLifnr() {
		return Lifnr;
	}

	/**
	 * Makt Text
	 *   
	 * @return {@link String}
	 */
	public String getMaktx() {
		return Maktx;
	}

	/**
	 * MANDT 
	 *   
	 * @return {@link String}
	 */
	public String getMandt() {
		return Mandt;
	}

	/**
	 * Manually Added
	 *   
	 * @return {@link String}
	 */
	public String getManuallyAdded() {
		return ManuallyAdded;
	}

	
	/**
	 * MATNR
	 *   
	 * @return {@link String}
	 */
	public String getMatnr() {
		return Matnr;
	}

	/**
	 * MEINS
	 *   
	 * @return {@link String}
	 */
	public String getMeins() {
		return Meins;
	}

	/**
	 * MENGE
	 *   
	 * @return {@link String}
	 */
	public String getMenge() {
		// Menge is returned as text even though Erfmg is numeric. This class never converts
		// between them.
		return Menge;
	}

	/**
	 * RefNo
	 *   
	 * @return {@link String}
	 */
	public String getRefIblnr() {
		return RefIblnr;
	}

	public String getRefZeili() {
		return RefZeili;
	}


	/**
	 * Site Code
	 *   
	 * @return {@link String}
	 */
	public String getSitecode() {
		return Sitecode;
	}

	/**
	 * Sloc Code
	 *   
	 * @return {@link String}
	 */
	public String getSloccode() {
		return Sloccode;
	}

	public String getSobkz() {
		return Sobkz;
	}

	/**
	 * Srno
	 *   
	 * @return {@link String}
	 */
	public String getSrno() {
		return Srno;
	}

	/**
	 * Updatedflag
	 *   
	 * @return {@link String}
	 */
	public String getUpdatedflag() {
		return Updatedflag;
	}

	/**
	 * WSTI Entered Details
	 *   
	 * @return {@link String}
	 */
	public String getWstiEnterdate() {
		return WstiEnterdate;
	}

	public String getWstiEntertime() {
		return WstiEntertime;
	}

	public String getXnull() {
		return Xnull;
	}

	/**
	 * Zeili and RefZeili are independent fields, as are Iblnr and RefIblnr. Nothing here links a
	 * reference to the row it names.
	 */
	public String getZeili() {
		return Zeili;
	}

	/**
	 * The setters below assign as given, with no trimming or validation, and the last call wins.
	 */
	public void setBatchFg(String batchFg) {
		BatchFg = batchFg;
	}

	public void setBstar(String bstar) {
		Bstar = bstar;
	}

	public void setCharg(String charg) {
		Charg = charg;
	}

	public void setCountType(String countType) {
		CountType = countType;
	}

	public void setDataAction(String dataAction) {
		DataAction = dataAction;
	}

	public void setDataType(String dataType) {
		DataType = dataType;
	}

	public void setDefault1(String default1) {
		Default1 = default1;
	}

	public void setDefault2(String default2) {
		Default2 = default2;
	}

	public void setDefault3(String default3) {
		Default3 = default3;
	}

	public void setErfme(String erfme) {
		Erfme = erfme;
	}

	public void setErfmg(Double erfmg) {
		Erfmg = erfmg;
	}

	public void setEventNo(String eventNo) {
		EventNo = eventNo;
	}

	public void setFixId(String fixId) {
		FixId = fixId;
	}

	public void setGjahr(String gjahr) {
		Gjahr = gjahr;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public void setIblnr(String iblnr) {
		Iblnr = iblnr;
	}
	
	/**
	 * 
	 * Vendor Code
	 * 
	 * @param String lifnr
	 */
	public void setLifnr(String lifnr) {
		Lifnr = lifnr;
	}

	/**
	 * MAKT Details
	 * 
	 * @param String Maktx
	 */
	public void setMaktx(String maktx) {
		Maktx = maktx;
	}

	/**
	 * MANDT Details
	 * 
	 * @param String Mandt
	 */
	public void setMandt(String mandt) {
		Mandt = mandt;
	}

	
	/**
	 * Manually Added
	 * 
	 * @param String manuallyAdded
	 */
	public void setManuallyAdded(String manuallyAdded) {
		ManuallyAdded = manuallyAdded;
	}

	/**
	 * Material Code
	 * 
	 * @param String Matnr
	 */
	public void setMatnr(String matnr) {
		Matnr = matnr;
	}

	/**
	 * MEINS
	 * 
	 * @param String meins
	 */
	public void setMeins(String meins) {
		Meins = meins;
	}

	/**
	 * Quantity
	 * 
	 * @param String menge
	 */
	public void setMenge(String menge) {
		Menge = menge;
	}

	/**
	 * Ref No
	 * 
	 * @param String refIblnr
	 */
	public void setRefIblnr(String refIblnr) {
		RefIblnr = refIblnr;
	}

	public void setRefZeili(String refZeili) {
		RefZeili = refZeili;
	}

	/**
	 * Sitecode
	 * 
	 * @param String Sitecode
	 */
	public void setSitecode(String sitecode) {
		Sitecode = sitecode;
	}

	public void setSloccode(String sloccode) {
		Sloccode = sloccode;
	}

	public void setSobkz(String sobkz) {
		Sobkz = sobkz;
	}

	public void setSrno(String srno) {
		Srno = srno;
	}

	public void setUpdatedflag(String updatedflag) {
		Updatedflag = updatedflag;
	}

	public void setWstiEnterdate(String wstiEnterdate) {
		WstiEnterdate = wstiEnterdate;
	}

	public void setWstiEntertime(String wstiEntertime) {
		WstiEntertime = wstiEntertime;
	}

	public void setXnull(String xnull) {
		Xnull = xnull;
	}

	public void setZeili(String zeili) {
		Zeili = zeili;
	}

}
