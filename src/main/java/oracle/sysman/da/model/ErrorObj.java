package oracle.sysman.da.model;

/**
 * One error of a run: its id, code and translated message.
 */
public class ErrorObj {
	/**
	 * Defaults of 0 and empty strings, so an unset error reads as empty rather than null.
	 */
	private int id = 0;
	private String errorCode = "";
	private String errorMessage = "";

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
