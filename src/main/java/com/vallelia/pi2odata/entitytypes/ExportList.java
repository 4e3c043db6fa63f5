package com.vallelia.pi2odata.entitytypes;

/**
 * Store Data at the Time of Export  
 */
public class ExportList {
	
	
	/**
	 * Boxed Integer, unlike the int ID of the other list types here, so get__ID returns null until
	 * set__ID is called.
	 */
	private Integer __ID;
	/**
	 * Accessor names keep these field names with their leading underscores, for example
	 * get__SITECODE_EXPORT. All four are plain Strings with no checks, and null is stored as
	 * given.
	 */
	private String __SITECODE_EXPORT,__SLOCCODE_EXPORT ,_ADD_NEWFG,_CTRL_NO;
	
	/**
	 * Add New Article
	 *  
	 * @return {@link String}
	 */
	public String get_ADD_NEWFG() {
		return _ADD_NEWFG;
		}

	/**
	 * Control Info
	 *  
	 * @return {@link String}
	 */
	public String get_CTRL_NO() {
		return _CTRL_NO;
		}

	/**
	 * ID
	 *  
	 * @return {@link Integer}
	 */
	public Integer get__ID() {
		return __ID;
		}

	/**
	 * Site Code of Export
	 *  
	 * @return {@link String}
	 */
	public String get__SITECODE_EXPORT() {
		return __SITECODE_EXPORT;
		}

	/**
	 * Sloc Code of Export
	 *  
	 * @return {@link String}
	 */
	public String get__SLOCCODE_EXPORT() {
		return __SLOCCODE_EXPORT;
		}

	/**
	 * Add New
	 * 
	 * @param String _ADD_NEWFG
	 */
	public void set_ADD_NEWFG(String _ADD_NEWFG) {
		this._ADD_NEWFG = _ADD_NEWFG;
		}

	/**
	 * Control Info
	 * 
	 * @param String _CTRL_NO
	 */
	public void set_CTRL_NO(String _CTRL_NO) {
		this._CTRL_NO = _CTRL_NO;
		}

	/**
	 * Id
	 * 
	 * @param Integer __ID
	 */
	public void set__ID(Integer __ID) {
		this.__ID = __ID;
		}

	/**
	 * Site Code Export
	 * 
	 * @param String __SITECODE_EXPORT
	 */
	public void set__SITECODE_EXPORT(String __SITECODE_EXPORT) {
		this.__SITECODE_EXPORT = __SITECODE_EXPORT;
		}

	/**
	 * Sloc Code Export
	 * 
	 * @param String __SLOCCODE_EXPORT
	 */
	public void set__SLOCCODE_EXPORT(String __SLOCCODE_EXPORT) {
		this.__SLOCCODE_EXPORT = __SLOCCODE_EXPORT;
		}
}
