package com.galvano.browser.core.glue;

/**
 * Its return string becomes the prompt result when the page makes a synchronous call.
 */
public interface IKJs2JavaHandler {
	
	/**
	 * 处理js2java业务逻辑
	 * 
	 * @param param 参数
	 * @param args html端回调函数名
	 */
	public abstract String handleJs2Java(Object param, String args);

}
