package com.vallelia.pi2odata.entitytypes;

/**
 * Store Fixture Details
 */
public class FixtureList {

	/**
	 * Primitive int, so it defaults to 0 when unset and setID cannot store null.
	 */
	private int ID;

	private String Mandt;

	private String Piuser;

	private String Pievntno;

	/**
	 * Sloc and site codes live in Lgort and Werks here, with accessors under those names. EanList
	 * and UomList use SITECODE and SLOCCODE instead, so code handling several types must map the
	 * names itself.
	 */
	private String Lgort;

	private String FixId;

	private String Srno;

	private String CountType;

	private String Werks;

	/**
	 * RecountFg and BalcntFg are free Strings. Nothing here limits them to a fixed set of values,
	 * so readers must handle null and any other text.
	 */
	private String RecountFg;

	private String BalcntFg;

	/**
	 * Default1 to Default3 have no meaning inside this class. They are stored and returned
	 * unchanged.
	 */
	private String Default1;

	private String Default2;

	private String Default3;

	/**
	 * EventNo and Pievntno are separate fields, and setting one never updates the other.
	 */
	private String EventNo;

	/**
	 * Balance Fg
	 * 
	 * @return {@link String}
	 */
	public String getBalcntFg() {
		return BalcntFg;
	}

	/**
	 * Count Type
	 * 
	 * @return {@link String}
	 */
	public String getCountType() {
		return CountType;
	}

	/**
	 * Default 1
	 * 
	 * @return {@link String}
	 */
	public String getDefault1() {
		return Default1;
	}

	/**
	 * Default 2
	 * 
	 * @return {@link String}
	 */
	public String getDefault2() {
		return Default2;
	}

	/**
	 * Default 3
	 * 
	 * @return {@link String}
	 */
	public String getDefault3() {
		return Default3;
	}

	/**
	 * Event Number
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

	/**
	 * Id
	 * 
	 * @return Int
	 */
	public int getID() {
		return ID;
	}

	/**
	 * Sloc Code
	 * 
	 * @return {@link String}
	 */
	public String getLgort() {
		return Lgort;
	}

	/**
	 * Mandt 
	 * 
	 * @return {@link String}
	 */
	public String getMandt() {
		return Mandt;
	}

	/**
	 * PI Event No
	 * 
	 * @return {@link String}
	 */
	public String getPievntno() {
		return Pievntno;
	}

	/**
	 * PI User
	 * 
	 * @return {@link String}
	 */
	public String getPiuser() {
		return Piuser;
	}

	/**
	 * Recount Fg
	 * 
	 * @return {@link String}
	 */
	public String getRecountFg() {
		return RecountFg;
	}

	/**
	 * Serial No
	 * 
	 * @return {@link String}
	 */
	public String getSrno() {
		return Srno;
	}

	/**
	 * Site Code
	 * 
	 * @return {@link String}
	 */
	public String getWerks() {
		return Werks;
	}

	/**
	 * Balance Fg
	 * 
	 * @param String BalcntFg
	 */
	public void setBalcntFg(String balcntFg) {
		this.BalcntFg = balcntFg;
	}

	/**
	 * Count Type
	 * 
	 * @param String countType
	 */
	public void setCountType(String countType) {
		this.CountType = countType;
	}

	/**
	 * Default 1
	 * 
	 * @param String default1
	 */
	public void setDefault1(String default1) {
		this.Default1 = default1;
	}

	/**
	 * Default 2
	 * 
	 * @param String default2
	 */
	public void setDefault2(String default2) {
		this.Default2 = default2;
	}

	/**
	 * Default 3
	 * 
	 * @param String default3
	 */
	public void setDefault3(String default3) {
		this.Default3 = default3;
	}

	/**
	 * Event No
	 * 
	 * @param String EventNo
	 */
	public void setEventNo(String EventNo) {
		this.EventNo = EventNo;
	}

	/**
	 * Fixture Id
	 * 
	 * @param String FixId
	 */
	public void setFixId(String FixId) {
		this.FixId = FixId;
	}

	/**
	 * Table Id
	 * 
	 * @param Int ID
	 */
	public void setID(int ID) {
		this.ID = ID;
	}

	/**
	 * Sloc Code
	 * 
	 * @param String Lgort
	 */
	public void setLgort(String Lgort) {
		this.Lgort = Lgort;
	}

	/**
	 * Mandt
	 * 
	 * @param String Mandt
	 */
	public void setMandt(String Mandt) {
		this.Mandt = Mandt;
	}

	/**
	 * PI Event No
	 * 
	 * @param String pievntno
	 */
	public void setPievntno(String pievntno) {
		this.Pievntno = pievntno;
	}

	/**
	 * PI User
	 * 
	 * @param String Piuser
	 */
	public void setPiuser(String Piuser) {
		this.Piuser = Piuser;
	}

	/**
	 * Recount Fg
	 * 
	 * @param String RecountFg
	 */
	public void setRecountFg(String RecountFg) {
		this.RecountFg = RecountFg;
	}

	/**
	 * Serial No
	 * 
	 * @param String Srno
	 */
	public void setSrno(String Srno) {
		this.Srno = Srno;
	}

	/**
	 * Site Code
	 * 
	 * @param String Werks
	 */
	public void setWerks(String Werks) {
		this.Werks = Werks;
	}

}
