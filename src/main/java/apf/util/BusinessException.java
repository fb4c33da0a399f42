/*
 * Checked exception that carries an error code from the caller alongside the message, read back
 * through getErrorCode.
 */
package apf.util;

/**
 * 业务异常，带错误代码。
 */
public class BusinessException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String errorCode;

	public BusinessException(String errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
