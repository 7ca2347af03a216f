/*
 * Callback that receives a file allocation's error number and file path.
 */
package com.galvano.download_refactor;

public interface FileAllocateResultHandler {
	public void onFileAllocateResult(int errNo, String filePath);
}
