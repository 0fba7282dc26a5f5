package com.icbc.ssic.base;

/**
 * <p>
 * 标题: 公钥基础设施异常类
 * </p>
 */

public class PKIException extends Exception {
	public PKIException() {

	}

	public PKIException(String errmsg) {
		super(errmsg);
	}
}
