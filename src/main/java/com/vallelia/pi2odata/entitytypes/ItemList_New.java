/*
 * Holds one item record as a mutable bean with private fields, each reached only through its
 * public getter and setter. No method checks, converts or combines values, and no state is shared
 * between instances. Callers may set fields in any order and read back exactly what they stored,
 * since there is no constructor beyond the implicit no-argument one.
 */
package com.vallelia.pi2odata.entitytypes;

/**
 * Store item scan data
 */
public class ItemList_New {
	
	/**
	 * ID is a primitive int, so a record whose ID was never set reports 0 rather than null, and a
	 * caller cannot tell that from a real 0.
	 */
	private int ID;
	/**
	 * Every String field starts null until its setter runs. Values are kept as given, including
	 * empty strings, with no trimming, length limits or format checks.
	 */
	private String Mandt,Iblnr,Gjahr,Zeili,Sitecode,Sloccode,	Charg,Matnr,Maktx,CountType,FixId,Srno,RefIblnr,RefZeili,EventNo,WstiEnterdate,WstiEntertime,
			Default1,Default2,Default3,Updatedflag,Xnull,Bstar,BatchFg,Erfme,Menge,ManuallyAdded,Meins,Lifnr,Sobkz,DataAction,Scanned;
	/**
	 * Erfmg is a boxed Double, so getErfmg returns null until set. Unboxing that result to a
	 * double before any setter call throws NullPointerException.
	 */
	private Double Erfmg;



	public String getBatchFg() {
		return BatchFg;
	}



	public String getBstar() {
		return Bstar;
	}



	public String getCharg() {
		return Charg;
	}



	public String getCountType() {
		return CountType;
	}



	public String getDataAction() {
		return DataAction;
	}



	public String getDefault1() {
		return Default1;
	}



	public String getDefault2() {
		return Default2;
	}



	public String getDefault3() {
		return Default3;
	}



	public String getErfme() {
		return Erfme;
	}



	public Double getErfmg() {
		return Erfmg;
	}



	public String getEventNo() {
		return EventNo;
	}



	public String getFixId() {
		return FixId;
	}



	public String getGjahr() {
		return Gjahr;
	}



	public int getID() {
		return ID;
	}



	public String getIblnr() {
		return Iblnr;
	}



	public String getLifnr() {
		return Lifnr;
	}



	public String getMaktx() {
		return Maktx;
	}



	public String getMandt() {
		return Mandt;
	}



	public String getManuallyAdded() {
		return ManuallyAdded;
	}



	public String getMatnr() {
		return Matnr;
	}



	public String getMeins() {
		return Meins;
	}



	/**
	 * Menge is held as text, not a number, and this getter does no parsing.
	 */
	public String getMenge() {
		return Menge;
	}



	public String getRefIblnr() {
		return RefIblnr;
	}



	public String getRefZeili() {
		return RefZeili;
	}



	/**
	 * Returns the raw String last passed to setScanned; nothing here limits it to particular flag
	 * values.
	 */
	public String getScanned() {
		return Scanned;
	}



	public String getSitecode() {
		return Sitecode;
	}



	public String getSloccode() {
		return Sloccode;
	}



	public String getSobkz() {
		return Sobkz;
	}



	public String getSrno() {
		return Srno;
	}



	public String getUpdatedflag() {
		return Updatedflag;
	}



	public String getWstiEnterdate() {
		return WstiEnterdate;
	}



	public String getWstiEntertime() {
		return WstiEntertime;
	}



	public String getXnull() {
		return Xnull;
	}



	public String getZeili() {
		return Zeili;
	}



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



	/**
	 * Passing null is accepted and puts the quantity back to unset.
	 */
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



	/**
	 * Takes a primitive int, so the ID can never be stored as null.
	 */
	public void setID(int iD) {
		ID = iD;
	}



	public void setIblnr(String iblnr) {
		Iblnr = iblnr;
	}



	public void setLifnr(String lifnr) {
		Lifnr = lifnr;
	}



	public void setMaktx(String maktx) {
		Maktx = maktx;
	}



	public void setMandt(String mandt) {
		Mandt = mandt;
	}



	public void setManuallyAdded(String manuallyAdded) {
		ManuallyAdded = manuallyAdded;
	}



	public void setMatnr(String matnr) {
		Matnr = matnr;
	}



	public void setMeins(String meins) {
		Meins = meins;
	}



	public void setMenge(String menge) {
		Menge = menge;
	}



	public void setRefIblnr(String refIblnr) {
		RefIblnr = refIblnr;
	}



	public void setRefZeili(String refZeili) {
		RefZeili = refZeili;
	}



	public void setScanned(String scanned) {
		Scanned = scanned;
	}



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



	/**
	 * Date and time are kept in two separate unparsed Strings, so each needs its own setter call
	 * and nothing checks that they agree.
	 */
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
